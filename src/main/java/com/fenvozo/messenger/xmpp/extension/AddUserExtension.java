/*
 * Carries a list of added group members as a Smack packet extension under the addUser element. Its
 * Provider reads each item child into a RosterModel and wraps the list in a new extension. toXML
 * writes only the empty namespaced element and none of the members.
 */
package com.fenvozo.messenger.xmpp.extension;

import com.fenvozo.messenger.model.RosterModel;

import java.util.ArrayList;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

public class AddUserExtension implements PacketExtension {

    public static final String ELEMENT_NAME = "addUser";
    public static final String NAMESPACE = "smilegate.group.member.add";
    // 추가된 멤버
    private ArrayList<RosterModel> mAddUsers = new ArrayList<RosterModel>();

    public AddUserExtension(ArrayList<RosterModel> addUsers) {
        // Keeps the caller's list itself, not a copy, so addMemeber and the caller see the same
        // entries.
        this.mAddUsers = addUsers;
    }

    public ArrayList<RosterModel> getAddMembers() {
        return mAddUsers;
    }
    public void addMemeber(RosterModel rosterModel) {
        mAddUsers.add(rosterModel);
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

    public static class Provider implements PacketExtensionProvider {

        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            ArrayList<RosterModel> addUsers = new ArrayList<RosterModel>();
            boolean done = false;

            while (!done) {
                int eventType = parser.next();

                if (eventType == XmlPullParser.START_TAG) {
                    if(parser.getName().equals("item")) {
                        RosterModel rosterModel = new RosterModel();
                        // parseName keeps the part of the jid before '@', so "1234@host/res" gives
                        // member number "1234". Attributes are looked up with the empty namespace.
                        rosterModel.setMemberNo(StringUtils.parseName(parser.getAttributeValue("", "jid")));
                        rosterModel.setDisplayName(parser.getAttributeValue("", "name"));
                        rosterModel.setProfileUrlKey(parser.getAttributeValue("", "profile_url"));

                        addUsers.add(rosterModel);
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    // Parsing ends only at the closing addUser tag. Other end tags, such as those
                    // of item, are passed over.
                    if (parser.getName().equals(ELEMENT_NAME)) {
                        done = true;
                    }                
                }
            }
            return new AddUserExtension(addUsers);
        }
    }
}
