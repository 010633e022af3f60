/*
 * Static helpers, mostly called from Unity, that read device and package facts and open system
 * screens through UnityPlayer.currentActivity. The getters catch their lookup failures and return
 * an empty string or 0 instead of throwing. AddShortcut and DelShortcut take an explicit Context
 * and send launcher broadcasts built from the same app label and launch intent. The only shared
 * state is the log tag.
 */
package com.ralmenex.nativecommon;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.util.Patterns;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.util.regex.Pattern;

public class DeviceService {
    /**
     * Used only by GetEmailAccount's failure log.
     */
    private static String tag = "[unity]";

    /**
     * Returns the first account name that matches Android's email pattern. Any exception, such as
     * a missing account permission, is logged and gives an empty string, as does having no
     * matching account.
     */
    public static String GetEmailAccount() {
        String emailAccount = "";
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        try {
            Account[] accounts = AccountManager.get(UnityPlayer.currentActivity).getAccounts();
            for (Account account : accounts) {
                if (emailPattern.matcher(account.name).matches()) {
                    emailAccount = account.name;
                    break;
                }
            }
        } catch (Exception e) {
            Log.d(tag, "GetEmailAccount exception: " + e);
        }
        return emailAccount;
    }

    /**
     * Opens the system add-account screen limited to the Google account type; the new-task flag
     * lets the activity start outside the caller's task.
     */
    public static void StartAddGoogleAccountIntent() {
        final Intent addAccountIntent = new Intent(Settings.ACTION_ADD_ACCOUNT).setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
        addAccountIntent.putExtra(Settings.EXTRA_ACCOUNT_TYPES, new String[]{"com.google"});
        UnityPlayer.currentActivity.startActivity(addAccountIntent);
    }

    public static String GetAndroidID() {
        return Settings.Secure.getString(UnityPlayer.currentActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String GetGoogleAdvertiseID() {
        //get the google advertise id, empty when unavailable or ad tracking is limited
        String advertiseID = "";
        try {
            // This call blocks and throws IllegalStateException on the main thread. That exception
            // and the Play services and I/O failures below all leave the empty string.
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(UnityPlayer.currentActivity);
            if (adInfo != null && !adInfo.isLimitAdTrackingEnabled()) {
                advertiseID = adInfo.getId();
            }
        } catch (IllegalStateException ex) {
        } catch (GooglePlayServicesRepairableException gpsre) {
        } catch (IOException io) {
        } catch (GooglePlayServicesNotAvailableException e) {
        }

        return advertiseID;
    }

    public static void CopyToClipboard(final String message)
    {
        // Clipboard access runs on the UI thread; "label" is only the clip's description, and
        // message is the copied text.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                ClipboardManager clipboard = (ClipboardManager) UnityPlayer.currentActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("label", message);
                clipboard.setPrimaryClip(clip);
            }
        });
    }

    public static String GetEncryptKey()
    {
        String key = "ENCRYPT_KEY_PLACEHOLDER";
        return key;
    }

    public static long GetElapsedRealtime()
    {
        // Milliseconds since boot, counting time spent asleep, so it keeps advancing even when the
        // wall clock is changed.
        return SystemClock.elapsedRealtime();
    }

    /**
     * Milliseconds since the epoch at which this package was first installed; 0 if the package
     * lookup fails.
     */
    public static long GetFirstInstalltime()
    {
        long firstInstallTime = 0;
        String packageName = UnityPlayer.currentActivity.getPackageName();

        try
        {
            PackageInfo packageInfo = UnityPlayer.currentActivity.getPackageManager().getPackageInfo(packageName, 0);
            firstInstallTime = packageInfo.firstInstallTime;
        }
        catch (PackageManager.NameNotFoundException e) {}

        return firstInstallTime;
    }

    /**
     * Same lookup as GetFirstInstalltime, but reads the time of the latest install or update; 0 on
     * failure.
     */
    public static long GetLastUpdatetime()
    {
        long lastUpdateTime = 0;
        String packageName = UnityPlayer.currentActivity.getPackageName();

        try
        {
            PackageInfo packageInfo = UnityPlayer.currentActivity.getPackageManager().getPackageInfo(packageName, 0);
            lastUpdateTime = packageInfo.lastUpdateTime;
        }
        catch (PackageManager.NameNotFoundException e) { }

        return lastUpdateTime;
    }

    /**
     * Builds a legacy launcher install-shortcut broadcast that opens this app's launch intent. The
     * label is null if the label lookup throws.
     */
    public static void AddShortcut(Context context)
    {
        Intent broadcastIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");

        Intent shortcutIntent = context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName());

        broadcastIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        String app_name = null;
        try
        {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo applicationInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            app_name = pm.getApplicationLabel(applicationInfo).toString();
        }
        catch (Exception ignored) { }

        broadcastIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, app_name);
        // Asks the launcher not to add a second shortcut when one already exists.
        broadcastIntent.putExtra("duplicate", false);

        // Looks up a drawable named app_icon; getIdentifier yields 0 when no such resource exists,
        // and the app's own icon is used instead.
        int resId = context.getResources().getIdentifier("app_icon", "drawable", context.getPackageName());
        if (resId == 0) resId = context.getApplicationInfo().icon;
        Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource.fromContext(context, resId);
        broadcastIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);

        context.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends the uninstall broadcast with the same label and launch intent that AddShortcut uses,
     * so the launcher can match the shortcut it created.
     */
    public static void DelShortcut(Context context)
    {
        Intent broadcastIntent = new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT");

        String app_name = null;
        try
        {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo applicationInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            app_name = pm.getApplicationLabel(applicationInfo).toString();
        }
        catch (Exception ignored) { }

        broadcastIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, app_name);
        Intent shortcutIntent = context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName());
        broadcastIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);

        context.sendBroadcast(broadcastIntent);
    }

    public static void OpenAppSettings()
    {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package: URI selects this app's own details page in system settings.
        Uri uri = Uri.fromParts("package", UnityPlayer.currentActivity.getPackageName(), null);
        intent.setData(uri);
        UnityPlayer.currentActivity.startActivity(intent);
    }

    public static void OpenOverlayPermission()
    {
        // The overlay settings screen opens only on API 23 and later, and only while the
        // permission is not granted; otherwise the method does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (!Settings.canDrawOverlays(UnityPlayer.currentActivity))
            {
                Log.d("unity", "OpenOverlayPermission");
                Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                      Uri.parse("package:" + UnityPlayer.currentActivity.getPackageName()));
                UnityPlayer.currentActivity.startActivity(i);
            }
        }
    }

}
