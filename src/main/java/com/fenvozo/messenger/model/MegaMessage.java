/*
 * Holds one chat message: the Smack XMPP Message it wraps, the sender, the send state, read
 * counts, and any emoticon or file attachments. Callers fill it through setters. The attachment
 * list is created lazily by addAttachFile, and hasAttach, hasEmoticon and hasAttachFile treat a
 * null list the same as an empty one. equals and hashCode compare field values but leave out
 * inviteMsg and helpMessage.
 */
package com.fenvozo.messenger.model;

import com.fenvozo.messenger.state.MessageType;
import com.fenvozo.messenger.state.SendState;

import java.util.ArrayList;

import org.jivesoftware.smack.packet.Message;

public class MegaMessage {

	// 메시지 생성 시각
	private long timeStamp;
	// 메시지 타입 설정
	private MessageType messageType = MessageType.defaultMessage;
	// 메시지 전송 상태
	private SendState sendStatus = SendState.Sending;
	// 멤버 넘버
	private String senderMemberNo;
	// 멤버 닉
	private String senderName;
	// XMPP 메시지
	private Message message;
	// 메시지 안에 포함 된 읽은 사람 수
	private int readCount;
	// 메시지 안에 포함 된 읽지 않은 사람
	private String unReadUser;
	// 초대 메시지
	private String inviteMsg;
	// 도움말
	private HelpMessageModel helpMessage;
	// 첨부 이모티콘
	private EmoticonItem emoticonItem;
	// 파일 첨부 목록
	private ArrayList<AttachModel> attachFiles;
	// 처리 멤버 목록
	private ArrayList<RosterModel> processMembers;

	public Message getMessage() {
		return message;
	}

	public SendState getSendStatus() {
		return sendStatus;
	}

	public void setSendStatus(SendState sendStatus) {
		this.sendStatus = sendStatus;
	}

	public void setMessage(Message mg) {
		this.message = mg;
	}

	public String getSenderMemberNo() {
		return senderMemberNo;
	}

	public void setSenderMemberNo(String senderMemberNo) {
		this.senderMemberNo = senderMemberNo;
	}

	public String getSenderName() {
		return senderName;
	}

	public void setSenderName(String senderName) {
		this.senderName = senderName;
	}

	// 메시지 안에 첨부파일 (이모티콘, 미디어) 가 있는지 체크
	public boolean hasAttach() {
		// True when either source is present. With no emoticon and an attachFiles list that exists
		// but has size 0, the result is false.
		return emoticonItem != null || (attachFiles != null && attachFiles.size() > 0);
	}

	// 메시지 안에 첨부 이모티콘이 있는지 체크
	public boolean hasEmoticon() {
		return emoticonItem != null;
	}

	// 메시지 안에 첨부 미디어가 있는지 체크
	public boolean hasAttachFile() {
		return attachFiles != null && attachFiles.size() > 0;
	}

	// 첨부 파일 추가
	public void addAttachFile(AttachModel attachModel) {
		// Creates the list on first use, so a fresh message needs no setAttachFiles call before
		// adding. A null attachModel is still added and then makes hasAttachFile true.
		if (attachFiles == null)
			attachFiles = new ArrayList<AttachModel>();
		attachFiles.add(attachModel);
	}

	public EmoticonItem getEmoticonItem() {
		return emoticonItem;
	}

	public void setEmoticonItem(EmoticonItem emoticonItem) {
		this.emoticonItem = emoticonItem;
	}

	public int getReadCount() {
		return readCount;
	}

	public void setReadCount(int readCount) {
		this.readCount = readCount;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(long timestamp) {
		this.timeStamp = timestamp;
	}

	public String getUnReadUser() {
		return unReadUser;
	}

	public void setUnReadUser(String unReadUser) {
		this.unReadUser = unReadUser;
	}

	public ArrayList<RosterModel> getProcessMembers() {
		return processMembers;
	}

	public void setProcessMembers(ArrayList<RosterModel> processMembers) {
		this.processMembers = processMembers;
	}

	public MessageType getMessageType() {
		return messageType;
	}

	public void setMessageType(MessageType messageType) {
		this.messageType = messageType;
	}

	// 입장, 퇴장, 초대, 검색, 수신 확인 메시지가 아니면 true
	public boolean isNotiMessage() {
		// Cases without a return fall through to the shared return false. Every other type,
		// including the initial defaultMessage, reaches return true. A null type stored through
		// setMessageType makes the switch throw NullPointerException.
		switch (messageType) {
		case InMsg:
		case OutMsg:
		case InviteMsg:
		case SearchMsg:
		case Receipts:
			return false;
		}
		return true;
	}

	public ArrayList<AttachModel> getAttachFiles() {
		return attachFiles;
	}

	public void setAttachFiles(ArrayList<AttachModel> attachFiles) {
		// Keeps the caller's list object itself, so a later addAttachFile appends into that same
		// list.
		this.attachFiles = attachFiles;
	}

	@Override
	public int hashCode() {
		// Folds each field in with multiplier 31, using 0 for null, over the same fields equals
		// compares. Messages that differ only in inviteMsg or helpMessage are equal and share a
		// hash. Changing a field while the object sits in a hash-based collection leaves it filed
		// under the old hash.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((attachFiles == null) ? 0 : attachFiles.hashCode());
		result = prime * result + ((emoticonItem == null) ? 0 : emoticonItem.hashCode());
		result = prime * result + ((message == null) ? 0 : message.hashCode());
		result = prime * result + ((messageType == null) ? 0 : messageType.hashCode());
		result = prime * result + ((processMembers == null) ? 0 : processMembers.hashCode());
		result = prime * result + readCount;
		result = prime * result + ((sendStatus == null) ? 0 : sendStatus.hashCode());
		result = prime * result + ((senderMemberNo == null) ? 0 : senderMemberNo.hashCode());
		result = prime * result + ((senderName == null) ? 0 : senderName.hashCode());
		// Mixes the high and low 32 bits of the long into one int. For timeStamp (1L << 32) + 5,
		// the high half 1 XOR the low half 5 gives 4.
		result = prime * result + (int) (timeStamp ^ (timeStamp >>> 32));
		result = prime * result + ((unReadUser == null) ? 0 : unReadUser.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		// Checks identity, then null, then exact class, so a subclass instance is never equal. It
		// then compares each field null-safely in hashCode order, and the first mismatch returns
		// false.
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		MegaMessage other = (MegaMessage) obj;
		if (attachFiles == null) {
			if (other.attachFiles != null)
				return false;
		} else if (!attachFiles.equals(other.attachFiles))
			return false;
		if (emoticonItem == null) {
			if (other.emoticonItem != null)
				return false;
		} else if (!emoticonItem.equals(other.emoticonItem))
			return false;
		if (message == null) {
			if (other.message != null)
				return false;
		} else if (!message.equals(other.message))
			return false;
		// messageType and sendStatus are compared by reference with != rather than equals().
		if (messageType != other.messageType)
			return false;
		if (processMembers == null) {
			if (other.processMembers != null)
				return false;
		} else if (!processMembers.equals(other.processMembers))
			return false;
		if (readCount != other.readCount)
			return false;
		if (sendStatus != other.sendStatus)
			return false;
		if (senderMemberNo == null) {
			if (other.senderMemberNo != null)
				return false;
		} else if (!senderMemberNo.equals(other.senderMemberNo))
			return false;
		if (senderName == null) {
			if (other.senderName != null)
				return false;
		} else if (!senderName.equals(other.senderName))
			return false;
		if (timeStamp != other.timeStamp)
			return false;
		if (unReadUser == null) {
			if (other.unReadUser != null)
				return false;
		} else if (!unReadUser.equals(other.unReadUser))
			return false;
		return true;
	}

	public String getInviteMsg() {
		return inviteMsg;
	}

	public void setInviteMsg(String inviteMsg) {
		this.inviteMsg = inviteMsg;
	}

	public HelpMessageModel getHelpMessage() {
		return helpMessage;
	}

	public void setHelpMessage(HelpMessageModel helpMessage) {
		this.helpMessage = helpMessage;
	}

	@Override
	public String toString() {
		// Prints inviteMsg and helpMessage too, even though equals ignores them.
		return "MegaMessage [messageType=" + messageType + ", sendStatus=" + sendStatus + ", senderName=" + senderName
				+ ", senderMemberNo=" + senderMemberNo + ", message=" + message + ", readCount=" + readCount
				+ ", unReadUser=" + unReadUser + ", inviteMsg=" + inviteMsg + ", timeStamp=" + timeStamp
				+ ", helpMessage=" + helpMessage + ", emoticonItem=" + emoticonItem + ", attachFiles=" + attachFiles
				+ ", processMembers=" + processMembers + "]";
	}
}
