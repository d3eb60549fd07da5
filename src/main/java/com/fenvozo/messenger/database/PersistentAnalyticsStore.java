/*
 * Queues analytics hits in a SQLite table and hands them out oldest first, at most 40 at a time.
 * putLog stores a hit; dispatch reads a batch and passes it to the LoggerService given through
 * setLoggerService; deleteHits removes every hit at or before a given time, which is how a batch
 * leaves the table. Database reads and writes on one instance hold its monitor, but the
 * LoggerService call in dispatch runs outside it.
 */
package com.fenvozo.messenger.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fenvozo.messenger.util.LoggerService;

import java.util.ArrayList;
import java.util.List;

/**
 * Analytics hits kept in their own database until a batch of them is accepted by the server.
 */
public class PersistentAnalyticsStore {

	private static final String DATABASE_NAME = "messenger_analytics.db";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE = "hits";
	/**
	 * The largest batch that dispatch reads and passes on.
	 */
	private static final int BATCH_SIZE = 40;

	public static class Hit {
		private final String tranID;
		private final String tranJson;
		private final String tranTime;

		Hit(String tranID, String tranJson, String tranTime) {
			this.tranID = tranID;
			this.tranJson = tranJson;
			this.tranTime = tranTime;
		}

		public String getTranID() {
			return tranID;
		}

		public String getTranJson() {
			return tranJson;
		}

		public String getTranTime() {
			return tranTime;
		}
	}

	private final SQLiteOpenHelper helper;
	private LoggerService loggerService;

	public PersistentAnalyticsStore(Context context) {
		// The application context keeps the helper from holding on to whatever component created
		// the store.
		helper = new SQLiteOpenHelper(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// The autoincrement _id keeps insertion order for readHits. tran_time is INTEGER,
				// so deleteHits compares it as a number even though its argument is bound as text.
				db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, tran_id TEXT, tran_json TEXT, tran_time INTEGER)");
			}

			// With version 1 there is no older schema to migrate.
			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	public void setLoggerService(LoggerService loggerService) {
		this.loggerService = loggerService;
	}

	/**
	 * Returns false when tranTime is not a long (for example "abc" makes parseLong throw) or when
	 * insert returns -1.
	 */
	public synchronized boolean putLog(String tranID, String tranJson, String tranTime) {
		try {
			ContentValues values = new ContentValues();
			values.put("tran_id", tranID);
			values.put("tran_json", tranJson);
			values.put("tran_time", Long.parseLong(tranTime));
			return helper.getWritableDatabase().insert(TABLE, null, values) != -1;
		} catch (Exception e) {
			return false;
		}
	}

	public synchronized Hit getLastHit() {
		// The newest hit by _id, or null when the table is empty.
		List<Hit> hits = readHits("_id DESC", "1");
		return hits.isEmpty() ? null : hits.get(0);
	}

	/**
	 * Hands the oldest stored hits, if any, to the logger service to send.
	 */
	public void dispatch() {
		List<Hit> hits;
		synchronized (this) {
			// The lock covers only the read, so the logger call below can take as long as it needs
			// without blocking putLog or deleteHits.
			hits = readHits("_id ASC", String.valueOf(BATCH_SIZE));
		}
		if (!hits.isEmpty() && loggerService != null) {
			loggerService.addToAnalytics(hits);
		}
	}

	public synchronized void deleteHits(String tranTime) {
		// Removes all rows with tran_time up to and including the argument: "1700" deletes 1500
		// and 1700 but keeps 1800.
		helper.getWritableDatabase().delete(TABLE, "tran_time <= ?", new String[] { tranTime });
	}

	private List<Hit> readHits(String order, String limit) {
		List<Hit> hits = new ArrayList<Hit>();
		Cursor cursor = helper.getReadableDatabase().query(TABLE, new String[] { "tran_id", "tran_json", "tran_time" }, null, null, null, null, order, limit);
		try {
			while (cursor.moveToNext()) {
				// tran_time is read as a long and turned back into a decimal string, the same form
				// that putLog parsed and deleteHits compares.
				hits.add(new Hit(cursor.getString(0), cursor.getString(1), String.valueOf(cursor.getLong(2))));
			}
		} finally {
			cursor.close();
		}
		return hits;
	}
}
