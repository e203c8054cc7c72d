/*
 * Polls for the foreground app and reports it to an AppMonitor. onStartCommand calls
 * registerScreenReceiver, which shows the optional foreground notification, starts a single-thread
 * scheduler running checkForegroundApp every 500 ms while a display is on, and registers a
 * receiver for screen, stop, unlock and settings broadcasts. Screen-off cancels polling and leaves
 * the foreground state. Screen-on restarts both and checks once straight away. Before Lollipop the
 * top task comes from ActivityManager; from Lollipop on, the most recently used app in the last
 * minute of usage stats is used. onDestroy restarts the service unless a stop was requested or
 * LOCK_SERVICE_STATUS is false.
 */
package com.prirotia.applock.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Display;

import com.prirotia.applock.Manifest;
import com.prirotia.applock.R;
import com.prirotia.applock.activities.lock.LockDeleget;
import com.prirotia.applock.model.AppSettings;
import com.prirotia.applock.model.Analytics;
import com.prirotia.applock.model.LanguageSetter;
import com.prirotia.applock.monitor.AppMonitor;
import com.prirotia.applock.monitor.AppMonitorListener;

import org.apache.commons.lang3.reflect.FieldUtils;

import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class LockService extends Service {
	/**
	 * Runs on the scheduler thread, while the receiver calls the monitor on the main thread, so
	 * the monitor is used from both threads.
	 */
	class MonitorTask implements Runnable {
		@Override
		public void run() {
			checkForegroundApp();
		}
	}

	class ScreenStateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_SCREEN_ON)) {
				Analytics.log("#SCREEN ON RECEIVED#");
				activityMonitor.onScreenOn();
				screenOn = true;
				// The immediate check after restarting polling handles an app that is already open
				// without waiting for the first tick.
				startMonitorThread();
				startForegroundNotification();
				checkForegroundApp();
			}
			else if (action.equalsIgnoreCase(Intent.ACTION_SCREEN_OFF)) {
				screenOn = false;
				Analytics.log("#SCREEN OFF#");
				// Polling is cancelled before the service leaves the foreground.
				cancelScheduler();
				stopForeground(true);
			}
			else if (action.equalsIgnoreCase("com.code.appsLocker.STOP_FORGROUND")) {
				stopForeground(true);
			}
			else if (action.equalsIgnoreCase("com.code.appsLocker.STOP_LOCK_SERVICE")) {
				// stopRequested is set before stopSelf so that onDestroy sees it and does not
				// restart the service.
				stopRequested = true;
				stopSelf();
				stopMonitoring();
			}
			else if (action.equalsIgnoreCase("com.prirotia.applock.settings_changed")) {
				activityMonitor.onSettingsChanged();
			}
			else if (action.equalsIgnoreCase("com.prirotia.applock.applicationpassedtest")) {
				activityMonitor.onAppUnlocked(intent.getExtras().getString("com.prirotia.applock.extra.package.name"));
			}
		}
	}

	private ActivityManager activityManager;

	private boolean screenOn;

	private ScheduledFuture<?> monitorFuture;

	private AppMonitorListener activityMonitor;

	private boolean stopRequested = false;

	private UsageStatsManager usageStatsManager;

	/**
	 * Polling interval in milliseconds; the first run starts after a 1 ms delay.
	 */
	long monitorPeriodMs = 500;

	private ScreenStateReceiver screenReceiver;

	private ScheduledThreadPoolExecutor scheduler;

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private boolean isScreenOn(Context c) {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT_WATCH) {
			DisplayManager dm = (DisplayManager) c.getSystemService(Context.DISPLAY_SERVICE);
			boolean screenOn = false;
			for (Display display : dm.getDisplays()) {
				if (display.getState() != Display.STATE_OFF) {
					screenOn = true;
				}
			}
			return screenOn;
		}
		else {
			PowerManager power = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
			return power.isScreenOn();
		}
	}

	/**
	 * Errors from unregistering are ignored, so calling this twice, as the stop path and then
	 * onDestroy do, does not throw.
	 */
	private void stopMonitoring() {
		screenOn = false;
		cancelScheduler();
		try {
			unregisterReceiver(screenReceiver);
		}
		catch (Exception e) {
		}
	}

	/**
	 * Runs on every onStartCommand, so each start restarts the scheduler and swaps the old
	 * receiver for a new one.
	 */
	private void registerScreenReceiver() {
		startForegroundNotification();
		activityManager = (ActivityManager) getSystemService(Service.ACTIVITY_SERVICE);
		startMonitorThread();

		IntentFilter filter = new IntentFilter("com.code.appsLocker.STOP_LOCK_SERVICE");
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction("com.code.appsLocker.STOP_FORGROUND");
		filter.addAction("com.prirotia.applock.settings_changed");
		filter.addAction("com.prirotia.applock.applicationpassedtest");
		filter.addAction("com.code.appsLocker.STOP_LOCK_SERVICE");
		if (screenReceiver != null) {// in case the service recreated
			try {
				unregisterReceiver(screenReceiver);
				Log.w("*REMOVE OLD REC*", "*REMOVE OLD REC*");
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		screenReceiver = new ScreenStateReceiver();
		registerReceiver(screenReceiver, filter, Manifest.permission.BROADCAST, null);
		Log.w("*registerReceiver* ", "registerReceiver");
	}

	private void startForegroundNotification() {
		// Calls startForeground directly, using the string id as the notification id; skipped when
		// NOTIFICATION_STATUS is false.
		if (AppSettings.getInstance(this).getBoolean("com.code.appsLocker.NOTIFICATION_STATUS", true)) {
			CharSequence contentTitle = getText(R.string.service_running);

			Intent notificationIntent = new Intent(this, LockDeleget.class).setAction("android.intent.action.MAIN");
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

			NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
			notificationBuilder.setPriority(NotificationCompat.PRIORITY_MIN);

			notificationBuilder.setContentTitle(contentTitle).setContentText(contentTitle).setSmallIcon(R.drawable.icon_small).setLargeIcon(
					BitmapFactory.decodeResource(this.getResources(), R.drawable.icon));

			notificationBuilder.setTicker(contentTitle);

			notificationBuilder.setContentIntent(contentIntent);
			startForeground(R.string.service_running, notificationBuilder.build());
		}
	}

	/**
	 * Creates the monitor once per service instance. Polling starts only if a display is on at
	 * that moment; otherwise the next SCREEN_ON starts it.
	 */
	private void startMonitorThread() {
		Analytics.log("#START MONITOR THREAD#");

		if (activityMonitor == null) {
			Analytics.log("#START MONITOR THREAD# << " + "ACTIVITY LISTNER IS NULL");
			activityMonitor = new AppMonitor(LockService.this);
		}
		if (isScreenOn(getApplicationContext())) {
			Analytics.log("#START MONITOR THREAD# << " + "SCREEN IS ON");
			startScheduler();
		}
		else {
			Analytics.log("#START MONITOR THREAD# << " + "SCREEN IS OFF");
		}
	}

	private void checkForegroundApp() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			// getRunningTasks(1) returns only the top task. Its package is reported on every tick,
			// so the monitor sees the same package repeatedly.
			ComponentName cn = activityManager.getRunningTasks(1).get(0).topActivity;
			activityMonitor.onAppChanged(cn.getPackageName());
		}
		else {
			checkLastUsedApp();
		}
	}

	private void startScheduler() {
		Analytics.log("#START SCHEDULER#");
		// Cancels any earlier run first, so only one periodic task started here is active; the
		// executor itself is kept and reused.
		cancelScheduler();

		if (scheduler == null) {
			Analytics.log("#START SCHEDULER# << " + "scheduledThreadPoolExecutor is null ");
			scheduler = new ScheduledThreadPoolExecutor(1);
		}
		monitorFuture = scheduler.scheduleAtFixedRate(new MonitorTask(), 1, monitorPeriodMs, TimeUnit.MILLISECONDS);
	}

	private void cancelScheduler() {
		if (monitorFuture != null) {
			// Passing true interrupts a check that is already running.
			boolean res = monitorFuture.cancel(true);
			Analytics.log("#SCREEN OFF # << " + "CANCEL RES" + " " + res);
		}
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public void checkLastUsedApp() {
		int lastEventType = 0;

		// We get usage stats for the last minute
		if (usageStatsManager != null) {
			long endTime = System.currentTimeMillis();
			long beginTime = endTime - 60000;
			List<UsageStats> stats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_BEST, beginTime, endTime);
			if (stats != null && !stats.isEmpty()) {
				int j = 0;
				for (int i = 0; i < stats.size(); i++) {
					if (stats.get(i).getLastTimeUsed() > stats.get(j).getLastTimeUsed()) {
						j = i;
					}
				}
				UsageStats lastUsedStat = stats.get(j);
				try {
					lastEventType = (Integer) FieldUtils.readField(lastUsedStat, "mLastEvent", true);
				}
				catch (IllegalAccessException e) {
					e.printStackTrace();
				}
				if (lastEventType == UsageEvents.Event.MOVE_TO_FOREGROUND) {
					Log.w("#APP#", lastUsedStat.getPackageName());
					activityMonitor.onAppChanged(lastUsedStat.getPackageName());
				}
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		// Applies the saved language first. The usage stats service is fetched by name only on
		// Lollipop and later, and otherwise stays null so checkLastUsedApp does nothing.
		LanguageSetter.applyLanguage(getApplicationContext());
		Log.w("*onCreate* ", "onCreate");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			usageStatsManager = (UsageStatsManager) getSystemService("usagestats");
		}
	}

	@Override
	public void onDestroy() {
		// If LOCK_SERVICE_STATUS reads true (the default) and no stop broadcast came in, polling
		// is torn down and the service starts itself again. Otherwise it only tears down, and it
		// leaves the foreground explicitly only before Lollipop.
		if (AppSettings.getInstance(this).getBoolean("com.code.appsLocker.LOCK_SERVICE_STATUS", true) && !stopRequested) {
			stopMonitoring();
			Intent i = new Intent(LockService.this, LockService.class);
			startService(i);
		}
		else {
			try {
				stopMonitoring();
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
					stopForeground(true);
				}
			}
			catch (Exception e) {
			}
		}
		// The executor is shut down on both paths; a restarted instance creates its own in
		// startScheduler.
		if (scheduler != null) {
			scheduler.shutdown();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.w("*onStartCommand* ", "onStartCommand");
		registerScreenReceiver();

		// When the system recreates the service, onStartCommand runs again and re-registers
		// everything.
		return START_STICKY;
	}
}
