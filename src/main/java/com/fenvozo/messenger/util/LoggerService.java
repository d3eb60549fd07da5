/*
 * Queues analytics events as JSON in a PersistentAnalyticsStore and uploads them in batches to
 * Define.SOCIAL_LOGGER_URL with Volley. The putLog methods build an event and start the scheduler
 * if it is stopped. The 5- and 6-argument putLog methods also fill empty memberNo, mGameID and
 * stepID from shared preferences and save the event's values back there. A one-thread scheduler
 * calls run() every 300 seconds, and run() asks the store to dispatch; the store gets this
 * instance through setLoggerService, and addToAnalytics(List) posts a batch of its hits. Nothing
 * is dispatched until a game ID has been saved and setApiZone has stored a zone.
 */
package com.fenvozo.messenger.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.fenvozo.messenger.Define;
import com.fenvozo.messenger.database.PersistentAnalyticsStore;
import com.fenvozo.messenger.database.PersistentAnalyticsStore.Hit;
import com.fenvozo.messenger.manager.ConnectionManager;
import com.fenvozo.messenger.manager.RequestManager;

import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * run() is the task handed to mScheduler at a fixed rate.
 */
public class LoggerService extends Thread {

	/**
	 * Held by getInstance and set back to null by clear().
	 */
	private static LoggerService 		sService 		= null;
	private final Context 				mContext;
	private SharedPreferences			mPrefs 			= null;
	/**
	 * Field keys, read by index: 0 tranID, 1 mGameID, 2 stepID, 3 memberNo, 4 isFirst.
	 */
	private static final String[] 		STOVE_ANAL_KEYS = {"tranID", "mGameID", "stepID", "memberNo", "isFirst"};
	private static final String 		TAG 			= LoggerService.class.getSimpleName();
	/**
	 * Preferences file with the last event's tranID, memberNo, mGameID and stepID, plus api_zone.
	 */
	private static final String 		PREF_NAME 		= "stove_anlytics";
	/**
	 * In seconds; the first run starts with no delay.
	 */
	private static final long 			SCHEDULE_TIME 	= 300l; //about 5 min
	
	/**
	 * Replaced with a new executor by startService once stopService has shut it down.
	 */
	private ScheduledExecutorService 		mScheduler 		= Executors.newScheduledThreadPool(1);
	
	/**
	 * True between startService and stopService; the putLog methods start the scheduler when it is
	 * false.
	 */
	private volatile boolean 				isStarted 		= false;
	/**
	 * Keeps run() and send() from starting a second dispatch while one is under way.
	 */
	private volatile boolean 				isRunning 		= false;
	/**
	 * One bulk request at a time: set before it is queued and cleared by both Volley listeners.
	 */
	private volatile boolean				isNetworking	= false;
	/**
	 * Read and written only while this instance's monitor is held, so the background restore never
	 * overwrites a zone set explicitly.
	 */
	private boolean							isApiZoneSet	= false;

	private final PersistentAnalyticsStore 	mStore;
	
	private String mCountry 		= "";
	private String mGameVersion 	= "0.0.0";
	/**
	 * A random UUID for each instance; the store key for every putLog call, and the tranID field
	 * of events built by the 5- and 6-argument putLog and by addToAnalytics.
	 */
	private final String mTranID;
	
	/**
	 * Registers itself with the store first. The country comes from the mobile country code, or
	 * from the default locale when that is empty.
	 */
	public LoggerService(Context context, PersistentAnalyticsStore store) {
		mContext = context;
		mStore = store;
		mStore.setLoggerService(this);
		mCountry = PhoneUtils.getMobileCountryCode(mContext);
		if (TextUtils.isEmpty(mCountry)) {
			mCountry = Locale.getDefault().getCountry();
		}
		
		mGameVersion = getVersion(context);
		// A new instance, as built after clear(), gets a new tranID.
		mTranID = UUID.randomUUID().toString();
		mPrefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		
		// An empty stepID means first use or a clear(). In that case the last stored hit and the
		// zone URL are restored on a background thread. Until that thread finishes,
		// SOCIAL_LOGGER_URL keeps its previous value; once setApiZone has run, it is left alone.
		if (TextUtils.isEmpty(mPrefs.getString("stepID", ""))) {
			//Restore the last stored hit and the api zone into preferences
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					// saveLastHit writes only non-empty fields; if the stored JSON fails to parse,
					// the preferences are left as they were.
					Hit hit = mStore.getLastHit();
					if (hit != null) {
						try {
							saveLastHit(new JSONObject(hit.getTranJson()));
						} catch (Exception e) {}
					}
					
					// Holds the same monitor as setApiZone, so reading isApiZoneSet and writing
					// the URL can't interleave with an explicit zone change.
					synchronized (LoggerService.this) {
						String zone = mPrefs.getString("api_zone", "");
						if (!TextUtils.isEmpty(zone) && !isApiZoneSet) {
							setApiZoneUrl(zone);
						}
					}
				}
			}).start();
		}
		
	}
	
	/**
	 * Lazy and unsynchronized; the context is used only by the call that creates the instance.
	 */
	public static LoggerService getInstance(Context context) {
		if (sService == null) {
			sService = new LoggerService(context);
		}
		return sService;
	}
	
	public LoggerService(Context context) {
		this(context, new PersistentAnalyticsStore(context));
	}
	
	/**
	 * Falls back to "0.0.0" on any exception.
	 */
	private String getVersion(Context context) {
		String version = "0.0.0";
		try {
			String packageName = context.getPackageName();
			PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
			version  = info.versionName;
		} catch (Exception e) {}
		return version;
	}
	
	/**
	 * Fills an empty tranID or mGameID in each stored hit from preferences. A hit with a missing
	 * key or bad JSON makes getString or the parser throw, and the whole batch comes back null.
	 */
	private JSONArray getJsonRequest(List<Hit> list) {
		JSONArray array = null;
		try {
			array = new JSONArray();
			for (Hit hit : list) {
				JSONObject jsonItem = new JSONObject(hit.getTranJson());
				if (TextUtils.isEmpty(jsonItem.getString("tranID"))) {
					jsonItem.put("tranID", mPrefs.getString("tranID", ""));
				}

				String gameID = jsonItem.getString("mGameID");
				if (TextUtils.isEmpty(gameID)) {
					jsonItem.put("mGameID", mPrefs.getString("mGameID", ""));
				}
				
				array.put(jsonItem);
			}

		} catch (Exception e) {
			Log.w(TAG, "");
			array = null;
		}
		return array;
	}
	
	/**
	 * Runs on the scheduler thread; returns without dispatching until both a game ID and an api
	 * zone are saved.
	 */
	@Override
	public void run() {
		String gameID = mPrefs.getString("mGameID", "");
		if (!TextUtils.isEmpty(gameID)) {
			String zone = mPrefs.getString("api_zone", "");
			if (!TextUtils.isEmpty(zone) && !isRunning) {
				isRunning = true;
				mStore.dispatch();
				isRunning = false;
			}
		}
	}

	/**
	 * Copies only non-empty fields, so an event with a blank memberNo keeps the stored one. A
	 * missing key throws and skips the remaining fields, but the finally block still commits the
	 * ones already written.
	 */
	private void saveLastHit(JSONObject json) {
		SharedPreferences.Editor editor = mPrefs.edit();
		try {
			String tranID = json.getString("tranID");
			if (!TextUtils.isEmpty(tranID)) {
				editor.putString("tranID", tranID);
			}
			
			String memberNo = json.getString("memberNo");
			if (!TextUtils.isEmpty(memberNo)) {
				editor.putString("memberNo", memberNo);
			}
			
			String gameID = json.getString("mGameID");
			if (!TextUtils.isEmpty(gameID)) {
				editor.putString("mGameID", gameID);
			}

			String stepID = json.getString("stepID");
			if (!TextUtils.isEmpty(stepID)) {
				editor.putString("stepID", stepID);
			}
		} catch (Exception e) {
		} finally {
			editor.commit();
		}
	}
	
	/**
	 * Posts one event and ignores the reply and any error; it returns true as soon as the request
	 * is queued.
	 */
	private boolean addToAnalytics(Context context, JSONObject jsonRequest) {
		JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, Define.SOCIAL_LOGGER_URL, jsonRequest, 
			new Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					
				}
			}, 
			new ErrorListener() { 
				@Override
				public void onErrorResponse(VolleyError error) {
				
				}
			});	
		RequestManager.getInstance(context).addToRequestQueue(req);
		return true;
	} 
	
	/**
	 * Returns false while an earlier batch is still in flight, so those hits are kept for a later
	 * dispatch. The log line reads the first and last hits, so the list must not be empty.
	 */
	public boolean addToAnalytics(final List<Hit> list) {
		if (isNetworking) {
			return false;
		}
		
		Log.e(TAG, "addToAnalytics : " + list.get(0).getTranID() + " ~ " + list.get(list.size() - 1).getTranID());
		
		isNetworking = true;
		
		JSONArray jsonRequest = getJsonRequest(list);
		JsonArrayRequest req = new JsonArrayRequest(Request.Method.POST, Define.SOCIAL_LOGGER_URL, jsonRequest, 
			new Listener<JSONArray>() {
				@Override
				public void onResponse(JSONArray response) {
					// Cleared before the reply is parsed, so a bad reply doesn't block the next
					// batch.
					isNetworking = false;
					try {
		                JSONObject json = response.getJSONObject(0);
		                int rt = json.getInt("return_code");
		                
		                // Only return_code 0 removes hits. The newest tranTime is passed to
		                // deleteHits: for times 1000, 1500 and 1200, lastHit is the 1500 hit. A
		                // non-numeric time stops the scan at the newest time found so far.
		                if (rt == 0) {
		                	Hit lastHit = null;
		                	try {
		                		for (Hit hit : list) {
				                	long hitTime = Long.parseLong(hit.getTranTime());
				                	if (lastHit == null || Long.parseLong(lastHit.getTranTime()) < hitTime) {
				                		lastHit = hit;
				                	}
			                	}
		                	} catch (Exception ignore) {}
		                	
		                	if (lastHit != null) {
		                		mStore.deleteHits(lastHit.getTranTime());
		                	}
		                }
		            } catch (Exception e) {
		                Log.w(TAG, "", e);
		            }
				}
			}, 
			new ErrorListener() { 
				@Override
				public void onErrorResponse(VolleyError error) {
					isNetworking = false;
					if( error != null ) if( error.getMessage() != null ) try{ Log.e( TAG, String.format( "status [%d] : %s", error.networkResponse.statusCode, error.getMessage() ) ); }catch( Exception e ){ Logger.e( TAG, "Error LoggerService Response..." ); };
				}
			}){
				
				// The server sends a single JSON object. It is wrapped in a one-element array to
				// fit JsonArrayRequest, and the listener reads it at index 0.
				@Override
				protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
					try {
						String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
						JSONArray arrJson = new JSONArray();
						arrJson.put(new JSONObject(jsonString));
						return Response.success(arrJson, HttpHeaderParser.parseCacheHeaders(response));
					} catch (Exception e) {
		                return Response.error(new ParseError(e));
		            }
				}
				
			
		};
		RequestManager.getInstance(mContext).addToRequestQueue(req);
		return true;
	}
	
	/**
	 * Pads on the right with '0': ("12", 6) gives "120000". Every space is replaced, including
	 * spaces inside data, and null becomes "null00".
	 */
	private static String RPadZero(String data, int length) {
		return String.format("%1$-"+ length + "s", data).replaceAll(" ", "0") ;
	}
	
	/**
	 * Builds an event, fills empty fields from preferences, saves it as the last hit and stores it
	 * under mTranID, with utc as its time string. It returns false without storing if a field
	 * can't be put, for example when memberNo isn't numeric.
	 */
	private boolean putLog(String memberNo, String mGameID, String stepID, String stepResult, long utc, boolean isFirst) {
		JSONObject jsonRequest = new JSONObject();
		
		// After stopService() the executor is shut down; starting again here makes a new one.
		if( !isStarted ) startService();
		
		String _tranID 		= mTranID;
		String _memberNo  	= memberNo;
		if (TextUtils.isEmpty(_memberNo)) {
			_memberNo 		= mPrefs.getString("memberNo", "");
		}
		
		String _gameID 	 = mGameID;
		if (TextUtils.isEmpty(_gameID)) {
			_gameID 		= mPrefs.getString("mGameID", "");
		}
		
		String _stepID 		= stepID;
		if (TextUtils.isEmpty(_stepID)) {
			_stepID 		= mPrefs.getString("stepID", "");
		}
		
		// Short step IDs are padded to six characters: "" becomes "000000" and "3" becomes
		// "300000".
		if (_stepID == null || _stepID.length() < 6) {
			_stepID = RPadZero(_stepID, 6);
		}

		try {
			jsonRequest.put(STOVE_ANAL_KEYS[0], 	_tranID);
			if (!TextUtils.isEmpty(_memberNo)) {
				// If memberNo isn't numeric, NumberFormatException is caught below and the event
				// is dropped.
				jsonRequest.put(STOVE_ANAL_KEYS[3], 	Long.parseLong(_memberNo));
			} else {
				jsonRequest.put(STOVE_ANAL_KEYS[3], -1); //no-ok
			}
			
			jsonRequest.put(STOVE_ANAL_KEYS[1], 	_gameID);
			jsonRequest.put(STOVE_ANAL_KEYS[2], 	_stepID);
			jsonRequest.put("utc", 					utc);
			jsonRequest.put("stepResult", 			stepResult);
			jsonRequest.put(STOVE_ANAL_KEYS[4], 	isFirst ? 1 : 0);
			jsonRequest.put("country", 				mCountry);
			jsonRequest.put("game_version", 		mGameVersion);
			jsonRequest.put("anal_version",			Define.ANALYSIS_VER);
			jsonRequest.put("os_version",			android.os.Build.VERSION.SDK_INT);
			jsonRequest.put("os_name",				"android");
		} catch (Exception e) {
			return false;
		}
		// Saved before the store insert, so later events with empty fields take these values even
		// if the insert fails.
		saveLastHit(jsonRequest);
		return mStore.putLog(mTranID, jsonRequest.toString(), Long.valueOf(utc).toString());
	}
	
	/**
	 * Writes the static URL that every request built afterwards will use. "qa", "dev" and
	 * "sandbox" each pick their own host; any other value, null included, picks the last one.
	 */
	private void setApiZoneUrl(String zone) {
		if ("qa".equals(zone)) {
			Define.SOCIAL_LOGGER_URL = "https://qa-apis.messenger.example/logging/sdk/bulk";
		} else if("dev".equals(zone)) {
			Define.SOCIAL_LOGGER_URL = "https://dev-apis.messenger.example/logging/sdk/bulk";
		} else if("sandbox".equals(zone)) {
			Define.SOCIAL_LOGGER_URL = "https://sandbox-apis.messenger.example/logging/sdk/bulk";
		} else {
			Define.SOCIAL_LOGGER_URL = "https://apis.messenger.example/logging/sdk/bulk";
		}
	}
	
	public String getTranID() {
		return mTranID;
	}
	
	/**
	 * Each call adds another fixed-rate task, which is why the putLog methods call it only when
	 * isStarted is false.
	 */
	public void startService() {
		isStarted = true;
		if (mScheduler.isShutdown()) {
			mScheduler = Executors.newScheduledThreadPool(1);
		}
		mScheduler.scheduleAtFixedRate(this, 0, LoggerService.SCHEDULE_TIME, TimeUnit.SECONDS);
	}
	
	/**
	 * After shutdown no new runs start, and the executor can't be reused; startService makes a new
	 * one.
	 */
	public void stopService() {
		isStarted = false;
		mScheduler.shutdown();
	}
	
	/**
	 * Fills and pads fields the same way as putLog, but stamps the device clock and posts the
	 * single event at once. Nothing is stored and the preferences are not updated.
	 */
	public boolean addToAnalytics(String memberNo, String mGameID, String stepID, String stepResult, boolean isFirst) {
		JSONObject jsonRequest = new JSONObject();
		
		String _tranID 			= mTranID;
		String _memberNo  		= memberNo;
		if (TextUtils.isEmpty(_memberNo)) {
			_memberNo 			= mPrefs.getString("memberNo", "");
		}
		
		String _gameID 			= mGameID;
		if (TextUtils.isEmpty(_gameID)) {
			_gameID 			= mPrefs.getString("mGameID", "");
		}
		
		String _stepID 			= stepID;
		if (TextUtils.isEmpty(_stepID)) {
			_stepID 			= mPrefs.getString("stepID", "");
		}
		
		if (_stepID == null || _stepID.length() < 6) {
			_stepID = RPadZero(_stepID, 6);
		}

		try {
			jsonRequest.put(STOVE_ANAL_KEYS[0],    _tranID);
			
			if (!TextUtils.isEmpty(_memberNo)) {
				jsonRequest.put(STOVE_ANAL_KEYS[3], Long.parseLong(_memberNo));
			} else {
				jsonRequest.put(STOVE_ANAL_KEYS[3], -1);	//no-ok 
			}			
			jsonRequest.put(STOVE_ANAL_KEYS[1], _gameID);
			jsonRequest.put(STOVE_ANAL_KEYS[2], _stepID);
			jsonRequest.put("utc", 				System.currentTimeMillis());
			jsonRequest.put("stepResult", 		stepResult);
			jsonRequest.put(STOVE_ANAL_KEYS[4], isFirst ? 1 : 0);
			jsonRequest.put("country", 			mCountry);
			jsonRequest.put("game_version", 	mGameVersion);
			jsonRequest.put("anal_version",		Define.ANALYSIS_VER);
			jsonRequest.put("os_version",		android.os.Build.VERSION.SDK_INT);
			jsonRequest.put("os_name",			"android");
		} catch (Exception e) {
			return false;
		}
		return addToAnalytics(mContext, jsonRequest);
	}
	
	/**
	 * Prefers the time from ConnectionManager; zero or less falls back to the device clock.
	 */
	public boolean putLog(String memberNo, String mGameID, String stepID, String stepResult, boolean isFirst) {
		long utc = ConnectionManager.getInstance(mContext).getMessengerTime();
		if (utc <= 0) {
			utc = System.currentTimeMillis();
		}
		return putLog(memberNo, mGameID, stepID, stepResult, utc, isFirst);
	}
	
	/**
	 * Uses the arguments as given: no fallback from preferences, no stepID padding and no
	 * saveLastHit. The tranID argument goes into the JSON, but the store key is still mTranID.
	 */
	public boolean putLog(String tranID, String memberNo, String mGameID, String stepID, String stepResult, long utc, boolean isFirst) {
		JSONObject jsonRequest = new JSONObject();
		
		if( !isStarted ) startService();
		
		try {
			jsonRequest.put(STOVE_ANAL_KEYS[0],	tranID);
			if (!TextUtils.isEmpty(memberNo)) {
				jsonRequest.put(STOVE_ANAL_KEYS[3], Long.parseLong(memberNo));
			} else {
				jsonRequest.put(STOVE_ANAL_KEYS[3], -1); //no-ok 
			}
			jsonRequest.put(STOVE_ANAL_KEYS[1], mGameID);
			jsonRequest.put(STOVE_ANAL_KEYS[2], stepID);
			jsonRequest.put("utc", 				utc);
			jsonRequest.put("stepResult", 		stepResult);
			jsonRequest.put(STOVE_ANAL_KEYS[4], isFirst ? 1 : 0);
			jsonRequest.put("country", 			mCountry);
			jsonRequest.put("game_version", 	mGameVersion);
			jsonRequest.put("anal_version",		Define.ANALYSIS_VER);
			jsonRequest.put("os_version",		android.os.Build.VERSION.SDK_INT);
			jsonRequest.put("os_name",			"android");
		} catch (Exception e) {
			return false;
		}
		return mStore.putLog(mTranID, jsonRequest.toString(), Long.valueOf(utc).toString());
	}
	
	/**
	 * Returns the last non-empty mGameID saved, or "" if none has been saved yet.
	 */
	public String getMarketGameId() {
		return mPrefs.getString("mGameID", "");
	}
	
	/**
	 * Only memberNo and stepID are reset. mGameID, tranID and api_zone are kept. The next
	 * getInstance builds a new instance with a new tranID, and its empty stepID triggers the
	 * restore. This instance's scheduler is stopped, so only the new one dispatches the store.
	 */
	public void clear() {
		stopService();
		sService = null;
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putString("memberNo", "");
		editor.putString("stepID", "");
		editor.commit();
	}
	
	/**
	 * Persists the zone so that a later instance's restore finds it, and sets isApiZoneSet so this
	 * instance's restore thread leaves the URL alone.
	 */
	public synchronized void setApiZone(String zone) {
		isApiZoneSet = true;
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putString("api_zone", zone);
		editor.commit();
		setApiZoneUrl(zone);
	}
	
	/**
	 * Does the same as run(), but dispatches at once on the caller's thread.
	 */
	public void send() {
		String gameID = mPrefs.getString("mGameID", "");
		if (!TextUtils.isEmpty(gameID)) {
			String zone = mPrefs.getString("api_zone", "");
			if (!TextUtils.isEmpty(zone) && !isRunning) {
				isRunning = true;
				mStore.dispatch();
				isRunning = false;
			}
		}
	}
	
}
