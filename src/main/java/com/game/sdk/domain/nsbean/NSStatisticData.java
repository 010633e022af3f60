package com.game.sdk.domain.nsbean;

import java.util.List;

/**
 * A queued batch of reports, the body of the saveList uploads.
 */
public class NSStatisticData {
    private List<NSStatisticsBean> data;

    public List<NSStatisticsBean> getData() {
        return data;
    }

    public void setData(List<NSStatisticsBean> data) {
        this.data = data;
    }
}
