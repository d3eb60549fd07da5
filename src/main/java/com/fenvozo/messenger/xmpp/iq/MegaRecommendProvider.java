/*
 * Parses a recommend IQ reply into a MegaRecommendPacket. Each item starts a new RosterModel, and
 * nested id elements add relation entries. A game element collects character names into a
 * GameInfo, which is attached to the current model when the game closes. The model is added to the
 * packet when its item closes. model and gameInfo carry this state across loop iterations, so the
 * code relies on ids and games arriving inside an item.
 */
package com.fenvozo.messenger.xmpp.iq;

import com.fenvozo.messenger.model.GameInfo;
import com.fenvozo.messenger.model.RelationWhere;
import com.fenvozo.messenger.model.RosterModel;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

public class MegaRecommendProvider implements IQProvider {

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		MegaRecommendPacket recommendPacket = new MegaRecommendPacket();
		boolean done = false;
		RosterModel model = null;
		GameInfo gameInfo = null;
		while (!done) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				if (parser.getName().equals("item")) {
					// StringUtils.parseName keeps only the part of the jid before @ as the member
					// number, so "42@host/res" gives "42".
					String memberNo = StringUtils.parseName(parser.getAttributeValue("", "jid"));
					String name = parser.getAttributeValue("", "platformName");
					
					model = new RosterModel(memberNo, name);
					
					String profileUrl = parser.getAttributeValue("", "profileURL");

					model.setProfileUrlKey(profileUrl);
				}

				if (parser.getName().equals("id")) {
					String timeStamp = parser.getAttributeValue("", "relationTimestamp");
					// An id without relationTimestamp adds no relation. Otherwise nextText reads
					// the id text, and Long.valueOf needs a numeric timestamp.
					if (timeStamp != null) {
						model.addRelationWhere(new RelationWhere(parser.nextText(), Long.valueOf(timeStamp)));
					}
				}

				if (parser.getName().equals("game")) {
					String gameId = parser.getAttributeValue("", "id");
					// A game with a missing or empty id leaves gameInfo null, so its characters
					// are skipped and its closing tag attaches nothing.
					if (gameId != null && gameId.length() > 0) {
						gameInfo = new GameInfo(gameId);
					}
				}

				if (parser.getName().equals("character")) {
					// nextText takes the character text up to its end tag. An empty name, or a
					// character outside a valid game, adds nothing.
					String character = parser.nextText();
					if (character != null && character.length() > 0 && gameInfo != null) {
						gameInfo.addCharacterName(character);
					}
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				
				if (parser.getName().equals("item")) {
					// The same model is added when its item closes, even if it has no games or
					// relations.
					recommendPacket.addRecommendRoster(model);
				}
				
				if (parser.getName().equals("game")) {
					if(gameInfo != null){
						model.addGameInfo(gameInfo);
					}
					// gameInfo is cleared after each game, so characters that come after it and
					// outside any game are dropped.
					gameInfo = null;
				}
				
				if (parser.getName().equals("query")) {
					done = true;
				}
			}
		}

		return recommendPacket;

	}

}
