/*
 * Holds one play-time tick as four strings. With only setters, Gson reads the fields by
 * reflection, so each field name is its JSON key.
 */
package com.game.sdk.domain.nsbean;

/**
 * One play-time tick, sent as JSON to the gameTime API.
 */
public class NSGameTimeDuration {
    /**
     * Play time in milliseconds: the tests expect "1000" for a one-second tick.
     */
    private String onlineTime;
    private String deviceId;
    private String timestamp;
    private String appId;

    public void setOnlineTime(String onlineTime) {
        this.onlineTime = onlineTime;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
