/*
 * Pairs voice playback states with integer codes. get returns Play for 1, Pause for 2, and Stop
 * for anything else.
 */
package com.fenvozo.messenger.state;

public enum VoicePlayState {
	Stop(0),Play(1),Pause(2);

    private int value = 0;  
    VoicePlayState(int number){  
        this.value = number;  
    }  
    
    public int getNumber(){
    	return value;
    }
    
    public static VoicePlayState get(int value)
    {
        return value==Play.getNumber()?Play:value==Pause.getNumber()?Pause:Stop;
    }
    
}
