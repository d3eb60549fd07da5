/*
 * Carries one emoticon choice, made of a type number, a uid and a category uid, in a Smack message
 * extension. It is built either from an EmoticonItem or from raw values. toXML writes the three
 * values as attributes of a self-closing emoticon element, and the Provider rebuilds the extension
 * from those same attributes.
 */
package com.fenvozo.messenger.xmpp.extension;

import com.fenvozo.messenger.model.EmoticonItem;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

public class EmoticonExtension implements PacketExtension {

    public static final String ELEMENT_NAME = "emoticon";
    public static final String NAMESPACE = "smilegate.message.emoticon";
    public static final String TYPE_ATTRIBUTE = "type";
    public static final String UID_ATTRIBUTE = "uid";
    public static final String CATEGORY_UID_ATTRIBUTE = "category_uid";

    private int type;
    private String uid;
    private String categoryUid;

    public EmoticonExtension(EmoticonItem emoticonItem) {
        this.uid = emoticonItem.getUid();
        // type is stored as the number of the item's type enum, which is what the XML carries and
        // the Provider parses back.
        this.type = emoticonItem.getEmoticonItemType().getNumber();
        this.categoryUid = emoticonItem.getCategoryUid();
    }

    public EmoticonExtension(int type, String uid, String categoryUid) {
        this.type = type;
        this.uid = uid;
        this.categoryUid = categoryUid;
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
        // Only the two strings are escaped, since type is an int. For example, type 2 and uid
        // "a&b" give type="2" uid="a&amp;b".
        buf.append(" " + TYPE_ATTRIBUTE + "=\"").append(type).append("\"");
        buf.append(" " + UID_ATTRIBUTE + "=\"").append(StringUtils.escapeForXML(uid)).append("\"");
        buf.append(" " + CATEGORY_UID_ATTRIBUTE + "=\"").append(StringUtils.escapeForXML(categoryUid)).append("\"");
        buf.append("/>");

        return buf.toString();
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getCategoryUid() {
        return categoryUid;
    }

    public void setCategoryUid(String categoryUid) {
        this.categoryUid = categoryUid;
    }

    public static class Provider implements PacketExtensionProvider {

        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            // Reads the attributes of the current start tag without advancing the parser. A
            // missing or non-numeric type makes Integer.parseInt throw NumberFormatException,
            // which leaves parseExtension through its throws clause.
            return new EmoticonExtension(
                    Integer.parseInt(parser.getAttributeValue(null, TYPE_ATTRIBUTE)),
                    parser.getAttributeValue(null, UID_ATTRIBUTE),
                    parser.getAttributeValue(null, CATEGORY_UID_ATTRIBUTE));
        }
    }
}
