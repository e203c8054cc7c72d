/*
 * Mirrors the device-admin state into the advanced-protection flag in AppSettings: enabling sets
 * it true, disabling sets it false, and a disable request returns a warning string.
 */
package com.prirotia.applock.service;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

import com.prirotia.applock.R;
import com.prirotia.applock.model.AppSettings;

public class deviceAdministratorReceiver extends DeviceAdminReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
    }

    @Override
    public CharSequence onDisableRequested(Context context, Intent intent) {
        // The system shows this text in the confirmation dialog before the user can deactivate the
        // admin.
        return context.getText(R.string.disable_admin_warning);
    }

    @Override
    public void onDisabled(Context context, Intent intent) {
        super.onDisabled(context, intent);
        AppSettings.getInstance(context).putBoolean("com.prirotia.applock.ADVANCED_PROTECTION_ONADVANCED_PROTECTION_ON", false);
    }

    @Override
    public void onEnabled(Context context, Intent intent) {
        AppSettings.getInstance(context).putBoolean("com.prirotia.applock.ADVANCED_PROTECTION_ONADVANCED_PROTECTION_ON", true);
    }
}
