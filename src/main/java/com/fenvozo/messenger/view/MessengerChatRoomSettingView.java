/*
 * A full-screen settings panel for one chat room that slides in over the chat screen and shows
 * either a member list or a room-name editor, chosen by a radio group. setRoomId loads the room
 * type and subject type, and the member query that runs when the open animation ends reads roomId
 * and roomType from there. Queries and name saves go through the inner AsyncQueryHandler, whose
 * callbacks fill the list adapter and update beforeRoomName. The back, close, left and exit
 * actions compare the editor text with beforeRoomName to decide whether to warn about an unsaved
 * name. The animated close ends by hiding the view and closing the adapter's cursor.
 */
package com.fenvozo.messenger.view;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.fenvozo.messenger.database.ProviderManager;
import com.fenvozo.messenger.listener.AlertListener;
import com.fenvozo.messenger.manager.RoomManager;
import com.fenvozo.messenger.model.RoomModel;
import com.fenvozo.messenger.sdk.MessengerSDK;
import com.fenvozo.messenger.state.RoomSubjectType;
import com.fenvozo.messenger.state.RoomType;
import com.fenvozo.messenger.ui.adapter.RoomMemeberListAdapter;
import com.fenvozo.messenger.util.P;

public class MessengerChatRoomSettingView extends RelativeLayout {
    private static final String TAG = "MessengerRoomSetView";

    /**
     * Tokens that route each async operation to its branch in the QueryHandler callbacks;
     * TOKEN_INSERT_ROOM_SINGLE is used only by the insert issued after an update changed no rows.
     */
    private static final int TOKEN_ROOM_MEMBER = 0;
    private static final int TOKEN_INSERT_ROOM_SINGLE = 1;
    private static final int TOKEN_UPDATE_ROOM = 2;
    private LayoutInflater layoutInflater;
    private QueryHandler mQueryHandler;

    /**
     * Field initializers run after the super constructor returns, so getContext() is already
     * usable here, before init() runs.
     */
    private InputMethodManager immKeyboard = (InputMethodManager) this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    private EditText etModifyRoomName;
    private Button btnModifyRoomConfirm;
    private RadioButton rbMemberTab;
    private RelativeLayout rlCloseBtn;
    private RelativeLayout rlRoomNameLayout;
    private RelativeLayout rlSetPageLeftBtn;
    private RadioGroup setPageRgMenu;

    private Button btnInvite;
    private Button btnExit;

    private ListView mMemeberListView;
    private RoomMemeberListAdapter mChatMemeberListAdapter;
    /**
     * Baseline name: the last loaded, derived or saved subject. Editor text that differs from it
     * counts as unsaved; it starts empty, so any typed text is unsaved until setRoomId or a query
     * sets it.
     */
    private String beforeRoomName = "";
    /**
     * Set by show() and animated hide() and cleared only in onAnimationEnd, so a second show or
     * hide request during an animation is ignored.
     */
    private boolean isAniRunning = false;
    private Animation openAni, closeAni;
    private String roomId;
    private RoomSubjectType roomSubjectType;
    private RoomType roomType;
    /**
     * One listener is shared by both animations and tells them apart by reference identity against
     * openAni and closeAni.
     */
    private Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            // The panel must be visible when the slide-in starts, otherwise the animation would
            // run on an invisible view.
            if (animation == openAni) {
                setVisibility(VISIBLE);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            isAniRunning = false;
            // The member list is reloaded after every open, once the slide-in has finished.
            if (animation == openAni) {
                queryRoomMember();
            }

            // After sliding out, the view is hidden and the list cursor closed; the next show()
            // re-queries, so the list is filled again.
            if (animation == closeAni) {
                MessengerChatRoomSettingView.this.setVisibility(INVISIBLE);
                destroyCursor();
            }
        }
    };

    public MessengerChatRoomSettingView(Context context) {
        super(context);
        init();
    }

    public MessengerChatRoomSettingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MessengerChatRoomSettingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Closes whatever cursor the adapter currently holds; the adapter keeps the reference until
     * the next changeCursor in onQueryComplete.
     */
    public void destroyCursor() {
        if (mChatMemeberListAdapter != null && mChatMemeberListAdapter.getCursor() != null) {
            mChatMemeberListAdapter.getCursor().close();
        }
    }

    /**
     * If no RoomModel is found, roomType and roomSubjectType keep their earlier values. Only a
     * Modify subject prefills the editor and baseline here; for a Participant subject the name is
     * built later from the member query.
     */
    public void setRoomId(String roomId) {
        this.roomId = roomId;

        RoomModel roomModel = RoomManager.getInstance().getRoomInfo(this.getContext(), roomId);
        if (roomModel != null) {
            this.roomType = roomModel.getRoomType();
            this.roomSubjectType = roomModel.getSubjectType();

            if(this.roomSubjectType == RoomSubjectType.Modify){
                etModifyRoomName.setText(roomModel.getSubject());
                beforeRoomName = roomModel.getSubject();
            }
        }
    }


    /**
     * Inflates the layout into this view, looks up the children, attaches the shared click and tab
     * listeners, and prepares the animations, the adapter (with no cursor yet) and the query
     * handler.
     */
    private void init() {
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setClipChildren(false);

        // A hardware layer is requested where the API level allows it, for the full-screen slide
        // animations.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

        layoutInflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(P.getLayoutId(getContext(), "mview_chat_room_setpage"), this);

        rlRoomNameLayout = (RelativeLayout) findViewById(P.getIdsId(getContext(), "rl_room_name"));
        rlRoomNameLayout.setOnClickListener(onClickListener);

        setPageRgMenu = (RadioGroup) findViewById(P.getIdsId(getContext(), "rg_menu"));
        setPageRgMenu.setOnCheckedChangeListener(onMenuCheckedChangeListener);

        etModifyRoomName = (EditText) findViewById(P.getIdsId(getContext(), "et_modify_room_name"));

        btnModifyRoomConfirm = (Button) findViewById(P.getIdsId(getContext(), "btn_modfiy_room_name"));
        btnModifyRoomConfirm.setOnClickListener(onClickListener);

        rlCloseBtn = (RelativeLayout) findViewById(P.getIdsId(getContext(), "rl_title_right_close"));
        rlCloseBtn.setOnClickListener(onClickListener);

        rlSetPageLeftBtn = (RelativeLayout) findViewById(P.getIdsId(getContext(), "rl_setpage_left_btn"));
        rlSetPageLeftBtn.setOnClickListener(onClickListener);

        rbMemberTab = (RadioButton) findViewById(P.getIdsId(getContext(), "rb_member"));

        mMemeberListView = (ListView) findViewById(P.getIdsId(getContext(), "lv_member_list"));

        btnInvite = (Button) findViewById(P.getIdsId(getContext(), "btn_room_invite"));
        btnInvite.setOnClickListener(onClickListener);

        btnExit = (Button) findViewById(P.getIdsId(getContext(), "btn_room_exit"));
        btnExit.setOnClickListener(onClickListener);

        initAnimation();

        // The adapter starts without data; onQueryComplete supplies the cursor.
        mChatMemeberListAdapter = new RoomMemeberListAdapter(this.getContext().getApplicationContext(), null, true);
        mMemeberListView.setAdapter(mChatMemeberListAdapter);

        mQueryHandler = new QueryHandler(this.getContext().getContentResolver());
    }

    /**
     * Forces the member tab on each open. If the name tab was selected, the tab listener then
     * resets the editor to beforeRoomName and hides the name layout, so unsaved text does not
     * survive a reopen.
     */
    public void show() {
        if (isAniRunning == false) {
            rbMemberTab.setChecked(true);
            isAniRunning = true;
            this.clearAnimation();
            this.requestFocus();
            this.startAnimation(openAni);
        }
    }

    /**
     * With isAnimation false, the view is hidden at once: no animation runs, isAniRunning is
     * untouched, and destroyCursor is not called, so the adapter's cursor stays open.
     */
    public void hide(boolean isAnimation) {
        if (isAnimation) {
            if (isAniRunning == false) {
                isAniRunning = true;
                this.clearAnimation();
                // When the soft keyboard may be up, it is dismissed first and the slide-out starts
                // 500 ms later. isAniRunning is already true, so calls made during the delay are
                // ignored.
                if (immKeyboard.isAcceptingText()) {
                    hideKeyboard();

                    // let the keyboard close before sliding out
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startAnimation(closeAni);
                        }
                    }, 500);
                } else {
                    this.startAnimation(closeAni);
                }
            }
        } else {
            if (immKeyboard.isAcceptingText()) {
                hideKeyboard();
            }
            this.setVisibility(INVISIBLE);
        }
    }

    /**
     * True only for VISIBLE; INVISIBLE and GONE both give false. During the slide-out the view
     * stays VISIBLE until the animation ends.
     */
    public boolean isShow() {
        if (this.getVisibility() == VISIBLE) {
            return true;
        }
        return false;
    }

    private void initAnimation() {
        openAni = AnimationUtils.loadAnimation(this.getContext(), P.getAnimId(getContext(), "slide_left_in_full"));
        openAni.setAnimationListener(animationListener);

        closeAni = AnimationUtils.loadAnimation(this.getContext(), P.getAnimId(getContext(), "slide_left_out_full"));
        closeAni.setAnimationListener(animationListener);
    }

    /**
     * Hides the keyboard through the editor's window token and drops the editor's focus; nothing
     * happens when the IME is not accepting text.
     */
    private void hideKeyboard() {
        if (immKeyboard.isAcceptingText()) {
            immKeyboard.hideSoftInputFromWindow(this.etModifyRoomName.getWindowToken(), 0);
            this.etModifyRoomName.clearFocus();
        }
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        // BACK is examined before the IME sees it, so it is caught even while the keyboard is up.
        // Only ACTION_UP of BACK reaches super, and only when there is no unsaved name on the name
        // tab; with an unsaved name the alert takes it. Every other event returns false without
        // calling super.
        if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // A visible name layout means the name tab is selected. Confirming the alert restores
            // the baseline text before sliding out, so nothing typed is kept; cancelling leaves
            // the panel and the edit as they are.
            if (rlRoomNameLayout.getVisibility() == VISIBLE && !beforeRoomName.equals(etModifyRoomName.getText().toString())) {
                MessengerAlert modifyRoomNameCancelAlert = new MessengerAlert(this.getContext());
                modifyRoomNameCancelAlert.setDesc(P.getString(this.getContext(), "roomname_alert_notice_backkey"));
                modifyRoomNameCancelAlert.setPositiveText(P.getString(this.getContext(), "roomname_alert_notice_backkey_button_out"));
                modifyRoomNameCancelAlert.setAlertListener(new AlertListener() {
                    @Override
                    public void onPositive() {
                        etModifyRoomName.setText(beforeRoomName);
                        hide(true);
                    }

                    @Override
                    public void onNegative() {

                    }
                });
                modifyRoomNameCancelAlert.show();
                return true;
            } else {
                return super.dispatchKeyEventPreIme(event);
            }
        }

        return false;
    }

    /**
     * Any gesture with two or more pointers is taken from the children and handled by this view,
     * so list rows and buttons never see multi-touch events.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getPointerCount() > 1) {
            return true;
        }

        return super.onInterceptTouchEvent(ev);
    }

    /**
     * One listener serves every clickable child and picks its action by comparing the clicked
     * view's identity.
     */
    private OnClickListener onClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == btnModifyRoomConfirm) {
                // An empty name is ignored; text is not trimmed, so a name of only spaces is sent.
                // The result arrives in onUpdateComplete under TOKEN_UPDATE_ROOM.
                if (etModifyRoomName.getText().toString().length() > 0) {
                    RoomManager.getInstance().updateRoomSubjectHandler(getContext(), roomId, etModifyRoomName.getText().toString(), TOKEN_UPDATE_ROOM, mQueryHandler);
                }
            } else if (v == rlSetPageLeftBtn) {
                // The left button warns only when the text differs from the baseline; otherwise it
                // slides the panel out directly.
                if (!beforeRoomName.equals(etModifyRoomName.getText().toString())) {
                    MessengerAlert modifyRoomNameCancelAlert = new MessengerAlert(getContext());
                    modifyRoomNameCancelAlert.setDesc(P.getString(getContext(), "roomname_alert_notice_backkey"));
                    modifyRoomNameCancelAlert.setPositiveText(P.getString(getContext(), "roomname_alert_notice_backkey_button_out"));
                    modifyRoomNameCancelAlert.setAlertListener(new AlertListener() {
                        @Override
                        public void onPositive() {
                            etModifyRoomName.setText(beforeRoomName);
                            hide(true);
                        }

                        @Override
                        public void onNegative() {

                        }
                    });
                    modifyRoomNameCancelAlert.show();
                } else {
                    hide(true);
                }
            } else if (v == btnInvite) {
                // Invite drops any unsaved name without asking, then calls inviteMember only when
                // the top view of the hierarchy is a MessengerChatRoomView.
                hideKeyboard();
                etModifyRoomName.setText(beforeRoomName);

                if (MessengerChatRoomSettingView.this.getRootView() instanceof MessengerChatRoomView) {
                    ((MessengerChatRoomView) MessengerChatRoomSettingView.this.getRootView()).inviteMember();
                }
            } else if (v == btnExit) {
                hideKeyboard();

                // Exit warns about an unsaved name; confirming calls exitChat(true) on the root
                // chat view, and cancelling does nothing.
                if (!beforeRoomName.equals(etModifyRoomName.getText().toString())) {
                    MessengerAlert modifyRoomNameCancelAlert = new MessengerAlert(getContext());
                    modifyRoomNameCancelAlert.setDesc(P.getString(getContext(), "roomname_alert_notice_backkey"));
                    modifyRoomNameCancelAlert.setPositiveText(P.getString(getContext(), "roomname_alert_notice_backkey_button_out"));
                    modifyRoomNameCancelAlert.setAlertListener(new AlertListener() {
                        @Override
                        public void onPositive() {
                            if (MessengerChatRoomSettingView.this.getRootView() instanceof MessengerChatRoomView) {
                                ((MessengerChatRoomView) MessengerChatRoomSettingView.this.getRootView()).exitChat(true);
                            }
                        }

                        @Override
                        public void onNegative() {

                        }
                    });
                    modifyRoomNameCancelAlert.show();
                } else {
                    if (MessengerChatRoomSettingView.this.getRootView() instanceof MessengerChatRoomView) {
                        ((MessengerChatRoomView) MessengerChatRoomSettingView.this.getRootView()).exitChat(true);
                    }
                }
            } else if (v == rlRoomNameLayout) {
                // Tapping the empty part of the name area just closes the keyboard.
                hideKeyboard();
            } else if (v == rlCloseBtn) {
                // Close asks the root chat view to run destroyAni(false), after a warning when the
                // name is unsaved.
                if (!beforeRoomName.equals(etModifyRoomName.getText().toString())) {
                    MessengerAlert modifyRoomNameCancelAlert = new MessengerAlert(getContext());
                    modifyRoomNameCancelAlert.setDesc(P.getString(getContext(), "roomname_alert_notice_backkey"));
                    modifyRoomNameCancelAlert.setPositiveText(P.getString(getContext(), "roomname_alert_notice_backkey_button_out"));
                    modifyRoomNameCancelAlert.setAlertListener(new AlertListener() {
                        @Override
                        public void onPositive() {
                            if (MessengerChatRoomSettingView.this.getRootView() instanceof MessengerChatRoomView) {
                                ((MessengerChatRoomView) MessengerChatRoomSettingView.this.getRootView()).destroyAni(false);
                            }
                        }

                        @Override
                        public void onNegative() {

                        }
                    });
                    modifyRoomNameCancelAlert.show();
                } else {
                    if (MessengerChatRoomSettingView.this.getRootView() instanceof MessengerChatRoomView) {
                        ((MessengerChatRoomView) MessengerChatRoomSettingView.this.getRootView()).destroyAni(false);
                    }
                }
            }
        }
    };


    private RadioGroup.OnCheckedChangeListener onMenuCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Switching to the member tab throws away unsaved edits by restoring the baseline;
            // switching to the name tab keeps the editor text and only swaps which area is
            // visible.
            if (checkedId == P.getIdsId(getContext(), "rb_member")) {
                hideKeyboard();
                etModifyRoomName.setText(beforeRoomName);
                mMemeberListView.setVisibility(VISIBLE);
                rlRoomNameLayout.setVisibility(GONE);
            } else if (checkedId == P.getIdsId(getContext(), "rb_room_name")) {
                hideKeyboard();
                mMemeberListView.setVisibility(GONE);
                rlRoomNameLayout.setVisibility(VISIBLE);
            }
        }
    };


    /**
     * Builds the member query. Mode is "single" unless the room type is Multi. For example, a
     * Multi room sends "group".
     */
    private void queryRoomMember() {
        String mode = "single";
        if (roomType == RoomType.Multi) {
            mode = "group";
        }

        // The current account's member number becomes the only selection argument, beside roomId
        // as selection.
        String memberNo = MessengerSDK.getInstance().getAccountModel(this.getContext()).getMemberNo();

        Uri uri = ProviderManager.getInstance(this.getContext()).getParticipantRosterLastInfoUri();
        // roomId, memberNo and mode go in the selection, selection-args and sort-order slots of
        // startQuery; the provider behind the URI decides what each means. Results come back in
        // onQueryComplete.
        mQueryHandler.startQuery(TOKEN_ROOM_MEMBER, null, uri, null, this.roomId, new String[]{memberNo}, mode);
    }

    /**
     * Public entry for re-running the member query while the panel is open, for example after the
     * membership changes.
     */
    public void reLoadMemberList() {
        this.queryRoomMember();
    }

    /**
     * Results are delivered on the thread whose Looper created this handler, here the thread that
     * built the view. This lets the callbacks touch views and the outer class's fields directly.
     */
    private final class QueryHandler extends AsyncQueryHandler {

        public QueryHandler(ContentResolver cr) {
            super(cr);
        }

        @Override
        protected void onUpdateComplete(int token, Object cookie, int result) {
            switch (token) {
                case TOKEN_UPDATE_ROOM:
                    // A positive row count means the room already existed and its subject was
                    // saved, so the current editor text becomes the new baseline. With zero rows,
                    // the same text is inserted as a new room and onInsertComplete finishes the
                    // save.
                    if (result > 0) {
                        beforeRoomName = etModifyRoomName.getText().toString();
                        hideKeyboard();
                        Toast.makeText(getContext(), P.getStringId(getContext(), "roomname_ui_button_naming_toast"), Toast.LENGTH_SHORT).show();
                    } else {
                        // nothing was updated, so insert the room with the new subject
                        RoomManager.getInstance().insertSingleThreadQueryHandler(getContext(), roomId, etModifyRoomName.getText().toString(), TOKEN_INSERT_ROOM_SINGLE, mQueryHandler);
                    }
                    break;
            }
        }

        @Override
        protected void onInsertComplete(int token, Object cookie, Uri uri) {
            switch (token) {
                case TOKEN_INSERT_ROOM_SINGLE:
                    // Completes the save the same way as a successful update: new baseline,
                    // keyboard hidden, confirmation toast.
                    beforeRoomName = etModifyRoomName.getText().toString();
                    hideKeyboard();
                    Toast.makeText(getContext(), P.getStringId(getContext(), "roomname_ui_button_naming_toast"), Toast.LENGTH_SHORT).show();
                    break;
            }
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            switch (token) {
                case TOKEN_ROOM_MEMBER:
                    // The adapter is switched to the new member cursor before it is read here, so
                    // the list and the derived name come from the same rows.
                    mChatMemeberListAdapter.changeCursor(cursor);

                    // A Participant-subject room has no stored name, so one is built from each
                    // member's platform_name, joined by commas. For example, rows "Ann" and "Bo"
                    // give "Ann,Bo", and an empty cursor gives "". The baseline is set to the same
                    // text, so this derived name never counts as an unsaved edit.
                    if (roomSubjectType == RoomSubjectType.Participant) {
                        StringBuilder sbRoomName = new StringBuilder();

                        if (cursor.moveToFirst()) {
                            do {
                                if (sbRoomName.length() > 0) {
                                    sbRoomName.append(",");
                                }

                                sbRoomName.append(cursor.getString(cursor.getColumnIndexOrThrow("platform_name")));
                            } while (cursor.moveToNext());
                        }

                        etModifyRoomName.setText(sbRoomName.toString());
                        beforeRoomName = etModifyRoomName.getText().toString();
                    }
                    break;
            }
        }

    }

}
