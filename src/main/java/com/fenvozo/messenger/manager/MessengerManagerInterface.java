package com.fenvozo.messenger.manager;

import com.fenvozo.messenger.model.EmoticonItem;
import com.fenvozo.messenger.state.RoomType;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Packet;

/**
 * 
 * connection manager 에서 구현해야하는 기능 및 채팅/Roster 기능 인터페이스
 * 
 */
public interface MessengerManagerInterface {
	/**
	 * 서버에 접속하는 기능
	 */
	public void connect();
	
	/**
	 * 서버에 로그인하는 기능
	 */
	public void login();
	
	public void disConnect();
	
	/**
	 * Smack collectors keep queuing matching packets until cancel() is called, so whoever creates
	 * one should cancel it when done.
	 */
	public PacketCollector createPacketCollector(PacketFilter packetFilter);
	/**
	 * 서버에 패킷을 보낸다.
	 * @param packet	보낼 패킷.
	 */
	public void sendPacket(Packet packet, boolean needConnectionCheck);
	
	/**
	 * 채팅메시지 관련 패킷을 처리하는 기능 ( 보내기/받기 )
	 */
	public void processMessage(Packet packet);

	
	/**
	 * 클라이언트가 메시지를 전송하기 위한 기능 ( Message Packet )
	 * @param to			받는 사람의 이름
	 * @param text			보낼 메시지
	 * @param unReadUserList	the members yet to read it, as "A,B,"
	 * @param type			보낼 채팅방의 타입 ( 1:1/N:N )
	 */
	public void sendMessagePacket(String to, String text, String unReadUserList, RoomType type);
	
	/**
	 * 클라이언트가 멤버를 초대하기 위한 기능 ( Join Packet )
	 * @param to			받는 사람의 이름
	 * @param memberNo		초대할 멤버의 회원번호
	 */
	public void joinMember(String to, String memberNo);
	
	public void sendEmoticonPacket(String to, EmoticonItem emoticonItem, String unReadUserList, RoomType type);
	
	/**
	 * 클라이언트가 서버로 메시지를 정상적으로 수신했을 때 ACK 메시지를 보내기 위한 기능 
	 * ( Receipt Packet )
	 * @param to			받는 사람의 이름(대화의 주체)
	 * @param roomType		보낼 채팅방의 타입 ( 1:1/N:N )
	 * @param messageId		메시지의 아이디
	 * @param from			메시지를 보낸사람의 회원번호
	 * @param when			상대방이 메시지를 보낸 시간
	 * @param isPushMessage	푸시로 받은 메시지인지 여부
	 */
	public void sendReceipt(String to, RoomType roomType, String messageId, String from, long when, boolean isPushMessage);
	
	/**
	 * 상태,상태메시지,우선순위에 따라 현재 유저의 온라인 상태를 업데이트.
	 * 서버로 Presence update 메시지를 보낸다.
	 * @param show 서버에 전달할 상태값.
	 * @param status 서버에 전달할 상태메시지값.
	 * @param priority 		priority.
	 */
	public void updateOnlinePresense(String show, String status, String priority);
	
}
