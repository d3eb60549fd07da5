/*
 * Chooses which content provider holds the messenger data and builds one content URI per table
 * under its authority. On the first getInstance call, searchProvider scans installed packages for
 * a provider class named MessengerProvider. It takes the first one whose package is signed like
 * this app and whose config row reports use_provider 1 and the current DATABASE_VERSION. If none
 * qualifies, setProvider falls back to this app's package name and marks that provider's config as
 * in use. The authority and URIs live in static fields that the getters return.
 */
package com.fenvozo.messenger.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;

import com.fenvozo.messenger.util.Logger;

import java.util.List;

public class ProviderManager {
    private static final String TAG = "ProviderManager";

    private static ProviderManager providerManager = null;
    /**
     * Synchronized, so concurrent first calls run the package scan only once. The context is used
     * only on that first call and ignored afterwards.
     */
    public static synchronized ProviderManager getInstance(Context context) {
        if(providerManager == null) {
            ProviderManager manager = new ProviderManager();
            ProviderInfo providerInfo = manager.searchProvider(context);
            manager.setProvider(context, providerInfo);
            providerManager = manager;
        }

        return providerManager;
    }

    /**
     * Public and static; it stays null until the first getInstance finishes, and is then set once.
     */
    public static String providerAuthority;

    private static Uri MessengerConfigUri;
    private static Uri ChatRosterUri;
    private static Uri ChatRoomUri;
    private static Uri ChatMessageUri;
    private static Uri ChatThreadRosterUri;
    private static Uri ChatMessageReadDecrementUri;
    private static Uri EmoticonCategoryUri;
    private static Uri EmoticonItemUri;
    private static Uri ChatRecommendUri;
    private static Uri ResourceInfoUri;
    private static Uri ChatRosterResourceAlignUri;
    private static Uri SyncedSocialCacheUri;

    private static Uri ParticipantUri;

    private static Uri ParticipantRosterLastInfoUri;


    private void setProvider(Context context, ProviderInfo providerInfo) {
        Logger.i(TAG, "setProvider()");

        String authority;
        if (providerInfo != null) {
            authority = providerInfo.authority;
        } else {
            // The fallback authority is the app's package name. The row that usedAppProvider
            // writes there is exactly what availableProviderQuery accepts, so a later scan by a
            // same-signed package can select this provider.
            authority = context.getPackageName();
            usedAppProvider(context, authority);
        }
        providerAuthority = authority;

        Logger.d(TAG, "Used Provider : " + providerAuthority);

        MessengerConfigUri = Uri.parse("content://" + providerAuthority + "/config");
        ChatRosterUri = Uri.parse("content://" + providerAuthority + "/messenger_roster");
        ChatRoomUri = Uri.parse("content://" + providerAuthority + "/messenger_room");
        ChatMessageUri = Uri.parse("content://" + providerAuthority + "/messenger_message");
        ChatThreadRosterUri = Uri.parse("content://" + providerAuthority + "/messenger_room_roster");
        ChatMessageReadDecrementUri = Uri.parse("content://" + providerAuthority + "/messenger_message_read_decrement");
        EmoticonCategoryUri = Uri.parse("content://" + providerAuthority + "/emoticon_category");
        EmoticonItemUri = Uri.parse("content://" + providerAuthority + "/emoticon_items");
        ChatRecommendUri = Uri.parse("content://" + providerAuthority + "/messenger_recommend_friend");
        ResourceInfoUri = Uri.parse("content://" + providerAuthority + "/messenger_roster_resource_info");
        ChatRosterResourceAlignUri = Uri.parse("content://" + providerAuthority + "/messenger_roster_resource_align");
        SyncedSocialCacheUri = Uri.parse("content://" + providerAuthority + "/messenger_sync_social_cache");

        ParticipantUri = Uri.parse("content://" + providerAuthority + "/room_participant");

        ParticipantRosterLastInfoUri = Uri.parse("content://" + providerAuthority + "/messenger_participant_roster_last_info");
    }

    private ProviderInfo searchProvider(Context context) {
        PackageManager packageManager = context.getPackageManager();
        // GET_PROVIDERS is required for pack.providers to be filled in; without it every package
        // would be skipped by the null check below.
        List<PackageInfo> packageList = packageManager.getInstalledPackages(PackageManager.GET_PROVIDERS);

        for (PackageInfo pack : packageList) {
            ProviderInfo[] providerInfos = pack.providers;
            if (providerInfos == null) {
                continue;
            }

            for (ProviderInfo provider : providerInfos) {
                // Matching is by class name, not authority, so several packages may qualify. The
                // first in the order returned by getInstalledPackages that passes both checks
                // wins.
                if (provider.name.equals("com.fenvozo.messenger.database.MessengerProvider")) {
                    // The signature check runs before any query, so a provider from a differently
                    // signed package is never queried.
                    if (packageManager.checkSignatures(context.getPackageName(), pack.packageName) != PackageManager.SIGNATURE_MATCH) {
                        Logger.d(TAG, "Signature mismatch : " + pack.packageName);
                        continue;
                    }
                    if (availableProviderQuery(context, provider.authority)) {
                        return provider;
                    }
                }
            }
        }

        // A null return sends setProvider down the fallback path.
        return null;
    }

    private void usedAppProvider(Context context, String authority) {
        Logger.i(TAG, "providerUsedCurrentApp()");

        ContentResolver contentResolver = context.getContentResolver();
        ContentValues contentValues = new ContentValues();
        // Stored in milliseconds since the epoch.
        contentValues.put("latest_backuptime", System.currentTimeMillis());
        contentValues.put("use_provider", 1);
        contentValues.put("database_version", MessengerProvider.DATABASE_VERSION);
        contentResolver.insert(Uri.parse("content://" + authority + "/config"), contentValues);
    }

    private boolean availableProviderQuery(Context context, String authority) {
        Logger.i(TAG, "availableProviderQuery() : " + authority);

        boolean dbAvailable = false;
        ContentResolver contentResolver = context.getContentResolver();
        // The query returns null when the authority cannot be resolved, and that path leaves
        // dbAvailable false.
        Cursor cursor = contentResolver.query(Uri.parse("content://" + authority + "/config"), new String[]{"*"}, null, null, null);
        if (cursor != null) {
            // Exactly one config row is required: zero rows (nothing written yet) or two rows both
            // give false.
            if (cursor.getCount() == 1) {
                cursor.moveToFirst();
                // Both values must match what usedAppProvider writes.
                if (cursor.getInt(cursor.getColumnIndexOrThrow("use_provider")) == 1 && cursor.getInt(cursor.getColumnIndexOrThrow("database_version")) == MessengerProvider.DATABASE_VERSION) {
                    dbAvailable = true;
                }
            }
            // The cursor is closed whether or not the row passed the checks.
            cursor.close();
        } else {
            Logger.d(TAG, "availableProviderQuery cursor is null");
        }
        return dbAvailable;
    }

    /**
     * All getters return static fields set by setProvider, so every caller sees the same URIs as
     * long as the class stays loaded.
     */
    public Uri getChatRosterUri() {
        return ChatRosterUri;
    }

    public Uri getChatRoomUri() {
        return ChatRoomUri;
    }

    public Uri getChatMessageUri() {
        return ChatMessageUri;
    }

    public Uri getChatThreadRosterUri() {
        return ChatThreadRosterUri;
    }

    public Uri getChatMessageReadDecrementUri() {
        return ChatMessageReadDecrementUri;
    }

    public Uri getMessengerConfigUri() {
        return MessengerConfigUri;
    }

    public Uri getEmoticonCategoryUri() {
        return EmoticonCategoryUri;
    }

    public Uri getEmoticonItemUri() {
        return EmoticonItemUri;
    }

    public Uri getChatRecommendUri() {
        return ChatRecommendUri;
    }

    /**
     * The method name is spelled this way, and callers depend on that spelling.
     */
    public Uri getResouceInfoUri() {
        return ResourceInfoUri;
    }

    public Uri getChatRosterResourceAlignUri() {
        return ChatRosterResourceAlignUri;
    }

    public Uri getSyncedSocialCacheUri() {
        return SyncedSocialCacheUri;
    }

    public Uri getParticipantUri() {
        return ParticipantUri;
    }

    /**
     * Like the other getters, this returns the room_participant sibling URI built in setProvider,
     * not a new Uri.
     */
    public Uri getParticipantRosterLastInfoUri() {
        return ParticipantRosterLastInfoUri;
    }
}
