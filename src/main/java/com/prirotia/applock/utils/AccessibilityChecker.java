/*
 * Reports whether this app's accessibility service is switched on. It reads two secure settings:
 * the global accessibility switch and the colon-separated list of enabled services.
 */
package com.prirotia.applock.utils;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

public class AccessibilityChecker {


    /**
     * Check is accessibility service enabled
     */
    public static boolean isAccessibilityEnabled(Context context) {
        // Stays 0 when the setting is missing, which then counts as disabled.
        int accessibilityEnabled = 0;
        try {
            accessibilityEnabled = Settings.Secure.getInt(
                    context.getApplicationContext().getContentResolver(),android.provider.Settings.Secure.ACCESSIBILITY_ENABLED);
            Log.v("APP_LOCK", "accessibilityEnabled = " + accessibilityEnabled);
        } catch (Settings.SettingNotFoundException e) {
            Log.e("APP_LOCK", "Error finding setting, default accessibility to not found: "
                    + e.getMessage());
        }
        TextUtils.SimpleStringSplitter mStringColonSplitter = new TextUtils.SimpleStringSplitter(':');

        if (accessibilityEnabled == 1) {
            Log.v("APP_LOCK", "***ACCESSIBILIY IS ENABLED*** -----------------");
            String settingValue = Settings.Secure.getString(
                    context.getApplicationContext().getContentResolver(),
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            // Each entry has the form package/service class. Matching ignores case, and the loop
            // returns at the first hit.
            if (settingValue != null) {
                mStringColonSplitter.setString(settingValue);
                while (mStringColonSplitter.hasNext()) {
                    String accessabilityService = mStringColonSplitter.next();

                    Log.v("APP_LOCK", "-------------- > accessabilityService :: " + accessabilityService);
                    if (accessabilityService.equalsIgnoreCase("com.prirotia.applock/com.prirotia.applock.service.AccessibilityEventsReader")) {
                        Log.v("APP_LOCK", "We've found the correct setting - accessibility is switched on!");
                        return true;
                    }
                }
            }
        }
        else {
            Log.v("APP_LOCK", "***ACCESSIBILIY IS DISABLED***");
        }
        // Reached when accessibility is off, the service list is null, or no entry names this
        // app's service.
        return false;
    }
}
