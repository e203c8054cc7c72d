/*
 * Reports foreground app changes to an AppMonitor from accessibility events. Window-state changes
 * from the watched packages are passed on as package names, and a receiver registered at runtime
 * handles screen on/off, unlock, settings, install and stop broadcasts. onCreate looks up the
 * foreground methods by reflection, sends the stop broadcast that LockService reacts to by
 * stopping itself, then builds the monitor and receiver and shows an optional foreground
 * notification. The watched package list is rebuilt when the service connects and on each
 * APP_INSTALL broadcast. screenOn is shared between the receiver and the event callback, and both
 * run on the main thread.
 */
package com.prirotia.applock.service;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

import com.prirotia.applock.Manifest;
import com.prirotia.applock.R;
import com.prirotia.applock.activities.lock.LockDeleget;
import com.prirotia.applock.model.AppSettings;
import com.prirotia.applock.monitor.AppMonitor;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class AccessibilityEventsReader extends AccessibilityService {
	/**
	 * Registered with no handler, so onReceive runs on the main thread, the same thread as
	 * onAccessibilityEvent.
	 */
	class ServiceEventReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_SCREEN_ON)) {
				screenOn = true;
				// Setting screenOn resumes event forwarding, and the monitor is told about the
				// screen turning on.
				appLocker.onScreenOn();
			}
			else if (action.equalsIgnoreCase(Intent.ACTION_SCREEN_OFF))
				screenOn = false;
			else if (intent.getAction().equalsIgnoreCase("com.code.appsLocker.STOP_LOCK_SERVICE")) {
				// Clears screenOn first so any event arriving before the service stops is dropped.
				screenOn = false;
				stopSelf();
			}
			else if (intent.getAction().equalsIgnoreCase("com.prirotia.applock.applicationpassedtest"))
				appLocker.onAppUnlocked(intent.getExtras().getString("com.prirotia.applock.extra.package.name"));
			else if (intent.getAction().equals("com.prirotia.applock.settings_changed"))
				appLocker.onSettingsChanged();
			else if (intent.getAction().equalsIgnoreCase("com.prirotia.applock.APP_INSTALL"))
				configureServiceInfo();
			else if (action.equalsIgnoreCase("com.code.appsLocker.STOP_FORGROUND"))
				stopForegroundCompat();
		}
	}

	// Parameter types used to look up startForeground() by reflection
	private final static Class<?>[] startForegroundParamTypes = new Class[] {
		int.class, Notification.class
	};

	/**
	 * Parameter list used to look up stopForeground(boolean).
	 */
	private final static Class<?>[] stopForegroundParamTypes = new Class[] {
		boolean.class
	};
	/**
	 * Both method fields are null when the lookup in onCreate fails, and the compat wrappers then
	 * fall back to NotificationManager.
	 */
	private Method startForegroundMethod;

	private Method stopForegroundMethod;

	/**
	 * Argument arrays are reused across calls instead of being built for each invocation.
	 */
	private Object[] startForegroundArgs = new Object[2];

	private Object[] stopForegroundArgs = new Object[1];

	private AppMonitor appLocker;

	private NotificationManager notificationManager;

	private boolean screenOn = true;

	private ServiceEventReceiver serviceEventReceiver;

	/**
	 * Collects every installed package that has a launch intent, plus the two package-installer
	 * packages even without one, and leaves out this app. On Jelly Bean and later it edits the
	 * info the system already holds for the service. On older releases it builds new info that
	 * takes all event types. Setting packageNames limits events to this list, so an app installed
	 * later is not watched until this method runs again.
	 */
	private void configureServiceInfo() {
		PackageManager pm = getPackageManager();
		List<PackageInfo> pkgAppsList = pm.getInstalledPackages(0);
		List<String> appList = new ArrayList<String>();
		for (PackageInfo info : pkgAppsList) {
			if (!info.packageName.equalsIgnoreCase(getPackageName())) {
				if (pm.getLaunchIntentForPackage(info.packageName) != null
						|| (info.packageName.equalsIgnoreCase("com.android.packageinstaller") || info.packageName
								.equalsIgnoreCase("com.google.android.packageinstaller"))) {
					appList.add(info.packageName);
				}
			}
		}
		String[] packageNames = new String[appList.size()];
		appList.toArray(packageNames);
		AccessibilityServiceInfo mInfo;

		// Set the type of events that this service wants to listen to. Others
		// won't be passed to this service.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			mInfo = getServiceInfo();
		}
		else {
			mInfo = new AccessibilityServiceInfo();
			mInfo.flags = AccessibilityServiceInfo.DEFAULT;

			mInfo.eventTypes = AccessibilityEvent.TYPES_ALL_MASK;
			mInfo.notificationTimeout = 100;
			mInfo.feedbackType = AccessibilityServiceInfo.FEEDBACK_SPOKEN;
		}
		mInfo.packageNames = packageNames;
		setServiceInfo(mInfo);
	}

	/**
	 * This is a wrapper around the new stopForeground method, using the older
	 * APIs if it is not available.
	 */
	void stopForegroundCompat() {
		// The reflection path calls stopForeground(true), which removes the notification. The
		// fallback cancels the notification posted under the same id and calls
		// stopForeground(false). Exceptions from invoke are ignored.
		if (stopForegroundMethod != null) {
			stopForegroundArgs[0] = Boolean.TRUE;
			try {
				stopForegroundMethod.invoke(this, stopForegroundArgs);
			}
			catch (Exception e) {
			}
		}
		else {
			notificationManager.cancel(R.string.service_running);
			stopForeground(false);
		}
	}

	/**
	 * Does nothing when NOTIFICATION_STATUS reads false (the default is true). Tapping the
	 * notification opens LockDeleget with the MAIN action.
	 */
	private void startForegroundNotification() {
		if (AppSettings.getInstance(this).getBoolean("com.code.appsLocker.NOTIFICATION_STATUS", true)) {
			CharSequence contentTitle = getText(R.string.service_running);

			Intent notificationIntent = new Intent(this, LockDeleget.class).setAction("android.intent.action.MAIN");
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

			NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
			notificationBuilder.setPriority(Notification.PRIORITY_MIN);
			notificationBuilder.setContentTitle(contentTitle).setContentText(contentTitle).setSmallIcon(R.drawable.icon_small).setLargeIcon(
					BitmapFactory.decodeResource(this.getResources(), R.drawable.icon));

			notificationBuilder.setTicker(contentTitle);

			notificationBuilder.setContentIntent(contentIntent);
			startForegroundCompat(notificationBuilder.build());
		}
	}

	/**
	 * This is a wrapper around the new startForeground method, using the older
	 * APIs if it is not available.
	 */
	void startForegroundCompat(Notification notification) {

		// The service_running string id doubles as the notification id, so the start and stop
		// wrappers refer to the same notification.
		if (startForegroundMethod != null) {
			// startForeground
			startForegroundArgs[0] = Integer.valueOf(R.string.service_running);
			startForegroundArgs[1] = notification;

			try {
				startForegroundMethod.invoke(this, startForegroundArgs);
			}
			catch (Exception e) {
			}
		}
		else {
			stopForeground(true);
			notificationManager.notify(R.string.service_running, notification);
		}
	}

	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) {
		// Events are ignored while the screen is off; the receiver flips this flag.
		if (!screenOn)
			return;

		Log.w("ACCESS", "ACTION " + event.getEventType());
		Log.w("ACCESS", "PKG " + event.getPackageName());
		Log.w("ACCESS", "--------------------------");

		// Only window-state changes are treated as a switch to another app; other event types are
		// just logged.
		if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
			if (event.getPackageName() != null) {
				appLocker.onAppChanged(event.getPackageName().toString());
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		try {
			// Both lookups share one try block. If either is missing, both fields are nulled so
			// the start and stop wrappers take matching paths.
			startForegroundMethod = getClass().getMethod("startForeground", startForegroundParamTypes);
			stopForegroundMethod = getClass().getMethod("stopForeground", stopForegroundParamTypes);
		}
		catch (NoSuchMethodException e) {
			startForegroundMethod = null;
			stopForegroundMethod = null;
		}

		sendBroadcast(new Intent("com.code.appsLocker.STOP_LOCK_SERVICE"));
		appLocker = new AppMonitor(this);

		serviceEventReceiver = new ServiceEventReceiver();
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction("com.code.appsLocker.STOP_LOCK_SERVICE");
		filter.addAction("com.prirotia.applock.applicationpassedtest");
		filter.addAction("com.prirotia.applock.settings_changed");
		filter.addAction("com.prirotia.applock.APP_INSTALL");
		filter.addAction("com.code.appsLocker.STOP_FORGROUND");
		// Only broadcasts from senders holding the app's BROADCAST permission reach this receiver.
		registerReceiver(serviceEventReceiver, filter, Manifest.permission.BROADCAST, null);

		startForegroundNotification();
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(serviceEventReceiver);
		super.onDestroy();
		// After teardown, asks LockServiceLauncher to start the lock service again.
		LockServiceLauncher.startLockService(getApplicationContext());
	}

	@Override
	public void onInterrupt() {
		Log.w("", "");
	}

	@Override
	protected void onServiceConnected() {
		super.onServiceConnected();
		// Applies the package filter once the system has connected the service.
		configureServiceInfo();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}
}
