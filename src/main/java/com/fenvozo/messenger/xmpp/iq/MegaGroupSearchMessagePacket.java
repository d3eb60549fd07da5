/*
 * Builds an IQ that asks for group messages around a point in time. One item element carries the
 * room id, a direction flag, a count limit and the reference timestamp, all taken from fields set
 * beforehand.
 */
package com.fenvozo.messenger.xmpp.iq;

import org.jivesoftware.smack.packet.IQ;

public class MegaGroupSearchMessagePacket extends IQ {

	private String roomID;
	private boolean isAfter;
	private int limit;
	private long messageTimestamp;

	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<query xmlns=\"" + "smilegate.search.groupMessage\" ");
		buf.append(">");

		// All four attributes are always written, so unset fields show their defaults: roomID
		// null, isAfter false, limit 0 and timestamp 0 give roomID="null" isAfter="false"
		// limit="0" messageTimestamp="0".
		buf.append("<item roomID=\"").append(roomID).append("\" ");
		buf.append("isAfter=\"").append(String.valueOf(isAfter)).append("\" ");
		buf.append("limit=\"").append(String.valueOf(limit)).append("\" ");
		buf.append("messageTimestamp=\"").append(String.valueOf(messageTimestamp)).append("\" ");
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
}
