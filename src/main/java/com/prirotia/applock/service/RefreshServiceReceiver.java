/*
 * Handles each refresh alarm broadcast. If the lock-service flag (default true) is still on and
 * accessibility is off, it starts LockService only when it is not already running; otherwise it
 * cancels the repeating alarm so the refreshes stop.
 */
package com.prirotia.applock.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.prirotia.applock.utils.AccessibilityChecker;
import com.prirotia.applock.utils.RunningServiceChecker;
import com.prirotia.applock.model.AppSettings;

public class RefreshServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent i) {

        boolean isUsingAccessibilityService = AccessibilityChecker.isAccessibilityEnabled(context);
        Log.w("CALL ", "" + System.currentTimeMillis());
        if (AppSettings.getInstance(context).getBoolean("com.code.appsLocker.LOCK_SERVICE_STATUS", true) && !isUsingAccessibilityService) {
            if (!RunningServiceChecker.isServiceRunning(LockService.class, context))
                context.startService(new Intent(context, LockService.class));
        } else {
            // Lock service is off or replaced by accessibility: stop the refresh alarm
            AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Wraps the received intent with request code 0 and flags 0, the same form
            // LockServiceLauncher uses, so cancel can find the registered alarm.
            PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);
            alarm.cancel(pi);
        }

    }
}
