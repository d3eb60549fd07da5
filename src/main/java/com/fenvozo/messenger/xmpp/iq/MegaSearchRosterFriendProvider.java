/*
 * Parses a friend search reply into a MegaSearchRosterFriendPacket in one pass over pull events,
 * stopping at the closing query tag. An item start creates the current RosterModel, id and game
 * elements inside it add relation and game entries to that model, and the item end adds it to the
 * packet unless its member number equals the signed-in account's. model and gameInfo carry over
 * between iterations as the current item and current game.
 */
package com.fenvozo.messenger.xmpp.iq;

import android.content.Context;

import com.fenvozo.messenger.model.GameInfo;
import com.fenvozo.messenger.model.RelationWhere;
import com.fenvozo.messenger.model.RosterModel;
import com.fenvozo.messenger.sdk.MessengerSDK;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

public class MegaSearchRosterFriendProvider implements IQProvider {
	
	/**
	 * Used only to look up the signed-in account when leaving out the user's own entry.
	 */
	private Context context;

	public MegaSearchRosterFriendProvider(Context context) {
		super();
		this.context = context;
	}
	
	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		
		MegaSearchRosterFriendPacket rosterFriendPacket = new MegaSearchRosterFriendPacket();
		
		GameInfo gameInfo = null;
		RosterModel model = null;
		
		boolean done = false;
		while(!done) {
			int eventType = parser.next();

			if(eventType == XmlPullParser.START_TAG) {
				if(parser.getName().equals("item")) {
					
					// parseName keeps the part of the jid before the @, e.g. "1234@host/res" gives
					// "1234", which is later compared with the account's member number.
					String memberNo = StringUtils.parseName(parser.getAttributeValue("", "jid"));
					
					//모델 생성하고
					String name = parser.getAttributeValue("", "platformName");
					model = new RosterModel(memberNo, name);
					
					//프로필 URL 셋팅하고
					String profileUrl = parser.getAttributeValue("", "profileURL");
					model.setProfileUrlKey(profileUrl);
				}
				
				if(parser.getName().equals("id")) {
					// Only ids that carry a relationTimestamp are recorded, pairing the element
					// text with the timestamp parsed as a long; a timestamp that is not a number
					// throws NumberFormatException out of parseIQ.
					String timeStamp = parser.getAttributeValue("", "relationTimestamp");
					if(timeStamp!=null) {
						model.addRelationWhere(new RelationWhere(parser.nextText(), Long.valueOf(timeStamp).longValue()));
					}
				}
				
				if(parser.getName().equals("game")) {
					String gameId = parser.getAttributeValue("", "id");
					
					// A game with a missing or empty id creates no GameInfo, so its characters are
					// skipped and its end tag adds nothing to the model.
					if(gameId!=null && gameId.length()>0) {
						gameInfo = new GameInfo(gameId);
					}
				}
			
				if(parser.getName().equals("character")) {
					// nextText reads through the character end tag, so that end tag never reaches
					// the END_TAG branch below.
					String character = parser.nextText();
					
					if(character!=null && character.length()>0 && gameInfo!=null) {
						gameInfo.addCharacterName(character);
					}
				}
				
			} else if(eventType == XmlPullParser.END_TAG) {
				
				if(parser.getName().equals("item")) {
					// 자기 자신은 제외
					if(!MessengerSDK.getInstance().getAccountModel(context).getMemberNo().equals(model.getMemberNo())) {
						rosterFriendPacket.addRosterModel(model);
					}
				}
				
				if(parser.getName().equals("game")) {
					if(gameInfo!=null) {
						model.addGameInfo(gameInfo);
					}
					// Cleared so that characters after this game are not added to it; they need a
					// new game with a usable id.
					gameInfo = null;
				}
				
				if(parser.getName().equals("query")) {
					done = true;
				}
			}
		}
		
		return rosterFriendPacket;
	}

}
