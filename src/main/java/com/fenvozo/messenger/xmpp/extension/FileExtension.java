/*
 * Carries a file message's type and content strings in a Smack extension. toXML writes them as
 * escaped attributes of a self-closing file element, and the Provider rebuilds the extension from
 * the same two attributes.
 */
package com.fenvozo.messenger.xmpp.extension;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

public class FileExtension implements PacketExtension {

    public static final String ELEMENT_NAME = "file";
    public static final String NAMESPACE = "smilegate.message.file";
    public static final String TYPE_ATTRIBUTE = "type";
    public static final String CONTENT_ATTRIBUTE = "content";

    private String type;
    private String content;

    public FileExtension(String type, String content) {
        this.content = content;
        this.type = type;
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
        // Both values pass through escapeForXML, so content "a<b" is written as content="a&lt;b"
        // and the element stays well-formed.
        buf.append(" " + TYPE_ATTRIBUTE + "=\"").append(StringUtils.escapeForXML(type)).append("\"");
        buf.append(" " + CONTENT_ATTRIBUTE + "=\"").append(StringUtils.escapeForXML(content)).append("\"");
        buf.append("/>");

        return buf.toString();
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public static class Provider implements PacketExtensionProvider {

        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            // Attributes are looked up with a null namespace on the current start tag, and the
            // parser is not advanced. An absent attribute becomes null in the new extension.
            return new FileExtension(
                    parser.getAttributeValue(null, TYPE_ATTRIBUTE),
                    parser.getAttributeValue(null, CONTENT_ATTRIBUTE));
        }
    }
}
