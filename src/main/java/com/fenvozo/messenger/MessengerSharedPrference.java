/*
 * Keeps the signed-in member's number, refresh token, access token and token expiry time in one
 * private SharedPreferences file, through static helpers that take any Context. Each setter
 * commits synchronously, so the value is on disk when the call returns. Of these values only the
 * refresh token can be read back here.
 */
package com.fenvozo.messenger;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The signed-in member, its tokens and the token's expiry, kept across restarts.
 */
public class MessengerSharedPrference {

	private static final String PREF_NAME = "messenger_account";
	private static final String LOGIN_REFRESH_TOKEN = "login_refresh_token";
	private static final String LOGIN_MEMBER_NO = "login_member_no";
	private static final String ACCESS_TOKEN = "access_token";
	private static final String ACCESS_TOKEN_EXPIRE_TIME = "access_token_expire_time";

	private static SharedPreferences getPrefs(Context context) {
		// MODE_PRIVATE limits the file to this app; the same name always opens the same file.
		return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	public static String getLoginRefreshToken(Context context) {
		return getPrefs(context).getString(LOGIN_REFRESH_TOKEN, null);
	}

	public static void setLoginRefreshToken(Context context, String refreshToken) {
		// commit() writes before returning, unlike apply(); a null token is stored as a removal of
		// the key.
		getPrefs(context).edit().putString(LOGIN_REFRESH_TOKEN, refreshToken).commit();
	}

	public static void setLoginMemberNo(Context context, String memberNo) {
		getPrefs(context).edit().putString(LOGIN_MEMBER_NO, memberNo).commit();
	}

	public static void setAccessToken(Context context, String accessToken) {
		getPrefs(context).edit().putString(ACCESS_TOKEN, accessToken).commit();
	}

	public static void setAccessTokenExpireTime(Context context, long expireTime) {
		getPrefs(context).edit().putLong(ACCESS_TOKEN_EXPIRE_TIME, expireTime).commit();
	}
}
