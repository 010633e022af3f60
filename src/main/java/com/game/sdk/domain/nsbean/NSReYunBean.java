/*
 * Carries one install or startup report as 22 string fields with setters only. With no getters,
 * the fields reach the JSON only through reflection, as Gson uses, so each field name is its JSON
 * key and renaming or removing one changes what the server receives. The shared Gson is built with
 * default settings, and those leave out any field that was never set rather than writing null. A
 * report therefore needs only the setters whose values it has.
 */
package com.game.sdk.domain.nsbean;

/**
 * The install and startup report, sent as JSON to regUser and gameTrackingio.
 */
public class NSReYunBean {
    private String campaignid;
    private String ryos;
    private String manufacturer;
    private String network;
    private String op;
    private String rydevicetype;
    private String resolution;
    /**
     * NSSDkManagerTest finds the saved sp_device_id value here in both the install body and the
     * startup body.
     */
    private String deviceId;
    /**
     * "install" for a device's first report and "startup" for a returning one. NSSDkManagerTest
     * checks the first in the regUser body and the second in the gameTrackingio body.
     */
    private String type;
    private String userDeviceId;
    private String gameId;
    private String appId;
    private String idfa;
    private String idfv;
    private String imei;
    private String androidid;
    private String tz;
    private String ip;
    private String ryosversion;
    private String appVersion;
    private String libVersion;
    /**
     * Kept as a string like every other field, so a numeric time must be turned into text before
     * it is set.
     */
    private String timestamp;

    public void setCampaignid(String campaignid) {
        this.campaignid = campaignid;
    }

    public void setRyos(String ryos) {
        this.ryos = ryos;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public void setNetwork(String network) {
        this.network = network;
    }

    public void setOp(String op) {
        this.op = op;
    }

    public void setRydevicetype(String rydevicetype) {
        this.rydevicetype = rydevicetype;
    }

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUserDeviceId(String userDeviceId) {
        this.userDeviceId = userDeviceId;
    }

    public void setGameId(String gameId) {
        this.gameId = gameId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setIdfa(String idfa) {
        this.idfa = idfa;
    }

    public void setIdfv(String idfv) {
        this.idfv = idfv;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public void setAndroidid(String androidid) {
        this.androidid = androidid;
    }

    public void setTz(String tz) {
        this.tz = tz;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setRyosversion(String ryosversion) {
        this.ryosversion = ryosversion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setLibVersion(String libVersion) {
        this.libVersion = libVersion;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }
}
