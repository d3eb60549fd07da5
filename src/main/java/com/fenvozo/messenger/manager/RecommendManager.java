/*
 * Stores the recommended-friend list in a content provider table and requests it from the server.
 * reqRecommendFriendList sends a GET MegaRecommendPacket. addRecommendList takes a packet holding
 * recommended rosters, turns each roster into an insert operation through insertRecommendRoster
 * and applies them in one batch. getRecommendRosterArray reads the rows back as RosterModels.
 * removeRecomendCell deletes one member for the current account, and resetDatabase clears the
 * whole table.
 */
package com.fenvozo.messenger.manager;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.fenvozo.messenger.database.ProviderManager;
import com.fenvozo.messenger.model.RosterModel;
import com.fenvozo.messenger.sdk.MessengerSDK;
import com.fenvozo.messenger.util.Logger;
import com.fenvozo.messenger.util.P;
import com.fenvozo.messenger.xmpp.iq.MegaRecommendPacket;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;

/**
 * 개인의 추천리스트를 핸들링하는 매니저 클래스
 * - DataBase
 * - Network
 * 
 * @Class Name : RecommendManager.java
 */
public class RecommendManager
{

	private static final String TAG = "RecommendManager";

	private static RecommendManager recommendManager;

	/**
	 * Lazily creates the one shared instance on first call.
	 */
	public static RecommendManager getInstance()
	{
		if ( recommendManager == null )
		{
			recommendManager = new RecommendManager();
		}

		return recommendManager;
	}

	/**
	 * The null selection deletes every row, whatever account wrote it.
	 */
	public void resetDatabase(Context context)
	{
		Logger.i(TAG, "resetDatabase()");
		ContentResolver contentResolver = context.getContentResolver();
		contentResolver.delete(
				ProviderManager.getInstance(context).getChatRecommendUri(), 
				null, 
				null);
	}

	/**
	 * Only sends the request with needConnectionCheck false; no reply is awaited here.
	 */
	public void reqRecommendFriendList(Context context)
	{
		Logger.i(TAG, "reqRecommendFriendList()");

		MegaRecommendPacket packet = new MegaRecommendPacket();
		packet.setType(IQ.Type.GET);

		ConnectionManager.getInstance(context).sendPacket(packet, false);
	}

	/**
	 * A null packet is ignored. Existing rows are kept, so these inserts add to whatever is
	 * already stored, with no check for duplicate member numbers.
	 */
	public void addRecommendList(Context context, MegaRecommendPacket packet)
	{
		Logger.i(TAG, "addRecommendList()");
		if ( packet != null )
		{
			List<RosterModel> rosterModels = packet.getRecommendRosters();

			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

			for ( RosterModel recommendUser : rosterModels )
			{
				ops.add(insertRecommendRoster(context, recommendUser));
			}

			try
			{
				// An empty roster list skips applyBatch. Any exception from the batch is printed
				// and swallowed.
				if ( !ops.isEmpty() )
				{
					context.getContentResolver().
							applyBatch(ProviderManager.providerAuthority, ops);
				}
			}
			catch ( Exception e )
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Rows are matched by the current account's member number and by memeber_no. A null
	 * removeMemberNo becomes the string "null" through String.valueOf.
	 */
	public void removeRecomendCell(Context context, String removeMemberNo)
	{
		ContentResolver contentResolver = context.getContentResolver();
		contentResolver.delete(
				ProviderManager.getInstance(context).getChatRecommendUri(), 
				"account=? AND memeber_no=?", 
				new String[] {
					String.valueOf(MessengerSDK.getInstance().getAccountModel(context).getMemberNo()),
					String.valueOf(removeMemberNo)
				});
	}

	/**
	 * Builds the operation but does not apply it. A null or empty display name is stored as "".
	 * The resource column is set only from the first relation entry's game id and is left out when
	 * there are none. status_msg and subscription are not written here.
	 */
	public ContentProviderOperation insertRecommendRoster(Context context, RosterModel recomRoster)
	{
		ContentValues insertValues = new ContentValues();

		insertValues.put(
				"account", 	MessengerSDK.getInstance().getAccountModel(context).getMemberNo());
		insertValues.put(
				"memeber_no", 	recomRoster.getMemberNo());
		if ( P.isNull(recomRoster.getDisplayName()) )
		{
			insertValues.put("display_name", "");
		}
		else
		{
			insertValues.put(
					"display_name", 
					recomRoster.getDisplayName());
		}
		
		insertValues.put(
				"profile_url", 
				recomRoster.getProfileUrlKey());
		
		if ( recomRoster.getRelationWhereList() != null 
				&& recomRoster.getRelationWhereList().size() > 0)
		{
			insertValues.put(
					"resource", 
					recomRoster.getRelationWhereList().get(0).getGameId());
		}

		ContentProviderOperation.Builder builder = ContentProviderOperation.
				newInsert(
						ProviderManager.getInstance(context).getChatRecommendUri());
		builder.withValues(insertValues);

		return builder.build();
	}

	/**
	 * Reads every row with no account filter, so rows written under any account are returned. A
	 * null or empty cursor yields an empty list. Each listed column must exist, or
	 * getColumnIndexOrThrow throws IllegalArgumentException.
	 */
	public synchronized ArrayList<RosterModel> getRecommendRosterArray(Context context)
	{
		ArrayList<RosterModel> recomRosterModels = new ArrayList<RosterModel>();

		ContentResolver contentResolver = context.getContentResolver();
		Cursor cursor = contentResolver.
				query(
						ProviderManager.getInstance(context).getChatRecommendUri(), 
						null, 
						null, 
						null, 
						null);

		if ( cursor != null )
		{
			if ( cursor.getCount() > 0 )
			{
				cursor.moveToFirst();
				do
				{
					RosterModel rosterRecom = new RosterModel();
					rosterRecom.setMemberNo(cursor
											.	getString(
														cursor.
																getColumnIndexOrThrow(
																"memeber_no")));
					rosterRecom.setDisplayName(cursor.
												getString(cursor.
														getColumnIndexOrThrow("display_name")));
					rosterRecom.setProfileUrlKey(cursor.
												getString(cursor.
														getColumnIndexOrThrow("profile_url")));
					rosterRecom.setStatusMsg(cursor.
											getString(cursor.
													getColumnIndexOrThrow("status_msg")));
					rosterRecom.setSubscription(cursor.
												getString(cursor.
														getColumnIndexOrThrow("subscription")));

					recomRosterModels.add(rosterRecom);
				}
				while ( cursor.moveToNext() );
			}
			cursor.close();
		}
		return recomRosterModels;
	}

}
