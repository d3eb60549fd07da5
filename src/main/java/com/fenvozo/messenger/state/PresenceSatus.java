/*
 * Pairs presence values with integer codes. get returns Online only for 1, and Offline for 0 or
 * any other code.
 */
package com.fenvozo.messenger.state;

public enum PresenceSatus
{
	Offline(0),Online(1);

    private int value = 0;  
    PresenceSatus(int number){  
        this.value = number;  
    }  
    
    public int getNumber(){
    	return value;
    }
    
    public static PresenceSatus get(int value)
    {
        return value==Online.getNumber()?Online:value==Offline.getNumber()?Offline:Offline;
    }
   
    
}
