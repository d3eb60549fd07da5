/*
 * Parses a file IQ reply into a MegaFileUrlPacket, reading the key and result flag from each item
 * tag and using the item text as the result value, until the closing query tag.
 */
package com.fenvozo.messenger.xmpp.iq;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class MegaFileUrlProvider implements IQProvider {

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		MegaFileUrlPacket megaFileUrlPacket = new MegaFileUrlPacket();

		boolean done = false;
		while (!done) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				if (parser.getName().equals("item")) {
					String key = parser.getAttributeValue("", "key");
					// A missing result attribute, or any value other than true, parses as false.
					boolean result = Boolean.parseBoolean(parser.getAttributeValue("", "result"));
					// nextText leaves the parser on the item end tag, so the attributes must be
					// read before it. When there are several items, the last one wins.
					String resultValue = parser.nextText();
					
					megaFileUrlPacket.setFileKey(key);
					megaFileUrlPacket.setResult(result);
					megaFileUrlPacket.setResultValue(resultValue);
				}

			} else if (eventType == XmlPullParser.END_TAG) {
				if (parser.getName().equals("query")) {
					done = true;
				}
			}

		}

		return megaFileUrlPacket;
	}

}
