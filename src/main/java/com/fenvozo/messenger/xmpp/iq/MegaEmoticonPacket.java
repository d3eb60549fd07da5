/*
 * Defines the emoticon-pack IQ. The outgoing child is always an empty query element. categoryUid
 * and emoticonType are not serialised; only MegaEmoticonProvider fills them in from a response.
 */
package com.fenvozo.messenger.xmpp.iq;

import org.jivesoftware.smack.packet.IQ;

public class MegaEmoticonPacket extends IQ {

	private String categoryUid;
	private String emoticonType;

	public String getCategoryUid() {
		return categoryUid;
	}

	public void setCategoryUid(String categoryUid) {
		this.categoryUid = categoryUid;
	}

	public String getEmoticonType() {
		return emoticonType;
	}

	public void setEmoticonType(String emoticonType) {
		this.emoticonType = emoticonType;
	}

	@Override
	public String getChildElementXML() {
		StringBuilder sbXML = new StringBuilder();
		sbXML.append("<query xmlns=\"" + "smilegate.manager.emoticonPack\"" + " >");
		
		sbXML.append("</query>");
		
		return sbXML.toString();
	}

}
