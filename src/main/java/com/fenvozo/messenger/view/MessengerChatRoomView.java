/*
 * Shows one chat room as a floating panel that adds itself to the WindowManager as a full-screen
 * translucent window and removes itself when its closing animation ends. The constructor registers
 * the view with RoomManager as the current conversation, then init inflates the layout, wires the
 * controls, starts the opening animation and loads messages through an AsyncQueryHandler. When the
 * opening animation ends, uiHandler refreshes the member display, marks the room's messages read
 * and, if needed, fetches the member list. Input, scrolling, room and membership callbacks all
 * update the shared mRoomId, mRoomType, mGroupMembers and isUnwatchedMessage. Closing always goes
 * through destroyAni, whose animation end posts destroy.
 */
package com.fenvozo.messenger.view;

import android.content.AsyncQueryHandler;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.fenvozo.messenger.Define;
import com.fenvozo.messenger.database.ProviderManager;
import com.fenvozo.messenger.listener.AlertListener;
import com.fenvozo.messenger.listener.AnimationStatusListener;
import com.fenvozo.messenger.listener.EmoticonListener;
import com.fenvozo.messenger.listener.GroupChangeListener;
import com.fenvozo.messenger.listener.RoomMessageListener;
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
import com.fenvozo.messenger.model.MegaMessage;
import com.fenvozo.messenger.model.RosterModel;
import com.fenvozo.messenger.notifier.MessengerUnReadCountNotifier;
import com.fenvozo.messenger.sdk.MessengerSDK;
import com.fenvozo.messenger.state.OpenRoomType;
import com.fenvozo.messenger.state.RoomState;
import com.fenvozo.messenger.state.RoomType;
import com.fenvozo.messenger.state.SendState;
import com.fenvozo.messenger.ui.adapter.MessageAdapter;
import com.fenvozo.messenger.util.Logger;
import com.fenvozo.messenger.util.LoggerService;
import com.fenvozo.messenger.util.P;
import com.fenvozo.messenger.util.PhoneUtils;
import com.fenvozo.messenger.view.custom.EmoticonViewPager;
import com.fenvozo.messenger.view.custom.GifDrawableImageViewTarget;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MessengerChatRoomView extends RelativeLayout {

    private static final String TAG = "MessengerChatRoomView";
    /**
     * Shared by every instance: init writes its log entry with this flag and then clears it, so
     * only the first room view built in the process logs with it set to true.
     */
    private static boolean sShowLogger = true;

    /**
     * Message codes handled by uiHandler; the values only need to differ from each other.
     */
    private static final int MSG_WHAT_NOTIFY_CHANGE_MEMBER = 0x0201;
    private static final int MSG_WHAT_CHECK_UNKNOWN_MEMBER = 0x0203;
    private static final int MSG_WHAT_START_ANIMATION_END = 0x0205;
    private static final int MSG_WHAT_UI_LAYOUT_CHANGE = 0x0305;
    private static final int MSG_WHAT_UI_CHECK_CHANGE = 0x0306;

    /**
     * Token passed to startQuery by queryMessage; QueryHandler.onQueryComplete acts only on
     * results that carry this token.
     */
    private static final int TOKEN_CHAT = 1024;

    /**
     * Window parameters used to add this view to the WindowManager; refreshWindowParams and
     * dispatchWindowVisibilityChanged later overwrite their flags and push them back with
     * updateViewLayout.
     */
    private WindowManager.LayoutParams mParams;
    private WindowManager mWindowManager;

    private RelativeLayout.LayoutParams mainFrameLayoutParams;

    private RelativeLayout rlMainFrame;
    private RelativeLayout rlTitleLeftBtn;
    private RelativeLayout rlRightClose;
    private RelativeLayout rlTitleBtn;
    private LinearLayout llBtnSend;

    private CheckBox cbVoice;
    private CheckBox cbEmotion;

    private EditText etInputMessage;
    private TextView tvTitle;
    private TextView tvParticipantCount;

    private PullToRefreshListView mChatListView;
    private MessengerRoomUnWatchedView roomUnWatchedView;
    private MessengerVoiceRecordView voiceRecordView;
    private EmoticonViewPager emoticonViewPager;
    private RelativeLayout rlEmoticonPlayLayout;
    private ImageView ivEmoticonPlayView;

    private MessengerChatRoomSettingView roomSettingPage;
    private MessengerInviteRoomView inviteRoomPage;
    private MessengerUnknownMemberView unknownMemberView;
    private MessengerAlert messengerAlert;

    private String roomSubject;

    private Animation closeAni;
    private Animation openAni;
    /**
     * Guards the open and close animations: set before either starts and cleared in
     * onAnimationEnd. destroyAni and the delayed open runnable do nothing while it is true.
     */
    private boolean isAniRunning = false;
    /**
     * HomeMode hides the close button in init. Only DefaultRoom together with a Single room
     * triggers the unknown-member check after the opening animation.
     */
    private OpenRoomType openType = OpenRoomType.DefaultRoom;
    /**
     * True while the list is not scrolled to its last row; roomMessageListener then shows the
     * unwatched-message banner instead of letting the list scroll.
     */
    private boolean isUnwatchedMessage = false;
    /**
     * Set when the window stops being visible. While set, configuration changes skip layoutChange;
     * refreshWindowParams clears it and schedules a relayout.
     */
    private boolean isPauseView = false;

    private QueryHandler mQueryHandler;
    private MessageAdapter mChatMessageAdapter;

    private RoomType mRoomType;
    private String mRoomId;
    /**
     * Participants of the room. A Single room holds only the peer, which init adds. Every send
     * passes this list to convertUnreadUserList. The constructor keeps the caller's list object
     * instead of copying it, and loadGroupMemberListener may replace the list entirely.
     */
    private List<RosterModel> mGroupMembers = new ArrayList<RosterModel>();

    private AnimationStatusListener mAnimationStatusListener;

    /**
     * Field initializers run after super(context), so getContext() already returns the context
     * here.
     */
    private InputMethodManager immKeyboard = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

    private ViewCloseListener viewCloseListener;

    /**
     * mRoomType is assigned before initNotificationInfo because that method registers the group
     * listener only for Multi rooms. Any exception thrown by init is caught, and the view is left
     * with its children removed instead of the error reaching the caller.
     */
    public MessengerChatRoomView(Context context, String roomId, RoomType roomType, OpenRoomType openType, ArrayList<RosterModel> memberList, ViewCloseListener viewCloseListener) {
        super(context);
        if (memberList != null) {
            mGroupMembers = memberList;
        }
        mRoomId = roomId;
        this.openType = openType;
        Logger.e(TAG, "roomId : " + mRoomId + "/ roomType : " + roomType);
        mRoomType = roomType;

        this.viewCloseListener = viewCloseListener;
        initNotificationInfo(mRoomId);
        try {
            init();
        } catch (Exception e) {
            removeAllViews();
        }
    }

    public MessengerChatRoomView(Context context, String roomId, RoomType roomType, OpenRoomType openType, ArrayList<RosterModel> memberList, ViewCloseListener viewCloseListener,
                                 AnimationStatusListener animationStatusListener) {
        // The open animation starts from a runnable posted in init, so this listener is set before
        // onAnimationEnd can read it.
        this(context, roomId, roomType, openType, memberList, viewCloseListener);
        mAnimationStatusListener = animationStatusListener;
    }

    /**
     * Switches this view to another group room in place. The member list is emptied and then
     * refilled by loadGroupMemberListener. The room type is set to Multi before
     * initNotificationInfo so the group listener is registered, and the message adapter shows
     * the rows as a group's.
     */
    private void reOpenGroupRoom(String roomId) {
        Logger.e(TAG, "reOpenGroupRoom : " + roomId);
        mGroupMembers.clear();
        mRoomId = roomId;
        mRoomType = RoomType.Multi;
        mChatMessageAdapter.setGroup(true);
        tvParticipantCount.setVisibility(View.VISIBLE);
        initNotificationInfo(roomId);
        roomSettingPage.setRoomId(roomId);
        tvTitle.setText(P.getString(getContext(), "chattingroom_ui_label_pagetitle"));
        // The result goes to loadGroupMemberListener, which refills mGroupMembers and, if the
        // account is a member, re-queries messages for the new mRoomId.
        RoomManager.getInstance().reqGroupRoomMemberList(getContext(), roomId, loadGroupMemberListener, true, this);
    }

    /**
     * Makes this view the target of RoomManager's notifications for roomId. mRoomType must already
     * be set, because the group change listener is registered only for Multi rooms.
     */
    private void initNotificationInfo(String roomId) {
        RoomManager.getInstance().setCurrentConversationRoomId(roomId);
        RoomManager.getInstance().setRoomMessengerListener(roomMessageListener);
        if (mRoomType == RoomType.Multi) {
            RoomManager.getInstance().inGroupRoom(groupChangeListenr);
        }
        RoomManager.getInstance().setCurrentConversationState(RoomState.Open);
    }

    private AbsListView.OnScrollListener chatScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            switch (scrollState) {
                case SCROLL_STATE_TOUCH_SCROLL:
                    // The keyboard is hidden as soon as the user starts dragging the list; idle
                    // and fling states change nothing.
                    hideKeyboard();
                    break;
                case SCROLL_STATE_IDLE:
                case SCROLL_STATE_FLING:
                    break;
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Number of rows above the last full screen. For example, with 50 rows and 10 visible
            // this is 40: a first visible row of 40 means the bottom is shown and auto-scroll is
            // on, while 35 turns auto-scroll off so new rows don't pull the list down.
            int currentCount = totalItemCount - visibleItemCount;

            if (firstVisibleItem >= currentCount) {
                isUnwatchedMessage = false;
                mChatListView.getRefreshableView().setTranscriptMode(
                        ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
            } else {
                isUnwatchedMessage = true;
                mChatListView.getRefreshableView().setTranscriptMode(
                        ListView.TRANSCRIPT_MODE_DISABLED);
            }
        }
    };

    private View.OnFocusChangeListener inputEditFocusChangeListener = new OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Gaining focus unchecks both panel checkboxes, which closes their panels through
            // checkedChangeListener. The delayed check 500 ms later hides any panel still visible
            // whose checkbox is off.
            if (hasFocus) {
                uiHandler.sendEmptyMessageDelayed(MSG_WHAT_UI_CHECK_CHANGE, 500);
                if (cbEmotion.isChecked()) {
                    cbEmotion.setChecked(false);
                }
                if (cbVoice.isChecked()) {
                    cbVoice.setChecked(false);
                }
            } else {
                // Losing focus closes the soft keyboard if it is still taking text.
                if (immKeyboard.isAcceptingText()) {
                    hideKeyboard();
                }
            }
        }
    };

    /**
     * When a panel closes itself, its checkbox is unchecked so the checkbox state keeps matching
     * the panel state.
     */
    private ViewCloseListener subViewCloseListener = new ViewCloseListener() {

        @Override
        public void onClose(View view) {
            if (view == voiceRecordView) {
                if (cbVoice.isChecked()) {
                    cbVoice.setChecked(false);
                }
            } else if (view == emoticonViewPager) {
                if (cbEmotion.isChecked()) {
                    cbEmotion.setChecked(false);
                }
            }
        }

        @Override
        public void onBack(View view) {

        }
    };

    private EmoticonListener emoticonListener = new EmoticonListener() {

        @Override
        public void playEmoticon(EmoticonItem emoticonItem) {
            if (emoticonItem != null) {
                rlEmoticonPlayLayout.setVisibility(View.VISIBLE);

                // A path that exists as a file, or that points into the app's assets (which
                // File.exists does not see), is loaded directly. Anything else is fetched from the
                // item's URL.
                String path = emoticonItem.getEmoticonPath();
                File emoticon = new File(emoticonItem.getEmoticonPath());
                if (emoticon.exists() || path.contains("android_asset")) {
                    Glide.with(getContext()).load(path).into(new GifDrawableImageViewTarget(ivEmoticonPlayView));
                } else {
                    Glide.with(getContext()).load(emoticonItem.getEmoticonUrl()).into(new GifDrawableImageViewTarget(ivEmoticonPlayView));
                }
            }
        }

        @Override
        public void onItemSelected(EmoticonItem emoticonItem) {
            if (emoticonItem != null) {
                updateOnOffState();
                enableAlwaysScrollMode();
                if (MessengerSDK.getInstance().hasAccountMemberNo(getContext())) {
                    ConnectionManager.getInstance(getContext()).sendEmoticonPacket(mRoomId, emoticonItem,
                            RoomManager.getInstance().convertUnreadUserList(
                                    getContext(), mGroupMembers), mRoomType);
                } else {
                    try {
                        P.showErrorAlert(getContext(), 860018, "not found account info", MessengerChatRoomView.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (emoticonViewPager != null) {
                            emoticonViewPager.hide();
                        }
                    }
                }, 500);
            }
        }
    };

    /**
     * One listener serves both window animations; it tells them apart by comparing identity with
     * openAni and closeAni.
     */
    private Animation.AnimationListener animationListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
            if (animation == openAni) {
                rlMainFrame.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            isAniRunning = false;

            clearAnimation();
            if (animation == closeAni) {
                // destroy is posted, not called directly, so the view and its window are torn down
                // only after this animation callback has returned.
                post(new Runnable() {
                    @Override
                    public void run() {
                        destroy();
                    }
                });
            } else if (animation == openAni) {
                if (mAnimationStatusListener != null) {
                    mAnimationStatusListener.onAnimationEnd();
                }
                // Only the end of the opening animation starts member loading and the read-count
                // update through uiHandler.
                uiHandler.sendEmptyMessage(MSG_WHAT_START_ANIMATION_END);
                if (mRoomType == RoomType.Single && openType == OpenRoomType.DefaultRoom) {
                    uiHandler.sendEmptyMessage(MSG_WHAT_CHECK_UNKNOWN_MEMBER);
                }
            }
        }
    };

    private OnClickListener onClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v == rlTitleLeftBtn) {
                onBack();
            } else if (v == llBtnSend) {
                sendMessage();
            } else if (v == rlRightClose) {
                destroyAni(false);
            } else if (v == rlTitleBtn) {
                if (!roomSettingPage.isShow()) {
                    roomSettingPage.show();
                }
            } else if (v == MessengerChatRoomView.this) {
                if (immKeyboard.isAcceptingText()) {
                    hideKeyboard();
                }
            }
        }
    };

    private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // While either panel is open the cursor is hidden, sending is disabled and the
            // unwatched banner is dismissed. When both are closed, typing is restored and the
            // input takes focus.
            if (cbEmotion.isChecked() || cbVoice.isChecked()) {
                etInputMessage.setCursorVisible(false);
                llBtnSend.setEnabled(false);
                if (roomUnWatchedView.isShow()) {
                    roomUnWatchedView.hide();
                }
            } else {
                etInputMessage.setCursorVisible(true);
                etInputMessage.requestFocus();
                llBtnSend.setEnabled(true);
            }

            if (buttonView == cbEmotion) {
                // Both checkboxes are disabled for 500 ms to stop rapid toggling while a panel
                // animates. Unchecking the other box runs this listener again for that box:
                // checking emoticons while voice is on shows the emoticon pager, then the nested
                // call hides the voice panel, and sending stays disabled because cbEmotion is
                // checked.
                cbEmotion.setEnabled(false);
                cbVoice.setEnabled(false);

                if (isChecked) {
                    emoticonViewPager.show();
                    cbVoice.setChecked(false);
                } else {
                    if (emoticonViewPager.isShow()) {
                        emoticonViewPager.hide();
                    }
                }
                postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        cbEmotion.setEnabled(true);
                        cbVoice.setEnabled(true);
                    }
                }, 500);
            } else if (buttonView == cbVoice) {
                cbEmotion.setEnabled(false);
                cbVoice.setEnabled(false);

                if (isChecked) {
                    voiceRecordView.show();
                    cbEmotion.setChecked(false);
                } else {
                    if (voiceRecordView.isShow()) {
                        voiceRecordView.hide();
                    }
                }
                postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        cbEmotion.setEnabled(true);
                        cbVoice.setEnabled(true);
                    }
                }, 500);
            }
            // When a panel opens, the keyboard is closed 300 ms later if it was up.
            if (isChecked) {
                if (immKeyboard.isAcceptingText()) {
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            hideKeyboard();
                        }
                    }, 300);
                }
            }
        }
    };

    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Only the send action sends, but returning true for every action also stops the IME
            // from applying its own default handling.
            switch (actionId) {
                case EditorInfo.IME_ACTION_SEND:
                    sendMessage();
                    break;
            }

            return true;
        }
    };

    private GroupChangeListener groupChangeListenr = new GroupChangeListener() {

        @Override
        public void onRemoveUsers(ArrayList<RosterModel> removeUsers) {
            // For each removed user, only the first matching member is removed. The inner loop
            // breaks right after removing, so the iteration never continues over the changed list.
            for (RosterModel outUser : removeUsers) {
                for (RosterModel member : mGroupMembers) {
                    if (outUser.getMemberNo().equals(member.getMemberNo())) {
                        mGroupMembers.remove(member);
                        break;
                    }
                }
            }
            // A copy of the member list is saved off the UI thread. The UI refresh goes through
            // uiHandler, so it runs on the thread that built this view.
            final List<RosterModel> members = new ArrayList<RosterModel>(mGroupMembers);
            new MessengerLoadTask<Boolean>(getContext(), false) {

                @Override
                public Boolean onTask() {
                    RoomManager.getInstance().updateRoomParticipatedMember(
                            getContext(), mRoomId, members);
                    uiHandler.sendEmptyMessage(MSG_WHAT_NOTIFY_CHANGE_MEMBER);
                    return null;
                }
            }.execute();
        }

        @Override
        public void onAddUsers(ArrayList<RosterModel> addUsers) {
            for (RosterModel member : addUsers) {
                // A user who is unknown to the roster, or not a friend of the current account,
                // gets a placeholder whose display name is the member number. searchMember is
                // started to look the user up, with no result listener.
                RosterModel addRosterModel = RosterManager.getInstance().getRosterModel(member.getMemberNo());
                if (addRosterModel == null || !addRosterModel.isFriend(MessengerSDK.getInstance().getAccountModel(getContext()).getMemberNo())) {
                    addRosterModel = new RosterModel();
                    addRosterModel.setMemberNo(member.getMemberNo());
                    addRosterModel.setDisplayName(member.getMemberNo());

                    RosterManager.getInstance().searchMember(getContext(), member.getMemberNo(), null, false, null);
                }
                mGroupMembers.add(addRosterModel);
            }
            final List<RosterModel> members = new ArrayList<RosterModel>(mGroupMembers);
            new MessengerLoadTask<Boolean>(getContext(), false) {

                @Override
                public Boolean onTask() {
                    RoomManager.getInstance().updateRoomParticipatedMember(
                            getContext(), mRoomId, members);
                    uiHandler.sendEmptyMessage(MSG_WHAT_NOTIFY_CHANGE_MEMBER);
                    return null;
                }
            }.execute();
        }
    };

    /**
     * The Handler is created while fields are initialized, so it runs on the thread that
     * constructs the view. The callback returns false, so Handler.handleMessage is still called
     * after each message.
     */
    private Handler uiHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_WHAT_START_ANIMATION_END:
                    // Refreshes the member display and marks the room's messages read in a
                    // background task. The member list is requested only when empty; a Single room
                    // already holds the peer added in init.
                    uiHandler.sendEmptyMessage(MSG_WHAT_NOTIFY_CHANGE_MEMBER);
                    initEmotionViewPager();

                    new MessengerLoadTask<Boolean>(getContext(), false) {

                        @Override
                        public Boolean onTask() {
                            MessageManager
                                    .updateAllMesageReadCount(getContext(), mRoomId);
                            MessengerUnReadCountNotifier.notifyUnReadCount(MessageManager.getAllMessageUnreadCount(getContext()));
                            return null;
                        }
                    }.execute();
                    roomSettingPage.setRoomId(mRoomId);
                    if (mGroupMembers.size() == 0) {
                        RoomManager.getInstance().reqGroupRoomMemberList(getContext(), mRoomId, loadGroupMemberListener, true, MessengerChatRoomView.this);
                    }
                    break;
                case MSG_WHAT_NOTIFY_CHANGE_MEMBER:
                    if (mChatMessageAdapter != null) {
                        mChatMessageAdapter.notifyDataSetChanged();
                    }
                    roomSettingPage.reLoadMemberList();
                    // The participant label shows the size of mGroupMembers, for example 4 after
                    // one user joins a room of 3.
                    tvParticipantCount.setText(String.valueOf(mGroupMembers.size()));
                    break;
                case MSG_WHAT_CHECK_UNKNOWN_MEMBER:
                    // For a Single room, mRoomId is also the peer's member number, as in init. The
                    // unknown-member view appears when that peer is not a friend of the current
                    // account.
                    if (mRoomType == RoomType.Single) {
                        if (!RosterManager.getInstance().isCurrentAccountFriend(MessengerSDK.getInstance().getAccountModel(getContext()).getMemberNo(), mRoomId)) {
                            unknownMemberView.show(mRoomId);
                        }
                    }
                    break;
                case MSG_WHAT_UI_LAYOUT_CHANGE:
                    // Re-applies the size for the current orientation, which configuration changes
                    // skipped while the view was paused.
                    layoutChange(getContext().getResources().getConfiguration().orientation);
                    break;
                case MSG_WHAT_UI_CHECK_CHANGE:
                    // Hides any panel that is still visible although its checkbox is off.
                    if (!cbEmotion.isChecked()) {
                        if (emoticonViewPager.getVisibility() == View.VISIBLE) {
                            emoticonViewPager.hide();
                        }
                    }
                    if (!cbVoice.isChecked()) {
                        if (voiceRecordView.getVisibility() == View.VISIBLE) {
                            voiceRecordView.hide();
                        }
                    }
                    break;
            }
            return false;
        }
    });

    private MessengerInviteRoomView.RoomInviteListener roomInviteListener = new MessengerInviteRoomView.RoomInviteListener() {

        @Override
        public void onFail() {

        }

        @Override
        public void createRoom(RoomType roomType, String roomId, ArrayList<RosterModel> memberList) {
            Logger.e(TAG, "createRoom()");
            if (roomSettingPage.isShow()) {
                roomSettingPage.hide(false);
            }
            reOpenGroupRoom(roomId);
        }

        // Adds the invited members to the current list and refreshes the count and rows.
        @Override
        public void addRoom(RoomType roomType, String roomId, ArrayList<RosterModel> memberList) {
            if (roomSettingPage.isShow()) {
                roomSettingPage.hide(false);
            }
            mGroupMembers.addAll(memberList);
            uiHandler.sendEmptyMessage(MSG_WHAT_NOTIFY_CHANGE_MEMBER);
        }
    };

    private WorkResultListener<List<RosterModel>> loadGroupMemberListener = new WorkResultListener<List<RosterModel>>() {

        @Override
        public void onResult(List<RosterModel> loadGroupMemberList) {
            if (loadGroupMemberList != null) {
                mGroupMembers = loadGroupMemberList;
                Logger.e(TAG, "grupMemebers Count : " + mGroupMembers.size());
                boolean hasMe = false;
                for (RosterModel rosterModel : loadGroupMemberList) {
                    if (rosterModel.getMemberNo().equals(MessengerSDK.getInstance().getAccountModel(getContext()).getMemberNo())) {
                        hasMe = true;
                        break;
                    }
                }

                if (!hasMe) {
                    MessengerAlert messengerAlert = new MessengerAlert(getContext());
                    messengerAlert.setGoneNegativeBtn();
                    messengerAlert.setGoneCloseBtn();
                    messengerAlert.setDesc(P.getString(getContext(), "chattinglist_ui_alert_noexist"));
                    messengerAlert.setAlertListener(new AlertListener() {

                        @Override
                        public void onPositive() {
                            exitGroupChat();
                        }

                        @Override
                        public void onNegative() {

                        }
                    });
                    messengerAlert.show();
                } else {
                    uiHandler.sendEmptyMessage(MSG_WHAT_NOTIFY_CHANGE_MEMBER);
                    queryMessage();
                }
            }
        }

        @Override
        public void onFail(int errorCode, String errorMsg) {
            P.showErrorBackModeAlert(getContext(), errorCode, errorMsg, MessengerChatRoomView.this, new AlertListener() {

                @Override
                public void onPositive() {
                    onBack();
                }

                @Override
                public void onNegative() {

                }
            });
        }

    };

    /**
     * The input hint is the plain typing hint when logged in. When logged out, two dots are
     * appended to the same text as a visible cue.
     */
    private void updateOnOffState() {
        if (ConnectionManager.getInstance(getContext()).isLogin()) {
            etInputMessage.setHint(P.getStringId(getContext(), "chattingroom_ui_input_typinginfo"));
        } else {
            etInputMessage.setHint(P.getString(getContext(), "chattingroom_ui_input_typinginfo") + "..");
        }
    }

    private MessengerVoiceRecordView.VoiceSendListener voiceSendListener = new MessengerVoiceRecordView.VoiceSendListener() {

        // Sends the file VoiceRecordManager last recorded, after forcing the list to follow new
        // rows.
        @Override
        public void sendVoice() {
            updateOnOffState();
            enableAlwaysScrollMode();
            sendVoiceMessage(VoiceRecordManager.getInstance().getFileName());
        }

        @Override
        public void msgAlert(String msg, int visiblity) {
        }
    };

    private RoomMessageListener roomMessageListener = new RoomMessageListener() {

        @Override
        public void onNoti(MegaMessage message) {
            if (isUnwatchedMessage && !cbEmotion.isChecked() && !cbVoice.isChecked()) {
                roomUnWatchedView.show(message);
            }
        }
    };

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Multi-touch gestures are kept away from the children.
        if (ev.getPointerCount() > 1) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public void buildDrawingCache() {
        super.buildDrawingCache();
    }

    private void init() {
        // On API 14 and later the view renders into a hardware layer; drawing caches are kept for
        // all children and for animations, at low quality.
        setClipChildren(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            this.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
        setDrawingCacheEnabled(true);
        setPersistentDrawingCache(PERSISTENT_ALL_CACHES);
        setAnimationCacheEnabled(true);
        setDrawingCacheQuality(DRAWING_CACHE_QUALITY_LOW);
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated with this view as its parent, so every findViewById below
        // searches the inflated tree.
        layoutInflater.inflate(P.getLayoutId(getContext(),
                "mview_chat_room"), this);

        rlMainFrame = (RelativeLayout) findViewById(P.getIdsId(getContext(), "rl_main_frame"));

        rlTitleLeftBtn = (RelativeLayout) findViewById(P.getIdsId(getContext(), "rl_title_left_btn"));
        rlTitleLeftBtn.setOnClickListener(onClickListener);

        etInputMessage = (EditText) findViewById(P.getIdsId(getContext(), "et_message"));
        etInputMessage.setOnEditorActionListener(editorActionListener);
        etInputMessage.setOnFocusChangeListener(inputEditFocusChangeListener);

        tvTitle = (TextView) findViewById(P.getIdsId(getContext(), "tv_title"));
        tvParticipantCount = (TextView) findViewById(P.getIdsId(getContext(), "tv_participant_count"));

        cbVoice = (CheckBox) findViewById(P.getIdsId(getContext(), "ib_voice"));
        cbVoice.setOnCheckedChangeListener(checkedChangeListener);

        cbEmotion = (CheckBox) findViewById(P.getIdsId(getContext(), "ib_emoticon"));
        cbEmotion.setOnCheckedChangeListener(checkedChangeListener);

        rlEmoticonPlayLayout = (RelativeLayout) findViewById(P.getIdsId(getContext(), "rl_room_emoticon_play_layout"));
        ivEmoticonPlayView = (ImageView) findViewById(P.getIdsId(getContext(), "iv_room_emoticon_play_view"));

        voiceRecordView = (MessengerVoiceRecordView) findViewById(P.getIdsId(
                getContext(), "record_view"));
        voiceRecordView.setVoiceSendListener(voiceSendListener);
        voiceRecordView.setViewCloseListener(subViewCloseListener);

        emoticonViewPager = (EmoticonViewPager) findViewById(P.getIdsId(getContext(), "emoticon_view"));
        emoticonViewPager.setEmoticonListener(emoticonListener);
        emoticonViewPager.setBackgroundColor(P.getColor(getContext(), "messenger_room_emoticon_pager_back"));
        emoticonViewPager.setAnimation(P.getAnimId(getContext(), "layout_up_animation"), P.getAnimId(getContext(), "layout_down_animation"));
        emoticonViewPager.setViewCloseListener(subViewCloseListener);
        emoticonViewPager.setColumnCount(5, 5);

        roomUnWatchedView = (MessengerRoomUnWatchedView) findViewById(P.getIdsId(getContext(), "un_watched_view"));
        unknownMemberView = (MessengerUnknownMemberView) findViewById(P.getIdsId(getContext(), "unknown_member_view"));

        rlTitleBtn = (RelativeLayout) findViewById(P.getIdsId(getContext(), "rl_title_text_layout"));
        rlTitleBtn.setOnClickListener(onClickListener);

        roomSettingPage = (MessengerChatRoomSettingView) findViewById(P.getIdsId(getContext(), "msg_room_set_view"));
        inviteRoomPage = (MessengerInviteRoomView) findViewById(P.getIdsId(getContext(), "msg_room_invite_view"));

        rlRightClose = (RelativeLayout) findViewById(P.getIdsId(getContext(), "rl_title_right_close"));
        rlRightClose.setOnClickListener(onClickListener);
        if (openType == OpenRoomType.HomeMode) {
            rlRightClose.setVisibility(View.GONE);
        }

        llBtnSend = (LinearLayout) findViewById(P.getIdsId(getContext(), "btn_send"));
        llBtnSend.setOnClickListener(onClickListener);

        mChatListView = (PullToRefreshListView) findViewById(P.getIdsId(getContext(), "lv_chat_bubble"));
        // Pull-to-refresh is switched off; the widget only hosts the message ListView.
        mChatListView.setMode(PullToRefreshBase.Mode.DISABLED);
        mChatListView.setScrollingWhileRefreshingEnabled(true);
        // The list starts in always-scroll mode so new rows stay pinned to the bottom until the
        // user scrolls away.
        mChatListView.getRefreshableView().setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        mChatListView.setOnScrollListener(chatScrollListener);

        setOnClickListener(onClickListener);
        layoutChange(getResources().getConfiguration().orientation);

        // An application window filling the screen. Because it is not touch-modal, touches outside
        // its bounds go to the windows behind it.
        mParams = new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);

        mParams.gravity = Gravity.LEFT | Gravity.TOP;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // On API 11 and later the flags are replaced as a whole to add hardware acceleration,
            // so every flag must be listed again.
            mParams.flags = WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED |
                    WindowManager.LayoutParams.FLAG_FULLSCREEN |
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        }
        mWindowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        // From here on the view is in the window manager; only destroy removes it.
        mWindowManager.addView(this, mParams);

        if (mRoomType == RoomType.Multi) {
            tvParticipantCount.setVisibility(View.VISIBLE);
            tvTitle.setText(P.getString(getContext(), "chattingroom_ui_label_pagetitle"));
        } else {
            tvTitle.setText(P.getString(getContext(), "chattingroom_ui_label_single_pagetitle"));
            RosterModel rosterModel = RosterManager.getInstance().getRosterModel(mRoomId);
            if (rosterModel == null) {
                rosterModel = new RosterModel();
                rosterModel.setMemberNo(mRoomId);
                rosterModel.setDisplayName(roomSubject);
            }
            mGroupMembers.add(rosterModel);
        }

        updateOnOffState();

        initWindowAnimation();
        // The opening animation starts 50 ms later, and only when no other animation is running.
        postDelayed(new Runnable() {

            @Override
            public void run() {
                if (!isAniRunning) {
                    isAniRunning = true;
                    clearAnimation();
                    rlMainFrame.startAnimation(openAni);
                }
            }
        }, 50);

        // The adapter starts with no cursor and is given the application context; the group flag
        // decides whether rows are shown as a group's.
        mChatMessageAdapter = new MessageAdapter(getContext().getApplicationContext(), null, true,
                P.getLayoutId(getContext(), "list_chat_bubble"), mRoomType == RoomType.Multi, false);
        mChatListView.setAdapter(mChatMessageAdapter);
        mChatMessageAdapter.setEmoticonPlayListener(emoticonListener);

        // The query handler needs the list and adapter created above; queryMessage fills the
        // adapter asynchronously.
        mQueryHandler = new QueryHandler(getContext().getContentResolver(),
                mChatListView, mChatMessageAdapter);
        queryMessage();

        AccountModel model = MessengerSDK.getInstance().getAccountModel(getContext());
        LoggerService.getInstance(getContext()).putLog(model.getMemberNo(), model.getMarketGameId(), "150905", "000", sShowLogger);
        sShowLogger = false;
    }

    @Override
    public void dispatchConfigurationChanged(Configuration newConfig) {
        super.dispatchConfigurationChanged(newConfig);
        // While paused, configuration changes do not resize the frame; refreshWindowParams queues
        // a relayout when the view is resumed.
        if (!isPauseView) {
            layoutChange(newConfig.orientation);
        }
    }

    private void layoutChange(int orientation) {
        // Sizes the frame from the device's short side. With a short side of 1080, unitDp is 10.8:
        // portrait gives 972 wide by 1458 high, and landscape gives 972 high by 1069 wide after
        // truncation.
        int shortSize = PhoneUtils
                .getDeviceShortSize(getContext());

        float unitDp = shortSize / 100f;

        float mainWidth = 0;
        float mainheight = 0;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            mainWidth = (90 * unitDp);
            mainheight = (mainWidth * 1.5f);
        } else {
            mainheight = (90 * unitDp);
            mainWidth = (mainheight * 1.1f);
        }
        mainFrameLayoutParams = new RelativeLayout.LayoutParams((int) mainWidth, (int) mainheight);
        mainFrameLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        rlMainFrame.setLayoutParams(mainFrameLayoutParams);

        RelativeLayout.LayoutParams voiceLayoutParams = (RelativeLayout.LayoutParams) voiceRecordView
                .getLayoutParams();
        // The voice panel fills the frame's height in landscape; in portrait it is as tall as the
        // frame is wide, 972 in the example above.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            voiceLayoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        } else {
            voiceLayoutParams.height = (int) mainWidth;
        }
        voiceRecordView.setLayoutParams(voiceLayoutParams);
    }

    private void initEmotionViewPager() {

    }

    private void initWindowAnimation() {
        // Both animations share animationListener and detach the wallpaper while they run.
        openAni = AnimationUtils.loadAnimation(getContext(), P.getAnimId(getContext(), "floating_activity_open_enter"));
        openAni.setAnimationListener(animationListener);
        openAni.setDetachWallpaper(true);

        closeAni = AnimationUtils.loadAnimation(getContext(), P.getAnimId(getContext(), "floating_activity_close_exit"));
        closeAni.setAnimationListener(animationListener);
        closeAni.setDetachWallpaper(true);
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        // The back key is handled on release, before the IME sees it. The first match wins: close
        // the keyboard, then the invite page, then the settings page, else start closing the room.
        // The event is still passed to super.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                if (immKeyboard.isAcceptingText()) {
                    hideKeyboard();
                } else if (inviteRoomPage.isShow()) {
                    inviteRoomPage.hide();
                } else if (roomSettingPage.isShow()) {
                    roomSettingPage.hide(true);
                } else {
                    destroyAni(false);
                }
            }
        }
        return super.dispatchKeyEventPreIme(event);
    }

    private void hideKeyboard() {
        // Clearing focus also runs the focus listener with hasFocus false.
        if (immKeyboard.isAcceptingText()) {
            immKeyboard.hideSoftInputFromWindow(etInputMessage.getWindowToken(),
                    0);
            etInputMessage.clearFocus();
        }
    }

    public void setmAnimationStatusListener(AnimationStatusListener mAnimationStatusListener) {
        this.mAnimationStatusListener = mAnimationStatusListener;
    }

    /**
     * Static, so it holds only the list and adapter given to it and no reference to the enclosing
     * view.
     */
    private static final class QueryHandler extends AsyncQueryHandler {
        private CursorAdapter mAdapter;
        private PullToRefreshListView mListView;

        public QueryHandler(ContentResolver cr, PullToRefreshListView lv, CursorAdapter adapter) {
            super(cr);
            mListView = lv;
            mAdapter = adapter;
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            switch (token) {
                case TOKEN_CHAT:
                    // changeCursor closes the previous cursor. The list then jumps to the last
                    // row, for example to index 19 when the query returns 20 messages.
                    mAdapter.changeCursor(cursor);
                    mListView.getRefreshableView().setSelection(mAdapter.getCount() - 1);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * With showAlert true, the same steps run only after the user confirms. A Single room has its
     * local data deleted in one batch and then closes; a Multi room asks the server to leave and
     * closes only on success.
     */
    public void exitChat(boolean showAlert) {
        if (showAlert) {
            messengerAlert = new MessengerAlert(getContext());
            messengerAlert.setDesc(P.getString(getContext(), "chattingexit_alert_notice_exit"));
            messengerAlert.setAlertListener(new AlertListener() {

                @Override
                public void onPositive() {
                    switch (mRoomType) {
                        case Single:
                            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
                            RoomManager.deleteRoomAppendBuilder(getContext(), mRoomId, operations);
                            try {
                                if (!operations.isEmpty()) {
                                    getContext().getContentResolver().applyBatch(ProviderManager.providerAuthority, operations);
                                }
                            } catch (Exception e) {
                                if (Define.SHOW_LOG) {
                                    e.printStackTrace();
                                }
                                Logger.e(TAG, "exitChat Delete Error...");
                            }
                            onBack();
                            break;
                        case Multi:
                            exitGroupChat();
                            break;
                        default:
                            break;
                    }
                }

                @Override
                public void onNegative() {

                }
            });
            messengerAlert.show();
        } else {
            switch (mRoomType) {
                case Single:
                    ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
                    RoomManager.deleteRoomAppendBuilder(getContext(), mRoomId, operations);
                    try {
                        if (!operations.isEmpty()) {
                            getContext().getContentResolver().applyBatch(ProviderManager.providerAuthority, operations);
                        }
                    } catch (Exception e) {
                        Logger.e(TAG, "exitChat Delete Error...");
                    }
                    onBack();
                    break;
                case Multi:
                    exitGroupChat();
                    break;
                default:
                    break;
            }
        }
    }

    public void inviteMember() {
        // Current members are passed as exceptions so the picker does not offer them; the outcome
        // comes back through roomInviteListener.
        inviteRoomPage.setRoomId(mRoomId, mRoomType);
        inviteRoomPage.setExceptMembers(mGroupMembers);
        inviteRoomPage.setRoomInviteListener(roomInviteListener);
        inviteRoomPage.show();
    }

    private void sendMessage() {
        updateOnOffState();

        String message = etInputMessage.getText().toString();
        // Blank or whitespace-only text is not sent. The input is cleared only after a send; when
        // no account member number is available, the text stays and an error alert is shown.
        if (message.trim().length() > 0) {
            enableAlwaysScrollMode();

            if (MessengerSDK.getInstance().hasAccountMemberNo(getContext())) {
                ConnectionManager.getInstance(getContext()).sendMessagePacket(mRoomId, message,
                        RoomManager.getInstance().convertUnreadUserList(getContext(), mGroupMembers), mRoomType);
                etInputMessage.setText("");
            } else {
                try {
                    P.showErrorAlert(getContext(), 860018, "not found account info", MessengerChatRoomView.this);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Used before the user's own sends so the new message is scrolled into view even if the user
     * had scrolled up.
     */
    private void enableAlwaysScrollMode() {
        isUnwatchedMessage = false;
        mChatListView.getRefreshableView().setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
    }

    public void reSendMessage(String packetId) {
        enableAlwaysScrollMode();

        if (MessengerSDK.getInstance().hasAccountMemberNo(getContext())) {
            // Re-sends the stored message with this packet id, passing the unread-user list
            // rebuilt from the current members.
            ConnectionManager.getInstance(getContext()).reSendMessage(packetId,
                    RoomManager.getInstance().convertUnreadUserList(getContext(), mGroupMembers));
        } else {
            try {
                P.showErrorAlert(getContext(), 860018, "not found account info", MessengerChatRoomView.this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void exitGroupChat() {
        // The view closes only on success; on failure an error alert is shown and the room stays
        // open.
        RoomManager.getInstance().reqExitGroupRoom(getContext(), mRoomId, new WorkResultListener<String>() {

            @Override
            public void onResult(String object) {
                onBack();
            }

            @Override
            public void onFail(int errorCode, String errorMsg) {
                try {
                    P.showErrorAlert(getContext(), errorCode, errorMsg, MessengerChatRoomView.this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void sendVoiceMessage(String fileName) {
        if (MessengerSDK.getInstance().hasAccountMemberNo(getContext())) {
            VoiceRecordManager.getInstance().sendVoice(getContext(), fileName, mRoomId,
                    RoomManager.getInstance().convertUnreadUserList(getContext(), mGroupMembers), mRoomType);
        } else {
            try {
                P.showErrorAlert(getContext(), 860018, "not found account info", MessengerChatRoomView.this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void queryMessage() {
        // No query runs when the account has no member number, so the list stays empty.
        String account = MessengerSDK.getInstance().getAccountModel(getContext()).getMemberNo();
        if (!P.isNull(account)) {
            String where = "account= ? AND msg_from"
                    + " IN ( ?, ? ) AND msg_to IN ( ?, ? )";
            // Keeps only this account's rows, with sender and receiver each being either the
            // account or the room id, so messages in both directions match.
            String args[] = {account, mRoomId, account,
                    mRoomId, account};

            // Delivered messages first, then pending ones, failed ones last; each group by date.
            String order = "msg_send_state=" + SendState.Fail.getNumber()
                    + " or "
                    + "msg_send_state"
                    + "=" + SendState.UploadingFail.getNumber()
                    + " ASC, "
                    + "msg_send_state=" + SendState.Sending.getNumber() + " or msg_send_state=" + SendState.UploadingFile.getNumber() + " ASC, "
                    + "msg_date ASC";

            final Uri uri = ProviderManager.getInstance(getContext()).getChatMessageUri();
            // The cursor arrives in QueryHandler.onQueryComplete under TOKEN_CHAT.
            mQueryHandler.startQuery(TOKEN_CHAT, null, uri, null, where, args, order);
        }
    }

    public void destroyAni(boolean isBack) {
        Logger.e(TAG, "isBack : " + isBack);
        // Requests made while any animation runs are ignored, so repeated back presses close only
        // once, and a close during the opening animation is dropped. The close listener is told
        // before the animation, with onBack for the back path and onClose otherwise.
        if (!isAniRunning) {
            if (viewCloseListener != null) {
                if (isBack) {
                    viewCloseListener.onBack(MessengerChatRoomView.this);
                } else {
                    viewCloseListener.onClose(MessengerChatRoomView.this);
                }
            }
            isAniRunning = true;
            clearAnimation();
            rlMainFrame.startAnimation(closeAni);
        }
    }

    @Override
    public void dispatchWindowFocusChanged(boolean hasFocus) {
        // Voice playback stops whenever the window loses focus.
        if (!hasFocus) {
            VoicePlayManager.getInstance().stopVoiceTalk();
        }
        super.dispatchWindowFocusChanged(hasFocus);
    }

    @Override
    public void dispatchWindowVisibilityChanged(int visibility) {
        // On becoming visible, the window flags are restored, the conversation is marked open and
        // the room's messages are marked read in the background. Otherwise the window is made
        // non-focusable, playback stops and the conversation is marked paused.
        if (visibility == View.VISIBLE) {
            refreshWindowParams();
            RoomManager.getInstance().setCurrentConversationState(RoomState.Open);

            new MessengerLoadTask<Boolean>(getContext(), false) {

                @Override
                public Boolean onTask() {
                    MessageManager
                            .updateAllMesageReadCount(getContext(), mRoomId);
                    MessengerUnReadCountNotifier.notifyUnReadCount(MessageManager.getAllMessageUnreadCount(getContext()));
                    return null;
                }
            }.execute();
        } else {
            isPauseView = true;
            try {
                mParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                mWindowManager.updateViewLayout(this, mParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
            VoicePlayManager.getInstance().stopVoiceTalk();
            RoomManager.getInstance().setCurrentConversationState(RoomState.Pause);
        }
        super.dispatchWindowVisibilityChanged(visibility);
    }

    public void refreshWindowParams() {
        Logger.e(TAG, "refreshWindowParams()");
        // Two steps: the window is first made full-screen and non-focusable, then 500 ms later the
        // normal flags are restored. If the view had been paused, a relayout follows another 500
        // ms later, about a second in total.
        mParams.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        mWindowManager.updateViewLayout(this, mParams);
        postDelayed(new Runnable() {

            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    mParams.flags = WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED |
                            WindowManager.LayoutParams.FLAG_FULLSCREEN |
                            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
                } else {
                    mParams.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
                }
                mWindowManager.updateViewLayout(MessengerChatRoomView.this, mParams);
                if (isPauseView) {
                    isPauseView = false;
                    uiHandler.sendEmptyMessageDelayed(MSG_WHAT_UI_LAYOUT_CHANGE, 500);
                }
            }
        }, 500);
    }

    private void destroy() {
        Logger.e(TAG, "destroy()");
        // Unregisters from RoomManager before releasing cursors and removing the window, so no
        // later notification reaches this view. leaveGroupRoom is called for every room type.
        VoicePlayManager.getInstance().stopVoiceTalk();

        RoomManager.getInstance().leaveGroupRoom(getContext(), mRoomId);
        RoomManager.getInstance().setCurrentConversationState(RoomState.Close);
        RoomManager.getInstance().setRoomMessengerListener(null);
        try {
            if (mChatMessageAdapter != null && mChatMessageAdapter.getCursor() != null) {
                mChatMessageAdapter.getCursor().close();
            }
            if (roomSettingPage != null) {
                roomSettingPage.destroyCursor();
            }
            if (inviteRoomPage != null) {
                inviteRoomPage.destroyCursor();
            }
            P.recursiveRecycle(this);
            if (mWindowManager != null) {
                mWindowManager.removeView(this);
            }
            removeAllViews();
            detachAllViewsFromParent();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The back path: destroyAni with true makes the close listener receive onBack instead of
     * onClose.
     */
    private void onBack() {
        destroyAni(true);
    }
}
