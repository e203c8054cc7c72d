/*
 * Logs the received broadcast's action, then delegates to LockServiceLauncher, which starts the
 * lock service and refresh alarm only if its settings checks pass.
 */
package com.prirotia.applock.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.prirotia.applock.model.Analytics;

public class StartupServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Analytics.log("$$$$StartupServiceReceiver$$$$ ACTION << " + intent.getAction());
        LockServiceLauncher.startLockService(context);
    }
}
