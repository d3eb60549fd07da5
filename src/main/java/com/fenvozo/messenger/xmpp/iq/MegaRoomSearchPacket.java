/*
 * Outgoing request for the group room search: the query element carries no children, and the room
 * list is not sent but filled in on the reply by MegaRoomSearchProvider through setRoomModels.
 */
package com.fenvozo.messenger.xmpp.iq;

import com.fenvozo.messenger.model.RoomModel;

import java.util.ArrayList;

import org.jivesoftware.smack.packet.IQ;

public class MegaRoomSearchPacket extends IQ {

	/**
	 * Null on a request built here; it holds rooms only after a reply has been parsed.
	 */
	private ArrayList<RoomModel> roomModels;
	
	@Override
	public String getChildElementXML() {
		 StringBuilder buf = new StringBuilder();
		
         buf.append("<query xmlns=\"smilegate.manager.groupRoom.search\" ");
         buf.append(">");
        		 
         buf.append("</query>");
         
         return buf.toString();
	}

	public ArrayList<RoomModel> getRoomModels() {
		return roomModels;
	}

	public void setRoomModels(ArrayList<RoomModel> roomModels) {
		this.roomModels = roomModels;
	}
}
