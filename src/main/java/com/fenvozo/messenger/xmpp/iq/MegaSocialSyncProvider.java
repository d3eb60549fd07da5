/*
 * Parses a social sync reply into a MegaSocialSyncPacket. The query's type attribute is read once,
 * before the loop, mapped to a SocialType and set on every SocialModel built from an item element.
 * Each item end appends the current model, and the closing query tag stores the list in the packet
 * and ends the loop.
 */
package com.fenvozo.messenger.xmpp.iq;

import com.fenvozo.messenger.model.SocialModel;
import com.fenvozo.messenger.state.SocialType;
import com.fenvozo.messenger.util.P;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class MegaSocialSyncProvider implements IQProvider {

	public MegaSocialSyncProvider() {

	}

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {

		MegaSocialSyncPacket socialSyncPacket = new MegaSocialSyncPacket();

		boolean done = false;
		List<SocialModel> socialModels = new ArrayList<SocialModel>();
		SocialModel socialModel = null;

		// Read before the first next() call, while the parser is still on the query start tag that
		// holds the attribute.
		String socialType = parser.getAttributeValue("", "type");
		// Any type other than fb, messenger or contact stays MESSENGER, e.g. type="x" gives
		// MESSENGER.
		SocialType enumSocialType = SocialType.MESSENGER;

		if (socialType.equals("fb")) {

			enumSocialType = SocialType.FACEBOOK;

		} else if (socialType.equals("messenger")) {

			enumSocialType = SocialType.MESSENGER;

		} else if (socialType.equals("contact")) {

			enumSocialType = SocialType.CONTACT;
		}

		while (!done) {

			int eventType = parser.next();

			if (eventType == XmlPullParser.START_TAG) {

				if (parser.getName().equals("item")) {

					socialModel = new SocialModel();
					socialModel.setSocialType(enumSocialType);

					String memberNo = parser.getAttributeValue("", "memberNO");
					socialModel.setMemberNo(memberNo);
					
					String platformName = parser.getAttributeValue("", "platformName");
					socialModel.setPlatformName(platformName);
					
					String profileUrlKey = parser.getAttributeValue("", "profileURL");
					socialModel.setPlatformProfileUrl(profileUrlKey);

					String phoneNum = parser.getAttributeValue("", "phoneNum");
					String fbUid = parser.getAttributeValue("", "FbUid");
					String fbName = parser.getAttributeValue("", "FbName");

					// The phone number wins over the Facebook uid: an item with both uses phoneNum
					// as its social key, and an item with neither gets no key.
					if (!P.isNull(phoneNum)) {
						socialModel.setSocialKey(phoneNum);
					} else if (!P.isNull(fbUid)) {
						socialModel.setSocialKey(fbUid);
					}

					// The social name is set only when an FbName attribute is present.
					if (!P.isNull(fbName)) {
						socialModel.setSocialName(fbName);
					}
				}

			} else if (eventType == XmlPullParser.END_TAG) {

				if (parser.getName().equals("item")) {
					socialModels.add(socialModel);
					socialModel = null;
				}

				if (parser.getName().equals("query")) {
					done = true;
					socialSyncPacket.setSocialModels(socialModels);
				}
			}
		}

		return socialSyncPacket;
	}
}
