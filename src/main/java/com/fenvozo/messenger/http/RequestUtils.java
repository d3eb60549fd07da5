/*
 * Refreshes the login by POSTing the stored refresh token, the saved account's market game id and
 * device info to the refresh endpoint through the shared request queue. On a zero return_code, the
 * refresh token, member number, access token and expiry time from the reply are stored in
 * preferences. A new AccountModel is then built from the reply, with game and character fields
 * copied from the previously saved account, set on the SDK singleton and passed to the listener.
 * Every result reaches the caller only through the listener; the early failures come back
 * synchronously and the rest asynchronously.
 */
package com.fenvozo.messenger.http;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.fenvozo.messenger.Define;
import com.fenvozo.messenger.MessengerSharedPrference;
import com.fenvozo.messenger.listener.WorkResultListener;
import com.fenvozo.messenger.manager.RequestManager;
import com.fenvozo.messenger.model.AccountModel;
import com.fenvozo.messenger.model.RefreshAccessTokenModel;
import com.fenvozo.messenger.sdk.MessengerSDK;
import com.fenvozo.messenger.util.P;
import com.fenvozo.messenger.util.PhoneUtils;

import org.json.JSONObject;

public class RequestUtils {
	private static final Gson mGson = new Gson();
	
	/**
	 * Exchanges the stored refresh token for a new access token. Fails with 860002 when no refresh
	 * token is stored, with 860003 when there is no saved account or market game id, and with
	 * 860004 on network errors or when the request cannot be built; a non-zero return_code fails
	 * with that code.
	 */
	public static void requestRefresAccessToken(final Context context, final WorkResultListener<AccountModel> listener) {
		final RefreshAccessTokenModel refreshAccessTokenEntity = new RefreshAccessTokenModel();
		String refreshToken = MessengerSharedPrference.getLoginRefreshToken(context);
		
		if (P.isNull(refreshToken)) {
			listener.onFail(860002, "not have refreshToken");
			return;
		}

		// The saved account is needed both for the market game id sent now and for the fields
		// copied into the new account in the response handler.
		final AccountModel savedAccountModel = MessengerSDK.getInstance().getAccountModel(context);

		if (savedAccountModel == null || savedAccountModel.getMarketGameId() == null) {
			listener.onFail(860003, "not found preference");
			return;
		}
		refreshAccessTokenEntity.setRefresh_token(refreshToken);
		refreshAccessTokenEntity.setMarket_game_id(savedAccountModel.getMarketGameId());
		refreshAccessTokenEntity.setDevice_info(PhoneUtils.getDeviceInfo(context));
		refreshAccessTokenEntity.setPush_id("");
		try {
			// Building the JSONObject from the Gson output can throw; that lands in the catch
			// below and is reported as network failure 860004.
			JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, Define.REFRESH_TOKEN_URL, new JSONObject(mGson.toJson(refreshAccessTokenEntity))
			, new Response.Listener<JSONObject>() {
				public void onResponse(JSONObject response) {
					if (response == null) {
						listener.onFail(860004, "Can not connect to the network.");
						return;
					}
					// optInt yields 0 when return_code is absent, so a reply without it takes the
					// success branch.
					int returnCode = response.optInt("return_code");
					if (returnCode == 0) {
						String accessToken = response.optString("access_token");
						
						JSONObject accountInfo = response.optJSONObject("account_info");
						String refreshToken = accountInfo.optString("refresh_token");
						String memberNo = accountInfo.optString("member_no");
						long refreExpiresIn = response.optLong("expires_in");
						if (accessToken == null && refreshToken == null) {
							return;
						}
						// The stored refresh token is replaced with the one just received, so the
						// next refresh sends the new token.
						MessengerSharedPrference.setLoginRefreshToken(context, refreshToken);
						MessengerSharedPrference.setLoginMemberNo(context, memberNo);
						
						AccountModel newAccountModel = new AccountModel();
						newAccountModel.setAccessToken(accessToken);
						newAccountModel.setMemberNo(memberNo);
						newAccountModel.setMarketGameId(savedAccountModel.getMarketGameId());
						newAccountModel.setGameId(savedAccountModel.getGameId());
						newAccountModel.setCharacterName(savedAccountModel.getCharacterName());
						newAccountModel.setCharacterNo(savedAccountModel.getCharacterNo());
						newAccountModel.setPlatformName(savedAccountModel.getPlatformName());
						MessengerSharedPrference.setAccessToken(context, accessToken);
						// The expiry is stored as the current time in milliseconds plus expires_in
						// taken as is; for example, an expires_in of 3600000 gives a stored time
						// one hour from now.
						MessengerSharedPrference.setAccessTokenExpireTime(context, System.currentTimeMillis() + refreExpiresIn);
						MessengerSDK.getInstance().setAccountModel(newAccountModel);
						listener.onResult(newAccountModel);
					} else {
						listener.onFail(returnCode, response.optString("return_message"));
					}
				}
			}, new Response.ErrorListener() {
				public void onErrorResponse(VolleyError error) {
					listener.onFail(860004, "Can not connect to the network.");
				}
			});
			RequestManager.getInstance(context).addToRequestQueue(request);
		} catch (Exception e) {
			listener.onFail(860004, "Can not connect to the network.");
		}
	}
}
