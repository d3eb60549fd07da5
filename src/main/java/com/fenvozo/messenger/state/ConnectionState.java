/*
 * Pairs each connection event or state with an integer code, where failures use negative codes (-1
 * and -2), and converts codes back to constants.
 */
package com.fenvozo.messenger.state;

public enum ConnectionState
{
	Unknown(0),ConnectionFaild(-1),ConnectionSuccess(1),LoggedIn(2),LoginFail(-2),PresenceRosterEntry(3),PresenceChange(4),NewMessage(5),CloseTimeOut(6),NotAuthorized(7);

    private int value = 0;  
    
    ConnectionState(int number){  
        this.value = number;  
    } 
    
    public int getNumber(){
    	return value;
    }
    
    public static ConnectionState get(int value)
    {
        // Checks the known codes in turn. Any other code, for example 8 or -3, falls through to
        // Unknown, which is also the constant for code 0.
        return value==ConnectionFaild.getNumber()?ConnectionFaild:
        	value==LoggedIn.getNumber()?LoggedIn:
        	value==LoginFail.getNumber()?LoginFail:
        	value==ConnectionSuccess.getNumber()?ConnectionSuccess:
        	value==PresenceRosterEntry.getNumber()?PresenceRosterEntry:
        	value==PresenceChange.getNumber()?PresenceChange:
        	value==NewMessage.getNumber()?NewMessage:
        	value==CloseTimeOut.getNumber()?CloseTimeOut:
        		value==NotAuthorized.getNumber()?NotAuthorized:
            Unknown;
    }
   
}
