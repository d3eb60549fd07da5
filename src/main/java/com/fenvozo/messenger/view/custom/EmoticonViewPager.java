/*
 * Shows emoticon categories as radio buttons and the chosen category's items as a paged grid, with
 * one dot per page. initLayout inflates the layout and starts an async category query. When that
 * query completes, one radio is added per row and radio 0 is checked, which fires the checked
 * listener to query that category's items. The item result either fills a pager adapter (cached
 * per category in mMapAdapter) and the dot row, or shows a download panel. Item taps are reported
 * once through EmoticonListener. isProcessing blocks further taps until show() runs again, and
 * isAniRunning blocks show, hide and taps while an animation plays.
 */
package com.fenvozo.messenger.view.custom;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.fenvozo.messenger.Define;
import com.fenvozo.messenger.database.ProviderManager;
import com.fenvozo.messenger.listener.EmoticonListener;
import com.fenvozo.messenger.listener.ViewCloseListener;
import com.fenvozo.messenger.manager.EmoticonManager;
import com.fenvozo.messenger.manager.GameListInfoManager;
import com.fenvozo.messenger.model.EmoticonCategory;
import com.fenvozo.messenger.model.EmoticonItem;
import com.fenvozo.messenger.sdk.MessengerSDK;
import com.fenvozo.messenger.state.EmoticonCategoryType;
import com.fenvozo.messenger.ui.adapter.EmoticonItemAdapter;
import com.fenvozo.messenger.util.ImageCache;
import com.fenvozo.messenger.util.P;
import com.fenvozo.messenger.util.PhoneUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@SuppressWarnings("deprecation")
public class EmoticonViewPager extends LinearLayout implements View.OnClickListener {

	/**
	 * These tokens tell onQueryComplete which query finished, and let cancelOperation drop only a
	 * pending category query.
	 */
	private static final int TOKEN_EMOTICON_CATEGORY = 0;
	private static final int TOKEN_EMOTICON_ITEM = 1;

	private EmoticonListener emoticonListener;

	private LinearLayout llEmoticonDotPanel;

	private ViewPager mVpEmotionPager;
	private RadioGroup mRgEmoticon;
	private ImageButton mIbCloseBtn;

	private QueryHandler mQueryHandler;

	private LayoutInflater mInflater;

	/**
	 * Holds one pager adapter per category, made on that category's first item load and reused on
	 * later loads.
	 */
	private HashMap<EmoticonCategory, EmoticonAdapter> mMapAdapter = new HashMap<EmoticonCategory, EmoticonAdapter>();

	private EmoticonItem selectEmoticonItem;

	/**
	 * Sets the number of items per pager page. With the default four columns, 8 items fill two
	 * grid rows. This value and numColumns are read when pages are built, so a change applies to
	 * the next item load.
	 */
	private int emoticonPageViewCount = 8;

	private int numColumns = 4;

	private View mDownloadView = null;

	private ViewCloseListener viewCloseListener;
	private ImageView mIvBackground;
	private Button mBtDownload;

	/**
	 * True from the start of a show or hide animation until its listener's onAnimationEnd. While
	 * it is true, show, hide and item selection are ignored.
	 */
	private boolean isAniRunning = false;
	private Animation visibleAni;
	private Animation hiddenAni;

	private TextView mTvDownload;

	/**
	 * Set when an item is reported to the listener and cleared only by show, so at most one
	 * selection is reported per showing.
	 */
	private boolean isProcessing = false;

	public EmoticonViewPager(Context context) {
		super(context);
		initLayout();
	}

	public EmoticonViewPager(Context context, int numColumns, int pageViewCount) {
		super(context);

		this.numColumns = numColumns;
		this.emoticonPageViewCount = pageViewCount;

		initLayout();
	}

	public EmoticonViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		initLayout();
	}

	public EmoticonViewPager(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initLayout();
	}

	/**
	 * Only stores the values. Unlike setNumColums it does not rebuild the layout, so the current
	 * pages keep their old layout until the next item load.
	 */
	public void setColumnCount(int numColumns, int pageViewCount) {
		this.numColumns = numColumns;
		this.emoticonPageViewCount = pageViewCount;
	}

	/**
	 * With these listeners the view becomes visible when showing starts. When hiding ends, the
	 * view is hidden and the close listener is notified.
	 */
	public void setAnimation(int showAnim, int hideAnim) {
		visibleAni = AnimationUtils.loadAnimation(getContext(), showAnim);
		visibleAni.setAnimationListener(showAnimationListener);

		hiddenAni = AnimationUtils.loadAnimation(getContext(), hideAnim);
		hiddenAni.setAnimationListener(hideAnimationListener);
	}

	public void setAnimation(Animation showAnim, Animation hideAnim) {
		this.visibleAni = showAnim;
		this.hiddenAni = hideAnim;
		// The listeners clear isAniRunning and show or close the view, as in the other overload.
		if (showAnim != null)
			showAnim.setAnimationListener(showAnimationListener);
		if (hideAnim != null)
			hideAnim.setAnimationListener(hideAnimationListener);
	}

	/**
	 * Rebuilds the whole view through initLayout, which clears all children and queries the
	 * categories again.
	 */
	public void setNumColums(int numColumns, int pageViewCount) {
		this.numColumns = numColumns;
		this.emoticonPageViewCount = pageViewCount;

		initLayout();
	}

	/**
	 * With an animation, visibility is set by showAnimationListener when the animation starts. A
	 * call made while any show or hide animation is running does nothing at all. Without an
	 * animation the view appears at once. Resetting isProcessing lets a new selection through.
	 */
	public void show() {
		if (visibleAni != null) {
			if (!isAniRunning) {
				isAniRunning = true;
				isProcessing = false;
				clearAnimation();
				startAnimation(visibleAni);
			}
		} else {
			setVisibility(View.VISIBLE);
			isProcessing = false;
		}
	}

	/**
	 * The close listener is notified when the hide animation ends, or at once when there is no
	 * animation. A call made during a running animation is ignored.
	 */
	public void hide() {

		if (hiddenAni != null) {
			if (!isAniRunning) {
				isAniRunning = true;

				clearAnimation();
				startAnimation(hiddenAni);
			}
		} else {
			setVisibility(View.INVISIBLE);

			if (viewCloseListener != null) {
				viewCloseListener.onClose(EmoticonViewPager.this);
			}
		}
	}

	public boolean isShow() {
		return getVisibility() == VISIBLE;
	}

	private void initLayout() {

		// Removing the children first keeps repeated calls from stacking inflated layouts. The
		// view stays hidden until show is called.
		removeAllViews();
		setVisibility(View.INVISIBLE);
		setOrientation(VERTICAL);

		Context context = getContext();

		mInflater = LayoutInflater.from(context);
		mInflater.inflate(P.getLayoutId(context, "emoticon_view_pager"), this);

		mVpEmotionPager = (ViewPager) findViewById(P.getIdsId(context, "hp_emoticon_pager"));
		// Keeps the dot indicator on whatever page the pager lands on.
		mVpEmotionPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				selectEmoticonDot(position);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		llEmoticonDotPanel = (LinearLayout) findViewById(P.getIdsId(context, "ll_emoticon_dot_panel"));

		mDownloadView = findViewById(P.getIdsId(context, "v_download"));

		mIvBackground = (ImageView) mDownloadView.findViewById(P.getIdsId(context, "iv_download"));
		mIvBackground.setScaleType(ImageView.ScaleType.CENTER);

		mBtDownload = (Button) mDownloadView.findViewById(P.getIdsId(context, "bt_download"));
		mTvDownload = (TextView) mDownloadView.findViewById(P.getIdsId(context, "tv_desc"));
		mRgEmoticon = (RadioGroup) findViewById(P.getIdsId(context, "rg_emoticon"));

		// The listener is registered before the category query starts, so the check(0) issued when
		// categories arrive triggers the first item load.
		mRgEmoticon.setOnCheckedChangeListener(mEmoticonCheckedLisener);

		queryEmoticonCategory();

		mIbCloseBtn = (ImageButton) findViewById(P.getIdsId(context, "ib_emoticon_close"));
		mIbCloseBtn.setOnClickListener(onClickListener);

	}

	public void setEnableCategoryView(boolean isEnable) {
		// If the category query is still pending, cancelling it means no radios are added and no
		// first item query starts from it. The group's parent is then shown or removed from
		// layout.
		mQueryHandler.cancelOperation(TOKEN_EMOTICON_CATEGORY);

		((View) mRgEmoticon.getParent()).setVisibility(isEnable ? View.VISIBLE : View.GONE);
	}

	private void queryEmoticonCategory() {

		Context context = getContext();

		String memberNo = MessengerSDK.getInstance().getAccountModel(context).getMemberNo();

		Uri uri = ProviderManager.getInstance(context).getEmoticonCategoryUri();

		// A new handler is made on each layout pass. Item queries use this handler, so the
		// category query must be started first. The previous handler's pending category query
		// is cancelled, so it adds no radios to the new group.
		if (mQueryHandler != null) {
			mQueryHandler.cancelOperation(TOKEN_EMOTICON_CATEGORY);
		}
		mQueryHandler = new QueryHandler(context.getContentResolver());

		// Selects live rows for the current account, ordered by priority, so radio id 0 goes to
		// the lowest priority value.
		mQueryHandler.startQuery(TOKEN_EMOTICON_CATEGORY, null, uri, null,
				"emoticon_category_account=? AND emoticon_category_live_yn=1", new String[] { memberNo },
				"emoticon_category_priority ASC");
	}

	private void queryEmoticonItem(EmoticonCategory category) {

		String memberNo = MessengerSDK.getInstance().getAccountModel(getContext()).getMemberNo();

		Uri uri = ProviderManager.getInstance(getContext()).getEmoticonItemUri();

		// The category is passed as the cookie, so the completion handler knows which category the
		// rows belong to when it picks the adapter and the download state.
		mQueryHandler.startQuery(TOKEN_EMOTICON_ITEM, category, uri, null,
				"emoticon_item_account=? AND emoticon_item_category_uid=? AND emoticon_item_live_yn=1",
				new String[] { memberNo, category.getCategoryUid() }, "emoticon_item_priority ASC");
	}

	public RadioGroup.OnCheckedChangeListener getCheckedListener() {
		return mEmoticonCheckedLisener;
	}

	/**
	 * AsyncQueryHandler runs queries off the calling thread and delivers onQueryComplete on the
	 * thread that created it, so view changes there run on that thread.
	 */
	private final class QueryHandler extends AsyncQueryHandler {

		/**
		 * Creates a new helper object.
		 * 
		 * @param cr
		 *            The content resolver to use for queries
		 */
		public QueryHandler(ContentResolver cr) {
			super(cr);
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {

			switch (token) {
			case TOKEN_EMOTICON_CATEGORY: {
				if (cursor == null) {
					return;
				}

				if (!cursor.moveToFirst()) {
					cursor.close();
					return;
				}

				// Radios are added only when the group itself is visible. The cursor is closed
				// either way.
				if (mRgEmoticon.getVisibility() == View.VISIBLE) {

					int id = 0;

					Context context = getContext();

					for (;;) {

						EmoticonCategory category = new EmoticonCategory(cursor);
						RadioButton radio = (RadioButton) mInflater.inflate(
								P.getLayoutId(context, "radiobutton_emoticon"), null);
						// Ids count up from 0 in query order, so check(0) selects the first
						// category, which fires mEmoticonCheckedLisener and the first item query.
						radio.setId(id++);
						// The checked listener reads this category back to know which items to
						// query.
						radio.setTag(P.getIdsId(context, "ids_pos"), category);
						radio.setGravity(Gravity.CENTER);

						mRgEmoticon.addView(radio);

						// A custom icon is loaded only when both the selected and the default URL
						// are set. Otherwise the radio keeps its inflated look.
						if (!TextUtils.isEmpty(category.getIconUrl())
								&& !TextUtils.isEmpty(category.getIconDefUrl())) {
							new DynamicRadioIconTask(radio).execute(category);
						}

						if (!cursor.moveToNext()) {
							break;
						}
					}

					mRgEmoticon.check(0);
				}
				cursor.close();
			}
				break;
			case TOKEN_EMOTICON_ITEM: {

				// Old dots and pages are cleared before any early exit, so a category without
				// items shows an empty pager.
				llEmoticonDotPanel.removeAllViews();
				mVpEmotionPager.removeAllViews();

				EmoticonCategory category = (EmoticonCategory) cookie;

				if (cursor != null) {
					cursor.moveToFirst();

					int count = cursor.getCount();

					if (count == 0) {
						cursor.close();
						break;
					}

					// Ceiling division. For example, 13 items with 8 per page gives 13 / 8 = 1
					// with remainder 5, so 2 pages and 2 dots.
					int pageCount = count / emoticonPageViewCount;

					if (count % emoticonPageViewCount != 0) {
						pageCount += 1;
					}

					boolean isDownload = false;

					// An Install category needs its sets.zip on disk. A missing file, or a
					// category whose use flag is false, shows the download panel instead of the
					// pager.
					if (category.getCategoryType() == EmoticonCategoryType.Install) {
						File file = new File(String.format("%s/%s/%s", Define.MEGA_EMOTICON_PATH,
								category.getCategoryUid(), "sets.zip"));

						if (!file.exists()) {
							isDownload = true;
						}
					}

					if (category.getUseYn() == false)
						isDownload = true;

					if (!isDownload) {
						mDownloadView.setVisibility(View.GONE);

						llEmoticonDotPanel.setVisibility(View.VISIBLE);
						mVpEmotionPager.setVisibility(View.VISIBLE);

						EmoticonAdapter adapter = null;

						if (mMapAdapter.containsKey(category)) {
							adapter = mMapAdapter.get(category);
						} else {
							adapter = new EmoticonAdapter(getContext());
							mMapAdapter.put(category, adapter);
						}

						// setCursor copies all rows into the adapter, which is why the cursor can
						// be closed afterwards. notifyDataSetChanged makes the pager take the new
						// page count.
						mVpEmotionPager.setAdapter(adapter);
						adapter.setCursor(category, cursor);
						adapter.notifyDataSetChanged();

						for (int i = 0; i < pageCount; i++) {
							ImageView iv = new ImageView(getContext());
							LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, 0);

							lp.width = PhoneUtils.getDpToPixel(getContext(), 6);
							lp.height = PhoneUtils.getDpToPixel(getContext(), 6);

							lp.leftMargin = PhoneUtils.getDpToPixel(getContext(), 6);
							lp.rightMargin = PhoneUtils.getDpToPixel(getContext(), 6);

							iv.setLayoutParams(lp);
							iv.setImageResource(P.getDrawableId(getContext(), "gray_circle"));

							llEmoticonDotPanel.addView(iv);
						}

						// Each load starts on the first page with its dot highlighted.
						mVpEmotionPager.setCurrentItem(0);

						selectEmoticonDot(0);

					} else {
						mDownloadView.setVisibility(View.VISIBLE);

						llEmoticonDotPanel.setVisibility(View.GONE);
						mVpEmotionPager.setVisibility(View.GONE);

						// A true use flag makes the button download the pack. A false one sends
						// the button to the game app through its game id.
						if (category.getUseYn()) {
							mBtDownload.setText(P.getStringId(getContext(), "quicksticon_ui_button_sticoninstall"));
						} else {
							mBtDownload.setText(P.getStringId(getContext(), "quicksticon_ui_button_gameinstall"));
						}

						// The category rides on the button tag, so the click handler uses the one
						// bound by the latest load.
						mBtDownload.setTag(P.getIdsId(getContext(), "ids_item"), category);
						mBtDownload.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								final EmoticonCategory category = (EmoticonCategory) v.getTag(P.getIdsId(getContext(),
										"ids_item"));

								if (category.getUseYn()) {
									EmoticonManager.getInstance(getContext()).downloadEmoticonPack(getContext(),
											category, new EmoticonManager.OnDownloadListener() {

												@Override
												public void onDownload(boolean isSuccess) {
													if (isSuccess) {
														// Re-running the item query after a successful
														// download makes the completion handler check for
														// the pack again and show the pager if it is there.
														queryEmoticonItem(category);
													}
												}
											});
								} else {
									GameListInfoManager.getInstance().runOrInstallApp(getContext(),
											category.getGameId());
								}
							}
						});

						mTvDownload.setText(category.getDesc());
					}
					cursor.close();
				}
			}
				break;
			}
		}
	}

	/**
	 * Pager adapter that turns each page's list of items into one GridView page. Taps on those
	 * grids go to its onItemClick.
	 */
	private final class EmoticonAdapter extends PagerAdapter implements AdapterView.OnItemClickListener {

		private HashMap<Integer, List<EmoticonItem>> mEmoticons = new HashMap<Integer, List<EmoticonItem>>();
		private EmoticonCategory mCategory;

		public EmoticonAdapter(Context context) {
			// Reassigns the enclosing view's inflater field.
			mInflater = LayoutInflater.from(context);
		}

		/**
		 * Precondition: the cursor is on its first row and has at least one row, as the item
		 * handler ensures. Rows are grouped into consecutive pages keyed 0, 1 and so on. With 8
		 * per page, 10 rows give key 0 eight items and key 1 two.
		 */
		public void setCursor(EmoticonCategory category, Cursor c) {

			mCategory = category;

			mEmoticons.clear();

			int key = 0;

			do {
				EmoticonItem item = new EmoticonItem(category.getCategoryType(), c);

				List<EmoticonItem> list = null;

				if (mEmoticons.containsKey(key)) {
					list = mEmoticons.get(key);
				} else {
					list = new ArrayList<EmoticonItem>();
					mEmoticons.put(key, list);
				}

				list.add(item);

				if (list.size() == emoticonPageViewCount) {
					key += 1;
				}
			} while (c.moveToNext());
		}

		@Override
		public int getCount() {
			// Returns one page per map key, so the page count matches the dot count built by the
			// item handler.
			return mEmoticons.size();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			Context context = getContext();

			GridView gv = new GridView(context);
			gv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			gv.setNumColumns(numColumns);

			// Each page gets its own item adapter over that page's list. The column count is read
			// at this point.
			EmoticonItemAdapter adapter = new EmoticonItemAdapter(context, mCategory, mEmoticons.get(position));
			gv.setAdapter(adapter);
			gv.setOnItemClickListener(this);

			((ViewPager) container).addView(gv, 0);

			return gv;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// The page object is the GridView itself, so an identity comparison is enough.
			return view == object;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			// Taps are dropped while a selection is being handled or an animation runs. The first
			// accepted tap sets isProcessing until show resets it.
			if (isProcessing) {
				return;
			}

			if (isAniRunning) {
				return;
			} else {
				isProcessing = true;

				selectEmoticonItem = (EmoticonItem) parent.getItemAtPosition(position);

				if (emoticonListener != null) {
					emoticonListener.onItemSelected(selectEmoticonItem);
				}
			}
		}
	}

	private RadioGroup.OnCheckedChangeListener mEmoticonCheckedLisener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// The radio's tag holds the category set when it was built. Checking it loads that
			// category's items and its background image into the download panel's image view.
			View radio = group.findViewById(checkedId);
			EmoticonCategory emoticon = (EmoticonCategory) radio.getTag(P.getIdsId(getContext(), "ids_pos"));

			queryEmoticonItem(emoticon);

			ImageCache.getInstance(getContext()).loadWithUrl(emoticon.getBackgroundPath(), emoticon.getBackgroundUrl(),
					mIvBackground, true);
		}
	};

	@Override
	public void onClick(View v) {

		if (isProcessing) {
			return;
		}

		if (isAniRunning) {
			return;
		} else {
			isProcessing = true;

			// Reads the item from the clicked view's tag, with the same guards as the grid's
			// onItemClick.
			selectEmoticonItem = (EmoticonItem) v.getTag(P.getIdsId(getContext(), "ids_pos"));

			if (emoticonListener != null) {
				emoticonListener.onItemSelected(selectEmoticonItem);
			}
		}
	}

	/**
	 * Tints the dot at position with the select color and every other dot gray. A position outside
	 * the dot count leaves all dots gray.
	 */
	private void selectEmoticonDot(int position) {

		int count = llEmoticonDotPanel.getChildCount();

		for (int i = 0; i < count; i++) {

			if (i == position) {
				((ImageView) llEmoticonDotPanel.getChildAt(i)).setColorFilter(P.getColor(getContext(),
						"messenger_emoticon_dot_select"));
			} else {
				((ImageView) llEmoticonDotPanel.getChildAt(i)).setColorFilter(Color.GRAY);
			}
		}
	}

	public void setEmoticonListener(EmoticonListener emoticonListener) {
		this.emoticonListener = emoticonListener;
	}

	private OnClickListener onClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v == mIbCloseBtn) {
				hide();
			}
		}
	};

	private Animation.AnimationListener showAnimationListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {
			// The view becomes visible as soon as the animation starts, so the show animation can
			// be seen.
			EmoticonViewPager.this.setVisibility(View.VISIBLE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {

			// Clearing the flag here lets show, hide and taps through again once the view is fully
			// shown.
			isAniRunning = false;

			((View) getParent()).invalidate();
		}
	};

	private Animation.AnimationListener hideAnimationListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// Hiding finishes only now: visibility, clearing the animation and the close
			// notification all wait for the animation to end.
			isAniRunning = false;
			EmoticonViewPager.this.setVisibility(View.INVISIBLE);
			EmoticonViewPager.this.clearAnimation();

			if (viewCloseListener != null) {
				viewCloseListener.onClose(EmoticonViewPager.this);
			}
		}
	};

	public void setViewCloseListener(ViewCloseListener viewCloseListener) {
		this.viewCloseListener = viewCloseListener;
	}

	private final class DynamicRadioIconTask extends AsyncTask<EmoticonCategory, Void, List<Drawable>> {

		/**
		 * A weak reference lets the radio be collected if the group is rebuilt while icons load. A
		 * cleared reference skips applying the icon.
		 */
		private WeakReference<RadioButton> mRadioButton;
		private ImageCache mCache;

		public DynamicRadioIconTask(RadioButton radio) {
			mRadioButton = new WeakReference<RadioButton>(radio);
			mCache = ImageCache.getInstance(getContext());
		}

		@Override
		protected List<Drawable> doInBackground(EmoticonCategory... params) {

			EmoticonCategory category = params[0];

			// Both icons are fetched to their local paths on the background thread, then read back
			// as bitmaps. Index 0 of the result holds the default icon and index 1 the selected
			// icon.
			mCache.saveBitmapSync(category.getIconDefPath(), category.getIconDefUrl());
			mCache.saveBitmapSync(category.getIconPath(), category.getIconUrl());

			List<Drawable> list = new ArrayList<Drawable>();

			list.add(new BitmapDrawable(getResources(), mCache.loadBitmap(category.getIconDefPath())));
			list.add(new BitmapDrawable(getResources(), mCache.loadBitmap(category.getIconPath())));

			return list;
		}

		@Override
		protected void onPostExecute(List<Drawable> result) {

			if (mRadioButton == null) {
				return;
			}

			RadioButton radio = mRadioButton.get();

			if (radio == null) {
				return;
			}

			// setCompoundDrawables uses a drawable's bounds as given, so the state drawable gets
			// square bounds from the category icon dimension.
			int width = getResources().getDimensionPixelSize(
					P.getDemenId(getContext(), "emoticon_category_icon_width"));

			Drawable dw = getDrawable(result.get(0), result.get(1));
			dw.setBounds(0, 0, width, width);

			radio.setCompoundDrawables(dw, null, null, null);
		}

		private StateListDrawable getDrawable(Drawable dwDef, Drawable dwSelect) {

			dwDef.setBounds(0, 0, dwDef.getIntrinsicWidth(), dwDef.getIntrinsicHeight());
			dwSelect.setBounds(0, 0, dwSelect.getIntrinsicWidth(), dwSelect.getIntrinsicHeight());

			StateListDrawable draw = new StateListDrawable();
			// StateListDrawable uses the first matching entry. The empty state set matches every
			// state, so it must come last, or the selected icon would never show.
			draw.addState(new int[] { android.R.attr.state_checked }, dwSelect);
			draw.addState(new int[] { android.R.attr.state_pressed }, dwSelect);
			draw.addState(new int[] {}, dwDef);

			return draw;
		}
	}
}
