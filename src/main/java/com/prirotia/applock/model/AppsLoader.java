/*
 * Rebuilds the apps table from the installed packages. loadApps clears the table, then inserts one
 * row per launchable package plus the two package installers, skipping this app itself. Each row
 * records the package name, label, lock status from AppSettings, and whether advanced locking
 * applies. loadInBackground runs it and then posts a loading-done AppEvent; doLoad starts it on
 * the loader's thread, refreshApps on the caller's.
 */
package com.prirotia.applock.model;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import android.support.v4.content.AsyncTaskLoader;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

public class AppsLoader extends AsyncTaskLoader<Void> {

    public AppsLoader(Context context) {
        super(context);
    }

    public AppsLoader(Context context, boolean updateAllAppsInTheList) {
       super(context);
    }

    private void loadApps(Context context) {
        PackageManager packageManager = this.getContext().getPackageManager();
        List<PackageInfo> packList = packageManager.getInstalledPackages(0);
        // Clearing first drops rows for packages uninstalled since the last load; the loop below
        // re-creates rows for the rest.
        context.getContentResolver().delete(AppsContentProvider.contentUri, null,null);

        for (PackageInfo packInfo : packList) {

            ContentValues values = new ContentValues();

            Intent i = packageManager.getLaunchIntentForPackage(packInfo.packageName);
            // Packages with no launch intent are skipped, except the two package installer
            // packages.
            if(i != null || (packInfo.packageName.equalsIgnoreCase("com.android.packageinstaller") || packInfo.packageName.equalsIgnoreCase("com.google.android.packageinstaller"))) {
                if (!packInfo.packageName.equalsIgnoreCase(context.getPackageName())) {

                    values.put(AppsContentProvider.packageNameColumn, packInfo.packageName);

                    // Settings, com.android.vending and both installers get advancedLock true;
                    // every other package gets false.
                    if (packInfo.packageName.equalsIgnoreCase("com.android.settings") || packInfo.packageName.equalsIgnoreCase("com.android.vending")
                            || packInfo.packageName.equalsIgnoreCase("com.android.packageinstaller")
                            || packInfo.packageName.equalsIgnoreCase("com.google.android.packageinstaller")) {
                        values.put(AppsContentProvider.advancedLockColumn, true);
                    } else {
                        values.put(AppsContentProvider.advancedLockColumn, false);
                    }

                    // Status is 1 when AppSettings holds a flag for the package, so lock choices
                    // survive the rebuild.
                    values.put(AppsContentProvider.statusColumn, AppSettings.getInstance(context).getFlag(packInfo.packageName) ? 1 : 0);
                    values.put(AppsContentProvider.displayNameColumn, "" + packInfo.applicationInfo.loadLabel(packageManager));
                    context.getContentResolver().insert(AppsContentProvider.contentUri, values);
                }
            }
        }
    }

    /**
     * Starts the load on the Loader's background thread.
     */
    public void doLoad() {
        forceLoad();
    }

    /**
     * Runs the load on the calling thread.
     */
    public void refreshApps() {
        loadInBackground();
    }

    @Override
    public Void loadInBackground() {
        try {
            loadApps(getContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Posted even after an exception, so subscribers learn that loading ended either way.
        EventBus.getDefault().post(new AppEvent("com.prirotia.applock.LOADING_DONE"));
        return  null;
    }
}
