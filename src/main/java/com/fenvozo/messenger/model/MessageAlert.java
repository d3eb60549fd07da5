/*
 * Carries one message alert: its alert type, the room id and room type, the sending contact, an
 * unread total, a calling package name and an optional JSON help response. The three-argument
 * constructor fills only alertType, roomId and fromRosterModel. Every other field stays null or 0
 * until its setter runs.
 */
package com.fenvozo.messenger.model;

import com.fenvozo.messenger.state.MessageAlertType;
import com.fenvozo.messenger.state.RoomType;

import org.json.JSONObject;

// message alert data model
public class MessageAlert {
    private MessageAlertType alertType;
    private String roomId;
    private RoomType roomType;
    private String callPackageName;
    private RosterModel fromRosterModel;
    /**
     * Stays 0 unless setCurrentUnreadAllCount is called; no field here derives or changes it.
     */
    private int currentUnreadAllCount;
    private JSONObject helpResponse;
 
    
    public MessageAlert() {}
    /**
     * roomType is not taken here, so getRoomType returns null until setRoomType is called.
     */
    public MessageAlert(MessageAlertType alertType, String roomId, RosterModel fromRosterModel) {
        this.alertType = alertType;
        this.roomId = roomId;
        this.fromRosterModel = fromRosterModel;
    }
    public MessageAlertType getAlertType() {
        return alertType;
    }
    public void setAlertType(MessageAlertType alertType) {
        this.alertType = alertType;
    }
    public String getRoomId() {
        return roomId;
    }
    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }
    public RosterModel getFromRosterModel() {
        return fromRosterModel;
    }
    public void setFromRosterModel(RosterModel fromRosterModel) {
        this.fromRosterModel = fromRosterModel;
    }
    public RoomType getRoomType() {
        return roomType;
    }
    public void setRoomType(RoomType roomType) {
        this.roomType = roomType;
    }
    @Override
    public String toString() {
        // Prints only alertType, roomId, roomType and fromRosterModel. callPackageName,
        // currentUnreadAllCount and helpResponse are left out.
        return "MessageAlert [alertType=" + alertType + ", roomId=" + roomId + ", roomType=" + roomType + ", fromRosterModel=" + fromRosterModel + "]";
    }
    public String getCallPackageName() {
        return callPackageName;
    }
    public void setCallPackageName(String callPackageName) {
        this.callPackageName = callPackageName;
    }
    
    public int getCurrentUnreadAllCount() {
        return currentUnreadAllCount;
    }
    public void setCurrentUnreadAllCount(int currentUnreadAllCount) {
        this.currentUnreadAllCount = currentUnreadAllCount;
    }
    public JSONObject getHelpResponse() {
        return helpResponse;
    }
    public void setHelpResponse(JSONObject helpResponse) {
        this.helpResponse = helpResponse;
    }

}
