package com.fenvozo.messenger.state;

public enum OpenRoomType {
	DefaultRoom(0),WidgetCall(1),HomeMode(2);

    private int value = 0;
    OpenRoomType(int number){
        this.value = number;
    }

    public int getNumber(){
    	return value;
    }

    public static OpenRoomType get(int value)
    {
        for ( OpenRoomType type : values() ) {
        	if ( type.value == value ) {
        		return type;
        	}
        }
        return DefaultRoom;
    }
}
