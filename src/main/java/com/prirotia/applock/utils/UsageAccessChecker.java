/*
 * Answers two questions about usage-statistics access. isUsageStatsAllowed asks AppOpsManager
 * whether the usage-stats operation is allowed for this app's uid. isUsageAccessUnavailable
 * decides whether the feature seems absent on the device. Below Lollipop the first returns false
 * and the second true.
 */
package com.prirotia.applock.utils;

import android.app.AppOpsManager;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

public class UsageAccessChecker {

    public static boolean isUsageStatsAllowed(Context context) {
        boolean granted = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                PackageManager packageManager = context.getPackageManager();
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
                AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                        applicationInfo.uid, applicationInfo.packageName);
                // Only MODE_ALLOWED counts as granted; the ignored, errored and default modes all
                // give false.
                granted = (mode == AppOpsManager.MODE_ALLOWED);

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return granted;
    }

    public static boolean isUsageAccessUnavailable(final Context context){
        boolean result = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            result = false;
            try
            {
                UsageStatsManager usage_manager = (UsageStatsManager)context.getSystemService(Context.USAGE_STATS_SERVICE);
                boolean empty = usage_manager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, 0, System.currentTimeMillis()).isEmpty();
                final boolean isNoneAvailable = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS).resolveActivity(context.getPackageManager()) == null;
                // Unavailable only when there are no daily usage stats from time 0 to now and no
                // activity resolves the usage-access settings intent; either condition alone is
                // not enough.
                result = empty && isNoneAvailable;
            }
            catch (final Exception e){
                // On failure usage access is reported as available
            }
        }
        return result;
    }
}
