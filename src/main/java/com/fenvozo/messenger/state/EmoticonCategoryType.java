/*
 * Pairs emoticon category kinds with integer codes. get returns Install only for 1, and Default
 * for 0 or any other code.
 */
package com.fenvozo.messenger.state;

public enum EmoticonCategoryType {
	Default(0),Install(1);

    private int value = 0;  
    EmoticonCategoryType(int number){
        this.value = number;  
    }
    
    public int getNumber(){
    	return value;
    }
    
    public static EmoticonCategoryType get(int value)
    {
        return value==Install.getNumber()?Install:value==Default.getNumber()?Default:Default;
    }
    
}
