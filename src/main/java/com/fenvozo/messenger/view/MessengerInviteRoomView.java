/*
 * A slide-in panel that lists roster contacts from a content provider, lets the user tick members,
 * and then either creates a chat room or adds members to an existing one. show() clears the
 * selection and starts a background thread that builds an exclusion clause from the except members
 * and runs an async query. Typed search text re-runs the query with extra per-character and prefix
 * conditions, and each finished query swaps its cursor into the adapter. Item clicks toggle member
 * numbers in the adapter's selection set under a room-size limit, and the adapter's count callback
 * slides a bottom bar in or out. Tapping that bar calls createChat or addMember depending on
 * inviteType, while isAniRunning and isProcessing keep animations and requests from overlapping.
 */
package com.fenvozo.messenger.view;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvozo.messenger.database.ProviderManager;
import com.fenvozo.messenger.listener.CountChangeListener;
import com.fenvozo.messenger.listener.WorkResultListener;
import com.fenvozo.messenger.manager.ConnectionManager;
import com.fenvozo.messenger.manager.RoomManager;
import com.fenvozo.messenger.manager.RosterManager;
import com.fenvozo.messenger.model.RosterModel;
import com.fenvozo.messenger.sdk.MessengerSDK;
import com.fenvozo.messenger.state.InviteType;
import com.fenvozo.messenger.state.RoomType;
import com.fenvozo.messenger.ui.adapter.FriendListAdapter;
import com.fenvozo.messenger.util.Logger;
import com.fenvozo.messenger.util.P;
import com.fenvozo.messenger.util.PhoneUtils;
import com.fenvozo.messenger.util.SoundSearcher;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Registers itself as the list's item click listener, and all three constructors funnel into
 * init().
 */
public class MessengerInviteRoomView extends LinearLayout implements AdapterView.OnItemClickListener {
	private static final String				TAG								= "MessengerInviteRoomView";

	private EditText						etSearch;
	private TextView						tvSelectCountView;
	private Button							btInviteLeft, btClose;
	private LinearLayout					llRoomBottomEditLayout;
	private FriendListAdapter				mChatInviteListAdapter;
	private ListView						mInviteListView;

	private Animation						openAni, closeAni, transSlideUpAni, transSlideDownAni;
	/**
	 * Set when a bottom-bar tap starts a request and cleared by show() or by a failure callback,
	 * so repeated taps are ignored while a request is in flight.
	 */
	private boolean							isProcessing					= false;
	/**
	 * Set when an open or close sequence starts and cleared in onAnimationEnd; while it is set,
	 * show() and hide() do nothing and the bottom bar ignores taps.
	 */
	private boolean							isAniRunning					= false;
	/**
	 * Chooses how closeInviteView closes the panel: true goes through hide() and the close
	 * animation, false hides it after a delay without animating.
	 */
	private boolean							isCreatedCloseAni				= true;

	private RoomInviteListener				roomInviteListener;
	/**
	 * Null until setInviteType or setRoomId runs; null is treated like any non-Create value, so
	 * the bottom bar then calls addMember.
	 */
	private InviteType						inviteType;
	private QueryHandler					mQueryHandler;

	/**
	 * Rebuilt on every show() by the load runnable and reused as the base of each search query; an
	 * empty string means no exclusion.
	 */
	private String							exceptQuery						= "";
	/**
	 * Members already in the room: they count toward the limit in non-Create modes, are appended
	 * to the selection in createChat, and grow after a successful addMember.
	 */
	private ArrayList<RosterModel>				mExceptMembers					= new ArrayList<RosterModel>();
	private String							roomId;
	/**
	 * Replaced by a new list at the start of createChat and addMember, and that list is what the
	 * listener receives.
	 */
	private ArrayList<RosterModel>				mSelectRosterModels			= new ArrayList<RosterModel>();
	private MessengerAlert 					messengerAlert;

	/**
	 * Field initializers run after the super constructor and before init(), so getContext() is
	 * already available here.
	 */
	private InputMethodManager immKeyboard = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

	public MessengerInviteRoomView(Context context) {
		super(context);
		init();
	}

	public MessengerInviteRoomView(Context context, AttributeSet arrts) {
		super(context, arrts);
		init();
	}

	public MessengerInviteRoomView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Must finish before show() or hide(), since those use the adapter, views and animations set
	 * up here; the adapter starts with no cursor until the first query completes.
	 */
	private void init() {
		setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		setClipChildren(false);
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			setLayerType(LAYER_TYPE_HARDWARE,null);
		}
		LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(P.getLayoutId(getContext(), "mview_chat_invite"), this);

		// AsyncQueryHandler delivers onQueryComplete on the Looper of the thread that constructs
		// it, here the thread running this constructor, even when startQuery is called from the
		// load thread.
		mQueryHandler = new QueryHandler(getContext().getContentResolver());

		tvSelectCountView = (TextView) findViewById(P.getIdsId(getContext(), "tv_invite_number"));
		btClose = (Button) findViewById(P.getIdsId(getContext(), "bt_invite_right_create"));
		btClose.setOnClickListener(onClickListener);

		etSearch = (EditText) findViewById(P.getIdsId(getContext(), "et_invite_search"));
		// Returning true for every action consumes the keyboard's action key, so pressing it does
		// not trigger any default editor action.
		etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				return true;
			}
		});
		etSearch.addTextChangedListener(textWatcher);

		mInviteListView = (ListView) findViewById(P.getIdsId(getContext(), "lv_invite_list"));
        // A 50dp blank footer added as not selectable, so it pads the end of the list without
        // reacting to clicks.
        RelativeLayout footer = (RelativeLayout)li.inflate(P.getLayoutId(getContext(), "empty_footer"), null);
        footer.setLayoutParams(new ListView.LayoutParams(LayoutParams.FILL_PARENT, PhoneUtils.getDpToPixel(getContext(), 50)));
        mInviteListView.addFooterView(footer, null, false);
		mInviteListView.setOnScrollListener(scrollListener);
		mInviteListView.setOnItemClickListener(this);

		btInviteLeft = (Button) findViewById(P.getIdsId(getContext(), "bt_invite_navi_left"));
		btInviteLeft.setOnClickListener(onClickListener);

		llRoomBottomEditLayout = (LinearLayout) findViewById(P.getIdsId(getContext(), "ic_room_bottom_edit"));
		llRoomBottomEditLayout.setOnClickListener(onClickListener);

		// Edit mode makes rows selectable, and the count listener is what shows or hides the
		// bottom bar as selections change.
		mChatInviteListAdapter = new FriendListAdapter(getContext().getApplicationContext(), null, true);
		mChatInviteListAdapter.setEditMode(true);
		mChatInviteListAdapter.setSelectCountChangeListener(inviteSelectedChangeCountListener);
		mInviteListView.setAdapter(mChatInviteListAdapter);

		initAnimation();
	}

	/**
	 * Builds a WHERE fragment matching searchField against the typed text, or null when constraint
	 * is null. Each character is tested by position with substr (initial-sound characters through
	 * SoundSearcher), and the per-character tests are ANDed; since SQL binds AND tighter than OR,
	 * the GLOB prefix match is a second, independent alternative. For "ab" on display_name this
	 * gives (substr(display_name,1,1)='a' AND substr(display_name,2,1)='b' OR UPPER(display_name)
	 * GLOB 'AB*').
	 */
	private String makeSearchQuery(CharSequence constraint, String searchField) {
		if (constraint != null) {
			StringBuilder buffer = new StringBuilder();
			int constraintLength = constraint.length();
			buffer.append("(");
			for (int i = 0; i < constraintLength; i++) {
				buffer.append("substr(" + searchField + "," + (i + 1) + ",1)");
				if (SoundSearcher.isInitialSound(constraint.charAt(i))) {
					buffer.append(SoundSearcher.chosungQuery(constraint.charAt(i)));
				} else {
					// single quotes are doubled so the typed text stays inside the SQL literal
					buffer.append("='" + String.valueOf(constraint.charAt(i)).replace("'", "''") + "'");
				}
				if (constraintLength != i + 1) {
					buffer.append(" AND ");
				}
			}
			buffer.append(" OR " + "UPPER(" + searchField + ") GLOB '" + constraint.toString().toUpperCase().replace("'", "''") + "*'");
			buffer.append(")");
			return buffer.toString();
		}
		return null;
	}

	/**
	 * Token and cookie are ignored, so whichever query finishes last supplies the list, regardless
	 * of the order the queries were started.
	 */
	private class QueryHandler extends AsyncQueryHandler {

		public QueryHandler(ContentResolver cr) {
			super(cr);
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			mChatInviteListAdapter.changeCursor(cursor);
		}
	}

	/**
	 * Toggles a member in the adapter's selection set. Only adding is limited: in Create mode the
	 * new count may not exceed the room maximum (max 10 with 10 selected gives 11, so the alert
	 * shows); in other modes the existing members plus the new selection count may not exceed it.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// The footer is not selectable, so a click always lands on a data row whose cursor carries
		// a member_no column.
		Cursor c = (Cursor) parent.getItemAtPosition(position);
		String memberNo = c.getString(c.getColumnIndex("member_no"));
		if (mChatInviteListAdapter.isEditMode()) {
			if (mChatInviteListAdapter.getSelectHashSet().contains(memberNo)) {
				mChatInviteListAdapter.getSelectHashSet().remove(memberNo);
			} else {
				int currentSelectCount = mChatInviteListAdapter.getSelectHashSet().size();
				int maxRoomCount = ConnectionManager.getInstance(getContext()).getMessengerRoomMaxCount();
				if (inviteType == InviteType.Create && currentSelectCount + 1 > maxRoomCount) {
					showMaxRoomLimitAlert();
					return;
				} else if (inviteType != InviteType.Create && mExceptMembers.size() + currentSelectCount + 1 > maxRoomCount) {
					showMaxRoomLimitAlert();
					return;
				}
				mChatInviteListAdapter.getSelectHashSet().add(memberNo);
			}
			mChatInviteListAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Formats the notice string with the current room maximum and shows it with only the positive
	 * button.
	 */
	public void showMaxRoomLimitAlert() {
		messengerAlert = new MessengerAlert(getContext());
		messengerAlert.setDesc(String.format(P.getString(MessengerInviteRoomView.this.getContext(), "roomname_alert_notice_maxmember"), ConnectionManager.getInstance(MessengerInviteRoomView.this.getContext()).getMessengerRoomMaxCount()));
		messengerAlert.setGoneNegativeBtn();
		messengerAlert.show();
	}

	/**
	 * Resets the selection and bottom bar before opening; the open animation's start then makes
	 * the panel visible and resets the count text to 0.
	 */
	public void show() {
		if (!isAniRunning) {
			isProcessing = false;
			llRoomBottomEditLayout.setVisibility(View.INVISIBLE);
			llRoomBottomEditLayout.clearAnimation();
			mSelectRosterModels.clear();
			mChatInviteListAdapter.getSelectHashSet().clear();
			isAniRunning = true;
			// The exclusion clause is built on a new thread, and the query itself then runs
			// asynchronously through mQueryHandler.
			new Thread(mInviteListLoadRunnable).start();
			this.clearAnimation();
			this.startAnimation(openAni);
		}
	}

	/**
	 * isAniRunning is set before the 500 ms delay, so a show() or hide() issued during the wait is
	 * ignored; the close animation's end makes the panel invisible and empties the search text.
	 */
	public void hide() {
		if (!isAniRunning) {
			if(immKeyboard.isAcceptingText()){
				hideKeyboard();
			}
			isAniRunning = true;
			this.postDelayed(new Runnable() {
				@Override
				public void run() {
					MessengerInviteRoomView.this.clearAnimation();
					MessengerInviteRoomView.this.startAnimation(closeAni);
				}
			}, 500);
		}
	}

	/**
	 * Only VISIBLE counts, and the close path leaves the panel INVISIBLE, never GONE.
	 */
	public boolean isShow() {
		if (this.getVisibility() == View.VISIBLE) {
			return true;
		}
		return false;
	}

	@Override
	public boolean dispatchKeyEventPreIme(KeyEvent event) {
		return super.dispatchKeyEventPreIme(event);
	}

	/**
	 * Clearing focus after hiding the keyboard stops the search field from holding the input
	 * connection.
	 */
	private void hideKeyboard() {
		if(immKeyboard.isAcceptingText()){
			immKeyboard.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
			etSearch.clearFocus();
		}
	}

	/**
	 * All four animations share one listener, which tells them apart by comparing identity with
	 * these fields.
	 */
	private void initAnimation() {
		openAni = AnimationUtils.loadAnimation(getContext(), P.getAnimId(getContext(), "slide_left_in_full"));
		openAni.setAnimationListener(animationListener);
		closeAni = AnimationUtils.loadAnimation(getContext(), P.getAnimId(getContext(), "slide_left_out_full"));
		closeAni.setAnimationListener(animationListener);

		transSlideUpAni = AnimationUtils.loadAnimation(getContext(), P.getAnimId(getContext(), "layout_up_animation"));
		transSlideUpAni.setAnimationListener(animationListener);
		transSlideDownAni = AnimationUtils.loadAnimation(getContext(), P.getAnimId(getContext(), "layout_down_animation"));
		transSlideDownAni.setAnimationListener(animationListener);
	}

	/**
	 * The listener is reattached to the new objects, and since it compares against the openAni and
	 * closeAni fields, the replacements are recognized as the open and close animations.
	 */
	public void setAnimation(int startAnim, int closeAnim) {
		openAni = AnimationUtils.loadAnimation(getContext(), startAnim);
		openAni.setAnimationListener(animationListener);
		closeAni = AnimationUtils.loadAnimation(getContext(), closeAnim);
		closeAni.setAnimationListener(animationListener);
	}

    /**
     * Any exception from closing, including when no cursor has been loaded yet, is swallowed.
     */
    public void destroyCursor() {
        if(mChatInviteListAdapter != null){
            try {
                mChatInviteListAdapter.getCursor().close();
            }catch (Exception e){}
        }
    }

	private Animation.AnimationListener	animationListener	= new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {
			// Making the panel visible at animation start lets the slide-in be seen from its first
			// frame.
			if (animation == openAni) {
				tvSelectCountView.setText("0");
				MessengerInviteRoomView.this.setVisibility(View.VISIBLE);
			} else if (transSlideUpAni == animation) {
				llRoomBottomEditLayout.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// Emptying the search text only after the panel is INVISIBLE means the text watcher
			// skips the query it would otherwise start.
			if (animation == closeAni) {
				MessengerInviteRoomView.this.setVisibility(View.INVISIBLE);
				MessengerInviteRoomView.this.clearAnimation();
				etSearch.setText("");
			} else if (animation == transSlideDownAni) {
				llRoomBottomEditLayout.setVisibility(View.INVISIBLE);
				llRoomBottomEditLayout.clearAnimation();
			}
			// Reached at the end of every animation sharing this listener, including the bottom
			// bar's slide up and slide down.
			isAniRunning = false;
		}
	};

	private AbsListView.OnScrollListener			scrollListener		= new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Dragging the list by touch hides the keyboard; fling and idle states leave it alone.
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
				hideKeyboard();
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}
	};

	private TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Skips text changes while hidden, such as the search field being cleared on close or
			// reset, so no query starts then.
			if (MessengerInviteRoomView.this.getVisibility() != View.VISIBLE){
				return;
			}
			if(s.toString().length() > 0) {
				// A trailing low surrogate means the last character is part of a supplementary
				// character such as an emoji.
				if(Character.UnicodeBlock.of(s.charAt(s.length()-1)) == Character.UnicodeBlock.LOW_SURROGATES) {
					// drop a trailing surrogate pair from the search text
					String checkStr = s.toString().substring(0, s.length()-2);
					// setText re-enters this watcher with the shortened text, which runs the query
					// on that pass; returning here keeps it from querying twice.
					if(!s.toString().equals(checkStr)) {
						MessengerInviteRoomView.this.etSearch.setText(checkStr);
						MessengerInviteRoomView.this.etSearch.setSelection(checkStr.length());
						return;
					}
				}else{
					// Example: with exceptQuery R.member_no!='1' the selection becomes
					// R.member_no!='1' AND ((display_name clause) OR (character_name clause)), so
					// excluded members stay out of the search results.
					String displayNameQuery = makeSearchQuery(s, "display_name");
					StringBuilder query = null;
					if(displayNameQuery != null){
						query = new StringBuilder(exceptQuery);
						query.append(exceptQuery.length() > 0 ? " AND (" : "(");
						query.append(displayNameQuery).append(" OR ").append(makeSearchQuery(s, "character_name"));
						query.append(")");
					}
					String guid = MessengerSDK.getInstance().getAccountModel(getContext()).getMemberNo();
					String gameId = MessengerSDK.getInstance().getAccountModel(getContext()).getGameId();
					// The same three arguments in the same order (game id, then the member number
					// twice) are passed with every query of this URI here.
					final String[] selArgs = new String[] { gameId, guid, guid};
					Uri chatRosterResourceAlignUri = ProviderManager.getInstance(getContext()).getChatRosterResourceAlignUri();
					mQueryHandler.startQuery(0, null, chatRosterResourceAlignUri, null, query.toString(), selArgs, null);
					return;
				}
			}
			// Reached for empty text, which reloads the list filtered only by the exclusion
			// clause.
			String guid = MessengerSDK.getInstance().getAccountModel(getContext()).getMemberNo();
			String gameId = MessengerSDK.getInstance().getAccountModel(getContext()).getGameId();
			final String[] selArgs = new String[] { gameId, guid, guid};
			Uri chatRosterResourceAlignUri = ProviderManager.getInstance(getContext()).getChatRosterResourceAlignUri();
			mQueryHandler.startQuery(0, null, chatRosterResourceAlignUri, null, exceptQuery, selArgs, null);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	/**
	 * The left button closes the panel, the close button asks the root view to run
	 * destroyAni(false) when it is one of the two known screens, and the bottom bar starts the
	 * request.
	 */
	private OnClickListener	onClickListener	= new OnClickListener() {
												@Override
												public void onClick(View v) {
													if (v == btInviteLeft) {
														MessengerInviteRoomView.this.hide();
													} else if (v == btClose) {
														if (MessengerInviteRoomView.this.getRootView() instanceof MessengerMainView) {
															((MessengerMainView) MessengerInviteRoomView.this.getRootView()).destroyAni(false);
														} else if (MessengerInviteRoomView.this.getRootView() instanceof MessengerChatRoomView) {
															((MessengerChatRoomView) MessengerInviteRoomView.this.getRootView()).destroyAni(false);
														}
													} else if (v == llRoomBottomEditLayout) {
														// Blocks a second request while one is in flight,
														// and a tap counts only with at least one member
														// selected and no animation running.
														if (isProcessing) {
															return;
														}
														if (mChatInviteListAdapter.getSelectHashSet().size() > 0 && !isAniRunning) {
															isProcessing = true;
															if (inviteType == InviteType.Create) {
																createChat();
															} else {
																addMember();
															}
														}
													}
												}
											};

	/**
	 * Runs on the thread started by show(); exceptQuery written here is later read on the UI
	 * thread by the text watcher.
	 */
	private Runnable			mInviteListLoadRunnable	= new Runnable() {
															@Override
															public void run() {
																// With no except members exceptQuery is emptied. For
																// members "1" and "2" it becomes
																// R.member_no!='1' AND R.member_no!='2'.
																if (mExceptMembers.size() > 0) {
																	StringBuilder selection = new StringBuilder();
																	for (RosterModel member : mExceptMembers) {
																		if (selection.length() > 0) {
																			selection.append(" AND ");
																		}
                                                                        // Member numbers go straight into the clause as
                                                                        // quoted literals, with R. as the column prefix.
                                                                        selection.append("R.").append("member_no").append("!='").append(member.getMemberNo()).append("'");
																	}
																	exceptQuery = selection.toString();
																} else {
																	exceptQuery = "";
																}
																String guid = MessengerSDK.getInstance().getAccountModel(getContext()).getMemberNo();
																String gameId = MessengerSDK.getInstance().getAccountModel(getContext()).getGameId();
																final String[] selArgs = new String[] { gameId, guid, guid};
																Uri chatRosterResourceAlignUri = ProviderManager.getInstance(getContext()).getChatRosterResourceAlignUri();

																mQueryHandler.startQuery(0, null, chatRosterResourceAlignUri, null, exceptQuery, selArgs, null);
															}
														};

	/**
	 * Stored as is; show() does not reset it.
	 */
	public void setInviteType(InviteType inviteType) {
		this.inviteType = inviteType;
		
	}

	/**
	 * A Single room maps to Create, so inviting from a one-to-one chat goes through createChat,
	 * and any other room type maps to Add; both paths also set the same title text.
	 */
	public void setRoomId(String roomId, RoomType roomType) {
		this.roomId = roomId;
		if(roomType == RoomType.Single){
			setInviteType(InviteType.Create);
		}else{
			setInviteType(InviteType.Add);
		}
		TextView tvTitle = (TextView) findViewById(P.getIdsId(getContext(), "text_msg_invite"));
		tvTitle.setText(P.getStringId(getContext(), "roominvite_ui_button_invite"));
	}

	public void setRoomInviteListener(RoomInviteListener listener) {
		this.roomInviteListener = listener;
	}

	/**
	 * Resolves each selected member number to a RosterModel and appends the except members. A
	 * total of one in Create mode asks the listener for a Single room keyed by that member number,
	 * with no server request; otherwise a group room is requested and the listener gets its id.
	 * Example: selecting A from a single chat with B gives [A, B], so a group room; selecting A
	 * alone with no except members gives [A], so a Single room.
	 */
	private void createChat() {
		Logger.e(TAG, "createChat()");
		mSelectRosterModels = new ArrayList<RosterModel>();
		HashSet<String> selectHashSet = mChatInviteListAdapter.getSelectHashSet();
		RosterModel rosterModel;
		if (selectHashSet.size() > 0) {
			for (String memberNo : selectHashSet) {
				rosterModel = RosterManager.getInstance().getRosterModel(memberNo);
				if(rosterModel == null){
					// A member number missing from the roster is filled in with that number for
					// both constructor arguments.
					rosterModel = new RosterModel(memberNo, memberNo);
				}
				mSelectRosterModels.add(rosterModel);
			}
		} else {
			// Clears isProcessing so an empty selection does not block later taps.
			isProcessing = false;
			return;
		}
		mSelectRosterModels.addAll(mExceptMembers);

        if(mSelectRosterModels.size() == 1 && inviteType == InviteType.Create){
            String toUserJid = mSelectRosterModels.get(0).getMemberNo();
            roomInviteListener.createRoom(RoomType.Single, toUserJid, mSelectRosterModels);
            closeInviteView();
            mChatInviteListAdapter.getSelectHashSet().clear();
            mChatInviteListAdapter.notifyDataSetChanged();
            return;
        }

		RoomManager.getInstance().reqCreateGroupRoom(getContext(), mSelectRosterModels, new WorkResultListener<String>() {

            @Override
            public void onResult(String roomId) {
                // The own model is added only after the request, so the request lists just the
                // invited members, while the subject, the stored member count and the participant
                // update include self; for example, two invitees give a count of 3.
                mSelectRosterModels.add(RosterManager.getInstance().getMyRosterModel(getContext()));
                // create room subject setting
                String subject = RoomManager.getInstance().makeParticipantSubject(getContext(), mSelectRosterModels);
                // create room table insert
                RoomManager.getInstance().insertDatabaseGroupRoom(getContext(), roomId, subject, mSelectRosterModels.size());

                if (immKeyboard.isAcceptingText()) {
                    hideKeyboard();
                }
                // invite member resource
                RoomManager.getInstance().updateRoomParticipatedMember(getContext(), roomId, mSelectRosterModels);

                roomInviteListener.createRoom(RoomType.Multi, roomId, mSelectRosterModels);

                closeInviteView();
                mChatInviteListAdapter.getSelectHashSet().clear();
                mChatInviteListAdapter.notifyDataSetChanged();
            }
            @Override
            public void onFail(int Code, String message) {
                // Clearing isProcessing lets the user tap again after the error alert; exceptions
                // raised while showing the alert are only printed.
                isProcessing = false;
                try {
                    P.showErrorAlert(getContext(), Code, message, MessengerInviteRoomView.this);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }, (ViewGroup) getRootView());

	}

	/**
	 * The non-animated path hides the panel and empties the search text after 500 ms without
	 * touching isAniRunning.
	 */
	private void closeInviteView() {
		if (isCreatedCloseAni) {
			hide();
		} else {
			this.postDelayed(new Runnable() {
				@Override
				public void run() {
					MessengerInviteRoomView.this.clearAnimation();
					MessengerInviteRoomView.this.setVisibility(View.INVISIBLE);
					etSearch.setText("");
				}
			}, 500);
		}
	}

	/**
	 * Unlike createChat, only the newly selected members are sent, and on success they are merged
	 * into mExceptMembers so the room limit counts them and the next show() excludes them. The
	 * full merged list goes to updateRoomParticipatedMember, and only the new members go to the
	 * listener. isProcessing stays set after success until the next show() clears it.
	 */
	private void addMember() {
		mSelectRosterModels = new ArrayList<RosterModel>();
		HashSet<String> selectHashSet = mChatInviteListAdapter.getSelectHashSet();
		RosterModel rosterModel;
		if (selectHashSet.size() > 0) {
			for (String memberNo : selectHashSet) {
				rosterModel = RosterManager.getInstance().getRosterModel(memberNo);
				if(rosterModel == null){
					rosterModel = new RosterModel(memberNo, memberNo);
				}
				mSelectRosterModels.add(rosterModel);
			}
		} else {
			return;
		}
		
		RoomManager.getInstance().reqAddGroupRoomMember(getContext(), roomId, mSelectRosterModels, new WorkResultListener<Boolean>() {
            @Override
            public void onResult(Boolean object) {
                mExceptMembers.addAll(mSelectRosterModels);
                RoomManager.getInstance().updateRoomParticipatedMember(getContext(), roomId, mExceptMembers);
                roomInviteListener.addRoom(RoomType.Multi, roomId, mSelectRosterModels);
                hide();
            }
            @Override
            public void onFail(int Code, String message) {
                isProcessing = false;
                try {
                    P.showErrorAlert(getContext(), Code, message, MessengerInviteRoomView.this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
	}

	/**
	 * createRoom receives either Single with a member number as the id or Multi with the server
	 * room id; addRoom receives only the newly added members.
	 */
	public interface RoomInviteListener {
		public void createRoom(RoomType roomType, String roomId, ArrayList<RosterModel> selectItemArray);

		public void addRoom(RoomType roomType, String roomId, ArrayList<RosterModel> selectItemArray);

		public void onFail();
	}

	/**
	 * Copies into the panel's own list; to affect the exclusion clause it must run before show(),
	 * whose load thread reads it.
	 */
	public void setExceptMembers(List<RosterModel> exceptMembers) {
		mExceptMembers.clear();
		mExceptMembers.addAll(exceptMembers);
	}

	/**
	 * The bar slides up when the count first becomes positive and slides down when it returns to
	 * zero. Checking visibility stops an animation from restarting, since the bar turns VISIBLE at
	 * slide-up start and INVISIBLE at slide-down end.
	 */
	private CountChangeListener	inviteSelectedChangeCountListener	= new CountChangeListener() {
		@Override
		public void count(int count) {
			tvSelectCountView.setText(String.valueOf(count));

			if (count > 0 && llRoomBottomEditLayout.getVisibility() == View.INVISIBLE) {
				llRoomBottomEditLayout.startAnimation(transSlideUpAni);
			} else if (count == 0 && llRoomBottomEditLayout.getVisibility() == View.VISIBLE) {
				llRoomBottomEditLayout.startAnimation(transSlideDownAni);
			}
		}
	};

	/**
	 * Read only by closeInviteView, after a room is created.
	 */
	public void setCreateCloseAni(boolean b) {
		isCreatedCloseAni = b;
	}
	
	/**
	 * Hides at once with no animation and leaves isAniRunning and isProcessing as they are; the
	 * text is cleared after hiding, so the watcher starts no query.
	 */
	public void resetView() {
		MessengerInviteRoomView.this.setVisibility(View.INVISIBLE);
		MessengerInviteRoomView.this.clearAnimation();
		etSearch.setText("");
	}
}
