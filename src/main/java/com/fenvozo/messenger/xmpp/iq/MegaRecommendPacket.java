/*
 * Holds the match-recommend IQ. The request is an empty query element, and MegaRecommendProvider
 * fills the recommended roster list from a reply. getRecommendRosters returns the field's own
 * list, not a copy.
 */
package com.fenvozo.messenger.xmpp.iq;

import com.fenvozo.messenger.model.RosterModel;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;

public class MegaRecommendPacket extends IQ {

	private List<RosterModel> rosterModels = new ArrayList<RosterModel>();

	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<query xmlns=\"" + "smilegate.match.recommend\" ");
		buf.append(">");
		buf.append("</query>");
		return buf.toString();
	}

	public void addRecommendRoster(RosterModel rosterModel) {
		rosterModels.add(rosterModel);
	}

	public List<RosterModel> getRecommendRosters() {
		return rosterModels;
	}

}
