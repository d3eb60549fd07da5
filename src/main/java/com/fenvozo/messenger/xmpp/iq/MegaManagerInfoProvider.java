/*
 * Parses a manager-info IQ reply into one MessengerInfoModel. Each item is treated as a key/value
 * pair, and recognised keys are copied into the model. At the closing query tag the model is
 * attached to the packet.
 */
package com.fenvozo.messenger.xmpp.iq;

import com.fenvozo.messenger.model.MessengerInfoModel;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class MegaManagerInfoProvider implements IQProvider {

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		MegaManagerInfoPacket managerInfoPacket = new MegaManagerInfoPacket();

		boolean done = false;
		MessengerInfoModel messengerInfoModel = null;
		while (!done) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				if (parser.getName().equals("item")) {
					// The model is created only on the first item, so a reply with no items leaves
					// the packet's info null.
					if (messengerInfoModel == null) {
						messengerInfoModel = new MessengerInfoModel();
					}
					String key = parser.getAttributeValue("", "key");
					// Items whose key is missing or is not one of the four below set nothing here.
					if (key != null) {
						if (key.equals("currentVer")) {
							messengerInfoModel.setCurrentVer(parser.getAttributeValue("", "value"));
						} else if (key.equals("acceptableVer")) {
							messengerInfoModel.setAcceptableVer(parser.getAttributeValue("", "value"));
						} else if (key.equals("roomMax")) {
							// roomMax must be numeric; Integer.valueOf throws
							// NumberFormatException on other text or on a missing value.
							messengerInfoModel.setRoomMax(Integer.valueOf(parser.getAttributeValue("", "value")));
						} else if (key.equals("imgPrefix")) {
							messengerInfoModel.setPrefixProfileHost(parser.getAttributeValue("", "value"));
						}
					}
					// serverTime is checked on every item whatever its key, so a later item's
					// serverTime overwrites an earlier one.
					if (parser.getAttributeValue("", "serverTime") != null) {
						messengerInfoModel.setServerTime(Long.valueOf(parser.getAttributeValue("", "serverTime")));
					}
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				if (parser.getName().equals("query")) {
					managerInfoPacket.setMessengerInfo(messengerInfoModel);
					done = true;
				}
			}

		}

		return managerInfoPacket;
	}
}
