/*
 * Starts the lock service and keeps it alive: when the stored lock-service flag is on (default
 * true) and accessibility is not enabled, it starts LockService and registers a repeating wake-up
 * alarm that broadcasts to RefreshServiceReceiver.
 */
package com.prirotia.applock.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.prirotia.applock.utils.AccessibilityChecker;
import com.prirotia.applock.model.AppSettings;

import java.util.Calendar;

public class LockServiceLauncher {

    public static void startLockService(Context context) {
        boolean isLockServiceOn = AppSettings.getInstance(context).getBoolean("com.code.appsLocker.LOCK_SERVICE_STATUS", true);
        if (isLockServiceOn && !AccessibilityChecker.isAccessibilityEnabled(context)) {
            context.startService(new Intent(context, LockService.class));
            scheduleRefreshAlarm(context);
        }
    }

    // Repeats every 10 minutes so the lock service is restarted if it was killed
    public static void scheduleRefreshAlarm(Context context) {

        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, RefreshServiceReceiver.class);
        intent.setAction("com.prirotia.applock.REFRESHREFRESH");
        // With flags 0 and request code 0, a later call with an equal intent gets the same
        // PendingIntent, so AlarmManager replaces the existing alarm instead of adding another.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, 0);
        // The first trigger is now, then every 600000 ms (10 minutes); RTC_WAKEUP wakes the device
        // to deliver it.
        alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(),
                600000L,
                pi);

    }
}
