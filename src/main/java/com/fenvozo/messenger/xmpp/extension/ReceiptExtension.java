/*
 * Carries a delivery receipt as a <received> element in the receipts namespace, extended with a
 * sender, a message timestamp and an isAll flag. toXML writes the four fields as attributes, and
 * the nested Provider reads the same attributes from an incoming element into a new instance. The
 * attribute-name constants are therefore shared by both directions. The setters let a caller
 * change fields after construction and before serialising.
 */
package com.fenvozo.messenger.xmpp.extension;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

public class ReceiptExtension implements PacketExtension {
    public static final String NAMESPACE = "urn:xmpp:receipts";
    public static final String ELEMENT_NAME = "received";

    /**
     * Attribute names used by both toXML and Provider. If a name changes on only one side, the
     * parsed field comes back null, 0 or false.
     */
    public static final String ID_ATTRIBUTE = "id";
    public static final String SENDER_ATTRIBUTE = "sender";
    public static final String TIMESTAMP_ATTRIBUTE = "messageTimestamp";
    public static final String ISALL_ATTRIBUTE = "isAll";

    /**
     * Serialised as the literal true or false, which Provider reads back with
     * Boolean.parseBoolean; any other text reads as false.
     */
    private boolean isAll;
    private String packetId;
    private String senderMemberNo;
    /**
     * Written in decimal. Provider also yields 0 when the attribute is absent, so after parsing a
     * zero timestamp and a missing one cannot be told apart.
     */
    private long messageTimestamp;

    public String getPacketId() {
        return packetId;
    }

    /**
     * Stores the four values as given, without any checks.
     */
    public ReceiptExtension(String id, String senderMemberNo, long timeStamp, boolean isAll) {
        this.packetId = id;
        this.senderMemberNo = senderMemberNo;
        this.messageTimestamp = timeStamp;
        this.isAll = isAll;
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
     * The id and sender are escaped so quotes or ampersands cannot end an attribute early. For
     * example, id "a1", sender "7", timestamp 1000 and isAll true give <received
     * xmlns="urn:xmpp:receipts" id="a1" sender="7" messageTimestamp="1000" isAll="true"/>.
     */
    @Override
    public String toXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<")
                .append(getElementName())
                .append(" xmlns=\"")
                .append(getNamespace())
                .append("\" ")
                .append(ID_ATTRIBUTE)
                .append("=\"")
                .append(StringUtils.escapeForXML(packetId))
                .append("\" ")
                .append(SENDER_ATTRIBUTE)
                .append("=\"")
                .append(StringUtils.escapeForXML(senderMemberNo))
                .append("\" ")
                .append(TIMESTAMP_ATTRIBUTE )
                .append("=\"")
                .append(String.valueOf(messageTimestamp))
                .append("\" ")
                .append(ISALL_ATTRIBUTE)
                .append("=\"")
                .append(String.valueOf(isAll))
                .append("\"")
                .append("/>");
        return buf.toString();
    }

    public String getSenderMemberNo() {
        return senderMemberNo;
    }

    public void setSenderMemberNo(String senderMemberNo) {
        this.senderMemberNo = senderMemberNo;
    }

    public long getMessageTimestamp() {
        return messageTimestamp;
    }

    public void setMessageTimestamp(long messageTimestamp) {
        this.messageTimestamp = messageTimestamp;
    }

    public boolean isAll() {
        return isAll;
    }

    public void setAll(boolean isAll) {
        this.isAll = isAll;
    }

    public void setPacketId(String packetId) {
        this.packetId = packetId;
    }

    /**
     * Reads the four attributes that toXML writes, so the attribute names must stay in step with
     * it. A standard receipt has no messageTimestamp, which reads as 0; a non-numeric
     * one makes Long.parseLong throw. A missing isAll reads as false.
     */
    public static class Provider implements PacketExtensionProvider {

        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            // The timestamp is read on its own so that a missing attribute maps to 0; passing null
            // to Long.parseLong would throw NumberFormatException.
            String timestamp = parser.getAttributeValue(null, ReceiptExtension.TIMESTAMP_ATTRIBUTE);
            return new ReceiptExtension(parser.getAttributeValue(null, ReceiptExtension.ID_ATTRIBUTE),
                    parser.getAttributeValue(null, ReceiptExtension.SENDER_ATTRIBUTE),
                    timestamp != null ? Long.parseLong(timestamp) : 0,
                    Boolean.parseBoolean(parser.getAttributeValue(null, ReceiptExtension.ISALL_ATTRIBUTE)));
        }

    }

}
