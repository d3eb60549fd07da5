/*
 * Parses a group-room IQ response into a MegaGroupPacket. It reads the room id from the query tag,
 * then builds one RosterModel per member element until the closing query tag. Known members are
 * taken from the RosterManager singleton. For an unknown member it creates a fresh model and
 * starts a member lookup, which uses the Context passed to the constructor.
 */
package com.fenvozo.messenger.xmpp.iq;

import android.content.Context;

import com.fenvozo.messenger.manager.RosterManager;
import com.fenvozo.messenger.model.RosterModel;
import com.fenvozo.messenger.util.P;

import java.util.ArrayList;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class MegaGroupProvider implements IQProvider {
	private Context mContext;

	public MegaGroupProvider(Context ctx) {
		this.mContext = ctx;
	}

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		MegaGroupPacket megaPacket = new MegaGroupPacket();

		// The parser is still on the query start tag here, so roomID must be read before the loop
		// moves the parser on.
		String roomId = parser.getAttributeValue("", "roomID");
		megaPacket.setRoomId(roomId);

		ArrayList<RosterModel> rosterModels = new ArrayList<RosterModel>();
		boolean done = false;
		while (!done) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				if (parser.getName().equals("member")) {
					// attributes must be read while the parser is still on the start tag
					String nickName = parser.getAttributeValue("", "nickname");
					String memberNo = parser.nextText();
					RosterModel rosterModel = RosterManager.getInstance().getRosterModel(memberNo);
					// For an unknown member, the display name falls back to the member number when
					// P.isNull holds for the nickname. A lookup is then started, and the new model
					// is still added to the list right away.
					if (rosterModel == null) {
						rosterModel = new RosterModel();
						rosterModel.setMemberNo(memberNo);

						if (!P.isNull(nickName)) {
							rosterModel.setDisplayName(nickName);
						} else {
							rosterModel.setDisplayName(memberNo);
						}
						RosterManager.getInstance().searchMember(mContext, memberNo, null, false, null);
					}
					rosterModels.add(rosterModel);
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				if (parser.getName().equals("query")) {
					done = true;
				}
			}
		}
		megaPacket.setRosterModels(rosterModels);
		return megaPacket;
	}
}
