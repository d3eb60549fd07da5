/*
 * Parses a search-count IQ reply into a MegaSearchRosterCountPacket. It pulls XML events until the
 * closing query tag and stores the integer text of any count element it passes.
 */
package com.fenvozo.messenger.xmpp.iq;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Reads the friend search count from the reply's count element; without one the count stays 0.
 */
public class MegaSearchRosterCountProvider implements IQProvider {

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		MegaSearchRosterCountPacket packet = new MegaSearchRosterCountPacket();

		boolean done = false;
		while (!done) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				if (parser.getName().equals("count")) {
					// Count text that is not an integer after trimming makes parseInt throw, which
					// fails the whole parse. If the reply has several count elements, the last one
					// wins.
					packet.setSearchResultCount(Integer.parseInt(parser.nextText().trim()));
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				if (parser.getName().equals("query")) {
					done = true;
				}
			}
		}
		return packet;
	}

}
