/*
 * Holds five plain fields: the version strings currentVer and acceptableVer, roomMax, serverTime
 * and prefixProfileHost. Nothing is compared, checked or derived here. Unset strings stay null,
 * and roomMax and serverTime stay 0.
 */
package com.fenvozo.messenger.model;

public class MessengerInfoModel {
    private String currentVer;
    private String acceptableVer;
    private int roomMax;
    private long serverTime;    
    private String prefixProfileHost;
    
    
    public String getCurrentVer() {
        return currentVer;
    }
    public void setCurrentVer(String currentVer) {
        this.currentVer = currentVer;
    }
    public String getAcceptableVer() {
        return acceptableVer;
    }
    public void setAcceptableVer(String acceptableVer) {
        this.acceptableVer = acceptableVer;
    }
    public int getRoomMax() {
        return roomMax;
    }
    public void setRoomMax(int roomMax) {
        this.roomMax = roomMax;
    }
    public long getServerTime() {
        return serverTime;
    }
    public void setServerTime(long serverTime) {
        this.serverTime = serverTime;
    }
    public String getPrefixProfileHost() {
        return prefixProfileHost;
    }
    public void setPrefixProfileHost(String prefixProfileHost) {
        this.prefixProfileHost = prefixProfileHost;
    } 
}
