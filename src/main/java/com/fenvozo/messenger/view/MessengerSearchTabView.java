/*
 * Shows a people-search tab with two lists: a recommendation list filled by a content provider
 * query, and a pull-to-refresh list of search results fetched page by page. Typing at least two
 * non-blank characters enables search. The search button or the keyboard's search action starts a
 * PersonSearchTask for page 1, and each reply reaches searchWorkResultListener, which filters the
 * rows, appends them and decides whether to fetch the next page at once. The click handler,
 * refresh listener and result listener share the flags isSearching, isSearchEnd and enableSearch
 * and the counters searchLoop and receivedCount. loadData must run before the recommendation list
 * can fill, since it creates that list's adapter and query handler.
 */
package com.fenvozo.messenger.view;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.support.v4.widget.CursorAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.fenvozo.messenger.database.ProviderManager;
import com.fenvozo.messenger.listener.CountChangeListener;
import com.fenvozo.messenger.listener.WorkResultListener;
import com.fenvozo.messenger.loader.task.PersonSearchTask;
import com.fenvozo.messenger.manager.ConnectionManager;
import com.fenvozo.messenger.manager.GameListInfoManager;
import com.fenvozo.messenger.model.AccountModel;
import com.fenvozo.messenger.model.PersonSearchModel;
import com.fenvozo.messenger.sdk.MessengerSDK;
import com.fenvozo.messenger.ui.adapter.PersonSearchAdapter;
import com.fenvozo.messenger.ui.adapter.RecommendListAdapter;
import com.fenvozo.messenger.util.Logger;
import com.fenvozo.messenger.util.LoggerService;
import com.fenvozo.messenger.util.P;
import com.fenvozo.messenger.util.PhoneUtils;
import com.fenvozo.messenger.xmpp.iq.MegaPersonSearchPacket;

public class MessengerSearchTabView extends MegaTabView implements
		AdapterView.OnItemClickListener {
	private static final String TAG = "MessengerSearchListView";

	/**
	 * Page cap: the refresh listener and the result listener stop requesting more pages once
	 * searchLoop reaches 10.
	 */
	private static final int MAX_LOOP_COUNT =10;

	/**
	 * Token given to startQuery so that onQueryComplete can tell which query a cursor belongs to.
	 */
	private static final int TOKEN_RECOMMEND = 0;

	private LayoutInflater layoutInflater;

	private ContentResolver mContentResolver;
	private QueryHandler mQueryHandler;

	/**
	 * Page number sent to PersonSearchTask. It is reset to 1 for each new query and incremented in
	 * searchPerson before each follow-up page.
	 */
	private int searchLoop = 1;
	/**
	 * Rows received since the list was last treated as filled. Once it reaches PAGE_MIN_VIEW_COUNT
	 * it returns to 0, and further pages wait for a pull.
	 */
	private int receivedCount = 0;
	private PullToRefreshListView mSearchListView;
	private LinearLayout mRecommendHeaderView;
	private PersonSearchAdapter mPersonSearchAdapter;
	private RecommendListAdapter mRecommendListAdapter;

	/**
	* 10개씩 끊어서 받는다
	**/
	private static final int PAGE_MIN_VIEW_COUNT = 10;

	/**
	 * True while a search task is pending; the refresh listener refuses to start another page
	 * meanwhile.
	 */
	private boolean isSearching = false;
	/**
	 * False while the window or tab is hidden; a result arriving then ends paging instead of
	 * fetching more.
	 */
	private boolean enableSearch = true;
	/**
	 * Copied from each reply's isEnd(); once true, pulling no longer requests pages.
	 */
	private boolean isSearchEnd = false;

	// /////// Top View Area ////////////////
	private EditText etSearch;
	private ImageButton ibSearchBtn;
	private ImageButton ibSearchDelBtn;

	// /////// Recommend View Area ///////////
	private ListView mRecommendListView;

	// /////// Search View Area //////////////
	private RelativeLayout mSearchHeaderView;

	// /////// Common View Area //////////////
	private TextView emptySearchGuide;
	private TextView emptyRecommendGuide;

	private TextView tvSearchHeaderText;

	private ProgressBar pbSearchProgressCircle;

	// /////// Offline View Area //////////////
	private View vOff;

	private Button btCloseBtn;
	private PersonSearchTask personSearchTask;

	private String searchStr = "";
	/**
	 * Query of the running search; a click with the same trimmed text is ignored while this holds
	 * it.
	 */
	private String searchingStr = "";

	/**
	 * Field initializers run after the superclass constructor, so getContext() is already
	 * available here.
	 */
	private InputMethodManager immKeyboard = (InputMethodManager) getContext()
			.getSystemService(Context.INPUT_METHOD_SERVICE);

	/**
	 * Static, so the log in init is sent only for the first instance created in the process; init
	 * then sets it false.
	 */
	private static boolean sShowLogger = true;
	public static boolean sAddFriendLogger = true;
	
	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The close button only acts when the root view is a MessengerMainView, asking it to
			// run destroyAni(false).
			if(v==btCloseBtn) {
				if(getRootView() instanceof MessengerMainView) {
					((MessengerMainView) getRootView()).destroyAni(false);
				}
			}

			else if (v == ibSearchBtn) {
				searchStr = etSearch.getText().toString().trim();
				// Queries shorter than two characters after trimming are ignored, the same
				// threshold the text watcher uses.
				if (searchStr.length() >= 2) {
					if (searchStr.equals(searchingStr)) {
						return;
					}
					hideKeyboard();
					Logger.i(TAG, "Search Btn Click");
					searchingStr = searchStr;
					// Starts the new query from page 1 with no counted rows and an empty result
					// list.
					searchLoop = 1;
					receivedCount = 0;
					isSearchEnd = false;

					mPersonSearchAdapter.clear();
					if (mPersonSearchAdapter != null) {
						mPersonSearchAdapter.notifyDataSetChanged();
					}

					emptyRecommendGuide.setVisibility(View.GONE);
					mRecommendListView.setVisibility(View.GONE);
					emptyRecommendGuide.setVisibility(View.GONE);
					mSearchListView.setVisibility(View.VISIBLE);

					isSearching = true;
					pbSearchProgressCircle.setVisibility(View.VISIBLE);
					emptySearchGuide.setVisibility(View.GONE);

					// Pulling from the end is turned back on because an empty final result sets
					// the mode to DISABLED.
					mSearchListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
					tvSearchHeaderText.setText(P.getStringId(getContext(),
							"search_ui_label_progress_search"));

					// Stops the previous query's task before page 1 of the new one starts; an
					// exception from cancelling is printed and ignored.
					if (personSearchTask != null) {
						try {
							personSearchTask.cancel(true);
							personSearchTask = null;
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					personSearchTask = new PersonSearchTask(getContext(),
							searchLoop,
							searchingStr,
							searchWorkResultListener);
					personSearchTask.execute();
				}
			} else if (v == ibSearchDelBtn) {
				clearSearchText();
			}
		}
	};

	/**
	 * Shared by both lists: a touch-driven scroll hides the soft keyboard.
	 */
	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
				hideKeyboard();
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}
	};

	private PullToRefreshBase.OnRefreshListener<ListView> onRefreshListener = new PullToRefreshBase.OnRefreshListener<ListView>() {
		@Override
		public void onRefresh(PullToRefreshBase<ListView> pullToRefreshBase) {
			// A pull is ended at once if a page is pending, the page cap is reached or the server
			// marked the end; otherwise the next page is requested.
			if (isSearching || searchLoop >= MAX_LOOP_COUNT || isSearchEnd) {
				mSearchListView.onRefreshComplete();
			} else {
				searchPerson();
			}
		}
	};

	private TextView.OnEditorActionListener searchActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			switch (actionId) {
				// The keyboard's search action reuses the button's click path. Returning true for
				// every action means the editor consumes all of them.
				case EditorInfo.IME_ACTION_SEARCH: {
					ibSearchBtn.performClick();
					break;
				}
				default: {

				}
			}
			return true;
		}
	};

	private TextWatcher searchTextWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Example: " a " trims to "a" (length 1), so the delete button hides and the
			// recommendation list replaces the results; "ab" enables searching.
			if (etSearch.getText().toString().trim().length() >= 2) {
				ibSearchDelBtn.setVisibility(View.VISIBLE);
				ibSearchBtn.setBackgroundColor(P.getColor(
						getContext(), "messenger_search_enable_color"));
			} else {
				ibSearchBtn.setBackgroundColor(P.getColor(
						getContext(), "messenger_search_disable_color"));
				// Clearing this lets the same query be searched again after the text is shortened
				// and retyped.
				searchingStr = "";
				ibSearchDelBtn.setVisibility(View.GONE);
				mRecommendListView.setVisibility(View.VISIBLE);
				showEmptyRecommendGuide();
				mSearchListView.setVisibility(View.GONE);
			}
		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};

	private WorkResultListener<MegaPersonSearchPacket> searchWorkResultListener = new WorkResultListener<MegaPersonSearchPacket>() {
		@Override
		public void onResult(MegaPersonSearchPacket megapersonSearchPacket) {
			Logger.e(TAG, "searchWorkResultListener()");

			// Cleared first so that searchPerson and a later pull can start the next page.
			isSearching = false;
			if (megapersonSearchPacket != null) {
				isSearchEnd = megapersonSearchPacket.isEnd();
				// Counted before filtering, so rows dropped below still count toward the ten-row
				// threshold.
				int size = megapersonSearchPacket.getSearchResultList().size();
				Logger.e(TAG, "searchWorkResultListener() size : " + size);
				receivedCount += size;

				mSearchListView.setAdapter(mPersonSearchAdapter);

				GameListInfoManager gameListInfoManager = GameListInfoManager.getInstance();
				for (PersonSearchModel model : megapersonSearchPacket.getSearchResultList() ) {
					String marketGameId = model.getResourceId();
					String gameId = gameListInfoManager.marketIdToGameId(marketGameId);
					// A row is kept only when its market id maps to a different game id, or equals
					// one fixed literal; ids that map to themselves are dropped.
					if(!gameId.equals(marketGameId) || "Palmple".equals(marketGameId)) {
						mPersonSearchAdapter.add(model);
					}
				}
				mPersonSearchAdapter.notifyDataSetChanged();
			}
			// Checks run in order. Example: page 1 brings 4 rows, not the end: 4 < 10, the view is
			// visible, and searchLoop 1 < 10, so page 2 is fetched. Page 2 brings 7 rows, making
			// 11 ≥ 10, so the count resets, the spinner stops, and the list waits for a pull.
			if (receivedCount >= PAGE_MIN_VIEW_COUNT) {
				receivedCount = 0;
				mSearchListView.onRefreshComplete();
				setSearchResultUi();
			} else if (!enableSearch) {
				mSearchListView.onRefreshComplete();
				setSearchResultUi();
			} else if (isSearchEnd) {
				// An empty final result shows the empty guide and disables pulling until a new
				// search starts.
				if(mPersonSearchAdapter.getCount() == 0){
					emptySearchGuide.setVisibility(View.VISIBLE);
					mSearchListView.setMode(PullToRefreshBase.Mode.DISABLED);
				}
				setSearchResultUi();
				mSearchListView.onRefreshComplete();
			} else if (megapersonSearchPacket == null) {
				// A null reply, when not yet at the end, leads straight to another page request.
				searchPerson();
			} else if (searchLoop < MAX_LOOP_COUNT) {
				searchPerson();
			} else {
				mSearchListView.onRefreshComplete();
				setSearchResultUi();
			}
		}

		@Override
		public void onFail(int errorCode, String errorMsg) {
			// On failure, paging state is released and the header leaves its loading state. An
			// error alert is then shown, with exceptions from it printed and ignored.
			isSearching = false;
			mSearchListView.onRefreshComplete();
			setSearchResultUi();
			try {
				P.showErrorAlert(getContext(), errorCode, errorMsg,getRootView());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Refreshes the empty-recommendation guide whenever the recommend adapter reports a new count.
	 */
	private CountChangeListener recommendCountChangeListener = new CountChangeListener() {
		@Override
		public void count(int count) {
			showEmptyRecommendGuide();
		}
	};

	public MessengerSearchTabView(Context context) {
		super(context);
		init();
	}

	public MessengerSearchTabView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MessengerSearchTabView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Inflates the layout, finds each view by a resource name resolved at runtime through P, and
	 * wires the listeners. It must finish before any listener fires, since they all use these
	 * fields.
	 */
	private void init() {
		mContentResolver = getContext().getContentResolver();
		setLayoutParams(new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		setClipChildren(false);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// Hardware layers are requested only on API 14 and above, where setLayerType exists.
			setLayerType(View.LAYER_TYPE_HARDWARE, null);
		}

		layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(P.getLayoutId(getContext(), "mview_main_search"),this);

		btCloseBtn = (Button)findViewById(P.getIdsId(getContext(),"bt_title_right_close"));
		btCloseBtn.setOnClickListener(onClickListener);

		vOff = this.findViewById(P.getIdsId(getContext(), "v_offline"));


		etSearch = (EditText) findViewById(P.getIdsId(getContext(),	"et_recommend_search"));
		etSearch.setOnEditorActionListener(searchActionListener);
		etSearch.addTextChangedListener(searchTextWatcher);

		ibSearchBtn = (ImageButton) findViewById(P.getIdsId(getContext(),
				"ib_search"));
		ibSearchBtn.setOnClickListener(onClickListener);

		ibSearchDelBtn = (ImageButton) findViewById(P.getIdsId(getContext(),
				"ib_search_del"));
		ibSearchDelBtn.setOnClickListener(onClickListener);

		mRecommendListView = (ListView) findViewById(P.getIdsId(getContext(),
				"lv_recommend"));
		mRecommendListView.setOnScrollListener(scrollListener);
		mRecommendListView.setOnItemClickListener(this);

		emptySearchGuide = (TextView) findViewById(P.getIdsId(getContext(),
				"search_empty"));
		emptyRecommendGuide = (TextView) findViewById(P.getIdsId(getContext(),
				"recommend_empty"));

		mSearchHeaderView = (RelativeLayout) layoutInflater.inflate(
				P.getLayoutId(getContext(), "header_search"), null);
		pbSearchProgressCircle = (ProgressBar) mSearchHeaderView.findViewById(P
				.getIdsId(getContext(), "pb_progress_circle"));
		tvSearchHeaderText = (TextView) mSearchHeaderView.findViewById(P
				.getIdsId(getContext(), "tv_search_header"));

		mSearchListView = (PullToRefreshListView) findViewById(P.getIdsId(
				getContext(), "lv_search"));
		mSearchListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		mSearchListView.setScrollingWhileRefreshingEnabled(true);

		// The header is added as not selectable but still takes position 0, so onItemClick
		// subtracts the header count.
		mSearchListView.getRefreshableView().addHeaderView(mSearchHeaderView,
				null, false);

		mSearchListView.setOnRefreshListener(onRefreshListener);
		mSearchListView.setOnScrollListener(scrollListener);
		mSearchListView.setOnItemClickListener(this);

		mRecommendHeaderView = (LinearLayout) layoutInflater.inflate(
				P.getLayoutId(getContext(), "header_recommend"), null);
		mRecommendListView.addHeaderView(mRecommendHeaderView, null, false);

		mPersonSearchAdapter = new PersonSearchAdapter(getContext().getApplicationContext(),
				P.getLayoutId(getContext(), "list_search_cell"));
		// Applies the margins for the orientation in effect when the view is built.
		layoutChange(getResources().getConfiguration().orientation);

		AccountModel accountModel = MessengerSDK.getInstance().getAccountModel(getContext());
		// Sent only while sShowLogger is still true, that is, for the first instance.
		LoggerService.getInstance(getContext()).putLog(accountModel.getMemberNo(),
				accountModel.getMarketGameId(), "150906", "000", sShowLogger);

		sShowLogger = false;
	}

	/**
	 * Closes the recommend list cursor. Call this method when the view is destroyed.
	 * */
	public void destroyCursor() {
		// Closes the cursor the recommend adapter holds; nothing happens before loadData or before
		// the query returns.
		if (mRecommendListAdapter != null && mRecommendListAdapter.getCursor() != null)
			mRecommendListAdapter.getCursor().close();
	}

	@Override
	public void dispatchConfigurationChanged(Configuration newConfig) {
		super.dispatchConfigurationChanged(newConfig);
		// Reapplies list margins after a rotation, since layoutChange reads the new orientation.
		layoutChange(newConfig.orientation);
	}

	private void layoutChange(int orientation) {
		RelativeLayout.LayoutParams listLP = (RelativeLayout.LayoutParams) mRecommendListView.getLayoutParams();
		RelativeLayout.LayoutParams personLP = (RelativeLayout.LayoutParams) mSearchListView.getLayoutParams();
		// Portrait gives both lists a 50dp bottom margin and landscape gives none. Any other
		// orientation value reapplies the margins unchanged.
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			listLP.setMargins(0, 0, 0, PhoneUtils.getDpToPixel(getContext(), 50));
			personLP.setMargins(0, 0, 0, PhoneUtils.getDpToPixel(getContext(), 50));
		} else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			listLP.setMargins(0, 0, 0, 0);
			personLP.setMargins(0, 0, 0, 0);
		}
		mRecommendListView.setLayoutParams(listLP);
		mSearchListView.setLayoutParams(personLP);
	}

	@Override
	public void loadData() {
		super.loadData();
		// Starts with no cursor; queryRecommend fills it later through the query handler.
		mRecommendListAdapter = new RecommendListAdapter(getContext().getApplicationContext(), null, true);
		mRecommendListAdapter.setSelectCountChangeListener(recommendCountChangeListener);
		mRecommendListView.setAdapter(mRecommendListAdapter);
		// The handler keeps the adapter so that the finished query's cursor can be handed straight
		// to it.
		mQueryHandler = new QueryHandler(mContentResolver, mRecommendListAdapter);
		queryRecommend();
	}

	private void queryRecommend() {
		Uri uri = ProviderManager.getInstance(getContext()).getChatRecommendUri();
		// The account placeholder is bound to the current account's member number, and the
		// resource is fixed to recommendations.
		final String SELECTION = "account=? AND resource = 'recommend'";

		// AsyncQueryHandler runs the query off the calling thread and delivers the cursor to
		// onQueryComplete.
		mQueryHandler.startQuery(TOKEN_RECOMMEND, null, uri, null,
				SELECTION,
				new String[] {MessengerSDK.getInstance().getAccountModel(getContext()).getMemberNo()},
				null);
	}

	public void clearSearchText() {
		// Emptying the text fires the text watcher, which clears searchingStr and switches back to
		// the recommendation list.
		etSearch.setText("");
		emptySearchGuide.setVisibility(View.GONE);
		showEmptyRecommendGuide();
	}

	public void hideKeyboard() {
		// The keyboard is hidden and focus cleared only when the input method is accepting text.
		if (immKeyboard.isAcceptingText()) {
			immKeyboard.hideSoftInputFromWindow(getWindowToken(), 0);
			etSearch.clearFocus();
		}
	}

	private void showEmptyRecommendGuide() {
		// The guide appears only when the adapter exists, has no rows and its list is visible, so
		// before loadData it stays hidden.
		if (mRecommendListAdapter != null  &&
				mRecommendListAdapter.getCount() == 0 &&
				mRecommendListView.getVisibility() == View.VISIBLE) {
			emptyRecommendGuide.setVisibility(View.VISIBLE);
		} else {
			emptyRecommendGuide.setVisibility(View.GONE);
		}
	}

	/**
	 * Takes the header out of its loading state: the spinner is hidden and the subtitle shows the
	 * result label.
	 */
	private void setSearchResultUi() {
		pbSearchProgressCircle.setVisibility(View.GONE);
		tvSearchHeaderText.setText(P.getStringId(getContext(),
				"search_ui_label_subtitle_result"));
	}

	/**
	 * Fetches the next page of the current query. Example: after the click fetched page 1, the
	 * first call here requests page 2. Callers only call it while isSearching is false.
	 */
	private void searchPerson() {
		isSearching = true;
		searchLoop++;

		personSearchTask = new PersonSearchTask(getContext(),
				searchLoop, searchingStr,
				searchWorkResultListener);
		personSearchTask.execute();
	}

	@Override
	public void dispatchWindowVisibilityChanged(int visibility) {
		super.dispatchWindowVisibilityChanged(visibility);
		// Any window visibility other than VISIBLE disables automatic paging.
		if (visibility == View.VISIBLE) {
			enableSearch = true;
		} else {
			enableSearch = false;
		}
	}

	@Override
	public boolean dispatchKeyEventPreIme(KeyEvent event) {
		// Releasing the back key while the keyboard is up hides it; the event still goes to the
		// superclass and is not consumed here.
		if (event.getAction() == KeyEvent.ACTION_UP &&
		    event.getKeyCode() == KeyEvent.KEYCODE_BACK &&
		    immKeyboard.isAcceptingText()) {
			hideKeyboard();
		}
		return super.dispatchKeyEventPreIme(event);
	}

	@Override
	public void showView() {
		super.showView();
		// The offline overlay is shown when the connection manager reports no login. Each showing
		// then resets the tab to the recommendation list.
		if(ConnectionManager.getInstance(getContext()).isLogin()) {
			vOff.setVisibility(View.GONE);
		}else{
			vOff.setVisibility(View.VISIBLE);
		}
		enableSearch = true;
		clearSearchText();
	}

	@Override
	public void hideView() {
		super.hideView();
		enableSearch = false;
		// Uses the edit text's window token to close the keyboard whenever the tab is hidden.
		immKeyboard.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Recommendation rows carry their member number in a view tag. Both branches cast the root
		// view to MessengerMainView to open the profile.
		if (parent.getId() == mRecommendListView.getId()) {
			String memberNo = (String) view.getTag(P.getIdsId(getContext(), "ids_memberno"));

			( (MessengerMainView)view.getRootView()).openPopupProfile(memberNo);
		} else {
			int headerCount = mSearchListView.getRefreshableView().getHeaderViewsCount();
			// List positions include the header view, so the header count is subtracted to get the
			// adapter index.
			PersonSearchModel model = mPersonSearchAdapter.getItem(position - headerCount);

			if (model != null) {
				String memberNo = model.getMemberNo();

				( (MessengerMainView)view.getRootView()).openPopupProfile(memberNo);
			}
		}
	}

	/**
	 * Static, so it holds only the adapter and not the enclosing view. Tokens other than
	 * TOKEN_RECOMMEND are ignored, and changeCursor closes the adapter's previous cursor.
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
				case TOKEN_RECOMMEND:
					mAdapter.changeCursor(cursor);
					break;
			}
		}
	}
}
