/*
 * Maps each activity state to a fixed integer code and back. get checks the codes one by one and
 * returns Close for 0 and for any code it does not know, such as 7 or -1.
 */
package com.fenvozo.messenger.state;

public enum ActiveState {
	Close(0),Active(1),Pause(2),External(3),ProtocolNotAcceptable(4),ServiceNotAvailable(5),Conflict(6);

    private int value = 0;  
    ActiveState(int number){
        this.value = number;  
    }
    
    public int getNumber(){
    	return value;
    }
    
    public static ActiveState get(int value)
    {
        return value==Active.getNumber()?Active:value==Pause.getNumber()?Pause:value==External.getNumber()?External:value==ProtocolNotAcceptable.getNumber()?ProtocolNotAcceptable:value==ServiceNotAvailable.getNumber()?ServiceNotAvailable:value==Conflict.getNumber()?Conflict:Close;
    }
    
}
