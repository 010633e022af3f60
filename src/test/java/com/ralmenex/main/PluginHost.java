package com.ralmenex.main;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.game.server.StatisticsServer;
import com.kymjs.rxvolley.RxVolley;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays Unity's part for the example and the tests: launches the game's activity, and starts the
 * statistics server stand-in with RxVolley pointed at it.
 */
public final class PluginHost {

    private PluginHost() {
    }

    public static UnityMainActivity launch() {
        return Robolectric.buildActivity(UnityMainActivity.class).setup().get();
    }

    public static StatisticsServer startServer() throws Exception {
        StatisticsServer server = new StatisticsServer();
        System.setProperty(RxVolley.SERVER_PROPERTY, server.url());
        return server;
    }

    /** Waits for the requests in flight, then runs their callbacks on the main thread. */
    public static void settle() {
        for (int round = 0; round < 3; round++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) {
                    shadowOf(looper).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
