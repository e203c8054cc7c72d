/*
 * Tells whether a service of the given class is running by scanning ActivityManager's
 * running-service list. It compares full class names exactly and returns true on the first match.
 */
package com.prirotia.applock.utils;

import android.app.ActivityManager;
import android.content.Context;

public class RunningServiceChecker {

    public static boolean isServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
