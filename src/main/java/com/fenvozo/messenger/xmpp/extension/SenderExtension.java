/*
 * Represents a <sender> element that carries the sending member id and a resource as attributes.
 * toXML writes both fields, and the nested Provider builds a new instance from the same two
 * attributes of an incoming element.
 */
package com.fenvozo.messenger.xmpp.extension;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class SenderExtension implements PacketExtension {
    public static final String NAMESPACE = "com.smilegate.sgp.groupMessage";
    public static final String ELEMENT_NAME = "sender";

    /**
     * Attribute names used by both toXML and Provider; if the names differ between them, the
     * parsed value is null.
     */
    public static final String ID_ATTRIBUTE = "senderID";
    public static final String RESOURCE_ATTRIBUTE = "resource";

    private String mSenderId;
    private String mResource;

    public SenderExtension(String senderId, String resource) {
        this.mSenderId = senderId;
        this.mResource = resource;
    }

    /**
     * Returns the senderID value, which has no setter and so stays as it was at construction.
     */
    public String getSenderMemberNo() {
        return mSenderId;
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
        buf.append("<")
                .append(getElementName())
                .append(" xmlns=\"")
                .append(getNamespace())
                .append("\" ")
                .append(ID_ATTRIBUTE)
                .append("=\"")
                .append(mSenderId)
                .append("\" ")
                .append(RESOURCE_ATTRIBUTE)
                .append("=\"")
                .append(mResource)
                .append("\" ")
                .append("/>");
        return buf.toString();
    }

    public String getResource() {
        return mResource;
    }

    public void setResource(String mResource) {
        this.mResource = mResource;
    }

    public static class Provider implements PacketExtensionProvider {

        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            // Both attributes are read from the start tag with no namespace, and an absent one
            // reaches the constructor as null.
            return new SenderExtension(parser.getAttributeValue(null, SenderExtension.ID_ATTRIBUTE),
                    parser.getAttributeValue(null, SenderExtension.RESOURCE_ATTRIBUTE));
        }

    }

}
