/*
 * Binds the cursor rows of a user's game accounts into cells showing the game icon, game name and
 * character nickname, with a separator between the two texts. Icons load over the network through
 * Volley's NetworkImageView and the shared ImageLoader, and game names and icon URLs come from
 * GameListInfoManager, keyed by the row's resource_id. newView builds the cell and its ViewHolder,
 * and bindView fills it for each row.
 */
package com.fenvozo.messenger.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.fenvozo.messenger.manager.GameListInfoManager;
import com.fenvozo.messenger.manager.RequestManager;
import com.fenvozo.messenger.util.P;

public class GameListAdapter extends CursorAdapter {
    private LayoutInflater mInflater;
    private ImageLoader mImageLoader;

    public GameListAdapter(Context context, Cursor c) {
        // autoRequery is true, so the adapter requeries its cursor when the underlying data
        // reports a change.
        super(context, c, true);

        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mImageLoader = RequestManager.getInstance(context).getImageLoader();
    }

    private final class ViewHolder {
        NetworkImageView ivGame;
        TextView tvGameName;
        TextView tvNickName;
        View vSeperator;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag(P.getIdsId(context, "ids_holder"));
        // The icon is hidden before anything else, so a recycled cell never shows the previous
        // game's icon. It becomes visible again only when a non-empty icon URL is found.
        holder.ivGame.setVisibility(View.GONE);

        String gameId = cursor.getString(cursor.getColumnIndex("resource_id"));
        if(!TextUtils.isEmpty(gameId)) {
        	String gameIconUrl = GameListInfoManager.getInstance().getGameIcon(gameId);
        	if(!TextUtils.isEmpty(gameIconUrl)) {
        		holder.ivGame.setImageUrl(gameIconUrl, mImageLoader);
        		holder.ivGame.setVisibility(View.VISIBLE);
        	}
        }
        
        // The name lookup runs even when gameId is empty or null. An empty result clears the text
        // instead of leaving an old name behind.
        String gameName = GameListInfoManager.getInstance().getGameIdToGameName(gameId);
        if(!TextUtils.isEmpty(gameName)) {
            holder.tvGameName.setText(gameName);
        } else {
            holder.tvGameName.setText("");
        }

        // An empty character name hides the nickname view with GONE rather than showing blank
        // space.
        String characterName = cursor.getString(cursor.getColumnIndex("character_name"));
        if(!TextUtils.isEmpty(characterName)) {
        	holder.tvNickName.setVisibility(View.VISIBLE);
        	holder.tvNickName.setText(characterName);	
        } else {
        	holder.tvNickName.setVisibility(View.GONE);
        }
        
        // The separator appears only when both texts are present. For example, a game name with no
        // character name hides it.
        if(!TextUtils.isEmpty(characterName) && !TextUtils.isEmpty(gameName)) {
        	holder.vSeperator.setVisibility(View.VISIBLE);
        } else {
        	holder.vSeperator.setVisibility(View.GONE);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        ViewHolder holder = new ViewHolder();
        View view = mInflater.inflate(P.getLayoutId(context, "list_item_game"), null);

        holder.ivGame = (NetworkImageView) view.findViewById(P.getIdsId(context, "iv_game"));
        holder.tvGameName = (TextView) view.findViewById(P.getIdsId(context, "tv_game_name"));
        holder.vSeperator = view.findViewById(P.getIdsId(context, "v_seperator"));
        holder.tvNickName = (TextView) view.findViewById(P.getIdsId(context, "tv_nickname"));

        view.setTag(P.getIdsId(context, "ids_holder"), holder);
        return view;
    }
}
