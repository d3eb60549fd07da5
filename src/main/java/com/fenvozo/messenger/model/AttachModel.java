/*
 * Holds one attachment as a message type paired with a content key, either built empty and filled
 * through setters or built in one step with both values.
 */
package com.fenvozo.messenger.model;

import com.fenvozo.messenger.state.MessageType;

public class AttachModel {
	
	private MessageType attachType;
	private String contentKey;
	
	public MessageType getAttachType() {
		return attachType;
	}
	public void setAttachType(MessageType attachType) {
		this.attachType = attachType;
	}
	public String getContentKey() {
		return contentKey;
	}
	public void setContentKey(String contentKey) {
		this.contentKey = contentKey;
	}
	public AttachModel() {
		super();
	}
	public AttachModel(MessageType attachType, String contentKey) {
		super();
		this.attachType = attachType;
		this.contentKey = contentKey;
	}
	
}
