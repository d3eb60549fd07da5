/*
 * Lists the current account's roster entries whose subscription is 'none', lets the user tick
 * several of them, and unblocks the ticked members in one request. Queries run through an
 * AsyncQueryHandler, whose completion swaps the result cursor into a FriendListAdapter in edit
 * mode. Typing in the search box rebuilds the SQL selection from display_name and character_name,
 * and re-queries only while the view is visible. Item clicks toggle member numbers in the
 * adapter's selection set, which the confirm button sends to RosterManager.removeFriend. On
 * success the list is re-queried and the selection and counter are reset.
 */
package com.fenvozo.messenger.view;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.support.v4.widget.CursorAdapter;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvozo.messenger.database.ProviderManager;
import com.fenvozo.messenger.listener.CountChangeListener;
import com.fenvozo.messenger.listener.WorkResultListener;
import com.fenvozo.messenger.manager.RosterManager;
import com.fenvozo.messenger.model.AccountModel;
import com.fenvozo.messenger.sdk.MessengerSDK;
import com.fenvozo.messenger.ui.adapter.FriendListAdapter;
import com.fenvozo.messenger.util.LoggerService;
import com.fenvozo.messenger.util.P;
import com.fenvozo.messenger.util.SoundSearcher;

import java.util.ArrayList;

/**
 * 현재 등록되어 있는 친구 중 차단 대상 Setting을 처리한다.
 * 
 */
public class MessengerBlockControlView extends RelativeLayout implements AdapterView.OnItemClickListener {
    private static final String TAG = "MessengerBlockControlView";

    /**
     * The only token used. onQueryComplete routes results with this token to the adapter.
     */
    private static final int TOKEN_BLOCK = 0;

    private QueryHandler mQueryHandler;
    private ContentResolver mContentResolver;

    private EditText etSearch;
    private TextView tvSelectCountView;
    private RelativeLayout btnDisableConfirm;
    private ListView mUnblockListView;
    
    private FriendListAdapter mChatUnblockListAdapter;
    /**
     * Static, so it is shared by every instance. It is passed to the unblock log and then set to
     * false, so only the first successful unblock in the process logs it as true.
     */
    private static boolean sShowLogger = true;

    public MessengerBlockControlView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public MessengerBlockControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MessengerBlockControlView(Context context) {
        super(context);
        init();
    }

    private void init() {
        mContentResolver = getContext().getContentResolver();
        this.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        this.setClipChildren(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            this.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(P.getLayoutId(getContext(), "mview_chat_block_control"), this);

        tvSelectCountView = (TextView) findViewById(P.getIdsId(getContext(), "tv_unblock_number"));

        btnDisableConfirm = (RelativeLayout) findViewById(P.getIdsId(getContext(), "rl_unblock_right_create"));
        btnDisableConfirm.setOnClickListener(onClickListener);
        
        etSearch = (EditText) findViewById(P.getIdsId(getContext(), "et_unblock_search"));
        etSearch.addTextChangedListener(textWatcher);

        mUnblockListView = (ListView) findViewById(P.getIdsId(getContext(), "lv_unblock_list"));
        mUnblockListView.setOnItemClickListener(this);
        // Created with a null cursor. The list stays empty until the first query completes.
        mChatUnblockListAdapter = new FriendListAdapter(getContext().getApplicationContext(), null, false);
        mChatUnblockListAdapter.setEditMode(true); // 편집 Mode
        mChatUnblockListAdapter.setSelectCountChangeListener(unblockSelectedChangeCountListener); // 선택 수 Notification
        mUnblockListView.setAdapter(mChatUnblockListAdapter);

        mQueryHandler = new QueryHandler(mContentResolver, mChatUnblockListAdapter);

        // Runs the first unfiltered query as soon as the view is built.
        queryBlock(null);
    }
    
    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Queries only while visible. This lets resetView clear the text after hiding without
            // starting a new query.
            if (getVisibility() == View.VISIBLE) {
                String query = null;
                if (s.toString().length() > 0) {
                    // When the text ends in a low surrogate, the last two chars (the surrogate
                    // pair) are cut off and written back. The setText call fires this watcher
                    // again with the shorter text, so no query runs for this text.
                    if (Character.UnicodeBlock.of(s.charAt(s.length() - 1)) == Character.UnicodeBlock.LOW_SURROGATES) {
                        String substr = s.toString().substring(0, s.length() - 2);
                        if (!s.toString().equals(substr)) {
                            etSearch.setText(substr);
                            etSearch.setSelection(substr.length());
                            return;
                        }
                    } else {
                        StringBuilder queryBuilder = null;
                        // Matches either name column, for example "(…display_name…) OR
                        // (…character_name…)". The whole string is then wrapped in parentheses by
                        // queryBlock.
                        query = makeSearchQuery(s, "display_name");
                        if (query != null) {
                            queryBuilder = new StringBuilder();
                            queryBuilder.append(query).append(" OR ").append(makeSearchQuery(s, "character_name"));
                        }
                        queryBlock(queryBuilder.toString());
                        return;
                    }
                }
                // Empty text reaches here and lists all entries without a name filter.
                queryBlock(null);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }

    };
      
    /**
     * Builds one SQL condition per column. Each typed char must match the char at the same
     * position, or else the upper-cased text is a GLOB prefix of the column. Since AND binds
     * tighter than OR, "ab" on display_name gives "(substr(display_name,1,1)='a' AND
     * substr(display_name,2,1)='b' OR UPPER(display_name) GLOB 'AB*')". Returns null only for null
     * input.
     */
    private String makeSearchQuery(CharSequence s, String key) {
        if (s != null) {
            final StringBuilder buffer = new StringBuilder();
            int constraintLength = s.length();
            buffer.append("(");
            for (int i = 0; i < constraintLength; i++) {
                buffer.append("substr(");
                buffer.append(key);
                buffer.append(",").append(i + 1).append(",1)");
                // Chars that SoundSearcher treats as initial sounds get the condition from
                // chosungQuery in place of an exact equality test.
                if (SoundSearcher.isInitialSound(s.charAt(i))) {
                    buffer.append(SoundSearcher.chosungQuery(s.charAt(i)));
                } else {
                    // 작은따옴표는 SQL 리터럴용으로 이스케이프
                    buffer.append("='").append(String.valueOf(s.charAt(i)).replace("'", "''")).append("'");
                }
                // Adds " AND " between positional conditions only, never after the last one.
                if (constraintLength != i + 1) {
                    buffer.append(" AND ");
                }
            }
            buffer.append(" OR ").append("UPPER(").append(key);
            // Single quotes are doubled here as well, because the text is placed inside a quoted
            // GLOB literal.
            buffer.append(") GLOB '").append(s.toString().toUpperCase().replace("'", "''") + "*'");
            buffer.append(")");
            return buffer.toString();
        }
        return null;
    }

    private void queryBlock(String selection) {
        final String memberNo = MessengerSDK.getInstance().getAccountModel(getContext()).getMemberNo();
        final String gameId = MessengerSDK.getInstance().getAccountModel(getContext()).getGameId();
        // The account's gameId and then its memberNo twice are passed, in that order, as the
        // selection arguments.
        final String[] selectionArgs = { gameId, memberNo, memberNo };
        // Always restricts the list to subscription 'none'. For example, filter X becomes "(X) AND
        // R.subscription='none'", and null or empty text gives just the subscription test.
        selection = TextUtils.isEmpty(selection) ? "R.subscription='none'" : "(" + selection + ") AND R.subscription='none'";
        Uri uri = ProviderManager.getInstance(getContext()).getChatRosterResourceAlignUri();
        // The query is asynchronous. Results arrive in QueryHandler.onQueryComplete, never in this
        // method.
        mQueryHandler.startQuery(TOKEN_BLOCK, null, uri, null, selection, selectionArgs, null);
    }

    public void destroyCursor() {
        try {
            Cursor cursor = mChatUnblockListAdapter.getCursor();
            // If no query has finished yet, getCursor returns null. The resulting exception is
            // caught and logged, along with any other failure while closing.
            if (!cursor.isClosed()) cursor.close();
        } catch (Exception e) {
            Log.e(TAG, "Error Block User Controller Cursor close exception...");
        }
    }

    /**
     * Hides the view before clearing the search text. The watcher then sees an invisible view and
     * starts no query.
     */
    public void resetView() {
        setVisibility(View.INVISIBLE);
        clearAnimation();
        etSearch.setText("");
    }

    /**
     * List Item의 Click 처리
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Cursor c = (Cursor) parent.getItemAtPosition(position);
        // The selection set is keyed by member_no, so ticking the same member twice unticks them.
        String memberNo = c.getString(c.getColumnIndex("member_no"));

        if (mChatUnblockListAdapter.isEditMode()) {
            if (mChatUnblockListAdapter.getSelectHashSet().contains(memberNo)) {
                mChatUnblockListAdapter.getSelectHashSet().remove(memberNo);
            } else {
                mChatUnblockListAdapter.getSelectHashSet().add(memberNo);
            }
            // Redraws the rows so the changed selection state shows.
            mChatUnblockListAdapter.notifyDataSetChanged();
        }
    }
    
    private CountChangeListener unblockSelectedChangeCountListener = new CountChangeListener() {
        @Override
        public void count(int count) {
            // Shows the number reported by the adapter.
            tvSelectCountView.setText(String.valueOf(count));
        }
    };

    /**
     * Static nested class, so it holds the adapter but no reference to the outer view.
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
                case TOKEN_BLOCK:
                    // changeCursor closes the previous cursor, so each new query result replaces
                    // the old one without leaking it.
                    mAdapter.changeCursor(cursor);
                    break;

                default:
                    break;
            }

        }

    }

    private OnClickListener onClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v == btnDisableConfirm) {
                // Does nothing when no member is selected. Otherwise the selection is copied into
                // a new list before it is passed to removeFriend.
                if (mChatUnblockListAdapter.getSelectHashSet().size() > 0) {
                    
                    //친구 차단 해제
                    RosterManager.getInstance().removeFriend(getContext(), new ArrayList<String>(mChatUnblockListAdapter.getSelectHashSet()), new WorkResultListener<Boolean>() {
                        @Override 
                        public void onResult(Boolean object) {
                            // Re-queries so that unblocked members drop out of the list, then
                            // clears the selection and sets the counter label back to "0".
                            queryBlock(null);
                            mChatUnblockListAdapter.clearHashSet();
                            tvSelectCountView.setText("0");
                            
                        //친구차단해제 로그
                        AccountModel accModel = MessengerSDK.getInstance().getAccountModel(getContext());
                        // Logs the event with the current sShowLogger value, then clears the flag
                        // for all later calls.
                        LoggerService.getInstance(getContext()).putLog(accModel.getMemberNo(), accModel.getMarketGameId(), "150908", "000", sShowLogger);
                        sShowLogger = false;
                        }

                        @Override
                        public void onFail(int errorCode, String errorMessage) {
                            
                            //친구차단해제 로그
                            AccountModel accModel = MessengerSDK.getInstance().getAccountModel(getContext());
                            // The failure path logs the same event id with a different value,
                            // using MessengerSearchTabView's static flag, which it then clears.
                            LoggerService.getInstance(getContext()).putLog(accModel.getMemberNo(), accModel.getMarketGameId(), "150908", "506", MessengerSearchTabView.sAddFriendLogger);
                            MessengerSearchTabView.sAddFriendLogger = false;
                            
                            try {
                                // Shows an error alert for the failure. Any exception it throws is
                                // caught and printed, so the failure callback itself does not
                                // fail.
                                P.showErrorAlert(getContext(), errorCode, errorMessage, MessengerBlockControlView.this);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, true, MessengerBlockControlView.this);
                    
                }
            }
        }

    };

};
