/*
 * Parses a single roster search reply into a MegaSearchSingleRosterPacket, reading pull events
 * until the closing query tag. The item's attributes build a RosterModel with name, subscription,
 * profile URL key and status message; id and game children add relation and game entries to it;
 * and the item end stores it in the packet. Unlike the friend search provider, it keeps the entry
 * even when it is the user's own, and if several items arrive, the last one replaces the earlier
 * ones.
 */
package com.fenvozo.messenger.xmpp.iq;

import com.fenvozo.messenger.model.GameInfo;
import com.fenvozo.messenger.model.RelationWhere;
import com.fenvozo.messenger.model.RosterModel;
import com.fenvozo.messenger.state.Subscription;
import com.fenvozo.messenger.util.P;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

public class MegaSearchSingleRosterProvider implements IQProvider {
	
	public MegaSearchSingleRosterProvider() {
		super();
	}
	
	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		
		MegaSearchSingleRosterPacket singleRosterPacket = new MegaSearchSingleRosterPacket();
		
		GameInfo gameInfo = null;
		RosterModel model = null;
		
		boolean done = false;
		while(!done) {
			int eventType = parser.next();

			if(eventType == XmlPullParser.START_TAG) {
				if(parser.getName().equals("item")) {
					
					String memberNo = StringUtils.parseName(parser.getAttributeValue("", "jid"));
					//모델 생성하고
					String name = parser.getAttributeValue("", "platformName");
					model = new RosterModel(memberNo, name);
					
					String subscription = parser.getAttributeValue("", "subscription");
					// When P.isNull holds for the attribute, the name of Subscription.unknown is
					// stored instead, so setSubscription gets a named value.
					if(P.isNull(subscription)) {
						subscription = Subscription.unknown.name();
					}
					model.setSubscription(subscription);
					
					//프로필 URL 셋팅하고
					String profileUrl = parser.getAttributeValue("", "profileURL");
					model.setProfileUrlKey(profileUrl);
					
					String statusMsg = parser.getAttributeValue("", "statusMsg");
					model.setStatusMsg(statusMsg);
					
				}
				
				if(parser.getName().equals("id")) {
					String timeStamp = parser.getAttributeValue("", "relationTimestamp");
					if(timeStamp!=null) {
						// Only ids with a relationTimestamp are recorded; the text is paired with
						// the timestamp parsed as a long, and a non-numeric timestamp throws
						// NumberFormatException.
						model.addRelationWhere(new RelationWhere(parser.nextText(), Long.valueOf(timeStamp).longValue()));
					}
				}
				
				if(parser.getName().equals("game")) {
					String gameId = parser.getAttributeValue("", "id");
					
					// A game with a missing or empty id creates no GameInfo, so its characters are
					// skipped and its end tag adds nothing.
					if(gameId!=null && gameId.length()>0) {
						gameInfo = new GameInfo(gameId);
					}
				}
			
				if(parser.getName().equals("character")) {
					// nextText consumes through the character end tag, so the END_TAG branch never
					// sees it.
					String character = parser.nextText();
					
					if(character!=null && character.length()>0 && gameInfo!=null) {
						gameInfo.addCharacterName(character);
					}
				}
				
			} else if(eventType == XmlPullParser.END_TAG) {
				
				if(parser.getName().equals("item")) {
					singleRosterPacket.setRosterModel(model);
				}
				
				if(parser.getName().equals("game")) {
					if(gameInfo!=null) {
						model.addGameInfo(gameInfo);
					}
					// Reset so that characters after this game need a new game with a usable id
					// before they are kept.
					gameInfo = null;
				}
				
				if(parser.getName().equals("query")) {
					done = true;
				}
			}
		}
		
		return singleRosterPacket;
	}
}
