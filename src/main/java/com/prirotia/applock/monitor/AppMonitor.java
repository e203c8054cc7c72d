/*
 * Decides, for each foreground-app change it is told about, whether to start a lock screen, close
 * one, or only record the app. The decision rests on two markers, the last running app and the
 * last locked app (set once the user unlocks it). Both are persisted in AppSettings, so they
 * survive a restart. A set of locked packages is reloaded whenever the app list or exit period
 * preference changes. onAppUnlocked must follow a successful unlock so the app is not locked
 * again, and a non-zero exit period lets a just-left unlocked app be reopened freely until a
 * delayed PendingCleanup clears it.
 */
package com.prirotia.applock.monitor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.prirotia.applock.activities.lock.LockScreenPatternService;
import com.prirotia.applock.activities.lock.LockScreenService;
import com.prirotia.applock.model.AppSettings;
import com.prirotia.applock.utils.RunningServiceChecker;

import java.util.Hashtable;

public class AppMonitor implements AppMonitorListener {

    public static long lastEventTime = 0;
    
    private String lastRunningApp = "INITIAL";
    private String lastLockedApp = "INITIAL";
    /**
     * Static copy of the last locked app; lockApp accepts a match with it as well as with the
     * instance field, so setLastLockedApp keeps both in step.
     */
    public static String sharedLastLockedApp = "";
    
    private Context context;
    /**
     * Each locked package is mapped to itself, so Hashtable.contains, which tests values, works as
     * a membership check.
     */
    private Hashtable<String, String> lockedPackages;
    /**
     * Milliseconds an unlocked app may be left and reopened without a new lock; 0 turns the
     * exit-period branch in onAppChanged off.
     */
    private long exitPeriod = 0;
    /**
     * Static, so pending packages and their timers are shared by every AppMonitor; a package stays
     * here from being left until its PendingCleanup runs.
     */
    private static Hashtable<String, Runnable> pendingTasks = new Hashtable<>();
    private static Handler handler = new Handler();
    /** Kept in a field: SharedPreferences holds its listeners only weakly. */
    private SharedPreferences.OnSharedPreferenceChangeListener prefChangedListener;

    public AppMonitor(Context context){
        this.context = context;
        lockedPackages = new Hashtable<>();

        // The "INITIAL" field values are always replaced here, with "Init" when nothing is stored
        // yet.
        lastRunningApp = AppSettings.getInstance(context).getString(
        "com.prirotia.applock.LAST_RUNNING_APP", "Init");
        lastLockedApp = AppSettings.getInstance(context).getString(
        "com.prirotia.applock.LAST_LOCKED_APP", "Init");
        sharedLastLockedApp = lastLockedApp;

        prefChangedListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
            // Only these two keys change what reloadLockedApps reads, so other preference writes,
            // including the markers saved by the setters, don't trigger a reload.
            if(s.equalsIgnoreCase("com.prirotia.applock.SHORT_EXIT_PERIODE") || 
                    s.equalsIgnoreCase(AppSettings.applicationListKey)){
                reloadLockedApps();
                }
            }
        };

        AppSettings.getInstance(this.context).getPreferences()
        .registerOnSharedPreferenceChangeListener(prefChangedListener);

        reloadLockedApps();
    }


    /**
     * If the lock screen is showing and the given package is not a locked app,
     * close the lock screen and reset the last running and last locked apps.
     * @param packageName the package now in the foreground
     */
    private void closeLockScreenIfNotAllowed(String packageName) {
        if (isLockScreenShowing() && ! lockedPackages.contains(packageName)) {
            // the lock screen is still showing, send this to close the lock screen
            Intent closeLockIntent = new Intent("com.prirotia.applock.CLOSE_LOCK_SCREEN");
            context.sendBroadcast(closeLockIntent);
            // These two differing markers match no package, so the next foreground app is treated
            // as freshly opened.
            setLastRunningApp("NONE");
            setLastLockedApp("NONE_LOCKED");
        }
    }


    /**
     * Starts the lock screen for packageName unless one is already up or the app is already in
     * front after being unlocked; which service starts follows the stored locking mode.
     */
    private synchronized void lockApp(String packageName) {

        // A second lock service is not started; only the foreground app is recorded.
        if (isLockScreenShowing()) {
            setLastRunningApp(packageName);
            Log.w("RETURN", "RETURN 8");
            return;
        }

        // Both pairs need the package to be the running app already; matching either the instance
        // or the static last-locked value means it was unlocked and is still in front.
        if ((getLastRunningApp().equalsIgnoreCase(packageName)) && 
            (getLastLockedApp().equalsIgnoreCase(packageName)) ||
            (getLastRunningApp().equalsIgnoreCase(packageName) && 
            sharedLastLockedApp.equalsIgnoreCase(packageName)) ) {

            Log.w("CATCH", "**LAST LOCKED CATCH$$ " + sharedLastLockedApp);

            Log.w("CATCH", "CURRENT APP " + packageName);
            Log.w("CATCH", "LAST RUNNING APP " + getLastRunningApp());
            Log.w("CATCH", "LAST LOCKED APP " + getLastLockedApp());
            Log.w("RETURN", "RETURN 9");
            return;
        }

        // If reading the mode throws, pass stays null and is handled like mode "0", the plain lock
        // screen.
        String pass = null;
        try {
            pass = AppSettings.getInstance(context).getString(
            "com.prirotia.applock.Locking_mode", "0");
        } catch (Exception ignored){}
        if(pass == null || pass.equals("0")){
            Intent lockScreenIntent = new Intent(context, LockScreenService.class);
            lockScreenIntent.putExtra("com.prirotia.applock.activities.locked package name", packageName);
            context.startService(lockScreenIntent);
            // Only the running marker moves; the locked marker changes when onAppUnlocked reports
            // success, so until then the app counts as not yet unlocked.
            setLastRunningApp(packageName);
        }
        else{
            String lock = 
            AppSettings.getInstance(context).getString("com.prirotia.applock.locking_pattern", "");

            // The stored pattern is copied into a char array for EXTRA_PATTERN; an empty stored
            // string gives an empty array.
            char[] pat = new char[lock.length()];
            for (int i=0;i<pat.length;i++){
                pat[i] = lock.charAt(i);
            }

            Intent patternLockIntent = new Intent(LockScreenPatternService.ACTION_COMPARE_PATTERN, 
            null, context, LockScreenPatternService.class);
            patternLockIntent.putExtra(LockScreenPatternService.EXTRA_PATTERN, pat);
            patternLockIntent.putExtra(LockScreenPatternService.STATE_SHOULD_BACK_FOR_HOME, true);
            patternLockIntent.putExtra("com.prirotia.applock.activities.locked package name", 
            packageName);
            patternLockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            patternLockIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            context.startService(patternLockIntent);
            setLastRunningApp(packageName);
        }
    }


    private boolean isLockScreenShowing() {
        return RunningServiceChecker.isServiceRunning(LockScreenService.class, context) 
        || RunningServiceChecker.isServiceRunning(LockScreenPatternService.class, context);
    }


    /**
     * Synchronized like lockApp and onAppChanged, so they never see the set half refilled by a
     * preference-triggered reload.
     */
    private synchronized void reloadLockedApps(){
        lockedPackages.clear();
        exitPeriod = AppSettings.getInstance(context).getLong(
            "com.prirotia.applock.SHORT_EXIT_PERIODE",0L);

        for(String app : AppSettings.getInstance(context).getApplicationList()){
            lockedPackages.put(app,app);
        }
    }


    private void setLastRunningApp(String package_name){
        lastRunningApp = package_name;
        // Saved on every change so the constructor can restore it.
        AppSettings.getInstance(context).putString("com.prirotia.applock.LAST_RUNNING_APP", package_name);
    }


    private String getLastRunningApp(){
        return lastRunningApp;
    }


    private void setLastLockedApp(String package_name){
        lastLockedApp = package_name;
        sharedLastLockedApp = package_name;
        AppSettings.getInstance(context).putString("com.prirotia.applock.LAST_LOCKED_APP", package_name);
    }


    private String getLastLockedApp(){
        return lastLockedApp;
    }


    @Override
    public void onScreenOn() {
        // Two different markers, so lastRunningApp no longer equals lastLockedApp and the branches
        // needing them equal are skipped; opening locked app X next reaches the final
        // lockedPackages check and locks X, unless X is still in its exit period.
        setLastLockedApp("SCREEN_ON");
        setLastRunningApp("SCREEN_ON_ON");
    }

    
    @Override
    synchronized public void onAppChanged(String currentApp) {
        // our own package only gets recorded as the running app
        if(currentApp.equals(context.getPackageName())){
            setLastRunningApp(currentApp);
            Log.w("RETURN", "RETURN 1");
            return;
        }

        // A locked app opened right after an unlocked one is locked at once. The two listed system
        // packages are excluded from this pass.
        if(!currentApp.equalsIgnoreCase(lastRunningApp) && 
            lockedPackages.contains(currentApp) && 
            lastRunningApp.equalsIgnoreCase(lastLockedApp) && 
            !currentApp.equalsIgnoreCase("com.android.settings") && 
            !currentApp.equalsIgnoreCase("com.android.vending") ){
                lockApp(currentApp);
                Log.w("ReT0", "ReT0");
                return;
        }

        // Coming from this package back to the app that was just unlocked: both markers are set to
        // it instead of locking.
        if (lastRunningApp.equalsIgnoreCase(context.getPackageName()) && 
            lockedPackages.contains(currentApp) && 
            currentApp.equalsIgnoreCase(lastLockedApp) ) {
                setLastLockedApp(currentApp);
                setLastRunningApp(currentApp);
                Log.w("ReT01", "ReT01");
                return;
        }

        if (currentApp.equalsIgnoreCase(lastRunningApp) && 
            lastRunningApp.equalsIgnoreCase(lastLockedApp) && 
            !lastLockedApp.equalsIgnoreCase(currentApp)) {

                lockApp(currentApp);
                Log.w("ReT1", "ReT1");
                return;
        }

        if (exitPeriod > 0) {
            // leaving the last locked app: (re)start its exit period timer
            if (getLastRunningApp().equalsIgnoreCase(getLastLockedApp())) {
                
                // Cancelling the old timer keeps it from removing the entry the new PendingCleanup
                // now owns. This branch also runs when the same unlocked app is reported again,
                // restarting its timer. Example: with exitPeriod 5000, leaving A and returning
                // within 5 s hits the pendingTasks check below, so A is not locked.
                if (pendingTasks.containsKey(getLastLockedApp())) {
                    handler.removeCallbacks(pendingTasks.get(getLastLockedApp()));
                }
                
                PendingCleanup pendingCleanup = new PendingCleanup(getLastLockedApp());
                pendingTasks.put(getLastLockedApp(), pendingCleanup);
                handler.postDelayed(pendingCleanup, exitPeriod);
                
                setLastRunningApp(currentApp);
                closeLockScreenIfNotAllowed(currentApp);
                Log.w("RETURN", "RETURN 2");
                return;
            }
            
            // the current app is still within its exit period, don't lock it again
            if (pendingTasks.containsKey(currentApp)) {
                setLastRunningApp(currentApp);
                closeLockScreenIfNotAllowed(currentApp);
                Log.w("RETURN", "RETURN 3");
                return;
            }
        }

        // A repeated report for the running app locks it only if it is a locked package other than
        // the last one unlocked.
        if (currentApp.equals(getLastRunningApp())) {
            if (getLastLockedApp() != null && 
            !getLastLockedApp().equalsIgnoreCase(currentApp) && 
            lockedPackages.contains(currentApp)) {

                lockApp(currentApp);
                Log.w("RETURN", "RETURN 4");
            } 
            else {
                setLastRunningApp(currentApp);
                closeLockScreenIfNotAllowed(currentApp);
                
                Log.w("RETURN", "RETURN 5");
            }
            return;
        }

        // A newly opened app: lock it if listed, else record it and close any lock screen still
        // shown for another app.
        if (lockedPackages.contains(currentApp)) {
            lockApp(currentApp);
            Log.w("RETURN", "RETURN 6");
        }
        else{
            Log.w("RETURN", "RETURN 7");
            setLastRunningApp(currentApp);
            closeLockScreenIfNotAllowed(currentApp);
        }

    }


    @Override
    public void onSettingsChanged() {
        reloadLockedApps();
    }


    /**
     * Records the given app as both the last locked and the last running app.
     * @param app_package the unlocked app's package name
     */
    @Override
    public void onAppUnlocked(String app_package) {
        // With both markers equal to the package, lockApp's early return and the exit-period
        // branch treat the app as already unlocked.
        setLastLockedApp(app_package);
        setLastRunningApp(app_package);
    }


    /**
     * Removes the package's pending entry once its exit period has passed.
     */
    static class PendingCleanup implements Runnable {
        private String packageName;

        public PendingCleanup(String packageName) {
            this.packageName = packageName;
        }

        @Override
        public void run() {
            // After removal, returning to the package no longer skips the lock in onAppChanged.
            pendingTasks.remove(packageName);
        }
    }

}
