/*
 * Builds an IQ whose child is a query element holding the subscription XML of one roster model.
 * The model starts as an empty RosterModel and can be replaced through setRosterModel before
 * serialising. mResult is only held for the caller and is never written out.
 */
package com.fenvozo.messenger.xmpp.iq;

import com.fenvozo.messenger.model.RosterModel;

import org.jivesoftware.smack.packet.IQ;

public class MegaAddMatchUserPacket extends IQ {

	private String mResult;

	public void setResult(String result) {
		mResult = result;
	}

	public String getResult() {
		return mResult;
	}

	private RosterModel rosterModel = new RosterModel();

	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<query xmlns=\"" + "smilegate.match.add\" ");
		buf.append(">");
		synchronized (rosterModel) {
			if (rosterModel != null) {
				buf.append(rosterModel.toSubscriptionXML());
			}
		}

		buf.append("</query>");
		return buf.toString();
	}

	public RosterModel getRosterModel() {
		return rosterModel;
	}

	public void setRosterModel(RosterModel rosterModel) {
		this.rosterModel = rosterModel;
	}
}
