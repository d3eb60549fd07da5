package com.fenvozo.messenger.model;

/**
 * Body of the token refresh request; Gson writes the field names as the JSON keys.
 */
public class RefreshAccessTokenModel {
    private String refresh_token;
    private String market_game_id;
    private DeviceInfoModel device_info;
    private String push_id;

    public void setRefresh_token(String refresh_token) {
        this.refresh_token = refresh_token;
    }
    public void setMarket_game_id(String market_game_id) {
        this.market_game_id = market_game_id;
    }
    public void setDevice_info(DeviceInfoModel device_info) {
        this.device_info = device_info;
    }
    public void setPush_id(String push_id) {
        this.push_id = push_id;
    }
}
