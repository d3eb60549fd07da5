package com.fenvozo.messenger.state;

public enum MessageAlertType {
	message(0);

    private int value = 0;
    MessageAlertType(int number){
        this.value = number;
    }

    public int getNumber(){
    	return value;
    }

    public static MessageAlertType get(int value)
    {
        for ( MessageAlertType type : values() ) {
        	if ( type.value == value ) {
        		return type;
        	}
        }
        return message;
    }
}
