/*
 * Holds one event report as eight strings. With setters only, Gson serializes it by reflection:
 * field names are the JSON keys, and unset fields are left out.
 */
package com.game.sdk.domain.nsbean;

/**
 * One user or ad event report, sent as JSON to the statistics server.
 */
public class NSStatisticsBean {
    private String deviceId;
    private String appId;
    private String timestamp;
    private String ip;
    /**
     * The tests' user reports use the codes "0" to "4".
     */
    private String type;
    /**
     * NSSDkManagerTest expects "adCode":"c-home" in the logEvent body.
     */
    private String adCode;
    private String level;
    private String userName;

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setAdCode(String adCode) {
        this.adCode = adCode;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
