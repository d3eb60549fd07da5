package com.fenvozo.messenger.xmpp.iq;

import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.util.StringUtils;

/**
 * A roster item that also names where the friendship was made (a game id or "messenger"), written
 * as the item's relationId attribute.
 */
public class RelationRosterItem extends RosterPacket.Item {

	private String relationId;

	public RelationRosterItem(String user, String name) {
		super(user, name);
	}

	public void setRelationId(String relationId) {
		this.relationId = relationId;
	}

	@Override
	public String toXML() {
		String xml = super.toXML();
		if (relationId == null) {
			return xml;
		}
		int end = xml.indexOf('>');
		return xml.substring(0, end) + " relationId=\"" + StringUtils.escapeForXML(relationId) + "\"" + xml.substring(end);
	}
}
