/*
 * Drives the app-lock flow end to end under Robolectric. A locked package is detected either by
 * the usage-stats check in LockService or by accessibility events. A lock service then starts and
 * opens a lock screen, and unlocking or leaving ends both. Helpers fake what each path reads:
 * usage-stats entries, the running-service list, screen broadcasts and accessibility settings.
 * lockBank leaves monitor holding a started LockService whose check report calls by hand, so
 * detection runs synchronously on the test thread. Later tests cover boot and alarm restarts,
 * package broadcasts that refresh the apps table, and the main screen's permission prompts.
 */
package com.prirotia.applock;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.prirotia.applock.activities.LockPatternActivity;
import com.prirotia.applock.activities.MainActivity;
import com.prirotia.applock.activities.lock.LockDeleget;
import com.prirotia.applock.activities.lock.LockScreenPatternService;
import com.prirotia.applock.activities.lock.LockScreenService;
import com.prirotia.applock.model.AppSettings;
import com.prirotia.applock.model.AppsContentProvider;
import com.prirotia.applock.service.AccessibilityEventsReader;
import com.prirotia.applock.service.DatabaseRefresher;
import com.prirotia.applock.service.LockService;
import com.prirotia.applock.service.RefreshServiceReceiver;
import com.prirotia.applock.utils.LockedAppsManager;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import static android.view.accessibility.AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class LockingTest extends AppTestCase {
    /**
     * PKG is the app lockBank installs as Bank and locks; OTHER stands for whatever other app
     * comes to the front.
     */
    private static final String PKG = "com.example.bank", OTHER = "com.example.other";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Service built by lockBank; report calls its checkLastUsedApp directly, in place of a monitor
     * thread.
     */
    private LockService monitor;
    /**
     * Lock service created by open, kept so a test can check that it stopped itself.
     */
    private LockScreenService lockService;
    /**
     * Raised before each fake usage entry so the newest entry always has the highest last-used
     * time: the first addStats stamps 1001, the next 1002, and so on.
     */
    private long lastUsed = 1000;

    private AppSettings settings() {
        return AppSettings.getInstance(app);
    }

    /** Locks "Bank" and starts the lock service with the display off, so no monitor thread runs. */
    private void lockBank() {
        settings().putString("com.prirotia.applock.password", "1234");
        install(PKG, "Bank");
        LockedAppsManager.addLockedApp(app, PKG);
        shadowOf(ShadowDisplay.getDefaultDisplay()).setState(Display.STATE_OFF);
        monitor = Robolectric.buildService(LockService.class).create().startCommand(0, 1).get();
    }

    private void addStats(String pkg, int lastEvent) {
        // Each entry spans 0 to Long.MAX_VALUE, so any query window the service picks includes it.
        UsageStats stats = UsageStatsBuilder.newBuilder().setPackageName(pkg).setFirstTimeStamp(0)
                .setLastTimeStamp(Long.MAX_VALUE).setLastTimeUsed(++lastUsed).build();
        // The last event is written straight into the stats object. report always passes 1, while
        // screenOn lets a test pass 2, for which the first test expects no lock to start.
        stats.mLastEvent = lastEvent;
        shadowOf(app.getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_BEST, stats);
    }

    /** The monitor thread's check with pkg in front; returns the service this started, if any. */
    private Intent report(String pkg) {
        addStats(pkg, 1);
        monitor.checkLastUsedApp();
        return nextService();
    }

    private Intent screenOn(int lastEvent) {
        addStats(PKG, lastEvent);
        // A screen-on broadcast runs the same foreground check as report, on the entry just added
        // for PKG.
        send(new Intent(Intent.ACTION_SCREEN_ON));
        return nextService();
    }

    private Intent nextService() {
        // Idling first lets queued work, such as a start posted by a receiver, finish before the
        // started-service queue is read. Each call takes the next start from that queue, so a
        // later call does not see it again.
        ShadowLooper.idleMainLooper();
        return shadowOf(app).getNextStartedService();
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        // Registered receivers run only when the main looper is idled, so the broadcast's effects
        // are in place when send returns.
        ShadowLooper.idleMainLooper();
    }

    private void assertLocks(Class<?> service, Intent started) {
        // A lock start must target the expected service class and name the locked package in its
        // extra.
        assertEquals(service.getName(), started.getComponent().getClassName());
        assertEquals(PKG, started.getStringExtra("com.prirotia.applock.activities.locked package name"));
    }

    /**
     * Replaces the list the shadow ActivityManager reports as running services; a call with no
     * classes empties it, as after a lock service stops.
     */
    private void running(Class<?>... services) {
        List<RunningServiceInfo> list = new ArrayList<>();
        for (Class<?> service : services) {
            RunningServiceInfo info = new RunningServiceInfo();
            info.service = new ComponentName(app, service);
            list.add(info);
        }
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(list);
    }

    /** Runs the lock service the monitor started and opens the lock screen that service starts. */
    private <T extends AppCompatActivity> T open(Intent started, Class<? extends LockScreenService> service, Class<T> screen) {
        assertLocks(service, started);
        // The monitor's intent is handed to the service, which must in turn start the expected
        // lock screen activity.
        lockService = Robolectric.buildService(service, started).create().startCommand(0, 1).get();
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), shown.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, shown).setup().get();
        // The screen must name the app by the label install gave PKG, and its ad fragment must
        // hold an AdView, unlike the main screen, where it is empty.
        assertEquals("Bank, locked", ((TextView) activity.findViewById(R.id.textView1)).getText().toString());
        assertTrue(adChild(activity) instanceof AdView);
        // Lists the lock service as running so the monitor's next checks see it.
        running(service);
        return activity;
    }

    private Object adChild(AppCompatActivity activity) {
        // First child of the ad fragment's root view, or null when that root has no children.
        return ((ViewGroup) activity.getSupportFragmentManager().findFragmentById(R.id.ad_fragment).getView()).getChildAt(0);
    }

    @Test
    public void reportedLockedAppIsLockedUntilPasswordThenLetInWithinShortExit() {
        // A 5000 ms short-exit period: after unlocking, PKG can come back to the front without a
        // lock until this time has passed.
        settings().putLong("com.prirotia.applock.SHORT_EXIT_PERIODE", 5000);
        lockBank();
        // A screen-on whose newest PKG entry has last event 2 starts no lock service.
        assertNull(screenOn(2));
        LockDeleget lock = open(report(PKG), LockScreenService.class, LockDeleget.class);
        // While the lock service is listed as running, another PKG report starts nothing, and
        // neither does the app's own package coming to the front.
        assertNull(report(PKG));
        assertNull(report(app.getPackageName()));

        type(lock, "1234K");
        ShadowLooper.idleMainLooper();
        // The right password finishes the lock screen and the lock service stops itself.
        assertTrue(lock.isFinishing());
        assertTrue(shadowOf(lockService).isStoppedBySelf());
        // Empties the running list so the stopped service can no longer suppress new starts.
        running();
        // Switching between PKG and OTHER inside the 5000 ms window does not lock PKG again.
        assertNull(report(PKG));
        assertNull(report(OTHER));
        assertNull(report(PKG));
        assertNull(report(OTHER));
        // Advancing the looper 6 seconds moves past the 5000 ms period, so the next PKG report
        // locks again.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertLocks(LockScreenService.class, report(PKG));
    }

    @Test
    public void lockedAppOpenedStraightFromAnUnlockedOneIsLocked() {
        lockBank();
        // OTHER is locked too and then marked as passed; the pass covers only that package, so PKG
        // still locks when it comes to the front.
        LockedAppsManager.addLockedApp(app, OTHER);
        send(new Intent("com.prirotia.applock.applicationpassedtest")
                .putExtra("com.prirotia.applock.extra.package.name", OTHER));
        assertLocks(LockScreenService.class, report(PKG));
    }

    @Test
    public void leavingClosesTheLockScreenAndPatternModeOpensPatternScreen() {
        lockBank();
        // Mode "1" with a stored pattern selects pattern lock. The screen-on start goes to
        // LockScreenPatternService, and its intent carries the pattern as a char array.
        settings().putString("com.prirotia.applock.Locking_mode", "1");
        settings().putString("com.prirotia.applock.locking_pattern", "1235");
        Intent started = screenOn(1);
        assertArrayEquals("1235".toCharArray(), started.getCharArrayExtra(LockPatternActivity.EXTRA_PATTERN));
        LockPatternActivity lock = open(started, LockScreenPatternService.class, LockPatternActivity.class);
        assertEquals(LockPatternActivity.ACTION_COMPARE_PATTERN, lock.getIntent().getAction());
        // A second copy of the lock screen shows that back sends the user to the home screen, not
        // into the locked app.
        LockPatternActivity other = Robolectric.buildActivity(LockPatternActivity.class, lock.getIntent()).setup().get();
        other.onBackPressed();
        assertTrue(shadowOf(other).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertNull(report(app.getPackageName()));

        // Bringing OTHER to the front while the lock is up finishes the lock screen and makes its
        // service stop itself.
        assertNull(report(OTHER));
        assertTrue(lock.isFinishing());
        assertTrue(shadowOf(lockService).isStoppedBySelf());
        running();
        // Once that service is gone, PKG locks again and still uses pattern mode.
        assertLocks(LockScreenPatternService.class, report(PKG));
    }

    /**
     * Feeds one accessibility event for pkg to the reader and returns any service it started.
     */
    private Intent event(AccessibilityEventsReader reader, String pkg, int type) {
        AccessibilityEvent event = AccessibilityEvent.obtain(type);
        event.setPackageName(pkg);
        reader.onAccessibilityEvent(event);
        return nextService();
    }

    @Test
    public void accessibilityEventsReplaceTheLockService() {
        lockBank();
        // Creating the accessibility reader makes the usage-stats monitor stop itself, leaving
        // events as the only source of lock starts.
        AccessibilityEventsReader reader = Robolectric.buildService(AccessibilityEventsReader.class).create().get();
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(monitor).isStoppedBySelf());

        // Only a window-state change of a locked package starts a lock. An event from OTHER starts
        // nothing, and neither does a click in PKG.
        assertNull(event(reader, OTHER, TYPE_WINDOW_STATE_CHANGED));
        assertNull(event(reader, PKG, AccessibilityEvent.TYPE_VIEW_CLICKED));
        assertLocks(LockScreenService.class, event(reader, PKG, TYPE_WINDOW_STATE_CHANGED));
        // After the pass broadcast for PKG, its window changes start nothing.
        send(new Intent("com.prirotia.applock.applicationpassedtest")
                .putExtra("com.prirotia.applock.extra.package.name", PKG));
        assertNull(event(reader, PKG, TYPE_WINDOW_STATE_CHANGED));

        // While the screen is off, no event locks, not even one for PKG. Turning the screen on
        // clears the earlier pass, so PKG locks again.
        send(new Intent(Intent.ACTION_SCREEN_OFF));
        assertNull(event(reader, OTHER, TYPE_WINDOW_STATE_CHANGED));
        assertNull(event(reader, PKG, TYPE_WINDOW_STATE_CHANGED));
        send(new Intent(Intent.ACTION_SCREEN_ON));
        assertLocks(LockScreenService.class, event(reader, PKG, TYPE_WINDOW_STATE_CHANGED));
    }

    @Test
    public void turningTheLockServiceOffCancelsEveryMonitorTask() throws Exception {
        final List<Future<?>> tasks = new ArrayList<>();
        // Executor that records every task it wraps: decorateTask runs for each scheduled
        // runnable, so tasks holds every future the service schedules.
        ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(1) {
            @Override
            protected <V> RunnableScheduledFuture<V> decorateTask(Runnable r, RunnableScheduledFuture<V> task) {
                tasks.add(task);
                return task;
            }
        };
        // Display on, unlike in lockBank, so each start command schedules a monitor task.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setState(Display.STATE_ON);
        ServiceController<LockService> controller = Robolectric.buildService(LockService.class).create();
        // The recording executor replaces the service's private scheduler field after create and
        // before any start command, so every task passes through it.
        FieldUtils.writeField(controller.get(), "scheduler", scheduler, true);
        controller.startCommand(0, 1).startCommand(0, 2);
        send(new Intent("com.code.appsLocker.STOP_LOCK_SERVICE"));
        // Ends the worker thread so it does not outlive the test.
        scheduler.shutdownNow();
        // Two start commands gave two tasks, and the stop broadcast must have cancelled both.
        assertEquals(2, tasks.size());
        for (Future<?> task : tasks) {
            assertTrue(task.isCancelled());
        }
    }

    /**
     * Turns the accessibility switch on (1) or off (0). It also lists the app's
     * AccessibilityEventsReader after another entry in the colon-separated enabled-services
     * setting.
     */
    private void accessibility(int on) {
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, on);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "a/b:com.prirotia.applock/com.prirotia.applock.service.AccessibilityEventsReader");
    }

    @Test
    public void bootStartsLockServiceAndRefreshAlarmKeepsItAlive() throws Exception {
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        accessibility(1);
        // With the reader enabled, boot starts no LockService and schedules no alarm.
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(nextService());
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());

        accessibility(0);
        // With accessibility off, boot starts LockService and schedules one repeating RTC_WAKEUP
        // alarm every 600000 ms (10 minutes), aimed at RefreshServiceReceiver.
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(LockService.class.getName(), nextService().getComponent().getClassName());
        List<ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
        assertEquals(1, scheduled.size());
        ScheduledAlarm alarm = scheduled.get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(600000L, alarm.getIntervalMs());
        assertEquals(RefreshServiceReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // Firing the alarm restarts LockService when none is running, and starts nothing once one
        // is listed as running.
        alarm.operation.send();
        assertEquals(LockService.class.getName(), nextService().getComponent().getClassName());
        running(LockService.class);
        alarm.operation.send();
        assertNull(nextService());
        // With the stored service status false, the next firing cancels the alarm.
        settings().putBoolean("com.code.appsLocker.LOCK_SERVICE_STATUS", false);
        alarm.operation.send();
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }

    private String displayName(String pkg) {
        return column(pkg, "display_name");
    }

    /**
     * Reads one column from the apps provider row whose package_name is pkg, or returns null when
     * no row matches; try-with-resources closes the cursor.
     */
    private String column(String pkg, String column) {
        try (Cursor c = app.getContentResolver().query(AppsContentProvider.contentUri,
                new String[]{column}, "package_name=?", new String[]{pkg}, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** Robolectric drops a manifest filter's data scheme, so receivers are resolved as the system does. */
    private void packageBroadcast(String action, String pkg) throws Exception {
        // The package name goes into the intent data with the package scheme, as in the system's
        // package broadcasts.
        Intent intent = new Intent(action, Uri.parse("package:" + pkg));
        // Every matching receiver is built through its no-argument constructor and called
        // directly.
        for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).getDeclaredConstructor().newInstance())
                    .onReceive(app, intent);
        }
        Intent refresh = nextService();
        // A broadcast about the app itself must start nothing. For any other package a
        // DatabaseRefresher start is expected, and handleIntent runs it synchronously, so the
        // table is current before the caller checks it.
        if (pkg.equals(app.getPackageName())) {
            assertNull(refresh);
        } else {
            assertEquals(DatabaseRefresher.class.getName(), refresh.getComponent().getClassName());
            Robolectric.buildIntentService(DatabaseRefresher.class, refresh).handleIntent();
        }
    }

    @Test
    public void packageAndLocaleBroadcastsKeepTheAppsTableCurrent() throws Exception {
        String refreshFlag = "com.prirotia.applock.SHOULD_REFRESH_APPS", notes = "com.example.notes";
        // A locale change sets the refresh flag; the flag is then cleared so the later checks
        // start from false.
        send(new Intent(Intent.ACTION_LOCALE_CHANGED));
        assertTrue(settings().isEnabled(refreshFlag));
        settings().putBoolean(refreshFlag, false);

        // The app's own install is ignored.
        packageBroadcast(Intent.ACTION_PACKAGE_ADDED, app.getPackageName());
        install(notes, "Notes");
        packageBroadcast(Intent.ACTION_PACKAGE_ADDED, notes);
        assertEquals("Notes", displayName(notes));
        // After Notes is locked and reinstalled under a new label, its row shows the new name and
        // keeps status "1".
        LockedAppsManager.addLockedApp(app, notes);
        install(notes, "Notes 2");
        packageBroadcast(Intent.ACTION_PACKAGE_REPLACED, notes);
        assertEquals("Notes 2", displayName(notes));
        assertEquals("1", column(notes, "status"));
        // Removal deletes the row without setting the refresh flag.
        packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, notes);
        assertNull(displayName(notes));
        assertFalse(settings().isEnabled(refreshFlag));
        // An added broadcast for a package that is not installed sets the refresh flag.
        packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.gone");
        assertTrue(settings().isEnabled(refreshFlag));
    }

    /** Opens the main screen, checks which prompt shows and, if one does, taps its button. */
    private void main(String prompt, String settingsAction) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // The main screen's ad fragment is empty.
        assertNull(adChild(main));
        FragmentManager fm = main.getSupportFragmentManager();
        for (String tag : new String[]{"accessibilityAllowDialog", "AppUsageDialog"}) {
            // Exactly the named prompt must be present, and none when prompt is null; the tag
            // serves as the failure message.
            assertEquals(tag, tag.equals(prompt), fm.findFragmentByTag(tag) != null);
        }
        // Tapping the positive button must open the matching settings screen. Pausing for that
        // screen must not finish the main activity.
        if (prompt != null) {
            ((AlertDialog) ((android.support.v4.app.DialogFragment) fm.findFragmentByTag(prompt)).getDialog())
                    .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(settingsAction, shadowOf(main).getNextStartedActivity().getAction());
            controller.pause();
            assertFalse(main.isFinishing());
        }
    }

    @Test
    public void mainScreenAsksForAccessibilityOrUsageAccess() {
        // With accessibility off and no usage-access screen registered, the accessibility prompt
        // shows.
        main("accessibilityAllowDialog", Settings.ACTION_ACCESSIBILITY_SETTINGS);
        accessibility(1);
        // Turning on the accessibility reader removes every prompt.
        main(null, null);
        accessibility(0);
        // With accessibility off but a usage-access settings screen resolvable, no prompt shows
        // while no app-op mode has been set.
        ResolveInfo usageScreen = new ResolveInfo();
        usageScreen.activityInfo = new ActivityInfo();
        usageScreen.activityInfo.packageName = "com.android.settings";
        usageScreen.activityInfo.name = "UsageAccess";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), usageScreen);
        main(null, null);
        // Setting the usage-stats app op to ignored brings up the usage-access prompt.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_IGNORED);
        main("AppUsageDialog", Settings.ACTION_USAGE_ACCESS_SETTINGS);
    }
}
