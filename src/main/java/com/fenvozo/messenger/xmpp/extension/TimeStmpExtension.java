/*
 * Carries a message timestamp as a <messageTimestamp> element, with the value in decimal in an
 * attribute of the same name. The constructor stores and logs the value, and toXML writes it out.
 * The nested Provider accepts either that attribute or the element's text.
 */
package com.fenvozo.messenger.xmpp.extension;

import com.fenvozo.messenger.util.Logger;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class TimeStmpExtension implements PacketExtension {

    public static final String NAMESPACE = "com.smilegate.sgp.msgTimestamp";
    public static final String ELEMENT_NAME = "messageTimestamp";

    /**
     * Has no setter, so the value is fixed at construction.
     */
    private long timeStamp;

    public TimeStmpExtension(long timestamp) {
        this.timeStamp = timestamp;
        Logger.e("TimeStmpExtension", "timestamp : "+timestamp);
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
                .append(ELEMENT_NAME)
                .append("=\"")
                .append(timeStamp)
                .append("\"")
                .append("/>");

        return buf.toString();
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    /**
     * Parses the attribute that toXML writes as the timestamp, or else the element's text content.
     * A non-numeric value makes Long.parseLong throw NumberFormatException.
     */
    public static class Provider implements PacketExtensionProvider {

        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            String timestamp = parser.getAttributeValue(null, ELEMENT_NAME);
            // nextText runs even when the attribute is present, and it leaves the parser on the
            // element's end tag. With neither text nor attribute, parseLong gets an empty string
            // and throws.
            String text = parser.nextText();
            return new TimeStmpExtension(Long.parseLong(timestamp != null ? timestamp : text));
        }

    }
}
