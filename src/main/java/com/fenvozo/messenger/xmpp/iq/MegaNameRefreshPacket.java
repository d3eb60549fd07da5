package com.fenvozo.messenger.xmpp.iq;

import org.jivesoftware.smack.packet.IQ;

/**
 * Asks the server to send the friends' names again. Only the reply's type is read.
 */
public class MegaNameRefreshPacket extends IQ {

	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<query xmlns=\"" + "smilegate.manager.nameRefresh\" ");
		buf.append(">");
		buf.append("</query>");
		return buf.toString();
	}
}
