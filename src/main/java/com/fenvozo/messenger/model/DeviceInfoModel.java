package com.fenvozo.messenger.model;

/**
 * The device part of the token refresh request; Gson writes the field names as the JSON keys.
 */
public class DeviceInfoModel {
    private String device_id;
    private String device_name;
    private String phone_number;
    private String language;
    private String mnc;
    private String mcc;
    private String os_name;
    private String os_version;
    private String rooting;
    private String country;

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }
    public void setDevice_name(String device_name) {
        this.device_name = device_name;
    }
    public void setPhone_number(String phone_number) {
        this.phone_number = phone_number;
    }
    public void setLanguage(String language) {
        this.language = language;
    }
    public void setMnc(String mnc) {
        this.mnc = mnc;
    }
    public void setMcc(String mcc) {
        this.mcc = mcc;
    }
    public void setOs_name(String os_name) {
        this.os_name = os_name;
    }
    public void setOs_version(String os_version) {
        this.os_version = os_version;
    }
    public void setRooting(String rooting) {
        this.rooting = rooting;
    }
    public void setCountry(String country) {
        this.country = country;
    }
}
