package com.fenvozo.messenger.state;

public enum SocialType {
	MESSENGER(0),FACEBOOK(1),CONTACT(2);

    private int value = 0;
    SocialType(int number){
        this.value = number;
    }

    public int getNumber(){
    	return value;
    }

    public static SocialType get(int value)
    {
        for ( SocialType type : values() ) {
        	if ( type.value == value ) {
        		return type;
        	}
        }
        return MESSENGER;
    }
}
