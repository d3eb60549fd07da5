/*
 * Turns a room search reply into a MegaRoomSearchPacket by pulling parser events until the closing
 * query tag, adding one RoomModel for each room element. The list is attached to the packet only
 * after the loop ends.
 */
package com.fenvozo.messenger.xmpp.iq;

import com.fenvozo.messenger.model.RoomModel;

import java.util.ArrayList;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class MegaRoomSearchProvider implements IQProvider {

	public MegaRoomSearchProvider() {
		super();
	}
	
	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {

		MegaRoomSearchPacket roomSearchPacket = new MegaRoomSearchPacket();

		ArrayList<RoomModel> roomModels = new ArrayList<RoomModel>();
		
		boolean done = false;
		while(!done) {
			int eventType = parser.next();

			if(eventType == XmlPullParser.START_TAG) {
				// The room id is the element's text, and the optional count attribute becomes the
				// participant count, e.g. <room count="3">r1</room> gives id r1 with 3
				// participants.
				if(parser.getName().equals("room")) {
					RoomModel roomModel = new RoomModel();
					// Read before nextText, which moves the parser to the end tag, where the start
					// tag's attributes are no longer available.
					String count = parser.getAttributeValue("", "count");
					String roomId = parser.nextText();
					roomModel.setRoomId(roomId);
					if(count!=null) {
						roomModel.setParticipantCount(Integer.parseInt(count));
					}
					roomModels.add(roomModel);
				}
			} else if(eventType == XmlPullParser.END_TAG) {
				if(parser.getName().equals("query")) {
					done = true;
				}
			}
		}
		roomSearchPacket.setRoomModels(roomModels);
		return roomSearchPacket;
	}
}
