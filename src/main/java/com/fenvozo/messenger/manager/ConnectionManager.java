/*
 * Holds the process's one XMPP connection and routes traffic through it. Connecting, logging in,
 * sending stored messages and the manager-info query run on a single-thread executor, so they
 * never overlap and callers return at once; isLogin reads the volatile connection to see the
 * outcome. After login it writes the server's roster into the content provider, sends the user's
 * presence and starts the other managers' first requests. Incoming messages and two IQ types
 * arrive at processPacket, which turns each message into a MegaMessage for MessageManager,
 * RoomManager or the notification manager. Outgoing chat is stored first as Sending, then sent and
 * marked Sended or Fail.
 */
package com.fenvozo.messenger.manager;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import com.fenvozo.messenger.Define;
import com.fenvozo.messenger.database.ProviderManager;
import com.fenvozo.messenger.listener.WorkResultListener;
import com.fenvozo.messenger.model.AccountModel;
import com.fenvozo.messenger.model.AttachModel;
import com.fenvozo.messenger.model.EmoticonItem;
import com.fenvozo.messenger.model.MegaMessage;
import com.fenvozo.messenger.model.MessengerInfoModel;
import com.fenvozo.messenger.model.RosterModel;
import com.fenvozo.messenger.sdk.MessengerSDK;
import com.fenvozo.messenger.service.MessengerService;
import com.fenvozo.messenger.state.ActiveState;
import com.fenvozo.messenger.state.MessageType;
import com.fenvozo.messenger.state.RoomType;
import com.fenvozo.messenger.state.SendState;
import com.fenvozo.messenger.util.Logger;
import com.fenvozo.messenger.util.P;
import com.fenvozo.messenger.xmpp.extension.AddUserExtension;
import com.fenvozo.messenger.xmpp.extension.EmoticonExtension;
import com.fenvozo.messenger.xmpp.extension.FileExtension;
import com.fenvozo.messenger.xmpp.extension.GroupRoomAddMemberExtension;
import com.fenvozo.messenger.xmpp.extension.GroupRoomExitMemberExtension;
import com.fenvozo.messenger.xmpp.extension.GroupRoomInviteExtension;
import com.fenvozo.messenger.xmpp.extension.HelpExtension;
import com.fenvozo.messenger.xmpp.extension.PresenceInfoExtension;
import com.fenvozo.messenger.xmpp.extension.ReceiptExtension;
import com.fenvozo.messenger.xmpp.extension.SenderExtension;
import com.fenvozo.messenger.xmpp.extension.TimeStmpExtension;
import com.fenvozo.messenger.xmpp.iq.MegaEmoticonPacket;
import com.fenvozo.messenger.xmpp.iq.MegaEmoticonProvider;
import com.fenvozo.messenger.xmpp.iq.MegaFileUrlProvider;
import com.fenvozo.messenger.xmpp.iq.MegaGroupProvider;
import com.fenvozo.messenger.xmpp.iq.MegaManagerInfoPacket;
import com.fenvozo.messenger.xmpp.iq.MegaManagerInfoProvider;
import com.fenvozo.messenger.xmpp.iq.MegaPersonSearchProvider;
import com.fenvozo.messenger.xmpp.iq.MegaRecommendPacket;
import com.fenvozo.messenger.xmpp.iq.MegaRecommendProvider;
import com.fenvozo.messenger.xmpp.iq.MegaRoomSearchProvider;
import com.fenvozo.messenger.xmpp.iq.MegaSearchRosterCountProvider;
import com.fenvozo.messenger.xmpp.iq.MegaSearchRosterFriendProvider;
import com.fenvozo.messenger.xmpp.iq.MegaSearchSingleRosterProvider;
import com.fenvozo.messenger.xmpp.iq.MegaSocialSyncProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.OrFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.Nick;

/**
 * 메시지 서버 접속과 패킷 송수신을 담당하는 매니저 클래스
 * 
 * One XMPP connection for the process. Connecting and logging in run one at a time on a worker
 * thread, so callers never block on them and poll isLogin(). Incoming messages, roster changes and
 * presences are handed to the managers that store them.
 */
public class ConnectionManager implements MessengerManagerInterface, PacketListener {

	private static final String TAG = "ConnectionManager";
	/**
	 * After three failed attempts in a row, connectAndLogin stops trying until resetRetryCount is
	 * called.
	 */
	private static final int MAX_RETRY_COUNT = 3;
	/**
	 * How long requestManagerInfo waits for its reply, in ms.
	 */
	private static final long REPLY_TIMEOUT = 5000L;
	/**
	 * Created and read only under the class lock in getInstance.
	 */
	private static ConnectionManager instance;

	/**
	 * One thread, so logins and sends run in the order they were queued.
	 */
	private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
	/**
	 * Used for work that must run on the UI thread, such as the open room's member list.
	 */
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private Context mContext;
	/**
	 * Written on the worker thread and read from any thread, hence volatile.
	 */
	private volatile XMPPConnection mConnection;
	/**
	 * Failed attempts since the last successful login.
	 */
	private int mRetryCount = 0;
	/**
	 * The last manager-info reply; null until one arrives, and getMessengerRoomMaxCount reads it.
	 */
	private MessengerInfoModel mMessengerInfo;
	// Server time less device time, from the manager info reply.
	private long mServerTimeOffset = 0;

	/**
	 * Keeps the application context of its latest caller.
	 */
	public static synchronized ConnectionManager getInstance(Context context) {
		// Providers are registered when the instance is first created, and again by
		// connectAndLogin before each new connection.
		if (instance == null) {
			instance = new ConnectionManager();
			registerProviders(context.getApplicationContext());
		}
		// Every call replaces the stored context with the caller's application context.
		instance.mContext = context.getApplicationContext();
		return instance;
	}

	@Override
	public void connect() {
		// Connecting and logging in are one step here.
		login();
	}

	@Override
	public void login() {
		// Only queued; the result shows up later through isLogin.
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				connectAndLogin();
			}
		});
	}

	public void resetRetryCount() {
		// Lets login try again after it stopped at MAX_RETRY_COUNT.
		mRetryCount = 0;
	}

	public boolean isLogin() {
		XMPPConnection connection = mConnection;
		// A connection that is up but not authenticated counts as logged out.
		return connection != null && connection.isConnected() && connection.isAuthenticated();
	}

	/**
	 * Runs on the worker thread. Gives up after MAX_RETRY_COUNT failures in a row until
	 * resetRetryCount is called.
	 */
	private void connectAndLogin() {
		AccountModel account = MessengerSDK.getInstance().getAccountModel(mContext);
		// Nothing is tried when already logged in, when there is no account or member number, or
		// when the count has reached 3.
		if (isLogin() || account == null || P.isNull(account.getMemberNo()) || mRetryCount >= MAX_RETRY_COUNT) {
			return;
		}
		// Counted before the attempt, so a thrown exception leaves the count raised; a successful
		// login sets it back to 0.
		mRetryCount++;
		try {
			// A connection that is still up is reused and only logged in again; a new one is built
			// when the old one is null or dropped.
			if (mConnection == null || !mConnection.isConnected()) {
				registerProviders(mContext);
				ConnectionConfiguration config = new ConnectionConfiguration(Define.CHAT_SERVER_HOST, Define.CHAT_SERVER_PORT);
				// No TLS and no automatic reconnect, so reconnecting only happens through this
				// method. Presence is not sent at login because onLogin sends one carrying the
				// account's extension.
				config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
				config.setReconnectionAllowed(false);
				config.setSendPresence(false);
				XMPPConnection connection = new XMPPConnection(config);
				connection.connect();
				// Only messages and the recommend and emoticon IQs reach processPacket; other IQ
				// replies are read through collectors.
				connection.addPacketListener(this, new OrFilter(new PacketTypeFilter(Message.class),
						new OrFilter(new PacketTypeFilter(MegaRecommendPacket.class), new PacketTypeFilter(MegaEmoticonPacket.class))));
				connection.addConnectionListener(mConnectionListener);
				// Published only after connect succeeded and both listeners were added, so other
				// threads never see a half-built connection.
				mConnection = connection;
			}
			// Smack's login(username, password, resource): member number, access token and market
			// game id.
			mConnection.login(account.getMemberNo(), account.getAccessToken(), account.getMarketGameId());
			mRetryCount = 0;
			onLogin();
		} catch (XMPPException e) {
			Logger.e(TAG, "login fail : " + e);
			// A connection that came up but failed authentication is dropped, so the next attempt
			// starts on a fresh socket.
			setFailState(e);
			if (mConnection != null && mConnection.isConnected() && !mConnection.isAuthenticated()) {
				mConnection.disconnect();
			}
		} catch (Exception e) {
			// Other failures are only logged; the retry count stays raised.
			Logger.e(TAG, "login fail : " + e);
		}
	}

	/**
	 * The failures that MessengerLoadTask reports by the service's state.
	 */
	private void setFailState(XMPPException e) {
		String condition = null;
		// The condition comes from the XMPP error, or else from the stream error code; any other
		// condition leaves the service state as it is.
		if (e.getXMPPError() != null) {
			condition = e.getXMPPError().getCondition();
		} else if (e.getStreamError() != null) {
			condition = e.getStreamError().getCode();
		}
		if ("not-acceptable".equals(condition)) {
			MessengerService.setActiveState(ActiveState.ProtocolNotAcceptable);
		} else if ("service-unavailable".equals(condition)) {
			MessengerService.setActiveState(ActiveState.ServiceNotAvailable);
		} else if ("conflict".equals(condition)) {
			MessengerService.setActiveState(ActiveState.Conflict);
		}
	}

	private final ConnectionListener mConnectionListener = new ConnectionListener() {
		@Override
		public void connectionClosed() {
		}

		@Override
		public void connectionClosedOnError(Exception e) {
			// Only closures caused by an XMPPException change the service state.
			if (e instanceof XMPPException) {
				setFailState((XMPPException) e);
			}
		}

		@Override
		public void reconnectingIn(int seconds) {
		}

		@Override
		public void reconnectionSuccessful() {
		}

		@Override
		public void reconnectionFailed(Exception e) {
		}
	};

	/**
	 * The roster as the server has it, then the user's own presence (which makes the server send
	 * the friends' presences), then what the screens need from the server.
	 */
	private void onLogin() {
		// Captured once, because the posted runnable below runs later and getInstance may replace
		// mContext.
		final Context context = mContext;
		// The stored roster is read before the server's entries are applied through
		// updateRosterEntries.
		RosterManager.getInstance().readLocalRosterDB(context);
		Roster roster = mConnection.getRoster();
		// The listener is added before the first pass, so changes that arrive during that pass are
		// still handled.
		roster.addRosterListener(mRosterListener);
		ArrayList<String> users = new ArrayList<String>();
		for (RosterEntry entry : roster.getEntries()) {
			users.add(entry.getUser());
		}
		// A null presence makes each entry use the roster's current presence.
		updateRosterEntries(users, null);
		// Plain available presence: no mode, status or priority.
		updateOnlinePresense(null, null, null);

		GameListInfoManager.getInstance().initGameList(context, new WorkResultListener<Boolean>() {
			@Override
			public void onResult(Boolean result) {
			}

			@Override
			public void onFail(int errorCode, String errorMsg) {
			}
		});
		EmoticonManager.getInstance(context).requestEmoticon(context);
		RecommendManager.getInstance().reqRecommendFriendList(context);
		// The profile request and the room sync are posted to the UI thread; the other requests
		// are called from this worker thread.
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				requestUserInfo();
				RoomManager.getInstance().syncParticipatedRoom(context, null);
			}
		});
		// Called last because it blocks this worker for up to REPLY_TIMEOUT.
		requestManagerInfo();
	}

	private final RosterListener mRosterListener = new RosterListener() {
		@Override
		public void entriesAdded(Collection<String> addresses) {
			updateRosterEntries(addresses, null);
		}

		@Override
		public void entriesUpdated(Collection<String> addresses) {
			updateRosterEntries(addresses, null);
		}

		@Override
		public void entriesDeleted(Collection<String> addresses) {
			ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
			for (String address : addresses) {
				// Rows are keyed by the local part of the address: "100003@localhost" removes
				// member 100003.
				operations.add(RosterManager.getInstance().removeRosterDataBaseOperation(mContext, StringUtils.parseName(address)));
			}
			applyBatch(operations);
		}

		/**
		 * The presence completes the roster entry with the data it carries, then sets the
		 * member's online state.
		 */
		@Override
		public void presenceChanged(Presence presence) {
			ArrayList<String> users = new ArrayList<String>();
			// The bare address drops the resource, matching the key the roster uses for its
			// entries.
			users.add(StringUtils.parseBareAddress(presence.getFrom()));
			updateRosterEntries(users, presence);
			RosterManager.getInstance().updatePresence(mContext, presence);
		}
	};

	private void updateRosterEntries(Collection<String> users, Presence presence) {
		// A local copy, because disConnect may set mConnection to null at any moment.
		XMPPConnection connection = mConnection;
		if (connection == null || connection.getRoster() == null) {
			return;
		}
		Roster roster = connection.getRoster();
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		for (String user : users) {
			RosterEntry entry = roster.getEntry(user);
			if (entry != null) {
				// Addresses without a roster entry are skipped; the given presence wins over the
				// roster's own.
				RosterManager.getInstance().updateRosterEntry(mContext, entry, presence != null ? presence : roster.getPresence(user), operations);
			}
		}
		// All rows are written in one provider batch.
		applyBatch(operations);
	}

	private void applyBatch(ArrayList<ContentProviderOperation> operations) {
		try {
			// An empty batch is skipped, and a failed batch is only logged.
			if (!operations.isEmpty()) {
				mContext.getContentResolver().applyBatch(ProviderManager.providerAuthority, operations);
			}
		} catch (Exception e) {
			Logger.e(TAG, "applyBatch Error... " + e);
		}
	}

	@Override
	public void disConnect() {
		// Queued behind pending work, so a login already queued runs before the disconnect.
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				XMPPConnection connection = mConnection;
				// Cleared before disconnecting, so isLogin turns false at once.
				mConnection = null;
				if (connection != null && connection.isConnected()) {
					connection.disconnect();
				}
			}
		});
	}

	@Override
	public PacketCollector createPacketCollector(PacketFilter packetFilter) {
		// Callers in this class create a collector only after checking isLogin.
		return mConnection.createPacketCollector(packetFilter);
	}

	/**
	 * With needConnectionCheck, a packet sent while logged out waits for a login attempt.
	 */
	@Override
	public void sendPacket(final Packet packet, boolean needConnectionCheck) {
		// While logged out, the packet waits on the worker for a login attempt and is dropped if
		// that fails. Without the check it is sent now, or dropped when there is no connection.
		if (needConnectionCheck && !isLogin()) {
			mExecutor.execute(new Runnable() {
				@Override
				public void run() {
					connectAndLogin();
					send(packet);
				}
			});
		} else {
			send(packet);
		}
	}

	private boolean send(Packet packet) {
		XMPPConnection connection = mConnection;
		// Returns false and queues nothing when there is no connection.
		if (connection == null || !connection.isConnected()) {
			return false;
		}
		connection.sendPacket(packet);
		return true;
	}

	/**
	 * The same path for a packet from the connection and one from a push.
	 */
	@Override
	public void processPacket(Packet packet) {
		if (packet instanceof Message) {
			processMessage(packet);
		} else if (packet instanceof MegaRecommendPacket && ((IQ) packet).getType() == IQ.Type.RESULT) {
			RecommendManager.getInstance().addRecommendList(mContext, (MegaRecommendPacket) packet);
		} else if (packet instanceof MegaEmoticonPacket) {
			EmoticonManager.getInstance(mContext).reqEmoticonPackByCategoryUid(mContext, ((MegaEmoticonPacket) packet).getCategoryUid(), null);
		}
	}

	/**
	 * Turns a message into a MegaMessage by its extension and stores it. Group notices update the
	 * room's members first, receipts only the unread lists; other messages may alert.
	 */
	@Override
	public void processMessage(Packet packet) {
		Message message = (Message) packet;
		Context context = mContext;
		// Nothing is stored without a signed-in member, and error messages are ignored.
		if (!MessengerSDK.getInstance().hasAccountMemberNo(context) || message.getType() == Message.Type.error) {
			return;
		}
		// The room id is the sender's local part: "100002@localhost/res" gives "100002".
		String roomId = StringUtils.parseName(message.getFrom());
		boolean isGroup = message.getType() == Message.Type.groupchat;

		MegaMessage megaMessage = new MegaMessage();
		megaMessage.setMessage(message);
		megaMessage.setSendStatus(SendState.Sended);
		megaMessage.setSenderName(MessageManager.getNick(message));
		SenderExtension sender = (SenderExtension) message.getExtension(SenderExtension.ELEMENT_NAME, SenderExtension.NAMESPACE);
		if (sender != null) {
			megaMessage.setSenderMemberNo(sender.getSenderMemberNo());
		}
		TimeStmpExtension timeStamp = (TimeStmpExtension) message.getExtension(TimeStmpExtension.ELEMENT_NAME, TimeStmpExtension.NAMESPACE);
		// The server's timestamp extension when present; otherwise the device clock corrected by
		// the server offset.
		megaMessage.setTimeStamp(timeStamp != null ? timeStamp.getTimeStamp() : getMessengerTime());

		ReceiptExtension receipt = (ReceiptExtension) message.getExtension(ReceiptExtension.ELEMENT_NAME, ReceiptExtension.NAMESPACE);
		if (receipt != null) {
			// A receipt only updates unread lists and stores no message. The reader is the sender
			// extension's member, or the room id in a one-to-one room.
			MessageManager.readMessage(context, roomId, sender != null ? sender.getSenderMemberNo() : roomId, receipt);
			return;
		}

		GroupRoomInviteExtension invite = (GroupRoomInviteExtension) message.getExtension(GroupRoomInviteExtension.ELEMENT_NAME, GroupRoomInviteExtension.NAMESPACE);
		GroupRoomAddMemberExtension add = (GroupRoomAddMemberExtension) message.getExtension(GroupRoomAddMemberExtension.ELEMENT_NAME, GroupRoomAddMemberExtension.NAMESPACE);
		GroupRoomExitMemberExtension exit = (GroupRoomExitMemberExtension) message.getExtension(GroupRoomExitMemberExtension.ELEMENT_NAME, GroupRoomExitMemberExtension.NAMESPACE);
		if (invite != null) {
			// The user joins the invited room before the invite notice is stored.
			RoomManager.getInstance().invitedGroupRoom(context, roomId, invite.getRosterModels());
			megaMessage.setMessageType(MessageType.InviteMsg);
			megaMessage.setInviteMsg(RoomManager.getInstance().makeParticipantSubject(context, invite.getRosterModels()));
			MessageManager.insertReceivedMultiMessage(context, megaMessage);
			return;
		}
		if (add != null || exit != null) {
			final ArrayList<RosterModel> members = add != null ? add.getMemberList() : exit.getMemberList();
			final boolean isAdd = add != null;
			// The stored members are updated on this thread; the open room's list is changed on
			// the UI thread.
			RoomManager.getInstance().updateSystemParticipatedMember(context, roomId, members, isAdd);
			// The open room's member list belongs to the UI thread.
			mMainHandler.post(new Runnable() {
				@Override
				public void run() {
					if (isAdd) {
						RoomManager.getInstance().inGroupRoomMember(members);
					} else {
						RoomManager.getInstance().outGorupRoomMember(members);
					}
				}
			});
			for (RosterModel member : members) {
				MegaMessage notice = new MegaMessage();
				Message noticeMessage = new Message(message.getTo());
				noticeMessage.setFrom(message.getFrom());
				// Each member gets its own notice with a distinct packet id, for example
				// "p7_100003", so the notices do not share one id.
				noticeMessage.setPacketID(message.getPacketID() + "_" + member.getMemberNo());
				notice.setMessage(noticeMessage);
				notice.setTimeStamp(megaMessage.getTimeStamp());
				notice.setMessageType(add != null ? MessageType.InMsg : MessageType.OutMsg);
				notice.setInviteMsg(member.getMemberNo());
				MessageManager.insertReceivedMultiMessage(context, notice);
			}
			return;
		}
		// Add-user messages are not stored.
		if (message.getExtension(AddUserExtension.ELEMENT_NAME, AddUserExtension.NAMESPACE) != null) {
			return;
		}

		EmoticonExtension emoticon = (EmoticonExtension) message.getExtension(EmoticonExtension.ELEMENT_NAME, EmoticonExtension.NAMESPACE);
		FileExtension file = (FileExtension) message.getExtension(FileExtension.ELEMENT_NAME, FileExtension.NAMESPACE);
		HelpExtension help = (HelpExtension) message.getExtension(HelpExtension.ELEMENT_NAME, HelpExtension.NAMESPACE);
		// The extensions are checked in order: emoticon, then file, then help. A file of type
		// "image" is an image and any other type is voice; with no extension and no body the
		// message is dropped.
		if (emoticon != null) {
			megaMessage.setMessageType(MessageType.Emoticon);
		} else if (file != null) {
			MessageType fileType = "image".equals(file.getType()) ? MessageType.image : MessageType.voice;
			megaMessage.setMessageType(fileType);
			megaMessage.addAttachFile(new AttachModel(fileType, file.getContent()));
		} else if (help != null) {
			megaMessage.setMessageType(MessageType.HelpMessage);
			megaMessage.setHelpMessage(help.getHelpMessage());
		} else if (message.getBody() == null) {
			return;
		}

		// Messages returned by a history search are stored as searched messages, without a
		// notification.
		if (message.getExtension("history", "smilegate.search.message") != null || message.getExtension("history", "smilegate.search.groupMessage") != null) {
			// A group message's sender is in its sender extension; the user's own is stored as sent.
			String senderNo = isGroup && sender != null ? sender.getSenderMemberNo() : StringUtils.parseName(message.getFrom());
			boolean isReceived = !senderNo.equals(MessengerSDK.getInstance().getAccountModel(context).getMemberNo());
			if (isGroup && !isReceived) {
				message.setTo(message.getFrom());
				message.setFrom(MessengerSDK.getInstance().getAccountModel(context).getMemberNoAddress());
			}
			MessageManager.insertSearchedMessage(context, megaMessage, isGroup ? RoomType.Multi : RoomType.Single, isReceived);
			return;
		}
		// A notification is shown only for messages that were stored and that call for one.
		boolean isStored = isGroup ? MessageManager.insertReceivedMultiMessage(context, megaMessage)
				: MessageManager.insertReceivedSingleMessage(context, megaMessage);
		if (isStored && megaMessage.isNotiMessage()) {
			MessageNotificationManager.getInstance().notification(context, megaMessage);
		}
	}

	private Message newMessage(String roomId, RoomType roomType) {
		// The room id becomes "room@localhost"; a Single room is chat, any other type is
		// groupchat, and the sender is the user's address.
		Message message = new Message(roomId + "@" + Define.CHAT_SERVER_HOST, roomType == RoomType.Single ? Message.Type.chat : Message.Type.groupchat);
		message.setFrom(MessengerSDK.getInstance().getAccountModel(mContext).getMemberNoAddress());
		return message;
	}

	/**
	 * Sends a text. The 3rd argument is the unread user list ("A,B,"), as the screens pass it.
	 */
	@Override
	public void sendMessagePacket(String roomId, String text, String unReadUserList, RoomType roomType) {
		Message message = newMessage(roomId, roomType);
		message.setBody(text);
		sendMegaMessage(message, MessageType.defaultMessage, unReadUserList, roomType);
	}

	/**
	 * Sends an emoticon. The 3rd argument is the unread user list, as the screens pass it.
	 */
	@Override
	public void sendEmoticonPacket(String roomId, EmoticonItem emoticonItem, String unReadUserList, RoomType roomType) {
		Message message = newMessage(roomId, roomType);
		message.addExtension(new EmoticonExtension(emoticonItem));
		sendMegaMessage(message, MessageType.Emoticon, unReadUserList, roomType);
	}

	/**
	 * Stored as Sending first, then sent.
	 */
	private void sendMegaMessage(Message message, MessageType messageType, String unReadUserList, RoomType roomType) {
		// Stored as Sending with the unread list and the server time before any network work, so
		// the screen can show it right away.
		MegaMessage megaMessage = new MegaMessage();
		megaMessage.setMessage(message);
		megaMessage.setMessageType(messageType);
		megaMessage.setSendStatus(SendState.Sending);
		megaMessage.setUnReadUser(unReadUserList);
		megaMessage.setTimeStamp(getMessengerTime());
		if (roomType == RoomType.Single) {
			MessageManager.insertSendSingleMessage(mContext, megaMessage);
		} else {
			MessageManager.insertSendMultiMessage(mContext, megaMessage);
		}
		sendStoredMessage(message);
	}

	/**
	 * Sends a stored message with the user's nickname on the worker thread, logging in first if
	 * needed; Sended once it went out, Fail when no login could be had.
	 */
	private void sendStoredMessage(final Message message) {
		// The nickname is added on the calling thread before queuing, so resends carry it too.
		message.addExtension(new Nick(MessengerSDK.getInstance().getAccountModel(mContext).getCharacterName()));
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				// connectAndLogin returns at once when already logged in. isSent is false when no
				// login could be had or the connection dropped, and the status is updated by
				// packet id.
				connectAndLogin();
				boolean isSent = isLogin() && send(message);
				MessageManager.updateSendMessageStatus(mContext, message.getPacketID(), isSent ? SendState.Sended : SendState.Fail, null);
			}
		});
	}

	/**
	 * Sends a stored message again, under its packet id, with the room's current unread list.
	 */
	public void reSendMessage(String packetId, String unReadUserList) {
		String account = MessengerSDK.getInstance().getAccountModel(mContext).getMemberNo();
		// The stored row is found by account and packet id; when there is no row, nothing is sent.
		Cursor cursor = mContext.getContentResolver().query(ProviderManager.getInstance(mContext).getChatMessageUri(), null,
				"account=? AND msgId=?", new String[] {account, packetId}, null);
		if (cursor == null) {
			return;
		}
		if (!cursor.moveToFirst()) {
			cursor.close();
			return;
		}
		RoomType roomType = RoomType.get(cursor.getInt(cursor.getColumnIndexOrThrow("msg_thread_type")));
		MessageType messageType = MessageType.get(cursor.getInt(cursor.getColumnIndexOrThrow("msg_message_type")));
		String attach = cursor.getString(cursor.getColumnIndexOrThrow("msg_attach"));
		Message message = newMessage(cursor.getString(cursor.getColumnIndexOrThrow("msg_to")), roomType);
		// The same packet id is kept, so the status update hits the original row.
		message.setPacketID(packetId);
		message.setBody(cursor.getString(cursor.getColumnIndexOrThrow("message")));
		cursor.close();

		// The extension is rebuilt from msg_attach: the emoticon item is looked up by it, and a
		// file gets the type name "voice" or "image".
		if (messageType == MessageType.Emoticon) {
			message.addExtension(new EmoticonExtension(EmoticonManager.getInstance(mContext).getEmoticonItem(mContext, attach)));
		} else if (messageType == MessageType.voice || messageType == MessageType.image) {
			message.addExtension(new FileExtension(messageType.name(), attach));
		}
		// Back to Sending, with the room's current unread list, before it is queued again.
		MessageManager.updateSendMessageStatus(mContext, packetId, SendState.Sending, unReadUserList);
		sendStoredMessage(message);
	}

	/**
	 * A receipt for one message; a message received through a push is answered the same way.
	 */
	@Override
	public void sendReceipt(String to, RoomType roomType, String messageId, String from, long when, boolean isPushMessage) {
		// The false flag marks a receipt for a single message id.
		sendReceipt(to, roomType, new ReceiptExtension(messageId, from, when, false));
	}

	/**
	 * A receipt for every message of the room up to now.
	 */
	public void sendReadAllReceipt(String to, RoomType roomType) {
		// An empty message id with the flag set covers every message, up to the current server
		// time, read by the user.
		sendReceipt(to, roomType, new ReceiptExtension("", MessengerSDK.getInstance().getAccountModel(mContext).getMemberNo(), getMessengerTime(), true));
	}

	private void sendReceipt(String to, RoomType roomType, ReceiptExtension receipt) {
		Message message = newMessage(to, roomType);
		message.addExtension(receipt);
		// No login wait; the receipt is dropped when there is no connection.
		sendPacket(message, false);
	}

	/**
	 * Adds one member to a group room.
	 */
	@Override
	public void joinMember(String to, String memberNo) {
		RosterModel member = RosterManager.getInstance().getRosterModel(memberNo);
		ArrayList<RosterModel> members = new ArrayList<RosterModel>();
		// A member missing from the roster cache is sent with its number as both fields.
		members.add(member != null ? member : new RosterModel(memberNo, memberNo));
		RoomManager.getInstance().reqAddGroupRoomMember(mContext, to, members, null);
	}

	/**
	 * The user's own presence, with the account's character, game, names, profile key and
	 * status message.
	 */
	@Override
	public void updateOnlinePresense(String show, String status, String priority) {
		AccountModel account = MessengerSDK.getInstance().getAccountModel(mContext);
		Presence presence = new Presence(Presence.Type.available);
		if (show != null) {
			// show must name a Presence.Mode constant such as "away", and priority must parse as
			// an int; anything else throws.
			presence.setMode(Presence.Mode.valueOf(show));
		}
		presence.setStatus(status);
		if (priority != null) {
			presence.setPriority(Integer.parseInt(priority));
		}
		presence.addExtension(new PresenceInfoExtension(account.getCharacterNo(), account.getGameId(), account.getCharacterName(),
				account.getPlatformName(), account.getProfileUrl(), account.getStatusMessage()));
		// Sent without a login wait, so it is dropped while there is no connection.
		sendPacket(presence, false);
	}

	/**
	 * The server's time in ms: the device's clock corrected by the manager info reply.
	 */
	public long getMessengerTime() {
		// A device clock of 1000 with an offset of 250 gives 1250.
		return System.currentTimeMillis() + mServerTimeOffset;
	}

	public void getManagerInfo() {
		// Queued, because the request blocks while it waits for the reply.
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				requestManagerInfo();
			}
		});
	}

	private void requestManagerInfo() {
		if (!isLogin()) {
			return;
		}
		MegaManagerInfoPacket packet = new MegaManagerInfoPacket();
		// The collector is made before sending, so a fast reply cannot be missed. nextResult
		// returns null after 5000 ms, and cancel frees the collector either way.
		PacketCollector collector = createPacketCollector(new PacketIDFilter(packet.getPacketID()));
		send(packet);
		Packet response = collector.nextResult(REPLY_TIMEOUT);
		collector.cancel();
		if (response instanceof MegaManagerInfoPacket && ((MegaManagerInfoPacket) response).getMessengerInfo() != null) {
			mMessengerInfo = ((MegaManagerInfoPacket) response).getMessengerInfo();
			// A server time of 0 or less leaves the offset unchanged. With 10500 from the server
			// and 10000 on the device, the offset is 500.
			if (mMessengerInfo.getServerTime() > 0) {
				mServerTimeOffset = mMessengerInfo.getServerTime() - System.currentTimeMillis();
			}
		}
	}

	public int getMessengerRoomMaxCount() {
		// 0 until a manager-info reply has arrived.
		return mMessengerInfo != null ? mMessengerInfo.getRoomMax() : 0;
	}

	/**
	 * Fetches the user's own profile, which also keeps it in the roster cache.
	 */
	public void requestUserInfo() {
		// Looks up the user's own member number.
		RosterManager.getInstance().searchMember(mContext, MessengerSDK.getInstance().getAccountModel(mContext).getMemberNo(), null, false, null);
	}

	private static void registerProviders(Context context) {
		// Smack's global provider registry, not the database ProviderManager; registering again
		// simply replaces the same element and namespace keys.
		org.jivesoftware.smack.provider.ProviderManager providerManager = org.jivesoftware.smack.provider.ProviderManager.getInstance();
		providerManager.addIQProvider("query", "smilegate.manager.emoticonPack", new MegaEmoticonProvider());
		providerManager.addIQProvider("query", "smilegate.manager.file", new MegaFileUrlProvider());
		providerManager.addIQProvider("query", "smilegate.manager.groupRoom", new MegaGroupProvider(context));
		providerManager.addIQProvider("query", "smilegate.manager.info", new MegaManagerInfoProvider());
		providerManager.addIQProvider("query", "smilegate.match.recommend", new MegaRecommendProvider());
		providerManager.addIQProvider("query", "smilegate.manager.groupRoom.search", new MegaRoomSearchProvider());
		providerManager.addIQProvider("query", "com.smilegate.search.roster", new MegaSearchRosterFriendProvider(context));
		providerManager.addIQProvider("query", "com.smilegate.search.roster.count", new MegaSearchRosterCountProvider());
		providerManager.addIQProvider("query", "com.smilegate.search.singleRoster", new MegaSearchSingleRosterProvider());
		providerManager.addIQProvider("query", "smilegate.match.sync", new MegaSocialSyncProvider());
		providerManager.addIQProvider("query", "smilegate.search.person", new MegaPersonSearchProvider());

		// These let incoming stanzas parse into the typed extensions that processMessage reads,
		// and let Nick parse the nickname.
		providerManager.addExtensionProvider(AddUserExtension.ELEMENT_NAME, AddUserExtension.NAMESPACE, new AddUserExtension.Provider());
		providerManager.addExtensionProvider(EmoticonExtension.ELEMENT_NAME, EmoticonExtension.NAMESPACE, new EmoticonExtension.Provider());
		providerManager.addExtensionProvider(FileExtension.ELEMENT_NAME, FileExtension.NAMESPACE, new FileExtension.Provider());
		providerManager.addExtensionProvider(GroupRoomAddMemberExtension.ELEMENT_NAME, GroupRoomAddMemberExtension.NAMESPACE, new GroupRoomAddMemberExtension.Provider());
		providerManager.addExtensionProvider(GroupRoomExitMemberExtension.ELEMENT_NAME, GroupRoomExitMemberExtension.NAMESPACE, new GroupRoomExitMemberExtension.Provider());
		providerManager.addExtensionProvider(GroupRoomInviteExtension.ELEMENT_NAME, GroupRoomInviteExtension.NAMESPACE, new GroupRoomInviteExtension.Provider());
		providerManager.addExtensionProvider(HelpExtension.ELEMENT_NAME, HelpExtension.NAMESPACE, new HelpExtension.Provider());
		providerManager.addExtensionProvider(ReceiptExtension.ELEMENT_NAME, ReceiptExtension.NAMESPACE, new ReceiptExtension.Provider());
		providerManager.addExtensionProvider(SenderExtension.ELEMENT_NAME, SenderExtension.NAMESPACE, new SenderExtension.Provider());
		providerManager.addExtensionProvider(TimeStmpExtension.ELEMENT_NAME, TimeStmpExtension.NAMESPACE, new TimeStmpExtension.Provider());
		providerManager.addExtensionProvider(PresenceInfoExtension.ELEMENT_NAME, PresenceInfoExtension.NAMESPACE, new PresenceInfoExtension.Provider());
		providerManager.addExtensionProvider(Nick.ELEMENT_NAME, Nick.NAMESPACE, new Nick.Provider());
	}
}
