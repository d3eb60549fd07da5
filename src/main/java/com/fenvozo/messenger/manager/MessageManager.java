package com.fenvozo.messenger.manager;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.fenvozo.messenger.Define;
import com.fenvozo.messenger.database.ProviderManager;
import com.fenvozo.messenger.model.HelpMessageModel;
import com.fenvozo.messenger.model.MegaMessage;
import com.fenvozo.messenger.sdk.MessengerSDK;
import com.fenvozo.messenger.state.RoomState;
import com.fenvozo.messenger.state.RoomType;
import com.fenvozo.messenger.state.SendState;
import com.fenvozo.messenger.util.Logger;
import com.fenvozo.messenger.xmpp.extension.EmoticonExtension;
import com.fenvozo.messenger.xmpp.extension.FileExtension;
import com.fenvozo.messenger.xmpp.extension.HelpExtension;
import com.fenvozo.messenger.xmpp.extension.ReceiptExtension;

import java.io.StringReader;
import java.util.ArrayList;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.Nick;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 채팅 메시지를 저장하고 읽음 상태를 관리하는 매니저 클래스
 * 
 * A message row is stored with the other side of the room in msg_from (received) or msg_to (sent).
 * A room's unread count is its badge_count, raised for every received message that alerts.
 */
public class MessageManager {

	private static final String TAG = "MessageManager";
	private static MessageManager instance;

	public static MessageManager getInstance() {
		if (instance == null)
			instance = new MessageManager();
		return instance;
	}

	/**
	 * The sender's nickname from the message's nick extension, or null.
	 */
	public static String getNick(Message message) {
		Nick nick = (Nick) message.getExtension(Nick.ELEMENT_NAME, Nick.NAMESPACE);
		return nick == null ? null : nick.getName();
	}

	public static void insertSendSingleMessage(Context context, MegaMessage megaMessage) {
		insertMessage(context, megaMessage, RoomType.Single, false, false);
	}

	public static void insertSendMultiMessage(Context context, MegaMessage megaMessage) {
		insertMessage(context, megaMessage, RoomType.Multi, false, false);
	}

	public static boolean insertReceivedSingleMessage(Context context, MegaMessage megaMessage) {
		return insertMessage(context, megaMessage, RoomType.Single, true, true);
	}

	public static boolean insertReceivedMultiMessage(Context context, MegaMessage megaMessage) {
		return insertMessage(context, megaMessage, RoomType.Multi, true, true);
	}

	/**
	 * A message of a room's history from the server: stored, sent or received, without counting
	 * as unread.
	 */
	public static void insertSearchedMessage(Context context, MegaMessage megaMessage, RoomType roomType, boolean isReceived) {
		insertMessage(context, megaMessage, roomType, isReceived, false);
	}

	/**
	 * Stores the message row and upserts its room in one batch. A message whose id is already
	 * stored is not stored again and counts no unread. Tells whether the message was stored.
	 */
	private static synchronized boolean insertMessage(Context context, MegaMessage megaMessage, RoomType roomType, boolean isReceived, boolean countsUnread) {
		String account = MessengerSDK.getInstance().getAccountModel(context).getMemberNo();
		Message message = megaMessage.getMessage();
		String roomId = StringUtils.parseName(isReceived ? message.getFrom() : message.getTo());
		if (hasMessage(context, account, message.getPacketID())) {
			return false;
		}

		ContentValues values = new ContentValues();
		values.put("account", account);
		values.put("msg_date", megaMessage.getTimeStamp());
		values.put("msg_from", StringUtils.parseName(message.getFrom()));
		values.put("msg_to", StringUtils.parseName(message.getTo()));
		values.put("message", message.getBody());
		values.put("msg_message_type", megaMessage.getMessageType().getNumber());
		values.put("msg_attach", getAttach(megaMessage));
		values.put("msg_thread_type", roomType.getNumber());
		values.put("msg_send_state", megaMessage.getSendStatus().getNumber());
		values.put("msgId", message.getPacketID());
		values.put("sender_member_no", megaMessage.getSenderMemberNo());
		if (megaMessage.getSenderName() != null) {
			values.put("sender_nick", megaMessage.getSenderName());
		}
		values.put("msg_resource", StringUtils.parseResource(message.getFrom()));
		values.put("unread_userlist", megaMessage.getUnReadUser());

		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		operations.add(ContentProviderOperation.newInsert(ProviderManager.getInstance(context).getChatMessageUri()).withValues(values).build());
		if (roomType == RoomType.Single) {
			operations.add(RoomManager.getInstance().updateSingleRoomThread(context, megaMessage));
		} else {
			operations.add(RoomManager.getInstance().updateMultiRoomThread(context, megaMessage));
		}
		try {
			context.getContentResolver().applyBatch(ProviderManager.providerAuthority, operations);
		} catch (Exception e) {
			Logger.e(TAG, "insertMessage Error... " + e);
			return false;
		}

		// A message for the room open on screen is read there (its receipt goes out at once).
		boolean isOpenRoom = roomId.equals(RoomManager.getInstance().getCurrentConversationRoomId())
				&& RoomManager.getInstance().getCurrentConversationState() == RoomState.Open;
		if (countsUnread && megaMessage.isNotiMessage() && !isOpenRoom) {
			setBadgeCount(context, account, roomId, getBadgeCount(context, account, roomId) + 1);
		}
		return true;
	}

	private static boolean hasMessage(Context context, String account, String packetId) {
		Cursor cursor = context.getContentResolver().query(ProviderManager.getInstance(context).getChatMessageUri(),
				new String[] {"msgId"}, "account=? AND msgId=?", new String[] {account, packetId}, null);
		boolean hasMessage = cursor != null && cursor.getCount() > 0;
		if (cursor != null) {
			cursor.close();
		}
		return hasMessage;
	}

	/**
	 * The emoticon as "categoryUid|uid", the file key, the help XML, or the text of a system
	 * message (invite text, or the member number that came in or went out).
	 */
	private static String getAttach(MegaMessage megaMessage) {
		Message message = megaMessage.getMessage();
		EmoticonExtension emoticon = (EmoticonExtension) message.getExtension(EmoticonExtension.ELEMENT_NAME, EmoticonExtension.NAMESPACE);
		if (emoticon != null) {
			return emoticon.getCategoryUid() + "|" + emoticon.getUid();
		}
		FileExtension file = (FileExtension) message.getExtension(FileExtension.ELEMENT_NAME, FileExtension.NAMESPACE);
		if (file != null) {
			return file.getContent();
		}
		HelpExtension help = (HelpExtension) message.getExtension(HelpExtension.ELEMENT_NAME, HelpExtension.NAMESPACE);
		if (help != null) {
			return help.toXML();
		}
		return megaMessage.getInviteMsg();
	}

	/**
	 * The 4th argument, when not null, replaces the message's unread user list.
	 */
	public static void updateSendMessageStatus(Context context, String packetId, SendState sendState, String unReadUserList) {
		ContentValues values = new ContentValues();
		values.put("msg_send_state", sendState.getNumber());
		if (unReadUserList != null) {
			values.put("unread_userlist", unReadUserList);
		}
		context.getContentResolver().update(ProviderManager.getInstance(context).getChatMessageUri(), values,
				"account=? AND msgId=?", new String[] {MessengerSDK.getInstance().getAccountModel(context).getMemberNo(), packetId});
	}

	public static void removeMessage(Context context, String from, String to, String packetId) {
		context.getContentResolver().delete(ProviderManager.getInstance(context).getChatMessageUri(),
				"account=? AND msg_from=? AND msg_to=? AND msgId=?",
				new String[] {MessengerSDK.getInstance().getAccountModel(context).getMemberNo(), from, to, packetId});
	}

	/**
	 * The reader is taken out of the unread list of the receipt's message, or, for a receipt of
	 * all, of every message sent to the room up to the receipt's time.
	 */
	public static synchronized void readMessage(Context context, String roomId, String readerMemberNo, ReceiptExtension receipt) {
		String account = MessengerSDK.getInstance().getAccountModel(context).getMemberNo();
		Cursor cursor;
		if (receipt.isAll()) {
			cursor = context.getContentResolver().query(ProviderManager.getInstance(context).getChatMessageUri(), new String[] {"msgId", "unread_userlist"},
					"account=? AND msg_from=? AND msg_to=? AND msg_date<=?", new String[] {account, account, roomId, String.valueOf(receipt.getMessageTimestamp())}, null);
		} else {
			cursor = context.getContentResolver().query(ProviderManager.getInstance(context).getChatMessageUri(), new String[] {"msgId", "unread_userlist"},
					"account=? AND msgId=?", new String[] {account, receipt.getPacketId()}, null);
		}
		if (cursor == null) {
			return;
		}
		while (cursor.moveToNext()) {
			String unReadUserList = cursor.getString(1);
			if (unReadUserList == null) {
				continue;
			}
			StringBuilder stillUnread = new StringBuilder();
			for (String memberNo : unReadUserList.split(",")) {
				if (memberNo.length() > 0 && !memberNo.equals(readerMemberNo)) {
					stillUnread.append(memberNo).append(",");
				}
			}
			if (stillUnread.length() != unReadUserList.length()) {
				ContentValues values = new ContentValues();
				values.put("unread_userlist", stillUnread.toString());
				context.getContentResolver().update(ProviderManager.getInstance(context).getChatMessageUri(), values,
						"account=? AND msgId=?", new String[] {account, cursor.getString(0)});
			}
		}
		cursor.close();
	}

	/**
	 * Marks the room read: its unread count goes to 0 and, when it had unread messages, the room is
	 * told that all of them are read.
	 */
	public static void updateAllMesageReadCount(Context context, String roomId) {
		String account = MessengerSDK.getInstance().getAccountModel(context).getMemberNo();
		RoomRow room = getRoomRow(context, account, roomId);
		if (room.badgeCount > 0) {
			setBadgeCount(context, account, roomId, 0);
			ConnectionManager.getInstance(context).sendReadAllReceipt(roomId, room.roomType);
		}
	}

	public static int getAllMessageUnreadCount(Context context) {
		int count = 0;
		Cursor cursor = context.getContentResolver().query(ProviderManager.getInstance(context).getChatRoomUri(),
				new String[] {"badge_count"}, "account=?", new String[] {MessengerSDK.getInstance().getAccountModel(context).getMemberNo()}, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				count += cursor.getInt(0);
			}
			cursor.close();
		}
		return count;
	}

	private static class RoomRow {
		int badgeCount;
		RoomType roomType = RoomType.Single;
	}

	private static RoomRow getRoomRow(Context context, String account, String roomId) {
		RoomRow room = new RoomRow();
		Cursor cursor = context.getContentResolver().query(ProviderManager.getInstance(context).getChatRoomUri(),
				new String[] {"badge_count", "thread_type"}, "account=? AND room_id=?", new String[] {account, roomId}, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				room.badgeCount = cursor.getInt(0);
				room.roomType = RoomType.get(cursor.getInt(1));
			}
			cursor.close();
		}
		return room;
	}

	private static int getBadgeCount(Context context, String account, String roomId) {
		return getRoomRow(context, account, roomId).badgeCount;
	}

	private static void setBadgeCount(Context context, String account, String roomId, int count) {
		ContentValues values = new ContentValues();
		values.put("badge_count", count);
		context.getContentResolver().update(ProviderManager.getInstance(context).getChatRoomUri(), values,
				"account=? AND room_id=?", new String[] {account, roomId});
	}

	/**
	 * The help card stored as XML in a message's attach; null when it does not parse.
	 */
	public static HelpMessageModel convertXmlToHelpMessage(String xml) {
		try {
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setInput(new StringReader(xml));
			while (parser.next() != XmlPullParser.START_TAG) {
			}
			return ((HelpExtension) new HelpExtension.Provider().parseExtension(parser)).getHelpMessage();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Answers a help request to its sender with the accepted card.
	 */
	public void sendHelpResponseMessage(Context context, String senderId, HelpMessageModel helpMessageModel) {
		Message message = new Message(senderId + "@" + Define.CHAT_SERVER_HOST, Message.Type.chat);
		message.setFrom(MessengerSDK.getInstance().getAccountModel(context).getMemberNoAddress());
		message.addExtension(new HelpExtension(helpMessageModel, "response"));
		ConnectionManager.getInstance(context).sendPacket(message, true);
	}

	/**
	 * Keeps the accepted state in the stored help card, so the card shows it when bound again.
	 */
	public static void updateAcceptHelpMessage(Context context, String packetId, String senderId, HelpMessageModel helpMessageModel) {
		ContentValues values = new ContentValues();
		values.put("msg_attach", new HelpExtension(helpMessageModel, helpMessageModel.getType()).toXML());
		context.getContentResolver().update(ProviderManager.getInstance(context).getChatMessageUri(), values,
				"account=? AND msgId=? AND msg_from=?",
				new String[] {MessengerSDK.getInstance().getAccountModel(context).getMemberNo(), packetId, senderId});
	}
}
