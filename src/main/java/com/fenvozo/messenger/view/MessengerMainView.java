package com.fenvozo.messenger.view;

import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.PixelFormat;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.fenvozo.messenger.database.ProviderManager;
import com.fenvozo.messenger.listener.ViewCloseListener;
import com.fenvozo.messenger.listener.WorkResultListener;
import com.fenvozo.messenger.manager.RoomManager;
import com.fenvozo.messenger.manager.RosterManager;
import com.fenvozo.messenger.model.AccountModel;
import com.fenvozo.messenger.model.GameInfo;
import com.fenvozo.messenger.model.RosterModel;
import com.fenvozo.messenger.sdk.MessengerSDK;
import com.fenvozo.messenger.state.InviteType;
import com.fenvozo.messenger.state.OpenRoomType;
import com.fenvozo.messenger.state.ResourceType;
import com.fenvozo.messenger.state.RoomType;
import com.fenvozo.messenger.ui.adapter.GameListAdapter;
import com.fenvozo.messenger.util.Logger;
import com.fenvozo.messenger.util.LoggerService;
import com.fenvozo.messenger.util.P;
import com.fenvozo.messenger.util.PhoneUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The main messenger screen, shown as its own application-type window (like
 * MessengerChatRoomView): the constructor adds it to the WindowManager and plays the open
 * animation; destroyAni plays the close animation and then removes the window.
 * <p>
 * It holds the room list tab (MessengerRoomTabView) and the search/recommend tab
 * (MessengerSearchTabView), switched by the tab bar; the blocked-friends page
 * (MessengerBlockControlView), also opened from the tab bar; the invite view in create mode
 * (showInviteView); and the profile popup (openPopupProfile / showMyringFriend). Rooms open in
 * their own MessengerChatRoomView window on top (openChatRoom). Being the window root, the views
 * inside find it with getRootView().
 * <p>
 * BACK hides the keyboard first, then closes the invite view, the profile popup, the blocked
 * page, and at last the window (ViewCloseListener.onBack). Closing by a close button calls
 * ViewCloseListener.onClose.
 */
public class MessengerMainView extends RelativeLayout {

    private static final String TAG = "MessengerMainView";

    private static final int TAB_ROOM = 0;
    private static final int TAB_SEARCH = 1;
    private static final int TAB_BLOCK = 2;

    private static final int TOKEN_PROFILE_GAMES = 0x0501;

    private WindowManager.LayoutParams mParams;
    private WindowManager mWindowManager;
    private boolean isWindowAdded = false;

    private RelativeLayout rlMainFrame;
    private LinearLayout llTabBar;
    private RelativeLayout rlTabContent;

    private MessengerRoomTabView roomTabView;
    private MessengerSearchTabView searchTabView;
    private MegaTabView currentTabView;
    private MessengerBlockControlView blockControlView;
    private MessengerInviteRoomView inviteRoomView;

    private Button btTabRoom;
    private Button btTabSearch;
    private Button btTabBlock;

    // Profile popup
    private View rlProfilePopup;
    private ImageView ivProfileFace;
    private TextView tvProfileName;
    private TextView tvProfileStatus;
    private TextView tvProfileGamesEmpty;
    private ListView lvProfileGames;
    private Button btProfileAddFriend;
    private Button btProfileClose;
    private GameListAdapter profileGameAdapter;
    private RosterModel profileModel;
    private ProfileQueryHandler profileQueryHandler;

    private Animation openAni;
    private Animation closeAni;
    private Animation pageInAni;
    private Animation popupInAni;

    private boolean isClosing = false;
    private boolean isDestroyed = false;

    private OpenRoomType openType = OpenRoomType.DefaultRoom;
    private ViewCloseListener viewCloseListener;

    /** The chat room window opened from this screen, while it is open. */
    private MessengerChatRoomView chatRoomView;

    private InputMethodManager immKeyboard = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

    /**
     * Builds the screen and shows it at once in its own window. The context must be able to add
     * an application window (an Activity).
     */
    public MessengerMainView(Context context, OpenRoomType openType, ViewCloseListener viewCloseListener) {
        super(context);
        if (openType != null) {
            this.openType = openType;
        }
        this.viewCloseListener = viewCloseListener;
        Logger.e(TAG, "open : " + this.openType);
        try {
            init();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e(TAG, "init failed : " + e);
            removeWindow();
            removeAllViews();
        }
    }

    private void init() {
        setClipChildren(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(P.getLayoutId(getContext(), "mview_main"), this);

        rlMainFrame = (RelativeLayout) findViewById(P.getIdsId(getContext(), "rl_main_view_frame"));
        rlTabContent = (RelativeLayout) findViewById(P.getIdsId(getContext(), "rl_main_tab_content"));
        llTabBar = (LinearLayout) findViewById(P.getIdsId(getContext(), "ll_main_tab_bar"));

        // Tab pages: both load their data now, before the window is first shown (the room tab
        // requeries on every window visibility change and needs its query handler by then).
        roomTabView = (MessengerRoomTabView) findViewById(P.getIdsId(getContext(), "main_room_tab"));
        searchTabView = (MessengerSearchTabView) findViewById(P.getIdsId(getContext(), "main_search_tab"));
        roomTabView.loadData();
        searchTabView.loadData();
        searchTabView.hideView();
        roomTabView.showView();
        currentTabView = roomTabView;

        blockControlView = (MessengerBlockControlView) findViewById(P.getIdsId(getContext(), "main_block_view"));
        blockControlView.resetView();

        inviteRoomView = (MessengerInviteRoomView) findViewById(P.getIdsId(getContext(), "main_invite_view"));
        inviteRoomView.setRoomInviteListener(roomInviteListener);

        btTabRoom = (Button) findViewById(P.getIdsId(getContext(), "bt_main_tab_room"));
        btTabSearch = (Button) findViewById(P.getIdsId(getContext(), "bt_main_tab_search"));
        btTabBlock = (Button) findViewById(P.getIdsId(getContext(), "bt_main_tab_block"));
        btTabRoom.setOnClickListener(onClickListener);
        btTabSearch.setOnClickListener(onClickListener);
        btTabBlock.setOnClickListener(onClickListener);
        updateTabButtons(TAB_ROOM);

        initProfilePopup(inflater);

        layoutChange(getResources().getConfiguration().orientation);
        initAnimation();

        mParams = new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
        mParams.gravity = Gravity.LEFT | Gravity.TOP;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mParams.flags |= WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
        }
        mWindowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        mWindowManager.addView(this, mParams);
        isWindowAdded = true;

        // The open animation starts once the window is laid out; a close started before then
        // wins.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isClosing && !isDestroyed) {
                    rlMainFrame.clearAnimation();
                    rlMainFrame.startAnimation(openAni);
                }
            }
        }, 50);
    }

    private void initProfilePopup(LayoutInflater inflater) {
        inflater.inflate(P.getLayoutId(getContext(), "mview_main_profile"), rlMainFrame);
        rlProfilePopup = findViewById(P.getIdsId(getContext(), "rl_main_profile_popup"));
        ivProfileFace = (ImageView) findViewById(P.getIdsId(getContext(), "iv_main_profile_face"));
        tvProfileName = (TextView) findViewById(P.getIdsId(getContext(), "tv_main_profile_name"));
        tvProfileStatus = (TextView) findViewById(P.getIdsId(getContext(), "tv_main_profile_status"));
        tvProfileGamesEmpty = (TextView) findViewById(P.getIdsId(getContext(), "tv_main_profile_games_empty"));
        lvProfileGames = (ListView) findViewById(P.getIdsId(getContext(), "lv_main_profile_games"));
        btProfileAddFriend = (Button) findViewById(P.getIdsId(getContext(), "bt_main_profile_add_friend"));
        btProfileClose = (Button) findViewById(P.getIdsId(getContext(), "bt_main_profile_close"));

        rlProfilePopup.setOnClickListener(onClickListener);
        btProfileAddFriend.setOnClickListener(onClickListener);
        btProfileClose.setOnClickListener(onClickListener);

        profileGameAdapter = new GameListAdapter(getContext().getApplicationContext(), null);
        lvProfileGames.setAdapter(profileGameAdapter);
        profileQueryHandler = new ProfileQueryHandler(this);
    }

    private void initAnimation() {
        openAni = AnimationUtils.loadAnimation(getContext(), P.getAnimId(getContext(), "floating_activity_open_enter"));
        openAni.setAnimationListener(windowAnimationListener);
        closeAni = AnimationUtils.loadAnimation(getContext(), P.getAnimId(getContext(), "floating_activity_close_exit"));
        closeAni.setAnimationListener(windowAnimationListener);

        pageInAni = AnimationUtils.loadAnimation(getContext(), P.getAnimId(getContext(), "slide_left_in_full"));
        popupInAni = AnimationUtils.loadAnimation(getContext(), P.getAnimId(getContext(), "fade_in"));
    }

    private Animation.AnimationListener windowAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (animation == closeAni) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        destroy();
                    }
                });
            }
        }
    };

    @Override
    public void dispatchConfigurationChanged(Configuration newConfig) {
        super.dispatchConfigurationChanged(newConfig);
        layoutChange(newConfig.orientation);
    }

    /**
     * Sizes the frame as the chat room sizes its own: 90 % of the device's short side wide and
     * 1.5 times that high in portrait; 90 % high and 1.1 times that wide in landscape, centred.
     * The tab pages keep their bottom 50 dp free in portrait, where the tab bar lies over them;
     * in landscape they use the full height and the bar stands at the left of them.
     */
    private void layoutChange(int orientation) {
        if (rlMainFrame == null) {
            return;
        }
        boolean landscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
        float unit = PhoneUtils.getDeviceShortSize(getContext()) / 100f;
        float width;
        float height;
        if (landscape) {
            height = 90 * unit;
            width = height * 1.1f;
        } else {
            width = 90 * unit;
            height = width * 1.5f;
        }
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) width, (int) height);
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        rlMainFrame.setLayoutParams(params);

        int barSize = PhoneUtils.getDpToPixel(getContext(), 50);
        RelativeLayout.LayoutParams barParams;
        RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        if (landscape) {
            llTabBar.setOrientation(LinearLayout.VERTICAL);
            // Wider than high, so the labels fit.
            barParams = new RelativeLayout.LayoutParams(PhoneUtils.getDpToPixel(getContext(), 80), RelativeLayout.LayoutParams.MATCH_PARENT);
            barParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            contentParams.addRule(RelativeLayout.RIGHT_OF, llTabBar.getId());
        } else {
            llTabBar.setOrientation(LinearLayout.HORIZONTAL);
            barParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, barSize);
            barParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        }
        llTabBar.setLayoutParams(barParams);
        rlTabContent.setLayoutParams(contentParams);
        for (int i = 0; i < llTabBar.getChildCount(); i++) {
            LinearLayout.LayoutParams buttonParams = landscape
                    ? new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f)
                    : new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
            llTabBar.getChildAt(i).setLayoutParams(buttonParams);
        }
        // The blocked page keeps clear of the bar as the tab pages do.
        RelativeLayout.LayoutParams blockParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        blockParams.bottomMargin = landscape ? 0 : barSize;
        blockControlView.setLayoutParams(blockParams);
    }

    // ------------------------------------------------------------------ tabs and pages

    private void selectTab(int tab) {
        if (isBlockPageShow()) {
            hideBlockPage();
        }
        MegaTabView target = (tab == TAB_SEARCH) ? searchTabView : roomTabView;
        if (currentTabView != target) {
            currentTabView.hideView();
            currentTabView = target;
            target.showView();
        } else if (target.getVisibility() != View.VISIBLE) {
            target.showView();
        }
        updateTabButtons(tab);
    }

    private void updateTabButtons(int selected) {
        styleTabButton(btTabRoom, selected == TAB_ROOM);
        styleTabButton(btTabSearch, selected == TAB_SEARCH);
        styleTabButton(btTabBlock, selected == TAB_BLOCK);
    }

    private void styleTabButton(Button button, boolean selected) {
        button.setSelected(selected);
        button.setBackgroundColor(P.getColor(getContext(), selected ? "main_tab_selected_bg" : "main_tab_bar_bg"));
        button.setTextColor(P.getColor(getContext(), selected ? "main_tab_text_selected" : "main_tab_text_normal"));
    }

    private boolean isBlockPageShow() {
        return blockControlView.getVisibility() == View.VISIBLE;
    }

    /**
     * Shows the blocked-friends page over the tab pages. The current tab is hidden meanwhile (the
     * room tab leaves its edit mode). The page's list is reloaded each time it opens, so blocks
     * made elsewhere show.
     */
    private void showBlockPage() {
        if (isBlockPageShow()) {
            return;
        }
        hideKeyboard();
        currentTabView.hideView();
        blockControlView.setVisibility(View.VISIBLE);
        // Clearing the search text while the page is visible runs its unfiltered query.
        View search = blockControlView.findViewById(P.getIdsId(getContext(), "et_unblock_search"));
        if (search instanceof EditText) {
            ((EditText) search).setText("");
        }
        blockControlView.clearAnimation();
        blockControlView.startAnimation(pageInAni);
        updateTabButtons(TAB_BLOCK);
    }

    private void hideBlockPage() {
        hideKeyboard();
        blockControlView.resetView();
        currentTabView.showView();
        updateTabButtons(currentTabView == searchTabView ? TAB_SEARCH : TAB_ROOM);
    }

    /**
     * Opens the invite view to make a new room: one friend picked opens a 1:1 room, more make a
     * group room on the server (see roomInviteListener). Called by the room tab's create button.
     */
    public void showInviteView() {
        if (isDestroyed || inviteRoomView.isShow()) {
            return;
        }
        hideKeyboard();
        if (isProfilePopupShow()) {
            hideProfilePopup();
        }
        inviteRoomView.setInviteType(InviteType.Create);
        inviteRoomView.setExceptMembers(new ArrayList<RosterModel>());
        inviteRoomView.setRoomInviteListener(roomInviteListener);
        inviteRoomView.show();
    }

    private MessengerInviteRoomView.RoomInviteListener roomInviteListener = new MessengerInviteRoomView.RoomInviteListener() {

        @Override
        public void createRoom(RoomType roomType, String roomId, ArrayList<RosterModel> memberList) {
            Logger.e(TAG, "createRoom : " + roomType + " / " + roomId);
            if (P.isNull(roomId)) {
                return;
            }
            if (roomType == RoomType.Single) {
                // A new 1:1 room gets its row now, so it is listed before the first message.
                if (RoomManager.getInstance().getRoomInfo(getContext(), roomId) == null) {
                    String subject = roomId;
                    if (memberList != null && !memberList.isEmpty() && !P.isNull(memberList.get(0).getDisplayName())) {
                        subject = memberList.get(0).getDisplayName();
                    }
                    RoomManager.getInstance().insertEmptySingleThread(getContext(), roomId, subject);
                }
                // The chat room adds the partner itself for a 1:1 room.
                openChatRoom(roomId, roomType, OpenRoomType.DefaultRoom, null);
            } else {
                ArrayList<RosterModel> members = memberList == null ? null : new ArrayList<RosterModel>(memberList);
                openChatRoom(roomId, roomType, OpenRoomType.DefaultRoom, members);
            }
        }

        @Override
        public void addRoom(RoomType roomType, String roomId, ArrayList<RosterModel> memberList) {
        }

        @Override
        public void onFail() {
        }
    };

    // ------------------------------------------------------------------ chat rooms

    /**
     * Opens a chat room in its own window on top of this screen. The room's back returns here;
     * the room's close button closes this screen too. memberList may be null (the room loads its
     * members).
     */
    public void openChatRoom(String roomId, RoomType roomType, OpenRoomType openType, ArrayList<RosterModel> memberList) {
        Logger.e(TAG, "openChatRoom : " + roomId + " / " + roomType);
        if (isDestroyed || isClosing || P.isNull(roomId)) {
            return;
        }
        if (chatRoomView != null) {
            // One room at a time: a second tap while a room is open is ignored.
            return;
        }
        hideKeyboard();
        chatRoomView = new MessengerChatRoomView(getContext(), roomId, roomType == null ? RoomType.Single : roomType,
                openType == null ? OpenRoomType.DefaultRoom : openType, memberList, chatRoomCloseListener);
        if (chatRoomView.getChildCount() == 0) {
            // The room failed to build (it drops its children then) and shows no window.
            chatRoomView = null;
        }
    }

    private ViewCloseListener chatRoomCloseListener = new ViewCloseListener() {
        @Override
        public void onClose(View view) {
            if (view == chatRoomView) {
                chatRoomView = null;
            }
            // The room's close button closes the whole messenger.
            destroyAni(false);
        }

        @Override
        public void onBack(View view) {
            if (view == chatRoomView) {
                chatRoomView = null;
            }
        }
    };

    // ------------------------------------------------------------------ profile popup

    /**
     * Shows the profile of any member: the member is looked up on the server first (which also
     * stores the member's games); if that fails, a cached roster entry is shown instead.
     */
    public void openPopupProfile(final String memberNo) {
        Logger.e(TAG, "openPopupProfile : " + memberNo);
        if (isDestroyed || P.isNull(memberNo)) {
            return;
        }
        hideKeyboard();
        RosterManager.getInstance().searchMember(getContext(), memberNo, new WorkResultListener<RosterModel>() {
            @Override
            public void onResult(RosterModel model) {
                if (isDestroyed) {
                    return;
                }
                RosterModel found = model != null ? model : RosterManager.getInstance().getRosterModel(memberNo);
                if (found != null) {
                    showMyringFriend(found);
                }
            }

            @Override
            public void onFail(int errorCode, String errorMsg) {
                if (isDestroyed) {
                    return;
                }
                RosterModel cached = RosterManager.getInstance().getRosterModel(memberNo);
                if (cached != null) {
                    showMyringFriend(cached);
                } else {
                    try {
                        P.showErrorAlert(getContext(), errorCode, errorMsg, MessengerMainView.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }, true, this);
    }

    /**
     * Shows the profile popup for a member: face, name, status message, games with their
     * characters (rows of messenger_roster_resource_info, else the model's own game list), and an
     * add-friend button unless the member is already a friend or the user.
     */
    public void showMyringFriend(RosterModel model) {
        if (isDestroyed || model == null || P.isNull(model.getMemberNo())) {
            return;
        }
        profileModel = model;
        String memberNo = model.getMemberNo();

        tvProfileName.setText(P.isNull(model.getDisplayName()) ? memberNo : model.getDisplayName());
        if (!TextUtils.isEmpty(model.getStatusMsg())) {
            tvProfileStatus.setText(model.getStatusMsg());
        } else {
            tvProfileStatus.setText(P.getStringId(getContext(), "home_ui_label_myconditiondefault"));
        }

        int defaultFace = P.getDrawableId(getContext(), "talk_profile_thumnail_def");
        Glide.clear(ivProfileFace);
        ivProfileFace.setImageResource(defaultFace);
        String profileUrl = model.getProfileUrl();
        if (profileUrl != null) {
            Glide.with(getContext().getApplicationContext())
                    .load(profileUrl)
                    .placeholder(defaultFace)
                    .crossFade()
                    .into(ivProfileFace);
        }

        updateAddFriendButton();
        queryProfileGames(model);

        if (rlProfilePopup.getVisibility() != View.VISIBLE) {
            rlProfilePopup.setVisibility(View.VISIBLE);
            rlProfilePopup.clearAnimation();
            rlProfilePopup.startAnimation(popupInAni);
        }
    }

    private void updateAddFriendButton() {
        if (profileModel == null) {
            return;
        }
        String myMemberNo = MessengerSDK.getInstance().getAccountModel(getContext()).getMemberNo();
        String memberNo = profileModel.getMemberNo();
        if (memberNo.equals(myMemberNo)) {
            btProfileAddFriend.setVisibility(View.GONE);
            return;
        }
        btProfileAddFriend.setVisibility(View.VISIBLE);
        boolean isFriend = false;
        try {
            isFriend = RosterManager.getInstance().isCurrentAccountFriend(myMemberNo, memberNo);
        } catch (Exception e) {
            // An unreadable subscription counts as not a friend.
        }
        btProfileAddFriend.setEnabled(!isFriend);
        btProfileAddFriend.setText(P.getStringId(getContext(), isFriend ? "main_profile_label_friend" : "main_profile_button_add_friend"));
        btProfileAddFriend.setBackgroundColor(P.getColor(getContext(), isFriend ? "main_button_disabled_bg" : "main_button_bg"));
    }

    private void queryProfileGames(RosterModel model) {
        String account = MessengerSDK.getInstance().getAccountModel(getContext()).getMemberNo();
        String selection = "account=? AND memberno=? AND resource_type=" + ResourceType.GAME.getNumber()
                + " AND resource_id != ''";
        profileQueryHandler.cancelOperation(TOKEN_PROFILE_GAMES);
        profileQueryHandler.startQuery(TOKEN_PROFILE_GAMES, model,
                ProviderManager.getInstance(getContext()).getResouceInfoUri(), null, selection,
                new String[]{account == null ? "" : account, model.getMemberNo()},
                "resource_id ASC, character_name ASC");
    }

    /**
     * Result of the games query: kept if it is still for the member shown. Without stored rows,
     * the model's game list (from the member lookup) is listed instead.
     */
    private void onProfileGamesLoaded(RosterModel model, Cursor cursor) {
        if (isDestroyed || model != profileModel) {
            if (cursor != null) {
                cursor.close();
            }
            return;
        }
        if (cursor == null || cursor.getCount() == 0) {
            Cursor fromModel = gamesFromModel(model);
            if (fromModel != null) {
                if (cursor != null) {
                    cursor.close();
                }
                cursor = fromModel;
            }
        }
        profileGameAdapter.changeCursor(cursor);
        boolean empty = cursor == null || cursor.getCount() == 0;
        tvProfileGamesEmpty.setVisibility(empty ? View.VISIBLE : View.GONE);
        lvProfileGames.setVisibility(empty ? View.GONE : View.VISIBLE);
    }

    private Cursor gamesFromModel(RosterModel model) {
        List<GameInfo> games = model.getGameInfoList();
        if (games == null || games.isEmpty()) {
            return null;
        }
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "resource_id", "character_name"});
        long id = 0;
        for (GameInfo game : games) {
            if (game == null || P.isNull(game.getGameId())) {
                continue;
            }
            List<String> characters = game.getCharacterNameList();
            if (characters == null || characters.isEmpty()) {
                cursor.addRow(new Object[]{++id, game.getGameId(), ""});
            } else {
                for (String character : characters) {
                    cursor.addRow(new Object[]{++id, game.getGameId(), character});
                }
            }
        }
        return cursor;
    }

    private void addProfileFriend() {
        if (profileModel == null) {
            return;
        }
        final RosterModel model = profileModel;
        final String memberNo = model.getMemberNo();
        RosterManager.getInstance().addFriend(getContext(), memberNo, null, new WorkResultListener<String>() {
            @Override
            public void onResult(String result) {
                AccountModel account = MessengerSDK.getInstance().getAccountModel(getContext());
                LoggerService.getInstance(getContext()).putLog(account.getMemberNo(), account.getMarketGameId(), "150908", "000", MessengerSearchTabView.sAddFriendLogger);
                MessengerSearchTabView.sAddFriendLogger = false;
                if (!isDestroyed && profileModel == model) {
                    updateAddFriendButton();
                }
            }

            @Override
            public void onFail(int errorCode, String errorMsg) {
                AccountModel account = MessengerSDK.getInstance().getAccountModel(getContext());
                LoggerService.getInstance(getContext()).putLog(account.getMemberNo(), account.getMarketGameId(), "150908", "506", MessengerSearchTabView.sAddFriendLogger);
                MessengerSearchTabView.sAddFriendLogger = false;
                try {
                    P.showErrorAlert(getContext(), errorCode, errorMsg, MessengerMainView.this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, true, this);
    }

    private boolean isProfilePopupShow() {
        return rlProfilePopup != null && rlProfilePopup.getVisibility() == View.VISIBLE;
    }

    private void hideProfilePopup() {
        rlProfilePopup.clearAnimation();
        rlProfilePopup.setVisibility(View.GONE);
        profileModel = null;
        profileQueryHandler.cancelOperation(TOKEN_PROFILE_GAMES);
        profileGameAdapter.changeCursor(null);
        Glide.clear(ivProfileFace);
    }

    private static final class ProfileQueryHandler extends AsyncQueryHandler {
        private final WeakReference<MessengerMainView> mView;

        ProfileQueryHandler(MessengerMainView view) {
            super(view.getContext().getContentResolver());
            mView = new WeakReference<MessengerMainView>(view);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            MessengerMainView view = mView.get();
            if (view == null || token != TOKEN_PROFILE_GAMES) {
                if (cursor != null) {
                    cursor.close();
                }
                return;
            }
            view.onProfileGamesLoaded((RosterModel) cookie, cursor);
        }
    }

    // ------------------------------------------------------------------ clicks and keys

    private OnClickListener onClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == btTabRoom) {
                selectTab(TAB_ROOM);
            } else if (v == btTabSearch) {
                selectTab(TAB_SEARCH);
            } else if (v == btTabBlock) {
                showBlockPage();
            } else if (v == btProfileClose || v == rlProfilePopup) {
                hideProfilePopup();
            } else if (v == btProfileAddFriend) {
                addProfileFriend();
            }
        }
    };

    /**
     * BACK (on release, before the IME): hides the keyboard, else closes the invite view, the
     * profile popup, the blocked page, and otherwise the window.
     */
    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK && !isDestroyed) {
            if (immKeyboard != null && immKeyboard.isAcceptingText()) {
                hideKeyboard();
            } else if (inviteRoomView != null && inviteRoomView.isShow()) {
                inviteRoomView.hide();
            } else if (isProfilePopupShow()) {
                hideProfilePopup();
            } else if (blockControlView != null && isBlockPageShow()) {
                hideBlockPage();
            } else {
                destroyAni(true);
            }
        }
        return super.dispatchKeyEventPreIme(event);
    }

    private void hideKeyboard() {
        if (immKeyboard != null && immKeyboard.isAcceptingText()) {
            immKeyboard.hideSoftInputFromWindow(getWindowToken(), 0);
            View focused = findFocus();
            if (focused != null) {
                focused.clearFocus();
            }
        }
    }

    // ------------------------------------------------------------------ close

    /**
     * Closes the screen: tells the listener (onBack when isBack, else onClose), plays the close
     * animation and then removes the window. Repeated calls are ignored.
     */
    public void destroyAni(boolean isBack) {
        Logger.e(TAG, "destroyAni isBack : " + isBack);
        if (isClosing || isDestroyed) {
            return;
        }
        isClosing = true;
        if (viewCloseListener != null) {
            if (isBack) {
                viewCloseListener.onBack(this);
            } else {
                viewCloseListener.onClose(this);
            }
        }
        hideKeyboard();
        if (rlMainFrame == null || closeAni == null) {
            destroy();
            return;
        }
        rlMainFrame.clearAnimation();
        rlMainFrame.startAnimation(closeAni);
        // The window goes even if the animation never reports its end.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                destroy();
            }
        }, closeAni.getDuration() + 300);
    }

    private void destroy() {
        if (isDestroyed) {
            return;
        }
        isDestroyed = true;
        Logger.e(TAG, "destroy()");
        try {
            if (roomTabView != null) {
                roomTabView.destroyCursor();
            }
            if (searchTabView != null) {
                searchTabView.destroyCursor();
            }
            if (blockControlView != null) {
                blockControlView.destroyCursor();
            }
            if (inviteRoomView != null) {
                inviteRoomView.destroyCursor();
            }
            if (profileQueryHandler != null) {
                profileQueryHandler.cancelOperation(TOKEN_PROFILE_GAMES);
            }
            if (profileGameAdapter != null) {
                profileGameAdapter.changeCursor(null);
            }
            P.recursiveRecycle(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        removeWindow();
        try {
            removeAllViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void removeWindow() {
        if (isWindowAdded && mWindowManager != null) {
            try {
                mWindowManager.removeView(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
            isWindowAdded = false;
        }
    }

    public OpenRoomType getOpenType() {
        return openType;
    }
}
