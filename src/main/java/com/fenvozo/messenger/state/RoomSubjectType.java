/*
 * Pairs room subject kinds with integer codes. get returns Modify only for 1, and Participant
 * otherwise.
 */
package com.fenvozo.messenger.state;

public enum RoomSubjectType {
	Participant(0),Modify(1);

    private int value = 0;  
    RoomSubjectType(int number){
        this.value = number;  
    }
    
    public int getNumber(){
    	return value;
    }
    
    public static RoomSubjectType get(int value)
    {
        return value==Modify.getNumber()?Modify:value==Participant.getNumber()?Participant:Participant;
    }
    
}
