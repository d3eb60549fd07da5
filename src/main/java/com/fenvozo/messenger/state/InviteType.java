/*
 * Pairs invite kinds with integer codes. get returns Add only for 1, and Create for any other
 * code.
 */
package com.fenvozo.messenger.state;

public enum InviteType {
	Create(0),Add(1);

    private int value = 0;  
    InviteType(int number){
        this.value = number;  
    }
    
    public int getNumber(){
    	return value;
    }
    
    public static InviteType get(int value)
    {
        return value==Add.getNumber()?Add:value==Create.getNumber()?Create:Create;
    }
    
}
