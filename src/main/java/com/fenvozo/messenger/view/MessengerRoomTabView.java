/*
 * Shows the signed-in member's chat rooms in a list tab filled by an asynchronous content provider
 * query, and lets the user open a room or select rooms to leave. loadData builds the adapter and
 * the QueryHandler. After that, queryRoom reruns whenever the window becomes visible, and
 * QueryHandler swaps the adapter's cursor when the query finishes. A row click either opens the
 * room through the root MessengerMainView or MessengerWidgetView, or, in edit mode, toggles the
 * room id in the adapter's selection set. The edit button slides in a bottom menu whose exit
 * action turns on edit mode; the selection count then shows or hides a second bar, and that bar's
 * confirmation alert runs exitRooms.
 */
package com.fenvozo.messenger.view;

import android.content.AsyncQueryHandler;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.support.v4.widget.CursorAdapter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvozo.messenger.database.ProviderManager;
import com.fenvozo.messenger.listener.AlertListener;
import com.fenvozo.messenger.listener.CountChangeListener;
import com.fenvozo.messenger.listener.WorkResultListener;
import com.fenvozo.messenger.loader.MessengerLoadTask;
import com.fenvozo.messenger.manager.ConnectionManager;
import com.fenvozo.messenger.manager.MessageManager;
import com.fenvozo.messenger.manager.RoomManager;
import com.fenvozo.messenger.manager.RosterManager;
import com.fenvozo.messenger.model.AccountModel;
import com.fenvozo.messenger.model.RoomModel;
import com.fenvozo.messenger.model.RosterModel;
import com.fenvozo.messenger.notifier.MessengerUnReadCountNotifier;
import com.fenvozo.messenger.sdk.MessengerSDK;
import com.fenvozo.messenger.state.OpenRoomType;
import com.fenvozo.messenger.state.RoomType;
import com.fenvozo.messenger.ui.adapter.RoomListAdapter;
import com.fenvozo.messenger.util.Logger;
import com.fenvozo.messenger.util.LoggerService;
import com.fenvozo.messenger.util.P;
import com.fenvozo.messenger.util.PhoneUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

public class MessengerRoomTabView extends MegaTabView implements AdapterView.OnItemClickListener{
	
	private static final String TAG = "MessengerRoomListView";

	/**
	 * Static, so it is true only for the first instance built in the process; init passes it to
	 * the log call and then clears it.
	 */
	private static boolean sShowLogger = true;

	// UI
	private Button btEditBtn;
	/**
	 * Shown in place of btEditBtn while a bottom menu is open or selection mode is on, and hidden
	 * again by the matching hide paths.
	 */
	private Button btEditCancelBtn;
	private Button btCloseBtn;

	private TextView tvTitle;
	private TextView tvTitleNumber;
	
	/**
	 * Offline banner; showView makes it visible only when ConnectionManager reports no login.
	 */
	private View vOff;
	
	private LayoutInflater layoutInflater;
	private ContentResolver mContentResolver;

	private MessengerAlert messengerAlert;
	/**
	 * Fixed 50 dp footer row appended to the list in init.
	 */
	private RelativeLayout footer;
	private ListView mRoomListView;

	private Animation transSlideUpAni;
	private Animation transSlideDownAni;

	private LinearLayout llBottomEditLayout;
	private LinearLayout llBottomExitLayout;
	/**
	 * Target of both slide animations' listeners; every show or hide method points it at its own
	 * layout before starting an animation, so the listener changes the visibility of the right
	 * bar.
	 */
	private LinearLayout llBottomAnimationLayout;

	private Button btnCreateRoom;
	private Button btnExitRoom;

	private static final int TOKEN_ROOM = 0;
	/**
	 * Created in loadData, so it stays null until then; destroyCursor and editCancelView check for
	 * that.
	 */
	private RoomListAdapter mRoomAdapter;

	/**
	 * Also created in loadData; queryRoom dereferences it, so every call to queryRoom relies on
	 * loadData having run.
	 */
	private QueryHandler mQueryHandler;

	public MessengerRoomTabView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public MessengerRoomTabView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MessengerRoomTabView(Context context) {
		super(context);
		init();
	}

	/**
	 * Closes the adapter's current cursor and does nothing if no data has been loaded or no query
	 * result has arrived yet.
	 */
	public void destroyCursor() {
		if (mRoomAdapter != null && mRoomAdapter.getCursor() != null) {
			mRoomAdapter.getCursor().close();
		}
	}

	/**
	 * Order matters here: the list view and buttons must be looked up before layoutChange and
	 * initAnimation, because both use those fields.
	 */
	private void init() {
		mContentResolver = getContext().getApplicationContext().getContentResolver();
		setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		setClipChildren(false);

		// The hardware layer is requested only on Ice Cream Sandwich and later.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			setLayerType(View.LAYER_TYPE_HARDWARE, null);
		}
		layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Main View
		layoutInflater.inflate(P.getLayoutId(getContext(), "mview_main_chatlist"), this);

		// Title
		
		btEditBtn = (Button) findViewById(P.getIdsId(getContext(), "bt_title_right_edit"));
		btEditBtn.setOnClickListener(onClickListener);
		btEditCancelBtn=(Button) findViewById(P.getIdsId(getContext(), "bt_room_left"));
		btEditCancelBtn.setOnClickListener(onClickListener);
		btCloseBtn = (Button) findViewById(P.getIdsId(getContext(), "bt_title_right_close"));
		btCloseBtn.setOnClickListener(onClickListener);

		// Offline View
		vOff = findViewById(P.getIdsId(getContext(), "v_offline"));

		// List View Footer
		footer = (RelativeLayout)layoutInflater.inflate(P.getLayoutId(getContext(), "empty_footer"), null);
		footer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, PhoneUtils.getDpToPixel(getContext(), 50)));
		footer.setOnClickListener(onClickListener);

		// List View
		mRoomListView = (ListView) findViewById(P.getIdsId(getContext(), "lv_chat_list"));
		mRoomListView.addFooterView(footer);
		mRoomListView.setOnItemClickListener(this);

		// 선택 레이아웃
		llBottomEditLayout = (LinearLayout) findViewById(P.getIdsId(getContext(), "ic_bottom_edit"));

		// 삭제 레이아웃
		llBottomExitLayout = (LinearLayout) findViewById(P.getIdsId(getContext(), "ic_bottom_exit"));
		llBottomExitLayout.setOnClickListener(onClickListener);

		// 처음 붙었을때는 선택 레이아웃으로 고정
		llBottomAnimationLayout = llBottomEditLayout;

		btnCreateRoom = (Button) findViewById(P.getIdsId(getContext(), "btn_create_room"));
		btnCreateRoom.setOnClickListener(onClickListener);
		btnExitRoom = (Button)findViewById(P.getIdsId(getContext(), "btn_exit_room"));
		btnExitRoom.setOnClickListener(onClickListener);

		tvTitle= (TextView)findViewById(P.getIdsId(getContext(), "tv_title"));
		tvTitleNumber = (TextView)findViewById(P.getIdsId(getContext(), "tv_title_number"));

		// layout setting
		layoutChange(getResources().getConfiguration().orientation);
		// initialization animation
		initAnimation();

		// The final argument is true only for the first view created in the process, because
		// sShowLogger is cleared right after this call.
		AccountModel accountModel = MessengerSDK.getInstance().getAccountModel(getContext());
		LoggerService.getInstance(getContext()).putLog(accountModel.getMemberNo(), accountModel.getMarketGameId(), "150904", "000", sShowLogger);
		sShowLogger = false;
	}

	/**
	 * Reapplies the list margin for the new orientation each time the configuration changes while
	 * this view is attached.
	 */
	@Override
	public void dispatchConfigurationChanged(Configuration newConfig) {
		super.dispatchConfigurationChanged(newConfig);
		layoutChange(newConfig.orientation);
	}

	/**
	 * In portrait the list keeps 50 dp free at the bottom; in landscape the margin is zero. Any
	 * other orientation value leaves the previous margins unchanged.
	 */
	private void layoutChange(int orientation) {
		RelativeLayout.LayoutParams listLayoutParams = (RelativeLayout.LayoutParams) mRoomListView.getLayoutParams();
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			listLayoutParams.setMargins(0, 0, 0, PhoneUtils.getDpToPixel(getContext(), 50));
		} else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			listLayoutParams.setMargins(0, 0, 0, 0);
		}
		mRoomListView.setLayoutParams(listLayoutParams);
	}

	/**
	 * Each call builds a new adapter with no cursor and a new QueryHandler bound to it, then
	 * starts the first room query. Rows appear only when onQueryComplete hands over the cursor.
	 */
	@Override
	public void loadData() {
		super.loadData();

		mRoomAdapter = new RoomListAdapter(getContext().getApplicationContext(), null, true);
		mRoomAdapter.setSelectCountChangeListener(countChangeListener);
		mRoomListView.setAdapter(mRoomAdapter);

		mQueryHandler = new QueryHandler(mContentResolver, mRoomAdapter);

		queryRoom();
	}

	/**
	 * The member number goes in as the only selection argument with a null selection string, so
	 * the provider behind the chat-thread roster URI decides how it is applied.
	 */
	private void queryRoom() {
		String memberNo = MessengerSDK.getInstance().getAccountModel(getContext()).getMemberNo();
		Uri uri = ProviderManager.getInstance(getContext().getApplicationContext()).getChatThreadRosterUri();
		mQueryHandler.startQuery(TOKEN_ROOM, null, uri,	null, null, new String[]{memberNo}, null);
	}

	@Override
	public void showView() {
		super.showView();

		if (ConnectionManager.getInstance(getContext()).isLogin()) {
			vOff.setVisibility(View.GONE);
		} else {
			vOff.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Slide-up makes the target bar visible as the animation starts. Slide-down hides it and
	 * clears the animation only when it ends, so the bar stays on screen while it slides out.
	 */
	private void initAnimation() {
		transSlideUpAni = AnimationUtils.loadAnimation(getContext(), P.getAnimId(getContext(), "layout_up_animation"));
		transSlideUpAni.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				llBottomAnimationLayout.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});

		transSlideDownAni = AnimationUtils.loadAnimation(getContext(), P.getAnimId(getContext(), "layout_down_animation"));
		transSlideDownAni.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				llBottomAnimationLayout.setVisibility(View.INVISIBLE);
				llBottomAnimationLayout.clearAnimation();
			}
		});
	}

	/**
	 * Leaving the tab always drops edit mode and closes both bottom bars.
	 */
	@Override
	public void hideView() {
		super.hideView();

		editCancelView();
	}

	/**
	 * Restores the normal title and sets the number to the adapter's row count, which is the room
	 * count instead of a selection count. Skipped entirely before loadData.
	 */
	private void editCancelView() {
		if (mRoomAdapter != null) {
			mRoomAdapter.setEditMode(false);
			hideBottomEditMenu();
			hideBottomExitMenu();
			tvTitleNumber.setText(String.valueOf(mRoomAdapter.getCount()));
			tvTitle.setText(P.getStringId(getContext(), "chattinglist_ui_label_pagetitle"));
			btEditBtn.setVisibility(View.VISIBLE);
			btEditCancelBtn.setVisibility(View.GONE);
		}
	}

	/**
	 * Single rooms are queued as delete operations and applied in one batch; group rooms each send
	 * their own exit request, whose result or failure is not awaited here.
	 */
	private void exitRooms(){

		Logger.e(TAG, "exitRooms()");

		// An empty selection returns at once, so no batch or unread-count update happens.
		if(mRoomAdapter.getSelectHashSet().size() == 0){
			return;
		}
		
		int successCount=0;
		// 중복방지를 위한 HashSet
		HashSet<String> roomSet = mRoomAdapter.getSelectHashSet();
		ArrayList<ContentProviderOperation> opList = new ArrayList<ContentProviderOperation>();

		Iterator<String> iterator = roomSet.iterator();
		RoomModel roomModel = null;
		while(iterator.hasNext()){

			String roomId = iterator.next();
			roomModel = RoomManager.getInstance().getRoomInfo(getContext(), roomId);

			if(roomModel != null) {
				if(roomModel.getRoomType() == RoomType.Single) {
					RoomManager.deleteRoomAppendBuilder(getContext(), roomModel.getRoomId(), opList);
				} else {
					// The unread count is refreshed on both success and failure, on a background
					// load task.
					RoomManager.getInstance().reqExitGroupRoom(getContext(),
							roomModel.getRoomId(), new WorkResultListener<String>() {

								@Override
								public void onResult(String object) {
									notifyUnReadcount();
								}

								@Override
								public void onFail(int errorCode, String errorMsg) {
									notifyUnReadcount();
								}

								private void notifyUnReadcount() {
									new MessengerLoadTask<Boolean>(getContext(), false) {
										@Override
										public Boolean onTask() {
											MessengerUnReadCountNotifier.notifyUnReadCount(
													MessageManager.getAllMessageUnreadCount(getContext()));
											return null;
										}
									}.execute();
								}
							});
				}
				// Counts rooms that were found locally, including group rooms whose exit request
				// has only been sent, not confirmed.
				successCount++;
			}
		}
		try {
			// The unread count is recalculated only after a non-empty batch; group exits refresh
			// it in their own callbacks.
			if (!opList.isEmpty()) {
				getContext().getContentResolver().
				applyBatch(ProviderManager.providerAuthority, opList);
				MessengerUnReadCountNotifier.notifyUnReadCount(
						MessageManager.getAllMessageUnreadCount(getContext()));
			}
		} catch (Exception e) {
			Logger.e(TAG, "exitRooms Delete Error...");
		}
		// Edit mode ends only when every selected id resolved to a RoomModel. For example, with 3
		// selected and 1 not found, successCount is 2 and the selection screen stays open.
		if(successCount == mRoomAdapter.getSelectHashSet().size()){
			editCancelView();
		}
	}

	/**
	 * Acts only when the exit bar is INVISIBLE, so a repeated count change while the bar is
	 * already shown does not restart the animation.
	 */
	private void showBottomExitMenu() {
		if (llBottomExitLayout.getVisibility() == View.INVISIBLE) {
			llBottomAnimationLayout = llBottomExitLayout;
			llBottomExitLayout.startAnimation(transSlideUpAni);
			btEditBtn.setVisibility(View.GONE);
			btEditCancelBtn.setVisibility(View.VISIBLE);
		}
	}

	private void hideBottomExitMenu() {
		if (llBottomExitLayout.getVisibility() == View.VISIBLE) {
			llBottomAnimationLayout = llBottomExitLayout;
			llBottomExitLayout.startAnimation(transSlideDownAni);
			btEditBtn.setVisibility(View.VISIBLE);
			btEditCancelBtn.setVisibility(View.GONE);
		}
	}

	private void showBottomEditMenu() {
		if (llBottomEditLayout.getVisibility() == View.INVISIBLE) {
			llBottomAnimationLayout = llBottomEditLayout;
			llBottomEditLayout.startAnimation(transSlideUpAni);
			btEditBtn.setVisibility(View.GONE);
			btEditCancelBtn.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Every time the window becomes visible, the room list is queried again, so rooms changed
	 * elsewhere show up on return.
	 */
	@Override
	public void dispatchWindowVisibilityChanged(int visibility) {
		if (visibility == View.VISIBLE) {
			queryRoom();
		}
		super.dispatchWindowVisibilityChanged(visibility);
	}

	/**
	 * Public so callers outside this class can close the edit menu; like the other toggles, it
	 * acts only when the bar is VISIBLE.
	 */
	public void hideBottomEditMenu() {
		if (llBottomEditLayout.getVisibility() == View.VISIBLE) {
			llBottomAnimationLayout = llBottomEditLayout;
			llBottomEditLayout.startAnimation(transSlideDownAni);
			btEditBtn.setVisibility(View.VISIBLE);
			btEditCancelBtn.setVisibility(View.GONE);
		}
	}

	/**
	 * Dispatches each click by comparing the clicked view with the stored button and layout
	 * fields.
	 */
	private OnClickListener onClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v == btCloseBtn) {
				// 창닫기
				if (getRootView() instanceof MessengerMainView) {
					((MessengerMainView) getRootView()).destroyAni(false);
				}
			} else if (v == btEditBtn) {
				// Only opens the bottom menu; selection mode starts when btnExitRoom is pressed.
				showBottomEditMenu();
			} else if (v == btnCreateRoom) {
				((MessengerMainView) getRootView()).showInviteView();

				// 강제적 애니 종료
				postDelayed(new Runnable() {
					@Override
					public void run() {
						btEditBtn.setVisibility(View.VISIBLE);
						btEditCancelBtn.setVisibility(View.GONE);
						llBottomEditLayout.setVisibility(View.INVISIBLE);
						llBottomEditLayout.clearAnimation();
					}
				}, 500);
			} else if (v == btnExitRoom) {
				// Turns on selection mode with a count of zero. The exit bar stays hidden until
				// countChangeListener reports a count above zero.
				mRoomAdapter.setEditMode(true);
				hideBottomEditMenu();
				tvTitleNumber.setText("0");
				tvTitle.setText(P.getStringId(getContext(), "friendsmanaging_ui_label_pagetitle"));
				btEditBtn.setVisibility(View.GONE);
				btEditCancelBtn.setVisibility(View.VISIBLE);
			} else if (v == btEditCancelBtn) {
				editCancelView();
			} else if (v == llBottomExitLayout) {
				// Rooms are left only after the user confirms the alert; the negative choice
				// leaves the selection untouched.
				messengerAlert = new MessengerAlert(getContext());
				messengerAlert.setDesc(P.getString(getContext(), "chattingexit_alert_notice_exit"));
				messengerAlert.setAlertListener(new AlertListener() {

					@Override
					public void onPositive() {
						exitRooms();
					}

					@Override
					public void onNegative() {
					}
				});
				messengerAlert.show();
			}
		}
	};

	/**
	 * Receives the selection count from the adapter. The exit bar follows the count only in edit
	 * mode, but the title number is updated in every case.
	 */
	private CountChangeListener countChangeListener = new CountChangeListener() {
		@Override
		public void count(int count) {
			if (mRoomAdapter != null && mRoomAdapter.isEditMode()) {
				if (count > 0) {
					showBottomExitMenu();
				} else {
					hideBottomExitMenu();
				}
			}
			tvTitleNumber.setText(String.valueOf(count));
		}
	};

	/**
	 * Static, so it holds no reference to the view, only to the adapter it fills.
	 */
	private static final class QueryHandler extends AsyncQueryHandler {
		private CursorAdapter mAdapter;

		public QueryHandler(ContentResolver cr, CursorAdapter adapter) {
			super(cr);
			mAdapter = adapter;
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			switch (token) {
			case TOKEN_ROOM:
				// changeCursor replaces the adapter's cursor and closes the previous one, so
				// repeated queries do not leave old cursors open.
				mAdapter.changeCursor(cursor);
				break;
			}
		}
	}

	/**
	 * Reads room_id and thread_type from the clicked row's cursor. Any exception thrown anywhere
	 * in this handler is caught and ignored.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, final View view, final int position,
			long id) {
		try {
			Cursor cursor = (Cursor) parent.getItemAtPosition(position);
			final String roomId = cursor.getString(cursor.getColumnIndexOrThrow("room_id"));

			if (mRoomAdapter.isEditMode()) {
				// 편집모드인 경우 체크 상태만 바꿔준다.
				if (mRoomAdapter.getSelectHashSet().contains(roomId)) {
					// 이미 선택되어 있으면 삭제한다.
					mRoomAdapter.getSelectHashSet().remove(roomId);
				} else {
					// Adding or removing an id only changes the selection set; the list is then
					// redrawn so the check marks match it.
					mRoomAdapter.getSelectHashSet().add(roomId);
				}

				// 리스트뷰를 새로고침한다.
				mRoomAdapter.notifyDataSetChanged();
			} else {
				// 채팅 화면으로 이동한다.
				final RoomType chatType = RoomType.get(cursor.getInt(cursor
						.getColumnIndexOrThrow("thread_type")));
				// A single room opens at once when the roster entry exists and is a friend of the
				// signed-in member. Otherwise the member is looked up first, and the room opens
				// only if that lookup succeeds.
				if (chatType == RoomType.Single) {
					RosterModel rosterModel = RosterManager.getInstance().getRosterModel(roomId);
					AccountModel accountModel = MessengerSDK.getInstance().getAccountModel(getContext());
					if(rosterModel != null && rosterModel.isFriend(accountModel.getMemberNo())){
						// Opening a room depends on the root view type: the main view opens a chat
						// room, the widget view switches room, and any other root does nothing.
						if (view.getRootView() instanceof MessengerMainView) {
							((MessengerMainView)view.getRootView()).
							openChatRoom(roomId, chatType, 
									OpenRoomType.DefaultRoom, null);
						} else if (view.getRootView() instanceof MessengerWidgetView) {
							((MessengerWidgetView)view.getRootView()).
							changeRoom(roomId, chatType);
						}
					} else{
						// 친구 아닌 채팅방일 때.
						RosterManager.getInstance().searchMember(getContext(), roomId, new WorkResultListener<RosterModel>() {

							@Override
							public void onResult(RosterModel object) {
								if (view.getRootView() instanceof MessengerMainView) {
									((MessengerMainView) view.getRootView()).openChatRoom(roomId, chatType, OpenRoomType.DefaultRoom, null);
								} else if (view.getRootView() instanceof MessengerWidgetView) {
									((MessengerWidgetView) view.getRootView()).changeRoom(roomId, chatType);
								}
							}

							@Override
							public void onFail(int errorCode, String errorMsg) {
								// A lookup failure shows an error alert on the root view; an
								// exception thrown while showing it is printed and not passed on.
								try {
									//등록된 회원이 아님
									P.showErrorAlert(getContext(), errorCode, errorMsg, view.getRootView());
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}, true, (ViewGroup) view.getRootView());
					}
				} else {
					// Group rooms skip the roster check and open directly through the same
					// root-view dispatch.
					if (view.getRootView() instanceof MessengerMainView) {
						((MessengerMainView)view.getRootView()).
						openChatRoom(roomId, chatType, 
								OpenRoomType.DefaultRoom, null);
					} else if (view.getRootView() instanceof MessengerWidgetView) {
						((MessengerWidgetView)view.getRootView()).
						changeRoom(roomId, chatType);
					}
				}
			}
		} catch (Exception e) {
		}
	}
}
