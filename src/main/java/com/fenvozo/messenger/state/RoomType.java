package com.fenvozo.messenger.state;

public enum RoomType {
	Single(0),Multi(1);

    private int value = 0;
    RoomType(int number){
        this.value = number;
    }

    public int getNumber(){
    	return value;
    }

    public static RoomType get(int value)
    {
        for ( RoomType type : values() ) {
        	if ( type.value == value ) {
        		return type;
        	}
        }
        return Single;
    }
}
