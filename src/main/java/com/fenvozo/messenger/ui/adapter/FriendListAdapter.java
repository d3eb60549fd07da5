/*
 * Binds friend rows from a database cursor into list cells that show the face, presence, resource
 * icon, name, status message, extra resource count and a selection checkbox. newView inflates the
 * cell once and caches its child views in a ViewHolder stored as a tag. bindView fetches that
 * holder and fills it from the current cursor row. Edit mode and the selected member numbers come
 * from MegaListCursorAdapter, so selections persist across row recycling.
 */
package com.fenvozo.messenger.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.fenvozo.messenger.Define;
import com.fenvozo.messenger.manager.GameListInfoManager;
import com.fenvozo.messenger.sdk.MessengerSDK;
import com.fenvozo.messenger.state.PresenceSatus;
import com.fenvozo.messenger.util.Logger;
import com.fenvozo.messenger.util.P;

public class FriendListAdapter extends MegaListCursorAdapter {
    private static final String TAG = "FriendListAdapter";
    private String mLoginedGame;

    public FriendListAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
        // Reads the logged-in account's game id once, at construction. Game-specific resource
        // icons in bindView are compared against this value.
        mLoginedGame = MessengerSDK.getInstance().getAccountModel(context).getGameId();
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The holder was stored by newView under the same "ids_holder" key. Every row passed here
        // must come from newView, or the holder is missing.
        ViewHolder holder = (ViewHolder) view.getTag(P.getIdsId(mContext, "ids_holder"));

        // The checkbox is shown only in edit mode. setEditMode triggers a refresh so every visible
        // row passes through here again.
        if (editMode) {
            holder.checkBox.setVisibility(View.VISIBLE);
        } else {
            holder.checkBox.setVisibility(View.GONE);
        }

        String profileUrl = cursor.getString(cursor.getColumnIndexOrThrow("profile_url"));
        // Reset to the default face first. The view may be recycled from another row, so its
        // pending load is cleared, and Glide fills it later.
        Glide.clear(holder.ivFace);
        holder.ivFace.setImageResource(P.getDrawableId(context, "talk_profile_thumnail_def"));

        // The image URL is the profile image host joined with the stored path. An empty or null
        // path keeps the default face set just above. The thumbnail request loads the same URL
        // downscaled to 200x200 as a placeholder.
        if (profileUrl != null && profileUrl.length() > 0) {

            Glide.with(context)
                    .load(Define.PORFILE_IMAGE_HOST + profileUrl)
                    .crossFade()
                    .thumbnail(Glide.with(context).load(Define.PORFILE_IMAGE_HOST + profileUrl).override(200, 200))
                    .into(holder.ivFace);
        }

        String resourceId = cursor.getString(cursor.getColumnIndexOrThrow("resource_id"));

        // The status column is mapped through PresenceSatus.get, which turns any value but 1 into
        // Offline. Because of that, the two switch cases cover every row.
        PresenceSatus presenceSatus = PresenceSatus.get(cursor.getInt(cursor.getColumnIndexOrThrow("status")));

        switch (presenceSatus) {
            case Offline:
                holder.presenceView.setBackgroundResource(P.getDrawableId(context, "live_icon_04"));
                break;
            case Online:
                holder.presenceView.setBackgroundResource(P.getDrawableId(context, "live_icon_03"));
                break;
        }

        // A missing resource id hides the icon entirely with GONE. Any present id first forces
        // VISIBLE again, undoing an INVISIBLE or GONE left by the row's previous use.
        if (!P.isNull(resourceId)) {
            holder.ivResouce.setVisibility(View.VISIBLE);
            // The literal ids "fb", "contact" and "messenger" map to fixed bundled icons. Any
            // other id is treated as a game resource.
            if (resourceId.equals("fb")) {
                Glide.with(context)
                        .load(P.getDrawableId(context, "ic_facebook"))
                        .crossFade()
                        .into(holder.ivResouce);
            } else if (resourceId.equals("contact")) {
                Glide.with(context)
                        .load(P.getDrawableId(context, "ic_address"))
                        .crossFade()
                        .into(holder.ivResouce);
            } else if (resourceId.equals("messenger")) {
                Glide.with(context)
                        .load(P.getDrawableId(context, "ic_stove"))
                        .crossFade()
                        .into(holder.ivResouce);
            } else {
                // A game resource only shows its own icon when its game id matches the logged-in
                // game. Friends from other games get the generic ic_stove icon instead.
                String gameId = GameListInfoManager.getInstance().getGameId(resourceId);
                if (gameId.equals(mLoginedGame)) {
                    String resourceIconUrl = GameListInfoManager.getInstance().getGameIcon(resourceId);
                    // If there is no icon URL for this resource, the slot stays INVISIBLE, not
                    // GONE, so the row layout keeps its space.
                    if (resourceIconUrl != null) {
                        Glide.with(context)
                                .load(resourceIconUrl)
                                .crossFade()
                                .thumbnail(Glide.with(context).load(resourceIconUrl).override(200, 200))
                                .into(holder.ivResouce);
                        holder.ivResouce.setVisibility(View.VISIBLE);
                    } else {
                        Logger.e(TAG, "resourceIconUrl is null");
                        holder.ivResouce.setVisibility(View.INVISIBLE);
                    }
                } else {
                    // Clearing Glide first stops an earlier icon load for a recycled view from
                    // finishing later and overwriting the fixed icon.
                    Glide.clear(holder.ivResouce);
                    holder.ivResouce.setImageResource(P.getDrawableId(context, "ic_stove"));
                }
            }
        } else {
            holder.ivResouce.setVisibility(View.GONE);
        }

        holder.tvPlatformName.setText(cursor.getString(cursor.getColumnIndexOrThrow("display_name")));

        String statusMsg = cursor.getString(cursor.getColumnIndexOrThrow("status_msg"));
        // An empty or null status message falls back to a default string resource.
        if (!TextUtils.isEmpty(statusMsg))
            holder.tvStatusMsg.setText(statusMsg);
        else
            holder.tvStatusMsg.setText(P.getStringId(context, "home_ui_label_myconditiondefault"));

        int resCnt = cursor.getInt(cursor.getColumnIndex("resource_count"));
        // The count is shown only when a friend has more than one resource. For example, 3 shows
        // "+3", while 1 or 0 clears the text so a recycled row loses the old count.
        if (resCnt > 1) {
            holder.tvResourceCount.setText("+" + resCnt);
        } else {
            holder.tvResourceCount.setText("");
        }

        String memberNo = cursor.getString(cursor.getColumnIndexOrThrow("member_no"));
        // The checkbox reflects whether this member number is in the shared selection set. A
        // recycled row therefore never keeps another friend's check state.
        holder.checkBox.setChecked(selectHashSet.contains(memberNo));

        // Both the row and its face image are tagged with the member number under one key, so
        // either view alone identifies the friend.
        view.setTag(P.getIdsId(mContext, "ids_memberno"), memberNo);

        holder.ivFace.setTag(P.getIdsId(mContext, "ids_memberno"), memberNo);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Runs only when there is no view to recycle. All findViewById lookups happen here once,
        // and bindView reads them from the cached holder.
        View view = mInflater.inflate(P.getLayoutId(context, "list_friend_cell"), null);

        ViewHolder holder = new ViewHolder();
        holder.tvPlatformName = (TextView) view.findViewById(P.getIdsId(context, "tv_platform"));
        holder.tvStatusMsg = (TextView) view.findViewById(P.getIdsId(context, "tv_status_msg"));
        holder.checkBox = (CheckBox) view.findViewById(P.getIdsId(context, "pb_chk"));
        holder.ivFace = (ImageView) view.findViewById(P.getIdsId(context, "iv_friend_cell_face"));
        holder.ivResouce = (ImageView) view.findViewById(P.getIdsId(context, "iv_resouce"));
        holder.tvResourceCount = (TextView) view.findViewById(P.getIdsId(context, "tv_resource_count"));
        holder.presenceView = view.findViewById(P.getIdsId(context, "v_status"));

        view.setTag(P.getIdsId(mContext, "ids_holder"), holder);
        return view;
    }

    @Override
    public boolean isEditMode() {
        return this.editMode;
    }

    /**
     * Holds references to one cell's child views so that rebinding avoids repeated lookups.
     */
    class ViewHolder {
        TextView tvPlatformName;
        TextView tvStatusMsg;
        ImageView ivResouce;
        ImageView ivFace;
        CheckBox checkBox;
        TextView tvResourceCount;
        View presenceView;
    }
}
