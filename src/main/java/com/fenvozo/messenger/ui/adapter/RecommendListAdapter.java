/*
 * Binds rows of a recommended-friends cursor to list cells and handles taps on each cell's face
 * area and add-friend area. newView inflates a cell, caches its child views in a ViewHolder and
 * tags the cell with it. bindView reads profile_url, resource, memeber_no and display_name from
 * the current cursor row, fills the holder, and stamps the member number on the tappable areas.
 * One click listener reads that tag to either send a friend request or show the member on the main
 * view. After a successful add it counts the account's remaining recommend rows and asks
 * RecommendManager for a new list when none are left.
 */
package com.fenvozo.messenger.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.fenvozo.messenger.Define;
import com.fenvozo.messenger.database.ProviderManager;
import com.fenvozo.messenger.listener.WorkResultListener;
import com.fenvozo.messenger.manager.RecommendManager;
import com.fenvozo.messenger.manager.RosterManager;
import com.fenvozo.messenger.model.AccountModel;
import com.fenvozo.messenger.model.RosterModel;
import com.fenvozo.messenger.sdk.MessengerSDK;
import com.fenvozo.messenger.util.Logger;
import com.fenvozo.messenger.util.LoggerService;
import com.fenvozo.messenger.util.P;
import com.fenvozo.messenger.view.MessengerMainView;
import com.fenvozo.messenger.view.MessengerSearchTabView;

public class RecommendListAdapter extends MegaListCursorAdapter {
	private static final String TAG = "RecommendListAdapter";

	/**
	 * Fetched once in the constructor and reused for every cell newView inflates.
	 */
	private LayoutInflater mInflater;
	public RecommendListAdapter(Context context, Cursor c,boolean autoRequery) {
		super(context, c, autoRequery);
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}


	 /**
	  * Holds a cell's child views so bindView can skip findViewById on each bind; newView creates
	  * it once per cell.
	  */
	 class ViewHolder {
        TextView tvNickName;
        TextView tvRelation;
        ImageView ivFace;
        ImageView btnAddFriend;
        RelativeLayout rlFaceArea;
        RelativeLayout rlAddFriend;
    }

	@Override
    public void bindView(View v, Context context, Cursor c) {
        // The holder comes from the tag newView set under "ids_holder", so bindView only works on
        // cells that newView produced.
        ViewHolder holder = (ViewHolder)v.getTag(P.getIdsId(mContext, "ids_holder"));
        // getColumnIndexOrThrow throws if the cursor lacks the column, so the query behind the
        // cursor must select profile_url, resource, memeber_no and display_name.
        final String profileUrl = c.getString(c.getColumnIndexOrThrow("profile_url") );
        
		// The placeholder goes on first, and a pending load is cleared, so a reused cell does not
		// keep the previous face while loading or when the URL is null or empty.
		Glide.clear(holder.ivFace);
		holder.ivFace.setImageResource(P.getDrawableId(mContext, "talk_profile_thumnail_def"));
		// The image loads only for a non-null, non-empty URL; crossFade fades it in over the
		// placeholder.
		if(profileUrl!=null&& profileUrl.length()>0) {
			Glide.with(context)
					.load(Define.PORFILE_IMAGE_HOST + profileUrl)
					.crossFade()
					.thumbnail(Glide.with(context).load(Define.PORFILE_IMAGE_HOST + profileUrl).override(200, 200))
					.into(holder.ivFace);
		}

		final String relationResource = c.getString(c.getColumnIndexOrThrow("resource") );
		
		// "fb", "contact" and "messenger" each get their own label, while any other value, null or
		// empty gets the default. The match is case-sensitive, so "FB" gets the default.
		if(relationResource!=null && relationResource.length()>0 ) {
			if(relationResource.equals("fb")) {
				holder.tvRelation.setText(P.getStringId(mContext, "messenger_relation_fb"));
			}else if(relationResource.equals("contact")) {
				holder.tvRelation.setText(P.getStringId(mContext, "messenger_relation_contact"));
			}else if(relationResource.equals("messenger")) {
				holder.tvRelation.setText(P.getStringId(mContext, "messenger_relation_messenger"));
			}else{
				holder.tvRelation.setText(P.getStringId(mContext, "search_ui_label_recommend_default"));
			}
		}else{
			holder.tvRelation.setText(P.getStringId(mContext, "search_ui_label_recommend_default"));
		}

		// The column name is spelled "memeber_no" and must match the cursor's column exactly, or
		// the lookup throws.
		final String memberNo = c.getString(c.getColumnIndexOrThrow("memeber_no") );
		
		
		final RosterModel model =RosterManager.getInstance().getRosterModel(memberNo);
		
		// Only the background changes with friend state here; the button's visibility is left as
		// inflated.
		if(model!=null && model.isFriend(MessengerSDK.getInstance().getAccountModel(context).getMemberNo())){
			holder.btnAddFriend.setBackgroundResource(P.getDrawableId(context, "friend_add_on_btn"));
		}else{
			holder.btnAddFriend.setBackgroundResource(P.getDrawableId(context, "friend_add_btn"));
		}
		// The member number is rewritten on every bind because cursor cells are reused for other
		// rows.
		holder.rlAddFriend.setTag(P.getIdsId(mContext, "ids_memberno"), memberNo);

        holder.tvNickName.setText(c.getString(c.getColumnIndexOrThrow("display_name") ));
		v.setTag(P.getIdsId(mContext, "ids_memberno"), memberNo);
		holder.rlFaceArea.setTag(P.getIdsId(mContext, "ids_memberno"), memberNo);
		
    }

	
	@Override
	public View newView(final Context context, final Cursor c, ViewGroup parent) {
		View v = mInflater.inflate(P.getLayoutId(context, "list_recommend_cell"), null);
        ViewHolder holder = new ViewHolder();
        holder.tvNickName = (TextView)v.findViewById(P.getIdsId(context, "tv_nickname"));
        holder.tvRelation = (TextView)v.findViewById(P.getIdsId(context, "tv_relation"));
        holder.ivFace = (ImageView)v.findViewById(P.getIdsId(context, "iv_friend_cell_face"));
        holder.rlFaceArea = (RelativeLayout)v.findViewById(P.getIdsId(context, "rl_face_area"));
        holder.rlAddFriend = (RelativeLayout)v.findViewById(P.getIdsId(context, "rl_add_freind"));
        holder.btnAddFriend = (ImageView)v.findViewById(P.getIdsId(context, "btn_add_friend"));
        // Listeners are attached once per cell, which is enough because the shared listener takes
        // the member from the tag, not from a captured row.
        holder.rlAddFriend.setOnClickListener(onClickListener);
        holder.rlFaceArea.setOnClickListener(onClickListener);
        v.setTag(P.getIdsId(mContext, "ids_holder"), holder);
        return v;
	}
	
	/**
	 * The override only passes through to the superclass.
	 */
	@Override
	public Object getItem(int position) {
		return super.getItem(position);
	}
	
	/**
	 * Works like the search adapter's listener but keys on rl_add_freind and rl_face_area, and
	 * after an add may refill the recommendation list.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			String memberNo = (String)v.getTag(P.getIdsId(mContext, "ids_memberno"));
			if(v.getId()==P.getIdsId(mContext,"rl_add_freind")) {
				// Nothing is sent when the member is already a friend of the current account.
				if(!RosterManager.getInstance().isCurrentAccountFriend(MessengerSDK.getInstance().getAccountModel(mContext).getMemberNo(), memberNo)){
					RosterManager.getInstance().addFriend(mContext, memberNo, null, new WorkResultListener<String>() {

						@Override
						public void onResult(String memberNo) {
							AccountModel bean = MessengerSDK.getInstance().getAccountModel(mContext);
							
							LoggerService.getInstance(mContext).putLog(bean.getMemberNo(), bean.getMarketGameId(), "150908", "000", MessengerSearchTabView.sAddFriendLogger);
							MessengerSearchTabView.sAddFriendLogger = false;
							
							Logger.i(TAG, "addWorkResultListener onResult");
							RecommendListAdapter.this.notifyDataSetChanged();

							// The query counts this account's rows whose resource is 'recommend',
							// with the account's member number passed as the bound argument.
							Cursor c = mContext.getContentResolver().query(ProviderManager.getInstance(mContext).getChatRecommendUri(),
									new String[]{"COUNT(*)"}, "account= ? AND resource='recommend'",
									new String[]{MessengerSDK.getInstance().getAccountModel(mContext).getMemberNo()}, null);
							// request new recommendations once none are left
							if(c.moveToFirst()){
								// A count of 0 triggers a new recommendation request; a count of 1
								// or more leaves the list alone.
								if(c.getInt(0) < 1){
									RecommendManager.getInstance().reqRecommendFriendList(mContext);
								}
							}
							// The count cursor is closed right after it is read, whatever the
							// count was.
							c.close();
						}

						@Override
						public void onFail(int errorCode, String errorMessage) {
							AccountModel bean = MessengerSDK.getInstance().getAccountModel(mContext);
							// The failure path logs the same event with a different result code
							// and clears the shared flag, just as a success does.
							LoggerService.getInstance(mContext).putLog(bean.getMemberNo(), bean.getMarketGameId(), "150908", "506", MessengerSearchTabView.sAddFriendLogger);
							MessengerSearchTabView.sAddFriendLogger = false;
							Logger.i(TAG, "addWorkResultListener onFaile");
							try {
								P.showErrorAlert(mContext, errorCode, errorMessage, v.getRootView());
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						
					}, true, (ViewGroup)v.getRootView());
				}
			}else if(v.getId()==P.getIdsId(mContext,"rl_face_area")) {
				// The face tap does nothing unless the cell's root view is a MessengerMainView.
				if(v.getRootView() instanceof MessengerMainView ){
					RosterModel bean = RosterManager.getInstance().getRosterModel(memberNo);
					// A known friend is shown from the cached roster. Otherwise the member is
					// searched and the model is re-read from RosterManager once the search
					// answers.
					if(bean!=null && bean.isFriend(MessengerSDK.getInstance().getAccountModel(mContext).getMemberNo())){
						((MessengerMainView)v.getRootView()).showMyringFriend(bean);
					}else{
						RosterManager.getInstance().searchMember(mContext, memberNo , new WorkResultListener<RosterModel>(){
							@Override
							public void onResult(RosterModel object) {
								// The root is checked again because the search answers after the
								// tap.
								if(v.getRootView() instanceof MessengerMainView)
									((MessengerMainView)v.getRootView()).showMyringFriend(RosterManager.getInstance().getRosterModel(memberNo));
							}

							@Override
							public void onFail(int errorCode, String errorMessage) {
								try {
									// If the alert itself throws, the exception is only printed.
									P.showErrorAlert(mContext, errorCode, errorMessage, v.getRootView());
								}catch (Exception e) {
									e.printStackTrace();
								}		
							}
							
						}, true, (ViewGroup)v.getRootView());
					}
				}
			}
		}
	};
}
