/*
 * Parses an emoticon-pack IQ response into a MegaEmoticonPacket by pulling parser events until the
 * closing query tag.
 */
package com.fenvozo.messenger.xmpp.iq;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class MegaEmoticonProvider implements IQProvider {

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		MegaEmoticonPacket packet = new MegaEmoticonPacket();

		boolean done = false;

		while (!done) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				// Each emoticonPack start tag overwrites the id and type, so with several packs
				// only the last one's values remain. A response with no packs leaves both null.
				if (parser.getName().equals("emoticonPack")) {
					packet.setCategoryUid(parser.getAttributeValue("", "id"));
					packet.setEmoticonType(parser.getAttributeValue("", "type"));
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
