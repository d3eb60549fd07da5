/*
 * Checks the local SQLite store through the app's content provider and its database helper. A
 * fresh store must report its single config row. Repeated inserts for the same account and room,
 * or the same account and member, must update one row instead of adding another. The room list
 * join must return that row. A store left at schema version 2 must gain the later tables and
 * indexes when the helper opens it.
 */
package com.fenvozo.messenger.database;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The local store as the managers use it: the app's own provider, its upserts and the room list join.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalStoreTest {

    @Test
    public void providerUpsertsRoomsAndFriendsAndJoinsThemForTheRoomList() {
        Context context = RuntimeEnvironment.getApplication();
        ProviderManager providerManager = ProviderManager.getInstance(context);
        ContentResolver resolver = context.getContentResolver();

        // The provider's authority is the package name, so every URI from ProviderManager resolves
        // to this app's own provider.
        assertEquals(context.getPackageName(), ProviderManager.providerAuthority);
        // The config table must hold exactly one row, seeded with use_provider 1 and
        // database_version 5.
        Cursor config = resolver.query(providerManager.getMessengerConfigUri(), null, null, null, null);
        config.moveToFirst();
        assertEquals(1, config.getCount());
        assertEquals(1, config.getInt(config.getColumnIndexOrThrow("use_provider")));
        assertEquals(5, config.getInt(config.getColumnIndexOrThrow("database_version")));
        config.close();

        // Both rooms share account 100 and room 200, so the second insert has to update the first
        // row; the join below sees a single room.
        resolver.insert(providerManager.getChatRoomUri(), room("old message", "Subject"));
        resolver.insert(providerManager.getChatRoomUri(), room("new message", "Other subject"));
        resolver.insert(providerManager.getChatRosterUri(), friend("Kim"));
        resolver.insert(providerManager.getChatRosterUri(), friend(""));

        // The thread-roster URI takes the account number as its only selection argument, with no
        // selection string. The room's display name comes from the friend rows inserted above.
        Cursor rooms = resolver.query(providerManager.getChatThreadRosterUri(), null, null, new String[] {"100"}, null);
        assertEquals(1, rooms.getCount());
        rooms.moveToFirst();
        assertEquals("200", rooms.getString(rooms.getColumnIndexOrThrow("room_id")));
        // The expected upsert keeps the newer last message but leaves the first subject in place,
        // which is why "Other subject" never shows.
        assertEquals("new message", rooms.getString(rooms.getColumnIndexOrThrow("last_msg")));
        assertEquals("Subject", rooms.getString(rooms.getColumnIndexOrThrow("thread_subject")));
        // an empty name in the second insert becomes the member number
        assertEquals("200", rooms.getString(rooms.getColumnIndexOrThrow("display_name")));
        rooms.close();
    }

    @Test
    public void aVersionTwoStoreIsUpgradedToTheWholeSchema() {
        Context context = RuntimeEnvironment.getApplication();
        // Deleting first makes sure the hand-made old file below is what the helper opens, not a
        // store created earlier.
        context.deleteDatabase("mega_chat.db");
        File file = context.getDatabasePath("mega_chat.db");
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE config (_id INTEGER PRIMARY KEY AUTOINCREMENT, database_version INTEGER default '1')");
        old.execSQL("CREATE TABLE chat_thread (_id INTEGER PRIMARY KEY AUTOINCREMENT, room_id TEXT)");
        // A user version of 2 is what makes the helper run its upgrade steps on open instead of
        // creating the schema from scratch.
        old.setVersion(2);
        old.close();

        // Opening for writing triggers the upgrade. The query then looks up the six named objects
        // in sqlite_master.
        SQLiteDatabase db = new MessengerProvider.DataBaseHelper(context).getWritableDatabase();
        Cursor schema = db.rawQuery("SELECT name FROM sqlite_master WHERE name IN ('emoticon_category', 'emoticon_items',"
                + " 'delete_emoticon_category', 'uq_room', 'uq_message', 'idx_room_participant')", null);
        // All six must exist, so a step left out of any upgrade after version 2 fails here.
        assertEquals(6, schema.getCount());
        schema.close();
        db.close();
    }

    /**
     * Builds a chat-room row for account 100 and room 200 with a fixed timestamp; only the last
     * message and the subject differ between calls.
     */
    private static ContentValues room(String lastMessage, String subject) {
        ContentValues values = new ContentValues();
        values.put("account", "100");
        values.put("room_id", "200");
        values.put("last_msg", lastMessage);
        values.put("thread_subject", subject);
        values.put("timestamp", 1000L);
        return values;
    }

    /**
     * Builds a roster row for account 100 and member 200 with subscription both; the calls differ
     * only in display name.
     */
    private static ContentValues friend(String displayName) {
        ContentValues values = new ContentValues();
        values.put("account", "100");
        values.put("member_no", "200");
        values.put("display_name", displayName);
        values.put("subscription", "both");
        return values;
    }
}
