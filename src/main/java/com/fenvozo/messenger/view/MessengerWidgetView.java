/*
 * Shows a chat room as a floating window that adds itself to the WindowManager. The constructor
 * picks the window type, and init inflates either the normal or the external layout, sizes the
 * frame from the device's short side, adds the window and starts a fade-in. When the fade-in ends,
 * workHandler marks the room read and loads its members: a group comes back through
 * loadGroupListener, a single peer comes from the roster. Messages are then queried on a plain
 * thread and passed to a main-thread handler that builds the adapter. The emoticon, keyboard and
 * voice checkboxes act as mutually exclusive panels, and closing runs destroyAni, then the
 * fade-out, then destroy, which releases cursors, removes the window and either opens the full
 * room window or notifies the close listener.
 */
package com.fenvozo.messenger.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.fenvozo.messenger.database.ProviderManager;
import com.fenvozo.messenger.listener.AlertListener;
import com.fenvozo.messenger.listener.EmoticonListener;
import com.fenvozo.messenger.listener.GroupChangeListener;
import com.fenvozo.messenger.listener.ViewCloseListener;
import com.fenvozo.messenger.listener.WorkResultListener;
import com.fenvozo.messenger.loader.MessengerLoadTask;
import com.fenvozo.messenger.manager.ConnectionManager;
import com.fenvozo.messenger.manager.MessageManager;
import com.fenvozo.messenger.manager.RoomManager;
import com.fenvozo.messenger.manager.RosterManager;
import com.fenvozo.messenger.manager.VoicePlayManager;
import com.fenvozo.messenger.manager.VoiceRecordManager;
import com.fenvozo.messenger.model.AccountModel;
import com.fenvozo.messenger.model.EmoticonItem;
import com.fenvozo.messenger.model.MessageAlert;
import com.fenvozo.messenger.model.RosterModel;
import com.fenvozo.messenger.notifier.MessengerUnReadCountNotifier;
import com.fenvozo.messenger.sdk.MessengerSDK;
import com.fenvozo.messenger.service.MessengerService;
import com.fenvozo.messenger.state.ActiveState;
import com.fenvozo.messenger.state.OpenRoomType;
import com.fenvozo.messenger.state.RoomState;
import com.fenvozo.messenger.state.RoomType;
import com.fenvozo.messenger.state.SendState;
import com.fenvozo.messenger.ui.adapter.MessageAdapter;
import com.fenvozo.messenger.ui.adapter.RoomListAdapter;
import com.fenvozo.messenger.util.Logger;
import com.fenvozo.messenger.util.LoggerService;
import com.fenvozo.messenger.util.P;
import com.fenvozo.messenger.util.PhoneUtils;
import com.fenvozo.messenger.view.custom.EmoticonCategoryView;
import com.fenvozo.messenger.view.custom.EmoticonViewPager;
import com.fenvozo.messenger.view.custom.GifDrawableImageViewTarget;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MessengerWidgetView extends RelativeLayout implements AdapterView.OnItemClickListener {
	/**
	 * Sent to workHandler by the fade-in's end callback; it is the only message code workHandler
	 * acts on.
	 */
	private static final int MSG_WHAT_START_ANIMATION_END 	= 0x303;

	private static final String TAG = "MessengerWidgetView";
	/**
	 * Static, so shared by every instance in the process: each flag is passed to one putLog event,
	 * then set to false, so only the first such event per process gets true.
	 */
	private static boolean sShowLogger 		= true;
	private static boolean sEmoticonLogger 	= true;
	private static boolean sMicLogger		= true;
	private static boolean sChatLogger 		= true;
	private static boolean sExtendLogger 	= true;
	private static boolean sChatViewLogger 	= true;
	
	private ViewCloseListener viewCloseListener;
	
	/**
	 * Set once in the constructor; it selects the layout, the window type, the top menu with its
	 * room list and the unread-count observer.
	 */
	private boolean isExternalMode = false;
	
	private ImageView ivEmoticonPlayerView;
	private RelativeLayout rlEmoticonPlayLayout;
	
	private TextView tvMsgAlert;
	private RelativeLayout rlMesseageAlert;
	
	private TextView tvWidgetTopMyPlatformName;
	private TextView tvWidgetTopUnReadCount;
	private ImageView ivWidgetTopMyFace;
	private CheckBox cbWidgetTopMenu;
	private RelativeLayout rlWidgetTopRoomLayout;
	
	/**
	 * Set to true just before a fade starts and back to false in onAnimationEnd; destroyAni does
	 * nothing while it is true, so a close request during the fade-in is ignored.
	 */
	private boolean isAniRunning = false;
	private WindowManager mWindowManager;
	private WindowManager.LayoutParams mParams;
	private RelativeLayout.LayoutParams mainFrameLayoutParams;
	private RelativeLayout rlChatRoomParent;
	private RelativeLayout rlContentBox;
	private RelativeLayout rlWidgetBox;
	private ListView mChatListView;
	private ListView mRoomListView;
	private CheckBox cbEmotion;
	private CheckBox cbKeyboard;
	private CheckBox cbVoice;
	private EditText etInputMessage;
	private LinearLayout llBtnSend;
	private LinearLayout llKeyboardLayout;
	private MessengerVoiceRecordView voiceRecordView;
	private EmoticonViewPager emoticonViewPager;
	/**
	 * Created in init rather than inflated; positionEmoticonView adds it to rlWidgetBox, and
	 * unchecking cbEmotion removes it again.
	 */
	EmoticonCategoryView mEvEmoticon;
	private ImageButton ibExtendBtn;
	private Animation visibleAni, hiddenAni;
	private RoomListAdapter mRoomAdapter;
	private MessageAdapter mChatMessageAdapter;
	private RoomType mRoomType;
	private String  roomId;
	/**
	 * Set only by the extend button; destroy reads it to open the full room window instead of only
	 * notifying viewCloseListener.
	 */
	private boolean isExtend = false;
	/**
	 * Window type handed to WindowManager.LayoutParams in init; the constructor replaces this
	 * default before init runs.
	 */
	private int typeWindownFlag = WindowManager.LayoutParams.TYPE_APPLICATION;
	/**
	 * Recipient list: every send converts it with convertUnreadUserList. initRoomMemberInfo and
	 * loadGroupListener replace it, and the group change listener edits it in place.
	 */
	private List<RosterModel> mGroupMembers = new ArrayList<RosterModel>();
	/**
	 * Field initializers run after super(context), so getContext() is already set here.
	 */
	InputMethodManager immKeyboard = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	
	/**
	 * The record view calls sendVoice when a recording is ready; the file name comes from the
	 * VoiceRecordManager singleton, not from the callback.
	 */
	private MessengerVoiceRecordView.VoiceSendListener voiceSendListener = new MessengerVoiceRecordView.VoiceSendListener() {
		@Override
		public void sendVoice() {
			tvMsgAlert.setVisibility(View.GONE);
			sendVoiceMessage(VoiceRecordManager.getInstance().getFileName());
		}//End - sendVoice

		@Override
		public void msgAlert(String msg, int visiblity) {
			if (visiblity == View.VISIBLE) {
				tvMsgAlert.setVisibility(View.VISIBLE);
				// A null message shows the alert with whatever text it held before.
				if (msg != null) {
					tvMsgAlert.setText(msg);
				}
				
			} else {
				tvMsgAlert.setVisibility(View.GONE);
			}
		}//End - msgAlert
	};
	
	/**
	 * Needs an account member number; without one an error alert is shown and nothing is sent.
	 * Recipients come from the current mGroupMembers.
	 */
	public void sendVoiceMessage(String fileName) {
		if (MessengerSDK.getInstance().hasAccountMemberNo(getContext())) {
			VoiceRecordManager.getInstance().sendVoice( getContext(),
					fileName, roomId,
					RoomManager.getInstance().convertUnreadUserList(getContext(), mGroupMembers),
					mRoomType
				);
		} else {
			try {
				P.showErrorAlert(getContext(), 860018, "not found account info", MessengerWidgetView.this);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}//End - sendVoiceMessage
	
	/**
	 * Shared by the three panel checkboxes and, in external mode, the top menu. Checking one panel
	 * unchecks the others, and each change re-enters this listener with isChecked false, so the
	 * panel that was open runs its close branch. Example: checking emoticon while the keyboard is
	 * open calls cbKeyboard.setChecked(false), which ends in hideKeyboard.
	 */
	private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Blocks further toggles while panels switch; the Runnable at the end enables them
			// again after 500 ms.
			cbEmotion.setEnabled(false);
			cbKeyboard.setEnabled(false);
			cbVoice.setEnabled(false);
			
			if (buttonView == cbEmotion) {
				if(isChecked){
					AccountModel account = MessengerSDK.getInstance().getAccountModel(getContext());
					LoggerService.getInstance(getContext()).putLog(account.getMemberNo(),
							account.getMarketGameId(), "150801", "000", sEmoticonLogger);
					sEmoticonLogger = false;
					
					// The pager's own category view stays off; mEvEmoticon, placed under
					// cbEmotion, takes its place.
					emoticonViewPager.setEnableCategoryView(false);
					emoticonViewPager.show();
					cbVoice.setChecked(false);
					cbKeyboard.setChecked(false);
					positionEmoticonView();
				}else{
					if(emoticonViewPager.isShow()){
						emoticonViewPager.hide();
					}
					rlWidgetBox.removeView(mEvEmoticon);
				}
			} else if (buttonView == cbKeyboard) {
				if(isChecked){
					AccountModel account = MessengerSDK.getInstance().getAccountModel(getContext());
					LoggerService.getInstance(getContext()).putLog(account.getMemberNo(),
							account.getMarketGameId(), "150803", "000", sChatLogger);
					sChatLogger = false;
					
					showKeyboard();
					cbVoice.setChecked(false);
					cbEmotion.setChecked(false);
				}else{
					// Only hides when the IME is taking text or the input bar is showing, so
					// window flags are left alone otherwise.
					if(immKeyboard.isAcceptingText() || llKeyboardLayout.getVisibility()== View.VISIBLE) {
						hideKeyboard();
					}
				}
			} else if (buttonView == cbVoice) {
				if (isChecked) {
					AccountModel account = MessengerSDK.getInstance().getAccountModel(getContext());
					LoggerService.getInstance(getContext()).putLog(account.getMemberNo(),
							account.getMarketGameId(), "150802", "000", sMicLogger);
					sMicLogger = false;
					
					voiceRecordView.show();
					cbEmotion.setChecked(false);
					cbKeyboard.setChecked(false);
				} else {
					if (voiceRecordView.isShow()) {
						voiceRecordView.hide();
					}
					
				}
			}else if (buttonView == cbWidgetTopMenu) {
				// Opening the room list cancels any recording in progress and closes all three
				// panels.
				if (isChecked) {
					rlWidgetTopRoomLayout.setVisibility(View.VISIBLE);
					voiceRecordView.voiceCancel();
					cbVoice.setChecked(false);
					cbEmotion.setChecked(false);
					cbKeyboard.setChecked(false);
				} else {
					tvMsgAlert.setVisibility(View.GONE);
					rlWidgetTopRoomLayout.setVisibility(View.GONE);
				}
			}
			
			// The content box gets the common background only while at least one panel is checked.
			if(cbEmotion.isChecked() || cbKeyboard.isChecked() || cbVoice.isChecked()) {
				rlContentBox.setBackgroundResource(P.getDrawableId(getContext(), "layer_bg_common"));
			} else {
				rlContentBox.setBackgroundColor(P.getColor(getContext(), "transparent"));
			}
			
			postDelayed(new Runnable() {
				@Override
				public void run() {
					cbEmotion.setEnabled(true);
					cbKeyboard.setEnabled(true);
					cbVoice.setEnabled(true);
				}
			}, 500);
		}//End - onCheckedChanged
	};
	
	
	/**
	 * 윈도우 Animation 이벤트 리스너
	 */
	private Animation.AnimationListener animationListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {
			try{
				// Only the fade-in reveals the chat parent; the fade-out leaves visibility to
				// destroy.
				if(animation == visibleAni){
					rlChatRoomParent.setVisibility(View.VISIBLE);
				}
			}catch(Exception e){ e.printStackTrace(); }
		}

		@Override
		public void onAnimationRepeat(Animation animation) {}

		@Override
		public void onAnimationEnd(Animation animation) {
			try{
				// Cleared before branching, so once the fade-in ends destroyAni is accepted again.
				isAniRunning = false;
				if(animation == hiddenAni){
					destroy(false);
				}else if(animation == visibleAni){
					// Going through the handler runs the loading after this callback returns, and
					// only once the window has been shown.
					workHandler.sendEmptyMessage(MSG_WHAT_START_ANIMATION_END);
				}
			}catch(Exception e){ e.printStackTrace(); }
		}
	};
	
	
	/**
	 * 이벤트 리스너
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(v == rlChatRoomParent ){
				// 키보드가 열려 있다면 먼저 닫음
				if( !immKeyboard.isAcceptingText() && llKeyboardLayout.getVisibility() != View.VISIBLE){
					destroyAni();
				}else{
					cbKeyboard.setChecked(false);
				}
			} else if (v == llBtnSend) {
				sendMessage();
			} else if(v == ibExtendBtn){
				AccountModel account = MessengerSDK.getInstance().getAccountModel(getContext());
				LoggerService.getInstance(getContext()).putLog(account.getMemberNo(),
						account.getMarketGameId(), "150804", "000", sExtendLogger);
				sExtendLogger = false;
				
				if(immKeyboard.isAcceptingText() || llKeyboardLayout.getVisibility()== View.VISIBLE) {
					cbKeyboard.setChecked(false);
				}
				
				isExtend = true;
				destroyAni();
			}
		}
	};

	/**
	 * 키보드 전송 액션 시
	 */
	private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Returns true for every action, so non-send IME actions are consumed as well.
			switch (actionId) {
				case EditorInfo.IME_ACTION_SEND:
					sendMessage();
					break;
				default:
					break;
			}
			return true;
		}
	};
	

	/**
	 * 룸에 멤버 변경 시
	 */
	private GroupChangeListener groupChangeListenr = new GroupChangeListener() {
		@Override
		public void onRemoveUsers(ArrayList<RosterModel> removeUsers) {
			// For each removed user, only the first member with the same member number is removed.
			// The break leaves the inner for-each right after the removal, so the iterator is
			// never advanced over a changed list.
			for (RosterModel outUser : removeUsers) {
				for(RosterModel member : mGroupMembers){
					if(outUser.getMemberNo().equals(member.getMemberNo())){
						mGroupMembers.remove(member);
						break;
					}
				}
			}
			updateRoomMember();
		}
		
		@Override
		public void onAddUsers(ArrayList<RosterModel> addUsers) {
			Logger.e(TAG, "onAddUsers : " + addUsers.size());
			// A user who is unknown to the roster, or not a friend of the account, is added as a
			// placeholder whose display name is the member number, and a member search starts with
			// no listener. No check for an existing entry is made before adding.
			for(RosterModel memberRoster : addUsers){
				RosterModel addRosterModel = RosterManager.getInstance().getRosterModel(memberRoster.getMemberNo());
				if (addRosterModel == null || !addRosterModel.isFriend(MessengerSDK.getInstance().getAccountModel(getContext()).getMemberNo())) {
					addRosterModel = new RosterModel();
					addRosterModel.setMemberNo(memberRoster.getMemberNo());
					addRosterModel.setDisplayName(memberRoster.getMemberNo());
					RosterManager.getInstance().searchMember(getContext(), memberRoster.getMemberNo(), null, false, null);
				}
				
				mGroupMembers.add(addRosterModel);
			}
			
			updateRoomMember();
		}
	};
	
	/**
	 * 그룹 채팅룸 멤버 리스트 불러오기
	 */
	private WorkResultListener<List<RosterModel>> loadGroupListener = new WorkResultListener<List<RosterModel>>() {
		@Override
		public void onResult(List<RosterModel> loadGroupMemberList) {
			// A null list changes nothing: the members stay as they were and no messages are
			// loaded.
			if(loadGroupMemberList != null){
				mGroupMembers = loadGroupMemberList;
				Logger.e(TAG, "grupMemebers Count : " + mGroupMembers.size());
				boolean hasMe = false;
				for(RosterModel rosterModel : loadGroupMemberList){
					if(rosterModel.getMemberNo().equals(MessengerSDK.getInstance().getAccountModel(getContext()).getMemberNo())){
						hasMe = true;
						break;
					}
				}
				// If the current account is not among the members, an alert with a single button
				// closes the window and messages are never loaded; otherwise messages load on a
				// new thread.
				if(!hasMe){
					final MessengerAlert messengerAlert = new MessengerAlert(getContext());
					messengerAlert.setGoneNegativeBtn();
					messengerAlert.setDesc(P.getString(getContext(), "chattinglist_ui_alert_noexist"));
					messengerAlert.setAlertListener(new AlertListener() {
						@Override
						public void onPositive() {
							destroyAni();
						}
						
						@Override
						public void onNegative() {
						}
					});
					messengerAlert.show();
				}else{
					new Thread(mMessageLoadRunnable).start();
				}
			}
		}
		
		@Override
		public void onFail(int errorCode, String errorMsg) {
			// Back-mode error alert; its positive button closes the window with the fade-out.
			P.showErrorBackModeAlert(getContext(), errorCode, errorMsg, MessengerWidgetView.this, new AlertListener() {
				@Override
				public void onPositive() {
					destroyAni();
				}
				
				@Override
				public void onNegative() {
				}
			});
		}
	};
	
	/**
	 * Queries off the main thread and hands the cursor to mMessageLoadHandler. The cursor is null
	 * when the account has no member number.
	 */
	private Runnable mMessageLoadRunnable = new Runnable() {
		@Override
		public void run() {
			Message msg = new Message();
			msg.obj = getMessageCursor(getContext(), roomId);
			mMessageLoadHandler.sendMessage(msg);
		}
	};
	
	/**
	 * Uses the application context for the query; the cursor is handed to roomListLoadHandler.
	 */
	private Runnable mRoomLoadRunnable = new Runnable() {
		@Override
		public void run() {
			Message msg = new Message();
			msg.obj = getRoomCursor(getContext().getApplicationContext());
			roomListLoadHandler.sendMessage(msg);
		}
	};
	
	private Handler roomListLoadHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			final Cursor cursor = (Cursor) msg.obj;
			// The first load creates the adapter and sets it on the list; later loads only swap
			// the cursor.
			if (mRoomAdapter == null) {
				mRoomAdapter = new RoomListAdapter(getContext().getApplicationContext(), cursor, true);
				mRoomListView.setAdapter(mRoomAdapter);
			} else {
				mRoomAdapter.changeCursor(cursor);
			}
			
			// Returning false lets the Handler's own handleMessage run, which does nothing for a
			// plain Handler.
			return false;
		}
	});
	
	/**
	 * 메시지 로딩
	 */
	private Handler mMessageLoadHandler = new Handler(new Handler.Callback() {
		@SuppressWarnings("deprecation")
		@Override
		public boolean handleMessage(Message msg) {
			final Cursor cursor = (Cursor) msg.obj;
			boolean isGroup = false;
			if (mRoomType == RoomType.Multi){
				isGroup = true;
			}
			
			// The previous adapter's cursor is closed before a new adapter replaces it. A fresh
			// adapter is built each time, so isGroup follows the room type at the moment of
			// loading, including after changeRoom.
			if (mChatMessageAdapter != null && mChatMessageAdapter.getCursor() != null) {
				mChatMessageAdapter.getCursor().close();
			}
			mChatMessageAdapter = new MessageAdapter(getContext().getApplicationContext(), cursor, true, P.getLayoutId(getContext(), "list_chat_bubble_widget"), isGroup, true);
			mChatListView.setAdapter(mChatMessageAdapter);
			mChatMessageAdapter.setEmoticonPlayListener(emoticonListener);
			
			return false;
		}
	});
	
	/**
	 * When the record view or the emoticon pager closes itself, the matching checkbox is unchecked
	 * so its state follows the panel. The box is laid out again 800 ms later.
	 */
	private ViewCloseListener subViewCloseListener = new ViewCloseListener() {
		@Override
		public void onClose(View view) {
			if(view == voiceRecordView){
				if(cbVoice.isChecked()){
					cbVoice.setChecked(false);
				}
			}else if(view == emoticonViewPager){
				if(cbEmotion.isChecked()){
					cbEmotion.setChecked(false);
				}
			}
			
			postDelayed(new Runnable() {
				@Override
				public void run() {
					rlWidgetBox.requestLayout();
				}
			}, 800);
		}

		@Override
		public void onBack(View view) {}
	};
	
	private EmoticonListener emoticonListener = new EmoticonListener() {
		@Override
		public void playEmoticon(EmoticonItem emoticonItem) {
			if(emoticonItem != null){
				rlEmoticonPlayLayout.setVisibility(View.VISIBLE);
				
				// A path inside the assets does not exist as a File, so the contains check keeps
				// such paths on the local branch; only a missing non-asset file falls back to the
				// item's URL.
				String path = emoticonItem.getEmoticonPath();
				File emoticon = new File(emoticonItem.getEmoticonPath());
				if (!emoticon.exists() && !path.contains("android_asset")) 
					Glide.with(getContext()).load(emoticonItem.getEmoticonUrl()).into(new GifDrawableImageViewTarget(ivEmoticonPlayerView));
				else
					Glide.with(getContext()).load(path).into(new GifDrawableImageViewTarget(ivEmoticonPlayerView));
			}
		}
		
		@Override
		public void onItemSelected(EmoticonItem emoticonItem) {
			// Closes the pager even when the item is null; a packet is sent only for a non-null
			// item with a known account.
			cbEmotion.setChecked(false);
			if(emoticonItem != null){
				if (MessengerSDK.getInstance().hasAccountMemberNo(getContext())) {
					ConnectionManager.getInstance(getContext()).sendEmoticonPacket(
							roomId, emoticonItem, RoomManager.getInstance().convertUnreadUserList(getContext(), mGroupMembers), mRoomType
						);
				} else {
					try {
						P.showErrorAlert(getContext(), 860018, "not found account info", MessengerWidgetView.this);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	};
	
	/**
	 * Registered only in external mode by workHandler; it forwards the count through
	 * updateCountHandler so the badge is changed on that handler's thread.
	 */
	private MessengerUnReadCountNotifier.ChangeUnReadCountObserver changeUnReadCountObserver = new MessengerUnReadCountNotifier.ChangeUnReadCountObserver() {
		@Override
		public void update(int unreadCount) {
			Message msg = new Message();
			msg.arg1 = unreadCount;
			updateCountHandler.sendMessage(msg);
		}
	};
	
	private Handler updateCountHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			int count = msg.arg1;
			// Zero or less hides the badge but keeps its space; above 99 the badge is capped.
			// Example: 150 shows "99+", 7 shows "7".
			if(count > 0){
				tvWidgetTopUnReadCount.setVisibility(View.VISIBLE);
				if(count > 99){
					tvWidgetTopUnReadCount.setText("99+");
				}else{
					tvWidgetTopUnReadCount.setText(String.valueOf(count));
				}
			}else{
				tvWidgetTopUnReadCount.setVisibility(View.INVISIBLE);
			}
			return false;
		}
	});
	
	private Handler workHandler = new Handler(new Handler.Callback() {
		@SuppressWarnings("deprecation")
		@Override
		public boolean handleMessage(Message msg) {
			switch(msg.what){
				case MSG_WHAT_START_ANIMATION_END:
					try{
						// The background task registers the unread observer (external mode only),
						// marks the room read and broadcasts the new total. initRoomMemberInfo
						// then loads members and messages.
						new MessengerLoadTask<Boolean>(getContext(), false){
							@Override
							public Boolean onTask() {
								if(isExternalMode){
									MessengerUnReadCountNotifier.addUnReadObserver(changeUnReadCountObserver);
								}
								MessageManager.updateAllMesageReadCount(getContext(), roomId);
								MessengerUnReadCountNotifier.notifyUnReadCount(MessageManager.getAllMessageUnreadCount(getContext()));
								return null;
							}
						}.execute();
						initRoomMemberInfo();
						
						// In external mode the background box takes the same size as the frame,
						// then the account info and the room list load.
						if(isExternalMode){
							View bgBox = findViewById(P.getIdsId(getContext(), "v_box_bg"));
							bgBox.setLayoutParams(mainFrameLayoutParams);
							displayMyInfo();
							new Thread(mRoomLoadRunnable).start();
						}
					}catch(Exception e){ e.printStackTrace(); }
					break;
			}
			
			return false;
		}
	});
	
	public MessengerWidgetView(Context context, MessageAlert messageAlert, boolean isExternal, ViewCloseListener viewCloseListener) {
		super(context);
		this.viewCloseListener = viewCloseListener;
		// roomId and the room type come from the alert that opened this window; changeRoom can
		// replace both later.
		roomId = messageAlert.getRoomId();
		mRoomType = messageAlert.getRoomType();
		Logger.e(TAG, "mRoomType : " + mRoomType + " / roomType : " + mRoomType);
		isExternalMode = isExternal;
		if(isExternalMode){
			// External mode needs a system-level window, because it is shown over other apps:
			// TYPE_TOAST on M and later, TYPE_PHONE before.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
				typeWindownFlag = WindowManager.LayoutParams.TYPE_TOAST;
			}else{
				typeWindownFlag = WindowManager.LayoutParams.TYPE_PHONE;
			}

			MessengerService.setActiveState(ActiveState.External);
		}else{
			typeWindownFlag = WindowManager.LayoutParams.TYPE_APPLICATION;
		}
		if (context == null) {
			destroy(false);
		} else {
			init();
		}
	}
	
	@SuppressLint("NewApi")
	private void init() {
		setClipChildren(false);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			setLayerType(View.LAYER_TYPE_HARDWARE, null);
		}
		
		LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if(isExternalMode){
			layoutInflater.inflate(P.getLayoutId(getContext(), "mview_widget_external"), this);
		}else{
			layoutInflater.inflate(P.getLayoutId(getContext(), "mview_widget"), this);
		}
		
		// Tapping the full-screen parent outside the box either closes the keyboard or starts the
		// fade-out; see onClickListener.
		rlChatRoomParent = (RelativeLayout)findViewById(P.getIdsId(getContext(), "rl_chatroom_parent"));
		rlChatRoomParent.setOnClickListener(onClickListener);
		
		rlContentBox = (RelativeLayout)findViewById(P.getIdsId(getContext(), "rl_content_layout"));
		
		cbEmotion = (CheckBox)findViewById(P.getIdsId(getContext(), "cb_emoticon"));
		cbVoice = (CheckBox)findViewById(P.getIdsId(getContext(), "cb_voice"));
		cbKeyboard = (CheckBox)findViewById(P.getIdsId(getContext(), "cb_keyboard"));
		cbEmotion.setOnCheckedChangeListener(checkedChangeListener);
		cbVoice.setOnCheckedChangeListener(checkedChangeListener);
		cbKeyboard.setOnCheckedChangeListener(checkedChangeListener);
		
		mChatListView = (ListView)findViewById(P.getIdsId(getContext(), "lv_chat_bubble"));
		// With ALWAYS_SCROLL the list jumps to the newest row whenever the adapter's data changes.
		mChatListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		
		llKeyboardLayout = (LinearLayout)findViewById(P.getIdsId(getContext(), "ll_keyboard"));
		etInputMessage = (EditText)findViewById(P.getIdsId(getContext(), "et_message_input"));
		etInputMessage.setOnEditorActionListener(editorActionListener);
		
		llBtnSend = (LinearLayout)findViewById(P.getIdsId(getContext(), "ll_btn_send"));
		llBtnSend.setOnClickListener(onClickListener);
		
		rlEmoticonPlayLayout = (RelativeLayout)findViewById(P.getIdsId(getContext(), "rl_widget_view_emoticon_play_layout"));
		ivEmoticonPlayerView = (ImageView)findViewById(P.getIdsId(getContext(), "iv_widget_view_emoticon_play_view"));

		voiceRecordView = (MessengerVoiceRecordView)findViewById(P.getIdsId(getContext(), "record_view"));
		voiceRecordView.setWidgetMode(true);
		voiceRecordView.setVoiceSendListener(voiceSendListener);
		voiceRecordView.setViewCloseListener(subViewCloseListener);
		
		rlMesseageAlert = (RelativeLayout)findViewById(P.getIdsId(getContext(), "rl_msg_box"));
		tvMsgAlert = (TextView)findViewById(P.getIdsId(getContext(), "tv_widget_msg_alert"));

		emoticonViewPager = (EmoticonViewPager)findViewById(P.getIdsId(getContext(), "emoticonView"));
		emoticonViewPager.setEmoticonListener(emoticonListener);
		emoticonViewPager.setViewCloseListener(subViewCloseListener);
		emoticonViewPager.setAnimation(
				P.getAnimId(getContext(), "slide_left_in_full"),
				P.getAnimId(getContext(), "slide_left_out_full")
			);
		emoticonViewPager.setEnableCategoryView(false);
		
		mEvEmoticon = new EmoticonCategoryView(getContext());
		// Category picks in mEvEmoticon drive the pager through the pager's own checked listener.
		mEvEmoticon.setOnCheckedLisener(emoticonViewPager.getCheckedListener());

		rlWidgetBox = (RelativeLayout)findViewById(P.getIdsId(getContext(), "rl_widget_box"));
		
		// External mode uses a square frame. Example with a 1080 px short side: 10.8 × 77.22 =
		// 833.976, so 833 × 833 px. Otherwise the height is 45.83% of the short side and the width
		// is 1.7454 times that: 494.964 gives 494 px high and 863.91 gives 863 px wide. The
		// voice/alert box is 60 dp taller in both modes.
		float frameHeight = 0, frameWidth = 0, frameVoiceHeight = 0;
		int shortSize = PhoneUtils.getDeviceShortSize(getContext());
		if(isExternalMode){
			frameHeight = (shortSize / 100f) * 77.22f;
			frameWidth = frameHeight;
			frameVoiceHeight = frameHeight + PhoneUtils.getDpToPixel(getContext(), 60);
			emoticonViewPager.setNumColums(4, 12);
			
			tvWidgetTopMyPlatformName = (TextView)findViewById(P.getIdsId(getContext(), "tv_widget_top_name"));
			tvWidgetTopUnReadCount = (TextView)findViewById(P.getIdsId(getContext(), "tv_widget_top_unreadCount"));
			ivWidgetTopMyFace = (ImageView)findViewById(P.getIdsId(getContext(), "iv_widget_top_face"));
			cbWidgetTopMenu = (CheckBox)findViewById(P.getIdsId(getContext(), "cb_widget_top_menu"));
			cbWidgetTopMenu.setOnCheckedChangeListener(checkedChangeListener);
			rlWidgetTopRoomLayout = (RelativeLayout)findViewById(P.getIdsId(getContext(), "rl_room_list_menu"));
			mRoomListView = (ListView)findViewById(P.getIdsId(getContext(), "lv_chat_list"));
			mRoomListView.setOnItemClickListener(this);
		}else{
			frameHeight = (shortSize / 100f) * 45.83f;
			frameWidth = frameHeight * 1.7454f;
			frameVoiceHeight = frameHeight + PhoneUtils.getDpToPixel(getContext(), 60);
			
			ibExtendBtn = (ImageButton)findViewById(P.getIdsId(getContext(), "ib_extend_btn"));
			ibExtendBtn.setOnClickListener(onClickListener);
		}
		
		// The int casts drop the fractions; the frame is centred in the full-screen window.
		mainFrameLayoutParams = new RelativeLayout.LayoutParams( (int)frameWidth, (int)frameHeight);
		mainFrameLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		
		rlWidgetBox.setLayoutParams(mainFrameLayoutParams);
		
		// The message box keeps the frame's width but takes the taller voice height.
		RelativeLayout.LayoutParams voiceBoxFrameLayoutParams = (RelativeLayout.LayoutParams) rlMesseageAlert.getLayoutParams();
		voiceBoxFrameLayoutParams.width = (int)frameWidth;
		voiceBoxFrameLayoutParams.height = (int)frameVoiceHeight;
		rlMesseageAlert.setLayoutParams(voiceBoxFrameLayoutParams);
		
		// The window fills the screen with a translucent format, so empty areas show what lies
		// beneath it. FLAG_NOT_FOCUSABLE is absent, so the window can take focus and key events,
		// which the Back handling in dispatchKeyEventPreIme needs.
		mParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, typeWindownFlag,
				WindowManager.LayoutParams.FLAG_FULLSCREEN
						| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
						| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
				PixelFormat.TRANSLUCENT);

		mParams.gravity = Gravity.LEFT | Gravity.TOP;
		mWindowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		// From here on the view is attached to the window manager; destroy is the path that
		// removes it.
		mWindowManager.addView(this, mParams);
		
		initWindowAnimation();
		
		// In external mode, a true result from the PhoneUtils running check tears the window down
		// at once, with no animation or loading.
		if(isExternalMode && PhoneUtils.isStoveGameRunning(getContext())) {
			destroy(false);
		}else {
			if( !isAniRunning ){	
				isAniRunning = true;
				
				// Without the parent view or the fade-in there is nothing to animate, so the
				// window is destroyed instead of shown.
				if(rlChatRoomParent != null && visibleAni != null){
					rlChatRoomParent.clearAnimation();
					rlChatRoomParent.requestFocus();
					rlChatRoomParent.startAnimation(visibleAni);
				}else{
					destroy(false);
				}
			}

			// Logged once per process for the first show; see the static flags.
			AccountModel account = MessengerSDK.getInstance().getAccountModel(getContext());
			LoggerService.getInstance(getContext()).putLog(account.getMemberNo(),
					account.getMarketGameId(), "150800", "000", sShowLogger);
			sShowLogger = false;
		}
	}

	/**
	 * 내 정보 표시
	 */
	private void displayMyInfo() {
		Logger.i(TAG, "displayMyInfo()");
		String platformName = MessengerSDK.getInstance().getAccountModel(getContext()).getPlatformName();
		String profileUrl = MessengerSDK.getInstance().getAccountModel(getContext()).getProfileUrl();
		Logger.e(TAG, "platformName : " + platformName);
		Logger.e(TAG, "profileUrl : " + profileUrl);
		if (!P.isNull(profileUrl)) {
			Glide.with(getContext()).load(profileUrl).override(200, 200).crossFade(500).into(ivWidgetTopMyFace);
		}
		if (!P.isNull(platformName)) {
			tvWidgetTopMyPlatformName.setText(platformName);
		}
	}
	
	private void positionEmoticonView(){	
		// Removed first because adding a view that already has a parent throws
		// IllegalStateException.
		rlWidgetBox.removeView(mEvEmoticon);
		
		int width = cbEmotion.getWidth();
		int height = cbEmotion.getHeight() * 2;
		int location[] = new int[2];
		cbEmotion.getLocationOnScreen(location);
		
		int rlocation[] = new int[2];
		rlWidgetBox.getLocationOnScreen(rlocation);				

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
		// Margins turn screen coordinates into offsets inside rlWidgetBox. Example: button at
		// (300, 900), box at (100, 400), button 80 px high: leftMargin 200, topMargin 500 + 80 =
		// 580, size width × 160, so the view sits just under the button.
		lp.topMargin = (location[1] - rlocation[1]) + (cbEmotion.getHeight());
		lp.leftMargin = (location[0] - rlocation[0]);
		rlWidgetBox.addView(mEvEmoticon, lp);
	}
	
	/**
	 * 창을 띄우거나 뺄때 애니메이션 효과를 위한 Method
	 */
	private void initWindowAnimation(){
		hiddenAni = AnimationUtils.loadAnimation(getContext(), P.getAnimId(getContext(), "fade_out"));
		hiddenAni.setAnimationListener(animationListener);

		visibleAni = AnimationUtils.loadAnimation(getContext(), P.getAnimId(getContext(), "fade_in"));
		visibleAni.setAnimationListener(animationListener);
	}
	
	/**
	 * Marks this room as the open conversation, marks it read, and rebuilds mGroupMembers from
	 * scratch. A group room listens for member changes, logs in if needed and requests the member
	 * list; loadGroupListener then loads the messages. A single room uses roomId as the peer's
	 * member number, falling back to a bare model, and loads the messages straight away.
	 */
	private void initRoomMemberInfo(){
		RoomManager.getInstance().setCurrentConversationRoomId(roomId);
		RoomManager.getInstance().setCurrentConversationState(RoomState.Open);
		new MessengerLoadTask<Boolean>(getContext(), false){
			@Override
			public Boolean onTask() {
				MessageManager.updateAllMesageReadCount(getContext(), roomId);
				MessengerUnReadCountNotifier.notifyUnReadCount(MessageManager.getAllMessageUnreadCount(getContext()));
				return null;
			}
		}.execute();
		
		mGroupMembers = new ArrayList<RosterModel>();
		if(mRoomType == RoomType.Multi){
			RoomManager.getInstance().inGroupRoom(groupChangeListenr);
			if (!ConnectionManager.getInstance(getContext()).isLogin()) {
				ConnectionManager.getInstance(getContext()).login();
			}
			RoomManager.getInstance().reqGroupRoomMemberList(getContext(), roomId, loadGroupListener, true, rlWidgetBox);
		}else{
			RosterModel rosterModel = RosterManager.getInstance().getRosterModel(roomId);
			if(rosterModel == null){
				rosterModel = new RosterModel();
				rosterModel.setMemberNo(roomId);
			}
			mGroupMembers.add(rosterModel);
			
			new Thread(mMessageLoadRunnable).start();
		}
	}
	
	/**
	 * In external mode the focus-capable flags are set again before the IME opens; the bar and IME
	 * are shown 100 ms later, after the layout update has been posted.
	 */
	private void showKeyboard() {
		if (isExternalMode) {
			mParams.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN
					| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
					| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
			mWindowManager.updateViewLayout(this, mParams);
		}
		postDelayed(new Runnable() {
			@Override
			public void run() {
				showKeyboardRun();
			}
		}, 100);
	}
	
	private void showKeyboardRun() {
		llKeyboardLayout.setVisibility(View.VISIBLE);
		etInputMessage.requestFocus();
		// SHOW_FORCED asks the IME to open even though the focus request came from code rather
		// than a touch.
		immKeyboard.showSoftInput(etInputMessage, InputMethodManager.SHOW_FORCED);
	}
	
	private void hideKeyboardRrun() {
		immKeyboard.hideSoftInputFromWindow(etInputMessage.getWindowToken(), 0);
		etInputMessage.clearFocus();
	}
	
	/**
	 * The input bar is hidden at once, keeping its space. External mode drops
	 * FLAG_LAYOUT_IN_SCREEN, and the IME closes 100 ms later.
	 */
	private void hideKeyboard() {
		Logger.e(TAG, "hideKeyboard()");
		
		llKeyboardLayout.setVisibility(View.INVISIBLE);
		
		if (isExternalMode) {
			mParams.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN
					| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
			mWindowManager.updateViewLayout(this, mParams);
		}
		
		postDelayed(new Runnable() {
			@Override
			public void run() {
				hideKeyboardRrun();
			}
		}, 100);
	}

	
	private void updateRoomMember(){
		// Copied so the background task works on a snapshot that later edits to mGroupMembers
		// cannot change; the adapter refreshes once the task reports back.
		final List<RosterModel> members = new ArrayList<RosterModel>(mGroupMembers);
		new MessengerLoadTask<Boolean>(getContext(), false, new WorkResultListener<Boolean>() {
			@Override
			public void onResult(Boolean object) {
				if (mChatMessageAdapter != null) {
					mChatMessageAdapter.notifyDataSetChanged();
				}
			}
			@Override
			public void onFail(int errorCode, String errorMsg) {}
		}){
			@Override
			public Boolean onTask() {
				RoomManager.getInstance().updateRoomParticipatedMember(getContext(), roomId, members);
				return null;
			}
		}.execute();
	}
	
	private void sendMessage() {
		String message = etInputMessage.getText().toString();
		// Empty input is ignored, and the field is cleared only after the packet was handed to
		// ConnectionManager, so text stays when the account check fails.
		if (message.length() > 0) {
			if (MessengerSDK.getInstance().hasAccountMemberNo(getContext())) {
				ConnectionManager.getInstance(getContext()).sendMessagePacket(
						roomId, message, RoomManager.getInstance().convertUnreadUserList(getContext(), mGroupMembers), mRoomType
					);
				etInputMessage.setText("");
			} else {
				try {
					P.showErrorAlert(getContext(), 860018, "not found account info", MessengerWidgetView.this);
				} catch (Exception e) { e.printStackTrace();}
			}
		}
	}
	
	/**
	 * Resends the packet with the given id, using the current members as the unread list.
	 */
	public void reSendMessage(String packetId) {
		if (MessengerSDK.getInstance().hasAccountMemberNo(getContext())) {
			ConnectionManager.getInstance(getContext()).reSendMessage(packetId,
					RoomManager.getInstance().convertUnreadUserList(getContext(), mGroupMembers));	
		} else {
			try {
				P.showErrorAlert(getContext(), 860018, "not found account info", MessengerWidgetView.this);
			} catch (Exception e) { e.printStackTrace();}
		}
	}
	
	/**
	 * Selects messages in both directions between the account and roomId, or returns null when the
	 * account has no member number. In ORDER BY a true comparison sorts after a false one: failed
	 * sends go last, in-progress sends come just before them, and each group is ordered by date.
	 * Example: a sent message, a sending one and a failed one come out in that order.
	 */
	private synchronized Cursor getMessageCursor(Context context, String roomId){
		Cursor cursor = null;
		String account = MessengerSDK.getInstance().getAccountModel(context).getMemberNo();
		if( !P.isNull(account) ){
			String where = "account=? AND ((msg_from=? AND msg_to = ?)"
			+ " OR (msg_from=? AND msg_to = ?))";
			String[] whereArgs = new String[] {account, roomId, account, account, roomId};
			
			String orderBy = "msg_send_state=" + SendState.Fail.getNumber()
			+ " or msg_send_state=" + SendState.UploadingFail.getNumber()
			+ " ASC, msg_send_state=" + SendState.Sending.getNumber()
			+ " or msg_send_state=" + SendState.UploadingFile.getNumber()
			+ " ASC, msg_date ASC";
			
			cursor = context.getContentResolver().query(
					ProviderManager.getInstance(context).getChatMessageUri(),
					null, where, whereArgs, orderBy);
		}
		return cursor;
	}
	/**
	 * No selection string is given, but the member number is passed as the only argument; how it
	 * is applied is up to the provider for this URI. Being static synchronized, it locks on the
	 * class.
	 */
	private static synchronized Cursor getRoomCursor(Context context){
		String memberNo = MessengerSDK.getInstance().getAccountModel(context).getMemberNo();
		return context.getContentResolver().query(
				ProviderManager.getInstance(context).getChatThreadRosterUri(),
				null, null, new String[] {memberNo}, null);
	}
	/**
	 * Runs before the IME sees the key. On Back release it closes the keyboard if it is up,
	 * otherwise it starts the fade-out; the event is still passed on.
	 */
	@Override
	public boolean dispatchKeyEventPreIme(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if( !immKeyboard.isAcceptingText() && llKeyboardLayout.getVisibility() != View.VISIBLE){
				destroyAni();
			}else{
				cbKeyboard.setChecked(false);
			}
		}
		return super.dispatchKeyEventPreIme(event);
	}
	
	/**
	 * @Summary 대화창 끌때 애니메잉션
	 */
	public void destroyAni(){
		if(!isAniRunning){
			isAniRunning = true;
			clearAnimation();
			if(rlChatRoomParent != null && hiddenAni != null){
				rlChatRoomParent.startAnimation(hiddenAni);
				AccountModel account = MessengerSDK.getInstance().getAccountModel(getContext());
				LoggerService.getInstance(getContext()).putLog(account.getMemberNo(),
						account.getMarketGameId(), "150805", "000", sChatViewLogger);
				sChatViewLogger = false;
			}else{
				destroy(false);
			}
		}
	}
	

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		cbEmotion.setChecked(false);
		cbVoice.setChecked(false);
		cbKeyboard.setChecked(false);
	}
	
	@Override
	public void dispatchWindowVisibilityChanged(int visibility) {
		// In normal mode, becoming visible restores the window flags, reopens the room and marks
		// it read. Becoming hidden makes the window non-focusable, stops voice playback and pauses
		// the room. External mode stops playback on every change and sets Open or Pause from the
		// visibility.
		if(!isExternalMode){
			if (visibility == View.VISIBLE) {
				refreshWindowParams();
				RoomManager.getInstance().setCurrentConversationState(RoomState.Open);
				new MessengerLoadTask<Boolean>(getContext(), false){
					@Override
					public Boolean onTask() {
						MessageManager.updateAllMesageReadCount(getContext(), roomId);
						MessengerUnReadCountNotifier.notifyUnReadCount(MessageManager.getAllMessageUnreadCount(getContext()));
						return null;
					}
				}.execute();
			} else {
				try{
					mParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
					mWindowManager.updateViewLayout(this, mParams);
				}catch(Exception e){ e.printStackTrace(); }
				VoicePlayManager.getInstance().stopVoiceTalk();
				RoomManager.getInstance().setCurrentConversationState(RoomState.Pause);
			}
		}else{
			try{
				VoicePlayManager.getInstance().stopVoiceTalk();
				RoomManager.getInstance().setCurrentConversationState(visibility == View.VISIBLE ? RoomState.Open : RoomState.Pause);
			}catch(Exception e){ e.printStackTrace(); }
		}
		
		super.dispatchWindowVisibilityChanged(visibility);
	}

	/**
	 * Sets FLAG_NOT_FOCUSABLE first, then 500 ms later puts back the flags without it, so the
	 * window can take focus again; FLAG_HARDWARE_ACCELERATED is added from Honeycomb on.
	 */
	public void refreshWindowParams(){
		mParams.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		mWindowManager.updateViewLayout(this, mParams);
		postDelayed(new Runnable() {
			@Override
			public void run() {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					mParams.flags = WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
				} else {
					mParams.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN
							| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
							| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
				}
				mWindowManager.updateViewLayout(MessengerWidgetView.this, mParams);
			}
		}, 500);
	}
	
	/**
	 * 
	 * @param serviceCall 
	 * 서비스에서 호출된 경우 true (서비스 재시작 요청을 하지 않음)
	 */
	public void destroy(boolean serviceCall){
		Logger.e(TAG, "destroy() - " + serviceCall);
		VoicePlayManager.getInstance().stopVoiceTalk();
		
		MessengerUnReadCountNotifier.removeUnReadObserver(changeUnReadCountObserver);
		RoomManager.getInstance().leaveGroupRoom(getContext(), roomId);
		RoomManager.getInstance().setCurrentConversationState(RoomState.Close);
		
		if(isExternalMode && !serviceCall){
			Intent intent = new Intent(getContext(), MessengerService.class);
			intent.putExtra(MessengerService.EXTRA_ACTIVE_STATE, ActiveState.Pause.getNumber());
			getContext().startService(intent);
		}
		
		// Any exception in this block skips the remaining cleanup steps, but the close handling
		// below still runs.
		try{
			if(mChatMessageAdapter != null){
				mChatMessageAdapter.getCursor().close();
			}
			if(mRoomAdapter != null){
				mRoomAdapter.getCursor().close();
			}
			P.recursiveRecycle(this);
			if(mWindowManager != null){
				mWindowManager.removeView(this);
			}
			removeAllViews();
			detachAllViewsFromParent();
		}catch(Exception e){ e.printStackTrace(); }

		// After an extend, the full room window opens. Its close is reported to viewCloseListener
		// as this view, and its back opens the main view with the same listener.
		if (isExtend) {
			MessengerSDK.getInstance().openMessengerRoomWindow(getContext(), roomId, mRoomType, OpenRoomType.WidgetCall, new ViewCloseListener() {
				@Override
				public void onClose(View view) {
					if (viewCloseListener != null) {
						viewCloseListener.onClose(MessengerWidgetView.this);
					}
				}

				@Override
				public void onBack(View view) {
					new MessengerMainView(getContext(), OpenRoomType.WidgetCall, viewCloseListener);
				}
			});
		}else if(viewCloseListener != null){
			viewCloseListener.onClose(MessengerWidgetView.this);
		}
	}
	
	/**
	 * Only external mode switches rooms in place: it reloads members and messages and refreshes
	 * the room list. Unchecking the top menu then hides the list through checkedChangeListener.
	 */
	public void changeRoom(String roomId, RoomType roomType){
		if(isExternalMode){
			this.roomId = roomId;
			mRoomType = roomType;
			
			initRoomMemberInfo();

			new Thread(mRoomLoadRunnable).start();
			cbWidgetTopMenu.setChecked(false);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
		// Reads room_id and thread_type from the clicked row of the room cursor.
		Cursor cursor = (Cursor)parent.getItemAtPosition(position);
		final String roomId = cursor.getString(cursor.getColumnIndexOrThrow("room_id"));
		final RoomType chatType = RoomType.get(cursor.getInt(cursor.getColumnIndexOrThrow("thread_type")));

		// A single room whose peer is not a known friend is resolved with a member search first.
		// In every branch the root view's type decides the action; inside this window the root is
		// this view, so changeRoom runs.
		if (chatType == RoomType.Single) {
			RosterModel rosterModel = RosterManager.getInstance().getRosterModel(roomId);
			if (rosterModel != null  && rosterModel.isFriend(MessengerSDK.getInstance().getAccountModel(getContext()).getMemberNo())) {
				if(view.getRootView() instanceof MessengerMainView ){
					((MessengerMainView)view.getRootView()).openChatRoom(roomId, chatType, OpenRoomType.DefaultRoom, null);
				}else if(view.getRootView() instanceof MessengerWidgetView ){
					((MessengerWidgetView)view.getRootView()).changeRoom(roomId, chatType);
				}
			} else {
				RosterManager.getInstance().searchMember(getContext(),
						roomId, new WorkResultListener<RosterModel>() {
							@Override
							public void onResult(RosterModel object) {
								if(view.getRootView() instanceof MessengerMainView ){
									((MessengerMainView)view.getRootView()).openChatRoom(roomId, chatType, OpenRoomType.DefaultRoom, null);
								}else if(view.getRootView() instanceof MessengerWidgetView ){
									((MessengerWidgetView)view.getRootView()).changeRoom(roomId, chatType);
								}
							}
							@Override
							public void onFail(int errorCode, String errorMsg) {
								try{
									P.showErrorAlert(getContext(), errorCode, errorMsg, view.getRootView());
								}catch(Exception e){ e.printStackTrace(); }
							}
					}, true, (ViewGroup)view.getRootView());
			}
			
		} else {
			if(view.getRootView() instanceof MessengerMainView ){
				((MessengerMainView)view.getRootView()).openChatRoom(roomId, chatType, OpenRoomType.DefaultRoom, null);
			}else if(view.getRootView() instanceof MessengerWidgetView ){
				((MessengerWidgetView)view.getRootView()).changeRoom(roomId, chatType);
			}
		}
	}
	
} //End - Class
