/*
 * Tests DeviceService's static calls and Console against Robolectric shadows of the launched
 * activity and its application. Each test first sets state through a shadow: accounts, secure
 * settings, the clock, package info or overlay permission. It then calls one static method. Last,
 * it reads back the result: the next activity started, the application's broadcasts, the clipboard
 * or the log.
 */
package com.ralmenex.nativecommon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.provider.Settings;
import android.util.Log;

import com.ralmenex.main.PluginHost;
import com.ralmenex.main.UnityMainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class DeviceServiceTest {
    private UnityMainActivity activity;

    @Before
    public void setUp() {
        activity = PluginHost.launch();
    }

    /**
     * Takes the next started intent off the shadow's queue, so each call consumes one; it gives
     * null when nothing was started.
     */
    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Broadcasts build up over a test, so indexes 0, 1 and 2 follow the order of the calls.
     */
    private List<Intent> broadcasts() {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
    }

    @Test
    public void getEmailAccountReturnsTheFirstEmailAddress() {
        // With no accounts, the answer is an empty string, not null.
        assertEquals("", DeviceService.GetEmailAccount());
        // An account whose name is no email address and whose type is not com.google still gives
        // an empty string; the test does not tell those two conditions apart.
        shadowOf(AccountManager.get(activity)).addAccount(new Account("player one", "com.game"));
        assertEquals("", DeviceService.GetEmailAccount());
        shadowOf(AccountManager.get(activity)).addAccount(new Account("player@example.com", "com.google"));
        assertEquals("player@example.com", DeviceService.GetEmailAccount());
    }

    @Test
    public void startAddGoogleAccountIntentOpensTheAddAccountScreen() {
        DeviceService.StartAddGoogleAccountIntent();
        Intent intent = started();
        assertEquals(Settings.ACTION_ADD_ACCOUNT, intent.getAction());
        // Comparing the whole flag value means NEW_TASK must be the only flag set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags());
        assertArrayEquals(new String[]{"com.google"}, intent.getStringArrayExtra(Settings.EXTRA_ACCOUNT_TYPES));
    }

    @Test
    public void getAndroidIdReadsSecureSettings() {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("a1b2c3", DeviceService.GetAndroidID());
    }

    @Test
    public void getGoogleAdvertiseIdIsEmptyWithoutPlayServices() throws Exception {
        assertEquals("", DeviceService.GetGoogleAdvertiseID());
        AtomicReference<String> offMain = new AtomicReference<>();
        // A call from a worker thread must also give an empty string; the AtomicReference carries
        // the result back across threads.
        Thread thread = new Thread(() -> offMain.set(DeviceService.GetGoogleAdvertiseID()));
        thread.start();
        // If the thread is still running after 10 seconds, offMain is still null and the assertion
        // below fails.
        thread.join(10000);
        assertEquals("", offMain.get());
    }

    @Test
    public void copyToClipboardPutsThePlainText() {
        DeviceService.CopyToClipboard("invite-42");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("invite-42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void getEncryptKeyReturnsTheKeyTheCodeHolds() {
        assertEquals("ENCRYPT_KEY_PLACEHOLDER", DeviceService.GetEncryptKey());
    }

    @Test
    public void getElapsedRealtimeFollowsTheSystemClock() {
        long before = DeviceService.GetElapsedRealtime();
        // Advancing the clock by 5 seconds must raise the result by exactly 5000, so the result is
        // counted in milliseconds.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        assertEquals(before + 5000, DeviceService.GetElapsedRealtime());
    }

    @Test
    public void installTimesComeFromThePackage() {
        // The shadow hands back the same PackageInfo it serves, so setting its fields changes what
        // DeviceService reads.
        PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
        info.firstInstallTime = 1000L;
        info.lastUpdateTime = 2000L;
        assertEquals(1000L, DeviceService.GetFirstInstalltime());
        assertEquals(2000L, DeviceService.GetLastUpdatetime());
    }

    @Test
    public void shortcutsAreBroadcastWithNameIntentAndIcon() {
        DeviceService.AddShortcut(activity);
        Intent add = broadcasts().get(0);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", add.getAction());
        assertEquals("Ralmenex", add.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        // The launch intent is kept so it can be compared with the one in the delete broadcast.
        Intent launch = add.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(UnityMainActivity.class.getName(), launch.getComponent().getClassName());
        Intent.ShortcutIconResource icon = add.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
        assertEquals(activity.getPackageName() + ":drawable/app_icon", icon.resourceName);

        // An app whose icon is not a drawable named app_icon gets its own icon on the shortcut.
        DeviceService.AddShortcut(new ContextWrapper(activity) {
            @Override
            public Resources getResources() {
                Resources real = super.getResources();
                return new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
                    @Override
                    public int getIdentifier(String name, String defType, String defPackage) {
                        // Resources returns 0 for a name it cannot find, so every lookup by name
                        // fails in this context; the icon name below is still expected to be the
                        // same.
                        return 0;
                    }
                };
            }
        });
        icon = broadcasts().get(1).getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
        assertEquals(activity.getPackageName() + ":drawable/app_icon", icon.resourceName);

        DeviceService.DelShortcut(activity);
        Intent del = broadcasts().get(2);
        assertEquals("com.android.launcher.action.UNINSTALL_SHORTCUT", del.getAction());
        assertEquals("Ralmenex", del.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        assertEquals(launch.getComponent(), ((Intent) del.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getComponent());
    }

    @Test
    public void openAppSettingsOpensThisPackagesDetails() {
        DeviceService.OpenAppSettings();
        Intent intent = started();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        // The data is a package: URI that names this app.
        assertEquals("package:" + activity.getPackageName(), intent.getDataString());
    }

    @Test
    public void openOverlayPermissionOpensOnlyWhileNotGranted() {
        ShadowSettings.setCanDrawOverlays(true);
        DeviceService.OpenOverlayPermission();
        // While overlays are granted, nothing is started and started() gives null.
        assertNull(started());
        ShadowSettings.setCanDrawOverlays(false);
        DeviceService.OpenOverlayPermission();
        Intent intent = started();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, intent.getAction());
        assertEquals("package:" + activity.getPackageName(), intent.getDataString());
    }

    @Test
    public void consoleLogsAtEachLevelWithTheTag() {
        // Clearing first keeps earlier log lines out of the indexes below.
        ShadowLog.clear();
        Console.Log("game", "debug text");
        Console.LogError("game", "error text");
        Console.LogWarning("game", "warning text");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("game");
        // Log maps to DEBUG, LogError to ERROR and LogWarning to WARN, in call order.
        assertEquals(Log.DEBUG, logs.get(0).type);
        assertEquals("debug text", logs.get(0).msg);
        assertEquals(Log.ERROR, logs.get(1).type);
        assertEquals("error text", logs.get(1).msg);
        assertEquals(Log.WARN, logs.get(2).type);
        assertEquals("warning text", logs.get(2).msg);
    }
}
