package com.game.sdk.domain.nsbean;

import java.util.List;

/**
 * A queued batch of play-time ticks, the body of gameTime/saveList.
 */
public class NSGameTimeData {
    private List<NSGameTimeDuration> data;

    public List<NSGameTimeDuration> getData() {
        return data;
    }

    public void setData(List<NSGameTimeDuration> data) {
        this.data = data;
    }
}
