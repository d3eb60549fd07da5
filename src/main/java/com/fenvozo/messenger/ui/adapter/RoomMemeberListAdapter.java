package com.fenvozo.messenger.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.fenvozo.messenger.Define;
import com.fenvozo.messenger.manager.ConnectionManager;
import com.fenvozo.messenger.manager.GameListInfoManager;
import com.fenvozo.messenger.model.AccountModel;
import com.fenvozo.messenger.sdk.MessengerSDK;
import com.fenvozo.messenger.state.PresenceSatus;
import com.fenvozo.messenger.state.Subscription;
import com.fenvozo.messenger.util.P;

/**
 * Member list of the room settings page (MessengerChatRoomSettingView). The cursor comes from
 * messenger_participant_roster_last_info: _id, sender_nick, member_no, resource, platform_name,
 * profile_url, status, subscription. A row shows the face, the name, "GameName - sender_nick" of
 * the member's last message, the presence dot and the friend state.
 */
public class RoomMemeberListAdapter extends MegaListCursorAdapter {
    private static final String TAG = "RoomMemeberListAdapter";

    public RoomMemeberListAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = mInflater.inflate(P.getLayoutId(context, "list_room_member_item"), parent, false);

        ViewHolder holder = new ViewHolder();
        holder.ivFace = (ImageView) view.findViewById(P.getIdsId(context, "iv_member_face"));
        holder.vStatus = view.findViewById(P.getIdsId(context, "v_member_status"));
        holder.tvName = (TextView) view.findViewById(P.getIdsId(context, "tv_member_name"));
        holder.tvGame = (TextView) view.findViewById(P.getIdsId(context, "tv_member_game"));
        holder.tvRelation = (TextView) view.findViewById(P.getIdsId(context, "tv_member_relation"));

        view.setTag(P.getIdsId(context, "ids_holder"), holder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag(P.getIdsId(context, "ids_holder"));

        String memberNo = getString(cursor, "member_no");
        String platformName = getString(cursor, "platform_name");
        String profileKey = getString(cursor, "profile_url");

        // Face: default first (the row may be recycled), then the profile image if there is one;
        // the default stays while it loads and if it fails.
        int defaultFace = P.getDrawableId(context, "talk_profile_thumnail_def");
        Glide.clear(holder.ivFace);
        holder.ivFace.setImageResource(defaultFace);
        if (!P.isNull(profileKey)) {
            Glide.with(context)
                    .load(Define.PORFILE_IMAGE_HOST + profileKey)
                    .placeholder(defaultFace)
                    .error(defaultFace)
                    .thumbnail(Glide.with(context).load(Define.PORFILE_IMAGE_HOST + profileKey).override(200, 200))
                    .into(holder.ivFace);
        }

        // Members not in the roster have no platform_name (LEFT JOIN); their number stands in.
        holder.tvName.setText(!P.isNull(platformName) ? platformName : memberNo);

        // Game and character of the member's last message, as the chat bubbles show them.
        String gameName = GameListInfoManager.getInstance().getMarketIdToGameName(getString(cursor, "resource"));
        String senderNick = getString(cursor, "sender_nick");
        if (!P.isNull(gameName) && !P.isNull(senderNick)) {
            holder.tvGame.setText(P.getString(context, "chatview_member_game_format", gameName, senderNick));
            holder.tvGame.setVisibility(View.VISIBLE);
        } else {
            holder.tvGame.setText("");
            holder.tvGame.setVisibility(View.GONE);
        }

        // Presence: a NULL status (not in the roster) reads as 0, Offline. The user's own row has
        // no roster row: the user is online while the SDK is logged in.
        int statusIdx = cursor.getColumnIndex("status");
        PresenceSatus presence = PresenceSatus.get(statusIdx >= 0 ? cursor.getInt(statusIdx) : PresenceSatus.Offline.getNumber());
        String relation = relationStringName(context, memberNo, getString(cursor, "subscription"));
        boolean me = "chatview_member_me".equals(relation);
        holder.vStatus.setBackgroundResource(P.getDrawableId(context,
                (me ? ConnectionManager.getInstance(context).isLogin() : presence == PresenceSatus.Online) ? "live_icon_03" : "live_icon_04"));

        holder.tvRelation.setText(P.getStringId(context, relation));
    }

    /**
     * The own row is "Me"; from/both are friends (as RosterManager.isCurrentAccountFriend),
     * none is a blocked member (RosterManager.blockFriend), anything else is not a friend.
     */
    private String relationStringName(Context context, String memberNo, String subscription) {
        AccountModel account = MessengerSDK.getInstance().getAccountModel(context);
        if (account != null && memberNo != null && memberNo.equals(account.getMemberNo())) {
            return "chatview_member_me";
        }
        Subscription sub = Subscription.unknown;
        if (!P.isNull(subscription)) {
            try {
                sub = Subscription.valueOf(subscription);
            } catch (IllegalArgumentException e) {
                sub = Subscription.unknown;
            }
        }
        switch (sub) {
            case from:
            case both:
                return "chatview_member_friend";
            case none:
                return "chatview_member_blocked";
            default:
                return "chatview_member_not_friend";
        }
    }

    private static String getString(Cursor cursor, String column) {
        int idx = cursor.getColumnIndex(column);
        return idx >= 0 ? cursor.getString(idx) : null;
    }

    static class ViewHolder {
        ImageView ivFace;
        View vStatus;
        TextView tvName;
        TextView tvGame;
        TextView tvRelation;
    }
}
