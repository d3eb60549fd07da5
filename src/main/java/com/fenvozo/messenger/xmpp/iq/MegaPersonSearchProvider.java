/*
 * Parses a person-search IQ reply into a MegaPersonSearchPacket. Each item that has a member
 * number becomes a PersonSearchModel, and a table tag may set the end-of-results flag. The
 * collected list is attached only when the closing query tag is reached.
 */
package com.fenvozo.messenger.xmpp.iq;

import com.fenvozo.messenger.model.PersonSearchModel;
import com.fenvozo.messenger.util.P;

import java.util.ArrayList;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class MegaPersonSearchProvider implements IQProvider {

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		MegaPersonSearchPacket megaPersonSearchPacket = new MegaPersonSearchPacket();

		ArrayList<PersonSearchModel> searchResultModels = new ArrayList<PersonSearchModel>();

		boolean done = false;
		while (!done) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				if (parser.getName().equals("item")) {
					String memberNo = parser.getAttributeValue("", "memberNO");
					// Items whose memberNO fails the P.isNull check are skipped entirely, and
					// their other attributes are not read.
					if (!P.isNull(memberNo)) {
						PersonSearchModel personModel = new PersonSearchModel();
						String gameId = parser.getAttributeValue("", "gameID");
						String platformName = parser.getAttributeValue("", "name");
						String platformProfileUrl = parser.getAttributeValue("", "profileURL");
						String charNick = parser.getAttributeValue("", "charNick");

						personModel.setMemberNo(memberNo);
						personModel.setProfileUrl(platformProfileUrl);
						personModel.setPlatformName(platformName);
						// The gameID attribute is stored as the model's resource id.
						personModel.setResourceId(gameId);
						personModel.setCharNick(charNick);

						searchResultModels.add(personModel);
					}
				} else if (parser.getName().equals("table")) {
					String isEndStr = parser.getAttributeValue("", "isEnd");
					// Without isEnd, the end flag is not touched here. Any value other than true,
					// in any letter case, parses as false.
					if (isEndStr != null) {
						megaPersonSearchPacket.setEnd(Boolean.parseBoolean(isEndStr));
					}
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				if (parser.getName().equals("query")) {
					megaPersonSearchPacket.setSearchResultList(searchResultModels);
					done = true;
				}
			}
		}
		return megaPersonSearchPacket;
	}

}
