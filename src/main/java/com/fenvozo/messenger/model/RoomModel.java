/*
 * Holds one room's data as plain fields: id, subject and subject type, room type, participant
 * count, last message text and timestamp, and a badge count. Nothing is computed or validated.
 * Counts and the timestamp start at 0, the rest at null.
 */
package com.fenvozo.messenger.model;

import com.fenvozo.messenger.state.RoomSubjectType;
import com.fenvozo.messenger.state.RoomType;

public class RoomModel {
    private String roomId;
    private RoomSubjectType subjectType;
    private String subject;
    private RoomType roomType;
    private int participantCount;
    private String lastMsg;
    /**
     * Kept separately from lastMsg, so setting one never updates the other.
     */
    private long lastMsgTimestamp;
    private int roomBadgeCount; 
    
    public String getRoomId() {
        return roomId;
    }
    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }
    public RoomSubjectType getSubjectType() {
        return subjectType;
    }
    public void setSubjectType(RoomSubjectType subjectType) {
        this.subjectType = subjectType;
    }
    public RoomType getRoomType() {
        return roomType;
    }
    public void setRoomType(RoomType roomType) {
        this.roomType = roomType;
    }
    public int getParticipantCount() {
        return participantCount;
    }
    public void setParticipantCount(int participantCount) {
        this.participantCount = participantCount;
    }
    public String getLastMsg() {
        return lastMsg;
    }
    public void setLastMsg(String lastMsg) {
        this.lastMsg = lastMsg;
    }
    public long getLastMsgTimestamp() {
        return lastMsgTimestamp;
    }
    public void setLastMsgTimestamp(long lastMsgTimestamp) {
        this.lastMsgTimestamp = lastMsgTimestamp;
    }
    public int getRoomBadgeCount() {
        return roomBadgeCount;
    }
    /**
     * The parameter is named badgeCount, but it sets roomBadgeCount, which getRoomBadgeCount
     * returns.
     */
    public void setRoomBadgeCount(int badgeCount) {
        this.roomBadgeCount = badgeCount;
    }
    public String getSubject() {
        return subject;
    }
    public void setSubject(String subject) {
        this.subject = subject;
    }


}
