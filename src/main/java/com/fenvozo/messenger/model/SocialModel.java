package com.fenvozo.messenger.model;

import com.fenvozo.messenger.state.SocialType;

/**
 * A member that the server matched to a contact or a Facebook key.
 */
public class SocialModel {
    private SocialType socialType;
    private String memberNo;
    private String platformName;
    private String platformProfileUrl;
    private String socialKey;
    private String socialName;

    public SocialType getSocialType() {
        return socialType;
    }
    public void setSocialType(SocialType socialType) {
        this.socialType = socialType;
    }
    public String getMemberNo() {
        return memberNo;
    }
    public void setMemberNo(String memberNo) {
        this.memberNo = memberNo;
    }
    public String getPlatformName() {
        return platformName;
    }
    public void setPlatformName(String platformName) {
        this.platformName = platformName;
    }
    public String getPlatformProfileUrl() {
        return platformProfileUrl;
    }
    public void setPlatformProfileUrl(String platformProfileUrl) {
        this.platformProfileUrl = platformProfileUrl;
    }
    public String getSocialKey() {
        return socialKey;
    }
    public void setSocialKey(String socialKey) {
        this.socialKey = socialKey;
    }
    public String getSocialName() {
        return socialName;
    }
    public void setSocialName(String socialName) {
        this.socialName = socialName;
    }

    @Override
    public String toString() {
        return "SocialModel [socialType=" + socialType + ", memberNo=" + memberNo + ", platformName=" + platformName
                + ", platformProfileUrl=" + platformProfileUrl + ", socialKey=" + socialKey + ", socialName=" + socialName + "]";
    }
}
