/*
 * Pairs room states with integer codes. get returns Unknown for 0 and for any code other than 1, 2
 * or 3.
 */
package com.fenvozo.messenger.state;

public enum RoomState {
	Unknown(0),Open(1),Close(2),Pause(3);

    private int value = 0;  
    RoomState(int number){
        this.value = number;  
    }
    
    public int getNumber(){
    	return value;
    }
    
    public static RoomState get(int value)
    {
        return value==Open.getNumber()?Open:value==Close.getNumber()?Close:value==Pause.getNumber()?Pause:Unknown;
    }
    
}
