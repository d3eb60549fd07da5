/*
 * Message search request: getChildElementXML writes one item element whose attributes carry the
 * room id as fromNO, the isAll and isAfter flags, the limit and the message timestamp, all set
 * through setters before sending. Booleans and numbers print through String.valueOf, e.g. isAll
 * false, isAfter true, limit 20 and timestamp 1500 give isAll="false" isAfter="true" limit="20"
 * messageTimestamp="1500".
 */
package com.fenvozo.messenger.xmpp.iq;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * [Message]
 * roomID             -- RoomID
 * limit              -- 요청 받을 데이터의 개수 
 * messageTimestamp   -- 시간정보
 * 
 * [Condition] 
 * tag.name == query
 * 
 * // e.g 메세지검색 요청
 * <iq id="" type="get">
 * 	<query xmlns="smilegate.search.message">
 * 		<item fromNO="" isAll="false" isAfter="false" limit="10" messageTimestamp="123">
 *		</item>
 * 	</query>
 * </iq>
 */

public class MegaSingleSearchMessagePacket extends IQ {
	
	private String roomID;
	private boolean isAfter;
	private boolean isAll;
	/**
	 * Fields left unset keep Java defaults and are still sent: both flags false, limit 0 and
	 * timestamp 0.
	 */
	private int limit;
	private long messageTimestamp;

	@Override
	public String getChildElementXML() {
		 StringBuilder buf = new StringBuilder();
		
         buf.append("<query xmlns=\"smilegate.search.message\" ");
         buf.append(">");
         
         // Only the room id goes through escapeForXML; the other attributes are numbers or
         // booleans, whose text contains no XML special characters.
         buf.append("<item fromNO=\"").append(StringUtils.escapeForXML(roomID)).append("\" ");
         buf.append("isAll=\"").append(String.valueOf(this.isAll)).append("\" ");
         buf.append("isAfter=\"").append(String.valueOf(this.isAfter)).append("\" ");
         buf.append("limit=\"").append(String.valueOf(this.limit)).append("\" ");
         buf.append("messageTimestamp=\"").append(String.valueOf(this.messageTimestamp)).append("\" ");
         buf.append(">");
         buf.append("</item>");
		 
         buf.append("</query>");
         
         return buf.toString();
	}

	public String getRoomID() {
		return roomID;
	}

	public void setRoomID(String roomID) {
		this.roomID = roomID;
	}

	public boolean isAfter() {
		return isAfter;
	}

	public void setAfter(boolean isAfter) {
		this.isAfter = isAfter;
	}

	public int getLimit() {
		return limit;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	public long getMessageTimestamp() {
		return messageTimestamp;
	}

	public void setMessageTimestamp(long messageTimestamp) {
		this.messageTimestamp = messageTimestamp;
	}

	public boolean isAll() {
		return isAll;
	}

	public void setAll(boolean isAll) {
		this.isAll = isAll;
	}
}
