package com.fenvozo.messenger.model;

/**
 * One market's entry of a game: market name, market game id, package and store app id.
 */
public class MarketGameInfo {
    private String marketGameId;
    private String packageName;
    private String marketName;
    private String appId;

    public String getMarketGameId() {
        return marketGameId;
    }
    public void setMarketGameId(String marketGameId) {
        this.marketGameId = marketGameId;
    }
    public String getPackageName() {
        return packageName;
    }
    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
    public String getMarketName() {
        return marketName;
    }
    public void setMarketName(String marketName) {
        this.marketName = marketName;
    }
    public String getAppId() {
        return appId;
    }
    public void setAppId(String appId) {
        this.appId = appId;
    }
}
