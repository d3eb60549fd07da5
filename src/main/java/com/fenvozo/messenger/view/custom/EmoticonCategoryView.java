/*
 * Fills a vertical scroll view with one radio button per emoticon category, read from a content
 * provider for the signed-in account. Construction builds a RadioGroup and starts an asynchronous
 * query. When the cursor arrives, the query handler inflates a button for each row, tags it with
 * its category model and checks the first button. For rows with both icon URLs, a background task
 * caches the two images and gives the button an icon that changes when it is checked or pressed.
 * Callers follow selection through the listener passed to setOnCheckedLisener.
 */
package com.fenvozo.messenger.view.custom;

import android.content.AsyncQueryHandler;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import com.fenvozo.messenger.database.ProviderManager;
import com.fenvozo.messenger.model.EmoticonCategory;
import com.fenvozo.messenger.sdk.MessengerSDK;
import com.fenvozo.messenger.util.ImageCache;
import com.fenvozo.messenger.util.P;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class EmoticonCategoryView extends ScrollView {
    /**
     * Passed to startQuery so that onQueryComplete can recognise the category query, which is the
     * only token it handles.
     */
    private static final int TOKEN_EMOTICON_CATEGORY = 0;

    private QueryHandler mQueryHandler;
    private RadioGroup mRgEmoticon;

    public EmoticonCategoryView(Context context) {
        super(context);
        init();
    }

    public EmoticonCategoryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EmoticonCategoryView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * All three constructors end here, so the query starts as soon as the view exists and the rows
     * arrive later through the handler callback. The group is created before the query starts
     * because onQueryComplete adds the buttons to mRgEmoticon.
     */
    private void init() {
        final Context context = getContext();

        mQueryHandler = new QueryHandler(context);

        RadioGroup.LayoutParams layoutParams = new RadioGroup.LayoutParams(
                RadioGroup.LayoutParams.MATCH_PARENT,
                RadioGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = 7;
        mRgEmoticon = new RadioGroup(context);
        mRgEmoticon.setOrientation(RadioGroup.VERTICAL);
        addView(mRgEmoticon, layoutParams);

        queryEmoticonCategory();

        setBackgroundColor(Color.BLACK);
        setVerticalScrollBarEnabled(true);
        setHorizontalScrollBarEnabled(false);
    }

    // ==============================================================================
    // Public Methods
    // ==============================================================================
    public void setOnCheckedLisener(RadioGroup.OnCheckedChangeListener listener) {
        if (mRgEmoticon != null) {
            mRgEmoticon.setOnCheckedChangeListener(listener);
        }
    }

    // ==============================================================================
    // Private Methods
    // ==============================================================================
    private void queryEmoticonCategory() {
        final Context context = getContext();
        final String accountNo = MessengerSDK.getInstance().getAccountModel(context).getMemberNo();
        final Uri uri = ProviderManager.getInstance(context).getEmoticonCategoryUri();
        final String whereClause = "emoticon_category_account=? AND emoticon_category_live_yn=1";
        final String[] selectionArgs = new String[]{ accountNo };
        final String sortOrder = "emoticon_category_priority ASC";

        mQueryHandler.startQuery(TOKEN_EMOTICON_CATEGORY, null, uri, null, whereClause, selectionArgs, sortOrder);
    }

    // ==============================================================================
    // Inner/Nested Classes
    // ==============================================================================
    private final class DynamicRadioIconTask extends AsyncTask<EmoticonCategory, Void, List<Drawable>> {
        private WeakReference<RadioButton> mRadioButton;
        private ImageCache mCache;

        public DynamicRadioIconTask(RadioButton radio) {
            mRadioButton = new WeakReference<>(radio);
            mCache = ImageCache.getInstance(getContext());
        }

        @Override
        protected List<Drawable> doInBackground(EmoticonCategory... params) {
            final EmoticonCategory model = params[0];

            // Both images are saved synchronously before they are loaded below, so loadBitmap
            // reads what was just cached. Index 0 holds the default icon and index 1 the selected
            // icon, and onPostExecute relies on that order.
            mCache.saveBitmapSync(model.getIconDefPath(), model.getIconDefUrl());
            mCache.saveBitmapSync(model.getIconPath(), model.getIconUrl());

            List<Drawable> drawables = new ArrayList<Drawable>();
            drawables.add(new BitmapDrawable(getResources(), mCache.loadBitmap(model.getIconDefPath())));
            drawables.add(new BitmapDrawable(getResources(), mCache.loadBitmap(model.getIconPath())));

            return drawables;
        }

        @Override
        protected void onPostExecute(List<Drawable> result) {
            // The button may have been collected while the task ran, in which case the icon is
            // dropped.
            if (mRadioButton != null) {
                final RadioButton radio = mRadioButton.get();

                if (radio != null) {
                    // Makes the icon a square of the dimension resource size, replacing the
                    // intrinsic bounds set in getDrawable. setCompoundDrawables draws nothing
                    // sensible without bounds.
                    final int size = getResources().getDimensionPixelSize(P.getDemenId(getContext(), "emoticon_category_icon_width"));
                    Drawable dw = getDrawable(result.get(0), result.get(1));
                    dw.setBounds(0, 0, size, size);

                    radio.setCompoundDrawables(dw, null, null, null);
                }
            }
        }

        private StateListDrawable getDrawable(Drawable normal, Drawable pressed) {
            normal.setBounds(0, 0, normal.getIntrinsicWidth(), normal.getIntrinsicHeight());
            pressed.setBounds(0, 0, pressed.getIntrinsicWidth(), pressed.getIntrinsicHeight());

            StateListDrawable draw = new StateListDrawable();
            // StateListDrawable uses the first state set that matches, so checked or pressed shows
            // the selected icon. The empty set matches everything, so it must stay last or it
            // would hide the other states.
            draw.addState(new int[]{  android.R.attr.state_checked }, pressed);
            draw.addState(new int[]{  android.R.attr.state_pressed }, pressed);
            draw.addState(new int[]{                              }, normal);

            return draw;
        }
    }

    private class QueryHandler extends AsyncQueryHandler {
        private LayoutInflater mInflater;

        public QueryHandler(Context context) {
            super(context.getContentResolver());
            mInflater = LayoutInflater.from(context);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor c) {
            switch (token) {
                case TOKEN_EMOTICON_CATEGORY:
                    // moveToFirst returns false on an empty cursor, so no buttons are added and
                    // nothing is checked.
                    if (c != null && c.moveToFirst()) {
                        int viewId = 0;
                        final Context context = getContext();
                        final int padding = getResources().getDimensionPixelSize(P.getDemenId(context, "emoticon_category_margin_left"));

                        do {
                            EmoticonCategory model = new EmoticonCategory(c);

                            RadioButton radio = (RadioButton)mInflater.inflate(P.getLayoutId(context, "radiobutton_emoticon"), null);
                            // Ids run 0, 1, 2 in row order, so the third row gets id 2. Later,
                            // check(0) therefore selects the first row, which has the lowest
                            // priority value.
                            radio.setId(viewId++);
                            radio.setTag(P.getIdsId(context, "ids_pos"), model);
                            radio.setPadding(padding, padding, padding, padding);
                            mRgEmoticon.addView(radio);

                            // Only rows with both URLs get an icon task, and the other buttons
                            // keep the inflated layout's look.
                            if (!TextUtils.isEmpty(model.getIconUrl()) && !TextUtils.isEmpty(model.getIconDefUrl())) {
                                // AsyncTask 로 동적으로 Icon 다운로드 하면서 로딩합니다.
                                new DynamicRadioIconTask(radio).execute(model);
                            }
                        } while (c.moveToNext());

                        mRgEmoticon.check(0);
                    }
                    // The cursor is closed whether or not it held any rows.
                    if (c != null) {
                        c.close();
                    }

                    break;
            }
        }
    }
}
