/*
 * Carries one help request message: its type, transaction key, game, sender and receiver ids, time
 * limit, acceptance value and URL-encoded image URL, title and link. The plain getters return the
 * stored encoded text; the getDecode variants return a UTF-8 URL-decoded copy computed on every
 * call, without changing the stored field.
 */
package com.fenvozo.messenger.model;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class HelpMessageModel {
	
	private String type;
	private String transactionKey;
	private String imageUrl;
	private String gameId;
	private String desc;
	private String senderNicknameNO;
	private String receiverNicknameNO;
	private long timeLimit;
	private String title;
	private String receiverMemberNo;
	private String link;
	private String isAccept;
	
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	
	public String getTransactionKey() {
		return transactionKey;
	}
	public void setTransactionKey(String transactionKey) {
		this.transactionKey = transactionKey;
	}
	public String getImageUrl() {
		return imageUrl;
	}
	/**
	 * Returns null when imageUrl is null. URLDecoder turns "+" into a space and "%xx" escapes into
	 * bytes, so "a%2Fb+c" decodes to "a/b c"; a malformed escape throws IllegalArgumentException,
	 * which is not caught here. Null is also returned if the encoding lookup fails.
	 */
	public String getDecodeImageUrl() {
		String decode = null;
		if(imageUrl != null) {
			try {
				decode = URLDecoder.decode(imageUrl, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return decode;
	}
	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
	public String getGameId() {
		return gameId;
	}
	public void setGameId(String gameId) {
		this.gameId = gameId;
	}
	public String getDesc() {
		return desc;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}
	public String getSenderNicknameNO() {
		return senderNicknameNO;
	}
	public void setSenderNicknameNO(String senderNicknameNO) {
		this.senderNicknameNO = senderNicknameNO;
	}
	public String getReceiverNicknameNO() {
		return receiverNicknameNO;
	}
	public void setReceiverNicknameNO(String receiverNicknameNO) {
		this.receiverNicknameNO = receiverNicknameNO;
	}

	public long getTimeLimit() {
		return timeLimit;
	}
	public void setTimeLimit(long timeLimit) {
		this.timeLimit = timeLimit;
	}
	public String getTitle() {
		return title;
	}
	/**
	 * Decodes title the same way as getDecodeImageUrl, with null in and null out.
	 */
	public String getDecodeTitle() {
		String decode = null;
		if(title != null) {
			try {
				decode = URLDecoder.decode(title, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return decode;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getReceiverMemberNo() {
		return receiverMemberNo;
	}
	public void setReceiverMemberNo(String receiverMemberNo) {
		this.receiverMemberNo = receiverMemberNo;
	}
	public String getLink() {
		return link;
	}
	/**
	 * Decodes link the same way; callers that need the original encoded form use getLink.
	 */
	public String getDecodeLink() {
		String decode = null;
		if(link != null) {
			try {
				decode = URLDecoder.decode(link, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return decode;
	}
	public void setLink(String link) {
		this.link = link;
	}
	public String getIsAccept() {
		return isAccept;
	}
	public void setIsAccept(String isAccept) {
		this.isAccept = isAccept;
	}
	
}
