/*
 * Defines the manager-info IQ. The request is an empty query element; MegaManagerInfoProvider sets
 * the reply's MessengerInfoModel, which getMessengerInfo returns.
 */
package com.fenvozo.messenger.xmpp.iq;

import com.fenvozo.messenger.model.MessengerInfoModel;

import org.jivesoftware.smack.packet.IQ;

public class MegaManagerInfoPacket extends IQ {

	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<query xmlns=\"" + "smilegate.manager.info\" ");
		buf.append(">");
		buf.append("</query>");
		return buf.toString();
	}

	private MessengerInfoModel messengerInfo;

	public MessengerInfoModel getMessengerInfo() {
		return messengerInfo;
	}

	public void setMessengerInfo(MessengerInfoModel messengerInfo) {
		this.messengerInfo = messengerInfo;
	}
}
