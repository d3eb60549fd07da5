/*
 * Pairs emoticon item kinds with integer codes. get returns VoiceCon only for 1, and Animation for
 * 0 and for every unknown code.
 */
package com.fenvozo.messenger.state;

public enum EmoticonItemType {
	Animation(0),VoiceCon(1);

    private int value = 0;  
    EmoticonItemType(int number){
        this.value = number;  
    }
    
    public int getNumber(){
    	return value;
    }
    
    public static EmoticonItemType get(int value)
    {
        return value==VoiceCon.getNumber()?VoiceCon:(value==Animation.getNumber()?Animation:Animation);
    }
    
}
