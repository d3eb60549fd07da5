/*
 * Carries the members invited into a newly created group room under the room element of its
 * namespace. The Provider turns each member child into a RosterModel. It reuses the model
 * RosterManager returns for the member number, or builds one from the number and the nickname
 * attribute, then returns a new extension holding that list. toXML writes only the empty
 * namespaced element.
 */
package com.fenvozo.messenger.xmpp.extension;

import com.fenvozo.messenger.manager.RosterManager;
import com.fenvozo.messenger.model.RosterModel;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class GroupRoomInviteExtension implements PacketExtension {

    public static final String ELEMENT_NAME = "room";
    public static final String NAMESPACE = "smilegate.manager.groupRoom.create";
    // 초대자 명단
    private List<RosterModel> rosterModels  =new ArrayList<>();

    public GroupRoomInviteExtension() {
    }

    public GroupRoomInviteExtension(List<RosterModel> rosterModels) {
        this.rosterModels = rosterModels;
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

    public List<RosterModel> getRosterModels() {
        return rosterModels;
    }

    public void setRosterModels(List<RosterModel> rosterModels) {
        this.rosterModels = rosterModels;
    }

    public static class Provider implements PacketExtensionProvider {
        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            ArrayList<RosterModel> inviteUser = new ArrayList<>();

            boolean done = false;
            while (!done) {
                int eventType = parser.next();

                if (eventType == XmlPullParser.START_TAG) {
                    if(parser.getName().equals("member")) {
                        RosterModel rosterModel;

                        // 속성은 nextText() 로 태그를 넘기기 전에 읽어야 한다
                        String nickName = parser.getAttributeValue("", "nickname");
                        // nextText returns the element's text and leaves the parser on the member
                        // end tag. For example, <member nickname="nick">1234</member> gives member
                        // number "1234".
                        String memberNo = parser.nextText();

                        rosterModel = RosterManager.getInstance().getRosterModel(memberNo);
                        // 로스터에 없는 멤버는 새 모델로 만든다
                        if(rosterModel == null) {
                            rosterModel = new RosterModel();
                            rosterModel.setMemberNo(memberNo);
                            // The nickname only labels a model built here; one found in the roster
                            // keeps its own display name.
                            rosterModel.setDisplayName(nickName);
                        }

                        inviteUser.add(rosterModel);
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    // Ends at the first closing room tag.
                    if (parser.getName().equals(ELEMENT_NAME)) {
                        done = true;
                    }                
                }
            }
            return new GroupRoomInviteExtension(inviteUser);
        }
    }
}
