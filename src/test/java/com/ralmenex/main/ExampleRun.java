/*
 * Runs the plug-in once the way the game would, then prints the outcome: the requests the local
 * statistics server received, and when the notification alarm is set to fire. PluginHost plays
 * Unity's part. The requests are only complete after settle, so the listing must follow it.
 */
package com.ralmenex.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import com.game.sdk.NSSDkManager;
import com.game.server.StatisticsServer;
import com.ralmenex.notification.NotificationService;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Date;

/**
 * The start: launches the game's activity and calls the plug-in as the game's scripts do, then
 * prints what came back. Run it with: mvn -q test -Dtest=ExampleRun
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        StatisticsServer server = PluginHost.startServer();
        // A config with a single enabled space, enough for initStatistics to fetch and cache.
        server.setData("/game-management/api/adScreen/queryByAppId",
                "{\"time\":3,\"spaceCodeMap\":{\"ad-1\":\"home\"},\"spaceNameMap\":{\"home\":{\"enable\":true}}}");
        PluginHost.launch();
        System.out.println("Launched " + UnityPlayer.currentActivity.getClass().getName());

        NSSDkManager.getInstance().initStatistics(UnityPlayer.currentActivity, "1001");
        // Schedules a local notification. Its alarm is read back below from Robolectric's shadow
        // AlarmManager instead of waiting for it to fire.
        NotificationService.SetNotification(1, 1, 9, 30, 0, "Daily reward", "Your reward is waiting", "Reward", "example");
        // Lets the initStatistics requests finish before the server's log is printed.
        PluginHost.settle();

        System.out.println("The statistics server received:");
        for (StatisticsServer.Request request : server.requests()) {
            System.out.println("  POST " + request);
        }
        AlarmManager alarmManager = (AlarmManager) UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
        // Reads the earliest scheduled alarm without removing it.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).peekNextScheduledAlarm();
        System.out.println("Alarm scheduled for " + new Date(alarm.getTriggerAtMs()) + " (type " + alarm.getType() + ")");
        server.stop();
    }
}
