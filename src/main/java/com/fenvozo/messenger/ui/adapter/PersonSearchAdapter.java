/*
 * Renders person search results as list rows, one per PersonSearchModel, and handles taps on each
 * row's add-friend button and face image. getView fills in the platform, game name and character
 * nick, loads the profile picture with Glide, and picks the add button's background from whether
 * RosterManager already counts the person as a friend of the current account. Both tappable views
 * carry the row's member number as a keyed tag and share one click listener. That listener reads
 * the tag back to either send a friend request or open the person's profile on the main view.
 * After a successful add, the adapter redraws so every row re-reads the roster.
 */
package com.fenvozo.messenger.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.fenvozo.messenger.Define;
import com.fenvozo.messenger.listener.WorkResultListener;
import com.fenvozo.messenger.manager.GameListInfoManager;
import com.fenvozo.messenger.manager.RosterManager;
import com.fenvozo.messenger.model.AccountModel;
import com.fenvozo.messenger.model.PersonSearchModel;
import com.fenvozo.messenger.model.RosterModel;
import com.fenvozo.messenger.sdk.MessengerSDK;
import com.fenvozo.messenger.util.Logger;
import com.fenvozo.messenger.util.LoggerService;
import com.fenvozo.messenger.util.P;
import com.fenvozo.messenger.view.MessengerMainView;
import com.fenvozo.messenger.view.MessengerSearchTabView;

public class PersonSearchAdapter extends ArrayAdapter<PersonSearchModel>{
	
	private static final String TAG="PersonSearchAdapter";
	
	public PersonSearchAdapter(Context context, int resource) {
		super(context, resource);
	}

	/**
	 * One listener serves every row and holds no position. It tells the two views apart by id, so
	 * the member number it acts on is only what getView last stored in the tapped view's tag.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			final String memberNo = (String)v.getTag(P.getIdsId(getContext(), "ids_memberno"));
			if(v.getId()==P.getIdsId(getContext(),"btn_add_friend")) {
				// A request is sent only when the member is not already a friend of the current
				// account, so tapping the button on a friend's row does nothing.
				if(!RosterManager.getInstance().isCurrentAccountFriend(MessengerSDK.getInstance().getAccountModel(getContext()).getMemberNo(), memberNo)){
					RosterManager.getInstance().addFriend(getContext(), memberNo, null, new WorkResultListener<String>() {

						@Override
						public void onResult(String memberNo) {
							AccountModel bean = MessengerSDK.getInstance().getAccountModel(getContext());
							
							// The shared MessengerSearchTabView flag goes into the log and is then
							// cleared, so later add results log false until something sets the
							// flag again.
							LoggerService.getInstance(getContext()).putLog(bean.getMemberNo(), bean.getMarketGameId(), "150908", "000", MessengerSearchTabView.sAddFriendLogger);
							MessengerSearchTabView.sAddFriendLogger = false;
							
							Logger.i(TAG, "addWorkResultListener onResult");
							// Redrawing makes getView run again, where each row re-reads
							// RosterManager to choose its button background.
							PersonSearchAdapter.this.notifyDataSetChanged();
						}

						@Override
						public void onFail(int errorCode, String errorMessage) {
							
							AccountModel bean = MessengerSDK.getInstance().getAccountModel(getContext());			
							// The failure path logs the same event with a different result code
							// and clears the flag the same way as a success.
							LoggerService.getInstance(getContext()).putLog(bean.getMemberNo(), bean.getMarketGameId(), "150908", "506", MessengerSearchTabView.sAddFriendLogger);
							MessengerSearchTabView.sAddFriendLogger = false;
							// If the error alert itself throws, the exception is only printed, so
							// the callback still finishes.
							try {
								P.showErrorAlert(getContext(), errorCode, errorMessage, v.getRootView());
							} catch (Exception e) {
								e.printStackTrace();
							}
							Logger.i(TAG, "addWorkResultListener onFaile");
						}
						
					}, true, (ViewGroup)v.getRootView());
				}
			}else if(v.getId()==P.getIdsId(getContext(),"iv_friend_cell_face")) { 
				// The profile opens only when the row's root view is a MessengerMainView; anywhere
				// else the tap is ignored.
				if(v.getRootView() instanceof MessengerMainView ){
					RosterModel bean = RosterManager.getInstance().getRosterModel(memberNo);
					// A cached friend is shown at once. Otherwise the member is searched first,
					// and the model is then re-read from RosterManager rather than taken from the
					// callback argument.
					if(bean!=null && bean.isFriend(MessengerSDK.getInstance().getAccountModel(getContext()).getMemberNo())){
						((MessengerMainView)v.getRootView()).showMyringFriend(bean);
					}else{
						RosterManager.getInstance().searchMember(getContext(), memberNo , new WorkResultListener<RosterModel>(){
							@Override
							public void onResult(RosterModel object) {
								// The root is checked again when the search answers, since that
								// happens after the tap.
								if(v.getRootView() instanceof MessengerMainView)
									((MessengerMainView)v.getRootView()).showMyringFriend(RosterManager.getInstance().getRosterModel(memberNo));
							}

							@Override
							public void onFail(int errorCode, String errorMessage) {
								try {
									P.showErrorAlert(getContext(), errorCode, errorMessage, v.getRootView());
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
	
	/**
	 * The override adds only a log of the current item count.
	 */
	@Override
	public void notifyDataSetChanged(){
		super.notifyDataSetChanged();
		Logger.e(TAG, "notifyDataSetChanged() "+this.getCount());
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// A recycled row is reused as is; a new one is inflated only when none is offered.
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(P.getLayoutId(this.getContext(),"list_search_cell"), null);
		}

		TextView tvPlatformName = (TextView)v.findViewById(P.getIdsId(getContext(), "tv_platform"));
		TextView tvGameName  = (TextView)v.findViewById(P.getIdsId(getContext(), "tv_game_name"));
		TextView tvGameNick  = (TextView)v.findViewById(P.getIdsId(getContext(), "tv_game_nick"));
		ImageButton ibAddBtn =  (ImageButton)v.findViewById(P.getIdsId(getContext(), "btn_add_friend"));
		ImageView ivFace = (ImageView)v.findViewById(P.getIdsId(getContext(), "iv_friend_cell_face"));
 
		// An empty platform name hides the field, so a reused row cannot keep the last row's
		// platform.
		if(!P.isNull(getItem(position).getPlatformName())) {
			tvPlatformName.setVisibility(View.VISIBLE);
			tvPlatformName.setText(getItem(position).getPlatformName());
		}else{
			tvPlatformName.setVisibility(View.GONE);
		}
		
		
		// The game name and nick show only for a non-empty resource id that is not "palmple" in
		// any letter case, so "PALMPLE" hides both. The name comes from GameListInfoManager and
		// falls back to the raw id, with " -" appended either way.
		if(!P.isNull(getItem(position).getResourceId()) && !getItem(position).getResourceId().toLowerCase().equals("palmple")) {
			String resourceName = GameListInfoManager.getInstance().getMarketIdToGameName(getItem(position).getResourceId());
			
			tvGameName.setVisibility(View.VISIBLE);
			if(!P.isNull(resourceName)) {
				tvGameName.setText(resourceName+" -");
			}else{
				tvGameName.setText(getItem(position).getResourceId()+" -");
			}

			if(!P.isNull(getItem(position).getCharNick())) {
				tvGameNick.setVisibility(View.VISIBLE);
				tvGameNick.setText(getItem(position).getCharNick());
			}else{
				tvGameNick.setVisibility(View.GONE);
			}
			
			
		}else{
			tvGameName.setVisibility(View.GONE);
			tvGameNick.setVisibility(View.GONE);
		}

		// The placeholder goes on first, and a pending load is cleared, so a recycled row never
		// shows the previous person's face while loading or when there is no URL.
		Glide.clear(ivFace);
		ivFace.setImageResource(P.getDrawableId(getContext(), "talk_profile_thumnail_def"));
		if (P.isNull(getItem(position).getProfileUrl()) == false && null != ivFace) {
			// The full image is requested together with a 200x200 thumbnail of the same URL, which
			// Glide shows until the full image arrives.
			Glide.with(getContext())
					.load(Define.PORFILE_IMAGE_HOST + getItem(position).getProfileUrl())
					.thumbnail(Glide.with(getContext()).load(Define.PORFILE_IMAGE_HOST + getItem(position).getProfileUrl()).override(200, 200))
					.into(ivFace);

		}
		RosterModel model =RosterManager.getInstance().getRosterModel(getItem(position).getMemberNo());
		// Both branches make the button visible; only the background differs, with
		// "friend_add_on_btn" for an existing friend.
		if(model!=null && model.isFriend(MessengerSDK.getInstance().getAccountModel(getContext()).getMemberNo())){
			ibAddBtn.setVisibility(View.VISIBLE);
			ibAddBtn.setBackgroundResource(P.getDrawableId(getContext(), "friend_add_on_btn"));
		}else{
			ibAddBtn.setVisibility(View.VISIBLE);
			ibAddBtn.setBackgroundResource(P.getDrawableId(getContext(), "friend_add_btn"));
		}
		// Tags and listeners are set on every bind because recycled views still carry the previous
		// row's member number.
		ibAddBtn.setTag(P.getIdsId(getContext(), "ids_memberno"), getItem(position).getMemberNo());
		ibAddBtn.setOnClickListener(onClickListener);
		ivFace.setTag(P.getIdsId(getContext(), "ids_memberno"), getItem(position).getMemberNo());
		ivFace.setOnClickListener(onClickListener);
		return v;
	}

}
