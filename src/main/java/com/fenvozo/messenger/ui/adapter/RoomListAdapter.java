package com.fenvozo.messenger.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.fenvozo.messenger.Define;
import com.fenvozo.messenger.state.MessageType;
import com.fenvozo.messenger.state.PresenceSatus;
import com.fenvozo.messenger.state.RoomType;
import com.fenvozo.messenger.util.DateFormatHelper;
import com.fenvozo.messenger.util.P;

/**
 * Room list over the messenger_room_roster cursor (one row per room, newest first): face, title,
 * member count of a group, last message and its time. In edit mode every row shows a check box,
 * checked when its room_id is in the selection set. Row clicks are handled by the hosting list.
 */
public class RoomListAdapter extends MegaListCursorAdapter {
    private static final String TAG = "RoomListAdapter";

    public RoomListAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Inflated against the parent so the row's own height is kept.
        View view = mInflater.inflate(P.getLayoutId(context, "list_room_item"), parent, false);

        ViewHolder holder = new ViewHolder();
        holder.ivFace = (ImageView) view.findViewById(P.getIdsId(context, "iv_room_face"));
        holder.vStatus = view.findViewById(P.getIdsId(context, "v_room_status"));
        holder.tvTitle = (TextView) view.findViewById(P.getIdsId(context, "tv_room_title"));
        holder.tvMemberCount = (TextView) view.findViewById(P.getIdsId(context, "tv_room_member_count"));
        holder.tvLastMsg = (TextView) view.findViewById(P.getIdsId(context, "tv_room_last_msg"));
        holder.tvTime = (TextView) view.findViewById(P.getIdsId(context, "tv_room_time"));
        holder.checkBox = (CheckBox) view.findViewById(P.getIdsId(context, "cb_room_check"));

        view.setTag(P.getIdsId(context, "ids_holder"), holder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag(P.getIdsId(context, "ids_holder"));

        String roomId = getString(cursor, "room_id");
        RoomType roomType = RoomType.get(getInt(cursor, "thread_type"));

        // Check box only in edit mode; its state comes from the selection on every bind, as the
        // row may be recycled.
        if (editMode) {
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.checkBox.setChecked(selectHashSet.contains(roomId));
            // A rebound row shows its state at once, without the check animation.
            holder.checkBox.jumpDrawablesToCurrentState();
        } else {
            holder.checkBox.setVisibility(View.GONE);
            holder.checkBox.setChecked(false);
        }

        // Face: the friend's profile image in a 1:1 room, a group picture otherwise. A pending
        // load of a recycled row is cleared first.
        Glide.clear(holder.ivFace);
        if (roomType == RoomType.Single) {
            int defaultFace = P.getDrawableId(context, "talk_profile_thumnail_def");
            holder.ivFace.setImageResource(defaultFace);
            String profileUrl = getString(cursor, "profile_url");
            if (!P.isNull(profileUrl)) {
                Glide.with(context)
                        .load(Define.PORFILE_IMAGE_HOST + profileUrl)
                        .placeholder(defaultFace)
                        .crossFade()
                        .into(holder.ivFace);
            }
            // Presence of the friend (status column of the roster row).
            if (cursor.isNull(cursor.getColumnIndex("member_no"))) {
                holder.vStatus.setVisibility(View.GONE);
            } else {
                holder.vStatus.setVisibility(View.VISIBLE);
                if (PresenceSatus.get(getInt(cursor, "status")) == PresenceSatus.Online) {
                    holder.vStatus.setBackgroundResource(P.getDrawableId(context, "live_icon_03"));
                } else {
                    holder.vStatus.setBackgroundResource(P.getDrawableId(context, "live_icon_04"));
                }
            }
        } else {
            holder.ivFace.setImageResource(P.getDrawableId(context, "main_room_group_face"));
            holder.vStatus.setVisibility(View.GONE);
        }

        // Title: the friend's name for 1:1, the subject for a group; the room id as last resort.
        String title;
        if (roomType == RoomType.Single) {
            title = getString(cursor, "display_name");
            if (P.isNull(title)) {
                title = getString(cursor, "thread_subject");
            }
        } else {
            title = getString(cursor, "thread_subject");
        }
        if (P.isNull(title)) {
            title = roomId;
        }
        holder.tvTitle.setText(title);

        // Member count for groups only.
        if (roomType == RoomType.Multi) {
            holder.tvMemberCount.setVisibility(View.VISIBLE);
            holder.tvMemberCount.setText(String.valueOf(getInt(cursor, "thread_participant_count")));
        } else {
            holder.tvMemberCount.setVisibility(View.GONE);
        }

        holder.tvLastMsg.setText(lastMessageText(context, cursor));

        long timestamp = getLong(cursor, "timestamp");
        if (timestamp > 0) {
            holder.tvTime.setText(DateFormatHelper.formatSimpleDate(context, timestamp));
        } else {
            holder.tvTime.setText("");
        }
    }

    /**
     * Text messages show their body; image, voice, emoticon and help messages show a word for
     * their kind, since their body is a file or item key.
     */
    private String lastMessageText(Context context, Cursor cursor) {
        String lastMsg = getString(cursor, "last_msg");
        MessageType type = MessageType.get(getInt(cursor, "last_msg_type"));
        switch (type) {
            case image:
                return P.getString(context, "main_room_last_msg_image");
            case voice:
                return P.getString(context, "main_room_last_msg_voice");
            case Emoticon:
                return P.getString(context, "main_room_last_msg_emoticon");
            case HelpMessage:
                return P.getString(context, "main_room_last_msg_help");
            default:
                return lastMsg == null ? "" : lastMsg;
        }
    }

    private static String getString(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 ? null : cursor.getString(index);
    }

    private static int getInt(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return (index < 0 || cursor.isNull(index)) ? 0 : cursor.getInt(index);
    }

    private static long getLong(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return (index < 0 || cursor.isNull(index)) ? 0 : cursor.getLong(index);
    }

    static class ViewHolder {
        ImageView ivFace;
        View vStatus;
        TextView tvTitle;
        TextView tvMemberCount;
        TextView tvLastMsg;
        TextView tvTime;
        CheckBox checkBox;
    }
}
