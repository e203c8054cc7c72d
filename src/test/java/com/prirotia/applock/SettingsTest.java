/*
 * Exercises SettingsFragment, shown on the second page of MainActivity's pager. It calls the
 * preference listeners directly and reads what they write to AppSettings. open rebuilds the
 * activity and finds the fragment again each time, so a reopened screen shows state read back from
 * storage. Tests cover the lock service switch, unlock mode, password dialog, short-exit period,
 * language, colour theme, recovery code and device admin.
 */
package com.prirotia.applock;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.prirotia.applock.activities.LockPatternActivity;
import com.prirotia.applock.activities.MainActivity;
import com.prirotia.applock.activities.settings.SettingsFragment;
import com.prirotia.applock.model.AppSettings;
import com.prirotia.applock.service.LockService;
import com.prirotia.applock.service.deviceAdministratorReceiver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTestCase {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppSettings settings = AppSettings.getInstance(app);
    /**
     * Both are set by every open; pref, change and click always use the latest activity and
     * fragment.
     */
    private ActivityController<MainActivity> controller;
    private SettingsFragment fragment;

    private MainActivity open(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity activity = controller.get();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        // Cleared first so a failed lookup cannot pass by reusing the fragment from an earlier
        // open.
        fragment = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof SettingsFragment) {
                fragment = (SettingsFragment) f;
            }
        }
        assertTrue(fragment != null && fragment.getView() != null);
        return activity;
    }

    private MainActivity open() {
        return open(new Intent());
    }

    /**
     * Unchecked cast: a wrong type fails with ClassCastException where the result is assigned.
     */
    private <T extends Preference> T pref(String key) {
        return (T) fragment.findPreference(key);
    }

    private void change(String key, Object value) {
        Preference p = pref(key);
        // Only the listener runs, not the Preference's own saving, so any stored value a test
        // reads was written by the listener. The listener must return true to accept the change.
        assertTrue(p.getOnPreferenceChangeListener().onPreferenceChange(p, value));
    }

    private AlertDialog click(String key, String tag) {
        Preference p = pref(key);
        p.getOnPreferenceClickListener().onPreferenceClick(p);
        // Idling lets the dialog fragment commit before it is found by tag.
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag(tag);
        return (AlertDialog) dialog.getDialog();
    }

    @Test
    public void settingsTabListsEveryPreferenceAndLockServiceSwitchStopsService() {
        open();
        for (String key : new String[]{"color_theme", "recoveryCode", "changeLockPattern", "changePasswordDialog",
                "lockServiceStatus", "notificationStatus", "uninstall_prevention", "enable_short_exit",
                "pattern_visible", "systemWallpaper", "changeUnLockMode", "relock_title", "lang"}) {
            assertNotNull(key, pref(key));
        }
        // Exactly one of the two permission entries is shown.
        assertTrue((pref("permitsagestatstics") == null) != (pref("acessibility_settings") == null));

        CheckBoxPreference service = pref("lockServiceStatus");
        CheckBoxPreference notification = pref("notificationStatus");
        assertTrue(service.isChecked());
        assertTrue(notification.isEnabled());
        // Switching the service off stores false, disables the notification switch and ends with a
        // STOP_LOCK_SERVICE broadcast.
        change("lockServiceStatus", false);
        assertFalse(settings.getBoolean("com.code.appsLocker.LOCK_SERVICE_STATUS", true));
        assertFalse(notification.isEnabled());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("com.code.appsLocker.STOP_LOCK_SERVICE", sent.get(sent.size() - 1).getAction());

        // A reopened screen reads the stored off state.
        open();
        assertFalse(((CheckBoxPreference) pref("lockServiceStatus")).isChecked());
        assertFalse(pref("notificationStatus").isEnabled());
        // Earlier starts are cleared so only the start caused by switching on is checked.
        shadowOf(app).clearStartedServices();
        change("lockServiceStatus", true);
        assertTrue(settings.getBoolean("com.code.appsLocker.LOCK_SERVICE_STATUS", false));
        assertTrue(pref("notificationStatus").isEnabled());
        assertEquals(LockService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void patternModeNeedsAPatternAndPasswordChangeIsChecked() {
        MainActivity activity = open();
        // Password mode is the default, so pattern change is disabled.
        assertTrue(pref("changePasswordDialog").isEnabled());
        assertFalse(pref("changeLockPattern").isEnabled());

        // Choosing mode "1" with no stored pattern first starts pattern creation and stores no
        // mode; a cancelled result leaves it unset.
        change("changeUnLockMode", "1");
        Intent setup = nextStarted(activity, LockPatternActivity.class);
        assertEquals(LockPatternActivity.ACTION_CREATE_PATTERN, setup.getAction());
        assertNull(settings.getStringValue("com.prirotia.applock.Locking_mode"));
        shadowOf(activity).receiveResult(setup, Activity.RESULT_CANCELED, null);
        assertNull(settings.getStringValue("com.prirotia.applock.Locking_mode"));
        // A RESULT_OK with a pattern stores both the pattern and mode "1", which swaps which
        // change entry is enabled.
        change("changeUnLockMode", "1");
        shadowOf(activity).receiveResult(nextStarted(activity, LockPatternActivity.class), Activity.RESULT_OK,
                new Intent().putExtra(LockPatternActivity.EXTRA_PATTERN, "0124".toCharArray()));
        assertEquals("0124", settings.getStringValue("com.prirotia.applock.locking_pattern"));
        assertEquals("1", settings.getStringValue("com.prirotia.applock.Locking_mode"));
        assertTrue(pref("changeLockPattern").isEnabled());
        assertFalse(pref("changePasswordDialog").isEnabled());

        change("changeUnLockMode", "0");
        assertEquals("0", settings.getStringValue("com.prirotia.applock.Locking_mode"));
        assertTrue(pref("changePasswordDialog").isEnabled());
        AlertDialog dialog = click("changePasswordDialog", "passwordDialog");
        EditText first = dialog.findViewById(R.id.new_password);
        EditText second = dialog.findViewById(R.id.confirm_password);
        // Each try is checked before its click. While the first two (two digits, then different
        // entries) are refused, nothing is stored and the dialog stays open. After the third, both
        // fields show errors and 5678 is stored.
        String[][] tries = {{"12", "12"}, {"5678", "1234"}, {"5678", "5678"}};
        for (String[] t : tries) {
            first.setText(t[0]);
            second.setText(t[1]);
            assertNull(settings.getStringValue("com.prirotia.applock.password"));
            assertTrue(dialog.isShowing());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        assertNotNull(first.getError());
        assertNotNull(second.getError());
        assertEquals("5678", settings.getStringValue("com.prirotia.applock.password"));
        assertFalse(dialog.isShowing());

        // With a pattern already stored, mode "1" is set without opening the creation screen
        // again.
        change("changeUnLockMode", "1");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("1", settings.getStringValue("com.prirotia.applock.Locking_mode"));
    }

    @Test
    public void shortExitPeriodIsStoredAndShownAgain() {
        settings.putBoolean("com.prirotia.applock.SHORT_EXIT_ENABLED", false);
        open();
        assertFalse(pref("relock_title").isEnabled());
        // Enabling short exit stores the default 15000 ms; "1 minute" stores 60000 ms.
        change("enable_short_exit", true);
        assertTrue(settings.isEnabled("com.prirotia.applock.SHORT_EXIT_ENABLED"));
        assertEquals(15000L, settings.getLongValue("com.prirotia.applock.SHORT_EXIT_PERIODE"));
        assertTrue(pref("relock_title").isEnabled());
        change("relock_title", "1 minute");
        assertEquals(60000L, settings.getLongValue("com.prirotia.applock.SHORT_EXIT_PERIODE"));

        settings.putBoolean("com.prirotia.applock.SHORT_EXIT_ENABLED", true);
        // Reopening shows "1 minute" for the stored period, and "1 day" stores 86400000 ms.
        open();
        assertEquals("1 minute", ((ListPreference) pref("relock_title")).getValue());
        change("relock_title", "1 day");
        assertEquals(86400000L, settings.getLongValue("com.prirotia.applock.SHORT_EXIT_PERIODE"));
        // Disabling stores 0 ms and disables the period list; enabling again resets the list to
        // "15 seconds".
        change("enable_short_exit", false);
        assertFalse(settings.isEnabled("com.prirotia.applock.SHORT_EXIT_ENABLED"));
        assertEquals(0L, settings.getLongValue("com.prirotia.applock.SHORT_EXIT_PERIODE"));
        assertFalse(pref("relock_title").isEnabled());
        change("enable_short_exit", true);
        assertEquals("15 seconds", ((ListPreference) pref("relock_title")).getValue());
    }

    @Test
    public void choosingALanguageStoresItAndRestartsInIt() {
        // The process-wide default locale is saved here and restored in finally, so later tests do
        // not run in the chosen language.
        Locale before = Locale.getDefault();
        try {
            MainActivity activity = open();
            // "Deutsch" is stored as language index 2, and a dialog explains the change.
            change("lang", "Deutsch");
            assertEquals(2, settings.getInt("com.prirotia.applock.SELECTED_LANG", -1));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(app.getString(R.string.lang_change_msg), shadowOf(dialog).getMessage().toString());
            // Confirming finishes the activity and restarts MainActivity with
            // FLAG_ACTIVITY_CLEAR_TOP.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            assertTrue(activity.isFinishing());
            Intent restart = nextStarted(activity, MainActivity.class);
            assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
            // The restarted screen runs in German and shows the chosen language.
            MainActivity again = open(restart);
            assertEquals("de", again.getApplicationContext().getResources().getConfiguration().locale.getLanguage());
            assertEquals("Deutsch", ((ListPreference) pref("lang")).getValue());
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void pickedColourThemeIsStoredAndUsedAfterRestart() {
        MainActivity activity = open();
        // The colour dialog fragment is found under the empty tag.
        AlertDialog dialog = click("color_theme", "");
        GridView grid = dialog.findViewById(R.id.colors_picker_grid);
        // Sixteen colours are offered, and at least three cells must be laid out for index 2 to be
        // clicked.
        assertEquals(16, grid.getAdapter().getCount());
        assertTrue(grid.getChildCount() > 2);
        grid.getChildAt(2).findViewById(R.id.color_item).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        int pink = app.getResources().getColor(R.color.theme_color_2);
        // The third colour stores theme id 2 and its colour, then the activity restarts.
        assertEquals(2, settings.getInt("com.prirotia.applock.SELECTED_THEME_ID", 0));
        assertEquals(pink, settings.getInt("com.prirotia.applock.SELECTED_THEME_COLOR", 0));
        assertTrue(activity.isFinishing());
        Intent restart = nextStarted(activity, MainActivity.class);

        MainActivity again = open(restart);
        // After the restart the activity uses the matching theme, and the tab bar takes the stored
        // colour.
        assertEquals(R.style.theme2_no_title, again.getThemeResId());
        assertEquals(pink, ((ColorDrawable) again.findViewById(R.id.tab_layout).getBackground()).getColor());
    }

    @Test
    public void recoveryDialogShowsStoredCode() {
        settings.putInt("com.prirotia.applock.RECOVERY_CODE", 4711);
        open();
        AlertDialog dialog = click("recoveryCode", "recoveryCodeDialogFragment");
        assertTrue(dialog.isShowing());
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // The dialog ends with the stored code, and the entry's summary repeats the same text.
        assertTrue(message, message.endsWith(": 4711"));
        assertEquals(message, pref("recoveryCode").getSummary().toString());
    }

    @Test
    public void uninstallPreventionAsksForDeviceAdminAndFollowsItsState() {
        MainActivity activity = open();
        ComponentName admin = new ComponentName(app, deviceAdministratorReceiver.class);
        // Enabling uninstall prevention asks to add the app's device admin receiver, and pausing
        // for that request does not finish the activity.
        change("uninstall_prevention", true);
        Intent ask = shadowOf(activity).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, ask.getAction());
        assertEquals(admin, ask.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        controller.pause();
        assertFalse(activity.isFinishing());

        // After the admin-enabled broadcast, resuming shows the box checked.
        app.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setComponent(admin));
        ShadowLooper.idleMainLooper();
        controller.resume();
        assertTrue(((CheckBoxPreference) pref("uninstall_prevention")).isChecked());

        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(app.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setActiveAdmin(admin);
        // With the admin active, switching off removes it, and after the disabled broadcast a
        // pause and resume shows the box unchecked.
        change("uninstall_prevention", false);
        assertFalse(dpm.isAdminActive(admin));
        app.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED).setComponent(admin));
        ShadowLooper.idleMainLooper();
        controller.pause().resume();
        assertFalse(((CheckBoxPreference) pref("uninstall_prevention")).isChecked());
    }
}
