/*
 * Keeps the signed-in account's local chat rooms in step with the chat server. Group create,
 * member-list, add-member, exit and room-sync requests are sent as IQ packets inside
 * MessengerLoadTask bodies. Most of them register a PacketCollector for the packet's ID, wait up
 * to 5000 ms for the reply and report failure through loadFail. Replies are written through the
 * ContentResolver to the room, participant and message tables, often as ContentProviderOperation
 * batches applied under ProviderManager.providerAuthority. Subjects of rooms whose subject type is
 * Participant are rebuilt from member lists. The shared instance also holds the open
 * conversation's id and state and the listeners for group changes and unwatched messages.
 */
package com.fenvozo.messenger.manager;

import android.content.AsyncQueryHandler;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.view.ViewGroup;

import com.fenvozo.messenger.Define;
import com.fenvozo.messenger.database.ProviderManager;
import com.fenvozo.messenger.listener.GroupChangeListener;
import com.fenvozo.messenger.listener.RoomMessageListener;
import com.fenvozo.messenger.listener.WorkResultListener;
import com.fenvozo.messenger.loader.MessengerLoadTask;
import com.fenvozo.messenger.model.MegaMessage;
import com.fenvozo.messenger.model.RoomModel;
import com.fenvozo.messenger.model.RosterModel;
import com.fenvozo.messenger.sdk.MessengerSDK;
import com.fenvozo.messenger.state.MessageType;
import com.fenvozo.messenger.state.RoomState;
import com.fenvozo.messenger.state.RoomSubjectType;
import com.fenvozo.messenger.state.RoomType;
import com.fenvozo.messenger.util.Logger;
import com.fenvozo.messenger.util.P;
import com.fenvozo.messenger.xmpp.iq.MegaGroupPacket;
import com.fenvozo.messenger.xmpp.iq.MegaGroupSearchMessagePacket;
import com.fenvozo.messenger.xmpp.iq.MegaRoomSearchPacket;
import com.fenvozo.messenger.xmpp.iq.MegaSingleSearchMessagePacket;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Callers reach this class through getInstance, so the listener and current-conversation fields
 * below are shared by every caller of that instance.
 */
public class RoomManager
{	
	private static final String TAG = "RoomManager";
	/**
	 * Shared instance, created by the first getInstance call and returned by every later one.
	 */
	private static RoomManager roomManager;
	/**
	 * Set by inGroupRoom and cleared by leaveGroupRoom. inGroupRoomMember and outGorupRoomMember
	 * forward member changes only while it is set.
	 */
	private GroupChangeListener groupChangeListenr;
	/**
	 * Used by unReadCount to count commas. convertUnreadUserList writes exactly one comma after
	 * each member number.
	 */
	private Pattern unReadPattern = Pattern.compile(",");
	
	/**
	 * Target of notiUnwatchedMessage. While it is null, unwatched messages are not passed on.
	 */
	private RoomMessageListener roomMessageListener;
	
	/**
	 * Room id of the open conversation. setCurrentConversationState resets it to null on Close.
	 */
	private String mCurrentConversationRoomId;
	private RoomState mCurrentRoomState;
	
	/**
	 * Creates the instance on the first call and returns that same object on every call after it.
	 */
	public static RoomManager getInstance(){
		if(roomManager == null){
			roomManager = new RoomManager();
		}
		return roomManager;
	}
	
	/**
	 * Asks the server to create a group room with inviteRosters and passes the assigned room id to
	 * groupListener. onTask returns null when the reply is missing, is not a RESULT or has no room
	 * id.
	 */
	public void reqCreateGroupRoom(Context context, final ArrayList<RosterModel> inviteRosters,
								   WorkResultListener<String> groupListener, ViewGroup rootViewGroup){
		new MessengerLoadTask<String>(context, true, groupListener, true, rootViewGroup){

			@Override
			public String onTask() {
				// A SET packet that carries roster models but no room id is the create request.
				// The RESULT reply carries the room id the server assigned.
				MegaGroupPacket megaPacket = new MegaGroupPacket();
				megaPacket.setType(IQ.Type.SET);
				megaPacket.setRosterModels(inviteRosters);
				// setting filter
				PacketFilter filter = new AndFilter(new PacketIDFilter(megaPacket.getPacketID()));
				// The collector comes from the same ConnectionManager that sends the packet, so it
				// sees the replies on that connection.
				PacketCollector collector = ConnectionManager.getInstance(getContext())
											.createPacketCollector(filter);
				// send megaPakcet
				ConnectionManager.getInstance(getContext()).sendPacket(megaPacket, false);
				try {
					// nextResult blocks for at most 5000 ms and returns null when nothing matched
					// in that time. A matching reply of another packet class fails the cast and
					// ends in the catch block.
					MegaGroupPacket megaResponsePacket = (MegaGroupPacket)
														 collector.nextResult(5000L);
					// stop listening
					collector.cancel();
		            // checked
					if(megaResponsePacket != null){
						// Only a RESULT counts as success. ERROR and every other type are reported
						// through loadFail with separate codes.
						if(megaResponsePacket.getType() == IQ.Type.RESULT){
							//susccess	
							String roomId = megaResponsePacket.getRoomId();
							// When P.isNull(roomId) is true, a RESULT reply falls through to the
							// final return null without calling loadFail.
							if(!P.isNull(roomId)){
								return roomId;		
							}
							
						} else if(megaResponsePacket.getType() == IQ.Type.ERROR){
							// The same three failure codes and messages are used by every request
							// method in this class that waits for a reply.
							loadFail(860015, "500 internal server error");
						} else {
							// failed
							loadFail(860016, "result is not successful");
						}
					} else {
						// packet timeout
						loadFail(860014, "error, packet timeout");
					}
				} catch (Exception e) {
					// Every exception raised while waiting, casting or reading the reply is
					// reported with this single code and message, whatever its real cause.
					loadFail(860001, "Not found packetID");
					e.printStackTrace();
				}
				
				// Reached on every failure path and on a RESULT without a room id.
				return null;
			}
			
		}.execute();
	}
	
	/**
	 * Fetches the member list of roomId, replaces the stored participants with it and returns it
	 * to groupListener. syncParticipatedRoom calls this with a null listener, no progress display
	 * and no root view.
	 */
	public void reqGroupRoomMemberList(Context context, final String roomId, 
			WorkResultListener<List<RosterModel>> groupListener,
			boolean showProgress, ViewGroup rootViewGroup){
		// Logs the call, as the sync flow may start several of these requests in a row.
		Logger.i(TAG, "reqGroupRoomMemberList()");
		new MessengerLoadTask<List<RosterModel>>(context, true, groupListener, showProgress, rootViewGroup){
			@Override
			public List<RosterModel> onTask() {
				MegaGroupPacket megaPacket = new MegaGroupPacket();
				// GET with a room id is the member-list query, as opposed to the SET create
				// request above, which has no room id.
				megaPacket.setType(IQ.Type.GET);
				megaPacket.setRoomId(roomId);
				// setting filter
				PacketFilter filter = new AndFilter(new PacketIDFilter(megaPacket.getPacketID()));
				PacketCollector collector = ConnectionManager.getInstance(getContext())
											.createPacketCollector(filter);
				// send megaPakcet
				ConnectionManager.getInstance(getContext()).sendPacket(megaPacket, false);
				try {
					MegaGroupPacket megaResponsePacket = (MegaGroupPacket)
														 collector.nextResult(5000L);
					// stop listening
					collector.cancel();
		            // checked
					if(megaResponsePacket != null){
						// The member list is read from the RESULT reply itself. A RESULT with no
						// roster models falls through to return null without calling loadFail.
						if(megaResponsePacket.getType() == IQ.Type.RESULT){
							//susccess	
							if(megaResponsePacket.getRosterModels() != null){
								final List<RosterModel> rosterModels = megaResponsePacket.getRosterModels();
								// hasUnknownUser is true as soon as one member is missing from
								// the roster. Only the first member's number is then searched. The
								// subject is rebuilt from the same list once that search answers.
								if(hasUnknownUser(rosterModels)){
									//request serach all member
									RosterManager.getInstance().searchMember(getContext(), rosterModels.get(0).getMemberNo(), 
											new WorkResultListener<RosterModel>(){

												// Runs when the search answers. The subject is
												// rebuilt from the original rosterModels list
												// captured above, not from the RosterModel passed in
												// as result.
												@Override
												public void onResult(RosterModel result) {
													//Rebuild the room subject with the searched members
													updateParticipantSubject(getContext(), roomId, rosterModels);
												}

												// When the search fails, the subject stays as
												// updateRoomParticipatedMember wrote it below.
												@Override
												public void onFail(int errorCode, String errorMsg) {
												}
										
									}, false, null);
								}	
								// Called right after the search is started, without waiting for
								// it. The participant rows and the subject are written from the
								// reply exactly as received.
								updateRoomParticipatedMember(getContext(), roomId, megaResponsePacket.getRosterModels());
								// The same list that was stored is returned, so the listener sees
								// what is now in the participant table.
								return  megaResponsePacket.getRosterModels();
							}
						} else if(megaResponsePacket.getType() == IQ.Type.ERROR){
							loadFail(860015, "500 internal server error");
						} else {
							// failed
							loadFail(860016, "result is not successful");
						}
					} else {
						// packet timeout
						loadFail(860014, "error, packet timeout");
					}
				} catch (Exception e) {
					// Covers exceptions from the wait, the cast, the search call and the database
					// writes above, all under one code.
					loadFail(860001, "Not found packetID");
					e.printStackTrace();
				}
				
				return null;
			}
			
		}.execute();
	}
	
	/**
	 * Returns true at the first member number that RosterManager has no model for and stops
	 * scanning there. An empty list returns false.
	 */
	public boolean hasUnknownUser(List<RosterModel> rosterModels){
		boolean hasUnknown = false;
		// Each member costs one RosterManager lookup, so a long list of known members is scanned
		// in full.
		for(RosterModel rosterModel : rosterModels){
			if(RosterManager.getInstance().getRosterModel(rosterModel.getMemberNo()) == null){
				hasUnknown = true;
				break;
			}	
		}
		return hasUnknown;
	}
	
	/**
	 * update ParticipantedMember 
	 * @param context
	 * @param roomId
	 * @param rosterList
	 * @param isAdd
	 */
	public synchronized void updateSystemParticipatedMember(Context context, String roomId, ArrayList<RosterModel> rosterList, boolean isAdd){
		// Applies a join (isAdd true) or a leave (isAdd false) of rosterList to the stored
		// participants of roomId. It then recounts the participants and either rebuilds the
		// subject from them or adjusts the stored count.
		Logger.e(TAG, "updateSystemParticipatedMember");
		ContentResolver contentResolver = context.getContentResolver();
		
		String selection = "participant_room_id" + 
		"=?";
		// This selection and its argument are shared by the existence check and the recount below,
		// so both look at the same rows.
		String[] selectionArgs = new String[]{roomId};
	
		// Leave: one DELETE removes every row of this room whose member number equals any leaving
		// member's number.
		if(!isAdd){
			//Remove the leaving members
			StringBuilder queryBuilder = new StringBuilder();
			ArrayList<String> queryArgs = new ArrayList<String>();
			queryArgs.add(roomId);
			int rosterListSize = rosterList.size();
			// Joins one placeholder per member with " or ". For example, two leaving members 11
			// and 12 give the args {roomId, 11, 12} for "participant_room_id=? AND
			// (participant_member_no=? or participant_member_no=?)".
			for(int i = 0; i < rosterListSize; i++){
				if(i != 0){
					queryBuilder.append(" or ");
				}
				queryBuilder.append("participant_member_no");
				queryBuilder.append("=?");
				queryArgs.add(rosterList.get(i).getMemberNo());
			}
			
			// The parentheses keep the OR list under the room condition. Without them, a member
			// row in any room could match.
			String query = "participant_room_id" + 
						"=?" + " AND (" + queryBuilder.toString() + ")";
			contentResolver.delete(ProviderManager.getInstance(context).getParticipantUri(), query,
					queryArgs.toArray(new String[queryArgs.size()]));
			
		} else {
			//Check database exist
			Cursor hasParticipantCursor = contentResolver.query(ProviderManager.getInstance(context).getParticipantUri(), 
					null, selection, selectionArgs, null);
			// Join: members are upserted only when the room already has at least one participant
			// row. For a room with none, nothing is written here, and the count path further down
			// adds rosterList's size to the stored count instead.
			if(hasParticipantCursor != null){
				if(hasParticipantCursor.getCount() > 0){		
					hasParticipantCursor.close();
					for(RosterModel roster : rosterList){
						ContentValues contentValues = new ContentValues();
						contentValues.put("participant_room_id", roomId);
						contentValues.put("participant_member_no", roster.getMemberNo());
						// Tries an update keyed by room and member first. Zero affected rows means
						// the member is not stored yet, so the same values are inserted.
						int updateRow = contentResolver.update(ProviderManager.getInstance(context).getParticipantUri(), 
								contentValues,  "participant_room_id" + "=?" +
								" AND " + "participant_member_no" + "=?", new String[]{roomId, roster.getMemberNo()});
						if(updateRow == 0){
							contentResolver.insert(ProviderManager.getInstance(context).getParticipantUri(), 
									contentValues);
						}
					}			
				}
				if(hasParticipantCursor != null){
					hasParticipantCursor.close();
				}
			}
		}
		
		// check whether participants are exist
		Cursor cursor = contentResolver.query(ProviderManager.getInstance(context).getParticipantUri(), 
				null, selection, selectionArgs, null);
		
		// Recount after the change. It decides whether the count comes from the participant rows
		// or from the room row's stored value.
		if(cursor != null){
			Logger.e(TAG, "stay Member count : " + cursor.getCount());
			// With participant rows present, the count is the row count, and the subject is
			// rebuilt from those members that RosterManager knows.
			if(cursor.getCount() > 0){
				//participants exist
				List<RosterModel> stayMemberList = new ArrayList<RosterModel>();
				//Update current Participanted count
				updateRoomParticipatedCount(context, roomId, cursor.getCount());
				cursor.moveToFirst();
				do{
					String memberNo = cursor.getString(cursor.getColumnIndexOrThrow("participant_member_no"));
					RosterModel rosterModel = RosterManager.getInstance().getRosterModel(memberNo);
					// A member unknown to RosterManager gets a RosterModel built in the else
					// branch, but that model is not added to stayMemberList, so it does not appear
					// in the rebuilt subject.
					if(rosterModel != null){
						stayMemberList.add(rosterModel);
					} else {
						//unknown user
						rosterModel = new RosterModel();
						rosterModel.setMemberNo(memberNo);
					}
				}while(cursor.moveToNext());
				//build room subject
				updateParticipantSubject(context, roomId, stayMemberList);
			} else {
				// No participant rows are left. The room row's thread_participant_count is
				// adjusted by the size of rosterList instead of being recounted.
				Cursor roomCursor =  contentResolver.query(ProviderManager.getInstance(context).getChatRoomUri(), 
						null, "room_id" + "=?", new String[]{roomId}, null);
				
				if(roomCursor != null){
					if(roomCursor.getCount() > 0){
						//currunt thread room
						roomCursor.moveToFirst();
						int count = roomCursor.getInt(roomCursor.getColumnIndexOrThrow(
								"thread_participant_count"));

						// For example, a stored 5 with 2 joining gives 7, and with 2 leaving gives
						// 3. A stored 1 with 3 leaving would give -2, which is clamped to 0.
						if(isAdd){
							count += rosterList.size();
						} else {
							count -= rosterList.size();
							if(count < 0){
								count = 0;
							}
						}

						if(roomCursor != null){
							roomCursor.close();
						}
						
						// Only written when the room row exists. Without a room row, nothing is
						// stored.
						updateRoomParticipatedCount(context, roomId, count);
					}
					
					if(roomCursor != null){
						roomCursor.close();
					}
				}	
			}
			// Closed on both branches once the recount has been used.
			cursor.close();
		}
	}
	
	/**
	 * remove Room participated member
	 * @param context
	 * @param roomId
	 * @param operations
	 */
	public void removeRoomParticipatedMemberAppendBuilder(Context context, String roomId,
			ArrayList<ContentProviderOperation> operations){
		// Appends, without applying, a delete of every participant row of roomId. The caller
		// applies the batch, as reqExitGroupRoom does.
		ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(ProviderManager.getInstance(context).getParticipantUri());
		builder.withSelection("participant_room_id" + "=?", new String[]{roomId});
		operations.add(builder.build());
	}
	
	/**
	 * update Room participated member
	 * @param context
	 * @param roomId
	 * @param rosterModels
	 */
	public synchronized void updateRoomParticipatedMember(Context context, String roomId, List<RosterModel> rosterModels){
		// Makes the stored participants of roomId match rosterModels in one batch: listed members
		// already stored are updated, unlisted stored members are deleted and new ones are
		// inserted. The subject is then rebuilt from the list.
		Logger.i(TAG, "updateRoomParticipatedMember()");
	     ContentResolver contentResolver = context.getContentResolver();

	     Cursor cursor = contentResolver.query(ProviderManager.getInstance(context).getParticipantUri(), 
	    		 null, "participant_room_id" + "=?", new String[]{roomId}, null);
	    
	     // Stays null when the room has no stored participants, so every listed member becomes an
	     // insert and nothing is deleted.
	     HashSet<String> participantMembers = null;
	     if(cursor != null){
	    	if(cursor.getCount() > 0){
	    	    participantMembers = new HashSet<String>();
	    	    //Store current exist member
	    	    cursor.moveToFirst();
	    	    do{
	    	    	String participantmember = cursor.getString(cursor.getColumnIndexOrThrow("participant_member_no"));
	    	    	participantMembers.add(participantmember);
	    	    }while(cursor.moveToNext());
	    	}
	    	cursor.close();
	     }
	     
	     //build batch operations
	     ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
	     // One ContentValues object is reused for every member and cleared at the start of each
	     // pass, so no values carry over from the previous member.
	     ContentValues contentValues = new ContentValues();
	     for(RosterModel rosterModel : rosterModels){
	    	 contentValues.clear();
	    	 contentValues.put("participant_room_id", roomId);
	    	 contentValues.put("participant_member_no", rosterModel.getMemberNo());
	    	 
	    	 if(participantMembers != null && participantMembers.contains(rosterModel.getMemberNo())){
	    		 //Modify information
	    		 ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(ProviderManager.getInstance(context).getParticipantUri());
	             builder.withValues(contentValues);
	             builder.withSelection("participant_room_id = ? AND participant_member_no = ?",
	            		               new String[]{roomId, rosterModel.getMemberNo()});
	             operations.add(builder.build());
	             // Removing each matched member leaves in the set only the stored members the
	             // server list no longer has. For example, stored {A,B,C} and list {B,D} give an
	             // update for B, an insert for D and deletes for A and C.
	             participantMembers.remove(rosterModel.getMemberNo());
	    	 } else {
	    		 //New user
	    		 ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ProviderManager.getInstance(context).getParticipantUri());
	    		 builder.withValues(contentValues);
	    		 operations.add(builder.build());
	    	 }
	    	 
	     }
	     
	     // Every member still in the set gets a delete keyed by both room and member, so other
	     // rooms' rows for the same member remain.
	     if(participantMembers != null && participantMembers.size() > 0){
	    	 //exit user
	    	 ArrayList<String> outMember = new ArrayList<String>(participantMembers);
	    	 for(String removeMemberNo : outMember){
	    		 ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(ProviderManager.getInstance(context).getParticipantUri());
	    		 builder.withSelection("participant_room_id = ? AND participant_member_no = ?",
	    		                    new String[]{roomId, removeMemberNo});
	    		 operations.add(builder.build());
	    	 }
	     }
	     
	     try{
	    	if(!operations.isEmpty()){
	    		 // Applied as one batch under the provider authority. An exception is only
	    		 // printed, and the subject rebuild below still runs.
	    		 contentResolver.applyBatch(ProviderManager.providerAuthority, operations);
	    	 }
	     } catch(Exception e){
	    	 e.printStackTrace();
	     } 
	     
	     // Runs even when the batch was empty or failed. Only rooms whose subject type is
	     // Participant are changed.
	     updateParticipantSubject(context, roomId, rosterModels);
	}
	
	/**
	 * Tells the server the account leaves roomId and deletes the room locally without waiting for
	 * a reply. onTask returns roomId whether or not the local delete succeeds.
	 */
	public void reqExitGroupRoom(Context context, final String roomId, WorkResultListener<String> groupListener){
		new MessengerLoadTask<String>(context, true, groupListener){

			@Override
			public String onTask() {
				MegaGroupPacket megaPacket = new MegaGroupPacket();
				megaPacket.setType(IQ.Type.SET);
				// MODE_DEL with a room id is the leave request. No collector is created, so the
				// server's answer is not checked.
				megaPacket.setMode(MegaGroupPacket.MODE_DEL);
				megaPacket.setRoomId(roomId);
				ConnectionManager.getInstance(getContext()).sendPacket(megaPacket, false);
				
				
				// Participant deletes are queued first. deleteRoomAppendBuilder then removes the
				// room's image and voice files at once and queues the message and room deletes, so
				// the files are gone even if the batch fails.
				ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
				//인자로 받은 roomId에 속한 참가자 목록 삭제
				removeRoomParticipatedMemberAppendBuilder(getContext(), roomId, operations);
				//방에 속한 메시지와 방 정보를 삭제
				RoomManager.deleteRoomAppendBuilder(getContext(), roomId, operations);
				
				try{
			    	if(!operations.isEmpty()){
			    		 getContext().getContentResolver().applyBatch(ProviderManager.providerAuthority, operations);
			    	 }
			     } catch(Exception e){
			    	 // A failed batch is only logged. The room may then stay partly stored while
			    	 // the listener still gets roomId.
			    	 Logger.e(TAG, "reqExitGroupRoom Delete Error...");
			     } 
				
				// The same id that was passed in. The listener can use it to close or remove that
				// room in its view.
				return roomId;
			}

		}.execute();
	}
	
	/**
	 * Asks the server to add addUsers to roomId. On RESULT, an invite notice is stored among the
	 * room's messages. The listener gets true on success and false on every reported failure.
	 */
	public void reqAddGroupRoomMember(Context context, final String roomId, final ArrayList<RosterModel> addUsers, 
									  WorkResultListener<Boolean> megaGroupListener){
		new MessengerLoadTask<Boolean>(context, true, megaGroupListener){

			@Override
			public Boolean onTask() {
				MegaGroupPacket megaPacket = new MegaGroupPacket();
				megaPacket.setType(IQ.Type.SET);
				// MODE_ADD with a room id and roster models is the add-member request, matched to
				// its reply by packet ID like the others.
				megaPacket.setMode(MegaGroupPacket.MODE_ADD);
				megaPacket.setRoomId(roomId);
				megaPacket.setRosterModels(addUsers);
				
				PacketFilter filter = new AndFilter(new PacketIDFilter(megaPacket.getPacketID()));
				PacketCollector collector = ConnectionManager.getInstance(getContext()).createPacketCollector(filter);
				ConnectionManager.getInstance(getContext()).sendPacket(megaPacket, false);
				
				// There is no try block here, unlike the other requests. An exception thrown while
				// waiting leaves onTask instead of reaching loadFail here.
				IQ megaResponsePacket =  (IQ)collector.nextResult(5000L);
				collector.cancel();
				
				if(megaResponsePacket != null){
					if(megaResponsePacket.getType() == IQ.Type.RESULT){
						
						// A local InviteMsg is built as if the room had sent it to this account:
						// from roomId@CHAT_SERVER_HOST, stamped with the messenger time, with the
						// joined member names as its invite text.
						MegaMessage megaMessage =  new MegaMessage();
						Message message = new Message();
						message.setTo(MessengerSDK.getInstance().getAccountModel(getContext()).getMemberNoAddress());
						message.setFrom(roomId + "@" + Define.CHAT_SERVER_HOST);
						megaMessage.setMessage(message);
						megaMessage.setTimeStamp(ConnectionManager.getInstance(getContext()).getMessengerTime());
						megaMessage.setMessageType(MessageType.InviteMsg);	
						megaMessage.setInviteMsg(makeParticipantSubject(getContext(), addUsers));
						// Stored through MessageManager like a received group message, so it
						// appears in the room's message list.
						MessageManager.insertReceivedMultiMessage(getContext(), megaMessage);
						
						return true;//success
					} else if(megaResponsePacket.getType() == IQ.Type.ERROR){
						loadFail(860015, "500 internal server error");
					} else {
						loadFail(860016, "result is not successful");
					}
				} else {
					// A reply that does not arrive within 5000 ms is reported here, and onTask
					// then returns false.
					loadFail(860014, "error, packet timeout");
				}
				return false;
			}
			
		}.execute();
	}
	
	/**
	 * Reconciles the account's stored group rooms with the server's list. Rooms both sides know
	 * get the server's participant count, and rooms only the server lists are inserted with their
	 * members and latest messages requested. Rooms the server no longer lists are deleted along
	 * with their files, participants and messages.
	 */
	public void syncParticipatedRoom(Context context, WorkResultListener<Boolean> workResultListener){
		Logger.i(TAG, "syncParticipatedRoom()");
		new MessengerLoadTask<Boolean>(context, true, workResultListener){

			@Override
			public Boolean onTask() {
				
			    MegaRoomSearchPacket megaRoomSearchPacket = new MegaRoomSearchPacket();
				// A GET room-search packet with no further fields asks for every room the account
				// takes part in.
				megaRoomSearchPacket.setType(IQ.Type.GET);	
				
				PacketFilter filter = new AndFilter(new PacketIDFilter(megaRoomSearchPacket.getPacketID()));
				PacketCollector collector = ConnectionManager.getInstance(getContext()).createPacketCollector(filter);
				ConnectionManager.getInstance(getContext()).sendPacket(megaRoomSearchPacket, false);
				try {
					// A reply of another packet class fails this cast and ends in the catch block,
					// which only logs.
					MegaRoomSearchPacket megaResponsePacket = (MegaRoomSearchPacket) collector.nextResult(5000L);
					collector.cancel();
					if(megaResponsePacket != null){
						//responsePacket checking
						if(megaResponsePacket.getType() == IQ.Type.RESULT){
							//response success
							//check value
							int roomListCount = megaResponsePacket.getRoomModels().size();
							// An empty server list returns true before any stored room is read, so
							// local group rooms are kept in that case.
							if(roomListCount == 0){
								//참여 하고 있는 방이 한개도 없음
								return true;
							} else {
								//서버로 부터 받아놓은 방 목록을 DB 업데이트	
								ContentResolver contentResolver = getContext().getContentResolver();
								//Get AllThread
								Cursor roomCursor = contentResolver.query(ProviderManager.getInstance(getContext()).getChatRoomUri(), 
										null, "thread_type" + 
										"=" + RoomType.Multi.getNumber() + " AND " + "account" + 
										"=?", new String[]{MessengerSDK.getInstance().getAccountModel(getContext()).getMemberNo()}, null);
								// Ids of this account's stored group rooms. Each id the server
								// also lists is removed from the set, so whatever remains
								// afterwards is only the rooms the server dropped.
								HashSet<String> roomHashSet = null;
								if(roomCursor != null){
									Logger.i(TAG, "sync room count : " + roomCursor.getCount());
									if(roomCursor.getCount() > 0){
										roomHashSet = new HashSet<String>();
										roomCursor.moveToFirst();
										do{
											roomHashSet.add(roomCursor.getString(roomCursor.getColumnIndexOrThrow("room_id")));
										}while(roomCursor.moveToNext());
									}
									roomCursor.close();
								}
								
								ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
								for(RoomModel roomModel : megaResponsePacket.getRoomModels()){
									// For example, stored {r1,r2} and server {r2,r3}: r2 gets a
									// count update, r3 gets a queued insert with r3 itself as
									// subject, and r1 is deleted below. The member-list and
									// message requests for r3 are started here, before the batch
									// that inserts its room row is applied.
									if(roomHashSet != null && roomHashSet.contains(roomModel.getRoomId())){
										//Exist room in the database
										operations.add(updateRoomParticipatedCountBuild(getContext(), roomModel.getRoomId(), roomModel.getParticipantCount()));
										// Removing the id marks the room as present on the server,
										// so it is not deleted in the cleanup below.
										roomHashSet.remove(roomModel.getRoomId());
									} else {
										//not exist room
										operations.add(insertDatabaseGroupRoomBuilder(getContext(), roomModel.getRoomId(), roomModel.getRoomId(), roomModel.getParticipantCount()));
										//get group room member
										reqGroupRoomMemberList(getContext(), roomModel.getRoomId(), null, false, null);
										//get message
										reqSearchGroupRoomMessage(getContext(), roomModel.getRoomId());
									}
								}
								
								// Left only with rooms the server did not list. Each of them gets
								// three queued deletes.
								if(roomHashSet != null && roomHashSet.size() > 0){
									// not exist room in the server
									//서버 목록에 없는 방은 첨부 파일, 참여자, 메시지, 방 정보를 모두 삭제
									ArrayList<String> deleteRoom = new ArrayList<String>(roomHashSet);
									// Attachment files are deleted at once for each dropped room.
									// The participant, message and room deletes are only queued
									// and run with the rest of the batch.
									for(String removeRoomId : deleteRoom){
										//file delete
										RoomManager.deleteAttachFile(getContext(), removeRoomId);
										//participant delete
										ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(ProviderManager.getInstance(getContext()).getParticipantUri());
										builder.withSelection("participant_room_id = ?", new String[]{removeRoomId});
										operations.add(builder.build());
										//chat message delete
										builder = ContentProviderOperation.newDelete(ProviderManager.getInstance(getContext()).getChatMessageUri());
										// The room's messages are matched by its id in either
										// msg_from or msg_to, limited to this account.
										builder.withSelection("( account = ? ) AND ( msg_from = ? OR msg_to = ? )",
												new String[]{MessengerSDK.getInstance().getAccountModel(getContext()).getMemberNo(), removeRoomId, removeRoomId});
										operations.add(builder.build());
							            //chat room delete
										builder = ContentProviderOperation.newDelete(ProviderManager.getInstance(getContext()).getChatRoomUri());
										builder.withSelection("account = ? AND room_id = ?", 
												new String[]{MessengerSDK.getInstance().getAccountModel(getContext()).getMemberNo(), removeRoomId});
										operations.add(builder.build());
									}
								}
								
								// One batch holds the count updates, the inserts and all deletes.
								// An exception is printed and the method carries on.
								try{
								    	if(!operations.isEmpty()){
								    		 contentResolver.applyBatch(ProviderManager.providerAuthority, operations);
								    	 }
								     } catch(Exception e){
								    	 e.printStackTrace();
								     } 
								}
							// After a non-empty list has been processed, the task result is null
							// rather than true.
							return null;
						} else if(megaResponsePacket.getType() == IQ.Type.ERROR){
							loadFail(860015, "500 internal server error");
						} else {
							loadFail(860016, "result is not successful");
						}
						
					} else {
						// packet timeout
						loadFail(860014, "error, packet timeout");
						// A timeout calls loadFail and still returns true.
						return true;
					}
				} catch (Exception e) {
					// Exceptions from the wait, the cast or the queries are logged here, and the
					// task result is null.
					Logger.e(TAG, "syncParticipatedRoom() - exception");
					e.printStackTrace();
				}
				
				return null;
			}
			
		}.execute();
	}
	
	/**
	 * delete all roomInfo about receive
	 * @param context
	 * @param roomId
	 * @param operations
	 */
	public static void deleteRoomAppendBuilder(Context context, String roomId,
			ArrayList<ContentProviderOperation> operations){
		//delete attach file
		RoomManager.deleteAttachFile(context, roomId);
		// Deletes the room's image and voice files at once, then queues deletes of this account's
		// messages and room row. Participant rows are not touched here, so callers queue those
		// separately.
		String memberNo = MessengerSDK.getInstance().getAccountModel(context).getMemberNo();
		//Currnent session all chat message
		ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(ProviderManager.getInstance(context).getChatMessageUri());
		// Messages in either direction of the room are covered by matching the room id against
		// both msg_from and msg_to.
		builder.withSelection("( account=? ) AND ( msg_from=? OR msg_to=? )", new String[]{memberNo, roomId, roomId});
		operations.add(builder.build());
		//current session chat room
		builder = ContentProviderOperation.newDelete(ProviderManager.getInstance(context).getChatRoomUri());
		builder.withSelection("account=? AND room_id=?", new String[] { memberNo, roomId });
		operations.add(builder.build());
	}
	
	/**
	 * Delete voice & image File
	 * @param context
	 * @param roomId
	 */
	public static synchronized void deleteAttachFile(Context context, String roomId){
		// Finds this account's image and voice messages in roomId and deletes each referenced file
		// from the image or voice folder in Define.
		ContentResolver contentResolver = context.getContentResolver();
		// Matches messages sent from or to the room whose type number is voice or image, so other
		// attachment types keep their files.
		String where =  "account" + "=? AND " +
					    "(" + "msg_from" + "=? or " + "msg_to" + " = ?) " +
					    "AND " + "msg_message_type" + " IN (" + MessageType.voice.getNumber() + ", " + 
					                                             MessageType.image.getNumber() + ")";
		String[] whereArgs = new String[]{MessengerSDK.getInstance().getAccountModel(context).getMemberNo(), roomId, roomId};
		Cursor cursor = contentResolver.query(ProviderManager.getInstance(context).getChatMessageUri(), 
				null, where, whereArgs, null);
		if(cursor != null){
			if(cursor.getCount() > 0){
				cursor.moveToFirst();
				File file = null;
				do{
					String fileName = cursor.getString(cursor.getColumnIndexOrThrow("msg_attach"));
					// The stored type number is mapped back through MessageType.get to choose the
					// folder.
					MessageType type = MessageType.get(cursor.getInt(cursor.getColumnIndexOrThrow("msg_message_type")));
					
					// The query returns only voice and image rows, so every row goes to one of the
					// two folders.
					switch(type){
					case image:
						file = new File(Define.MEGA_IMAGE_PATH + "/" + fileName);
						break;
					case voice:
						file = new File(Define.MEGA_VOICE_PATH + "/" + fileName);
						break;
					default:
						break;
					}		
					// A file already missing from disk is skipped without error. The result of
					// delete is not checked.
					if(file != null){
						if(file.exists()){
							file.delete();
						}
					}
				}while(cursor.moveToNext());
			}
			cursor.close();
		}
	}
	
	/**
	 * update Room participated count
	 * @param context
	 * @param roomId
	 * @param count
	 */
	public synchronized void updateRoomParticipatedCount(Context context, String roomId, int count){
		// Writes count into this account's room row for roomId at once. When no row matches,
		// nothing is created.
		ContentResolver contentResolver = context.getContentResolver();
	    ContentValues contentValues = new ContentValues();
	    contentValues.put("thread_participant_count", count);
	    contentResolver.update(ProviderManager.getInstance(context).getChatRoomUri(), contentValues, 
	   		 "account" + "=?" +  " AND " + 
	    	"room_id" + "=?", new String[]{MessengerSDK.getInstance().getAccountModel(context).getMemberNo(), roomId});
	}
	
	/**
	 * update Room participated build
	 * @param context
	 * @param roomId
	 * @param count
	 * @return
	 */
	public ContentProviderOperation updateRoomParticipatedCountBuild(Context context, String roomId, int count){
		// The same update as updateRoomParticipatedCount, but built as an operation for a batch
		// instead of being run at once.
		ContentValues contentValues = new ContentValues();
		contentValues.put("thread_participant_count", count);
		ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(ProviderManager.getInstance(context).getChatRoomUri());
		builder.withValues(contentValues);
		builder.withSelection("account = ? AND room_id = ?", 
				new String[]{MessengerSDK.getInstance().getAccountModel(context).getMemberNo(), roomId});
		return builder.build();
	}
	
	/**
	 * modify room subject
	 * @param context
	 * @param roomId
	 * @param subject
	 * @return
	 */
	public synchronized boolean updateModifyRoomSubject(Context context, String roomId, String subject){
		// Stores a user-chosen subject and marks its type Modify, so updateParticipantSubject no
		// longer overwrites it from member lists. Returns false when no room row matched.
		ContentResolver contentResolver = context.getContentResolver();
	    ContentValues contentValues = new ContentValues();
	    contentValues.put("thread_subject", subject);
	    contentValues.put("thread_subject_type", RoomSubjectType.Modify.getNumber());
	   int result = contentResolver.update(ProviderManager.getInstance(context).getChatRoomUri(), contentValues, 
    		 "account" + "=?" +  " AND " + 
    		 "room_id" + "=?", new String[]{MessengerSDK.getInstance().getAccountModel(context).getMemberNo(), roomId});
	   
	   // update returns the number of changed rows, so any positive count means the room exists.
	   if(result == 0){
		   return false;
	   } else {
		   return true;
	   }
	}
	
	/**
	 * modify room subject Handler's
	 * @param context
	 * @param roomId
	 * @param subject
	 * @param token
	 * @param handler
	 */
	public void updateRoomSubjectHandler(Context context, String roomId, String subject, int token, AsyncQueryHandler handler){
		// The same change as updateModifyRoomSubject, queued through handler. The row count
		// arrives in the handler's onUpdateComplete callback together with token.
		ContentValues contentValues = new ContentValues();
		contentValues.put("thread_subject", subject);
		contentValues.put("thread_subject_type", RoomSubjectType.Modify.getNumber());
		handler.startUpdate(token, null, ProviderManager.getInstance(context).getChatRoomUri(), contentValues, 
				"account=? AND room_id=?", 
				new String[]{MessengerSDK.getInstance().getAccountModel(context).getMemberNo(), roomId});
	}
	
	/**
	 * making single thread (not last message)
	 * @param context
	 * @param memberNo
	 * @param subject
	 */
	public synchronized void insertEmptySingleThread(Context context, String memberNo, String subject){
		// Creates a Single room row keyed by the peer's member number, with the current messenger
		// time and no last message. Subject type Modify keeps the given subject from member-based
		// rebuilds.
		ContentResolver contentResolver = context.getContentResolver();
		ContentValues contentValues = new ContentValues();
		contentValues.put("account", MessengerSDK.getInstance().getAccountModel(context).getMemberNo());
		contentValues.put("room_id", memberNo);
		contentValues.put("timestamp", ConnectionManager.getInstance(context).getMessengerTime());
		contentValues.put("thread_subject", subject);
		contentValues.put("thread_subject_type", RoomSubjectType.Modify.getNumber());
	    contentValues.put("thread_type", RoomType.Single.getNumber());
		contentResolver.insert(ProviderManager.getInstance(context).getChatRoomUri(), contentValues);
	}
	
	/**
	 * insert SingleThreadQueryHandler's 
	 * @param context
	 * @param memberNo
	 * @param subject
	 * @param token
	 * @param handler
	 */
	public void insertSingleThreadQueryHandler(Context context, String memberNo, String subject, int token, AsyncQueryHandler handler){
		// The same row as insertEmptySingleThread, queued through handler. The inserted row's URI
		// arrives in onInsertComplete together with token.
		ContentValues contentValues = new ContentValues();
		contentValues.put("account", MessengerSDK.getInstance().getAccountModel(context).getMemberNo());
		contentValues.put("room_id", memberNo);
		contentValues.put("timestamp", ConnectionManager.getInstance(context).getMessengerTime());
		contentValues.put("thread_subject", subject);
		contentValues.put("thread_subject_type", RoomSubjectType.Modify.getNumber());
		contentValues.put("thread_type", RoomType.Single.getNumber());
		handler.startInsert(token, null, ProviderManager.getInstance(context).getChatRoomUri(), contentValues);
	}
	
	/**
	 * 변경된 참여자의 현황을 RoomModel과 업데이트 시킨다.
	 * @param context
	 * @param roomId
	 * @param rosterModels
	 */
	public synchronized void updateParticipantSubject(Context context, String roomId, List<RosterModel> rosterModels){
		// Only rooms whose subject type is Participant are rewritten. A Modify subject is kept,
		// and a missing room row changes nothing.
		Logger.i(TAG, "updateParticipantSubject()");
		ContentResolver contentResolver = context.getContentResolver();
		
		//Select Current roomInfo
		Cursor cursor = contentResolver.query(ProviderManager.getInstance(context).getChatRoomUri(), null,
				"account" + "=?" +  " AND " + 
	    	    "room_id" + "=?",  new String[]{MessengerSDK.getInstance().getAccountModel(context).getMemberNo(), roomId}, null);
		if(cursor != null){
			if(cursor.getCount() > 0){
				//Check RoomSubjectType 
				cursor.moveToFirst();
				// The stored type number is mapped back to RoomSubjectType to decide whether the
				// subject may be replaced.
				RoomSubjectType roomSubjectType = RoomSubjectType.get(cursor.getInt(cursor.getColumnIndexOrThrow(
						"thread_subject_type")));
				
				//Participants included in the room title if the type
				if(roomSubjectType == RoomSubjectType.Participant){

					String subject = makeParticipantSubject(context, rosterModels);
					ContentValues contentValues = new ContentValues();
					contentValues.put("thread_subject", subject);
					// The count is set to the list's size, which includes this account when the
					// server list contains it.
					contentValues.put("thread_participant_count", rosterModels.size());
					contentResolver.update(ProviderManager.getInstance(context).getChatRoomUri(), contentValues, 
			  		    "account" + "=?" +  " AND " + 
			  		    "room_id" + "=?", new String[]{MessengerSDK.getInstance().getAccountModel(context).getMemberNo(), roomId});
				}
			}
			cursor.close();
		}
	}
	
	/**
	 * Selects the stored information of a room.
	 * @param context
	 * @param roomId
	 * @return RoomModel room
	 */
	public RoomModel getRoomInfo(Context context, String roomId){
		// Reads the first matching room row of this account into a RoomModel. Returns null when no
		// row matches or the query returns no cursor.
		ContentResolver contentResolver = context.getContentResolver();
		
		//Select Current roomInfo
		Cursor cursor = contentResolver.query(ProviderManager.getInstance(context).getChatRoomUri(), null,
				"account" + "=?" + " AND " + 
		   	    "room_id" + "=?",  new String[]{MessengerSDK.getInstance().getAccountModel(context).getMemberNo(), roomId}, null);
	    if(cursor != null){
	    	if(cursor.getCount() > 0){	
				RoomModel model = new RoomModel();
				cursor.moveToFirst();
				model.setRoomId(cursor.getString(cursor.getColumnIndexOrThrow(
								"room_id")));
				model.setLastMsg(cursor.getString(cursor.getColumnIndexOrThrow(
								"last_msg")));
				model.setSubject(cursor.getString(cursor.getColumnIndexOrThrow(
								"thread_subject")));
			    model.setRoomType(RoomType.get(cursor.getInt(cursor.getColumnIndexOrThrow(
						            "thread_type"))));	
			    model.setRoomBadgeCount(cursor.getInt(cursor.getColumnIndexOrThrow(
			    		                   "badge_count")));
			    model.setSubjectType(RoomSubjectType.get(cursor.getInt(cursor.getColumnIndexOrThrow(
                                       "thread_subject_type"))));
			    model.setParticipantCount(cursor.getInt(cursor.getColumnIndexOrThrow(
                                       "thread_participant_count")));
			    // Group rooms inserted by insertDatabaseGroupRoom keep the -1 stored there until a
			    // later write changes it.
			    model.setLastMsgTimestamp(cursor.getLong(cursor.getColumnIndexOrThrow(
	                                   "timestamp")));
			    // Closed before returning, because the model already holds every value it needs.
			    cursor.close();
			    return model;
			}
	    	cursor.close();
	    }
	    return null;
	}
	
	/**
	 * Requests up to 20 group messages of roomId, using setAfter(false) and the current messenger
	 * time as the reference. Returns at once, because no collector waits for the reply here.
	 */
	public void reqSearchGroupRoomMessage(Context context, final String roomId){
		new MessengerLoadTask<Boolean>(context, false){

			@Override
			public Boolean onTask() {
				
				MegaGroupSearchMessagePacket groupSearchMessagePacket = new MegaGroupSearchMessagePacket();
				groupSearchMessagePacket.setType(IQ.Type.SET);
				groupSearchMessagePacket.setRoomID(roomId);
				groupSearchMessagePacket.setAfter(false);
				groupSearchMessagePacket.setLimit(20);
				groupSearchMessagePacket.setMessageTimestamp(ConnectionManager.getInstance(getContext()).getMessengerTime());
				// Sent with true as the second argument, unlike the waited requests above, which
				// pass false.
				ConnectionManager.getInstance(getContext()).sendPacket(groupSearchMessagePacket, true);
				
				return null;
			}
			
		}.execute();
	}
	
	/**
	 * insert groupRoom to database
	 * @param context
	 * @param roomId
	 * @param subject
	 * @param count
	 * 그룹 채팅방 추가.
	 */
	public synchronized void insertDatabaseGroupRoom(Context context, String roomId, String subject, int count){
		// Inserts a Multi room row with subject type Participant, so later member updates rebuild
		// its subject. last_msg is stored empty and timestamp as -1.
		Logger.i(TAG, "insertDatabaseGroupRoom() : " + roomId  + " / subject : " + subject  + " / count : " + count );
		ContentResolver contentResolver = context.getContentResolver();
		//insert to database
		ContentValues contentValues = new ContentValues();
		contentValues.put("account", MessengerSDK.getInstance().getAccountModel(context).getMemberNo());
		contentValues.put("last_msg", "");
		contentValues.put("room_id", roomId);
		contentValues.put("thread_subject", subject);
		contentValues.put("thread_subject_type", RoomSubjectType.Participant.getNumber());
		contentValues.put("thread_type", RoomType.Multi.getNumber());
		contentValues.put("thread_participant_count", count);
		contentValues.put("timestamp", -1);
		contentResolver.insert(ProviderManager.getInstance(context).getChatRoomUri(), contentValues);
	}
	
	/**
	 * The same row as insertDatabaseGroupRoom, returned as an operation for a batch.
	 * syncParticipatedRoom passes the room id as the subject.
	 */
	public ContentProviderOperation insertDatabaseGroupRoomBuilder(Context context, String roomId, String subject, int count){
		//insert to database
		ContentValues contentValues = new ContentValues();
		contentValues.put("account", MessengerSDK.getInstance().getAccountModel(context).getMemberNo());
		contentValues.put("last_msg", "");
		contentValues.put("room_id", roomId);
		contentValues.put("thread_subject", subject);
		contentValues.put("thread_subject_type", RoomSubjectType.Participant.getNumber());
		contentValues.put("thread_type", RoomType.Multi.getNumber());
		contentValues.put("thread_participant_count", count);
		contentValues.put("timestamp", -1);
		
		ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ProviderManager.getInstance(context).getChatRoomUri());
		builder.withValues(contentValues);
		
		return builder.build();
	}
	
	/**
	 * Invited room information
	 * @param context
	 * @param roomId
	 * @param list
	 */
	public synchronized void invitedGroupRoom(Context context, String roomId, List<RosterModel> list){
		// Inserts the room only when this account has no row for it. The subject is built from
		// list and the count is the list's size, and an existing room is left unchanged.
		Logger.i(TAG, "invitedGroupRoom() : " + roomId  + " / " + list.size());
	    ContentResolver contentResolver = context.getContentResolver();
		// check whether the room is exist or not
		Cursor cursor = contentResolver.query(ProviderManager.getInstance(context).getChatRoomUri(), 
				null, "room_id" + "=?" + " AND " + 
				"account" + "=?",
				new String[]{roomId, MessengerSDK.getInstance().getAccountModel(context).getMemberNo()}, null);
		
		if(cursor != null){
			// The existence check and the insert are two separate steps, and the method is
			// synchronized on this instance.
			if(cursor.getCount() == 0){
				// room is not stored yet
				String subject = makeParticipantSubject(context, list);
				insertDatabaseGroupRoom(context, roomId, subject, list.size());
			}
			cursor.close();
		}
	}
	
	/**
	 * Forwards added members to the listener set by inGroupRoom. Null or empty lists, and calls
	 * made while no listener is set, are ignored.
	 */
	public void inGroupRoomMember(ArrayList<RosterModel> addUserList){
		Logger.i(TAG, "inGroupRoomMember() : " + (addUserList != null ? addUserList.size() : 0));
		if(groupChangeListenr != null){
			if(addUserList != null && addUserList.size() != 0){
				groupChangeListenr.onAddUsers(addUserList);
			}
		}
	}
	
	/**
	 * Same rule as inGroupRoomMember, for members who left.
	 */
	public void outGorupRoomMember(ArrayList<RosterModel> exitUserList){
		Logger.i(TAG, "outGorupRoomMember() : " + (exitUserList != null ? exitUserList.size() : 0));
		if(groupChangeListenr != null){
			if(exitUserList != null && exitUserList.size() != 0){
				groupChangeListenr.onRemoveUsers(exitUserList);
			}
		}
	}
	
	/**
	 * Joins the member numbers of everyone except this account, each followed by a comma. For
	 * example, members {me, 11, 12} give "11,12,", which unReadCount turns into 2.
	 */
	public String convertUnreadUserList(Context context, List<RosterModel> groupMembers){
		StringBuilder unReadUserStringBuilder = new StringBuilder();
		//consider the groupRoom Received count user
		for(RosterModel rosterModel : groupMembers){
			// The account's own member number is read again for each member and compared by
			// equals, so a null member number throws here.
			if(!rosterModel.getMemberNo().equals(MessengerSDK.getInstance().getAccountModel(context).getMemberNo())){
				unReadUserStringBuilder.append(rosterModel.getMemberNo()).append(",");
			}
		}
		 
		return unReadUserStringBuilder.toString();
	}
	
	/**
	 * Counts commas, so for a string built by convertUnreadUserList the result equals the number
	 * of members listed. An empty string gives 0.
	 */
	public int unReadCount(String unReadString){
		int count = 0;
		Matcher matcher = unReadPattern.matcher(unReadString);
		while(matcher.find()){
			count++;
		}
		return count;
	}
	
	/**
	 * Only one listener is kept, so a later call replaces the earlier one.
	 */
	public void inGroupRoom(GroupChangeListener groupChangeListenr){
		this.groupChangeListenr = groupChangeListenr;
	}
	
	/**
	 * Drops the group listener and deletes this account's InMsg, OutMsg and InviteMsg rows sent
	 * from roomId.
	 */
	public void leaveGroupRoom(Context context, String roomId){
		groupChangeListenr = null;
		removeGuideMessage(context, roomId);
	}
	
	/**
	 * Joins display names, or member numbers when P.isNull says the name is missing, with commas
	 * between them and none at the end. For example, X and an unnamed 12 give "X,12". Unlike
	 * makeParticipantSubject, this account is not skipped.
	 */
	public String makeInOuntUserList(Context context, ArrayList<RosterModel> rosterModels){
		StringBuilder inOutStringBuilder = new StringBuilder();
		int addNumer = 0;
		
		for(RosterModel rosterModel : rosterModels){
			if(addNumer != 0){
				inOutStringBuilder.append(",");	
			}
			
			if(!P.isNull(rosterModel.getDisplayName())){
				inOutStringBuilder.append(rosterModel.getDisplayName());
			} else {
				inOutStringBuilder.append(rosterModel.getMemberNo());
			}
			addNumer++;
		}
		return inOutStringBuilder.toString();
	}
	
	/**
	 * making group room title		
	 * @param context
	 * @param rosterModels
	 * @return participation people room subject
	 */
	public String makeParticipantSubject(Context context, List<RosterModel> rosterModels){
		// A null list gives an empty subject. A list holding only this account gives the "alone"
		// string resource.
		Logger.i(TAG, "makeParticipantSubject()");
		String chatRoomSubject ="";
		if(rosterModels == null){
			chatRoomSubject = "";
		} else if((rosterModels.size() == 1 && rosterModels.get(0).getMemberNo().equals(MessengerSDK.getInstance().getAccountModel(context).getMemberNo()))){
			//Only in oneself
			chatRoomSubject =  P.getString(context, "chattinglist_ui_lable_alone");
		} else {
			// First pass over the members other than this account. displayName collects a real
			// name, meaning one not equal to the member number, and isUnknownNamed records whether
			// any member lacks one.
			String displayName = null;
			boolean isUnknownNamed = false;
			boolean hasRepresentName = false;
			
			//Get the nickname display
			for(RosterModel rosterModel : rosterModels){
				if(rosterModel.getMemberNo().equals(MessengerSDK.getInstance().getAccountModel(context).getMemberNo())){
					continue;
				}	
				if(!P.isNull(rosterModel.getDisplayName()) && !rosterModel.getDisplayName().equals(rosterModel.getMemberNo())){
					if(hasRepresentName) continue;
					// Before an unnamed member is seen, each later real name replaces displayName.
					// Once one has been seen, the first real name found ends the loop.
					displayName = rosterModel.getDisplayName();
					//Both a known and an unknown name found
					if(isUnknownNamed){
						break;
					}
				} else {
					//No display name, or the display name is the member number
					isUnknownNamed = true;
				}
			}
			
			// Mixed case. For example, {me, X, 12 with no name} fills the countcase format with X
			// and "2", which is the list size minus one.
			if(isUnknownNamed && !P.isNull(displayName)){
				//Display one name with the number of other members
				chatRoomSubject += String.format(P.getString(context, "chattinglist_ui_lable_countcase"), displayName, String.valueOf(rosterModels.size() - 1));
			} else {
				// All other members named, or none named: their display names are joined, or their
				// numbers when the name is missing. A name equal to its number is shown as it is.
				StringBuilder chatSubjectBuilder = new StringBuilder();
				//Join display names (or member numbers) of the other members
				int addNumer = 0;
				for(RosterModel rosterModel : rosterModels){		
					if(rosterModel.getMemberNo().equals(MessengerSDK.getInstance().getAccountModel(context).getMemberNo())){
						continue;
					}	
					
					if(addNumer != 0){
						chatSubjectBuilder.append(",");
					}
					
					if(!P.isNull(rosterModel.getDisplayName())){
						chatSubjectBuilder.append(rosterModel.getDisplayName());
					} else {
						chatSubjectBuilder.append(rosterModel.getMemberNo());
					}
					
					addNumer++;
				}
				
				chatRoomSubject = chatSubjectBuilder.toString();
			}
		}
		return chatRoomSubject;
	}
	
	/**
	 * Deletes this account's messages sent from roomId whose type is InMsg, OutMsg or InviteMsg,
	 * such as the notice reqAddGroupRoomMember stores.
	 */
	public synchronized void removeGuideMessage(Context context, String roomId){
		ContentResolver  contentResolver = context.getContentResolver();
		contentResolver.delete(ProviderManager.getInstance(context).getChatMessageUri(), 
				"account" + "=?" + " AND " + 
				"msg_from" + "=?" + " AND " + 
				"(" + "msg_message_type" + "=" + MessageType.InMsg.getNumber() + " OR " + 
				"msg_message_type" + "=" + MessageType.OutMsg.getNumber() + " OR " + 
				"msg_message_type" + "=" + MessageType.InviteMsg.getNumber() + ")",
				new String[]{MessengerSDK.getInstance().getAccountModel(context).getMemberNo(), roomId});
	}	
	
	/**
	 * Builds an insert operation, not an update, for the Multi room row of the message's room,
	 * with the trimmed body, type, timestamp and a display title.
	 */
	public ContentProviderOperation updateMultiRoomThread(Context context,MegaMessage megaMessage){
		Logger.i(TAG, "updateMultiRoomThread()");
		Message message = megaMessage.getMessage();
		ContentValues contentValues = new ContentValues();
		contentValues.put("account", MessengerSDK.getInstance().getAccountModel(context).getMemberNo());
		
		// A null or blank body is stored as an empty last_msg, so the row never holds whitespace
		// only.
		if(message.getBody() != null && message.getBody().trim().length() > 0){
			contentValues.put("last_msg", message.getBody().trim());
		} else {
			contentValues.put("last_msg", "");
		}
		
		// The room id is the other side of the message. It is the name part of the sender, unless
		// that is this account, in which case it is the recipient's name part; for example, from
		// "r5@host" gives "r5".
		String participantId = StringUtils.parseName(message.getFrom());
		if(participantId.equals(MessengerSDK.getInstance().getAccountModel(context).getMemberNo())){
			participantId = StringUtils.parseName(message.getTo());
		}	
		contentValues.put("room_id", participantId);
		contentValues.put("thread_type", RoomType.Multi.getNumber());
		contentValues.put("timestamp", megaMessage.getTimeStamp());
		contentValues.put("last_msg_type", megaMessage.getMessageType().getNumber());
		// The title falls back in this order: the roster nickname of the sender, the nick carried
		// in the message, the name part of the sender number, then the name part of the from
		// address.
		String title = null;
		if(megaMessage.getSenderMemberNo() != null){
			title = RosterManager.getInstance().getNickName(megaMessage.getSenderMemberNo());
		}
		
		if(P.isNull(title)){
			title = MessageManager.getNick(megaMessage.getMessage());
		}
		
		if(P.isNull(title)){
			title = StringUtils.parseName(megaMessage.getSenderMemberNo());
		}
		
		if(P.isNull(title)){
			title = StringUtils.parseName(megaMessage.getMessage().getFrom());
		}
		
		contentValues.put("thread_subject", title);
		//Build ContentProviderOperation
		ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ProviderManager.getInstance(context).getChatRoomUri());
		builder.withValues(contentValues);
		return builder.build();
	}
	
	/**
	 * Builds the Single room row the same way as updateMultiRoomThread. thread_subject is set only
	 * when the message carries a nick, and there is no roster lookup.
	 */
	public ContentProviderOperation updateSingleRoomThread(Context context, MegaMessage megaMessage){
		
		Logger.i(TAG, "updateSnigleRoomThread()");
		Message message = megaMessage.getMessage();
		ContentValues contentValues = new ContentValues();
		contentValues.put("account", MessengerSDK.getInstance().getAccountModel(context).getMemberNo());
		
		if(message.getBody() != null && message.getBody().trim().length() > 0){
			contentValues.put("last_msg", message.getBody().trim());
		} else {
			contentValues.put("last_msg", "");
		}
		
		String participantId = StringUtils.parseName(message.getFrom());
		if(participantId.equals(MessengerSDK.getInstance().getAccountModel(context).getMemberNo())){
			participantId = StringUtils.parseName(message.getTo());
		}	
		contentValues.put("room_id", participantId);
		contentValues.put("last_msg_type", megaMessage.getMessageType().getNumber());
		contentValues.put("timestamp", megaMessage.getTimeStamp());
		// When the nick is null, thread_subject is left out of the values, so the operation does
		// not set it.
		String senderNick = MessageManager.getNick(megaMessage.getMessage());
		
		if(senderNick != null){
			contentValues.put("thread_subject", senderNick);
		}
		contentValues.put("thread_type", RoomType.Single.getNumber());
		
		//Build ContentProviderOperation
		ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ProviderManager.getInstance(context).getChatRoomUri());
		builder.withValues(contentValues);
		return builder.build();
	}
	
	/**
	 * Sends the history query directly on the calling thread, with no task and no collector.
	 * isAfter, isAll, limit and timeStamp go into the packet unchanged.
	 */
	public void searchSingleRoomMessage(Context context, String roomId, boolean isAfter, boolean isAll, int limit, long timeStamp){
		MegaSingleSearchMessagePacket singleSearchMessagePacket = new MegaSingleSearchMessagePacket();
		singleSearchMessagePacket.setRoomID(roomId);
		singleSearchMessagePacket.setAfter(isAfter);
		singleSearchMessagePacket.setAll(isAll);
		singleSearchMessagePacket.setLimit(limit);
		singleSearchMessagePacket.setMessageTimestamp(timeStamp);
		ConnectionManager.getInstance(context).sendPacket(singleSearchMessagePacket, true);
	}
	
	/**
	 * Only one listener is kept, so a later call replaces it.
	 */
	public void setRoomMessengerListener(RoomMessageListener roomMessengerListener) {
		this.roomMessageListener = roomMessengerListener;
	}
	
	/**
	 * Hands the message to the registered listener. When none is set, the message is not passed
	 * on.
	 */
	public void notiUnwatchedMessage(MegaMessage megaMessage){
		if(roomMessageListener != null){
			roomMessageListener.onNoti(megaMessage);
		}
	}
	
	public String getCurrentConversationRoomId() {
		return mCurrentConversationRoomId;
	}

	public void setCurrentConversationRoomId(String currentConversationRoomId) {
		this.mCurrentConversationRoomId = currentConversationRoomId;
	}

	/**
	 * Close also clears the room id, so getCurrentConversationRoomId returns null afterwards.
	 * Every other state keeps the id.
	 */
	public void setCurrentConversationState(RoomState currentConversationState) {
		this.mCurrentRoomState = currentConversationState;
		if(currentConversationState == RoomState.Close){
			mCurrentConversationRoomId = null;
		}
		
	}
	
	public RoomState getCurrentConversationState() {
		return mCurrentRoomState;
	}
}
