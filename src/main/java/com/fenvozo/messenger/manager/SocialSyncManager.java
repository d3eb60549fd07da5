/*
 * Keeps synced social entries of the CONTACT and FACEBOOK types in a content provider table and
 * mirrors them in memory per social type, grouped by social key. The first time getCacheSocialList
 * sees a type in the process, it clears that type's provider rows and cached map. After that it
 * answers from the cached map when the map belongs to the same social account, and otherwise reads
 * the rows back. addSyncedCacheList inserts new rows and appends them to the same map, so later
 * reads come from memory, and getSocialSyncCount counts provider rows with the same filters. All
 * three public methods are synchronized on the single instance.
 */
package com.fenvozo.messenger.manager;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.TextUtils;

import com.fenvozo.messenger.database.ProviderManager;
import com.fenvozo.messenger.model.SocialModel;
import com.fenvozo.messenger.sdk.MessengerSDK;
import com.fenvozo.messenger.state.SocialType;
import com.fenvozo.messenger.util.Logger;
import com.fenvozo.messenger.util.P;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class SocialSyncManager {

  private static final String TAG = "SocialSyncManager";
  private static SocialSyncManager syncManager;
  /**
   * Static, so the first-call clearing happens once per type for the life of the process, not once
   * per instance.
   */
  public static HashSet<SocialType> socialInitSet = new HashSet<SocialType>();
  /**
   * Per type, a map from social key to every model read or inserted under that key; one key can
   * hold several models.
   */
  private HashMap<SocialType, HashMap<String, ArrayList<SocialModel>>> socialCacheFullHash =
      new HashMap<SocialType, HashMap<String, ArrayList<SocialModel>>>();
  /** The social account whose entries each type's map holds. */
  private HashMap<SocialType, String> socialCacheAccountHash = new HashMap<SocialType, String>();

  public static SocialSyncManager getInstance() {
    // Created on first use and then kept for the process.
    if (syncManager == null) {
      syncManager = new SocialSyncManager();
    }
    return syncManager;
  }

  /**
   * Returns a map from social key to models for the type. FACEBOOK rows are filtered by the
   * current account's game id and the given social account, while CONTACT uses the type alone. An
   * empty map comes back when the query finds nothing or returns no cursor.
   */
  public synchronized HashMap<String, ArrayList<SocialModel>> getCacheSocialList(
      Context context, SocialType socialType, final String socialAccountId) {
    Logger.i(TAG, "getCacheSocialList() : " + socialType);
    String selection = null;

    ContentResolver conResolver = context.getContentResolver();
    // 초기 실행...
    if (!socialInitSet.contains(socialType)) {
      // Added before the clearing, so every later call for this type skips it.
      socialInitSet.add(socialType);
      // Drops the cached entries of this type only.
      socialCacheFullHash.remove(socialType);
      // Types other than CONTACT and FACEBOOK leave selection null.
      switch (socialType) {
        case CONTACT:
          selection = "social_type=" + socialType.getNumber();
          break;
        case FACEBOOK:
          selection =
              "social_type=" + socialType.getNumber() + " AND game_id="
                  + DatabaseUtils.sqlEscapeString(String.valueOf(
                      MessengerSDK.getInstance().getAccountModel(context).getGameId()))
                  + " AND social_account="
                  + DatabaseUtils.sqlEscapeString(String.valueOf(socialAccountId));
          break;
        default:
          break;
      }

      // Removing the map above forces the query below to run on this first call, and that query
      // uses the same selection as this delete.
      conResolver.delete(ProviderManager.getInstance(context).getSyncedSocialCacheUri(), selection,
          null);
    }


    // Returns the stored map itself, so changes made by the caller also change the cache. A map
    // held for another social account of the type is not used.
    if (socialCacheFullHash.containsKey(socialType)
        && TextUtils.equals(socialCacheAccountHash.get(socialType), socialAccountId)) {
      return socialCacheFullHash.get(socialType);
    }

    // Built again because on later calls the first switch is skipped and selection is still null.
    switch (socialType) {
      case CONTACT:
        selection = "social_type=" + socialType.getNumber();
        break;
      case FACEBOOK:
        selection =
            "social_type=" + socialType.getNumber() + " AND game_id="
                + DatabaseUtils.sqlEscapeString(String.valueOf(
                    MessengerSDK.getInstance().getAccountModel(context).getGameId()))
                + " AND social_account="
                + DatabaseUtils.sqlEscapeString(String.valueOf(socialAccountId));
        break;
      default:
        break;
    }
    Cursor cursor =
        conResolver.query(ProviderManager.getInstance(context).getSyncedSocialCacheUri(), null,
            selection, null, null);


    HashMap<String, ArrayList<SocialModel>> socialModelHash =
        new HashMap<String, ArrayList<SocialModel>>();

    // Rows are grouped by social_key: two rows with key k1 and one with k2 give {k1=[m1, m2],
    // k2=[m3]}.
    if (cursor != null) {
      if (cursor.getCount() > 0) {
        cursor.moveToFirst();
        do {
          SocialModel model = new SocialModel();
          String socialKey =
              cursor.getString(cursor.getColumnIndexOrThrow("social_key"));
          // The column is named memeber_no, which matches the name addSyncedCacheList writes.
          String memberNo =
              cursor.getString(cursor.getColumnIndexOrThrow("memeber_no"));
          String platformName =
              cursor.getString(cursor.getColumnIndexOrThrow("platform_name"));
          String profileUrl =
              cursor.getString(cursor.getColumnIndexOrThrow("profile_url"));
          String socialName =
              cursor.getString(cursor.getColumnIndexOrThrow("social_name"));
          model.setMemberNo(memberNo);
          model.setPlatformName(platformName);
          model.setPlatformProfileUrl(profileUrl);
          model.setSocialKey(socialKey);
          model.setSocialName(socialName);
          if (socialModelHash.get(socialKey) == null) {
            socialModelHash.put(socialKey, new ArrayList<SocialModel>());
          }
          socialModelHash.get(socialKey).add(model);
        } while (cursor.moveToNext());
        // Only a non-empty result is cached, so an empty table is queried again on every call
        // until addSyncedCacheList fills the map.
        socialCacheFullHash.put(socialType, socialModelHash);
        socialCacheAccountHash.put(socialType, socialAccountId);
      }
      cursor.close();
    }

    // On a cache miss with rows, the caller gets the same map object that was just cached.
    return socialModelHash;
  }

  /**
   * Writes each model as a provider row and adds it to the in-memory map for the type; a null or
   * empty list does nothing.
   */
  public synchronized void addSyncedCacheList(Context context, SocialType socialType,
      String socialAccountId, ArrayList<SocialModel> socialModels) {
    if (socialModels == null || socialModels.size() == 0) {
      return;
    }

    ContentResolver conResolver = context.getContentResolver();
    ContentValues values = new ContentValues();

    // Once a type has a map here, getCacheSocialList answers from memory for that social account
    // and no longer queries the provider.
    if (!socialCacheFullHash.containsKey(socialType)
        || !TextUtils.equals(socialCacheAccountHash.get(socialType), socialAccountId)) {
      // A map held for another account is replaced, which drops its entries from memory only; the
      // provider rows stay.
      socialCacheFullHash.put(socialType, new HashMap<String, ArrayList<SocialModel>>());
      socialCacheAccountHash.put(socialType, socialAccountId);
    }

    for (SocialModel model : socialModels) {
      Logger.e(TAG, model.toString());
      // One ContentValues is reused, so clearing it keeps optional columns from the previous model
      // off this row.
      values.clear();

      values.put("memeber_no", model.getMemberNo());
      if (!P.isNull(model.getPlatformName())) {
        values.put("platform_name", model.getPlatformName());
      }
      if (!P.isNull(model.getPlatformProfileUrl())) {
        values.put("profile_url", model.getPlatformProfileUrl());
      }

      // social_account and game_id are written together, matching the FACEBOOK filter that reads
      // both.
      if (!P.isNull(socialAccountId)) {
        values.put("social_account", socialAccountId);
        values.put("game_id",
            MessengerSDK.getInstance().getAccountModel(context).getGameId());
      }
      if (!P.isNull(model.getSocialName())) {
        values.put("social_name", model.getSocialName());
      }
      values.put("social_key", model.getSocialKey());
      values.put("social_type", socialType.getNumber());
      // Every model is inserted, so a repeated social key adds another row and another list entry
      // rather than replacing one.
      conResolver.insert(ProviderManager.getInstance(context).getSyncedSocialCacheUri(), values);


      if (socialCacheFullHash.get(socialType).get(model.getSocialKey()) == null) {
        socialCacheFullHash.get(socialType).put(model.getSocialKey(), new ArrayList<SocialModel>());
      }
      socialCacheFullHash.get(socialType).get(model.getSocialKey()).add(model);
    }
  }

  /**
   * Counts rows with the same filters as getCacheSocialList without touching the cache; types
   * other than CONTACT and FACEBOOK give 0.
   */
  public synchronized int getSocialSyncCount(Context context, SocialType socialType,
      final String socialAccountId) {
    int count = 0;

    ContentResolver conResolver = context.getContentResolver();
    Cursor cursor = null;
    switch (socialType) {
      case CONTACT:
        String selection = "social_type=" + socialType.getNumber();
        cursor =
            conResolver.query(ProviderManager.getInstance(context).getSyncedSocialCacheUri(),
                null, selection, null, null);
        if (cursor != null) {
          count = cursor.getCount();
        }
        break;
      case FACEBOOK:
        selection =
            "social_type=" + socialType.getNumber() + " AND game_id="
                + DatabaseUtils.sqlEscapeString(String.valueOf(
                    MessengerSDK.getInstance().getAccountModel(context).getGameId()))
                + " AND social_account="
                + DatabaseUtils.sqlEscapeString(String.valueOf(socialAccountId));
        cursor =
            conResolver.query(ProviderManager.getInstance(context).getSyncedSocialCacheUri(),
                null, selection, null, null);
        if (cursor != null) {
          count = cursor.getCount();
        }
        break;
      default:
        break;
    }

    // The single cursor from whichever case ran is closed here.
    if (cursor != null) {
      cursor.close();
    }
    return count;
  }

}
