/*
 * Groups one game's id, icon URL and name with its per-market ids and market entries. Market
 * entries added through addMarketGameInfo are kept in an order that puts Google Play entries
 * first.
 */
package com.fenvozo.messenger.model;

import java.util.ArrayList;

public class GameListInfoModel {
	
    private String gameId;
    private String gameIconUrl;
    private String gameName;	
    private ArrayList<String> marketGameIds;
	private ArrayList<MarketGameInfo> marketGameInfos;
	
	public String getGameId() {
		return gameId;
	}
	public void setGameId(String gameId) {
		this.gameId = gameId;
	}
	public String getGameIconUrl() {
		return gameIconUrl;
	}
	public void setGameIconUrl(String gameIconUrl) {
		this.gameIconUrl = gameIconUrl;
	}
	public String getGameName() {
		return gameName;
	}
	public void setGameName(String gameName) {
		this.gameName = gameName;
	}
	public ArrayList<String> getMarketGameIds() {
		return marketGameIds;
	}
	public void setMarketGameIds(ArrayList<String> marketGameIds) {
		this.marketGameIds = marketGameIds;
	}
	public ArrayList<MarketGameInfo> getMarketGameInfos() {
		return marketGameInfos;
	}
	public void setMarketGameInfos(ArrayList<MarketGameInfo> marketGameInfos) {
		this.marketGameInfos = marketGameInfos;
	}
	
	/**
	 * Creates the list on first use. Entries named exactly "GOOGLE_PLAY" go to index 0, so the
	 * latest such entry comes first; others append in call order. A null argument or a null market
	 * name throws.
	 */
	public void addMarketGameInfo(MarketGameInfo marketGameInfo) {
		if(marketGameInfos == null) {
			marketGameInfos = new ArrayList<MarketGameInfo>();
		}
		if(marketGameInfo.getMarketName().equals("GOOGLE_PLAY")) {
			marketGameInfos.add(0, marketGameInfo);
		}
		else {
			marketGameInfos.add(marketGameInfo);
		}
	}
	
}
