/*
 * onCreate registers a receiver for two broadcasts, either of which stops the service, and
 * onDestroy unregisters it. Each start command copies the incoming intent, with its action and
 * extras, into an activity start for getLockScreen(), so the lock screen receives whatever the
 * caller sent. Subclasses change only the target class.
 */
package com.prirotia.applock.activities.lock;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.prirotia.applock.Manifest;

/**
 * Opens the lock screen for the package in the locked package extra and runs while it shows, so
 * the monitor can tell that a lock screen is up. It stops when the app is unlocked or the lock
 * screen is closed.
 */
public class LockScreenService extends Service {
    private BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            stopSelf();
        }
    };

    /** The lock screen this service opens. */
    protected Class<?> getLockScreen() {
        return LockDeleget.class;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter("com.prirotia.applock.applicationpassedtest");
        filter.addAction("com.prirotia.applock.CLOSE_LOCK_SCREEN");
        // Only senders holding the app's BROADCAST permission are delivered to this receiver.
        registerReceiver(stopReceiver, filter, Manifest.permission.BROADCAST, null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent opens nothing; the service simply keeps running.
        if (intent != null) {
            Intent lockIntent = new Intent(intent).setClass(this, getLockScreen());
            // NEW_TASK is required when an activity is started from a service context.
            // NO_ANIMATION shows the lock screen without a transition.
            lockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(lockIntent);
        }
        // The system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(stopReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
