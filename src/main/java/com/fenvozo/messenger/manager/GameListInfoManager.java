/*
 * Loads the game catalogue from a JSON endpoint with Volley and answers lookups from it, then
 * launches an installed game or opens a store page to install it. initGameList fills three shared
 * structures: gameListHash maps each game ID to its model, gameList holds game IDs in server
 * order, and marketListHash maps each store-specific ID to its game ID. Lookup methods first map a
 * market ID to a game ID through marketListHash and then read the model from gameListHash.
 * hasGameApp, runGame and installApp each walk the market entries of one game, and runOrInstallApp
 * picks between the last two.
 */
package com.fenvozo.messenger.manager;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.fenvozo.messenger.Define;
import com.fenvozo.messenger.database.MessengerProvider;
import com.fenvozo.messenger.listener.WorkResultListener;
import com.fenvozo.messenger.model.GameListInfoModel;
import com.fenvozo.messenger.model.MarketGameInfo;
import com.fenvozo.messenger.sdk.MessengerSDK;
import com.fenvozo.messenger.util.Logger;
import com.fenvozo.messenger.util.P;
import com.fenvozo.messenger.view.MessengerAlert;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameListInfoManager {
    private static final String TAG = "GameListManager";
    private static GameListInfoManager gameListManager;
    /**
     * Static guard set when a load starts. It is cleared only on a network or JSON error, so after
     * a successful load every further initGameList call is refused.
     */
    private static boolean isInitGameList = false;

    /**
     * Keyed by game ID; initGameList overwrites entries by key and, unlike gameList, never clears
     * this map.
     */
    private HashMap<String, GameListInfoModel> gameListHash = new HashMap<String, GameListInfoModel>();
    private ArrayList<String> gameList = new ArrayList<String>();
    /**
     * Filled only from non-Apple market entries, and entries from earlier loads are overwritten by
     * key, not removed.
     */
    private HashMap<String, String> marketListHash = new HashMap<String, String>();

    /**
     * The first call creates the shared instance, and later calls return that same one.
     */
    public static GameListInfoManager getInstance() {
        if (gameListManager == null) {
            gameListManager = new GameListInfoManager();
        }
        return gameListManager;
    }

    /**
     * Returns null for a null or unknown ID and when the stored name is null. optString stores ""
     * for a missing "game_nm", so such a game returns "" rather than null.
     */
    public String getGameIdToGameName(String gameId) {
        if (gameId == null) {
            return null;
        } else if (gameListHash.containsKey(gameId)){
            String gameName = gameListHash.get(gameId).getGameName();
            if (gameName != null) {
                return gameName;
            }
        }
        return null;
    }

    public String getMarketIdToGameName(String marketGameId) {
        if (marketGameId == null) {
            return null;
        } else {
            String gameId = marketIdToGameId(marketGameId);
            return getGameIdToGameName(gameId);
        }
    }

    /**
     * Returns the ID stored in the model found under the given key, or "" when the key is unknown
     * or the stored ID is empty.
     */
    public String getGameId(String gameID) {
        if (gameListHash.containsKey(gameID)){
            String gameId = gameListHash.get(gameID).getGameId();
            if (!TextUtils.isEmpty(gameId)) {
                return gameId;
            }
        }
        return "";
    }

    /**
     * Requires a non-empty URL, and a missing "icon_url" is stored as "" by optString, so such a
     * game yields null here.
     */
    public String getGameIcon(String gameID) {
        if (gameListHash.containsKey(gameID)){
            String gameIcon = gameListHash.get(gameID).getGameIconUrl();
            if (gameIcon != null && gameIcon.length() > 0) {
                return gameIcon;
            }
        }
        return null;
    }

    /**
     * Falls back to the argument itself, so a plain game ID passes through: "G1" with no market
     * mapping stays "G1" and is then looked up in gameListHash.
     */
    public String marketIdToGameId(String marketGameId) {
        return marketListHash.containsKey(marketGameId) ? marketListHash.get(marketGameId) : marketGameId;
    }
    /**
     * Returns null for a null or unknown game ID; otherwise it returns whatever list the model
     * holds.
     */
    public ArrayList<MarketGameInfo> getGameIdToMarketInfos(String gameId) {
        return gameId != null && gameListHash.containsKey(gameId) ? gameListHash.get(gameId).getMarketGameInfos() : null;
    }
    public ArrayList<MarketGameInfo> getMarketIdToMarketInfos(String marketGameId) {
        if (marketGameId == null) {
            return null;
        } else {
            String gameId = marketIdToGameId(marketGameId);
            return getGameIdToMarketInfos(gameId);
        }
    }
    /**
     * Calls are refused with 860006 while a load is pending or after one has succeeded.
     * synchronized makes the check and set of the flag atomic among callers of this method.
     */
    public synchronized void initGameList(final Context context, final WorkResultListener<Boolean> workResultListener) {

        if (isInitGameList) {
            workResultListener.onFail(860006, "Was already task");
            return;
        }
        isInitGameList = true;


        // The request is asynchronous: this method returns before the list has arrived, and the
        // change notifications fire once it has been read.
        JsonObjectRequest request = new JsonObjectRequest(Define.GAME_LIST_URL, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // A null response produces no callback at all and leaves isInitGameList
                        // set.
                        if(response != null) {
                            boolean result = false;

                            try {
                                // Set before parsing so that any JSONException flips it back to
                                // false. That happens on a missing "game_all_info_map_list" or
                                // "market_game_list" array or on a non-object element, and games
                                // parsed before the error stay in the lists.
                                result = true;
                                JSONArray games = response.getJSONArray("game_all_info_map_list");
                                gameList.clear();
                                int length = games.length();
                                for (int i = 0; i < length; i++) {
                                    GameListInfoModel gameListInfo = new GameListInfoModel();
                                    JSONObject game = games.getJSONObject(i);
                                    gameListInfo.setGameId(game.optString("game_id"));
                                    gameListInfo.setGameName(game.optString("game_nm"));
                                    gameListInfo.setGameIconUrl(game.optString("icon_url"));
                                    ArrayList<String> marketGameIds = new ArrayList<String>();
                                    JSONArray marketGames = game.getJSONArray("market_game_list");
                                    for (int j = 0, marketGamesCount = marketGames.length(); j < marketGamesCount; j++) {
                                        JSONObject marketGame = marketGames.getJSONObject(j);
                                        String marketName = marketGame.optString("market_name");
                                        // Apple App Store entries are skipped, so they never reach
                                        // marketListHash or the model's market list.
                                        if (!marketName.equals("APPLE_APP_STORE")) {
                                            MarketGameInfo marketGameInfo = new MarketGameInfo();
                                            marketGameInfo.setMarketGameId(marketGame.optString("market_game_id"));
                                            marketGameInfo.setPackageName(marketGame.optString("package_name"));
                                            marketGameInfo.setMarketName(marketName);
                                            marketGameInfo.setAppId(marketGame.optString("app_id"));
                                            gameListInfo.addMarketGameInfo(marketGameInfo);
                                            marketGameIds.add(marketGameInfo.getMarketGameId());
                                            // Each market ID points back to its owning game, and
                                            // marketIdToGameId resolves through this mapping.
                                            marketListHash.put(marketGameInfo.getMarketGameId(), gameListInfo.getGameId());
                                        }
                                    }
                                    gameListInfo.setMarketGameIds(marketGameIds);
                                    // gameList is cleared above, so a load after a failed one
                                    // does not list a game twice.
                                    gameList.add(gameListInfo.getGameId());
                                    gameListHash.put(gameListInfo.getGameId(), gameListInfo);
                                }

                            } catch (JSONException e) {
                                isInitGameList = false;
                                e.printStackTrace();
                                result = false;
                            }
                            // 방/로스터 목록 갱신 알림
                            context.getContentResolver().notifyChange(MessengerProvider.RoomTable.CONTENT_URI, null);
                            context.getContentResolver().notifyChange(MessengerProvider.RoomRosterTable.CONTENT_URI, null);
                            // The listener gets true only when the whole array parsed. A JSON
                            // error leads to onResult(false) rather than onFail.
                            workResultListener.onResult(result);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // 실패 시 다시 요청할 수 있도록 한다
                        isInitGameList = false;
                        // Uses the Volley error's message when it has one; an error without a
                        // message reports the fixed network text.
                        String msg = (error != null && !TextUtils.isEmpty(error.getMessage())) ? error.getMessage() : "Can not connect to the network.";
                        workResultListener.onFail(860004, msg);
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Headers carry the account's access token and the current configuration's
                // language in lowercase, e.g. "ko" for a Korean locale.
                Configuration configuration = context.getResources().getConfiguration();
                Locale locale = configuration.locale;
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("authorization", MessengerSDK.getInstance().getAccountModel(context).getAccessToken());
                headers.put("Accept-Language", locale.getLanguage().toLowerCase());
                return headers;
            };
        };

        // A new RequestQueue is created on each call, and the request is added to it.
        Volley.newRequestQueue(context).add(request);
    }

    /**
     * Returns the field itself, which the next successful response clears and refills.
     */
    public ArrayList<String> getGameList(){
        return gameList;
    }
    /**
     * apk 설치 여부 체크
     */
    public boolean hasGameApp(Context context, String gameId) {


        // Returns true as soon as any market entry's package has a launch intent. An exception for
        // one entry is logged and the next is tried, and unknown game IDs yield false.
        ArrayList<MarketGameInfo> marketGameInfos = getGameIdToMarketInfos(gameId);
        if(marketGameInfos != null) {
            for(MarketGameInfo marketGameInfo : marketGameInfos) {
                try {
                    Intent intent = context.getPackageManager().getLaunchIntentForPackage(marketGameInfo.getPackageName());
                    if(intent != null) {
                        return true;
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * 해당 GameId 의 게임을 실행한다.
     */
    public void runGame(Context context, String gameId) {
        Intent intent = null;

        ArrayList<MarketGameInfo> marketGameInfos = getGameIdToMarketInfos(gameId);
        if(marketGameInfos != null) {
            // Stops at the first entry whose startActivity call returns without throwing. A
            // throwing entry is logged and the next is tried, and nothing happens for an unknown
            // game ID.
            for(MarketGameInfo marketGameInfo : marketGameInfos) {
                try {
                    intent = context.getPackageManager().getLaunchIntentForPackage(marketGameInfo.getPackageName());
                    context.startActivity(intent);
                    break;
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 해당 GameId 로 apk 설치할 수 있도록한다.
     */
    public void installApp(Context context, String gameId) {
        Intent intent = null;

        ArrayList<MarketGameInfo> marketGameInfos = getGameIdToMarketInfos(gameId);
        if(marketGameInfos != null) {
            for(MarketGameInfo marketGameInfo : marketGameInfos) {
                try {
                    intent = new Intent(Intent.ACTION_VIEW);
                    // NEW_TASK is required to start an activity from a context that is not an
                    // Activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if ( marketGameInfo.getMarketName().equals("GOOGLE_PLAY") ) {
                        Logger.e(TAG, "google");
                        intent.setData(Uri.parse("market://details?id=" + marketGameInfo.getAppId()));

                    } else if ( marketGameInfo.getMarketName().equals("AMAZON_APP_STORE") ) {
                        Logger.e(TAG, "amazon");
                        intent.setData(Uri.parse("amzn://apps/android?p=" + marketGameInfo.getAppId()));

                    } else if ( marketGameInfo.getMarketName().equals("SKT_T_STORE") ) {
                        Logger.e(TAG, "tstore");
                        intent.setData(Uri.parse("tstore://PRODUCT_VIEW/" + marketGameInfo.getAppId() + "/0"));

                    } else if ( marketGameInfo.getMarketName().equals("NHN_N_STORE") ) {
                        Logger.e(TAG, "nstroe");
                        intent.setData(Uri.parse("appstore://store?version=7&action=view&productNo=" + marketGameInfo.getAppId()));

                    }
                    // The first entry that starts ends the loop. Each entry whose start throws
                    // shows its own no-market alert before the next is tried, so a game with
                    // several failing stores shows several alerts.
                    context.startActivity(intent);
                    break;
                } catch(Exception e) {
                    e.printStackTrace();
                    MessengerAlert alert = new MessengerAlert(context);
                    alert.setGoneNegativeBtn();
                    alert.setDesc(P.getString(context, "common_alert_notice_nomarket"));
                    alert.show();
                }
            }
        }
    }
    /**
     * 설치된 게임이면 실행하고, 아니면 마켓 설치 화면을 연다.
     */
    public void runOrInstallApp(Context context, String gameId) {

        // Whether the game is installed is decided by hasGameApp's launch-intent check over the
        // same market entries that runGame walks.
        if (hasGameApp(context, gameId)) {
            runGame(context, gameId);
        } else {
            installApp(context, gameId);
        }
    }
}
