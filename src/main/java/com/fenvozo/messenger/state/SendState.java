/*
 * Pairs message send states with integer codes, with Fail at -1. get maps codes back, and any
 * unknown code, such as 4, falls back to Sending (code 0).
 */
package com.fenvozo.messenger.state;

public enum SendState {
	Sending(0),Fail(-1),Sended(1),UploadingFile(2),UploadingFail(3);

    private int value = 0;  
    SendState(int number){  
        this.value = number;  
    }  
    
    public int getNumber(){
    	return value;
    }
    
    public static SendState get(int value)
    {
        return value==Fail.getNumber()?Fail:value==Sended.getNumber()?Sended:value==Sending.getNumber()?Sending:value==UploadingFile.getNumber()?UploadingFile:value==UploadingFail.getNumber()?UploadingFail:Sending;
    }
   
    
}
