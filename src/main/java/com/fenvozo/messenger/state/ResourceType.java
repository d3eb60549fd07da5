/*
 * Pairs resource kinds with integer codes, with GAME at 0. An unknown code maps to SOCIAL (code
 * 1), not to the zero constant.
 */
package com.fenvozo.messenger.state;

public enum ResourceType
{
	SOCIAL(1),GAME(0),CONTACT(2);

    private int value = 0;  
    ResourceType(int number){  
        this.value = number;  
    }  
    
    public int getNumber(){
    	return value;
    }
    
    public static ResourceType get(int value)
    {
        return value==GAME.getNumber()?GAME:value==SOCIAL.getNumber()?SOCIAL:value==CONTACT.getNumber()?CONTACT:SOCIAL;
    }
   
    
}
