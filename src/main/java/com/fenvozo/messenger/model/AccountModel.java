/*
 * Holds the signed-in account's session token, member and character identifiers, profile fields
 * and market game id as plain mutable strings, filled through setters. Only getMemberNoAddress
 * derives a value: it joins the member number and the chat server host into an address and caches
 * it on first read.
 */
package com.fenvozo.messenger.model;

import com.fenvozo.messenger.Define;

public class AccountModel {
	
    private String accessToken;
    private String memberNo;
    /**
     * Cached chat address; null until the first getMemberNoAddress call or an explicit set.
     */
    private String memberNoAddress;
    private String gameId;
    private String characterName;
    private String statusMessage;
    private String profileUrl;
    private String platformName;
    private String marketGameId;
    private String characterNo;
    
    public String getAccessToken() {
		return accessToken;
	}
	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}
	public String getMemberNo() {
		return memberNo;
	}
	public void setMemberNo(String memberNo) {
		this.memberNo = memberNo;
	}
	/**
	 * Builds memberNo + "@" + chat host once, e.g. member "1001" gives "1001@" followed by the
	 * host. Later setMemberNo calls do not refresh the cached value; setMemberNoAddress(null)
	 * makes the next read rebuild it.
	 */
	public String getMemberNoAddress() {
		if(memberNoAddress == null) {
			StringBuilder sb = new StringBuilder();
			sb.append(memberNo).append("@").append(Define.CHAT_SERVER_HOST);
			memberNoAddress = sb.toString();
		}
		return memberNoAddress;
	}
	public void setMemberNoAddress(String memberNoAddress) {
		this.memberNoAddress = memberNoAddress;
	}
	public String getGameId() {
		return gameId;
	}
	public void setGameId(String gameId) {
		this.gameId = gameId;
	}
	public String getMarketGameId() {
		return marketGameId;
	}
	public void setMarketGameId(String marketGameId) {
		this.marketGameId = marketGameId;
	}
	public String getCharacterName() {
		return characterName;
	}
	public void setCharacterName(String characterName) {
		this.characterName = characterName;
	}
	public String getCharacterNo() {
		return characterNo;
	}
	public void setCharacterNo(String characterNo) {
		this.characterNo = characterNo;
	}
	public String getPlatformName() {
		return platformName;
	}
	public void setPlatformName(String platformName) {
		this.platformName = platformName;
	}
	public String getProfileUrl() {
		return profileUrl;
	}
	public void setProfileUrl(String profileUrl) {
		this.profileUrl = profileUrl;
	}
	public String getStatusMessage() {
		return statusMessage;
	}
	public void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
	}
}
