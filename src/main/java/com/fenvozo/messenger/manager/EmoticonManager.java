/*
 * Reads and caches, per signed-in member, the emoticon categories and items held in a content
 * provider, and keeps those rows in step with a remote pack service over Volley. The first
 * getInstance call seeds the default "ec1" pack from the app's assets when the member has no such
 * category row. requestEmoticon and reqEmoticonPackByCategoryUid snapshot stored category versions
 * and hand each server pack to appendQueryEmoticon. That method appends provider operations and
 * may start a give request or a zip download; the callers then apply all operations in one batch.
 * The read methods fill their caches on first hit and nothing in this class clears them, so rows
 * written by a later sync show only through lookups that were not cached yet. Failed list and give
 * requests retry through one shared counter.
 */
package com.fenvozo.messenger.manager;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.fenvozo.messenger.Define;
import com.fenvozo.messenger.database.ProviderManager;
import com.fenvozo.messenger.model.AccountModel;
import com.fenvozo.messenger.model.EmoticonCategory;
import com.fenvozo.messenger.model.EmoticonItem;
import com.fenvozo.messenger.sdk.MessengerSDK;
import com.fenvozo.messenger.state.EmoticonCategoryType;
import com.fenvozo.messenger.state.EmoticonItemType;
import com.fenvozo.messenger.util.JSONUtil;
import com.fenvozo.messenger.util.Logger;
import com.fenvozo.messenger.util.MediaUtils;
import com.fenvozo.messenger.util.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmoticonManager {

	private final static String TAG = "EmoticonManager";
	
	/**
	 * Single instance created lazily by getInstance without locking; its caches live as long as it
	 * does.
	 */
	private static EmoticonManager emoticonManager;

	/**
	 * Stays null until a category query returns at least one row; once set, it is returned as is
	 * on every later call.
	 */
	private ArrayList<EmoticonCategory> emoticonCategories;
	/**
	 * Item lists keyed by category uid. A category is stored only when its query returned rows, so
	 * empty categories are queried again on each call.
	 */
	private HashMap<String, ArrayList<EmoticonItem>> emoticonItemHashMap = new HashMap<String, ArrayList<EmoticonItem>>();
	/**
	 * Single items keyed by the whole "categoryUid|itemUid" filter string; only items that were
	 * found are stored.
	 */
	private HashMap<String, EmoticonItem> emoticonItemHash = new HashMap<String, EmoticonItem>();
	
	/**
	 * Shared by the error handlers of requestEmoticon and reqGiveEmoticonPack and reset to 0 by
	 * the success of either one, so failures of one count against the retries of the other.
	 */
	private int mEmoticonRetry = 0;


	/**
	 * The seeding runs only when the instance is first created, using the account that is signed
	 * in at that moment.
	 */
	public static EmoticonManager getInstance(Context context) {
		if (emoticonManager == null) {
			emoticonManager = new EmoticonManager();
			// 기본 에셋 이모티콘을 추가한다.
			if (!emoticonManager.hasAsstesEmoticon(context, "ec1"))
				emoticonManager.insertAssetsEmoticon(context, "ec1");
		}
		return emoticonManager;
	}
	
	/**
	 * Returns active categories (use flag 1) for the current member, sorted by ascending priority,
	 * or null when the query fails or finds no rows. The result is computed once and reused, since
	 * the cache is not keyed by account.
	 */
	public ArrayList<EmoticonCategory> getEmoticonCategoryList(Context context) {
		if (emoticonCategories == null) {
			ContentResolver resolver = context.getContentResolver();
			Uri categoryUri = ProviderManager.getInstance(context).getEmoticonCategoryUri();

			String account = MessengerSDK.getInstance().getAccountModel(context).getMemberNo();		
			String selection = "emoticon_category_account=? AND emoticon_category_use_yn=1";
			Cursor categoryCursor = resolver.query(categoryUri, null, selection, new String[] { account }, "emoticon_category_priority ASC");
			if (categoryCursor != null) {
				if (categoryCursor.getCount() > 0) {
					categoryCursor.moveToFirst();
					emoticonCategories = new ArrayList<EmoticonCategory>();
					do {
						EmoticonCategory category = new EmoticonCategory();
						category.setCategoryUid(categoryCursor.getString(categoryCursor.getColumnIndexOrThrow("emoticon_category_uid")));
						category.setName(categoryCursor.getString(categoryCursor.getColumnIndexOrThrow("emoticon_category_name")));
						category.setDesc(categoryCursor.getString(categoryCursor.getColumnIndexOrThrow("emoticon_category_desc")));						
						category.setPriority(categoryCursor.getInt(categoryCursor.getColumnIndexOrThrow("emoticon_category_priority")));
						category.setCategoryType(EmoticonCategoryType.get(categoryCursor.getInt(categoryCursor.getColumnIndexOrThrow("emoticon_category_type"))));
						emoticonCategories.add(category);
					} while (categoryCursor.moveToNext());
				}
				categoryCursor.close();
			}
		}
		return emoticonCategories;
	}
	
	/**
	 * Resolves a "categoryUid|itemUid" filter; e.g. "ec1|7" splits into ["ec1", "7"]. The first
	 * part finds the category row, whose type is passed into the EmoticonItem, and the second
	 * finds the item row. Returns null for a null filter, a missing category or a missing item;
	 * misses are not cached, so they hit the provider again next time.
	 */
	public EmoticonItem getEmoticonItem(Context context, String filter) {
		
		if(filter == null) {
			return null;
		}
		
		if(emoticonItemHash.containsKey(filter)) {
			return emoticonItemHash.get(filter);
		}
		
		EmoticonItem emoticonItem = null;
		String[] emoticonValue = filter.split("\\|");
		
		ContentResolver resolver = context.getContentResolver();
		String account = MessengerSDK.getInstance().getAccountModel(context).getMemberNo();
		
		String selection = "emoticon_category_account=? AND emoticon_category_uid=?";
		Cursor categoryCursor = resolver.query(ProviderManager.getInstance(context).getEmoticonCategoryUri(),
				null, selection, new String[] { account, emoticonValue[0] }, null);
		
		if (categoryCursor == null) {
			return emoticonItem;
		}
		
		if(categoryCursor.moveToFirst()) {
			EmoticonCategoryType categoryType = EmoticonCategoryType.get(categoryCursor.getInt(categoryCursor
					.getColumnIndex("emoticon_category_type")));
			
			// The item is matched by account and item uid only, not by category, so the first row
			// with that uid is used.
			selection = "emoticon_item_account=? AND emoticon_item_uid=?";
			Cursor itemCursor = resolver.query(ProviderManager.getInstance(context).getEmoticonItemUri(), null, selection, new String[] {
					account, emoticonValue[1] }, null);

			// Closes the open category cursor before the early return.
			if(itemCursor == null) {
				categoryCursor.close();
				return emoticonItem;
			}
			
			if (itemCursor.moveToFirst()) {
				emoticonItem = new EmoticonItem(categoryType, itemCursor);
				emoticonItemHash.put(filter, emoticonItem);
			}
			itemCursor.close();
		}
		
		categoryCursor.close();
		return emoticonItem;
	}
	
	/**
	 * Returns the member's items of one category sorted by priority, or null when none are stored.
	 * Unlike the category list there is no use-flag filter, and the items built here carry no
	 * category type.
	 */
	public ArrayList<EmoticonItem> getEmoticonItemList(Context context, String categoryUid) {
		if (!emoticonItemHashMap.containsKey(categoryUid)) {
			ContentResolver resolver = context.getContentResolver();
			String account = MessengerSDK.getInstance().getAccountModel(context).getMemberNo();
			String selection = "emoticon_item_account=? AND emoticon_item_category_uid=?";
			Cursor itemCursor = resolver.query(ProviderManager.getInstance(context).getEmoticonItemUri(), null, selection, new String[] { account,
					categoryUid }, "emoticon_item_priority ASC");
			if (itemCursor != null) {
				if (itemCursor.getCount() > 0) {
					itemCursor.moveToFirst();
					ArrayList<EmoticonItem> emoticonItems = new ArrayList<EmoticonItem>();
					do {
						EmoticonItem emoticonItem = new EmoticonItem();
						emoticonItem.setUid(itemCursor.getString(itemCursor.getColumnIndexOrThrow("emoticon_item_uid")));
						emoticonItem.setName(itemCursor.getString(itemCursor.getColumnIndexOrThrow("emoticon_item_name")));
						emoticonItem.setDesc(itemCursor.getString(itemCursor.getColumnIndexOrThrow("emoticon_item_desc")));
						emoticonItem.setCategoryUid(itemCursor.getString(itemCursor.getColumnIndexOrThrow("emoticon_item_category_uid")));
						emoticonItem.setPriority(itemCursor.getInt(itemCursor.getColumnIndexOrThrow("emoticon_item_priority")));
						emoticonItem.setEmoticonItemType(EmoticonItemType.get(itemCursor.getInt(itemCursor.getColumnIndexOrThrow("emoticon_item_type"))));
						emoticonItems.add(emoticonItem);
					} while (itemCursor.moveToNext());
					emoticonItemHashMap.put(categoryUid, emoticonItems);
				}
				itemCursor.close();
			}
		}
		return emoticonItemHashMap.get(categoryUid);
	}
	
	/**
	 * Counts category rows for the member and uid through a COUNT(*) projection; any count above
	 * zero means the pack is present.
	 */
	private boolean hasAsstesEmoticon(Context context, String categoryUid) {
		boolean has = false;
		ContentResolver resolver = context.getContentResolver();
		String account = MessengerSDK.getInstance().getAccountModel(context).getMemberNo();
		Uri categoryUri = ProviderManager.getInstance(context).getEmoticonCategoryUri();

		String selection = "emoticon_category_account=? AND emoticon_category_uid=?";
		String[] selectionArgs = new String[]{account, categoryUid};
		Cursor categoryCursor = resolver.query(categoryUri, new String[]{"COUNT(*)"}, selection, selectionArgs, null);
		if (categoryCursor.moveToFirst()) {
			if (categoryCursor.getInt(0) > 0) {
				has = true;
			}
		}
		categoryCursor.close();

		return has;
	}
	
	/**
	 * Seeds a pack from the asset file "<uid>/emoticon.info". It adds one category insert followed
	 * by one insert per entry of its "items" array, all applied in a single batch. Any failure is
	 * printed and swallowed, so getInstance and requestEmoticon carry on regardless.
	 */
	private void insertAssetsEmoticon(Context context, String emoticonCategoryUid) {
		
		ContentResolver resolver = context.getContentResolver();
		String account = MessengerSDK.getInstance().getAccountModel(context).getMemberNo();
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>(); 
		
		try {
			String jsonString = StringUtils.readAssetText(context, emoticonCategoryUid + "/emoticon.info");
			JSONObject categoryJsonObject = new JSONObject(jsonString);

			ContentValues values = new ContentValues();
			values.put("emoticon_category_account", 		account);
			// The category uid is taken from the JSON, while the items below are filed under the
			// method argument, so the two must agree for the items to show under the category.
			values.put("emoticon_category_uid", 			categoryJsonObject.optString("category_uid"));
			values.put("emoticon_category_name", 			categoryJsonObject.optString("category_name"));
			values.put("emoticon_category_desc", 			categoryJsonObject.optString("category_desc"));
			values.put("emoticon_category_priority", 		categoryJsonObject.optInt("priority"));
			values.put("emoticon_category_type", 			categoryJsonObject.optInt("type"));
			// New asset packs start active and live; the version column is left unset.
			values.put("emoticon_category_use_yn", true);
			values.put("emoticon_category_live_yn", true);
			ContentProviderOperation.Builder categoryBuilder = ContentProviderOperation.newInsert(ProviderManager.getInstance(context).getEmoticonCategoryUri());
			categoryBuilder.withValues(values);
			operations.add(categoryBuilder.build());

			JSONArray itemArray = categoryJsonObject.getJSONArray("items");
			final int size = itemArray.length();
			for (int idx = 0; idx < size; idx++) {
				values.clear();
				JSONObject itemJsonObject = itemArray.getJSONObject(idx);
				// Item rows get no live flag here, unlike the rows written by appendQueryEmoticon.
				values.put("emoticon_item_account", account);
				values.put("emoticon_item_category_uid", emoticonCategoryUid);
				values.put("emoticon_item_uid", itemJsonObject.optString("uid"));
				values.put("emoticon_item_name", itemJsonObject.optString("name"));
				values.put("emoticon_item_desc", itemJsonObject.optString("desc"));
				values.put("emoticon_item_type", itemJsonObject.optInt("type"));
				values.put("emoticon_item_priority", itemJsonObject.optInt("priority"));
				ContentProviderOperation.Builder itemBuilder = ContentProviderOperation.newInsert(ProviderManager.getInstance(context).getEmoticonItemUri());
				itemBuilder.withValues(values);
				operations.add(itemBuilder.build());
			}
			if(!operations.isEmpty()) {
				resolver.applyBatch(ProviderManager.providerAuthority, operations);
			}

		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Fetches every pack for the member and rewrites the stored rows from it. The Authorization
	 * header carries the raw access token, and Accept-Language carries the lower-cased locale;
	 * e.g. "ko_KR" becomes "ko_kr".
	 */
	public void requestEmoticon(final Context context) {
		
		String account = MessengerSDK.getInstance().getAccountModel(context).getMemberNo();
		String url = String.format(Define.SOCIAL_EMOTICON_LIST_URL, account);
				
		JsonObjectRequest request = new JsonObjectRequest(url, null, 
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						// Any response, whatever its code, resets the shared retry counter.
						mEmoticonRetry = 0;
						// The code may come under either key. With neither key present it stays
						// -1, and the response is ignored.
						int returnCode = -1;
						try {
							if(response.has("returnCode")) {
								returnCode = response.getInt("returnCode");
							} else if(response.has("return_code")) {
								returnCode = response.getInt("return_code");
							}
							if(returnCode == 0) {
								
								// 기본 에셋 이모티콘이 없다면 추가한다.
								if(EmoticonManager.this.hasAsstesEmoticon(context, "ec1") == false) {
									EmoticonManager.this.insertAssetsEmoticon(context, "ec1");
								}
								
								AccountModel accountModel = MessengerSDK.getInstance().getAccountModel(context);
								Uri emoticonUri = ProviderManager.getInstance(context).getEmoticonCategoryUri();
								String memberNo = accountModel.getMemberNo();
								String gameId = accountModel.getGameId();
								// Maps uid to stored version for the member's categories of type 1
								// only. appendQueryEmoticon compares these versions to decide on a
								// re-download and removes each uid the server returns.
								HashMap<String, String> versionHashMap = new HashMap<String, String>();
								Cursor emoticonCursor = context.getContentResolver().query(emoticonUri, new String[] {"emoticon_category_uid", "emoticon_category_version"},
										"emoticon_category_account=? AND emoticon_category_type=1", new String[] {memberNo},  null); 
								if(emoticonCursor != null){
									if(emoticonCursor.moveToFirst()){
										do {
											String uid = emoticonCursor.getString(emoticonCursor.getColumnIndex("emoticon_category_uid"));
											String version = emoticonCursor.getString(emoticonCursor.getColumnIndex("emoticon_category_version"));
											versionHashMap.put(uid, version);
										} while (emoticonCursor.moveToNext());
									}
									emoticonCursor.close();
								}
								ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
								JSONArray array = response.getJSONArray("pack");
								for(int idx=0; idx<array.length(); idx++) {									
									Bundle packBundle = JSONUtil.getJsonToBundle(array.getJSONObject(idx));								
									EmoticonManager.this.appendQueryEmoticon(context, memberNo, gameId, versionHashMap, packBundle, operations);
								}
								
								// Uids still in the map were stored locally but absent from the
								// response, so they are marked not live. Example: with stored {a,
								// b} and a response holding only pack a, b is left and gets
								// live_yn false. These updates follow the pack operations in the
								// same batch.
								for(String uid : versionHashMap.keySet()) {
									ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(emoticonUri);
									builder.withValue("emoticon_category_live_yn", false);
									builder.withSelection("emoticon_category_account=? AND emoticon_category_uid=?", new String[] {memberNo, uid});
									operations.add(builder.build());
								}
								
								// Nothing is written unless every pack was parsed, because an
								// exception in any pack skips the whole batch. Give requests and
								// downloads already started by earlier packs still run.
								if(!operations.isEmpty())
									context.getContentResolver().applyBatch(ProviderManager.providerAuthority, operations);
							} 
						} catch (Exception e) {
							if (Define.SHOW_LOG)
								Log.e(TAG, "Error " + "Emoticon Parser...", e);
							else
								Logger.e(TAG, "Error " + "Emoticon Parser...");
						}
					}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Each failure retries with a fresh request while the shared counter stays below
				// 5. Starting from 0, that allows four retries, five attempts in all, before
				// giving up silently.
				mEmoticonRetry++;
				
				if(mEmoticonRetry < 5 ) {
					requestEmoticon(context);
				}
			}
		}){
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("Authorization", MessengerSDK.getInstance().getAccountModel(context).getAccessToken());
				headers.put("Accept-Language", context.getResources().getConfiguration().locale.toString().toLowerCase());
				return headers;
			}
		};
	
		RequestManager.getInstance(context).addToRequestQueue(request);
	}
	
	/**
	 * Asks the server, with a PUT, to grant a pack to the member for the current game. The
	 * response only logs a server message on a non-zero code and changes no stored rows.
	 */
	public void reqGiveEmoticonPack(final Context context, final String categoryUID) {
		
		AccountModel accountModel = MessengerSDK.getInstance().getAccountModel(context);
		String gameId = accountModel.getGameId();
		String userId = accountModel.getMemberNo();
		
		String url = String.format(Define.SOCIAL_EMOTICON_GIVE_URL, gameId, userId, categoryUID);

		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.PUT, url, (JSONObject) null, 
		new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				mEmoticonRetry = 0;

				int returnCode = -1;
				String returnMessage = "";
				try {
					if(response.has("returnCode")) {
						returnCode = response.getInt("returnCode");
					} else if(response.has("return_code")) {
						returnCode = response.getInt("return_code");
					}
					
					if(returnCode != 0) {
						if(response.has("returnMessage")) {
							returnMessage = response.getString("returnMessage");
						} else if(response.has("return_message")) {
							returnMessage = response.getString("return_message");
						}

						Logger.e(TAG, returnMessage);
					} 
				} catch (Exception e) {
					if (Define.SHOW_LOG)
						Log.e(TAG, "Error " + "Emoticon Parser...", e);
					else
						Logger.e(TAG, "Error " + "Emoticon Parser...");
				}
		}}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Shares the counter and the limit of 5 with requestEmoticon.
				mEmoticonRetry++;
				
				if(mEmoticonRetry < 5 ) {
					reqGiveEmoticonPack(context, categoryUID);
				}
			}
		}){
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("Authorization", MessengerSDK.getInstance().getAccountModel(context).getAccessToken());
				headers.put("Accept-Language", context.getResources().getConfiguration().locale.toString().toLowerCase());
				return headers;
			}
		};

		RequestManager.getInstance(context).addToRequestQueue(jsonObjectRequest);
	}
	
	/**
	 * Downloads the pack's zip from category.getZipUrl() and unpacks it into the pack's folder
	 * under MEGA_EMOTICON_PATH.
	 */
	public void downloadEmoticonPack(final Context context, final EmoticonCategory category, final OnDownloadListener lisener) {
			
		// The file is written in parseNetworkResponse on the network
		// thread, so the listener is called there and not on the main thread. The result is always
		// null and deliverResponse does nothing.
		RequestManager.getInstance(context).addToRequestQueue(new Request<Boolean>(Request.Method.GET, category.getZipUrl(), null){
			@Override
			protected Response<Boolean> parseNetworkResponse(NetworkResponse response) {

				boolean isSuccess = true;
				// The target is "<MEGA_EMOTICON_PATH>/<uid>/sets.zip". FileOutputStream does not
				// create the parent directory, so it is made first.
				final String filename = String.format("%s/%s/sets.zip", Define.MEGA_EMOTICON_PATH, category.getCategoryUid());
				FileOutputStream fos = null;

				try {
					// A uid that does not resolve to a folder strictly inside the emoticon path is
					// rejected before any file is made. The thrown IOException lands in the catch
					// below and reports failure.
					if (!isInsideEmoticonPath(category.getCategoryUid())) {
						throw new IOException("Invalid category path");
					}
					new File(filename).getParentFile().mkdirs();
					fos = new FileOutputStream(filename);
					fos.write(response.data);

					// Unzipping runs on its own thread, so the listener below sees success as soon
					// as the zip is written, before extraction ends. Extraction errors are only
					// logged.
					new Thread(new Runnable() {
						@Override
						public void run() {
							
							try {
								MediaUtils.unzip(filename, String.format("%s/%s/", Define.MEGA_EMOTICON_PATH, category.getCategoryUid()));
							} catch (IOException e) {
								Logger.e(TAG, "Unzip Exception...");
							}
						}
					}).start();

				} catch (Exception e) {
					Log.e(TAG, "Download Exception...");
					isSuccess = false;
				} finally {
					// Closing errors are ignored and do not change isSuccess.
					if(fos != null) {
						try {
							fos.close();
						} catch(Exception e) {
						}
					}
				}

				if(lisener != null) {
					lisener.onDownload(isSuccess);
				}
				
				return null;
			}

			@Override
			protected void deliverResponse(Boolean response) {
			}
		});	
		
	}
	
	/**
	 * Receives true when the zip was written, false when the path check or the write failed.
	 */
	public interface OnDownloadListener {
		public void onDownload(boolean isSuccess);
	}	
	
	/**
	 * Returns true only when the uid names a path strictly below the emoticon base, after both
	 * paths are made canonical, which resolves "." and ".." parts. With a base "/x/emo", uid "ec1"
	 * gives "/x/emo/ec1", which starts with "/x/emo/" and is longer, so true. "../y" gives "/x/y"
	 * and "." gives "/x/emo", both false.
	 */
	private static boolean isInsideEmoticonPath(String categoryUid) {
		if (TextUtils.isEmpty(categoryUid)) {
			return false;
		}
		try {
			String base = new File(Define.MEGA_EMOTICON_PATH).getCanonicalPath();
			String target = new File(base, categoryUid).getCanonicalPath();
			// The separator is appended so that a sibling such as "/x/emo2" does not pass as a
			// child of "/x/emo". The length check rejects a target equal to the prefix.
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix) && target.length() > prefix.length();
		} catch (IOException e) {
			// A failure to resolve either path counts as outside.
			return false;
		}
	}
	
	/**
	 * Turns one server pack bundle into provider operations appended to the caller's list, in this
	 * order: item live reset, category insert, item inserts. It may also start a give request and
	 * up to two zip downloads right away, outside the batch. Finally it removes the pack's uid
	 * from versionHashMap to mark it as seen.
	 */
	private void appendQueryEmoticon(Context context, String memberNo, String gameId, HashMap<String, String> versionHashMap, Bundle packBundle, List<ContentProviderOperation> operations) {
		
		Uri categoryUri = ProviderManager.getInstance(context).getEmoticonCategoryUri();
		Uri itemUri = ProviderManager.getInstance(context).getEmoticonItemUri();
		
		String path = packBundle.getString("prefixUrl");
		// categoryID is read with get plus string concatenation, so a numeric id and a text id
		// both become a string, and a missing id becomes "null". A missing version becomes "0".
		String uid = packBundle.get("categoryID") + "";
		String name = packBundle.getString("title");
		String desc = packBundle.getString("content");
		String version = packBundle.getInt("version", 0) + "";
		String zipUrl = "";
		
		String emoticonGameId = packBundle.getString("gameId");
		boolean isLive = packBundle.getBoolean("isLive");
		boolean canUse = packBundle.getBoolean("canUse");
		
		ContentValues categoryValues = new ContentValues();
		categoryValues.put("emoticon_category_uid", 			uid);
		categoryValues.put("emoticon_category_account", 		memberNo);
		// Only the "ec1" pack is stored as Default; every other pack is stored as Install.
		categoryValues.put("emoticon_category_type", 			(uid.equals("ec1")) ? EmoticonCategoryType.Default.ordinal() : EmoticonCategoryType.Install.ordinal());
		categoryValues.put("emoticon_category_name", 			name);
		categoryValues.put("emoticon_category_desc", 			desc);
		categoryValues.put("emoticon_category_use_yn",		canUse);
		categoryValues.put("emoticon_category_live_yn",       isLive);		
		categoryValues.put("emoticon_category_priority",		packBundle.getInt("order"));
		categoryValues.put("emoticon_category_version",		version);
		categoryValues.put("emoticon_category_game_id",		emoticonGameId);
		
		// All existing item rows of the category are set live first; the matchTable inserts later
		// in the batch carry each item's own live flag.
		ContentProviderOperation.Builder itemBuilder = ContentProviderOperation.newUpdate(itemUri);
		itemBuilder.withValue("emoticon_item_live_yn", true);
		itemBuilder.withSelection("emoticon_item_account=? AND emoticon_item_category_uid=?", 
				new String[] {memberNo, uid});
		operations.add(itemBuilder.build());	
		
		// Requests the grant when the pack is acquired by game download for this game and is live
		// but not yet usable. packAcquireType must be present, since toUpperCase on a null string
		// throws and the caller then skips its whole batch.
		if("GAME_DOWNLOAD".equals(packBundle.getString("packAcquireType").toUpperCase()) && gameId.equals(emoticonGameId) && isLive && !canUse){
			reqGiveEmoticonPack(context, uid);
		}

		
		// PathList
		List<Bundle> pathList = packBundle.getParcelableArrayList("pathList");
		// pathList is iterated without a null check, so every pack needs one. Each file URL is
		// prefixUrl plus fileName; when there are several COMPRESSION entries, the last one sets
		// zipUrl.
		for(Bundle pathBundle : pathList) {
			String type = pathBundle.getString("type");
			if("BACKGROUND".equals(type)) {
				categoryValues.put("emoticon_category_bg_url", path + pathBundle.getString("fileName"));
			} else if("COMPRESSION".equals(type)) {
				zipUrl = path + pathBundle.getString("fileName");
				categoryValues.put("emoticon_category_zip_url", zipUrl);
			} else if("REPRESENTATIVE".equals(type)) {
				categoryValues.put("emoticon_category_icon_url", path + pathBundle.getString("fileName"));
			} 
		}
		
		boolean isAutoDownload = packBundle.getBoolean("isAutoDownload");
		categoryValues.put("emoticon_category_auto_download", isAutoDownload);
		ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(categoryUri);
		builder.withValues(categoryValues);
		operations.add(builder.build());
		
		// MatchTable
		List<Bundle> matchTables = packBundle.getParcelableArrayList("matchTable");
		if(matchTables != null) {
			for(Bundle matchTable : matchTables) {
				// Each match entry becomes one Animation item that shares the pack's name and
				// description and is ordered by seqNo.
				ContentValues matchValues = new ContentValues();
				matchValues.put("emoticon_item_account", 			memberNo);
				matchValues.put("emoticon_item_category_uid", 	uid);
				matchValues.put("emoticon_item_uid", 				matchTable.get("itemID").toString());
				matchValues.put("emoticon_item_name", 			name);
				matchValues.put("emoticon_item_desc", 			desc);
				matchValues.put("emoticon_item_type", 			EmoticonItemType.Animation.ordinal());
				matchValues.put("emoticon_item_priority", 		matchTable.getInt("seqNo"));
				matchValues.put("emoticon_item_url", 				path + matchTable.getString("fileName"));
				matchValues.put("emoticon_item_live_yn",		    matchTable.getBoolean("isLive"));
				ContentProviderOperation.Builder matchItemBuilder = ContentProviderOperation.newInsert(itemUri);
				matchItemBuilder.withValues(matchValues);
				operations.add(matchItemBuilder.build());
			}
		}
		
		// 이모티콘 버전 체크하여 다를경우 다운로드...
		if(versionHashMap.containsKey(uid) && !version.equals(versionHashMap.get(uid)) && !TextUtils.isEmpty(uid)  && !TextUtils.isEmpty(zipUrl)) {
			// Reached only for a pack already stored with a different version and a known zip URL;
			// e.g. stored "3" against server version 4 compares "4" with "3" and starts a fresh
			// download. Packs not in the snapshot never reach here.
			EmoticonCategory category = new EmoticonCategory();
			category.setCategoryUid(uid);
			category.setZipUrl(zipUrl);
			downloadEmoticonPack(context, category, null);
		}
		
		// The pack's folder, checked by the auto-download below.
		File file = new File(String.format("%s/%s", Define.MEGA_EMOTICON_PATH, uid));

		// 해당 경로에 대한 이모티콘 이미지가 없을 경우 자동 다운로드...
		if(isAutoDownload && canUse && isLive && isInsideEmoticonPath(uid)) {
		    // The folder is created and counted only after the uid passes the path check.
		    if(!file.exists()) {
		    	file.mkdirs();
		    }
		    
		    // A folder holding fewer entries than the match table triggers a download; e.g. 10
		    // match entries against 3 files. The zip itself, once written into this folder, counts
		    // as an entry too. This download and the version download above can both fire for the
		    // same pack.
		    if(matchTables != null && file.list().length < matchTables.size()) {
		    	EmoticonCategory category = new EmoticonCategory();
		    	category.setCategoryUid(uid);
		    	category.setZipUrl(zipUrl);	
		    	downloadEmoticonPack(context, category, null);
		    }
		}
		
		// Removing the uid marks the pack as returned by the server, so requestEmoticon leaves it
		// live. This runs only if nothing above threw.
		versionHashMap.remove(uid);
	}
	
	/**
	 * Receives true once a single pack has been stored, false otherwise.
	 */
	public interface OnRequestListener {
		public void onRequest(boolean isSuccess);
	}
		
	/**
	 * Fetches one pack's details and stores it through appendQueryEmoticon, without the not-live
	 * pass and without retries.
	 */
	public void reqEmoticonPackByCategoryUid(final Context context, String categoryUid, final OnRequestListener lisener) {
		
		String account = MessengerSDK.getInstance().getAccountModel(context).getMemberNo();		
		String url = String.format(Define.SOCIAL_EMOTICON_DETAIL_URL, account, categoryUid);
		JsonObjectRequest request = new JsonObjectRequest(url, null, 
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						int returnCode = -1;
						try {
							if(response.has("returnCode")) {
								returnCode = response.getInt("returnCode");
							} else if(response.has("return_code")) {
								returnCode = response.getInt("return_code");
							}
							if(returnCode == 0) {	
								AccountModel accountModel = MessengerSDK.getInstance().getAccountModel(context);
								Uri emoticonUri = ProviderManager.getInstance(context).getEmoticonCategoryUri();
								String memberNo = accountModel.getMemberNo();
								String gameId = accountModel.getGameId();
								// Unlike in requestEmoticon, the version snapshot covers all of
								// the member's categories, so a version change in a category of
								// any type can start a download.
								HashMap<String, String> versionHashMap = new HashMap<String, String>();
								Cursor emoticonCursor = context.getContentResolver().query(emoticonUri, new String[] {"emoticon_category_uid", "emoticon_category_version"}, "emoticon_category_account=?",
										new String[] {memberNo}, 
										null);								
								if(emoticonCursor != null){
									if(emoticonCursor.moveToFirst()){
										do {
											String uid = emoticonCursor.getString(emoticonCursor.getColumnIndex("emoticon_category_uid"));
											String version = emoticonCursor.getString(emoticonCursor.getColumnIndex("emoticon_category_version"));
											versionHashMap.put(uid, version);
										} while (emoticonCursor.moveToNext());
									}
									emoticonCursor.close();
								}
								ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
								Bundle packBundle = JSONUtil.getJsonToBundle(response.getJSONObject("pack"));
								EmoticonManager.this.appendQueryEmoticon(context, memberNo, gameId, versionHashMap, packBundle, operations);
								if(!operations.isEmpty())
									context.getContentResolver().applyBatch(ProviderManager.providerAuthority, operations);
								// The listener reports true only after the batch has been applied.
								// A non-zero return code reports false.
								if(lisener != null) {
									lisener.onRequest(true);
								}
							} else if(lisener != null) {
								lisener.onRequest(false);
							}
						} catch (Exception e) {
							if (Define.SHOW_LOG)
								Log.e(TAG, "Error " + "Emoticon Parser...", e);
							else
								Logger.e(TAG, "Error " + "Emoticon Parser...");
							if(lisener != null) {
								lisener.onRequest(false);
							}
						}
					}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// A network error reports false at once; there is no retry here.
				if(lisener != null) {
					lisener.onRequest(false);
				}
			}
		}){
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("Authorization", MessengerSDK.getInstance().getAccountModel(context).getAccessToken());
				headers.put("Accept-Language", context.getResources().getConfiguration().locale.toString().toLowerCase());
				return headers;
			}
		};
		RequestManager.getInstance(context).addToRequestQueue(request);
	}
	
	
}
