/*
 * Holds an IQ that asks about a file by its key, along with the fields of the reply.
 * getChildElementXML sends the key inside an item element that carries the isGroup flag. result
 * and resultValue are not sent; MegaFileUrlProvider sets them when it parses a reply.
 */
package com.fenvozo.messenger.xmpp.iq;

import org.jivesoftware.smack.packet.IQ;

public class MegaFileUrlPacket extends IQ {

    private boolean isGroup = false;
    private String fileKey;
    private boolean result;
    private String resultValue;

    @Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<query xmlns=\"" + "smilegate.manager.file\" ");
        buf.append(">");

        // With no key the query is sent empty. With key "k1" and isGroup false, the child is <item
        // isGroup="false" >k1</item>.
        if (this.fileKey != null) {
            buf.append("<item isGroup=\"").append(String.valueOf(this.isGroup)).append("\" >");
            buf.append(this.fileKey);
            buf.append("</item>");
        }

        buf.append("</query>");
        return buf.toString();
    }

    public boolean isGroup() {
        return isGroup;
    }

    public void setGroup(boolean isGroup) {
        this.isGroup = isGroup;
    }

    public String getFileKey() {
        return fileKey;
    }

    public void setFileKey(String fileKey) {
        this.fileKey = fileKey;
    }

    public boolean isResult() {
        return result;
    }

    public void setResult(boolean result) {
        this.result = result;
    }

    public String getResultValue() {
        return resultValue;
    }

    public void setResultValue(String resultValue) {
        this.resultValue = resultValue;
    }

}
