/*
 * Describes one roster contact: member number with the jid built from it, display name, profile
 * key, status message, subscription, online flag, online character and game, and lists of GameInfo
 * and RelationWhere. setMemberNo keeps memberNo and memberNoAddress in step. toMemberNoXml and
 * toSubscriptionXML render the contact as escaped XML fragments. As a Parcelable, writeToParcel
 * and readFromParcel walk one shared field order. equals and hashCode cover only six identity and
 * profile strings.
 */
package com.fenvozo.messenger.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenvozo.messenger.Define;
import com.fenvozo.messenger.manager.RosterManager;
import com.fenvozo.messenger.util.P;

import java.util.ArrayList;
import java.util.List;


public class RosterModel implements Parcelable {

    private String memberNo;
    /**
     * Assigned only by setMemberNo and readFromParcel. It stays null after the no-argument
     * constructor until one of them runs.
     */
    private String memberNoAddress;
    private String displayName = "";
    private String profileUrlKey = "";
    private String statusMsg = null;
    /**
     * setSubscription turns null into "", but the constructors and readFromParcel assign directly,
     * so this can still hold null.
     */
    private String subscription = "";
    /**
     * 1 means online and 0 offline. setOnline writes only these values, while readFromParcel
     * copies whatever int was written.
     */
    private int isOnline = 0;
    private String onlineCharacterName;
    private String onlineCharacterNo;
    private String onlineGameId;

    private List<GameInfo> gameInfoList;
    private List<RelationWhere> relationWhereList;

    /**
     * Android looks up this static CREATOR field to rebuild instances. createFromParcel goes
     * through the Parcel constructor into readFromParcel.
     */
    public static final Parcelable.Creator<RosterModel> CREATOR = new Parcelable.Creator<RosterModel>() {
        public RosterModel createFromParcel(Parcel in) {
            return new RosterModel(in);
        }

        public RosterModel[] newArray(int size) {
            return new RosterModel[size];
        }
    };

    public RosterModel() {

    }

    public RosterModel(Parcel in) {
        readFromParcel(in);
    }

    public RosterModel(String memberNo, String displayName) {
        // Goes through setMemberNo so that memberNoAddress is filled as well.
        setMemberNo(memberNo);
        this.displayName = displayName;
    }

    public RosterModel(String memberNo, String displayName, String subscription) {
        setMemberNo(memberNo);
        this.subscription = subscription;
        this.displayName = displayName;
    }

    public RosterModel(String memberNo, String displayName, String subscription, String profileImgUrl) {
        setMemberNo(memberNo);
        this.displayName = displayName;
        this.subscription = subscription;
        this.profileUrlKey = profileImgUrl;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String nickName) {
        this.displayName = nickName;
    }

    public String getStatusMsg() {
        return statusMsg;
    }

    public void setStatusMsg(String statusMsg) {
        this.statusMsg = statusMsg;
    }

    public String getSubscription() {
        return this.subscription;
    }

    public void setSubscription(String subscription) {
        if (subscription == null) {
        	subscription = "";
        }
        this.subscription = subscription;
    }

    public String toMemberNoXml() {
        StringBuilder buf = new StringBuilder();
        // Falls back to memberNo whenever P.isNull reports displayName.
        String nickName = (!P.isNull(displayName))?displayName:this.memberNo;
        // Example: memberNo "7" with displayName "A&B" gives <member
        // nickname="A&amp;B">7</member>.
        buf.append("<member nickname=\"").append(escapeXml(nickName)).append("\">");
        buf.append(escapeXml(this.memberNo)).append("</member>");
        return buf.toString();
    }

    public String toSubscriptionXML() {
        StringBuilder buf = new StringBuilder();
        String nickName = (!P.isNull(displayName))?displayName:this.memberNo;
        // For memberNo "7", displayName "A" and subscription "both", this yields <item
        // jid="7@HOST" name="A" subscription="both"></item>, where HOST is
        // Define.CHAT_SERVER_HOST. Without setMemberNo, the jid attribute reads null.
        buf.append("<item jid=\"").append(escapeXml(this.memberNoAddress)).append("\"").append(" name=\"").append(escapeXml(nickName)).append("\"").append(" subscription=\"").append(escapeXml(this.subscription)).append("\"");
        buf.append(">");
        buf.append("</item>");

        return buf.toString();
    }

    // XML 특수문자 이스케이프 (null 은 그대로 "null" 로 출력)
    private static String escapeXml(String value) {
        if (value == null) {
            return null;
        }
        // & is replaced first so that entities added by the later replacements are not escaped
        // twice: "<" becomes "&lt;", not "&amp;lt;".
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    public boolean isOnline() {
        return isOnline==1;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is what readFromParcel reads back. Any field added, removed or
        // reordered must change in both methods, or every later field lands in the wrong slot.
        dest.writeString(memberNo);
        dest.writeString(memberNoAddress);
        dest.writeString(displayName);
        dest.writeString(profileUrlKey);
        dest.writeString(statusMsg);
        dest.writeString(subscription);
        dest.writeInt(isOnline);
        dest.writeString(onlineCharacterName);
        dest.writeString(onlineCharacterNo);
        dest.writeString(onlineGameId);
        dest.writeList(gameInfoList);
        dest.writeList(relationWhereList);
    }

    @SuppressWarnings("unchecked")
    private void readFromParcel(Parcel in) {
        // memberNoAddress is read back directly rather than rebuilt through setMemberNo, and
        // subscription bypasses setSubscription's null handling.
        this.memberNo = in.readString();
        this.memberNoAddress = in.readString();
        this.displayName = in.readString();
        this.profileUrlKey = in.readString();
        this.statusMsg = in.readString();
        this.subscription = in.readString();
        this.isOnline = in.readInt();
        this.onlineCharacterName = in.readString();
        this.onlineCharacterNo = in.readString();
        this.onlineGameId = in.readString();
        // 목록이 null 이었으면 null 로 복원
        this.gameInfoList = in.readArrayList(GameInfo.class.getClassLoader());
        this.relationWhereList = in.readArrayList(RelationWhere.class.getClassLoader());
    }

    public String getProfileUrl() {
        // For key "abc", returns Define.PORFILE_IMAGE_HOST followed by "abc". It returns null when
        // P.isNull reports the key.
        return (!P.isNull(profileUrlKey)) ? Define.PORFILE_IMAGE_HOST + profileUrlKey : null;
    }

    public String getProfileUrlKey() {
        return profileUrlKey;
    }

    public void setProfileUrlKey(String profileKey) {
        this.profileUrlKey = profileKey;
    }
    
    public String getMemberNo() {
        return memberNo;
    }

    public void setMemberNo(String memberNo) {
        this.memberNo = memberNo;
        // A null memberNo does not throw; string concatenation gives "null@" followed by the host.
        this.memberNoAddress = memberNo+"@"+Define.CHAT_SERVER_HOST;
    }
    
    @Override
    public int hashCode() {
        // Only these six strings are mixed in, matching equals. isOnline, the online character and
        // game fields, and both lists play no part, so setOnline never changes equality or hash.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((displayName == null) ? 0 : displayName.hashCode());
        result = prime * result + ((memberNo == null) ? 0 : memberNo.hashCode());
        result = prime * result + ((memberNoAddress == null) ? 0 : memberNoAddress.hashCode());
        result = prime * result + ((profileUrlKey == null) ? 0 : profileUrlKey.hashCode());
        result = prime * result + ((statusMsg == null) ? 0 : statusMsg.hashCode());
        result = prime * result + ((subscription != null) ? subscription.hashCode() : 0);
        return result;

    }

    @Override
    public boolean equals(Object obj) {
        // Null-safe field-by-field comparison over the six strings hashCode uses. The first
        // mismatch returns false, and a subclass instance is never equal.
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        RosterModel other = (RosterModel) obj;
        if (displayName == null) {
            if (other.displayName != null)
                return false;
        } else if (!displayName.equals(other.displayName))
            return false;
        if (memberNo == null) {
            if (other.memberNo != null)
                return false;
        } else if (!memberNo.equals(other.memberNo))
            return false;
        if (memberNoAddress == null) {
            if (other.memberNoAddress != null)
                return false;
        } else if (!memberNoAddress.equals(other.memberNoAddress))
            return false;
        if (profileUrlKey == null) {
            if (other.profileUrlKey != null)
                return false;
        } else if (!profileUrlKey.equals(other.profileUrlKey))
            return false;
        
        if (statusMsg == null) {
            if (other.statusMsg != null)
                return false;
        } else if (!statusMsg.equals(other.statusMsg))
            return false;
        
        if (subscription == null) {
            if (other.subscription != null)
                return false;
        } else if (!subscription.equals(other.subscription))
            return false;
        
        return true;
    }
    public List<GameInfo> getGameInfoList() {
        return gameInfoList;
    }

    /**
     * Stores the given list itself, so addGameInfo later appends into the caller's list.
     */
    public void setGameInfoList(List<GameInfo> gameInfoList) {
        this.gameInfoList = gameInfoList;
    }

    public List<RelationWhere> getRelationWhereList() {
        return relationWhereList;
    }

    public void setRelationWhereList(List<RelationWhere> relationWhereList) {
        this.relationWhereList = relationWhereList;
    }

    public String getMemberNoAddress() {
        return memberNoAddress;
    }

    public void setOnline(boolean isOnline){
        if(isOnline) this.isOnline = 1;
        else this.isOnline = 0;
    }


    public void addRelationWhere(RelationWhere relationWhere){
        // Created on first add, so getRelationWhereList returns null until the first add or
        // setRelationWhereList.
        if(relationWhereList == null){
            relationWhereList = new ArrayList<RelationWhere>();
        }
        relationWhereList.add(relationWhere);
    }

    public void addGameInfo(GameInfo gameInfo){
        // Same lazy creation as addRelationWhere: getGameInfoList stays null until the first add
        // or setGameInfoList.
        if(gameInfoList == null){
            gameInfoList = new ArrayList<GameInfo>();
        }
        gameInfoList.add(gameInfo);
    }

    public String getOnlineCharacterName() {
        return onlineCharacterName;
    }

    public void setOnlineCharacterName(String onlineCharacterName) {
        this.onlineCharacterName = onlineCharacterName;
    }

    public String getOnlineCharacterNo() {
        return onlineCharacterNo;
    }

    public void setOnlineCharacterNo(String onlineCharacterNo) {
        this.onlineCharacterNo = onlineCharacterNo;
    }

    public String getOnlineGameId() {
        return onlineGameId;
    }

    public void setOnlineGameId(String onlineGameId) {
        this.onlineGameId = onlineGameId;
    }
    
    public boolean isFriend(String proxyMemberNo) {
        // Delegates to the RosterManager singleton, passing proxyMemberNo and this contact's
        // memberNo. No other field of this object is read.
        return RosterManager.getInstance().isCurrentAccountFriend(proxyMemberNo, memberNo);
    }
    
}
