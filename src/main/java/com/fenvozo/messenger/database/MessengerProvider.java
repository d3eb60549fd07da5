/*
 * Exposes one SQLite database of rosters, rooms, messages, room participants, emoticons,
 * recommended friends, per-member resource info, a social cache and a config table through the
 * Android ContentProvider interface. onCreate maps each URI path under the package-name authority
 * to an integer code. It then opens the database through DataBaseHelper, which builds or upgrades
 * the schema, and keeps the writable connection for every later call. query, insert, update and
 * delete switch on the matched code: bare table paths go straight to SQLiteDatabase, id paths add
 * an _id filter, and three extra paths run hand-written joins that have no table of their own.
 * Writes notify the changed URI plus the joined-view URIs that read the same tables, so cursors
 * handed out by query are told to reload, and applyBatch adds a second round of those
 * notifications after a batch.
 */
package com.fenvozo.messenger.database;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.fenvozo.messenger.state.Subscription;
import com.fenvozo.messenger.util.Logger;
import com.fenvozo.messenger.util.P;

import java.util.ArrayList;

/**
 * State is split between the static matcher and authority and the per-instance helper and
 * connection; every entry point except getType reads uriMatcher, so all of them assume onCreate
 * has already run.
 */
public class MessengerProvider extends ContentProvider {

	/**
	 * Handed to SQLiteOpenHelper, so a stored version below 5 makes onUpgrade run with the stored
	 * value as oldVersion; the same number is also written into the config table's
	 * database_version column by updateDatabaseVersionConfig.
	 */
	public static final int DATABASE_VERSION = 5;
	/**
	 * Filled with the package name in onCreate. Each contract interface builds its CONTENT_URI
	 * from this field when the interface is first initialized, which Java does on the first read
	 * of a non-constant field such as CONTENT_URI. Those URIs must therefore not be read before
	 * onCreate, or they embed the text null as authority. TABLE_NAME values are compile-time
	 * constants, so onCreate can read them without triggering that initialization.
	 */
	public static String AUTHORITY;
	private static final String DATABASE_NAME = "mega_chat.db";

	/**
	 * Rebuilt in every onCreate. A URI that was never added matches UriMatcher.NO_MATCH: insert
	 * rejects it, query returns null, and update and delete write nothing.
	 */
	private static UriMatcher uriMatcher;
	/**
	 * Most tables get a pair of codes: one for the bare table path and one for the same path with
	 * a numeric /# id. Codes 7, 8, 17 and 22 instead name the joined queries and the unread-list
	 * command, which have no table behind them, and the two emoticon tables have no id code.
	 */
	private static final int CODE_CHAT_ROSTER_TABLE = 1;
	private static final int CODE_CHAT_ROSTER_TABLE_ID = 2;
	private static final int CODE_CHAT_THREAD_TABLE = 3;
	private static final int CODE_CHAT_THREAD_TABLE_ID = 4;
	private static final int CODE_CHAT_MESSAGE_TABLE = 5;
	private static final int CODE_CHAT_MESSAGE_TABLE_ID = 6;
	private static final int CODE_CHAT_THREAD_ROSTER_INFO_TABLE = 7;
	private static final int CODE_CHAT_MESSAGE_READ_DECREMENT = 8;
	private static final int CODE_MESSENGER_CONFIG_TABLE = 9;
	private static final int CODE_MESSENGER_CONFIG_TABLE_ID = 10;
	private static final int CODE_EMOTICON_CATEGORY_TABLE = 11;
	private static final int CODE_EMOTICON_ITEM_TABLE = 12;
	private static final int CODE_RECOMMEND_FRIEND_TABLE = 13;
	private static final int CODE_RECOMMEND_FRIEND_TABLE_ID = 14;
	private static final int CODE_ROSTER_GAME_INFO_TABLE = 15;
	private static final int CODE_ROSTER_GAME_INFO_TABLE_ID = 16;
	private static final int CODE_ROSTER_RESOURCE_ALIGN_INFO_TABLE = 17;
	private static final int CODE_SYNCED_SOCIAL_CACHE_TABLE = 18;
	private static final int CODE_SYNCED_SOCIAL_CACHE_TABLE_ID = 19;
	private static final int CODE_PARTICIPANT_TABLE = 20;
	private static final int CODE_PARTICIPANT_TABLE_ID = 21;
	private static final int CODE_PARTICIPANT_GROUP_ROSTER_LASTINFO_TABLE = 22;

	private static final String TAG = "MessengerProvider";

	/**
	 * The single writable connection opened in onCreate and shared by every query and write; no
	 * method here closes it.
	 */
	private SQLiteDatabase mDatabase;
	private DataBaseHelper mHelper;
	/**
	 * Must fill AUTHORITY before building the matcher, because each addURI call reads it, and must
	 * build the matcher before anything else calls in.
	 */
	@Override
	public boolean onCreate() {
		AUTHORITY = getContext().getPackageName();
		Logger.e(TAG, "database packageName : " + AUTHORITY);

		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		// The bare path .../messenger_recommend_friend maps to the table code, while
		// .../messenger_recommend_friend/12 matches the /# pattern, where # stands for any run of
		// digits, and maps to the id code.
		uriMatcher.addURI(AUTHORITY, RecommendTable.TABLE_NAME, CODE_RECOMMEND_FRIEND_TABLE);
		uriMatcher.addURI(AUTHORITY, RecommendTable.TABLE_NAME + "/#", CODE_RECOMMEND_FRIEND_TABLE_ID);

		uriMatcher.addURI(AUTHORITY, EmoticonCategoryTable.TABLE_NAME, CODE_EMOTICON_CATEGORY_TABLE);
		uriMatcher.addURI(AUTHORITY, EmoticonItemTable.TABLE_NAME, CODE_EMOTICON_ITEM_TABLE);

		uriMatcher.addURI(AUTHORITY, MessengerConfigTable.TABLE_NAME, CODE_MESSENGER_CONFIG_TABLE);
		uriMatcher.addURI(AUTHORITY, MessengerConfigTable.TABLE_NAME + "/#", CODE_MESSENGER_CONFIG_TABLE_ID);

		uriMatcher.addURI(AUTHORITY, RosterTable.TABLE_NAME, CODE_CHAT_ROSTER_TABLE);
		uriMatcher.addURI(AUTHORITY, RosterTable.TABLE_NAME + "/#", CODE_CHAT_ROSTER_TABLE_ID);

		uriMatcher.addURI(AUTHORITY, RoomTable.TABLE_NAME, CODE_CHAT_THREAD_TABLE);
		uriMatcher.addURI(AUTHORITY, RoomTable.TABLE_NAME + "/#", CODE_CHAT_THREAD_TABLE_ID);

		uriMatcher.addURI(AUTHORITY, MessageTable.TABLE_NAME, CODE_CHAT_MESSAGE_TABLE);
		uriMatcher.addURI(AUTHORITY, MessageTable.TABLE_NAME + "/#", CODE_CHAT_MESSAGE_TABLE_ID);

		// These paths have no table of their own: the room-roster and roster-resource-align codes
		// run joined SELECTs in query, and the decrement path is a command that only update acts
		// on.
		uriMatcher.addURI(AUTHORITY, RoomRosterTable.TABLE_NAME, CODE_CHAT_THREAD_ROSTER_INFO_TABLE);
		uriMatcher.addURI(AUTHORITY, RosterResourceAlignTable.TABLE_NAME, CODE_ROSTER_RESOURCE_ALIGN_INFO_TABLE);
		uriMatcher.addURI(AUTHORITY, MessageTable.COMAND_DECREMENT, CODE_CHAT_MESSAGE_READ_DECREMENT);
		uriMatcher.addURI(AUTHORITY, RosterResourceInfoTable.TABLE_NAME, CODE_ROSTER_GAME_INFO_TABLE);
		uriMatcher.addURI(AUTHORITY, RosterResourceInfoTable.TABLE_NAME + "/#", CODE_ROSTER_GAME_INFO_TABLE_ID);
		uriMatcher.addURI(AUTHORITY, SyncedSocialCacheTable.TABLE_NAME, CODE_SYNCED_SOCIAL_CACHE_TABLE);
		uriMatcher.addURI(AUTHORITY, SyncedSocialCacheTable.TABLE_NAME + "/#", CODE_SYNCED_SOCIAL_CACHE_TABLE_ID);
		uriMatcher.addURI(AUTHORITY, ParticipantTable.TABLE_NAME, CODE_PARTICIPANT_TABLE);
		uriMatcher.addURI(AUTHORITY, ParticipantTable.TABLE_NAME + "/#", CODE_PARTICIPANT_TABLE_ID);
		// Only query reads this path, but participant inserts, updates and deletes announce their
		// changes under it instead of under the participant table's own URI.
		uriMatcher.addURI(AUTHORITY, ParticipantRosterLastInfoTable.TABLE_NAME, CODE_PARTICIPANT_GROUP_ROSTER_LASTINFO_TABLE);

		// getWritableDatabase creates the file and runs DataBaseHelper.onCreate on first use, or
		// onUpgrade when the stored version is older, and then onOpen, all before the provider
		// serves any call.
		mHelper = new DataBaseHelper(getContext());
		if(mHelper != null) {
			mDatabase = mHelper.getWritableDatabase();
		}

		return false;
	}

	/**
	 * Dispatches by URI code. Bare table codes pass projection, selection, args and sort straight
	 * to SQLiteDatabase.query, and id codes add an _id test. The joined codes read their inputs
	 * from selection, selectionArgs and sortOrder in their own ways, described at each case. An
	 * unknown path or the command path returns null.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

		// Only the id cases use the builder. Its appendWhere text must hold together with the
		// caller's selection, so .../messenger_roster/7 with selection status=1 returns only row
		// 7, and only if its status is 1.
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		Cursor c = null;
		switch (uriMatcher.match(uri)) {
                case CODE_CHAT_MESSAGE_TABLE:
                        c = mDatabase.query(MessageTable.TABLE_NAME, projection, selection, selectionArgs,
                                        null, null, sortOrder);
                        break;

                case CODE_CHAT_THREAD_TABLE:
                        c = mDatabase.query(RoomTable.TABLE_NAME, projection, selection, selectionArgs,
                                        null, null, sortOrder);
                        break;


                case CODE_CHAT_ROSTER_TABLE:
                        c = mDatabase.query(RosterTable.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
                        break;

                case CODE_CHAT_ROSTER_TABLE_ID:
                        qb.setTables(RosterTable.TABLE_NAME);
                        qb.appendWhere(RosterTable.KEY_ID + "=" + uri.getPathSegments().get(1));
                        c = qb.query(mDatabase, projection, selection, selectionArgs, null, null, sortOrder);
                        break;

                case CODE_CHAT_THREAD_ROSTER_INFO_TABLE:
                        // The caller must pass the account as selectionArgs[0]; a null or empty
                        // array throws here. projection, selection and sortOrder are not used by
                        // this case.
                        String myaccount = selectionArgs[0];
                        // When P.isNull returns true, an empty string is bound instead, so the
                        // WHERE still gets a value.
                        if (P.isNull(myaccount)) {
                                myaccount = "";
                        }
                        // Lists the account's rooms newest first. Each room row is LEFT JOINed to
                        // roster rows whose member_no equals the room's room_id, so a room whose
                        // id is a member number picks up that member's name, photo and status,
                        // while other rooms keep null roster columns. The join does not limit the
                        // roster side by account, so GROUP BY room_id folds several matching
                        // roster rows into one row per room.
                        c = mDatabase.rawQuery("SELECT " +
                        		RoomTable.TABLE_NAME + "." + RoomTable.KEY_LAST_MSG_TYPE + " as last_msg_type, " +
                        		RosterTable.TABLE_NAME + "." + RosterTable.KEY_MEMBER_NO + " as member_no, " +
                                        RosterTable.TABLE_NAME + "." + RosterTable.KEY_STATUS + " as status, " +
                                        RoomTable.TABLE_NAME + "." + RoomTable.KEY_THREAD_PARTICIPANT_COUNT + " as thread_participant_count, " +
                                        RoomTable.TABLE_NAME + "." + RoomTable.KEY_THREAD_SUBJECT_TYPE + " as thread_subject_type, " +
                                        RoomTable.TABLE_NAME + "." + RoomTable.KEY_THREAD_SUBJECT + " AS thread_subject, " +
                                        RoomTable.TABLE_NAME + "." + RoomTable.KEY_THREAD_TYPE + " AS thread_type, " +
                                        RoomTable.TABLE_NAME + "." + RoomTable.KEY_ID + " AS _id, " +
                                        RoomTable.TABLE_NAME + "." + RoomTable.KEY_ROOM_ID + " AS room_id, " +
                                        RoomTable.TABLE_NAME + "." + RoomTable.KEY_LAST_MSG + " AS last_msg, " +
                                        RoomTable.TABLE_NAME + "." + RoomTable.KEY_TIMESTAMP + " AS timestamp, " +
                                        RosterTable.TABLE_NAME + "." + RosterTable.KEY_DISPLAY_NAME + " AS display_name, " +
                                        RosterTable.TABLE_NAME + "." + RosterTable.KEY_PROFILE_URL + " AS profile_url " +
                                        "FROM " + RoomTable.TABLE_NAME + 
                                        " LEFT JOIN " + RosterTable.TABLE_NAME +
                                        " ON (" + RosterTable.TABLE_NAME + "." + RosterTable.KEY_MEMBER_NO + " = " + RoomTable.TABLE_NAME + "." + RoomTable.KEY_ROOM_ID + ")" +
                                        " WHERE " + RoomTable.TABLE_NAME + "." + RoomTable.KEY_ACCOUNT + "=?" +
                                        " GROUP BY " + RoomTable.TABLE_NAME + "." + RoomTable.KEY_ROOM_ID +
                                        " ORDER BY " + RoomTable.TABLE_NAME + "." + RoomTable.KEY_TIMESTAMP + " DESC", new String[] { myaccount });
                        break;

                // Rooms and messages also name their key column _id, so the roster constant used
                // in this filter produces the same text as the table's own key would.
                case CODE_CHAT_THREAD_TABLE_ID:
                        qb.setTables(RoomTable.TABLE_NAME);
                        qb.appendWhere(RosterTable.KEY_ID + "=" + uri.getPathSegments().get(1));
                        c = qb.query(mDatabase, projection, selection, selectionArgs, null, null, sortOrder);
                        break;

                case CODE_CHAT_MESSAGE_TABLE_ID:
                        qb.setTables(MessageTable.TABLE_NAME);
                        qb.appendWhere(RosterTable.KEY_ID + "=" + uri.getPathSegments().get(1));
                        c = qb.query(mDatabase, projection, selection, selectionArgs, null, null, sortOrder);
                        break;

                case CODE_ROSTER_GAME_INFO_TABLE:
                        c = mDatabase.query(RosterResourceInfoTable.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
                        break;

                case CODE_ROSTER_GAME_INFO_TABLE_ID:
                        qb.setTables(RosterResourceInfoTable.TABLE_NAME);
                        qb.appendWhere(RosterResourceInfoTable.KEY_ID + "=" + uri.getPathSegments().get(1));
                        c = qb.query(mDatabase, projection, selection, selectionArgs, null, null, sortOrder);
                        break;

                case CODE_EMOTICON_CATEGORY_TABLE:
                        c = mDatabase.query(EmoticonCategoryTable.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
                        break;

                case CODE_EMOTICON_ITEM_TABLE:
                        c = mDatabase.query(EmoticonItemTable.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
                        break;

                case CODE_ROSTER_RESOURCE_ALIGN_INFO_TABLE:
                        // Builds one row per roster member of the account, with linked resource
                        // info. Placeholders bind from selectionArgs in order: first the
                        // resource_id to rank first, then the account, then a member number to
                        // leave out, then any ? marks inside the caller's selection. projection
                        // and sortOrder are not used.
                        StringBuilder sbSql = new StringBuilder();

                        // Inner SELECT: each roster row R is LEFT JOINed with resource rows RI of
                        // the same account and member whose relationTimestamp is above 0, so a
                        // member with three such rows yields three rows and a member with none
                        // yields one row with null RI columns. resource_count counts that member's
                        // resource rows with positive relation time whose resource_id is outside
                        // the four listed ids, matching on member number only. sort is 1 when
                        // RI.resource_id equals the first bound argument, otherwise 0.
                        sbSql.append("SELECT * FROM ( SELECT").
                        append(" (SELECT COUNT(*) FROM ").
                        append(RosterResourceInfoTable.TABLE_NAME).append(" TMP").
                        append(" WHERE TMP.").append(RosterResourceInfoTable.KEY_MEMBER_NO)
                        .append(" = R.").append(RosterTable.KEY_MEMBER_NO).
                        append(" AND TMP.").append(RosterResourceInfoTable.KEY_RESOURCE_ID).append(" NOT IN ").append("('messenger', 'fb', 'contact', 'unknown')").
                        append(" AND TMP.").append(RosterResourceInfoTable.KEY_RELATION_TIME).append(" > 0) AS ").append(RosterResourceAlignTable.KEY_RESOURCE_COUNT).
                        append(", ").
                        append(" RI." + RosterResourceInfoTable.KEY_RESOUCE_TYPE + ", R." + RosterTable.KEY_ID + " as _id, R." + RosterTable.KEY_MEMBER_NO + " as member_no, ").
                        append("RI." + RosterResourceInfoTable.KEY_MARKET_GAME_ID + " as market_game_id, ").
                        append("RI." + RosterResourceInfoTable.KEY_RESOURCE_ID + " as resource_id, ").
                        append("R." + RosterTable.KEY_DISPLAY_NAME + " as display_name, ").
                        append("R." + RosterTable.KEY_PROFILE_URL + " as profile_url, ").
                        append("R." + RosterTable.KEY_RESOURCE + " as resource, ").
                        append("RI." + RosterResourceInfoTable.KEY_CHARACTER_NO + " as character_no, ").
                        append("RI." + RosterResourceInfoTable.KEY_CHARACTER_NAME + " as character_name, ").
                        append("RI." + RosterResourceInfoTable.KEY_RELATION_TIME + " as relationTime, ").
                        append("RI." + RosterResourceInfoTable.KEY_RESOUCE_TYPE + " as resource_type, ").
                        append("R." + RosterTable.KEY_STATUS + " as status, ").
                        append("RI." + RosterResourceInfoTable.KEY_LATEST_LOGIN_TIME + " as latest_login_time, ").
                        append("R." + RosterTable.KEY_STATUS_MSG).
                        append(" ,CASE WHEN ").append(RosterResourceInfoTable.KEY_RESOURCE_ID).append("=? THEN 1 ELSE 0 END as sort").
                        append(" FROM ").
                        append(RosterTable.TABLE_NAME).
                        append(" R ").append(
                        " LEFT JOIN ").append(RosterResourceInfoTable.TABLE_NAME).
                        append(" RI ").
                        append("ON ( " + "RI." + RosterResourceInfoTable.KEY_ACCOUNT + "=R." + RosterTable.KEY_ACCOUNT).
                        append(" AND R." + RosterTable.KEY_MEMBER_NO + "=RI." + RosterResourceInfoTable.KEY_MEMBER_NO).
                        append(" AND RI." + RosterResourceInfoTable.KEY_RELATION_TIME + ">0)").
                        append(" WHERE R." + RosterTable.KEY_ACCOUNT + "=?").
                        append(" AND R." + RosterTable.KEY_MEMBER_NO + " != ? ");

						// By default only members whose subscription is both or from are kept. A
						// caller whose selection mentions the subscription column anywhere
						// replaces this test with its own, since the check is a plain substring
						// match on the column name.
						if(selection == null || !selection.contains(RosterTable.KEY_SUBSCRIPTION)) {
							sbSql.append("AND R." + RosterTable.KEY_SUBSCRIPTION + " IN " + "('both', 'from')");
						}

						// The caller's selection is pasted in as raw SQL after the fixed
						// conditions, so it may use the R and RI aliases, and its ? marks take the
						// selectionArgs slots after the first three.
						if(!TextUtils.isEmpty(selection)) {
							sbSql.append(" AND ").append(selection);
                        }
                        // The outer GROUP BY member_no folds each member's joined rows into one.
                        // The final order puts members whose kept row has sort 1 first, then
                        // orders by display name.
                        sbSql
                        .append(" ORDER BY sort ASC, R.").append(RosterTable.KEY_DISPLAY_NAME).append(" ASC ) ")
                        .append(" GROUP BY ").append(RosterTable.KEY_MEMBER_NO).append(" ORDER BY sort DESC, display_name ASC");

                        // selectionArgs must carry the three fixed values in the order given
                        // above, followed by one value per ? in selection.
                        c = mDatabase.rawQuery(sbSql.toString(), selectionArgs);
                        break;

                case CODE_RECOMMEND_FRIEND_TABLE:
                        c = mDatabase.query(RecommendTable.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
                        break;

                case CODE_RECOMMEND_FRIEND_TABLE_ID:
                        qb.setTables(RecommendTable.TABLE_NAME);
                        qb.appendWhere(RecommendTable.KEY_ID + "=" + uri.getPathSegments().get(1));
                        c = qb.query(mDatabase, projection, selection, selectionArgs, null, null, sortOrder);
                        break;

                case CODE_MESSENGER_CONFIG_TABLE:
                        c = mDatabase.query(MessengerConfigTable.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
                        break;

                case CODE_MESSENGER_CONFIG_TABLE_ID:
                        qb.setTables(MessengerConfigTable.TABLE_NAME);
                        qb.appendWhere(MessengerConfigTable.KEY_ID + "=" + uri.getPathSegments().get(1));
                        c = qb.query(mDatabase, projection, selection, selectionArgs, null, null, sortOrder);
                        break;

                case CODE_SYNCED_SOCIAL_CACHE_TABLE:
                        c = mDatabase.query(SyncedSocialCacheTable.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
                        break;

                case CODE_SYNCED_SOCIAL_CACHE_TABLE_ID:
                        qb.setTables(SyncedSocialCacheTable.TABLE_NAME);
                        qb.appendWhere(SyncedSocialCacheTable.KEY_ID + "=" + uri.getPathSegments().get(1));
                        c = qb.query(mDatabase, projection, selection, selectionArgs, null, null, sortOrder);
                        break;

                case CODE_PARTICIPANT_TABLE:
                	c = mDatabase.query(ParticipantTable.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
                        break;

                case CODE_PARTICIPANT_TABLE_ID:
                        qb.setTables(ParticipantTable.TABLE_NAME);
                        qb.appendWhere(SyncedSocialCacheTable.KEY_ID + "=" + uri.getPathSegments().get(1));
                        c = qb.query(mDatabase, projection, selection, selectionArgs, null, null, sortOrder);
                        break;

                case CODE_PARTICIPANT_GROUP_ROSTER_LASTINFO_TABLE:
                        // Returns the member list for a conversation, with each member's
                        // latest-message fields. The inputs are repurposed: selectionArgs[0] is
                        // the account, selection holds the target, and sortOrder picks the query.
                        // sortOrder must therefore be non-null, since equals is called on it.
                        String account = selectionArgs[0];
                        if (P.isNull(account)) {
                                account = "";
                        }
                        // selection carries the peer member no (single) or the room id (group)
                        String target = String.valueOf(selection);
                        // Only the exact text single takes the first branch; any other sortOrder,
                        // such as group or an empty string, runs the group query. A null selection
                        // reaches both branches as the four-letter text null through
                        // String.valueOf.
                        if (sortOrder.equals("single")) {
                                // Single branch, binding account, target, account, target,
                                // account, account in that order. The roster subquery keeps this
                                // account's rows for two member numbers, the account's own and the
                                // target. The message subquery keeps at most one of this account's
                                // messages whose sender field is the target, ordered by
                                // sender_nick and then date descending. The LEFT JOIN has no ON,
                                // so each roster row is paired with that message. ORDER BY
                                // member_no=? DESC puts the account's own row first; with account
                                // 100 and target 200, row 100 comes before row 200.
                                c = mDatabase
                                                .rawQuery("select messenger_roster."
                                                                + RosterTable.KEY_ID
                                                                + " as _id, messenger_message."
                                                                + MessageTable.KEY_MSG_FIELD_SENDER_NICK
                                                                + " as sender_nick, messenger_roster."
                                                                + ParticipantRosterLastInfoTable.KEY_MEMBER_NO
                                                                + " as "
                                                                + ParticipantRosterLastInfoTable.KEY_MEMBER_NO
                                                                + ", "
                                                                + " messenger_message."
                                                                + MessageTable.KEY_MSG_FIELD_RESOURCE
                                                                + " as " + ParticipantRosterLastInfoTable.KEY_RESOURCE
                                                                + ", messenger_roster."
                                                                + RosterTable.KEY_DISPLAY_NAME
                                                                + " as " + ParticipantRosterLastInfoTable.KEY_PLATFORM_NAME
                                                                + ", messenger_roster."
                                                                + RosterTable.KEY_PROFILE_URL
                                                                + " as " + ParticipantRosterLastInfoTable.KEY_PROFILE_URL
                                                                + ", messenger_roster."
                                                                + RosterTable.KEY_STATUS
                                                                + " as " + ParticipantRosterLastInfoTable.KEY_STATUS
                                                                + ", messenger_roster."
                                                                + RosterTable.KEY_SUBSCRIPTION + " as "
                                                                + ParticipantRosterLastInfoTable.KEY_SUBSCRIPTION + " "
                                                                + "from"
                                                                + "("
                                                                + "select * from "
                                                                + RosterTable.TABLE_NAME
                                                                + " where ("
                                                                + RosterTable.TABLE_NAME + "."
                                                                + RosterTable.KEY_MEMBER_NO
                                                                + "=? or "
                                                                + RosterTable.TABLE_NAME + "."
                                                                + RosterTable.KEY_MEMBER_NO
                                                                + "=?) AND "
                                                                + RosterTable.TABLE_NAME + "."
                                                                + RosterTable.KEY_ACCOUNT
                                                                + "=?"
                                                                + ") as "
                                                                + RosterTable.TABLE_NAME
                                                                + " LEFT JOIN "
                                                                + "(select * from "
                                                                + MessageTable.TABLE_NAME
                                                                + " where "
                                                                + MessageTable.TABLE_NAME + "."
                                                                + MessageTable.KEY_MSG_FIELD_FROM
                                                                + "=? AND "
                                                                + MessageTable.TABLE_NAME + "."
                                                                + MessageTable.KEY_ACCOUNT
                                                                + "=? "
                                                                + "ORDER BY "
                                                                + MessageTable.TABLE_NAME + "."
                                                                + MessageTable.KEY_MSG_FIELD_SENDER_NICK
                                                                + " DESC, "
                                                                + MessageTable.TABLE_NAME + "."
                                                                + MessageTable.KEY_MSG_FIELD_DATE
                                                                + " DESC limit 1)"
                                                                + "as "
                                                                + MessageTable.TABLE_NAME
                                                                + " ORDER BY "
                                                                + RosterTable.TABLE_NAME + "."
                                                                + RosterTable.KEY_MEMBER_NO
                                                                + "=? DESC ,"
                                                                + MessageTable.TABLE_NAME + "."
                                                                + MessageTable.KEY_MSG_FIELD_DATE + " DESC",
                                                                new String[] { account, target, account, target, account, account });
                        } else {

                                // Group branch, binding target, account, account, target, account.
                                // The message subquery keeps this account's messages from the room
                                // to the account, drops message types 4, 5 and 6, and groups them
                                // by sender. The room's participants are LEFT OUTER JOINed to
                                // those messages by sender number and to roster rows by member
                                // number, so a participant who never posted still appears with
                                // null message fields. The outer GROUP BY leaves one row per
                                // member, with the account's own row first and the rest by
                                // platform_name ascending.
                                c = mDatabase
                                                .rawQuery("select * from("
                                                                + "select "
                                                                + ParticipantTable.TABLE_NAME
                                                                + "."
                                                                + ParticipantTable.KEY_ID
                                                                + " as _id, "
                                                                + MessageTable.TABLE_NAME
                                                                + "."
                                                                + MessageTable.KEY_MSG_FIELD_SENDER_NICK
                                                                + " as "
                                                                + ParticipantRosterLastInfoTable.KEY_SENDER_NICK
                                                                + ", "
                                                                + ParticipantTable.TABLE_NAME
                                                                + "."
                                                                + ParticipantTable.KEY_PARTICIPANT_MEMBER_NO
                                                                + " as "
                                                                + ParticipantRosterLastInfoTable.KEY_MEMBER_NO
                                                                + ", "
                                                                + " "
                                                                + MessageTable.TABLE_NAME
                                                                + "."
                                                                + MessageTable.KEY_MSG_FIELD_RESOURCE
                                                                + " as "
                                                                + ParticipantRosterLastInfoTable.KEY_RESOURCE
                                                                + ", "
                                                                + RosterTable.TABLE_NAME
                                                                + "."
                                                                + RosterTable.KEY_DISPLAY_NAME
                                                                + " as "
                                                                + ParticipantRosterLastInfoTable.KEY_PLATFORM_NAME
                                                                + ", "
                                                                + RosterTable.TABLE_NAME
                                                                + "."
                                                                + RosterTable.KEY_PROFILE_URL
                                                                + " as "
                                                                + ParticipantRosterLastInfoTable.KEY_PROFILE_URL
                                                                + ", "
                                                                + RosterTable.TABLE_NAME
                                                                + "."
                                                                + RosterTable.KEY_STATUS
                                                                + " as "
                                                                + ParticipantRosterLastInfoTable.KEY_STATUS
                                                                + ", "
                                                                + RosterTable.TABLE_NAME
                                                                + "."
                                                                + RosterTable.KEY_SUBSCRIPTION
                                                                + " as "
                                                                + ParticipantRosterLastInfoTable.KEY_SUBSCRIPTION
                                                                + " "
                                                                + "from "
                                                                + ParticipantTable.TABLE_NAME
                                                                + " "
                                                                + "LEFT OUTER JOIN "
                                                                + "(select * from "
                                                                + MessageTable.TABLE_NAME
                                                                + " "
                                                                + "where "
                                                                + MessageTable.TABLE_NAME
                                                                + "."
                                                                + MessageTable.KEY_MSG_FIELD_MESSAGE_TYPE
                                                                + " !=4 "
                                                                + "AND "
                                                                + MessageTable.TABLE_NAME
                                                                + "."
                                                                + MessageTable.KEY_MSG_FIELD_MESSAGE_TYPE
                                                                + " != 5 "
                                                                + "AND "
                                                                + MessageTable.TABLE_NAME
                                                                + "."
                                                                + MessageTable.KEY_MSG_FIELD_MESSAGE_TYPE
                                                                + " != 6 "
                                                                + "AND "
                                                                + MessageTable.TABLE_NAME
                                                                + "."
                                                                + MessageTable.KEY_MSG_FIELD_FROM
                                                                + "=? AND "
                                                                + MessageTable.TABLE_NAME
                                                                + "."
                                                                + MessageTable.KEY_MSG_FIELD_TO
                                                                + "=? AND "
                                                                + MessageTable.TABLE_NAME
                                                                + "."
                                                                + MessageTable.KEY_ACCOUNT
                                                                + "=? "
                                                                + "GROUP BY " + MessageTable.TABLE_NAME + "." + MessageTable.KEY_MSG_FIELD_SENDER_MEMBER_NO + " "
                                                                + "ORDER BY "
                                                                + MessageTable.TABLE_NAME
                                                                + "."
                                                                + MessageTable.KEY_MSG_FIELD_DATE
                                                                + " "
                                                                + "desc)as "
                                                                + MessageTable.TABLE_NAME
                                                                + " ON "
                                                                + "("
                                                                + ParticipantTable.TABLE_NAME
                                                                + "."
                                                                + ParticipantTable.KEY_PARTICIPANT_MEMBER_NO
                                                                + " = "
                                                                + MessageTable.TABLE_NAME
                                                                + "."
                                                                + MessageTable.KEY_MSG_FIELD_SENDER_MEMBER_NO
                                                                + ") LEFT OUTER JOIN "
                                                                + RosterTable.TABLE_NAME
                                                                + " "
                                                                + "ON (" + RosterTable.TABLE_NAME + "."
                                                                + RosterTable.KEY_MEMBER_NO + " = "
                                                                + ParticipantTable.TABLE_NAME + "."
                                                                + ParticipantTable.KEY_PARTICIPANT_MEMBER_NO + ") "
                                                                + "WHERE "
                                                                + ParticipantTable.TABLE_NAME
                                                                + "."
                                                                + ParticipantTable.KEY_ROOM_ID
                                                                + "=? "
                                                                + "ORDER BY " + MessageTable.TABLE_NAME + "." + MessageTable.KEY_MSG_FIELD_DATE + " ASC)as align GROUP BY align." + ParticipantRosterLastInfoTable.KEY_MEMBER_NO + " order by align."
                                                                + ParticipantRosterLastInfoTable.KEY_MEMBER_NO
                                                                + " =? "
                                                                + "DESC ,align."
                                                                + ParticipantRosterLastInfoTable.KEY_PLATFORM_NAME
                                                                + " ASC", new String[] { target, account, account, target, account });

                        }
                        break;
		}
		// Registering the request URI means a later notifyChange on it reaches this cursor; the
		// write methods notify the joined-view URIs for this reason, since their cursors are
		// registered under those paths.
		if (c != null) {
			c.setNotificationUri(getContext().getContentResolver(), uri);
		}

		return c;
	}

	/**
	 * Creates the whole schema in a new file and migrates older ones. SQLiteOpenHelper calls
	 * onCreate or onUpgrade inside a transaction it opens itself, and then calls onOpen on every
	 * open.
	 */
	public static class DataBaseHelper extends SQLiteOpenHelper {

		/**
		 * Social cache rows are keyed only by the autoincrement _id, so each plain insert through
		 * the provider adds a new row.
		 */
		private static final String CREATE_SYNCED_SOCIAL_CACHE_TABLE = "CREATE TABLE " + SyncedSocialCacheTable.TABLE_NAME + " ("
				+ SyncedSocialCacheTable.KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ SyncedSocialCacheTable.KEY_MEMBER_NO + " STRING NOT NULL default '', "
				+ SyncedSocialCacheTable.KEY_GAME_ID + " STRING NOT NULL default '', "
				+ SyncedSocialCacheTable.KEY_SOCIAL_ACCOUNT + " STRING NOT NULL default '', "
				+ SyncedSocialCacheTable.KEY_SOCIAL_NAME + " STRING NOT NULL default '', "
				+ SyncedSocialCacheTable.KEY_SOCIAL_KEY + " STRING NOT NULL default '', "
				+ SyncedSocialCacheTable.KEY_SOCIAL_TYPE + " INTEGER, "
				+ SyncedSocialCacheTable.KEY_PLATFORM_NAME + " STRING default '', "
				+ SyncedSocialCacheTable.KEY_PROFILE_URL + " STRING default '' "
				+ ") ";

		/**
		 * Resource info rows are keyed only by _id; the provider finds an existing row for an
		 * account, member and resource id through the WHERE clause of its update, not through a
		 * unique index.
		 */
		private static final String CREATE_ROSTER_RESOURCE_INFO_TABLE = "CREATE TABLE " + RosterResourceInfoTable.TABLE_NAME + " ("
				+ RosterResourceInfoTable.KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ RosterResourceInfoTable.KEY_ACCOUNT + " STRING NOT NULL default '', "
				+ RosterResourceInfoTable.KEY_MEMBER_NO + " STRING NOT NULL default '', "
				+ RosterResourceInfoTable.KEY_MARKET_GAME_ID + " STRING NOT NULL default '', "
				+ RosterResourceInfoTable.KEY_RESOUCE_TYPE + " INTEGER, "
				+ RosterResourceInfoTable.KEY_RESOURCE_ID + " STRING NOT NULL default '', "
				+ RosterResourceInfoTable.KEY_CHARACTER_NO + " STRING NOT NULL default '', "
				+ RosterResourceInfoTable.KEY_CHARACTER_NAME + " STRING NOT NULL default '', "
				+ RosterResourceInfoTable.KEY_LATEST_LOGIN_TIME + " LONG, "
				+ RosterResourceInfoTable.KEY_RELATION_TIME + " LONG "
				+ ") ";

		/**
		 * Each row links one room id to one member number, with no uniqueness rule, so inserting
		 * the same pair twice stores two rows.
		 */
		private static final String CRATE_PARTICIPANT_TABLE = "CREATE TABLE " + ParticipantTable.TABLE_NAME + " ("
				+ ParticipantTable.KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ ParticipantTable.KEY_ROOM_ID + " STRING NOT NULL default '', "
				+ ParticipantTable.KEY_PARTICIPANT_MEMBER_NO + " STRING NOT NULL default ''"
				+ ") ";

		/**
		 * The composite primary key of account and uid is what makes insertWithOnConflict return
		 * -1 for an existing category, which lets insert fall back to an update.
		 */
		private static final String CREATE_EMOTICON_CATEGORY_TABLE= "CREATE TABLE " + EmoticonCategoryTable.TABLE_NAME + " ("
				+ EmoticonCategoryTable.KEY_EMOTICON_CATEGORY_FIELD_UID + " STRING NOT NULL, "
				+ EmoticonCategoryTable.KEY_EMOTICON_CATEGORY_FIELD_NAME + " STRING NOT NULL default '', "
				+ EmoticonCategoryTable.KEY_EMOTICON_CATEGORY_FIELD_DESC + " TEXT NOT NULL default '', "
				+ EmoticonCategoryTable.KEY_EMOTICON_CATEGORY_FIELD_TYPE + " INTEGER NOT NULL Default 0, "
				+ EmoticonCategoryTable.KEY_EMOTICON_CATEGORY_FIELD_ACCOUNT + " TEXT NOT NULL, "
				+ EmoticonCategoryTable.KEY_EMOTICON_CATEGORY_FIELD_VERSION + " INTEGER NOT NULL DEFAULT 0, "
				+ EmoticonCategoryTable.KEY_EMOTICON_CATEGORY_FIELD_EXP_TIME + " TEXT, "
				+ EmoticonCategoryTable.KEY_EMOTICON_CATEGORY_FIELD_USE_YN + " BOOL NOT NULL, "
				+ EmoticonCategoryTable.KEY_EMOTICON_CATEGORY_FIELD_LIVE_YN + " BOOL NOT NULL, "
				+ EmoticonCategoryTable.KEY_EMOTICON_CATEGORY_FIELD_ICON_URL + " TEXT, "
				+ EmoticonCategoryTable.KEY_EMOTICON_CATEGORY_FIELD_BG_URL + " TEXT, "
				+ EmoticonCategoryTable.KEY_EMOTICON_CATEGORY_FIELD_ZIP_URL + " TEXT, "
				+ EmoticonCategoryTable.KEY_EMOTICON_CATEGORY_FIELD_GAME_ID + " TEXT, "
				+ EmoticonCategoryTable.KEY_EMOTICON_CATEGORY_FIELD_AUTO_DOWN + " BOOL Default 0, "
				+ EmoticonCategoryTable.KEY_EMOTICON_CATEGORY_FIELD_PRIORITY + " INTEGER NOT NULL, "
				+ "PRIMARY KEY(" + EmoticonCategoryTable.KEY_EMOTICON_CATEGORY_FIELD_ACCOUNT + ", " + EmoticonCategoryTable.KEY_EMOTICON_CATEGORY_FIELD_UID + ")"
				+ ")";

		/**
		 * Items are keyed by account, category uid and item uid, so the same item uid may exist
		 * under different categories; the category trigger deletes items by the first two parts.
		 */
		private static final String CREATE_EMOTICON_ITEM_TABLE = "CREATE TABLE " + EmoticonItemTable.TABLE_NAME + " ("
				+ EmoticonItemTable.KEY_EMOTICON_ITEM_FIELD_ACCOUNT + " STRING NOT NULL, "
				+ EmoticonItemTable.KEY_EMOTICON_ITEM_FIELD_UID + " STRING NOT NULL, "
				+ EmoticonItemTable.KEY_EMOTICON_ITEM_FIELD_CATEGORY_UID + " STRING NOT NULL, "
				+ EmoticonItemTable.KEY_EMOTICON_ITEM_FIELD_NAME + " STRING NOT NULL default '', "
				+ EmoticonItemTable.KEY_EMOTICON_ITEM_FIELD_DESC + " STRING NOT NULL default '', "
				+ EmoticonItemTable.KEY_EMOTICON_ITEM_FIELD_TYPE + " INTEGER NOT NULL Default 0, "
				+ EmoticonItemTable.KEY_EMOTICON_ITEM_FIELD_URL + " TEXT, "
				+ EmoticonItemTable.KEY_EMOTICON_ITEM_FIELD_LIVE_YN + " BOOL Default 1, "
				+ EmoticonItemTable.KEY_EMOTICON_ITEM_FIELD_PRIORITY + " INTEGER NOT NULL, "
				+ "PRIMARY KEY(" + EmoticonItemTable.KEY_EMOTICON_ITEM_FIELD_ACCOUNT + ", " + EmoticonItemTable.KEY_EMOTICON_ITEM_FIELD_CATEGORY_UID + ", " + EmoticonItemTable.KEY_EMOTICON_ITEM_FIELD_UID + " "
				+ ")"
				+ ") ";

		/**
		 * The separate unique index on account and member_no, not the _id key, is what turns a
		 * second insert for the same member into a conflict.
		 */
		private static final String CREATE_ROSTER_TABLE = "CREATE TABLE " + RosterTable.TABLE_NAME + " ("
				+ RosterTable.KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ RosterTable.KEY_ACCOUNT + " STRING NOT NULL default '', "
				+ RosterTable.KEY_MEMBER_NO + " STRING NOT NULL default '', "
				+ RosterTable.KEY_DISPLAY_NAME + " STRING NOT NULL default '', "
				+ RosterTable.KEY_PROFILE_URL + " STRING default '', "
				+ RosterTable.KEY_STATUS_MSG + " TEXT NOT NULL default '', "
				+ RosterTable.KEY_STATUS + " INTEGER default 0, "
				+ RosterTable.KEY_SUBSCRIPTION + " STRING NOT NULL default '', "
				+ RosterTable.KEY_RESOURCE + " STRING NOT NULL default ''  "
				+ ") ";

		/**
		 * Without this index, the roster upserts in insert and update could not detect an existing
		 * member and would add a second row for it.
		 */
		private static final String CREATE_ROSTER_UNIQUE = "CREATE UNIQUE INDEX uq_roster ON "
				+ RosterTable.TABLE_NAME
				+ " ( "
				+ RosterTable.KEY_ACCOUNT
				+ ", "
				+ RosterTable.KEY_MEMBER_NO
				+ " )";

		/**
		 * Covers lookups on account, member_no and subscription, the columns the roster filters
		 * test.
		 */
		private static final String CREATE_ROSTER_INDEX = "CREATE INDEX idx_roster ON "
				+ RosterTable.TABLE_NAME + " ( " + RosterTable.KEY_ACCOUNT
				+ ", " + RosterTable.KEY_MEMBER_NO + ", " + RosterTable.KEY_SUBSCRIPTION +  " )";

		private static final String CREATE_ROOM_TABLE = "CREATE TABLE " + RoomTable.TABLE_NAME + " ("
				+ RoomTable.KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ RoomTable.KEY_ACCOUNT + " STRING NOT NULL default '', "
				+ RoomTable.KEY_ROOM_ID + " TEXT NOT NULL default '', "
				+ RoomTable.KEY_THREAD_SUBJECT_TYPE + " INT default 0, "
				+ RoomTable.KEY_THREAD_PARTICIPANT_COUNT + " INT default 0, "
				+ RoomTable.KEY_THREAD_SUBJECT + " TEXT default '', "
				+ RoomTable.KEY_THREAD_TYPE + " INT NOT NULL default 0, "
				+ RoomTable.KEY_BADGE_COUNT + " INT NOT NULL default 0, "
				+ RoomTable.KEY_LAST_MSG_TYPE + " INT NOT NULL default 0, "
				+ RoomTable.KEY_TIMESTAMP + " LONG NOT NULL default 0, "
				+ RoomTable.KEY_LAST_MSG + " TEXT NOT NULL default ''  "
				+ ") ";

		/**
		 * Allows one room per account and room_id; the room insert relies on this conflict to
		 * switch to an update of the existing row.
		 */
		private static final String CREATE_ROOM_UNIQUE = "CREATE UNIQUE INDEX uq_room ON "
				+ RoomTable.TABLE_NAME
				+ " ( "
				+ RoomTable.KEY_ACCOUNT
				+ ", "
				+ RoomTable.KEY_ROOM_ID
				+ " )";

		private static final String CREATE_ROOM_INDEX = "CREATE INDEX idx_room ON "
				+ RoomTable.TABLE_NAME
				+ " ( "
				+ RoomTable.KEY_THREAD_TYPE
				+ ", "
				+ RoomTable.KEY_ACCOUNT + " )";

		/**
		 * Message rows; msg_date orders messages in the member-list queries, and sender_member_no
		 * links a message to a room participant.
		 */
		private static final String CREATE_MESSAGE_TABLE = "CREATE TABLE " + MessageTable.TABLE_NAME + " ("
				+ MessageTable.KEY_MSG_FIELD_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ MessageTable.KEY_ACCOUNT + " STRING NOT NULL default '', "
				+ MessageTable.KEY_MSG_FIELD_DATE + " LONG,"
				+ MessageTable.KEY_MSG_FIELD_FROM + " TEXT,"
				+ MessageTable.KEY_MSG_FIELD_TO + " TEXT,"
				+ MessageTable.KEY_MSG_FIELD_MSG + " TEXT,"
				+ MessageTable.KEY_MSG_FIELD_MESSAGE_TYPE + " INTEGER default '0', "
				+ MessageTable.KEY_MSG_FIELD_ATTACH + " TEXT,"
				+ MessageTable.KEY_MSG_FIELD_THREAD_TYPE + " INT,"
				+ MessageTable.KEY_MSG_FIELD_SEND_STATE + " INT,"
				+ MessageTable.KEY_MSG_FIELD_MSG_ID + " STRING, "
				+ MessageTable.KEY_MSG_FIELD_SENDER_MEMBER_NO + " STRING, "
				+ MessageTable.KEY_MSG_FIELD_SENDER_NICK + " STRING default '', "
				+ MessageTable.KEY_MSG_FIELD_RESOURCE + " STRING default '', "
				+ MessageTable.KEY_MSG_FIELD_UNREAD_USER_LIST + " STRING, "
				+ MessageTable.KEY_MSG_FIELD_READ_COUNT + " INT)" ;

		/**
		 * With CONFLICT_IGNORE, the message insert returns -1 for a repeated account and msgId
		 * pair and leaves the stored row unchanged; unlike rooms and rosters, no fallback update
		 * follows.
		 */
		private static final String CREATE_MESSAGE_UNIQUE = "CREATE UNIQUE INDEX uq_message ON "
				+ MessageTable.TABLE_NAME + " ( " + MessageTable.KEY_ACCOUNT
				+ ", " + MessageTable.KEY_MSG_FIELD_MSG_ID + " ) ";

		private static final String CREATE_RECOMMEND_TABLE = "CREATE TABLE " + RecommendTable.TABLE_NAME + " ("
				+ RecommendTable.KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ RecommendTable.KEY_ACCOUNT + " STRING NOT NULL default '', "
				+ RecommendTable.KEY_MEMBER_NO + " STRING NOT NULL default '', "
				+ RecommendTable.KEY_DISPLAY_NAME + " STRING default '', "
				+ RecommendTable.KEY_PROFILE_URL + " STRING default '', "
				+ RecommendTable.KEY_STATUS_MSG + " TEXT NOT NULL default '', "
				+ RecommendTable.KEY_SUBSCRIPTION + " STRING default '', "
				+ RecommendTable.KEY_STATUS + " INTEGER NOT NULL default 0, "
				+ RecommendTable.KEY_RELATION + " STRING default ''  "
				+ ") ";

		/**
		 * A second recommend row for the same account and member makes the plain insert fail, and
		 * SQLiteDatabase.insert then returns -1 instead of throwing.
		 */
		private static final String CREATE_RECOMMEND_UNIQUE = "CREATE UNIQUE INDEX uq_recommend_friend ON "
				+ RecommendTable.TABLE_NAME
				+ " ( "
				+ RecommendTable.KEY_ACCOUNT
				+ ", "
				+ RecommendTable.KEY_MEMBER_NO
				+ " )";

		private static final String CREATE_EMOTICON_CATEGORY_INDEX = "CREATE INDEX idx_emoticon_category ON " + EmoticonCategoryTable.TABLE_NAME
				+ " ( " + EmoticonCategoryTable.KEY_EMOTICON_CATEGORY_FIELD_ACCOUNT + ", " + EmoticonCategoryTable.KEY_EMOTICON_CATEGORY_FIELD_USE_YN + " )";

		/**
		 * Settings table; its database_version column is rewritten by updateDatabaseVersionConfig
		 * on each upgrade.
		 */
		private static final String CREATE_MESSENGER_CONFIG = "CREATE TABLE " + MessengerConfigTable.TABLE_NAME + " ("
				+ MessengerConfigTable.KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ MessengerConfigTable.KEY_USE_PROVIDER + " INTEGER default '0', "
				+ MessengerConfigTable.KEY_EXTERNAL_WIDGET_USE_FLAG + " INTEGER default '1', "
				+ MessengerConfigTable.KEY_DATABASE_VERSION + " INTEGER default '1', "
				+ MessengerConfigTable.KEY_LATEST_UPLOAD_CONATACT_TIME + " LONG, "
				+ MessengerConfigTable.KEY_LATEST_BACKUP_TIME + " LONG)";

		/**
		 * Serves the group member query, which selects participants by room id and joins them by
		 * member number.
		 */
		private static final String CREATE_PARTICIPANT_INDEX = "CREATE INDEX idx_room_participant ON " + ParticipantTable.TABLE_NAME
				+ " ( " + ParticipantTable.KEY_ROOM_ID + ", " + ParticipantTable.KEY_PARTICIPANT_MEMBER_NO + " )";

		/**
		 * When a category row is deleted, this trigger removes every item of the same account
		 * whose category uid matches the deleted row, read through SQLite's old row, so a category
		 * delete through the provider also empties that category.
		 */
		private static final String CREATE_EMOTICON_CATEGORY_TRIGGER = "CREATE TRIGGER delete_emoticon_category DELETE ON " + EmoticonCategoryTable.TABLE_NAME + " BEGIN " +
			"\tDELETE FROM " + EmoticonItemTable.TABLE_NAME + " WHERE " + EmoticonItemTable.KEY_EMOTICON_ITEM_FIELD_ACCOUNT + " = old." + EmoticonCategoryTable.KEY_EMOTICON_CATEGORY_FIELD_ACCOUNT + " AND "
			+ EmoticonItemTable.KEY_EMOTICON_ITEM_FIELD_CATEGORY_UID + " = old." + EmoticonCategoryTable.KEY_EMOTICON_CATEGORY_FIELD_UID + ";  END";

		public DataBaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		/**
		 * Runs once, for a new file; each index and the trigger come after the table they are
		 * defined on.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_MESSENGER_CONFIG);
			db.execSQL(CREATE_ROSTER_TABLE);
			db.execSQL(CREATE_ROSTER_UNIQUE);
			db.execSQL(CREATE_ROSTER_INDEX);
			db.execSQL(CREATE_ROOM_TABLE);
			db.execSQL(CREATE_ROOM_UNIQUE);
			db.execSQL(CREATE_ROOM_INDEX);
			db.execSQL(CREATE_MESSAGE_TABLE);
			db.execSQL(CREATE_MESSAGE_UNIQUE);
			db.execSQL(CREATE_RECOMMEND_TABLE);
			db.execSQL(CREATE_RECOMMEND_UNIQUE);
			db.execSQL(CREATE_EMOTICON_CATEGORY_TABLE);
			db.execSQL(CREATE_EMOTICON_CATEGORY_INDEX);
			db.execSQL(CREATE_EMOTICON_CATEGORY_TRIGGER);
			db.execSQL(CREATE_EMOTICON_ITEM_TABLE);
			db.execSQL(CREATE_ROSTER_RESOURCE_INFO_TABLE);
			db.execSQL(CRATE_PARTICIPANT_TABLE);
			db.execSQL(CREATE_PARTICIPANT_INDEX);
			db.execSQL(CREATE_SYNCED_SOCIAL_CACHE_TABLE);
		}

		@Override
		public void onOpen(SQLiteDatabase db) {
			super.onOpen(db);
			// A pragma's cursor runs it only when stepped.
			Cursor cursor = db.rawQuery("PRAGMA synchronous=OFF", null);
			cursor.moveToFirst();
			cursor.close();
			cursor = db.rawQuery("PRAGMA journal_mode=OFF", null);
			cursor.moveToFirst();
			cursor.close();
		}

		/**
		 * Sets database_version to DATABASE_VERSION on every config row whose _id is above zero.
		 * When the table is empty nothing is written, and the config table must already exist or
		 * the update throws.
		 */
		private void updateDatabaseVersionConfig(SQLiteDatabase db) {
			ContentValues cv = new ContentValues();
			cv.put(MessengerConfigTable.KEY_DATABASE_VERSION, DATABASE_VERSION);
			db.update(MessengerConfigTable.TABLE_NAME, cv, MessengerConfigTable.KEY_ID + "> 0", null);
		}

		/**
		 * Steps are chosen by oldVersion through fall-through: a file at version 2 runs the 1–2
		 * block and then the version 4 block, one at 3 adds the column and then runs the version 4
		 * block, and one at 4 runs only the last block. The version is written into config before
		 * any schema change. Both emoticon tables are dropped and rebuilt on every path, so their
		 * rows are not kept across an upgrade.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                updateDatabaseVersionConfig(db);
        
                switch (oldVersion) {
                case 1:
                case 2:
                        // Tables named chat_roster, chat_thread, chat_message, recommend_friend
                        // and roster_resource_info are dropped without copying their rows, and the
                        // current tables are then created empty.
                        db.execSQL("DROP TABLE IF EXISTS chat_roster");
                        db.execSQL("DROP TABLE IF EXISTS chat_thread");
                        db.execSQL("DROP TABLE IF EXISTS chat_message");
                        db.execSQL("DROP TABLE IF EXISTS recommend_friend");
                        db.execSQL("DROP TABLE IF EXISTS roster_resource_info");
                        db.execSQL(CREATE_ROSTER_TABLE);
                        db.execSQL(CREATE_ROOM_TABLE);
                        db.execSQL(CREATE_MESSAGE_TABLE);
                        db.execSQL(CREATE_RECOMMEND_TABLE);
                        db.execSQL(CREATE_ROSTER_RESOURCE_INFO_TABLE);
                        db.execSQL(CREATE_SYNCED_SOCIAL_CACHE_TABLE);
                        db.execSQL(CRATE_PARTICIPANT_TABLE);
                        // falls through: the room table made above already has last_msg_type
            
                case 3:
                        // Only a file starting at version 3 adds the column; adding it a second
                        // time would make SQLite fail with a duplicate column error.
                        if (oldVersion == 3) {
                        try {
                        // This nests inside the transaction SQLiteOpenHelper holds around
                        // onUpgrade, so the ALTER becomes permanent only when that outer
                        // transaction commits.
                        db.beginTransaction();
                        db.execSQL("ALTER TABLE " + RoomTable.TABLE_NAME + " ADD COLUMN " + RoomTable.KEY_LAST_MSG_TYPE + " INT NOT NULL default 0");
                        db.setTransactionSuccessful();
                        } catch (IllegalStateException e) {
                                e.printStackTrace();
                        } finally {
                                db.endTransaction();
                        }
                        }
            
                case 4:
                        // Every upgrade path ends here, creating the unique indexes that the
                        // upsert branches in insert and update depend on, plus the lookup indexes.
                        db.execSQL(CREATE_ROOM_UNIQUE);
                        db.execSQL(CREATE_ROOM_INDEX);
                        db.execSQL(CREATE_MESSAGE_UNIQUE);
                        db.execSQL(CREATE_RECOMMEND_UNIQUE);
                        db.execSQL(CREATE_ROSTER_UNIQUE);
                        db.execSQL(CREATE_ROSTER_INDEX);

                        db.execSQL(CREATE_PARTICIPANT_INDEX);

                        // Dropping a table also drops its triggers in SQLite, so the category
                        // trigger is created again after the category table is rebuilt.
                        db.execSQL("DROP TABLE IF EXISTS emoticon_category");
                        db.execSQL(CREATE_EMOTICON_CATEGORY_TABLE);
                        db.execSQL(CREATE_EMOTICON_CATEGORY_INDEX);
                        db.execSQL(CREATE_EMOTICON_CATEGORY_TRIGGER);
                        db.execSQL("DROP TABLE IF EXISTS emoticon_items");
                        db.execSQL(CREATE_EMOTICON_ITEM_TABLE);
                        break;
                }
		}
	}

	/**
	 * No MIME type is reported for any URI.
	 */
	@Override
	public String getType(Uri uri) {
		return null;
	}

	/**
	 * Adds one row and returns its URI with the new row id appended. For rooms, rosters, emoticon
	 * categories, emoticon items and resource info, the insert ignores a key conflict; when that
	 * yields -1, an update on the row's natural key runs in the same transaction, so both steps
	 * commit together. In that case the returned URI ends in /-1, e.g. .../messenger_roster/-1 for
	 * a member already stored.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {

		// Only bare table codes get past this guard; id paths, the joined-view paths and the
		// decrement command throw IllegalArgumentException before any write.
		if (uriMatcher.match(uri) != CODE_RECOMMEND_FRIEND_TABLE &&
			uriMatcher.match(uri) != CODE_CHAT_ROSTER_TABLE &&
			uriMatcher.match(uri) != CODE_CHAT_THREAD_TABLE &&
			uriMatcher.match(uri) != CODE_CHAT_MESSAGE_TABLE &&
			uriMatcher.match(uri) != CODE_MESSENGER_CONFIG_TABLE &&
			uriMatcher.match(uri) != CODE_EMOTICON_CATEGORY_TABLE &&
			uriMatcher.match(uri) != CODE_EMOTICON_ITEM_TABLE &&
			uriMatcher.match(uri) != CODE_RECOMMEND_FRIEND_TABLE &&
			uriMatcher.match(uri) != CODE_ROSTER_GAME_INFO_TABLE &&
			uriMatcher.match(uri) != CODE_SYNCED_SOCIAL_CACHE_TABLE &&
			uriMatcher.match(uri) != CODE_PARTICIPANT_TABLE) {

			throw new IllegalArgumentException("unknown uri : " + uri);
		}

		// insert and insertWithOnConflict also return -1 when nothing was inserted, so a conflict
		// or a failure both flow into the returned URI as -1.
		long rowId = -1;
		switch (uriMatcher.match(uri)) {
		case CODE_CHAT_MESSAGE_TABLE:
		case CODE_CHAT_MESSAGE_TABLE_ID:
			rowId = mDatabase.insertWithOnConflict(MessageTable.TABLE_NAME, null, initialValues, SQLiteDatabase.CONFLICT_IGNORE);
			break;

		case CODE_CHAT_THREAD_TABLE:
		case CODE_CHAT_THREAD_TABLE_ID:
			mDatabase.beginTransaction();
			try {
				// A conflict on the account and room_id unique index yields -1 here instead of an
				// exception.
				rowId = mDatabase.insertWithOnConflict(RoomTable.TABLE_NAME, null, initialValues, SQLiteDatabase.CONFLICT_IGNORE);
				if (rowId == -1) {
					// thread_subject is taken out before the update, so an existing room keeps its
					// stored subject while its other columns change.
					initialValues.remove(RoomTable.KEY_THREAD_SUBJECT);

					String account = initialValues.getAsString(RoomTable.KEY_ACCOUNT);
					String room_id = initialValues.getAsString(RoomTable.KEY_ROOM_ID);
					// The update writes every remaining column to the row found by account and
					// room_id, e.g. a new last_msg and timestamp for a room that already exists.
					mDatabase.updateWithOnConflict(RoomTable.TABLE_NAME, initialValues,
									RoomTable.KEY_ACCOUNT + "=? AND " + RoomTable.KEY_ROOM_ID + "=?",
									new String[] { account, room_id },
									SQLiteDatabase.CONFLICT_IGNORE);
				}
				mDatabase.setTransactionSuccessful();
			} finally {
				mDatabase.endTransaction();
			}

			break;

		case CODE_CHAT_ROSTER_TABLE:
		case CODE_CHAT_ROSTER_TABLE_ID:

			mDatabase.beginTransaction();
			try {
				// A conflict on the account and member_no unique index returns -1 and sends
				// control to the update below.
				rowId = mDatabase.insertWithOnConflict(RosterTable.TABLE_NAME, null, initialValues, SQLiteDatabase.CONFLICT_IGNORE);
				if (rowId == -1) {
					String display_name = initialValues.getAsString(RosterTable.KEY_DISPLAY_NAME);
					if (TextUtils.isEmpty(display_name)) {
						// 닉네임이 없는 회원이라 판단하고 member_no를 넣는다.
						initialValues.put(RosterTable.KEY_DISPLAY_NAME, initialValues.getAsString(RosterTable.KEY_MEMBER_NO));
					}

					// The stored member row is overwritten with the new values, located by account
					// and member_no rather than by any _id in the values.
					String account = initialValues.getAsString(RosterTable.KEY_ACCOUNT);
					String member_no = initialValues.getAsString(RosterTable.KEY_MEMBER_NO);
					mDatabase.updateWithOnConflict(RosterTable.TABLE_NAME, initialValues,
									RosterTable.KEY_ACCOUNT + "=? AND " + RosterTable.KEY_MEMBER_NO + "=?",
									new String[] { account, member_no },
									SQLiteDatabase.CONFLICT_IGNORE);
				}
				mDatabase.setTransactionSuccessful();
			} finally {
				mDatabase.endTransaction();
			}
			break;

		case CODE_RECOMMEND_FRIEND_TABLE:
		case CODE_RECOMMEND_FRIEND_TABLE_ID:
        	// Recommend and config rows use a plain insert: a recommend row for an existing
        	// account and member hits its unique index and comes back as -1 with no update, and
        	// config has no unique key beyond _id.
        	rowId = mDatabase.insert(RecommendTable.TABLE_NAME, null, initialValues);
			break;

		case CODE_MESSENGER_CONFIG_TABLE:
		case CODE_MESSENGER_CONFIG_TABLE_ID:
			rowId = mDatabase.insert(MessengerConfigTable.TABLE_NAME, null, initialValues);
			break;

		case CODE_EMOTICON_CATEGORY_TABLE:
			mDatabase.beginTransaction();
			try {
				// On a conflict with the account and uid primary key, the existing category is
				// updated in place, and its items survive because an update does not fire the
				// delete trigger.
				rowId = mDatabase.insertWithOnConflict(EmoticonCategoryTable.TABLE_NAME, null, initialValues, SQLiteDatabase.CONFLICT_IGNORE);
				if(rowId == -1) {
					String account = initialValues.getAsString(EmoticonCategoryTable.KEY_EMOTICON_CATEGORY_FIELD_ACCOUNT);
					String uid = initialValues.getAsString(EmoticonCategoryTable.KEY_EMOTICON_CATEGORY_FIELD_UID);
					mDatabase.updateWithOnConflict(EmoticonCategoryTable.TABLE_NAME, initialValues, EmoticonCategoryTable.KEY_EMOTICON_CATEGORY_FIELD_ACCOUNT + "=? AND " + EmoticonCategoryTable.KEY_EMOTICON_CATEGORY_FIELD_UID + "=?",
							new String[]{account, uid},  SQLiteDatabase.CONFLICT_IGNORE);
				}
				mDatabase.setTransactionSuccessful();
			} finally {
				mDatabase.endTransaction();
			}
			break;

		case CODE_EMOTICON_ITEM_TABLE:
			mDatabase.beginTransaction();
			try {
				// On a conflict, the existing item is found by all three parts of its key before
				// being updated.
				rowId = mDatabase.insertWithOnConflict(EmoticonItemTable.TABLE_NAME, null, initialValues, SQLiteDatabase.CONFLICT_IGNORE);
				if(rowId == -1) {
					String account = initialValues.getAsString(EmoticonItemTable.KEY_EMOTICON_ITEM_FIELD_ACCOUNT);
					String category_uid = initialValues.getAsString(EmoticonItemTable.KEY_EMOTICON_ITEM_FIELD_CATEGORY_UID);
					String uid = initialValues.getAsString(EmoticonItemTable.KEY_EMOTICON_ITEM_FIELD_UID);
					mDatabase.updateWithOnConflict(EmoticonItemTable.TABLE_NAME, initialValues, EmoticonItemTable.KEY_EMOTICON_ITEM_FIELD_ACCOUNT + "=? AND " + EmoticonItemTable.KEY_EMOTICON_ITEM_FIELD_CATEGORY_UID + "=? AND " + EmoticonItemTable.KEY_EMOTICON_ITEM_FIELD_UID + "=?",
							new String[]{account, category_uid, uid},  SQLiteDatabase.CONFLICT_IGNORE);
				}
				mDatabase.setTransactionSuccessful();
			} finally {
				mDatabase.endTransaction();
			}
			break;

		case CODE_ROSTER_GAME_INFO_TABLE:
		case CODE_ROSTER_GAME_INFO_TABLE_ID:
			mDatabase.beginTransaction();
			try {
				// The fallback update matches account, member and resource id, so a member's row
				// for a second resource stays separate from the first.
				rowId = mDatabase.insertWithOnConflict(RosterResourceInfoTable.TABLE_NAME, null, initialValues, SQLiteDatabase.CONFLICT_IGNORE);
				if (rowId == -1) {
					String account = initialValues.getAsString(RosterResourceInfoTable.KEY_ACCOUNT);
					String memberno = initialValues.getAsString(RosterResourceInfoTable.KEY_MEMBER_NO);
					String resource = initialValues.getAsString(RosterResourceInfoTable.KEY_RESOURCE_ID);
					mDatabase.updateWithOnConflict(RosterResourceInfoTable.TABLE_NAME, initialValues,
							RosterResourceInfoTable.KEY_ACCOUNT + "=? AND " + RosterResourceInfoTable.KEY_MEMBER_NO + "=? AND " + RosterResourceInfoTable.KEY_RESOURCE_ID + "=?",
							new String[]{account, memberno, resource}, SQLiteDatabase.CONFLICT_IGNORE);
				}
				mDatabase.setTransactionSuccessful();
			} finally {
				mDatabase.endTransaction();
			}
			break;

		case CODE_SYNCED_SOCIAL_CACHE_TABLE:
		case CODE_SYNCED_SOCIAL_CACHE_TABLE_ID:
			rowId = mDatabase.insert(SyncedSocialCacheTable.TABLE_NAME, null, initialValues);
			break;

		case CODE_PARTICIPANT_TABLE:
		case CODE_PARTICIPANT_TABLE_ID:
			// Participant changes are announced under the last-info URI, whose group query joins
			// this table, so the returned URI is that path plus the row id, e.g.
			// .../messenger_participant_roster_last_info/15.
			rowId = mDatabase.insert(ParticipantTable.TABLE_NAME, null, initialValues);
			uri = ParticipantRosterLastInfoTable.CONTENT_URI;
			break;
		}
		// Cursors from query register on the table path with descendants included, so this
		// notification on the table path plus id reaches them.
		Uri rowUri = ContentUris.withAppendedId(uri, rowId);
		getContext().getContentResolver().notifyChange(rowUri, null);

		// The match uses the possibly replaced uri. Roster, room and message rows feed the
		// room-list and member-list joins, so those URIs are notified too, while a participant
		// insert adds nothing here.
		switch (uriMatcher.match(uri)) {
		case CODE_CHAT_ROSTER_TABLE:
			getContext().getContentResolver().notifyChange(RoomRosterTable.CONTENT_URI, null);
			getContext().getContentResolver().notifyChange(ParticipantRosterLastInfoTable.CONTENT_URI, null);
			break;
		case CODE_CHAT_THREAD_TABLE:
		case CODE_CHAT_MESSAGE_TABLE:
			getContext().getContentResolver().notifyChange(RoomRosterTable.CONTENT_URI, null);
			getContext().getContentResolver().notifyChange(ParticipantRosterLastInfoTable.CONTENT_URI, null);
			break;
		}

		return rowUri;
	}

	/**
	 * super.applyBatch runs each operation in order through this provider's insert, update or
	 * delete, which already notify per row. After the whole batch, this method sends the
	 * joined-view notifications once per distinct URI code, plus an extra one every 51st
	 * operation.
	 */
	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
		ContentProviderResult[] result = super.applyBatch(operations);

		// Holds each distinct match code in first-seen order; NO_MATCH (-1) can be stored too, but
		// applyNotifyChange has no case for it.
		ArrayList<Integer> notifyList = new ArrayList<Integer>();
		int count = 0;
		for(ContentProviderOperation operation: operations) {
        	Uri uri = operation.getUri();
			if(uri != null) {

				Integer uriCode = uriMatcher.match(uri);
				if(!notifyList.contains(uriCode)) {
					notifyList.add(uriCode);
				}

				// count is raised before the comparison, so it reaches 51 on the 51st operation
				// with a URI, fires one notification for that operation's code and restarts. For
				// example, 120 roster operations give calls at operations 51 and 102 plus the
				// final one, three in all. All of these run after super.applyBatch has finished.
				if(++count>50) {
					count = 0;
					applyNotifyChange(uriCode);
				}
		  }
		}

		// Each code seen in the batch sends its derived notifications once here.
		for(Integer uriCode: notifyList) {
			applyNotifyChange(uriCode);
		}

		return result;
	}

	/**
	 * Maps a table code to the joined-view URIs that read that table. Roster changes reach the
	 * room list and the resource-align list; room and message changes reach the room list and the
	 * participant last-info list; resource info changes reach the align list. Any other code sends
	 * nothing.
	 */
	private void applyNotifyChange(int uriCode) {
		switch (uriCode) {
		case CODE_CHAT_ROSTER_TABLE:
			getContext().getContentResolver().notifyChange(RoomRosterTable.CONTENT_URI, null);
			getContext().getContentResolver().notifyChange(RosterResourceAlignTable.CONTENT_URI, null);
			break;
		case CODE_CHAT_THREAD_TABLE:
		case CODE_CHAT_MESSAGE_TABLE:
			getContext().getContentResolver().notifyChange(RoomRosterTable.CONTENT_URI, null);
			getContext().getContentResolver().notifyChange(ParticipantRosterLastInfoTable.CONTENT_URI, null);
			break;

		case CODE_ROSTER_GAME_INFO_TABLE:
			getContext().getContentResolver().notifyChange(RosterResourceAlignTable.CONTENT_URI, null);
			break;
		}
	}

	/**
	 * Deletes the rows matching selection from the table the URI names and returns the count; a
	 * null selection lets SQLiteDatabase.delete remove every row. Only bare table codes are
	 * handled, so an id path or unknown path deletes nothing and returns 0 but still notifies the
	 * request URI.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int result = 0;
		switch (uriMatcher.match(uri)) {
		case CODE_CHAT_MESSAGE_TABLE:
			result = mDatabase.delete(MessageTable.TABLE_NAME, selection, selectionArgs);
			break;

		case CODE_CHAT_THREAD_TABLE:
			result = mDatabase.delete(RoomTable.TABLE_NAME, selection, selectionArgs);
			break;
		case CODE_CHAT_ROSTER_TABLE:
			result = mDatabase.delete(RosterTable.TABLE_NAME, selection, selectionArgs);
			break;

		case CODE_RECOMMEND_FRIEND_TABLE:
			result = mDatabase.delete(RecommendTable.TABLE_NAME, selection, selectionArgs);
            break;

		case CODE_MESSENGER_CONFIG_TABLE:
			result = mDatabase.delete(MessengerConfigTable.TABLE_NAME, selection, selectionArgs);
            break;

		case CODE_EMOTICON_CATEGORY_TABLE:
			// The trigger removes each deleted category's items in the same statement; the
			// returned count covers category rows only, because SQLite does not count trigger
			// changes there.
			result = mDatabase.delete(EmoticonCategoryTable.TABLE_NAME, selection, selectionArgs);
			break;
		case CODE_EMOTICON_ITEM_TABLE:
			result = mDatabase.delete(EmoticonItemTable.TABLE_NAME, selection, selectionArgs);
			break;

		case CODE_ROSTER_GAME_INFO_TABLE:
			result = mDatabase.delete(RosterResourceInfoTable.TABLE_NAME, selection, selectionArgs);
			break;

		case CODE_SYNCED_SOCIAL_CACHE_TABLE:
			result = mDatabase.delete(SyncedSocialCacheTable.TABLE_NAME, selection, selectionArgs);
			break;

		case CODE_PARTICIPANT_TABLE:
			result = mDatabase.delete(ParticipantTable.TABLE_NAME, selection, selectionArgs);
			// As in insert, the participant change is announced under the last-info URI.
			uri = ParticipantRosterLastInfoTable.CONTENT_URI;
			break;
		}
		// Notification goes out on every call, including one that matched no rows or no case.
		getContext().getContentResolver().notifyChange(uri, null);
		// Matched on the possibly replaced uri; roster, room and message deletes also refresh the
		// room-list and member-list joins.
		switch (uriMatcher.match(uri)) {
		case CODE_CHAT_ROSTER_TABLE:
			getContext().getContentResolver().notifyChange(RoomRosterTable.CONTENT_URI, null);
			getContext().getContentResolver().notifyChange(ParticipantRosterLastInfoTable.CONTENT_URI, null);
			break;
		case CODE_CHAT_THREAD_TABLE:
		case CODE_CHAT_MESSAGE_TABLE:
			getContext().getContentResolver().notifyChange(RoomRosterTable.CONTENT_URI, null);
			getContext().getContentResolver().notifyChange(ParticipantRosterLastInfoTable.CONTENT_URI, null);
			break;
		}
		return result;
	}

	/**
	 * Updates the rows matching selection and returns how many changed. Roster and resource info
	 * work as an upsert the other way round: when the update touches nothing, the values are
	 * inserted in the same transaction, and the returned count stays 0 even if that insert
	 * succeeds. The decrement command rewrites unread lists and always returns 0.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int result = 0;
		switch (uriMatcher.match(uri)) {
		case CODE_CHAT_MESSAGE_TABLE:
			result = mDatabase.update(MessageTable.TABLE_NAME, values, selection, selectionArgs);
			break;

		case CODE_CHAT_THREAD_TABLE:
			result = mDatabase.update(RoomTable.TABLE_NAME, values, selection, selectionArgs);
			break;

		case CODE_CHAT_ROSTER_TABLE:
			mDatabase.beginTransaction();
			try {
				result = mDatabase.update(RosterTable.TABLE_NAME, values, selection, selectionArgs);
				// result below 1 means no roster row matched selection, e.g. a status update for a
				// member not yet stored, so the values become a new row.
				if (result < 1) {
					String subscription = values.getAsString(RosterTable.KEY_SUBSCRIPTION);
					// A missing or empty subscription is filled with the string form of
					// Subscription.unknown, so the new row never holds an empty subscription.
					if (TextUtils.isEmpty(subscription)) {
						values.put(RosterTable.KEY_SUBSCRIPTION, Subscription.unknown.toString());
					}
					// The insert ignores a key conflict, so if another row already holds this
					// account and member_no, the values are dropped without error.
					mDatabase.insertWithOnConflict(RosterTable.TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE);
				}
				mDatabase.setTransactionSuccessful();
			} finally {
				mDatabase.endTransaction();
			}

			break;

		case CODE_RECOMMEND_FRIEND_TABLE:
			result = mDatabase.update(RecommendTable.TABLE_NAME, values, selection, selectionArgs);
            break;

		case CODE_MESSENGER_CONFIG_TABLE:
			result = mDatabase.update(MessengerConfigTable.TABLE_NAME, values, selection, selectionArgs);
            break;

		case CODE_EMOTICON_CATEGORY_TABLE:
			result = mDatabase.update(EmoticonCategoryTable.TABLE_NAME, values, selection, selectionArgs);
            break;

		case CODE_EMOTICON_ITEM_TABLE:
			result = mDatabase.update(EmoticonItemTable.TABLE_NAME, values, selection, selectionArgs);
            break;

		case CODE_ROSTER_GAME_INFO_TABLE:
			mDatabase.beginTransaction();
			try {
				result = mDatabase.update(RosterResourceInfoTable.TABLE_NAME, values, selection, selectionArgs);
				if (result < 1) {
					mDatabase.insertWithOnConflict(RosterResourceInfoTable.TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE);
				}
				mDatabase.setTransactionSuccessful();
			} finally {
				mDatabase.endTransaction();
			}
            break;

		case CODE_SYNCED_SOCIAL_CACHE_TABLE:
			result = mDatabase.update(SyncedSocialCacheTable.TABLE_NAME, values, selection, selectionArgs);
            break;

		case CODE_CHAT_MESSAGE_READ_DECREMENT:
			// Removes one user id from each matching row's unread list. The stored text gets a
			// leading comma, each ,id, becomes a single comma, and substr from position 2 drops
			// the added comma. For stored a,b,c, and readUserId b, the steps give ,a,b,c, then
			// ,a,c, then a,c,; a last id with no trailing comma is not matched. selection is
			// pasted into the WHERE text and selectionArgs are not used, so selection must contain
			// no ? marks.
			mDatabase.execSQL("UPDATE " + MessageTable.TABLE_NAME + " SET " + MessageTable.KEY_MSG_FIELD_UNREAD_USER_LIST + "=substr(replace(','||" +
					MessageTable.KEY_MSG_FIELD_UNREAD_USER_LIST + ",?,','),2)  WHERE "+selection,
					new Object[] { "," + values.getAsString("readUserId") + "," });
			// The notifications below then go out for the message table URI, reaching the room
			// list and member list as any message change does.
			uri = MessageTable.CONTENT_URI;
			break;

		case CODE_PARTICIPANT_TABLE:
			result = mDatabase.update(ParticipantTable.TABLE_NAME, values, selection, selectionArgs);
			// Participant updates are announced under the last-info URI, as in insert and delete.
			uri = ParticipantRosterLastInfoTable.CONTENT_URI;
			break;

		default:
			result = 0;
		}

		// Derived notifications use the possibly replaced uri, so participant and decrement calls
		// are matched under their target URIs.
		switch (uriMatcher.match(uri)) {
		case CODE_CHAT_ROSTER_TABLE:
			getContext().getContentResolver().notifyChange(RoomRosterTable.CONTENT_URI, null);
			getContext().getContentResolver().notifyChange(ParticipantRosterLastInfoTable.CONTENT_URI, null);
			break;
		case CODE_CHAT_THREAD_TABLE:
		case CODE_CHAT_MESSAGE_TABLE:
			getContext().getContentResolver().notifyChange(RoomRosterTable.CONTENT_URI, null);
			getContext().getContentResolver().notifyChange(ParticipantRosterLastInfoTable.CONTENT_URI, null);
			break;
		}

		// The request URI, or its replacement, is notified last; a default-case call also notifies
		// even though nothing was written.
		getContext().getContentResolver().notifyChange(uri, null);
		return result;
	}

	/**
	 * Column names and URIs for messenger_message; CONTENT_READ_DECREMENT_URI is the command path,
	 * which only update acts on, by rewriting unread lists.
	 */
	public interface MessageTable {
		public final static String TABLE_NAME = "messenger_message";
		public final static String COMAND_DECREMENT = "messenger_message_read_decrement";
		/**
		 * Like every CONTENT_URI here, it is built when the interface is first initialized, from
		 * the value AUTHORITY holds at that moment.
		 */
		public final static Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);
		public final static Uri CONTENT_READ_DECREMENT_URI = Uri.parse("content://" + AUTHORITY + "/" + COMAND_DECREMENT);

		public final static String KEY_ACCOUNT = "account";

		public static final String KEY_MSG_FIELD_ID = "_id";
		public static final String KEY_MSG_FIELD_DATE = "msg_date";
		public static final String KEY_MSG_FIELD_FROM = "msg_from";
		public static final String KEY_MSG_FIELD_TO = "msg_to";
		public static final String KEY_MSG_FIELD_MSG = "message";
		public static final String KEY_MSG_FIELD_MESSAGE_TYPE = "msg_message_type";
		public static final String KEY_MSG_FIELD_ATTACH = "msg_attach";
		public static final String KEY_MSG_FIELD_THREAD_TYPE = "msg_thread_type";
		public static final String KEY_MSG_FIELD_SEND_STATE = "msg_send_state";
		public static final String KEY_MSG_FIELD_MSG_ID = "msgId";
		public static final String KEY_MSG_FIELD_SENDER_MEMBER_NO = "sender_member_no";
		public static final String KEY_MSG_FIELD_SENDER_NICK = "sender_nick";
		public static final String KEY_MSG_FIELD_RESOURCE = "msg_resource";
		/**
		 * The decrement command expects this list as ids each followed by a comma, e.g. a,b,c, so
		 * one replace can cut out a single id.
		 */
		public static final String KEY_MSG_FIELD_UNREAD_USER_LIST = "unread_userlist";
		public static final String KEY_MSG_FIELD_READ_COUNT = "msg_read_count";
	}

	/**
	 * No table of this name exists; the path selects the room-list join in query and is the URI
	 * writers notify when rooms, messages or roster rows change.
	 */
	public interface RoomRosterTable {
		public final static String TABLE_NAME = "messenger_room_roster";
		public final static Uri CONTENT_URI = Uri
				.parse("content://" + AUTHORITY + "/" + TABLE_NAME);
	}

	/**
	 * Path for the member list with latest-message fields built in query. These KEY_ names are the
	 * column aliases that query returns, with platform_name carrying the roster display name.
	 */
	public interface ParticipantRosterLastInfoTable {
		public final static String TABLE_NAME = "messenger_participant_roster_last_info";
		public final static Uri CONTENT_URI = Uri
				.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

		public final static String KEY_SENDER_NICK= "sender_nick";
		public final static String KEY_MEMBER_NO = "member_no";
		public final static String KEY_RESOURCE = "resource";
		public final static String KEY_PLATFORM_NAME = "platform_name";
		public final static String KEY_PROFILE_URL = "profile_url";
		public final static String KEY_STATUS = "status";
		public final static String KEY_SUBSCRIPTION = "subscription";
	}

	/**
	 * Path for the roster-with-resources join; resource_count is the computed column query adds to
	 * each of its rows.
	 */
	public interface RosterResourceAlignTable {
		public final static String TABLE_NAME = "messenger_roster_resource_align";
		public final static Uri CONTENT_URI = Uri
				.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

		public final static String KEY_RESOURCE_COUNT = "resource_count";
	}

	/**
	 * Per-member resource rows; the align query joins and counts only rows whose relationTimestamp
	 * is above zero.
	 */
	public interface RosterResourceInfoTable {
		public final static String TABLE_NAME = "messenger_roster_resource_info";
		public final static Uri CONTENT_URI = Uri
				.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

		public final static String KEY_ID = "_id";
		public final static String KEY_ACCOUNT = "account";
		public final static String KEY_MEMBER_NO = "memberno";
		public final static String KEY_MARKET_GAME_ID = "market_game_id";
		public final static String KEY_RESOUCE_TYPE = "resource_type";
		public final static String KEY_RESOURCE_ID = "resource_id";
		public final static String KEY_CHARACTER_NO = "character_no";
		public final static String KEY_CHARACTER_NAME = "character_name";
		public final static String KEY_LATEST_LOGIN_TIME = "latest_login_time";
		public final static String KEY_RELATION_TIME = "relationTimestamp";
	}

	/**
	 * One participant member number per row; participant_room_id is matched against the target in
	 * the group member query.
	 */
	public interface ParticipantTable {
		public final static String TABLE_NAME = "room_participant";
		public final static Uri CONTENT_URI = Uri
				.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

		public final static String KEY_ID = "_id";
		public final static String KEY_ROOM_ID = "participant_room_id";
		public final static String KEY_PARTICIPANT_MEMBER_NO = "participant_member_no";
	}

	/**
	 * Roster rows, one per account and member_no; display_name, profile_url and status are the
	 * fields the joins copy into their results.
	 */
	public interface RosterTable {
		public final static String TABLE_NAME = "messenger_roster";
		public final static Uri CONTENT_URI = Uri
				.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

		public final static String KEY_ID = "_id";
		public final static String KEY_ACCOUNT = "account";
		public final static String KEY_MEMBER_NO = "member_no";
		public final static String KEY_DISPLAY_NAME = "display_name";
		public final static String KEY_PROFILE_URL = "profile_url";
		public final static String KEY_STATUS_MSG = "status_msg";
		public final static String KEY_STATUS = "status";
		public final static String KEY_SUBSCRIPTION = "subscription";
		public final static String KEY_RESOURCE = "resource";

	}

	/**
	 * Room rows, one per account and room_id; timestamp orders the room list newest first, and
	 * room_id is matched against roster member_no in that join.
	 */
	public interface RoomTable {
		public final static String TABLE_NAME = "messenger_room";
		public final static Uri CONTENT_URI = Uri
				.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

		public final static String KEY_ID = "_id";
		public final static String KEY_ACCOUNT = "account";
		public final static String KEY_ROOM_ID = "room_id";
		public final static String KEY_THREAD_SUBJECT_TYPE = "thread_subject_type";
		public final static String KEY_THREAD_PARTICIPANT_COUNT = "thread_participant_count";
		public final static String KEY_THREAD_SUBJECT = "thread_subject";
		public final static String KEY_THREAD_TYPE = "thread_type";
		public final static String KEY_BADGE_COUNT = "badge_count";
		public final static String KEY_LAST_MSG_TYPE = "last_msg_type";
        public final static String KEY_TIMESTAMP = "timestamp";
        public final static String KEY_LAST_MSG = "last_msg";
    }

	/**
	 * Some Java names differ from the stored column names: KEY_RELATION is the column resource and
	 * KEY_MEMBER_NO is memeber_no, so SQL must use these constants, not names typed by hand.
	 */
	public interface RecommendTable {
		public final static String TABLE_NAME = "messenger_recommend_friend";
		public final static Uri CONTENT_URI = Uri
				.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

		public final static String KEY_ID = "_id";
		public final static String KEY_ACCOUNT = "account";
		public final static String KEY_MEMBER_NO = "memeber_no";
		public final static String KEY_DISPLAY_NAME = "display_name";
		public final static String KEY_PROFILE_URL = "profile_url";
		public final static String KEY_STATUS_MSG = "status_msg";
		public final static String KEY_SUBSCRIPTION = "subscription";
		public final static String KEY_STATUS = "status";
		public final static String KEY_RELATION = "resource";

	}

	/**
	 * Categories are keyed by account plus uid; deleting one also removes its items through the
	 * trigger on this table.
	 */
	public interface EmoticonCategoryTable {
		public final static String TABLE_NAME = "emoticon_category";
		public final static Uri CONTENT_URI = Uri .parse("content://" + AUTHORITY + "/" + TABLE_NAME);

		public final static String KEY_EMOTICON_CATEGORY_FIELD_UID = "emoticon_category_uid";
		public final static String KEY_EMOTICON_CATEGORY_FIELD_NAME = "emoticon_category_name";
		public final static String KEY_EMOTICON_CATEGORY_FIELD_DESC = "emoticon_category_desc";
		public final static String KEY_EMOTICON_CATEGORY_FIELD_TYPE = "emoticon_category_type";
		public final static String KEY_EMOTICON_CATEGORY_FIELD_ACCOUNT = "emoticon_category_account";
		public final static String KEY_EMOTICON_CATEGORY_FIELD_VERSION = "emoticon_category_version";
		public final static String KEY_EMOTICON_CATEGORY_FIELD_EXP_TIME = "emoticon_category_exp_time";
		public final static String KEY_EMOTICON_CATEGORY_FIELD_USE_YN = "emoticon_category_use_yn";
		public final static String KEY_EMOTICON_CATEGORY_FIELD_LIVE_YN = "emoticon_category_live_yn";
		public final static String KEY_EMOTICON_CATEGORY_FIELD_ICON_URL = "emoticon_category_icon_url";
		public final static String KEY_EMOTICON_CATEGORY_FIELD_BG_URL = "emoticon_category_bg_url";
		public final static String KEY_EMOTICON_CATEGORY_FIELD_ZIP_URL = "emoticon_category_zip_url";
		public final static String KEY_EMOTICON_CATEGORY_FIELD_GAME_ID = "emoticon_category_game_id";
		public final static String KEY_EMOTICON_CATEGORY_FIELD_AUTO_DOWN = "emoticon_category_auto_download";
		public final static String KEY_EMOTICON_CATEGORY_FIELD_PRIORITY = "emoticon_category_priority";
    }

	/**
	 * Items belong to a category through the account and category uid pair that the category
	 * trigger deletes by.
	 */
	public interface EmoticonItemTable {
		public final static String TABLE_NAME = "emoticon_items";
		public final static Uri CONTENT_URI = Uri .parse("content://" + AUTHORITY + "/" + TABLE_NAME);

		public final static String KEY_EMOTICON_ITEM_FIELD_UID = "emoticon_item_uid";
		public final static String KEY_EMOTICON_ITEM_FIELD_ACCOUNT = "emoticon_item_account";
		public final static String KEY_EMOTICON_ITEM_FIELD_CATEGORY_UID = "emoticon_item_category_uid";
		public final static String KEY_EMOTICON_ITEM_FIELD_NAME = "emoticon_item_name";
		public final static String KEY_EMOTICON_ITEM_FIELD_DESC = "emoticon_item_desc";
		public final static String KEY_EMOTICON_ITEM_FIELD_TYPE = "emoticon_item_type";
		public final static String KEY_EMOTICON_ITEM_FIELD_URL = "emoticon_item_url";
		public final static String KEY_EMOTICON_ITEM_FIELD_LIVE_YN = "emoticon_item_live_yn";
		public final static String KEY_EMOTICON_ITEM_FIELD_PRIORITY = "emoticon_item_priority";
	}


	/**
	 * Config rows are keyed only by _id; each upgrade sets database_version to DATABASE_VERSION on
	 * every row.
	 */
	public interface MessengerConfigTable {
		public final static String TABLE_NAME = "config";
		public final static Uri CONTENT_URI = Uri .parse("content://" + AUTHORITY + "/" + TABLE_NAME);

		public final static String KEY_ID = "_id";
		public final static String KEY_USE_PROVIDER = "use_provider";
		public final static String KEY_EXTERNAL_WIDGET_USE_FLAG = "external_widget_use_flag";
		public final static String KEY_DATABASE_VERSION = "database_version";
		public final static String KEY_LATEST_UPLOAD_CONATACT_TIME = "latest_upload_catact_time";
		public final static String KEY_LATEST_BACKUP_TIME = "latest_backuptime";
	}

	/**
	 * Social cache rows are added with plain inserts and found through the caller's selection;
	 * KEY_MEMBER_NO is stored under the column memeber_no.
	 */
	public interface SyncedSocialCacheTable {
		public final static String TABLE_NAME = "messenger_sync_social_cache";
		public final static Uri CONTENT_URI = Uri
				.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

		public final static String KEY_ID = "_id";
		public final static String KEY_MEMBER_NO = "memeber_no";
		public final static String KEY_GAME_ID = "game_id";
		public final static String KEY_SOCIAL_ACCOUNT = "social_account";
		public final static String KEY_SOCIAL_NAME = "social_name";
		public final static String KEY_SOCIAL_KEY = "social_key";
		public final static String KEY_SOCIAL_TYPE = "social_type";
		public final static String KEY_PLATFORM_NAME = "platform_name";
		public final static String KEY_PROFILE_URL = "profile_url";

	}
}
