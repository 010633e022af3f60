/*
 * Schedules local notifications with AlarmManager and, when an alarm broadcast arrives, posts a
 * status bar notification and can also show an image overlay window drawn above other apps. The
 * public static entry points take UnityPlayer.currentActivity as their context and pack every
 * notification field into intent extras. onReceive reads those extras back, re-arms a repeating
 * alarm, builds the optional overlay, then builds and posts the notification. The same id is the
 * alarm's PendingIntent request code and the NotificationManager id, so cancel and clean calls
 * must pass the id given to SetNotification. Shown overlays are kept in a static list changed only
 * by synchronized methods.
 */
package com.ralmenex.notification;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationManagerCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ralmenex.nativecommon.Console;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class NotificationService extends BroadcastReceiver {
	/**
	 * Loaded by name with Class.forName in onReceive, and used as the target of both the
	 * notification tap intent and the overlay tap intent.
	 */
	private static String unityActivityClassName = "com.ralmenex.main.UnityMainActivity";

	/**
	 * Passes empty image and text-style fields, so onReceive's IsNullOrEmpty check skips the
	 * overlay and only the status bar notification is shown.
	 */
	public static void SetNotification(int id, int afterDays, int hour, int minute, int repeatTime, String title, String message, String ticker, String notificationSource) {
		SetNotification(UnityPlayer.currentActivity, id, afterDays, hour, minute, repeatTime, title, message, ticker, "", "", "", 0, "", notificationSource);
	}
	/**
	 * Same schedule as SetNotification, but the image, colors, width offset and font name make
	 * onReceive also draw the overlay window.
	 */
	public static void SetNotificationWithImage(int id, int afterDays, int hour, int minute, int repeatTime, String title, String message, String ticker, String notificationImage, String textColor, String textStrokeColor, int textWidthOffset, String textFontName, String notificationSource) {
		SetNotification(UnityPlayer.currentActivity, id, afterDays, hour, minute, repeatTime, title, message, ticker, notificationImage, textColor, textStrokeColor, textWidthOffset, textFontName, notificationSource);
	}

	/**
	 * Builds the trigger time as today at hour:minute:00.000, moved forward by whole days. With
	 * days 0 and an hour already past, the time lies in the past and AlarmManager fires at once.
	 * For example, a call at 10:00 with hour 9 triggers immediately, not tomorrow.
	 */
	private static void SetNotification(Context context, int id, int days, int hour, int minutes, int repeatTime, String title, String message, String ticker,
	                                    String notificationImage, String textColor, String textStrokeColor, int textWidthOffset, String textFontName, String notificationSource)
	{
		// Negative day counts are clamped, so the earliest possible day is today.
		if (days < 0) days = 0;

		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minutes);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		// Adding days after setting the clock time lets Calendar carry across months and years:
		// Dec 31 plus 1 day gives Jan 1 of the next year, at the same hour and minute.
		calendar.add(Calendar.DAY_OF_YEAR, days);
		Intent intent = new Intent(context, NotificationService.class);
		intent.putExtra("ticker", ticker);
		intent.putExtra("title", title);
		intent.putExtra("message", message);
		intent.putExtra("notification_image", notificationImage);
		intent.putExtra("text_color", textColor);
		intent.putExtra("text_stroke_color", textStrokeColor);
		intent.putExtra("text_width_offset", textWidthOffset);
		intent.putExtra("text_font_name", textFontName);
		intent.putExtra("notification_source", notificationSource);
		intent.putExtra("id", id);

		// repeat_time is only stored when positive. onReceive reads it with a default of 0 and
		// then does not re-arm. The fire hour and minute are stored every time so a daily repeat
		// can snap back to the same clock time.
		if (repeatTime > 0) intent.putExtra("repeat_time", repeatTime);
		intent.putExtra("fire_hour", hour);
		intent.putExtra("fire_minute", minutes);

		SetNotification(context, calendar, id, intent);
	}

	/**
	 * From a day up, the seconds only pick the calendar day, because hour and minute are
	 * overwritten and seconds zeroed afterwards. For example, an alarm firing at 09:30 with
	 * repeatTime 86400 gives tomorrow 09:30:00.000, whatever the exact firing second was. A shorter
	 * repeat keeps its interval, to the minute.
	 */
	private static void SetNotificationAfterSeconds(Context context, int id, int seconds, int hour, int minutes, int repeatTime, String title, String message, String ticker,
	                                                String notificationImage, String textColor, String textStrokeColor, int textWidthOffset, String textFontName, String notificationSource)
	{
		Calendar calendar = Calendar.getInstance();
		// The delay is counted from the moment onReceive runs, not from the previous scheduled
		// time.
		calendar.add(Calendar.SECOND, seconds);
		if (seconds >= 24 * 60 * 60) {
			calendar.set(Calendar.HOUR_OF_DAY, hour);
			calendar.set(Calendar.MINUTE, minutes);
		}
		// Truncating to the whole minute means a firing at 09:30:59 with a 60 second repeat gives
		// 09:31:00, not 09:31:59.
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);

		Intent intent = new Intent(context, NotificationService.class);
		intent.putExtra("ticker", ticker);
		intent.putExtra("title", title);
		intent.putExtra("message", message);
		intent.putExtra("notification_image", notificationImage);
		intent.putExtra("text_color", textColor);
		intent.putExtra("text_stroke_color", textStrokeColor);
		intent.putExtra("text_width_offset", textWidthOffset);
		intent.putExtra("text_font_name", textFontName);
		intent.putExtra("notification_source", notificationSource);
		intent.putExtra("id", id);

		if (repeatTime > 0) intent.putExtra("repeat_time", repeatTime);
		intent.putExtra("fire_hour", hour);
		intent.putExtra("fire_minute", minutes);

		SetNotification(context, calendar, id, intent);
	}

	/**
	 * PendingIntents match on component and request code, with extras ignored, so scheduling again
	 * with the same id replaces that id's earlier alarm. FLAG_UPDATE_CURRENT swaps in the new
	 * extras. set is exact before KitKat and inexact from KitKat on, which is why setExact is used
	 * there. From M on, setExactAndAllowWhileIdle lets the alarm fire during Doze.
	 */
	private static void SetNotification(Context context, Calendar calendar, int id, Intent intent)
	{
		AlarmManager mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) mAlarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT));
		else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			mAlarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT));
		else
			mAlarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT));
	}

	/**
	 * The bare intent still matches the scheduled one because intent matching ignores extras, and
	 * the request code is the id. Only the pending alarm is cancelled. A notification or overlay
	 * already shown stays until CleanNotification or CleanAllNotifications is called.
	 */
	public static void CancelNotification(int id)
	{
		Activity activity = UnityPlayer.currentActivity;
		AlarmManager alarmManager = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(activity, NotificationService.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, id, intent, 0);
		alarmManager.cancel(pendingIntent);
	}

	/**
	 * Removes only the shown notification with this id. The pending alarm and any overlay windows
	 * are left as they are.
	 */
	public static void CleanNotification(int id)
	{
		NotificationManager manager = (NotificationManager)UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancel(id);
	}

	public static void CleanAllNotifications()
	{
		NotificationManager manager = (NotificationManager)UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancelAll();

		// Overlay windows are not notifications, so cancelAll does not reach them and they are
		// removed separately.
		RemoveAllNotifyWindows(UnityPlayer.currentActivity);
	}

	/**
	 * Reads a string extra from the activity's current intent, such as the notification_source
	 * that the notification and overlay tap intents carry. It returns null when the extra is
	 * absent.
	 */
	public static String GetIntent(String key)
	{
		return UnityPlayer.currentActivity.getIntent().getStringExtra(key);
	}

	public static void ClearIntent()
	{
		// Replacing the intent with an empty one makes later GetIntent calls return null, so the
		// same launch source is not reported twice.
		UnityPlayer.currentActivity.setIntent(new Intent());
	}

	public static boolean AreNotificationsEnabled() {
		return NotificationManagerCompat.from(UnityPlayer.currentActivity).areNotificationsEnabled();
	}

	/**
	 * Each branch starts an activity for its API level, and nothing is opened below KitKat. Any
	 * exception thrown by a branch, such as no activity handling the action, falls back to the app
	 * details page.
	 */
	public static void OpenNotificationSettings() {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				// Open the app's notification settings page:
				Intent intent = new Intent();
				intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
				intent.putExtra(Settings.EXTRA_APP_PACKAGE, UnityPlayer.currentActivity.getPackageName());
				UnityPlayer.currentActivity.startActivity(intent);
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				// Open the app's notification settings page:
				Intent intent = new Intent();
				intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
				// From Lollipop up to N_MR1, the settings app reads the package and uid from these
				// literal extra keys rather than from EXTRA_APP_PACKAGE.
				intent.putExtra("app_package", UnityPlayer.currentActivity.getPackageName());
				intent.putExtra("app_uid", UnityPlayer.currentActivity.getApplicationInfo().uid);
				UnityPlayer.currentActivity.startActivity(intent);
			} else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
				// Open the app details page:
				Intent intent = new Intent();
				intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.setData(Uri.parse("package:" + UnityPlayer.currentActivity.getPackageName()));
				UnityPlayer.currentActivity.startActivity(intent);
			}
		} catch (Exception e) {
			Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			Uri uri = Uri.fromParts("package", UnityPlayer.currentActivity.getPackageName(), null);
			intent.setData(uri);
			UnityPlayer.currentActivity.startActivity(intent);
		}
	}

	/**
	 * Runs when a scheduled alarm fires. It reads back every extra that SetNotification stored,
	 * re-arms repeats, shows the overlay when an image is set and drawing is allowed, then posts
	 * the notification under the same id.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		String ticker = intent.getStringExtra("ticker");
		String title = intent.getStringExtra("title");
		String message = intent.getStringExtra("message");
		String notificationSource = intent.getStringExtra("notification_source");
		String notificationImage = intent.getStringExtra("notification_image");
		String notificationTextColor = intent.getStringExtra("text_color");
		String textStrokeColor = intent.getStringExtra("text_stroke_color");
		int textWidthOffset = intent.getIntExtra("text_width_offset", 0);
		String notificationTextFontName = intent.getStringExtra("text_font_name");
		int id = intent.getIntExtra("id", 0);

		Console.Log("unity", "notification onReceive:title=" + ticker + " notificationSource=" + notificationSource);

		int repeatTime = intent.getIntExtra("repeat_time", 0);
		// Re-arming comes first, so the repeat chain continues even when a later step returns
		// early, such as the package lookup failure below.
		if (repeatTime > 0) {
			int hour = intent.getIntExtra("fire_hour", 0);
			int minutes = intent.getIntExtra("fire_minute", 0);

			// repeatTime is passed as both the delay and the repeat value, so every following
			// alarm carries it again.
			SetNotificationAfterSeconds(context, id, repeatTime, hour, minutes, repeatTime, title, message, ticker, notificationImage, notificationTextColor, textStrokeColor, textWidthOffset, notificationTextFontName, notificationSource);
		}

		Class<?> unityActivity = null;
		try {
			unityActivity = Class.forName(unityActivityClassName);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

		if (!IsNullOrEmpty(notificationImage)) {
			// Settings.canDrawOverlays only exists from M. Before M the overlay permission is
			// granted at install time, so no runtime check is made.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(context))) {
				final Intent notifyWindowIntent = new Intent(context, unityActivity);
				notifyWindowIntent.putExtra("notification_source", notificationSource);

				// A null bitmap skips only the overlay. The status bar notification below is still
				// posted.
				Bitmap bitmap = GetBitmap(notificationImage, context);
				if (bitmap != null) {
					final WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
					float screenWidth = context.getResources().getDisplayMetrics().widthPixels;

					final FrameLayout notifyLayout = new FrameLayout(context);

					//bg
					ImageView bgImageView = new ImageView(context);
					Bitmap background = GetBitmapFromAssets("InfGames/NotificationService/image_bg.png", context);
					// Every asset image is scaled by the factor that stretches the background to
					// the screen width. For example, a 1080 px wide screen and a 720 px background
					// give 1.5, so the image and close button keep their size relative to the
					// background.
					final float scale = screenWidth / background.getWidth();
					bgImageView.setImageBitmap(background);
					bgImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
					FrameLayout.LayoutParams bgImageParams = new FrameLayout.LayoutParams(
							(int) (background.getWidth() * scale),
							(int) (background.getHeight() * scale),
							Gravity.CENTER);
					notifyLayout.addView(bgImageView, bgImageParams);

					// The scaled background size drives the placement of the image, text and close
					// button.
					int width = bgImageParams.width;
					int height = bgImageParams.height;

					ImageView imageView = new ImageView(context);
					imageView.setImageBitmap(bitmap);
					imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
					FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(
							(int) (bitmap.getWidth() * scale),
							(int) (bitmap.getHeight() * scale),
							Gravity.LEFT | Gravity.TOP);
					// Centers the image in the left half of the screen, then shifts it right by
					// 5dp. For example, with a 1080 px screen and a 300 px scaled image: (540 -
					// 300) / 2 = 120 px, plus 5dp.
					imageParams.leftMargin = (int) ((screenWidth / 2.0f - imageParams.width) / 2.0f + ConvertDpToPixel(5, context));
					// Centers the image vertically in the area below a 30dp top band. At 480 dpi,
					// 30dp is 90 px, so a 600 px background and a 200 px image give (600 - 90 -
					// 200) / 2 + 90 = 245 px.
					imageParams.topMargin = (int) (height - ConvertDpToPixel(30, context) - imageParams.height) / 2 + (int) ConvertDpToPixel(30, context);
					notifyLayout.addView(imageView, imageParams);

					int textColor = Color.BLACK;
					// Color.parseColor takes forms like "#RRGGBB", "#AARRGGBB" or a named color.
					// Empty values, or the text "null", keep black.
					if (!IsNullOrEmpty(notificationTextColor)) textColor = Color.parseColor(notificationTextColor);

					int textStrokeColorInt = Color.BLACK;
					if (!IsNullOrEmpty(textStrokeColor)) textStrokeColorInt = Color.parseColor(textStrokeColor);
					NotificationTextView textView = new NotificationTextView(context, textStrokeColorInt, textColor);
					textView.setGravity(Gravity.CENTER);
					textView.setText(message);
					// A plain setTextSize value is read as scaled pixels (sp).
					textView.setTextSize(15);
					textView.setLineSpacing(0, 1.5f);

					// The font is looked up in the same asset folder as the overlay images. A font
					// that fails to load leaves the default typeface.
					Typeface fontFace = GetTypefaceFromAssets(String.format("InfGames/NotificationService/%s", notificationTextFontName), context);
					if (fontFace != null) textView.setTypeface(fontFace);
					// The text box sits on the right: half the background width plus 10dp and the
					// caller's dp offset. Its height is the background height minus the 30dp top
					// band and a 45dp bottom band.
					FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(
							width / 2 + (int) ConvertDpToPixel(10 + textWidthOffset, context),
							height - (int) ConvertDpToPixel(30, context) - (int) ConvertDpToPixel(45, context),
							Gravity.RIGHT | Gravity.TOP);
					textParams.rightMargin = (int) ConvertDpToPixel(10, context);
					textParams.topMargin = (int) ConvertDpToPixel(30, context);
					notifyLayout.addView(textView, textParams);

					Button closeButton = new Button(context);
					Bitmap closeBitmap = GetBitmapFromAssets("InfGames/NotificationService/image_close.png", context);
					Drawable closeDrawable = GetDrawableFromAssets("InfGames/NotificationService/image_close.png", context);
					closeButton.setBackground(closeDrawable);
					closeButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Detaches the window first, then drops it from the list, so the
							// one-minute timer finds it gone and does nothing.
							windowManager.removeView(notifyLayout);
							RemoveFrameLayout(notifyLayout);
						}
					});
					FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(
							(int) (closeBitmap.getWidth() * scale),
							(int) (closeBitmap.getHeight() * scale),
							Gravity.RIGHT | Gravity.TOP);
					closeParams.topMargin = (int) ConvertDpToPixel(3, context);
					closeParams.rightMargin = (int) ConvertDpToPixel(5, context);
					notifyLayout.addView(closeButton, closeParams);

					// The window is full width and as tall as the scaled background. O and later
					// require TYPE_APPLICATION_OVERLAY for app overlays, while older versions use
					// TYPE_PHONE. FLAG_NOT_FOCUSABLE leaves key input with whatever app is
					// underneath.
					final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
							WindowManager.LayoutParams.MATCH_PARENT,
							bgImageParams.height,
							Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
							WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
							PixelFormat.TRANSLUCENT);
					// With a top-left origin, params.y is the window's offset from the top of the
					// screen, which dragging changes.
					params.gravity = Gravity.LEFT | Gravity.TOP;
					params.x = 0;
					params.y = 0;

					bgImageView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {

						}
					});
					// Drag vertically to move the overlay; a tap without movement opens the game
					bgImageView.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View view, MotionEvent event) {
							// The drag fields are static, so one set of coordinates is used by
							// every overlay, and each ACTION_DOWN resets them for the new gesture.
							if(event.getAction() == MotionEvent.ACTION_DOWN) {
								dragLastY = (int)event.getRawY();
								dragDownY = (int)event.getRawY();
								dragLastX = (int)event.getRawX();
								dragDownX = (int)event.getRawX();
								dragIsMove = false;
							} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
								int y = (int)event.getRawY();
								int x = (int)event.getRawX();
								int yTranslation = y - dragLastY;
								int xTranslation = x - dragLastX;

								// Movement is measured from the last accepted point, so small
								// steps add up. For example, after a down at y=500, a move to 506
								// (6 px) changes nothing, and a move to 513 (13 px) moves the
								// window 13 px and makes 513 the new last point.
								if(Math.abs(xTranslation) > 10 || Math.abs(yTranslation) > 10) {
									dragIsMove = true;
									dragLastY = y;
									dragLastX = x;

									// Only vertical movement repositions the window. A horizontal
									// slide past 10 px still marks the gesture as a move, so
									// lifting the finger does not open the game.
									if(Math.abs(yTranslation) > 10) {
										params.y = params.y + yTranslation;
										windowManager.updateViewLayout(notifyLayout, params);
									}
								}
							}
							else if(event.getAction() == MotionEvent.ACTION_UP) {
								// A lift with no move counts as a tap. NEW_TASK is required
								// because this context is a receiver's, not an activity's. Every
								// overlay is then removed, not just this one.
								if(!dragIsMove) {
									notifyWindowIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									context.startActivity(notifyWindowIntent);

									RemoveAllNotifyWindows(context);
								}
							}
							// Consuming every event keeps the ACTION_MOVE and ACTION_UP events of
							// the gesture coming to this listener.
							return true;
						}
					});

					// Remove the overlay automatically after one minute
					new Thread() {
						@Override
						public void run() {
							try {
								Thread.sleep(60000);
							} catch (InterruptedException e) {
							}

							// The list check skips windows already closed by the close button or
							// by a tap. Exceptions from removeView are ignored, such as one thrown
							// for a view that is no longer attached.
							if (notifyLayouts.contains(notifyLayout)) {
								RemoveFrameLayout(notifyLayout);

								try {
									windowManager.removeView(notifyLayout);
								} catch (Exception e) {
								}
							}
						}
					}.start();

					// The window is added before it is registered, so RemoveAllNotifyWindows and
					// the timer only see layouts that were actually shown.
					windowManager.addView(notifyLayout, params);
					AddFrameLayout(notifyLayout);
				}
			}
		}

		Intent notificationIntent = new Intent(context, unityActivity);
		notificationIntent.putExtra("notification_source", notificationSource);
		// Using the id as the request code gives each id its own PendingIntent, and
		// FLAG_UPDATE_CURRENT refreshes its notification_source extra.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		Notification notification;
		Notification.Builder builder = new Notification.Builder(context);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String channelId = "my_channel_01";
			CharSequence name = " ";
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel channel = new NotificationChannel(channelId, name, importance);
			// On O and later a notification needs a channel. Creating a channel that already
			// exists with this id does not change the importance it was first given.
			notificationManager.createNotificationChannel(channel);
			builder = new Notification.Builder(context).setWhen(System.currentTimeMillis())
					.setContentIntent(pendingIntent)
					.setAutoCancel(true)
					.setChannelId(channelId)
					.setContentTitle(title)
					.setContentText(message);
			notification = builder.build();
		} else {
			builder.setContentIntent(pendingIntent)
					.setWhen(System.currentTimeMillis())
					.setAutoCancel(true)
					.setContentTitle(title)
					.setContentText(message);
			notification = builder.build();
		}

		PackageManager packageManager = context.getPackageManager();
		try {
			// The small icon is the app's launcher icon. If the package lookup fails, nothing is
			// posted, but the repeat alarm was already set above.
			ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			int icon = applicationInfo.icon;
			builder.setSmallIcon(icon);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return;
		}

		Resources resources = context.getResources();
		// The large icon is found by resource name at runtime, from a drawable named app_icon.
		builder.setLargeIcon(BitmapFactory.decodeResource(resources, resources.getIdentifier("app_icon", "drawable", context.getPackageName())));

		// An empty or null ticker is left unset.
		if (ticker != null && ticker.length() > 0) builder.setTicker(ticker);

		// On O and later the channel's settings decide the sound, so this call only has an effect
		// on earlier versions.
		builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		notification = builder.build();

		// Posting under an id that is already shown replaces that notification.
		notificationManager.notify(id, notification);
	}

	private static WindowManager windowManager;
	/**
	 * Overlay windows currently shown. The list is created lazily and only read or changed inside
	 * synchronized methods, apart from the timer thread's contains check.
	 */
	private static List<FrameLayout> notifyLayouts;

	private static synchronized void AddFrameLayout(FrameLayout notifyLayout)
	{
		if(notifyLayouts == null) notifyLayouts = new ArrayList<FrameLayout>();

		// The contains check keeps a layout from being listed twice.
		if(!notifyLayouts.contains(notifyLayout)) notifyLayouts.add(notifyLayout);
	}

	private static synchronized void RemoveFrameLayout(FrameLayout notifyLayout)
	{
		if(notifyLayouts != null) {
			if(notifyLayouts.contains(notifyLayout)) notifyLayouts.remove(notifyLayout);
		}
	}

	/**
	 * Only layouts still attached to a window (non-null parent) are removed, and a failed removal
	 * is logged without stopping the loop. The list is cleared after the loop rather than during
	 * it, which avoids changing the list while iterating over it.
	 */
	public static synchronized void RemoveAllNotifyWindows(Context context)
	{
		if(notifyLayouts != null) {
			if(!notifyLayouts.isEmpty()) {
				WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
				for (FrameLayout notifyLayout : notifyLayouts) {
					if (notifyLayout != null && notifyLayout.getParent() != null) {
						try {
							wm.removeView(notifyLayout);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				notifyLayouts.clear();
			}
		}
	}

	private static float ConvertDpToPixel(float dp, Context context)
	{
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// Android's baseline density is 160 dpi. At 480 dpi, 30dp gives 30 * 3 = 90 px.
		float px = dp * (metrics.densityDpi / 160f);
		return px;
	}

	private static Bitmap GetBitmap(String imageName, Context context)
	{
		Bitmap bitmap = null;

		// Names starting with "InfGames" are read from the APK's assets. Any other name is treated
		// as a file path.
		if(imageName.startsWith("InfGames")) {
			bitmap = GetBitmapFromAssets(imageName, context);
		}
		else {
			bitmap = GetBitmapFromInternalStorage(imageName);
		}

		return bitmap;
	}

	private static Bitmap GetBitmapFromInternalStorage(String imageName)
	{
		Bitmap bitmap = null;
		try {
			// Any failure, such as a missing file or a decode error, is logged and leaves the
			// result null.
			InputStream stream = new FileInputStream(new File(imageName));
			bitmap = BitmapFactory.decodeStream(stream);
			stream.close();
		} catch (Exception ex) {
			Log.e("unity", "GetBitmapFromInternalStorage File does not exist! " + imageName);
		}
		return bitmap;
	}

	private static Bitmap GetBitmapFromAssets(String imageName, Context context)
	{
		Bitmap bitmap = null;
		try {
			// Returns null when the asset cannot be opened, and also when the stream does not
			// decode as an image.
			InputStream stream = context.getAssets().open(imageName);
			bitmap = BitmapFactory.decodeStream(stream);
			stream.close();
		} catch (Exception ex) {
			Log.e("unity", "GetDrawableFromAssets File does not exist! " + imageName);
		}
		return bitmap;
	}

	private static Drawable GetDrawableFromAssets(String imageName, Context context)
	{
		Drawable drawable = null;
		try {
			InputStream stream = context.getAssets().open(imageName);
			drawable = Drawable.createFromStream(stream, null);
			stream.close();
		} catch (Exception ex) {
			Log.e("unity", "GetDrawableFromAssets File does not exist! " + imageName);
		}
		return drawable;
	}

	private static Typeface GetTypefaceFromAssets(String fontName, Context context)
	{
		Typeface typeface = null;
		try {
			AssetManager assets = context.getAssets();
			// createFromAsset throws for a missing or unreadable font. That case is logged and
			// returns null, so the caller keeps the default typeface.
			typeface = Typeface.createFromAsset(assets, fontName);
		} catch (Exception ex) {
			Log.e("unity", "GetTypefaceFromAssets File does not exist! " + fontName);
		}
		return typeface;
	}

	/**
	 * Raw screen coordinates of the current overlay touch gesture, reset on each ACTION_DOWN.
	 */
	private static int dragDownY, dragLastY;
	private static int dragDownX, dragLastX;
	private static boolean dragIsMove;


	/**
	 * The text "null" counts as empty too, so such a value skips the overlay or keeps the default
	 * colors.
	 */
	private static boolean IsNullOrEmpty(String string) {
		return string == null || string.isEmpty() || string.equals("null");
	}
}
