/*
 * Holds five String fields, resourceId, memberNo, charNick, profileUrl and platformName, with a
 * getter and setter each. Nothing is checked or derived, and any field left unset stays null.
 */
package com.fenvozo.messenger.model;

public class PersonSearchModel {
    private String resourceId;
    private String memberNo;
    private String charNick;
    private String profileUrl;
    private String platformName;
    public String getResourceId() {
        return resourceId;
    }
    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }
    public String getMemberNo() {
        return memberNo;
    }
    public void setMemberNo(String memberNo) {
        this.memberNo = memberNo;
    }
    /**
     * Returned exactly as stored. Unlike RosterModel.getProfileUrl, no host is prepended.
     */
    public String getProfileUrl() {
        return profileUrl;
    }
    public void setProfileUrl(String profileUrl) {
        this.profileUrl = profileUrl;
    }
    public String getCharNick() {
        return charNick;
    }
    public void setCharNick(String charNick) {
        this.charNick = charNick;
    }
    public String getPlatformName() {
        return platformName;
    }
    public void setPlatformName(String platformName) {
        this.platformName = platformName;
    }
}
