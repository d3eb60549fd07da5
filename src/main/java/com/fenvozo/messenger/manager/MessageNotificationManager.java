/*
 * Turns incoming chat messages into on-screen alerts or read receipts. pushNotification handles a
 * push Intent on a worker thread: it URL-decodes the "M" extra, pulls the first message element
 * out of the XML and hands the parsed packet to ConnectionManager.processPacket. notification uses
 * needNotification to test whether the message's room is the open conversation. If it is not,
 * route picks an alert listener from the service's active state and whether the game is running.
 * showWidget then finds the sender's RosterModel from the cache, a server search or the message's
 * own fields, and showMessageAlert builds the MessageAlert on another new thread. If the room is
 * open, a receipt is sent instead and RoomManager is told about the message.
 */
package com.fenvozo.messenger.manager;

import android.content.Context;
import android.content.Intent;

import com.fenvozo.messenger.listener.MessengerListener;
import com.fenvozo.messenger.listener.WorkResultListener;
import com.fenvozo.messenger.model.MegaMessage;
import com.fenvozo.messenger.model.MessageAlert;
import com.fenvozo.messenger.model.RosterModel;
import com.fenvozo.messenger.sdk.MessengerSDK;
import com.fenvozo.messenger.service.MessengerService;
import com.fenvozo.messenger.state.ActiveState;
import com.fenvozo.messenger.state.MessageAlertType;
import com.fenvozo.messenger.state.RoomState;
import com.fenvozo.messenger.state.RoomType;
import com.fenvozo.messenger.util.Logger;
import com.fenvozo.messenger.util.P;
import com.fenvozo.messenger.util.PhoneUtils;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 메시지 알림을 처리하는 매니저 클래스
 * 
 * @Class Name : MessageNotificationManager.java
 */
public class MessageNotificationManager {

	private static final String TAG = "MessageNotificationManager";
	private static MessageNotificationManager messageNotificationManager;
	
	/**
	 * Lazily creates the one shared instance on first call; later calls return the same object.
	 */
	public static MessageNotificationManager getInstance() {
		if (messageNotificationManager == null)
			messageNotificationManager = new MessageNotificationManager();
		return messageNotificationManager;
	}
	
	/**
	 * The lock covers only creating and starting the thread, so the parsing of two pushes can
	 * still overlap.
	 */
	public synchronized void pushNotification(final Context context, final Intent intent) {
		Logger.i(TAG, "pushNotification");
		// The returned instance is discarded; the call is made with the caller's context before
		// the worker thread starts.
		ConnectionManager.getInstance(context);

		Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Without an account model that has a member number, the push is dropped and
                // nothing is parsed.
                if(MessengerSDK.getInstance().getAccountModel(context) == null 
                        || P.isNull(MessengerSDK.getInstance().getAccountModel(context).getMemberNo())) {
                    Logger.e(TAG, "pushNotification - account info is Null");
                    return ;
                }
                Logger.i(TAG, "pushNotification - account info is Not Null");
                // A missing "M" extra ends the thread without work.
                String xmlData = intent.getStringExtra("M");
                if (xmlData != null) {
                    // URLDecoder also turns '+' into a space. If decodeURL returns null, the
                    // StringReader constructor throws NullPointerException, which the generic
                    // catch below prints.
                    xmlData = decodeURL(xmlData);
                    XmlPullParserFactory factory;
                    XmlPullParser parser;

                    try {
                        factory = XmlPullParserFactory.newInstance();
                        parser = factory.newPullParser();
                        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                        parser.setInput(new StringReader(xmlData));
                        int eventType = parser.getEventType();

                        // Events are walked only up to the first message start tag that parses to
                        // a packet, and the thread then returns. Any later message elements in the
                        // same payload are ignored, and a null parse result lets the loop
                        // continue.
                        while (eventType != XmlPullParser.END_DOCUMENT) {
                            if (eventType == XmlPullParser.START_TAG && parser.getName().equals("message")) {
                                Packet packet = PacketParserUtils.parseMessage(parser);
                                if (packet != null) {
                                    ConnectionManager.getInstance(context.getApplicationContext()).processPacket(packet);
                                    return;
                                }
                            }
                            eventType = parser.next();
                        }
                    } catch (XmlPullParserException ex) {
                        ex.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        thread.start();

	}
	
	public void notification(final Context context, final MegaMessage message) {
		Logger.i(TAG, "notification()");
		// parseName keeps the part of the address before '@', e.g. "abc@server/res" gives "abc",
		// which is used as the room id.
		String curRoomId = StringUtils.parseName(message.getMessage().getFrom());
		if (needNotification(context, curRoomId)) {
			route(context, message);
		}
		else {
			// This branch means the message's room is the open conversation, so a receipt is sent
			// right away instead of an alert.
			String messageId = message.getMessage().getPacketID();
			RoomType roomType = RoomType.Single;
			long when = message.getTimeStamp();
			String senderNo = message.getSenderMemberNo();
			// A message without a sender member number is treated as one-to-one, and the room id
			// stands in for the sender. Otherwise it is a multi-user room.
			if (senderNo == null) {
				senderNo = StringUtils.parseName(message.getMessage().getFrom());
			}
			else {
				roomType = RoomType.Multi;
			}
			// Receipts from this path are flagged as not coming from a push.
			boolean isPushMessage = false;

			ConnectionManager.getInstance(context).sendReceipt(
					StringUtils.parseName(message.getMessage().getFrom()), 
					roomType,
					messageId,
					senderNo,
					when,
					isPushMessage);

			// The same three conditions that made needNotification false are read again from
			// RoomManager before the open room is told about the message.
			if (RoomManager.getInstance().getCurrentConversationRoomId() != null &&  
					RoomManager.getInstance().getCurrentConversationRoomId().equals(curRoomId) 
					&& RoomManager.getInstance().getCurrentConversationState() == RoomState.Open ) {
				RoomManager.getInstance().notiUnwatchedMessage(message);
			}
		}
	}

	/**
	 * Does nothing when the chosen listener is null. For groupchat the sender is looked up by the
	 * sender member number; otherwise by the room id.
	 */
	private void showWidget(final Context context, final MegaMessage message, final MessengerListener messengerListener) {
		Logger.i(TAG, "showWidget()");
		
		if ( messengerListener != null ) {
			
			RosterModel rosterModel = null;
			String to = StringUtils.parseName(message.getMessage().getFrom());
			String memberNo = to;
			if (message.getMessage().getType() == Message.Type.groupchat) {
				memberNo = message.getSenderMemberNo();
				rosterModel = RosterManager.getInstance().getRosterModel(memberNo);
			}
			else {
				rosterModel = RosterManager.getInstance().getRosterModel(to);
			}
			
			// There are three ways to a RosterModel: the cached roster, an asynchronous server
			// search when logged in, or a model built from the message's sender fields when
			// offline.
			if (rosterModel != null) {
				showMessageAlert(context, message, rosterModel, messengerListener);
			}
			else if (ConnectionManager.getInstance(context).isLogin()){
				RosterManager.getInstance().searchMember(context, memberNo, new WorkResultListener<RosterModel>() {
					@Override
					public void onResult(RosterModel result) {
						showMessageAlert(context, message, result, messengerListener);	
					}

					@Override
					public void onFail(int errorCode, String errorMsg) {
						// Builds the same fallback as the offline branch, so a failed search still
						// produces an alert.
						String searchKey = null;
						if (message.getMessage().getType() == Message.Type.groupchat) {
							searchKey = message.getSenderMemberNo();
						}
						else {
							searchKey = StringUtils.parseName(message.getMessage().getFrom());
						}
						
						String displayName = message.getSenderName();
						RosterModel rosterModel = new RosterModel(searchKey, displayName);
						
						showMessageAlert(context, message, rosterModel, messengerListener);
					}
				}, false, null);
			}
			else {
				String searchKey = null;
				if (message.getMessage().getType() == Message.Type.groupchat) {
					searchKey = message.getSenderMemberNo();
				}
				else {
					searchKey = StringUtils.parseName(message.getMessage().getFrom());
				}
				
				String displayName = message.getSenderName();
				rosterModel = new RosterModel(searchKey, displayName);
				
				showMessageAlert(context, message, rosterModel, messengerListener);
			}

		}
	}
	
	/**
	 * Runs on a new thread, so onAlert and updateUnreadCount reach the listener off the caller's
	 * thread.
	 */
	private void showMessageAlert(final Context context, final MegaMessage message, final RosterModel rosterModel, final MessengerListener alertListener) {
		Logger.i(TAG, "showMessageAlert()");
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				MessageAlert messageAlert = new MessageAlert();
				messageAlert.setAlertType(MessageAlertType.message);
				messageAlert.setRoomId(StringUtils.parseName(message.getMessage().getFrom()));
				// normal and chat map to a one-to-one room and groupchat to a multi-user room; any
				// other type leaves the room type unset.
				switch (message.getMessage().getType()) {
				case normal :
				case chat : 
					messageAlert.setRoomType(RoomType.Single);
					break;
				case groupchat :
					messageAlert.setRoomType(RoomType.Multi);
					break;
				default :
					break;
				}

				messageAlert.setFromRosterModel(rosterModel);

				// One count is read and passed both to the alert and to updateUnreadCount, so the
				// two agree.
				int currentUnreadAllCount = MessageManager.getAllMessageUnreadCount(context);
				messageAlert.setCurrentUnreadAllCount(currentUnreadAllCount);
				alertListener.onAlert(messageAlert);
				alertListener.updateUnreadCount(currentUnreadAllCount);
			}
		});
		
		thread.start();
	}
	
	/**
	 * True when no conversation is current, when it is a different room, or when the current room
	 * is not Open. For example, current room "abc" paused with a message for "abc" gives true.
	 */
	private boolean needNotification(final Context context, String roomId) {
		Logger.i(TAG, "needNotification()");

		return (RoomManager.getInstance().getCurrentConversationRoomId() == null || 
				!RoomManager.getInstance().getCurrentConversationRoomId().equals(roomId)
						|| RoomManager.getInstance().getCurrentConversationState() != RoomState.Open);
	}
	
	private void route(Context context, MegaMessage message) {
		Logger.i(TAG, "route() " + MessengerService.getActiveState());
		// Close starts the service and then falls through, with no break, into Pause and External.
		// There the game's widget appears while PhoneUtils.isStoveGameRunning is true, and the
		// out-of-game overlay otherwise. Active always shows the game's; other states show nothing.
		switch (MessengerService.getActiveState()) {
		case Close :
			Intent intent = new Intent(context, MessengerService.class);
			intent.putExtra(MessengerService.EXTRA_ACTIVE_STATE, ActiveState.Close.getNumber());
			// startService returns without waiting for the service, so the alert below is shown at
			// once.
			context.startService(intent);
		case Pause :
		case External :
			if (PhoneUtils.isStoveGameRunning(context))
				showWidget(context, message, MessengerSDK.getInstance().getInternalAlertListener());
			else
				showWidget(context, message, MessengerSDK.getInstance().getExternalAlertListener());
			break;
			
		case Active :
			showWidget(context, message, MessengerSDK.getInstance().getInternalAlertListener());
			break;
			
		default :
		}
	}
	
	/**
	 * Returns null when P.isNull rejects the input or when decoding throws. A malformed escape
	 * such as "%zz" makes URLDecoder throw IllegalArgumentException, which the generic catch
	 * swallows.
	 */
	private String decodeURL(String encoded){
		String decodeString = null;
		if(!P.isNull(encoded)) {
			try {
				decodeString = URLDecoder.decode(encoded,"UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}catch (Exception e) {
				e.printStackTrace();
			}

		}
		return decodeString;
	}
}
