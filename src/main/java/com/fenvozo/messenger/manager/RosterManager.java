/*
 * Keeps the friend roster for the logged-in account in two in-memory caches and mirrors changes
 * into the roster and resource-info tables through a content provider. The per-account map holds
 * one model per member under each account, and the flat map is keyed by member number only; both
 * are meant to hold the same model instances. Data comes in three ways: the local database at
 * startup, roster entries and presence packets from the server, and explicit search results. Each
 * server operation (search, add, remove, block, profile update) runs inside a MessengerLoadTask.
 * It sends an IQ, waits on a packet-ID collector for the reply, then updates the caches and the
 * database on success or reports a code through loadFail.
 */
package com.fenvozo.messenger.manager;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.fenvozo.messenger.model.GameInfo;
import com.fenvozo.messenger.model.RelationWhere;
import com.fenvozo.messenger.Define;
import com.fenvozo.messenger.database.ProviderManager;
import com.fenvozo.messenger.listener.WorkResultListener;
import com.fenvozo.messenger.loader.MessengerLoadTask;
import com.fenvozo.messenger.model.RosterModel;
import com.fenvozo.messenger.sdk.MessengerSDK;
import com.fenvozo.messenger.state.PresenceSatus;
import com.fenvozo.messenger.state.ResourceType;
import com.fenvozo.messenger.state.Subscription;
import com.fenvozo.messenger.util.Logger;
import com.fenvozo.messenger.util.P;
import com.fenvozo.messenger.xmpp.iq.MegaSearchRosterCountPacket;
import com.fenvozo.messenger.xmpp.iq.MegaSearchRosterFriendPacket;
import com.fenvozo.messenger.xmpp.iq.MegaSearchSingleRosterPacket;
import com.fenvozo.messenger.xmpp.iq.RelationRosterItem;
import com.fenvozo.messenger.xmpp.extension.PresenceInfoExtension;
import com.fenvozo.messenger.xmpp.iq.MegaUpdateUserInfoPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Roster 매니저 (친구목록 관리)
 * 
 * 
 * 메신저 접속 시 받은 전체 RosterList Database에 업데이트
 * Roster Entry 갱신 (추가, 수정, 삭제)
 * Roster Presence 갱신 (친구 온라인 상태 업데이트)
 * 
 */

public class RosterManager {

	// Roster Cache <Account, <MemberNo, RosterModel>>
	private HashMap<String, HashMap<String, RosterModel>> mAccountRosterHash = new HashMap<String, HashMap<String, RosterModel>>();
	// Roster Cache <MemberNo, RosterModel>
	private HashMap<String, RosterModel> mRosterHash = new HashMap<String, RosterModel>();
	
	/**
	 * Shared instance handed out by getInstance. It is created on first use and then kept, so both
	 * caches it owns live as long as it does.
	 */
	private static RosterManager rosterManager;
	private static final String TAG = "RosterManager";
	
	/**
	 * Builds the shared instance on the first call, and every later call returns that same object.
	 */
	public static RosterManager getInstance() {
		if ( rosterManager == null ) {
			rosterManager = new RosterManager();
		}
		return rosterManager;
	}
	
	/**
	 * The constructor is public, so a manager built directly gets its own empty caches, separate
	 * from the ones getInstance hands out.
	 */
	public RosterManager () {}
	
	/**
	 * 로컬 Roster DB 읽기
	 * 
	 */
    public synchronized void readLocalRosterDB(Context context) {
    	Logger.i(TAG, "readLocalRosterDB()");
        ContentResolver contentResolver = context.getContentResolver();
        
        // Loading only happens when a current account model exists. Neither map is cleared here,
        // so rows are merged into whatever is already cached; resetRosterCache clears both maps
        // before it calls this method.
        if ( MessengerSDK.getInstance().getAccountModel(context) != null ) {
	        // Every roster row is read for all accounts, not only the current one. The account
	        // column of each row decides which inner map the row goes into.
	        Cursor cursor = contentResolver.query(ProviderManager.getInstance(context).getChatRosterUri(), null, null, null, null);
	        if ( cursor != null ) {
	        	// The count check keeps the do-while below from reading a row of an empty cursor,
	        	// because that loop reads before it tests.
	        	if ( cursor.getCount() > 0 ) {
	        		cursor.moveToFirst();
	        		
	                // getColumnIndexOrThrow throws IllegalArgumentException when a column is
	                // absent, so the table must have all six of these columns.
	                int MEMBER_NO_IDX = cursor.getColumnIndexOrThrow("member_no");
	                int DISPLAY_NAME_IDX = cursor.getColumnIndexOrThrow("display_name");
	                int PROFILE_URL_IDX = cursor.getColumnIndexOrThrow("profile_url");
	                int STATUS_MSG_IDX = cursor.getColumnIndexOrThrow("status_msg");
	                int SUBSCRIPTION_IDX = cursor.getColumnIndexOrThrow("subscription");
	                int ACCOUNT_IDX = cursor.getColumnIndexOrThrow("account");
	                
	        		// Online state, game list and relation list are not read from the row. Loaded
	        		// models keep RosterModel's defaults for these until a roster entry or a
	        		// presence fills them in.
	        		do {
	        			RosterModel rosterModel = new RosterModel();
	        			rosterModel.setMemberNo(cursor.getString(MEMBER_NO_IDX));
	        			rosterModel.setDisplayName(cursor.getString(DISPLAY_NAME_IDX));
	        			rosterModel.setProfileUrlKey(cursor.getString(PROFILE_URL_IDX));
	        			rosterModel.setStatusMsg(cursor.getString(STATUS_MSG_IDX));
	        			rosterModel.setSubscription(cursor.getString(SUBSCRIPTION_IDX));
	        			String account = cursor.getString(ACCOUNT_IDX);
	        			
	        			if ( !mAccountRosterHash.containsKey(account) ) {
	        				mAccountRosterHash.put(account, new HashMap<String, RosterModel>());
	        			}
	        			
	        			// The same model goes into both maps. Because mRosterHash ignores the
	        			// account, a member listed under two accounts resolves to the row read
	        			// last; for example, rows (A, m1) then (B, m1) leave mRosterHash's m1
	        			// pointing at B's model.
	        			mAccountRosterHash.get(account).put(rosterModel.getMemberNo(), rosterModel);
	        			mRosterHash.put(rosterModel.getMemberNo(), rosterModel);
	        		} while ( cursor.moveToNext() );
	        	}
				// The cursor is closed whether or not it had rows.
				cursor.close();
	        }
        }
    }
	
    /**
     * 해당 멤버를 제거하는 Contents Operation 리턴
     */
    public ContentProviderOperation removeRosterDataBaseOperation ( Context context, String memberNo) {
    	// No row is deleted. The returned update sets the subscription column to "remove", and the
    	// cached models are marked the same way at once. The caller must apply the operation.
    	return updateSubscriptionOperation( context, memberNo, RosterPacket.ItemType.remove);
    }

    /**
     * Roster 갱신
     * (message server로 부터 roster를 받았을 때 Roster entry 갱신)
     */
    public synchronized void updateRosterEntry(Context context, RosterEntry rosterEntry, Presence presence, ArrayList<ContentProviderOperation> operations) {
    	// Only entries with a null status are processed. An entry whose status is set, which in
    	// Smack marks a pending subscription, is skipped, and nothing is appended to operations.
    	if ( rosterEntry.getStatus() == null ) {
	    	RosterModel model = new RosterModel();		// roster 신규 모델
	    	// parseName keeps the part of the JID before '@', so "1234@host/res" becomes member
	    	// number "1234". That number is the key in both caches and in the roster table.
	    	model.setMemberNo(StringUtils.parseName(rosterEntry.getUser()));
	    	model.setDisplayName(rosterEntry.getName());
	    	// The subscription is stored as the Smack item type's enum name, such as "both" or
	    	// "from". isCurrentAccountFriend later turns it back into a Subscription with valueOf.
	    	model.setSubscription(rosterEntry.getType().name());
	    	PresenceInfoExtension info = PresenceInfoExtension.getInfo(presence);
	    	model.setProfileUrlKey(info.getProfileUrl());
	    	model.setGameInfoList(info.getGameInfoList());
	    	model.setStatusMsg(info.getStatusMessage());
	    	model.setRelationWhereList(info.getRelationWhereList());
	    	
	    	// Any presence type other than unavailable counts as online, including subscribe
	    	// types. A missing presence counts as offline.
	    	if ( presence != null ) {
	    		// 온라인 상태
				if ( presence.getType() == Presence.Type.unavailable ) {
					// 유저 상태 : 오프라인
					model.setOnline(false);
				} else {
					// 유저 상태 : 온라인
					model.setOnline(true);
				}
	    	} else {
	    		// 유저 상태 : 오프라인
				model.setOnline(false);
			}
	    	
	    	// Hands off to the batched updateRosterModel. That method replaces any cached model
	    	// with this new instance and appends the game-resource operations to the caller's
	    	// list.
	    	updateRosterModel(context, model, operations);
    	}
    }
    
    /**
     * Caller-batched variant: it only appends operations, and the caller must apply them. The
     * incoming model, with the subscription and online flag that it carries, replaces a cached
     * member's. Both maps end up holding the same model instance. A current account model is
     * required, and a null member number for it skips everything.
     */
    public synchronized void updateRosterModel( Context context, RosterModel model, ArrayList<ContentProviderOperation> operations ) {
        // getAccountModel must return a model here, because getMemberNo is called on it directly.
        // Only a null member number is handled.
        String account = MessengerSDK.getInstance().getAccountModel(context).getMemberNo();
        
        if ( account != null ) {
        	if ( !mAccountRosterHash.containsKey(account) ) {
        		mAccountRosterHash.put(account, new HashMap<String, RosterModel>());
        	}
	        // A cached member and a new one are stored alike.
	        mAccountRosterHash.get(account).put(model.getMemberNo(), model);
	        mRosterHash.put(model.getMemberNo(), model);
	        
	        // The roster row is updated right away through the resolver, while the resource-info
	        // changes only go into operations for the caller's batch.
	        updateRosterDatabase(context, model, operations);
        }
    }

    /**
     * Self-contained variant used after a single-member search. It builds its own operation list
     * and applies that batch here. An exception from the batch is dropped silently.
     */
    public synchronized void updateRosterModel( Context context, RosterModel model ) {
        // The same precondition holds as in the batched variant: an account model must exist, and
        // a null member number skips all the work.
        String account = MessengerSDK.getInstance().getAccountModel(context).getMemberNo();

        if ( account != null ) {
        	if ( !mAccountRosterHash.containsKey(account) ) {
        		mAccountRosterHash.put(account, new HashMap<String, RosterModel>());
        	}
        	
        	ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        	
	        // When the member is already cached, the incoming model takes over the cached
	        // subscription and online flag, so storing a search result does not undo what roster
	        // pushes and presence set. Example: cached m1 has "both" and online true, so the
	        // searched m1 ends with "both" and true before it is stored and written.
	        if ( mAccountRosterHash.get(account).containsKey(model.getMemberNo()) ) {
	        	// update 기존 유저
	        	RosterModel orgModel = mAccountRosterHash.get(account).get(model.getMemberNo());
	        	model.setSubscription(orgModel.getSubscription());
	        	model.setOnline(orgModel.isOnline());
	        	// Both maps now point at the new instance. A reference to orgModel held elsewhere
	        	// no longer reflects the cache.
	        	mRosterHash.put(model.getMemberNo(), model);
	        	mAccountRosterHash.get(account).put(model.getMemberNo(), model);
	        	
	        	updateRosterDatabase(context, model, operations);
	        } else {
	        	// 새로 들어온 유저
	        	mAccountRosterHash.get(account).put(model.getMemberNo(), model);
	        	// A member who is not cached is stored as given. If its subscription fails the
	        	// P.isNull check, updateRosterDatabase writes Subscription.unknown for it.
	        	mRosterHash.put(model.getMemberNo(), model);
	        	
	        	updateRosterDatabase(context, model, operations);
	        }

	    	try {
		    	// At this point the batch holds only the resource-info deletes and inserts queued
		    	// by updateGameReleation. An empty list is not submitted.
		    	if(!operations.isEmpty()){
		    		context.getContentResolver().applyBatch(ProviderManager.providerAuthority, operations);
		    	}
		    } catch (Exception e) {
		    }
        }
    }

    /**
     * your friend chat roster database보관
     */
    public synchronized void updateRosterDatabase( Context context, RosterModel rosterModel, ArrayList<ContentProviderOperation> operations ) {
    	// The resolver is used for a direct update of the roster row. Only the game and relation
    	// resource work is deferred to operations.
    	ContentResolver resolver = context.getContentResolver();
    	
    	String memberNo = rosterModel.getMemberNo();
    	ContentValues values = new ContentValues();
    	
    	values.put("member_no", memberNo);
    	
    	String nickName = rosterModel.getDisplayName();
    	// An empty or null display name is left out, so the stored column keeps its old value.
    	// Profile URL and status message are left out only when null, so an empty string for them
    	// is written.
    	if ( ! TextUtils.isEmpty(nickName) ) {
    		values.put("display_name", nickName);
    	}
    	
    	values.put("account", MessengerSDK.getInstance().getAccountModel(context).getMemberNo());
    	values.put("member_no", rosterModel.getMemberNo());
    	if ( rosterModel.getProfileUrlKey() != null ) {
    		values.put("profile_url", rosterModel.getProfileUrlKey());
    	}
    	
    	// The status column stores 1 for online and 0 for offline.
    	if ( rosterModel.isOnline() ) {
    		values.put("status", 1);
    	} else {
    		values.put("status", 0);
    	}
    	
    	String statusMsg = rosterModel.getStatusMsg();
    	if ( statusMsg != null ) {
    		values.put("status_msg", statusMsg);
    	}
    	
    	// A subscription value is always written: the model's value, or Subscription.unknown's
    	// string when P.isNull holds for it.
    	if ( !P.isNull(rosterModel.getSubscription()) ) {
    		values.put("subscription", rosterModel.getSubscription());
    	} else {
    		values.put("subscription", Subscription.unknown.toString());
    	}
    	
		// Rows are matched by current account plus member number. update only changes rows that
		// already exist, so this method never inserts a roster row.
		String where = "account=? AND member_no=?";
		String[] whereArgs = new String[] {String.valueOf(MessengerSDK.getInstance().getAccountModel(context).getMemberNo()), String.valueOf(rosterModel.getMemberNo())};
		resolver.update(ProviderManager.getInstance(context).getChatRosterUri(), values, where, whereArgs);
		
		// Runs after the roster row write, using the relation and game lists carried by the model.
		updateGameReleation( context, rosterModel.getMemberNo(), rosterModel.getRelationWhereList(), rosterModel.getGameInfoList(), operations );
    }
    
    /**
     * Syncs one member's resource-info rows. For each game it queues a delete followed by one
     * insert per character name. Relations that match no game are updated in place at once, and an
     * insert is queued when no row matched. Example: relations {g1:100, contact:200} and games [g1
     * with characters x, y] give delete g1, insert g1/x and g1/y, each with timestamp 100, then an
     * immediate update of the contact row.
     */
    private synchronized void updateGameReleation( Context context, String memberNo, List<RelationWhere> relations, List<GameInfo> gameInfos, ArrayList<ContentProviderOperation> operations ) {
		ContentResolver resolver = context.getContentResolver();
		// Maps each game id to its relation timestamp. Entries are removed as games consume them,
		// so whatever is left after the game loop belongs to relations with no matching game.
		HashMap<String, Long> relationList = new HashMap<String, Long>();
			
		if ( relations != null ) {
			for ( RelationWhere relation : relations ) {
				relationList.put(relation.getGameId(), relation.getRelationTime());
			}
		}
		
		if ( gameInfos != null ) {
			
			for ( GameInfo gameInfo : gameInfos ) {
				// The delete removes every row for this account, member and game id, so the
				// inserts below replace that game's character rows as a whole. The values built
				// here are not attached to the delete.
				ContentProviderOperation.Builder builder = ContentProviderOperation
						.newDelete(ProviderManager.getInstance(context).getResouceInfoUri());
				ContentValues values = new ContentValues();
				
				values.put("memberno", memberNo);
				values.put("account", MessengerSDK.getInstance().getAccountModel(context).getMemberNo());
				values.put("resource_type", ResourceType.GAME.getNumber());
				values.put("resource_id", gameInfo.getGameId());
				
				// A game with a relation gets relationTimestamp on each of its character rows.
				// Without a relation the column is left out of the inserts.
				if ( relationList.containsKey(gameInfo.getGameId()) ) {
					values.put("relationTimestamp", relationList.get(gameInfo.getGameId()));
					relationList.remove(gameInfo.getGameId());	// 관계가 있는 친구
				}

				builder.withSelection("account= ? AND memberno = ? AND resource_id= ?", 
						new String[] {MessengerSDK.getInstance().getAccountModel(context).getMemberNo(), memberNo, gameInfo.getGameId()});
				operations.add(builder.build());
				
				// Each character name gets its own insert built from the same base values, with
				// character_name set just before each builder. A game with an empty list ends with
				// its rows deleted and none inserted.
				List<String> characterNames = gameInfo.getCharacterNameList();
				for ( String character : characterNames ) {
					values.put("character_name", character);
					ContentProviderOperation.Builder resourceBulder = ContentProviderOperation.newInsert(ProviderManager.getInstance(context).getResouceInfoUri());
					resourceBulder.withValues(values);
					operations.add(resourceBulder.build());
				}
			}
		}
		
		// Second pass: only relations still left in relationList, meaning no game in gameInfos
		// carried their id, are written here.
		if ( relationList.size() > 0 ) {
			if ( relations != null ) {
				for ( RelationWhere relation : relations ) {
					if ( relationList.containsKey(relation.getGameId()) ) {
						ContentValues values = new ContentValues();
						
						values.put("memberno", memberNo);
						values.put("account", MessengerSDK.getInstance().getAccountModel(context).getMemberNo());
						
						// The id is trimmed and lowercased before the comparison, so " Contact "
						// maps to CONTACT, while an id such as "g2" maps to SOCIAL.
						if ( relation.getGameId().trim().toLowerCase().equals("contact") ) {
							values.put("resource_type", ResourceType.CONTACT.getNumber());
						} else {
							values.put("resource_type", ResourceType.SOCIAL.getNumber());
						}
						
						values.put("resource_id", relation.getGameId());
						values.put("relationTimestamp", relation.getRelationTime());
						
						// This update runs immediately rather than in the batch. It therefore sees
						// the rows as they are before any queued deletes or inserts take effect.
						int updateUsageCount = resolver.update(ProviderManager.getInstance(context).getResouceInfoUri(), 
								values, 
								"account=? AND memberno=? AND resource_id=?", 
								new String[] {String.valueOf(MessengerSDK.getInstance().getAccountModel(context).getMemberNo()), 
										String.valueOf(memberNo), 
										String.valueOf(relation.getGameId())});
						// An insert is queued only when no row matched. A relation row is created
						// once and afterwards only refreshed.
						if ( updateUsageCount == 0 ) {
							ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ProviderManager.getInstance(context).getResouceInfoUri());
							builder.withValues(values);
							operations.add(builder.build());
						}
					}
				}
			}
		}
	}
    
    /**
     * 닉네임 
     */
    public String getNickName ( String memberNo ) {
    	// Reads only the flat cache. Returns null for a member that is not cached, and also when
    	// the cached model has no display name.
    	if ( mRosterHash.containsKey(memberNo) ) {
    		return mRosterHash.get(memberNo).getDisplayName();
    	}
    	
    	return null;
    }
    
    /**
     * Returns the cached instance itself, so changes made to it by a caller show up in both caches
     * wherever they share that instance.
     */
    public RosterModel getRosterModel (String memberNo) {
    	if ( mRosterHash.containsKey(memberNo) ) {
    		return mRosterHash.get(memberNo);
    	}
    	return null;
    }
    
    /**
     * Looks up the logged-in account's own member number in the flat cache. Returns null when
     * there is no account model, when the number fails P.isNull, or when the account has no roster
     * entry for itself.
     */
    public RosterModel getMyRosterModel (Context context) {
    	RosterModel rosterModel = null;
    	if ( MessengerSDK.getInstance().getAccountModel(context) != null ) {
    		String account = MessengerSDK.getInstance().getAccountModel(context).getMemberNo();
    		if ( !P.isNull(account) && mRosterHash.containsKey(account) ) {
    			rosterModel = mRosterHash.get(account);
    		}
    	}
    	return rosterModel;
    }
    
    /**
     * 로그인 유저의 매터번호로 해당 멤버가 친구인지 확인
     */
    public boolean isCurrentAccountFriend (String account, String memberNo) {
    	boolean result = false;
    	
    	// account must not be null, because equals is called on it.
    	if ( account.equals(memberNo) ) {
    		result = true;	    		// 자기 자신은 무조건 친구로 처리
    	} else if ( mAccountRosterHash.containsKey(account) && mAccountRosterHash.get(account).containsKey(memberNo) ) {
    		String sub = mAccountRosterHash.get(account).get(memberNo).getSubscription();
    		// valueOf throws IllegalArgumentException for a string that is not a Subscription
    		// constant name, and NullPointerException for null. Stored values come from Smack item
    		// type names or Subscription.unknown.
    		Subscription subscription = Subscription.valueOf(sub);
    		
    		// Only from and both count as friends. Any other constant, unknown included, gives
    		// false.
    		switch (subscription) {
			case from:
			case both:
				result = true;
				break;
			default:
				result = false;
				break;
			}
    	}
    	
    	return result;
    }
    
    /**
     * user presence update
     */
    public synchronized void updatePresence( Context context, Presence presence ) {
    	// Returns without any change when the presence is missing, when no account model exists,
    	// or when the account has no member number.
    	if ( presence == null ) {
    		return;
    	}
    	
    	if ( MessengerSDK.getInstance().getAccountModel(context) == null ) {
    		return;
    	}
    	
    	if ( MessengerSDK.getInstance().getAccountModel(context).getMemberNo() == null ) {
    		return;
    	}
    	
    	Presence.Type type = presence.getType();
    	PresenceInfoExtension info = PresenceInfoExtension.getInfo(presence);
    	String memberNo = StringUtils.parseName(presence.getFrom());
    	String account = MessengerSDK.getInstance().getAccountModel(context).getMemberNo();
    	
    	// Presence from a member not cached under the current account is ignored entirely: neither
    	// the cache nor the database changes.
    	if ( mAccountRosterHash.containsKey(account) && mAccountRosterHash.get(account).containsKey(memberNo) ) {
    		RosterModel model = mAccountRosterHash.get(account).get(memberNo);

    		ContentResolver resolver = context.getContentResolver();
    		ContentValues values = null;
    		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
    		// An offline presence only changes status. The resource, display name and game fields
    		// stay as they were in both the model and the row.
    		if ( type == Presence.Type.unavailable ) {
        		// 유저 상태 : 오프라인
        		values = new ContentValues();
        		
        		model.setOnline(false);
        		values.put("status", PresenceSatus.Offline.getNumber());
        	} else {
        		// 유저 상태 : 온라인
        		values = new ContentValues();
        		ContentValues resourceValues = new ContentValues();
        		
        		// parseResource returns the part of the full JID after '/'. It is stored as the
        		// roster row's resource and as market_game_id for the resource-info row.
        		String resource = StringUtils.parseResource(presence.getFrom());
        		resourceValues.put("market_game_id", resource);
        		values.put("resource", resource);
        		
        		resourceValues.put("latest_login_time", ConnectionManager.getInstance(context).getMessengerTime());
        		
        		model.setOnline(true);
        		
        		values.put("status", PresenceSatus.Online.getNumber());
        		
        		String chr = info.getChrNo();
        		if ( chr != null ) {
        			model.setOnlineCharacterNo(chr);
        			resourceValues.put("character_no", chr);
        		}
        		
        		// The game id is taken from the extension when present. Otherwise the JID resource
        		// is mapped through marketIdToGameId. If neither yields an id, gameId stays null
        		// and no resource-info update is queued.
        		String gameId = info.getGameId();
        		if ( gameId != null ) {
        			model.setOnlineGameId(gameId);
        			resourceValues.put("resource_id", gameId);
        		} else {
            		// 마켓 게임 ID 체크해서 변환
            		String id = GameListInfoManager.getInstance().marketIdToGameId(resource);
            		if ( !P.isNull(id) ) {
            			gameId = id;
            			model.setOnlineGameId(gameId);
            			resourceValues.put("resource_id", gameId);
            		}
        		}
        		
        		String chrNick = info.getChrNick();
        		if ( chrNick != null ) {
        			model.setOnlineCharacterName(chrNick);
        			resourceValues.put("character_name", chrNick);
        		}
        		
        		// Display name and profile URL are overwritten only when they pass P.isNull. The
        		// status message is written to the row when non-null, but the model's own status
        		// message is not changed here.
        		String platformNick = info.getPlatformName();
        		if ( !P.isNull(platformNick) ) {
        			model.setDisplayName(platformNick);
        			values.put("display_name", platformNick);
        		}
        		
        		String profileUrl = info.getProfileUrl();
        		if ( !P.isNull(profileUrl) ) {
        			model.setProfileUrlKey(profileUrl);
        			values.put("profile_url", profileUrl);
        		}
        		
        		String statusMsg = info.getStatusMessage();
        		if ( statusMsg != null ) {
        			values.put("status_msg", statusMsg);
        		}
        		
        		// The model is already stored under both keys, so these puts re-store the same
        		// instance.
        		mRosterHash.put(memberNo, model);
        		mAccountRosterHash.get(account).put(memberNo, model);

        		// The resource-info row is updated only when both the character nickname and the
        		// game id are non-empty. Its selection also matches character_name, so it
        		// refreshes an existing row and never creates one. Example: nick "Hero" and gameId
        		// "g1" update the row (account, member, g1, Hero).
        		if ( chrNick != null && chrNick.length() > 0 && gameId != null && gameId.length() > 0 ) {
		        	ContentProviderOperation.Builder resourceBuilder = ContentProviderOperation.newUpdate(ProviderManager.getInstance(context).getResouceInfoUri());
		        	resourceBuilder.withValues(resourceValues);
		        	resourceBuilder.withSelection("account = ? AND memberno = ? AND resource_id = ? AND character_name = ?", 
		    				new String[] {MessengerSDK.getInstance().getAccountModel(context).getMemberNo(), memberNo, gameId, chrNick});
		        	operations.add(resourceBuilder.build());
        		}
        	}
    		
    		// values is always set by either branch, so the roster row update is always queued,
    		// after any resource-info update.
    		if ( values != null ) {
	        	ContentProviderOperation.Builder rosterBuilder = ContentProviderOperation.newUpdate(ProviderManager.getInstance(context).getChatRosterUri());
	        	rosterBuilder.withValues(values );
	        	rosterBuilder.withSelection("account = ? AND member_no = ?", 
	    				new String[] {MessengerSDK.getInstance().getAccountModel(context).getMemberNo(), memberNo});
	        	operations.add(rosterBuilder.build());
    		}

		    // A failed batch is only logged. The cached model was already changed above, so cache
		    // and database can differ afterwards.
		    try {
		    	if(!operations.isEmpty()){
		    		resolver.applyBatch(ProviderManager.providerAuthority, operations);
		    	}
		    } catch (Exception e) {
		    	Logger.e(TAG, "Presence Update Error...");
		    }
    	}
    }
    
    /**
     * Asks the server how many members match searchName. The task returns the count from a RESULT
     * reply. Every failure path calls loadFail and then returns 0.
     */
    public void searchFriendCount( Context context, String searchName, WorkResultListener<Integer> workResultListener) {
    	Logger.i(TAG, "searchFriendCount()");
    	@SuppressWarnings("unchecked")
		MessengerLoadTask<Integer> task = new MessengerLoadTask<Integer>(context, true, workResultListener) {
    		@Override
    		public Integer onTask() {
    	        MegaSearchRosterCountPacket packet = new MegaSearchRosterCountPacket();
                packet.setType(IQ.Type.GET);
                packet.setSearchMemberNo(searchName);
                
    	    	// The collector is registered before sending, so a reply carrying this packet ID
    	    	// cannot arrive unseen.
    	    	PacketFilter filter = new AndFilter(new PacketIDFilter(packet.getPacketID()));
    	        PacketCollector collector = ConnectionManager.getInstance(getContext()).createPacketCollector(filter);
    	        ConnectionManager.getInstance(getContext()).sendPacket(packet, false);
    	        
    	        // Wait up to 5 seconds for a result.
    	        
    	    	MegaSearchRosterCountPacket response = null;
    	        try{
    		        // nextResult returns null once the 5000 ms wait expires. The cast expects the
    		        // reply to be parsed as this packet class; any other class throws
    		        // ClassCastException, which the catch turns into a loadFail.
    		        response = (MegaSearchRosterCountPacket) collector.nextResult(5000L);
    		        // cancel unregisters the collector from the connection, so it stops gathering
    		        // packets after the single reply is taken.
    		        collector.cancel();
    		        
    		        if(response != null) {
    	        		if( response.getType() == IQ.Type.RESULT ) {
    	        			return response.getSearchResultCount();
    	        		}
    	        		else if(response.getType() == IQ.Type.ERROR) {
    	        			loadFail( 860015, "500 internal server error" );
    	        		}
    	        		else {
    		        		loadFail( 860016, "result is not successful" );
    	        		}
    	        	}
    		        else {
    		        	loadFail( 860014, "error, packet timeout" );
    	        	}
    	        }
    	        catch(Exception e){
    	        	loadFail( 860001, "Not found packetID" );
    	        	e.printStackTrace();
    	        }
    			// Reached after every loadFail path, so callers see 0 both for a real empty result
    			// and for a failure unless they watch loadFail.
    			return 0;
    		}
    	};
    	
    	task.execute();
    }
    
    /**
     * Same request and reply pattern as searchFriendCount. pageSize and pageNum go into the packet
     * unchanged, and every failure returns null.
     */
    public void searchFriendList( Context context, String searchName, int pageSize, int pageNum, WorkResultListener<List<RosterModel>> workResultListener) {
    	@SuppressWarnings("unchecked")
		MessengerLoadTask<List<RosterModel>> task = new MessengerLoadTask<List<RosterModel>>(context, true, workResultListener) {
    		@Override
    		public List<RosterModel> onTask() {
    			MegaSearchRosterFriendPacket packet = new MegaSearchRosterFriendPacket();
    	        packet.setType(IQ.Type.GET);
    	        packet.setSearchMemberNo(searchName);
    	        packet.setViewCount(pageSize);
    	        packet.setPage(pageNum);

    	        PacketFilter filter = new AndFilter(new PacketIDFilter(packet.getPacketID()));
    	        PacketCollector collector = ConnectionManager.getInstance(getContext()).createPacketCollector(filter);
    	        
    	        ConnectionManager.getInstance(getContext()).sendPacket(packet, false);
    	        
    	        // Wait up to 5 seconds for a result.
    	    	MegaSearchRosterFriendPacket response = null;
    	        try{
    		        response = (MegaSearchRosterFriendPacket) collector.nextResult(5000L);
    		        collector.cancel();
    		        
    		        if(response != null) {
    	        		if( response.getType() == IQ.Type.RESULT ) {
    	        			// The models come straight from the reply and are not added to either
    	        			// cache.
    	        			return response.getRosterModels();
    	        		}
    	        		else if(response.getType() == IQ.Type.ERROR) {
    	        			loadFail( 860015, "500 internal server error" );
    	        		}
    	        		else {
    		        		loadFail( 860016, "result is not successful" );
    	        		}
    	        	}
    		        else {
    		        	loadFail( 860014, "error, packet timeout" );
    	        	}
    	        }
    	        catch(Exception e){
    	        	loadFail( 860001, "Not found packetID" );
    	        	e.printStackTrace();
    	        }
    			return null;
    		}
    	};
    	
    	task.execute();
    }
    
    /**
     * Looks up one member by number. isLoading and rootView are passed on to the task, and on
     * success the result is cached and written to the database before it is returned.
     */
    public void searchMember( Context context, String searchName, WorkResultListener<RosterModel> workResultListener, boolean isLoading, ViewGroup rootView) {
    	@SuppressWarnings("unchecked")
		MessengerLoadTask<RosterModel> task = new MessengerLoadTask<RosterModel>( context, true, workResultListener, isLoading, rootView ) {
    		@Override
            public RosterModel onTask() {
                // message server에 친구원하는 name search packet 발송
                MegaSearchSingleRosterPacket packet = new MegaSearchSingleRosterPacket();
                packet.setType(IQ.Type.GET);
                packet.setSearchMemberNo(searchName);
                
    	    	PacketFilter filter = new AndFilter(new PacketIDFilter(packet.getPacketID()));
    	        PacketCollector collector = ConnectionManager.getInstance(getContext()).createPacketCollector(filter);
    	        ConnectionManager.getInstance(getContext()).sendPacket(packet, false);
    	        
    	        // Wait up to 5 seconds for a result.
    	    	MegaSearchSingleRosterPacket response = null;
    	        try{
    		        response = (MegaSearchSingleRosterPacket) collector.nextResult(5000L);
    		        collector.cancel();
    		        
    		        if(response != null) {
    	        		if( response.getType() == IQ.Type.RESULT ) {
    	        			RosterModel rosterModel = response.getRosterModel();
    	        			GameListInfoManager gameManager = GameListInfoManager.getInstance();
    	        			// Games whose id has no known game name are gathered here and removed
    	        			// after the loop, because removing from a list during its for-each
    	        			// throws ConcurrentModificationException.
    	        			ArrayList<GameInfo> removeList = new ArrayList<GameInfo>();
    	        			
    	        			// 게임 이름을 알 수 없는 게임 정보는 제외
    	        			if ( rosterModel.getGameInfoList() != null ) {
    	        			for ( GameInfo gameInfo : rosterModel.getGameInfoList() ) {
    	        				String gameName = gameManager.getGameIdToGameName(gameInfo.getGameId());
    	        				if ( TextUtils.isEmpty(gameName) ) {
    	        					removeList.add(gameInfo);
    	        				}
    	        			}
    	        			}
    	        			
    	        			for ( GameInfo gameInfo : removeList ) {
    	        				rosterModel.getGameInfoList().remove(gameInfo);
    	        			}
    	        			
    	        			// Stores the filtered model through the self-contained
    	        			// updateRosterModel, which keeps any cached subscription and online
    	        			// flag and applies its own batch.
    	        			if ( rosterModel != null ) {
        	        			RosterManager.this.updateRosterModel(getContext(), rosterModel);
    	        			}
    	        			
    	        			return rosterModel;
    	        		}
    	        		else if(response.getType() == IQ.Type.ERROR) {
    	        			loadFail( 860015, "500 internal server error" );
    	        		}
    	        		else {
    		        		loadFail( 860016, "result is not successful" );
    	        		}
    	        	}
    		        else {
    		        	loadFail( 860014, "error, packet timeout" );
    	        	}
    	        }
    	        catch(Exception e){
    	        	loadFail( 860001, "Not found packetID" );
    	        	e.printStackTrace();
    	        }
    	        return null;
            }
        };
        
        task.execute();
    }
    
    
    /**
     * Sets the subscription to the item type's name in both caches at once and returns an update
     * for the roster row; for example, ItemType.none writes "none". The operation is built even
     * for a member who is not cached, and the caller must apply it.
     */
    public ContentProviderOperation updateSubscriptionOperation( Context context, String memberNo, RosterPacket.ItemType subscription ) {
        String account = MessengerSDK.getInstance().getAccountModel(context).getMemberNo();

        // Both maps are checked. They normally hold the same instance, in which case the value is
        // simply set twice.
        if ( mAccountRosterHash.containsKey(account) && mAccountRosterHash.get(account).containsKey(memberNo) ) {
    		RosterModel model = mAccountRosterHash.get(account).get(memberNo);
    		model.setSubscription(subscription.name());
    	}
    	if ( mRosterHash.containsKey(memberNo) ) {
    		RosterModel model = mRosterHash.get(memberNo);
    		model.setSubscription(subscription.name());
    	}

		ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(ProviderManager.getInstance(context).getChatRosterUri());
		builder.withValue("subscription", subscription.name());
		builder.withSelection("account= ? AND member_no = ?", new String[] {account, memberNo});
		return builder.build();
    }
    
    /**
     * Sends the user-info packet as an IQ SET. No listener is passed, so the Boolean result stays
     * inside the task.
     */
    public void updateUserInfo (Context context, final MegaUpdateUserInfoPacket megaUpdateUserInfoPacket) {
    	MessengerLoadTask<Boolean> task = new MessengerLoadTask<Boolean>(context, false ) {
    		@Override
    		public Boolean onTask() {
    	        try {
    	        	megaUpdateUserInfoPacket.setType(IQ.Type.SET);
        	        ConnectionManager connection = ConnectionManager.getInstance(getContext());
        	        PacketFilter filter = new AndFilter(new PacketIDFilter(megaUpdateUserInfoPacket.getPacketID()));
        	        PacketCollector collector = connection.createPacketCollector(filter);
    	        	connection.sendPacket(megaUpdateUserInfoPacket, false);
        	        // Wait up to 5 seconds for a result.
                    IQ response = (IQ) collector.nextResult(5000L);
                    collector.cancel();
                    if(response == null){
                    	loadFail( 860014, "error, packet timeout" );
                    	return false;
                    }
                    if( response.getType() == IQ.Type.RESULT ) {
                    	// After a successful change that included a platform nickname,
                    	// requestUserInfo is called so the account's own profile is fetched again.
                    	if ( !P.isNull(megaUpdateUserInfoPacket.getPlatformNick()) ) {
                    		// 닉네임 변경 성공
                    		ConnectionManager.getInstance(getContext()).requestUserInfo();
                    	}
                    	
                    	return true;
                    }
                    else if(response.getType() == IQ.Type.ERROR) {
            			loadFail( 860015, "500 internal server error" );
            		}
            		else {
	            		loadFail( 860016, "result is not successful" );
            		}
    	        }
    	        catch (Exception e) {
    	        	// An exception only prints a stack trace and returns false. Unlike the other
    	        	// failure paths, it does not call loadFail.
    	        	e.printStackTrace();
    	        }
				return false;
    		}
        };
        task.execute();
    }

    /**
     * Sends a roster SET adding the member with item type from. On success it marks the
     * subscription locally, sends a subscribe presence and drops the member from the
     * recommendation list.
     */
    public void addFriend(Context context, String memberNo, String gameId, WorkResultListener<String> workResultListener, boolean isShowLoading, ViewGroup rootView) {
    	@SuppressWarnings("unchecked")
		MessengerLoadTask<String> task = new MessengerLoadTask<String>(context, true, workResultListener, isShowLoading, rootView) {
            @Override
            public String onTask() {
                RosterPacket rosterPacket = new RosterPacket();
                rosterPacket.setType(IQ.Type.SET);

                // The JID is the member number at CHAT_SERVER_HOST. The relation id is gameId, or
                // "messenger" when gameId fails P.isNull.
                RelationRosterItem item = new RelationRosterItem(memberNo+"@" + Define.CHAT_SERVER_HOST, "");
                
                if ( !P.isNull(gameId) ) {
                	item.setRelationId(gameId);
                } else {
                	item.setRelationId("messenger");
                }
                
                item.setItemType(RosterPacket.ItemType.from);
                
                rosterPacket.addRosterItem(item);
                
                PacketFilter filter = new AndFilter(new PacketIDFilter(rosterPacket.getPacketID()));
                PacketCollector collector = ConnectionManager.getInstance(getContext()).createPacketCollector(filter);
                ConnectionManager.getInstance(getContext()).sendPacket(rosterPacket, false);				// 패킷 보냄
                IQ response = (IQ) collector.nextResult(5000L);
                
                collector.cancel();		// 컬렉터 취소
                if( response != null ) {
                    if( response.getType() == IQ.Type.RESULT ) {
                    	ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
                    	// 추가 성공...
                    	operations.add(RosterManager.this.updateSubscriptionOperation(getContext(), memberNo, RosterPacket.ItemType.from));
                    	
                        try{
    				    	if(!operations.isEmpty()){
    				    		getContext().getContentResolver().applyBatch(ProviderManager.providerAuthority, operations);
    				    	}
    				    }
    				    catch (Exception e) {
    				    	// A database error is only logged. The friend request already
    				    	// succeeded on the server, so memberNo is still returned.
    				    	Logger.e(TAG, "addFriend Database Update Error...");
    				    }
    				    
    				    // roster subscribe 하기
    				    RosterManager.this.subscribeRoster(getContext(), memberNo);
    				    
    				    // The recommendation cell is removed, and memberNo is returned as the
    				    // success value. subscribeRoster, called just above, runs on its own task,
    				    // so its sending is not awaited here.
    				    RecommendManager.getInstance().removeRecomendCell(getContext(), memberNo);		// 친구추천 리스트에서 삭제
                        return memberNo;
                    }
                    else if(response.getType() == IQ.Type.ERROR) {
            			loadFail( 860015, "500 internal server error" );
            		}
            		else {
	            		loadFail( 860016, "result is not successful" );
            		}
                }
                else {
                	loadFail( 860014, "error, packet timeout" );
            	}
                
                // Returned after any loadFail path, so a null result means the add did not
                // succeed.
                return null;
            }
        };
        
        task.execute();
    }
    
    /**
     * Sends a subscribe presence to the member's JID and returns null at once. No reply is awaited
     * or checked.
     */
    public void subscribeRoster ( Context context, final String toMember ) {
    	@SuppressWarnings("unchecked")
        MessengerLoadTask<Boolean> task = new MessengerLoadTask<Boolean>(context, true) {
    		@Override
    		public Boolean onTask() {
    			Presence subscribe = new Presence(Presence.Type.subscribe);
    			subscribe.setPriority(0);
    			subscribe.setTo(toMember+"@"+Define.CHAT_SERVER_HOST);
    			
    			ConnectionManager.getInstance(getContext()).sendPacket(subscribe, false);
				return null;
    		}
        };
        
        task.execute();
    }

    /**
     * remove roster packet
     */
    public void removeFriend(Context context, ArrayList<String> memberList, WorkResultListener<Boolean> workResultListener, boolean isLoading, ViewGroup rootView) {
    	// Removes every listed member in a single roster SET whose items all carry type remove. On
    	// RESULT each member's roster row gets subscription "remove" in one batch, and the rows
    	// are kept.
    	@SuppressWarnings("unchecked")
		MessengerLoadTask<Boolean> task = new MessengerLoadTask<Boolean>(context, true, workResultListener, isLoading, rootView) {
    		@Override
    		public Boolean onTask() {
    	        RosterPacket rosterPacket = new RosterPacket();
    	        rosterPacket.setType(IQ.Type.SET);
    	        
    	        for ( String memberNo : memberList ) {
    	        	RosterPacket.Item item = new RosterPacket.Item(memberNo+"@"+Define.CHAT_SERVER_HOST, "");
                    item.setItemType(RosterPacket.ItemType.remove);
    	        	rosterPacket.addRosterItem(item);
    	        }
                
                PacketFilter filter = new AndFilter(new PacketIDFilter(rosterPacket.getPacketID()));
                PacketCollector collector = ConnectionManager.getInstance(getContext()).createPacketCollector(filter);
                ConnectionManager.getInstance(getContext()).sendPacket(rosterPacket, false);				// 패킷 보냄
                IQ response = (IQ) collector.nextResult(5000L);
                collector.cancel();		// 컬렉터 취소
                
                try
                {
                	if(response != null) {
                		if( response.getType() == IQ.Type.RESULT ) {
                			// 삭제 성공시 해당 DataBase에 업데이트
                			ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
                			for ( String memberNo : memberList ) {
                				operations.add(RosterManager.this.updateSubscriptionOperation(getContext(), memberNo, RosterPacket.ItemType.remove));
                			}
                			
                			// applyBatch sits inside the try block. A database failure here leads
                			// to loadFail and a false result, even though the server already
                			// accepted the removal.
                			if(!operations.isEmpty()){
                				getContext().getContentResolver().applyBatch(ProviderManager.providerAuthority, operations);
                			}

		                    return true;
                		}
                		else if(response.getType() == IQ.Type.ERROR) {
                			loadFail( 860015, "500 internal server error" );
                		}
                		else {
        	        		loadFail( 860016, "result is not successful" );
                		}
                	}
	                else {
	                	loadFail( 860014, "error, packet timeout" );
                	}
                }
                catch(Exception e){
                	loadFail( 860001, "Not found packetID" );
                	e.printStackTrace();
                }
    	        
    	        return false;
    		}
    		
    	};
    	
    	task.execute();	
    }    
    
    public void blockFriend(Context context, ArrayList<String> memberList, WorkResultListener<Boolean> workResultListener, boolean isLoading, ViewGroup rootView) {
    	// Blocks members with a single roster SET whose items use type none and status
    	// SUBSCRIPTION_PENDING. On success each member is stored locally with subscription "none",
    	// so isCurrentAccountFriend then returns false for them.
    	@SuppressWarnings("unchecked")
		MessengerLoadTask<Boolean> task = new MessengerLoadTask<Boolean>(context, true, workResultListener, isLoading, rootView) {
    		@Override
    		public Boolean onTask() {
    	        RosterPacket rosterPacket = new RosterPacket();
    	        rosterPacket.setType(IQ.Type.SET);
    	        
    	        for ( String memberNo : memberList ) {
    	        	RosterPacket.Item item = new RosterPacket.Item(memberNo+"@"+Define.CHAT_SERVER_HOST, "");
                    item.setItemType(RosterPacket.ItemType.none);
                    item.setItemStatus(RosterPacket.ItemStatus.SUBSCRIPTION_PENDING);
    	        	rosterPacket.addRosterItem(item);
    	        }
                
                PacketFilter filter = new AndFilter(new PacketIDFilter(rosterPacket.getPacketID()));
                PacketCollector collector = ConnectionManager.getInstance(getContext()).createPacketCollector(filter);
                ConnectionManager.getInstance(getContext()).sendPacket(rosterPacket, false);				// 패킷 보냄
                IQ response = (IQ) collector.nextResult(5000L);
                collector.cancel();		// 컬렉터 취소
                
                try
                {
                	if(response != null) {
                		if( response.getType() == IQ.Type.RESULT ) {
                			// 차단 성공시 해당 DataBase에 업데이트
                			ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
                			for ( String memberNo : memberList ) {
                				operations.add(RosterManager.this.updateSubscriptionOperation(getContext(), memberNo, RosterPacket.ItemType.none));
                			}
                			
                			// Like removeFriend, a database error here reports through loadFail
                			// and returns false after the server already accepted the block.
                			if(!operations.isEmpty()){
                				getContext().getContentResolver().applyBatch(ProviderManager.providerAuthority, operations);
                			}
                			
		                    return true;
                		}
                		else if(response.getType() == IQ.Type.ERROR) {
                			loadFail( 860015, "500 internal server error" );
                		}
                		else {
        	        		loadFail( 860016, "result is not successful" );
                		}
                	}
	                else {
	                	loadFail( 860014, "error, packet timeout" );
                	}
                }
                catch(Exception e){
                	loadFail( 860001, "Not found packetID" );
                	e.printStackTrace();
                }
    	        
    	        return false;
    		}
    		
    	};
    	
    	task.execute();	
    }
    
    /**
     * Empties both caches without reloading. Lookups return null until something fills the caches
     * again.
     */
    public synchronized void clearRosterCache() {
    	mRosterHash.clear();
    	mAccountRosterHash.clear();
    }
    
    public synchronized void resetRosterCache ( final Context context ) {
    	mRosterHash.clear();
    	mAccountRosterHash.clear();
    	// The reload runs on a new thread. Because readLocalRosterDB is synchronized on this
    	// manager, it can only start after this method returns and releases the lock, and until it
    	// finishes, lookups see empty caches.
    	new Thread(new Runnable() {
			@Override
			public void run() {
				RosterManager.this.readLocalRosterDB(context);
			}
		}).start();
    }
}
