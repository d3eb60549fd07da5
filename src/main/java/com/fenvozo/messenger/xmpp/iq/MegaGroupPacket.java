/*
 * Builds a group-room IQ. Its query element carries an optional room id and mode as attributes,
 * plus one member-number element for each roster model in the list. Callers set the fields and the
 * list before serialising, and MegaGroupProvider fills the same class from a response.
 */
package com.fenvozo.messenger.xmpp.iq;

import com.fenvozo.messenger.model.RosterModel;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;

public class MegaGroupPacket extends IQ {

	/**
	 * Values for mode. setMode accepts any string and writes it as given.
	 */
	public static String MODE_DEL = "del";
	public static String MODE_ADD = "add";

	private String roomId;
	private List<RosterModel> rosterModels = new ArrayList<RosterModel>();
	private String mode;

	public String getRoomId() {
		return roomId;
	}

	public void setRoomId(String roomId) {
		this.roomId = roomId;
	}

	public List<RosterModel> getRosterModels() {
		return rosterModels;
	}

	public void setRosterModels(List<RosterModel> rosterModels) {
		this.rosterModels = rosterModels;
	}

	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<query xmlns=\"" + "smilegate.manager.groupRoom\" ");

		// The roomID and mode attributes are added only when set, so a null field leaves the
		// attribute out instead of writing "null".
		if (roomId != null) {
			buf.append("roomID=\"" + roomId + "\" ");
		}
		if (mode != null) {
			buf.append("mode=\"" + mode + "\" ");
		}
		buf.append(">");

		synchronized (rosterModels) {
			for (RosterModel entry : rosterModels) {
				buf.append(entry.toMemberNoXml());
			}
		}
		buf.append("</query>");
		return buf.toString();
	}

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}
}
