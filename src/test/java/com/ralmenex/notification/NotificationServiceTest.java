/*
 * Tests NotificationService end to end under Robolectric. Scheduling puts exact alarms into the
 * shadow AlarmManager. fire() sends an alarm's PendingIntent and runs the main looper, so the
 * receiver posts the notification; with an image and overlay permission, it also adds an overlay
 * window. Tests then check the alarms' saved extras, the shadow NotificationManager and the window
 * manager's views. SetNotification's arguments are id, day offset, hour, minute, repeat seconds,
 * title, message, ticker and source; the image form adds image path, text and stroke colours,
 * width offset and font name.
 */
package com.ralmenex.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;

import com.ralmenex.main.PluginHost;
import com.ralmenex.main.UnityMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {
    /**
     * Opened as an asset and, in one test, copied to a file, so the image argument is tested both
     * as an asset path and as a file path.
     */
    private static final String ASSET_IMAGE = "InfGames/NotificationService/image_close.png";

    private UnityMainActivity activity;
    private AlarmManager alarmManager;
    private NotificationManager notificationManager;

    @Before
    public void setUp() {
        activity = PluginHost.launch();
        alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void tearDown() {
        // Passes the activity so that any overlay window a test left open is removed after it.
        NotificationService.RemoveAllNotifyWindows(activity);
    }

    private List<ScheduledAlarm> alarms() {
        return shadowOf(alarmManager).getScheduledAlarms();
    }

    private static Intent extras(ScheduledAlarm alarm) {
        // The extras a scheduled alarm will deliver, read from its PendingIntent's saved intent.
        return shadowOf(alarm.operation).getSavedIntent();
    }

    /**
     * Local time today plus days, at hour:minute with seconds and milliseconds set to zero; at(2,
     * 9, 30) is two days ahead at 09:30:00.000, and adding to DAY_OF_YEAR rolls over month and
     * year ends.
     */
    private static long at(int days, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, days);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /** Delivers the alarm's broadcast, which reaches the receiver through the manifest. */
    private static void fire(ScheduledAlarm alarm) throws Exception {
        alarm.operation.send();
        // Idling the main looper runs the receiver before the test's assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The overlay windows: those, beside the activity's, that hold a NotificationTextView. */
    private List<View> overlays() {
        WindowManager windowManager = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        List<View> overlays = new ArrayList<>();
        for (View view : ((ShadowWindowManagerImpl) shadowOf(windowManager)).getViews()) {
            // Only FrameLayouts with a direct NotificationTextView child count, which leaves out
            // the activity's own window.
            if (view instanceof FrameLayout && child(view, NotificationTextView.class) != null) {
                overlays.add(view);
            }
        }
        return overlays;
    }

    /**
     * Returns the first direct child of the type, or null; deeper views are not searched.
     */
    private static <T extends View> T child(View overlay, Class<T> type) {
        ViewGroup layout = (ViewGroup) overlay;
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (type.isInstance(layout.getChildAt(i))) {
                return type.cast(layout.getChildAt(i));
            }
        }
        return null;
    }

    private static void image(int id, String image) {
        // Every image notification fires today at 08:15 without repeating, with the same text,
        // colours, font and source src-img.
        NotificationService.SetNotificationWithImage(id, 0, 8, 15, 0, "Title", "Message", "Ticker", image, "#FFFFFF", "#000000", 4, "font.ttf", "src-img");
    }

    @Test
    public void setNotificationSchedulesAnExactAlarm() {
        NotificationService.SetNotification(7, 2, 9, 30, 0, "Title", "Message", "Ticker", "src-7");
        // A negative day offset is expected to trigger today, at(0, 10, 45), not three days back.
        NotificationService.SetNotification(8, -3, 10, 45, 0, "Title", "Message", "Ticker", "src-8");
        // Index 1 is the id 7 alarm and index 0 is the id 8 one, which triggers earlier.
        ScheduledAlarm alarm = alarms().get(1);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertTrue(alarm.isAllowWhileIdle());
        assertEquals(at(2, 9, 30), alarm.getTriggerAtMs());
        Intent intent = extras(alarm);
        assertEquals("Title", intent.getStringExtra("title"));
        assertEquals("Message", intent.getStringExtra("message"));
        assertEquals("Ticker", intent.getStringExtra("ticker"));
        assertEquals("src-7", intent.getStringExtra("notification_source"));
        assertEquals(7, intent.getIntExtra("id", 0));
        assertEquals(at(0, 10, 45), alarms().get(0).getTriggerAtMs());
    }

    @Test
    public void setNotificationWithImageCarriesTheOverlayOptions() {
        image(3, ASSET_IMAGE);
        Intent intent = extras(alarms().get(0));
        assertEquals(ASSET_IMAGE, intent.getStringExtra("notification_image"));
        assertEquals("#FFFFFF", intent.getStringExtra("text_color"));
        assertEquals("#000000", intent.getStringExtra("text_stroke_color"));
        assertEquals(4, intent.getIntExtra("text_width_offset", 0));
        assertEquals("font.ttf", intent.getStringExtra("text_font_name"));
        assertEquals("src-img", intent.getStringExtra("notification_source"));
    }

    @Test
    public void firedAlarmPostsTheNotificationAndSchedulesTheRepeat() throws Exception {
        NotificationService.SetNotification(5, 0, 7, 5, 86400, "Title", "Message", "Ticker", "src-5");
        fire(alarms().get(0));
        Notification notification = shadowOf(notificationManager).getNotification(5);
        assertEquals("Title", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Message", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(UnityMainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("src-5", tap.getStringExtra("notification_source"));
        // Firing replaced the alarm rather than adding one: a single alarm remains, set for
        // tomorrow at 07:05.
        assertEquals(1, alarms().size());
        assertEquals(at(1, 7, 5), alarms().get(0).getTriggerAtMs());
        // A notification without an image adds no overlay window.
        assertTrue(overlays().isEmpty());

        // An hourly repeat keeps its interval instead of going back to the first time of day.
        Calendar now = Calendar.getInstance();
        NotificationService.SetNotification(6, 0, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), 3600, "T", "M", "T", "src-6");
        // The id 6 alarm, set for the current minute, is due before id 5's next-day alarm.
        fire(shadowOf(alarmManager).peekNextScheduledAlarm());
        long next = shadowOf(alarmManager).peekNextScheduledAlarm().getTriggerAtMs();
        // The bound is one hour plus a minute (3,660,000 ms). That rules out a next-day trigger at
        // the same hour and minute, about 24 hours on.
        assertTrue(next > System.currentTimeMillis() && next <= now.getTimeInMillis() + 3660000);
    }

    @Test
    public void firedAlarmWithAnImageShowsTheOverlayWhenPermitted() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        image(1, ASSET_IMAGE);
        fire(alarms().get(0));
        View overlay = overlays().get(0);
        // TYPE_APPLICATION_OVERLAY is a window above other apps, which needs the draw-over-apps
        // permission granted above.
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, ((WindowManager.LayoutParams) overlay.getLayoutParams()).type);
        assertEquals("Message", child(overlay, NotificationTextView.class).getText().toString());
        child(overlay, Button.class).performClick();
        assertTrue(overlays().isEmpty());

        File file = new File(activity.getFilesDir(), "picture.png");
        try (InputStream in = activity.getAssets().open(ASSET_IMAGE)) {
            Files.copy(in, file.toPath());
        }
        image(2, file.getPath());
        fire(alarms().get(1));
        overlay = overlays().get(0);
        // A tap on the background opens the game and closes the overlay.
        View background = ((ViewGroup) overlay).getChildAt(0);
        // A DOWN and then an UP at the same point, with no movement between them, make a tap.
        background.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        background.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("src-img", opened.getStringExtra("notification_source"));
        assertTrue(overlays().isEmpty());

        ShadowSettings.setCanDrawOverlays(false);
        // Without the permission, firing still posts the notification but adds no overlay. Three
        // fires over two ids leave two notifications, so reposting an id replaces its
        // notification.
        fire(alarms().get(0));
        assertTrue(overlays().isEmpty());
        assertEquals(2, shadowOf(notificationManager).size());
    }

    @Test
    public void cancelNotificationRemovesOnlyThatAlarm() {
        // Both alarms share the same time, so only the id tells them apart when one is cancelled.
        NotificationService.SetNotification(1, 1, 9, 0, 0, "A", "A", "A", "a");
        NotificationService.SetNotification(2, 1, 9, 0, 0, "B", "B", "B", "b");
        NotificationService.CancelNotification(1);
        assertEquals(1, alarms().size());
        assertEquals(2, extras(alarms().get(0)).getIntExtra("id", 0));
    }

    @Test
    public void cleanNotificationsRemovesNotificationsAndOverlays() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        NotificationService.SetNotification(1, 0, 9, 0, 0, "A", "A", "A", "a");
        image(2, ASSET_IMAGE);
        // Id 1 has no image, so only id 2's alarm adds an overlay.
        fire(alarms().get(0));
        fire(alarms().get(1));
        // Cleaning one id removes only its notification; id 2's notification and overlay stay
        // until CleanAllNotifications clears both.
        NotificationService.CleanNotification(1);
        assertNull(shadowOf(notificationManager).getNotification(1));
        assertEquals(1, shadowOf(notificationManager).size());
        assertEquals(1, overlays().size());
        NotificationService.CleanAllNotifications();
        assertEquals(0, shadowOf(notificationManager).size());
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void getIntentReadsTheLaunchExtraUntilCleared() {
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), UnityMainActivity.class).putExtra("notification_source", "daily");
        // A second UnityMainActivity is built with this launch intent, and GetIntent is expected
        // to read its extras.
        Robolectric.buildActivity(UnityMainActivity.class, launch).setup();
        assertEquals("daily", NotificationService.GetIntent("notification_source"));
        // A missing key gives null; after ClearIntent, the source key gives null too.
        assertNull(NotificationService.GetIntent("other"));
        NotificationService.ClearIntent();
        assertNull(NotificationService.GetIntent("notification_source"));
    }

    @Test
    public void areNotificationsEnabledFollowsTheSystem() {
        shadowOf(notificationManager).setNotificationsEnabled(false);
        assertFalse(NotificationService.AreNotificationsEnabled());
        shadowOf(notificationManager).setNotificationsEnabled(true);
        assertTrue(NotificationService.AreNotificationsEnabled());
    }

    @Test
    public void openNotificationSettingsOpensThisAppsScreen() {
        NotificationService.OpenNotificationSettings();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // This settings screen is named by package through EXTRA_APP_PACKAGE, not by a package:
        // URI as the other settings screens in these tests are.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, intent.getAction());
        assertEquals(activity.getPackageName(), intent.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }
}
