/*
 * Carries the members added to a group room under the room element of its namespace. The Provider
 * walks the element and turns each member child into a RosterModel. It reuses the model
 * RosterManager returns for that member number, or builds one from the number and nickname, then
 * returns a new extension holding the list. toXML writes only the empty namespaced element.
 */
package com.fenvozo.messenger.xmpp.extension;

import com.fenvozo.messenger.manager.RosterManager;
import com.fenvozo.messenger.model.RosterModel;

import java.util.ArrayList;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class GroupRoomAddMemberExtension implements PacketExtension {

    public static final String ELEMENT_NAME = "room";
    public static final String NAMESPACE = "smilegate.manager.groupRoom.add";
    // 초대자 명단
    private ArrayList<RosterModel> memberList = new ArrayList<>();

    public GroupRoomAddMemberExtension() {
    }

    public GroupRoomAddMemberExtension(ArrayList<RosterModel> memberList) {
        // Stores the given list itself, so later changes made by the caller show through
        // getMemberList.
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
                        // 속성은 nextText() 로 태그를 넘기기 전에 읽어야 한다
                        String nickName = parser.getAttributeValue("", "nickname");
                        // nextText returns the member element's text as the member number and
                        // leaves the parser on its end tag. The next call to next() then moves on
                        // to the following sibling.
                        String memberNo = parser.nextText();

                        // The nickname is used only for a model built here; a model found in the
                        // roster keeps its own display name.
                        RosterModel rosterModel = RosterManager.getInstance().getRosterModel(memberNo);

                        // 로스터에 없는 멤버는 새 모델로 만든다
                        if (rosterModel == null) {
                            rosterModel = new RosterModel();
                            rosterModel.setMemberNo(memberNo);
                            rosterModel.setDisplayName(nickName);
                        }
                        memberList.add(rosterModel);
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    // Ends at the first closing room tag; member end tags do not match and are
                    // passed over.
                    if (parser.getName().equals(ELEMENT_NAME)) {
                        done = true;
                    }
                }
            }
            return new GroupRoomAddMemberExtension(memberList);
        }
    }
}
