/*
 * Pairs each message kind with an integer code from 0 to 9 and converts codes back to constants.
 */
package com.fenvozo.messenger.state;

public enum MessageType {
	defaultMessage(0),image(1),voice(2),Emoticon(3),InMsg(4), OutMsg(5),InviteMsg(6),SearchMsg(7),Receipts(8),HelpMessage(9);

    private int value = 0;  
    MessageType(int number){
        this.value = number;  
    }
    
    public int getNumber(){
    	return value;
    }
    
    public static MessageType get(int value)
    {
        // Checks all ten codes in order. Any code outside 0 to 9, such as 12 or -1, becomes
        // defaultMessage, the same constant as code 0.
        return (value==defaultMessage.getNumber()?defaultMessage:
        	value==image.getNumber()?image:
        	value==voice.getNumber()?voice:
        	value==Emoticon.getNumber()?Emoticon:
        	value==InMsg.getNumber()?InMsg:
        	value==OutMsg.getNumber()?OutMsg:
        	value==InviteMsg.getNumber()?InviteMsg:
        	value==SearchMsg.getNumber()?SearchMsg:
        	value==Receipts.getNumber()?Receipts:
        	value==HelpMessage.getNumber()?HelpMessage:
        	defaultMessage);
    }
    
}
