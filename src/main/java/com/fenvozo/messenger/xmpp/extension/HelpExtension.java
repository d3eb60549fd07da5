/*
 * Wraps a HelpMessageModel and a type string as a help element. toXML writes the type attribute
 * and one child element per value that is set, but leaves out the image, description, link and
 * title children when the type is "response". The Provider walks the element, copies each known
 * child's text into a new model, and returns a new extension holding that model and the type it
 * read.
 */
package com.fenvozo.messenger.xmpp.extension;

import com.fenvozo.messenger.model.HelpMessageModel;
import com.fenvozo.messenger.util.P;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

public class HelpExtension implements PacketExtension {

    public static final String ELEMENT_NAME = "help";
    public static final String NAMESPACE = "smilegate.manager.help";
    private HelpMessageModel helpMessage;
    /**
     * Kept apart from the model: toXML reads this field, not the model's type, to decide what to
     * write.
     */
    private String type;

    public HelpExtension(HelpMessageModel helpMessage, String type) {
        this.helpMessage = helpMessage;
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
        // The start tag is closed here so that children can follow, and the literal </help> always
        // closes it. With a null helpMessage and type "t", the result is <help
        // xmlns="smilegate.manager.help" type="t"></help>.
        buf.append(" type=\"").append(StringUtils.escapeForXML(type)).append("\">");
        if(helpMessage!=null){
            // Each string child is written only when P.isNull is false for its value, and the four
            // display children also need a type other than "response". For example, type
            // "response" with gameId "g1" and transactionKey "k1" gives
            // <gameID>g1</gameID><key>k1</key>, with no imgurl even if one is set.
            if(!P.isNull(helpMessage.getImageUrl()) && !type.equals("response"))
                buf.append("<imgurl>").append(StringUtils.escapeForXML(helpMessage.getImageUrl())).append("</imgurl>");
            if(!P.isNull(helpMessage.getGameId()))
                buf.append("<gameID>").append(StringUtils.escapeForXML(helpMessage.getGameId())).append("</gameID>");
            if(!P.isNull(helpMessage.getDesc()) && !type.equals("response"))
                buf.append("<description>").append(StringUtils.escapeForXML(helpMessage.getDesc())).append("</description>");
            if(!P.isNull(helpMessage.getLink()) && !type.equals("response"))
                buf.append("<link>").append(StringUtils.escapeForXML(helpMessage.getLink())).append("</link>");
            if(!P.isNull(helpMessage.getTitle()) && !type.equals("response"))
                buf.append("<title>").append(StringUtils.escapeForXML(helpMessage.getTitle())).append("</title>");
            if(!P.isNull(helpMessage.getSenderNicknameNO()))
                buf.append("<senderNicknameNO>").append(StringUtils.escapeForXML(helpMessage.getSenderNicknameNO())).append("</senderNicknameNO>");
            if(!P.isNull(helpMessage.getReceiverNicknameNO()))
                buf.append("<receiverNicknameNO>").append(StringUtils.escapeForXML(helpMessage.getReceiverNicknameNO())).append("</receiverNicknameNO>");
            if(!P.isNull(helpMessage.getTransactionKey()))
                buf.append("<key>").append(StringUtils.escapeForXML(helpMessage.getTransactionKey())).append("</key>");
            if(!P.isNull(helpMessage.getIsAccept()))
                buf.append("<value>").append(StringUtils.escapeForXML(helpMessage.getIsAccept())).append("</value>");
            // timeLimit is numeric and is written only when above zero, so 0 or a negative limit
            // is left out.
            if(helpMessage.getTimeLimit() > 0)
                buf.append("<timeLimit>").append(helpMessage.getTimeLimit()).append("</timeLimit>");

        }

        buf.append("</help>");

        return buf.toString();
    }

    public HelpMessageModel getHelpMessage() {
        return helpMessage;
    }

    public void setHelpMessage(HelpMessageModel helpMessage) {
        this.helpMessage = helpMessage;
    }

    public static class Provider implements PacketExtensionProvider {

        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            boolean done = false;
            HelpMessageModel helpMessageModel = new HelpMessageModel();

            // The parser must stand on the help start tag when this is called, so its type
            // attribute is read before the loop. A help start tag met inside the loop overwrites
            // it.
            String type = parser.getAttributeValue("", "type");
            helpMessageModel.setType(type);

            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.START_TAG) {

                    // Known children are matched by name and read with nextText, which leaves the
                    // parser on their end tag; unknown elements are skipped. A non-numeric
                    // timeLimit makes Long.valueOf throw NumberFormatException out of
                    // parseExtension.
                    if (parser.getName().equals(ELEMENT_NAME)) {
                        type = parser.getAttributeValue("", "type");
                        helpMessageModel.setType(type);
                    }
                    else if (parser.getName().equals("imgurl"))
                        helpMessageModel.setImageUrl(parser.nextText());
                    else if (parser.getName().equals("gameID"))
                        helpMessageModel.setGameId(parser.nextText());
                    else if (parser.getName().equals("senderNicknameNO"))
                        helpMessageModel.setSenderNicknameNO(parser.nextText());
                    else if (parser.getName().equals("receiverNicknameNO"))
                        helpMessageModel.setReceiverNicknameNO(parser.nextText());
                    else if (parser.getName().equals("description"))
                        helpMessageModel.setDesc(parser.nextText());
                    else if (parser.getName().equals("title"))
                        helpMessageModel.setTitle(parser.nextText());
                    else if (parser.getName().equals("key"))
                        helpMessageModel.setTransactionKey(parser.nextText());
                    else if (parser.getName().equals("timeLimit"))
                        helpMessageModel.setTimeLimit(Long.valueOf(parser.nextText()));
                    else if (parser.getName().equals("value"))
                        helpMessageModel.setIsAccept(parser.nextText());
                    else if (parser.getName().equals("link"))
                        helpMessageModel.setLink(parser.nextText());
                } else if (eventType == XmlPullParser.END_TAG) {
                    // The first closing help tag ends parsing. Child end tags never reach this
                    // check, because nextText has already consumed them.
                    if (parser.getName().equals(ELEMENT_NAME)) {
                        done = true;
                    }
                }
            }
            // The type goes into the model through setType and into the extension as its own
            // field, so toXML on the parsed object uses the parsed type.
            return new HelpExtension(helpMessageModel, type);
        }
    }


}
