package com.fenvozo.messenger.xmpp.extension;

import com.fenvozo.messenger.model.GameInfo;
import com.fenvozo.messenger.model.RelationWhere;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * The member data that travels with a presence: character, game, names, profile key and status
 * message as attributes, the member's games with their characters, and the relations to the
 * receiving user. A roster item carries none of it, so roster entries are completed from this.
 */
public class PresenceInfoExtension implements PacketExtension {
    public static final String ELEMENT_NAME = "info";
    public static final String NAMESPACE = "com.fenvozo.messenger.presence";

    private String chrNo;
    private String gameId;
    private String chrNick;
    private String platformName;
    private String profileUrl;
    private String statusMessage;
    private List<GameInfo> gameInfoList;
    private List<RelationWhere> relationWhereList;

    public PresenceInfoExtension(String chrNo, String gameId, String chrNick, String platformName, String profileUrl, String statusMessage) {
        this.chrNo = chrNo;
        this.gameId = gameId;
        this.chrNick = chrNick;
        this.platformName = platformName;
        this.profileUrl = profileUrl;
        this.statusMessage = statusMessage;
    }

    /**
     * The presence's extension, or an empty one when it has none or there is no presence.
     */
    public static PresenceInfoExtension getInfo(Presence presence) {
        PacketExtension extension = presence == null ? null : presence.getExtension(ELEMENT_NAME, NAMESPACE);
        if (extension instanceof PresenceInfoExtension) {
            return (PresenceInfoExtension) extension;
        }
        return new PresenceInfoExtension(null, null, null, null, null, null);
    }

    @Override
    public String getElementName() {
        return ELEMENT_NAME;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    /**
     * Attributes without a value are left out. The games and relations are not written: the
     * server holds them.
     */
    @Override
    public String toXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<").append(getElementName());
        buf.append(" xmlns=\"").append(getNamespace()).append("\"");
        appendAttribute(buf, "chrNo", chrNo);
        appendAttribute(buf, "gameId", gameId);
        appendAttribute(buf, "chrNick", chrNick);
        appendAttribute(buf, "platformName", platformName);
        appendAttribute(buf, "profileUrl", profileUrl);
        appendAttribute(buf, "statusMessage", statusMessage);
        buf.append("/>");
        return buf.toString();
    }

    private static void appendAttribute(StringBuilder buf, String name, String value) {
        if (value != null) {
            buf.append(" ").append(name).append("=\"").append(StringUtils.escapeForXML(value)).append("\"");
        }
    }

    public String getChrNo() {
        return chrNo;
    }

    public String getGameId() {
        return gameId;
    }

    public String getChrNick() {
        return chrNick;
    }

    public String getPlatformName() {
        return platformName;
    }

    public String getProfileUrl() {
        return profileUrl;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public List<GameInfo> getGameInfoList() {
        return gameInfoList;
    }

    public List<RelationWhere> getRelationWhereList() {
        return relationWhereList;
    }

    /**
     * A game element opens a GameInfo that collects its character elements; a relation element
     * with a time becomes a RelationWhere.
     */
    public static class Provider implements PacketExtensionProvider {

        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            PresenceInfoExtension info = new PresenceInfoExtension(
                    parser.getAttributeValue("", "chrNo"),
                    parser.getAttributeValue("", "gameId"),
                    parser.getAttributeValue("", "chrNick"),
                    parser.getAttributeValue("", "platformName"),
                    parser.getAttributeValue("", "profileUrl"),
                    parser.getAttributeValue("", "statusMessage"));
            info.gameInfoList = new ArrayList<GameInfo>();
            info.relationWhereList = new ArrayList<RelationWhere>();
            GameInfo gameInfo = null;

            boolean done = false;
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.START_TAG) {
                    if (parser.getName().equals("game")) {
                        gameInfo = new GameInfo(parser.getAttributeValue("", "id"));
                        info.gameInfoList.add(gameInfo);
                    } else if (parser.getName().equals("character") && gameInfo != null) {
                        gameInfo.addCharacterName(parser.nextText());
                    } else if (parser.getName().equals("relation")) {
                        String time = parser.getAttributeValue("", "time");
                        if (time != null) {
                            info.relationWhereList.add(new RelationWhere(parser.getAttributeValue("", "id"), Long.parseLong(time)));
                        }
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    if (parser.getName().equals("game")) {
                        gameInfo = null;
                    } else if (parser.getName().equals(ELEMENT_NAME)) {
                        done = true;
                    }
                }
            }
            return info;
        }
    }
}
