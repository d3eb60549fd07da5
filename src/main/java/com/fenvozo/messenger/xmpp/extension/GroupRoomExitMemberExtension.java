/*
 * Carries the members who left a group room under the room element of its namespace. The Provider
 * reads each member child's text as a member number and takes the RosterManager model for it, or
 * makes one holding only that number. It returns a new extension holding the list, while toXML
 * writes only the empty namespaced element.
 */
package com.fenvozo.messenger.xmpp.extension;

import com.fenvozo.messenger.manager.RosterManager;
import com.fenvozo.messenger.model.RosterModel;

import java.util.ArrayList;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class GroupRoomExitMemberExtension implements PacketExtension {

    public static final String ELEMENT_NAME = "room";
    public static final String NAMESPACE = "smilegate.manager.groupRoom.del";
    // 퇴장자 명단
    private ArrayList<RosterModel> memberList = new ArrayList<>();

    public GroupRoomExitMemberExtension() {
    }

    public GroupRoomExitMemberExtension(ArrayList<RosterModel> memberList) {
        // The list is stored as given, not copied.
        this.memberList = memberList;
    }

    @Override
    public String getElementName() {
        return ELEMENT_NAME;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public String toXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<").append(getElementName());
        buf.append(" xmlns=\"").append(getNamespace()).append("\"");
        buf.append(" />");

        return buf.toString();
    }

    public ArrayList<RosterModel> getMemberList() {
        return memberList;
    }

    public void setMemberList(ArrayList<RosterModel> memberList) {
        this.memberList = memberList;
    }

    public static class Provider implements PacketExtensionProvider {
        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            ArrayList<RosterModel> memberList = new ArrayList<>();

            boolean done = false;
            while (!done) {
                int eventType = parser.next();

                if (eventType == XmlPullParser.START_TAG) {
                    if (parser.getName().equals("member")) {
                        // nextText reads the element text and leaves the parser on the member end
                        // tag, which the loop then passes over.
                        String memberNo = parser.nextText();

                        RosterModel rosterModel = RosterManager.getInstance().getRosterModel(memberNo);

                        // 로스터에 없는 멤버는 새 모델로 만든다
                        if (rosterModel == null) {
                            // No nickname is read in this provider, so a member missing from the
                            // roster gets a model with only its member number set.
                            rosterModel = new RosterModel();
                            rosterModel.setMemberNo(memberNo);
                        }
                        memberList.add(rosterModel);
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    // The loop stops at the first closing room tag.
                    if (parser.getName().equals(ELEMENT_NAME)) {
                        done = true;
                    }
                }
            }
            return new GroupRoomExitMemberExtension(memberList);
        }
    }
}
