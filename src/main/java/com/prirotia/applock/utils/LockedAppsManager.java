/*
 * Adds and removes packages from the locked-app list held by AppSettings. Each change keeps three
 * stores in step: the saved array, a per-package flag, and the status column in the apps provider.
 * Each applied change ends with a settings-changed broadcast.
 */
package com.prirotia.applock.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.prirotia.applock.model.AppSettings;
import com.prirotia.applock.model.AppsContentProvider;

import java.util.ArrayList;

public class LockedAppsManager {

    public static void addLockedApp(Context context, String applicationId) {
        String[] apps = AppSettings.getInstance(context).getApplicationList();

        // A case-insensitive match makes adding an already listed package do nothing: no flag, no
        // row update, no broadcast.
        for(int i = 0; i < apps.length; i++) {
            if(apps[i].equalsIgnoreCase(applicationId)) {
                return;
            }
        }
        // Copies into an array one longer and puts the new id last, so existing order is kept.
        String[] updatedApps = new String[apps.length + 1];

        for(int i = 0; i < apps.length ; i++) {
            updatedApps[i] = apps[i];
        }

        updatedApps[updatedApps.length - 1] = applicationId;
        AppSettings.getInstance(context).saveApplicationList(updatedApps);
        AppSettings.getInstance(context).setFlag(applicationId);
        notifyStatusChanged(context, applicationId, 1);
    }

    private static void  notifyStatusChanged(Context context, String packageName, int flag) {

        ContentValues values = new ContentValues();
        values.put(AppsContentProvider.packageNameColumn, packageName);
        values.put(AppsContentProvider.statusColumn, flag);
        // Updates through the table URI with a package-name selection, so every row for that
        // package gets the new status (1 locked, 0 unlocked).
        context.getContentResolver().update(AppsContentProvider.contentUri, values, AppsContentProvider.packageNameColumn + "=?", new String[] { packageName });

        Intent settingsChaged = new Intent("com.prirotia.applock.settings_changed");
        context.sendBroadcast(settingsChaged);
    }

    public static void removeLockedApp(Context context, String applicationId) {
        String[] apps = AppSettings.getInstance(context).getApplicationList();

        ArrayList<String> updatedApps= new ArrayList<>();

        // Drops every case-insensitive match. Removing an unlisted package still clears its flag,
        // updates the row and broadcasts.
        for(int i = 0; i < apps.length ; i++) {
            if(!apps[i].equalsIgnoreCase(applicationId)) {
                updatedApps.add(apps[i]);
            }
        }

        String[] updatedArray = new String[updatedApps.size()];

        updatedApps.toArray(updatedArray);

        AppSettings.getInstance(context).saveApplicationList(updatedArray);
        AppSettings.getInstance(context).clearFlag(applicationId);
        notifyStatusChanged(context, applicationId, 0);
    }
}
