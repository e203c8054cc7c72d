/*
 * Shows and edits the lock app's settings and writes each change into AppSettings. onCreate loads
 * stored values into the preferences and decides which permission entry to show.
 * onPreferenceChange and onPreferenceClick save user changes, or open system screens, dialogs and
 * the pattern activity. onResume refreshes the checkboxes that mirror system or externally stored
 * state. Pattern mode is saved only once a pattern exists, either already stored or returned to
 * onActivityResult by LockPatternActivity. Every call to setLockModeEnabled passes opposite flags,
 * so only the pattern controls or only the password control is enabled at a time.
 */
package com.prirotia.applock.activities.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.provider.Settings;

import com.github.machinarius.preferencefragment.PreferenceFragment;
import com.prirotia.applock.R;
import com.prirotia.applock.activities.LockPatternActivity;
import com.prirotia.applock.activities.MainActivity;
import com.prirotia.applock.activities.fragments.ChangePasswordDialogFragment;
import com.prirotia.applock.activities.fragments.RecoveryDialogFragment;
import com.prirotia.applock.utils.AccessibilityChecker;
import com.prirotia.applock.utils.UsageAccessChecker;
import com.prirotia.applock.model.AppSettings;
import com.prirotia.applock.service.LockServiceLauncher;
import com.prirotia.applock.service.deviceAdministratorReceiver;

/**
 * Settings screen backed by AppSettings. onCreate binds every preference to this fragment as
 * listener and seeds its state from stored keys. Those keys use two prefixes,
 * "com.code.appsLocker" and "com.prirotia.applock", and must match character for character wherever
 * else they are read.
 */
public class SettingsFragment extends PreferenceFragment implements OnPreferenceChangeListener,
        OnPreferenceClickListener {

    /**
     * Its checked state is read from a stored flag in onResume. Toggling it asks for device
     * administration or removes it.
     */
    private CheckBoxPreference uninstallPreventionPref;
    private   CheckBoxPreference  systemWallpaperPref ;
    private CheckBoxPreference patternVisiblePref ;
    private CheckBoxPreference  permitUsageStatsPref ;
    private CheckBoxPreference accessibilityPref ;
    private CheckBoxPreference  notificationStatusPref ;
    private CheckBoxPreference lockServiceStatusPref ;
    private CheckBoxPreference enableShortExitPref ;
    private   ListPreference changeUnlockModePref ;
    private Preference changeLockPatternPref ;
    private  Preference changePasswordPref ;
    private ListPreference langPref ;
    private ListPreference relockTitlePref ;
    private Preference recoveryCodePref ;
    private Preference colorThemePref ;
    /**
     * Labels from R.array.shortExit. The relock list's new value is matched against these to find
     * its position, 0 to 7.
     */
    private String[] shortExitOptions ;
    private AppSettings appSettings ;
    /**
     * The same code is passed by launchPatternSetup and checked in onActivityResult, so both must
     * keep the same value.
     */
    private int patternRequestCode = 100 ;

    /**
     * Names deviceAdministratorReceiver. It is used for the isAdminActive check, removeActiveAdmin
     * and the add-admin intent.
     */
    private   ComponentName adminComponent;
    private     DevicePolicyManager devicePolicyManager ;


    /**
     * The pattern flag controls the pattern-visibility and change-pattern entries, and the
     * password flag controls the change-password entry.
     */
    private void setLockModeEnabled(boolean patternModeEnabled, boolean passwordModeEnabled) {

        patternVisiblePref.setEnabled(patternModeEnabled);
        changeLockPatternPref.setEnabled(patternModeEnabled);
        changePasswordPref.setEnabled(passwordModeEnabled);
    }
/**
 * Opens LockPatternActivity to create a pattern. The result comes back through onActivityResult
 * with patternRequestCode.
 */
private void  launchPatternSetup(){
    startActivityForResult(new Intent(LockPatternActivity.ACTION_CREATE_PATTERN, null, getActivity(), LockPatternActivity.class),
            patternRequestCode);
}
   @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

       super.onActivityResult(requestCode, resultCode, data);

       // Only a successful result from the pattern request is handled. A cancel leaves the stored
       // lock mode and pattern untouched.
       if (requestCode == patternRequestCode && resultCode == Activity.RESULT_OK) {


           // The pattern is stored as a String, and the mode becomes "1" only after it is saved,
           // so pattern mode is never stored without a pattern.
           char[] pattern = data.getCharArrayExtra(LockPatternActivity.EXTRA_PATTERN);
           appSettings.putString("com.prirotia.applock.locking_pattern",new String(pattern));
           appSettings.putString("com.prirotia.applock.Locking_mode", "1");
           setLockModeEnabled(true, false);

       }
   }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // The admin component and policy manager are built before any preference handler can call
        // removeDeviceAdmin or requestDeviceAdmin.
        adminComponent = new ComponentName(getActivity(), deviceAdministratorReceiver.class);
        devicePolicyManager = (DevicePolicyManager) getActivity().getSystemService(Context.DEVICE_POLICY_SERVICE);
         // Must run before every findPreference call below, or those lookups find nothing to bind.
         addPreferencesFromResource(R.xml.settings_perefrence_activity2);


       appSettings = AppSettings.getInstance(getActivity());

        colorThemePref = findPreference("color_theme");
        colorThemePref.setOnPreferenceClickListener(this);

        // LOCK SERVICE STATUS
        lockServiceStatusPref = (CheckBoxPreference) findPreference("lockServiceStatus");
        // With no stored value the service counts as on (default true). The notification toggle is
        // greyed out below when this status is false, matching the handling in onPreferenceChange.
        lockServiceStatusPref.setChecked(appSettings.getBoolean("com.code.appsLocker.LOCK_SERVICE_STATUS", true));
        lockServiceStatusPref.setOnPreferenceChangeListener(this);

        // NOTIFICATION STATUS
        notificationStatusPref = (CheckBoxPreference) findPreference("notificationStatus");
        notificationStatusPref.setChecked(appSettings.getBoolean("com.code.appsLocker.NOTIFICATION_STATUS", true));
        notificationStatusPref.setOnPreferenceChangeListener(this);

        // NOTIFICATION STATUS DEPENDECY
        if (!appSettings.getBoolean("com.code.appsLocker.LOCK_SERVICE_STATUS", true))
            notificationStatusPref.setEnabled(false);

        // UNINSTALL
        uninstallPreventionPref = (CheckBoxPreference) findPreference("uninstall_prevention");
        uninstallPreventionPref.setOnPreferenceChangeListener(this);


        // PERMIT USAGE STAT PREF PARAM
        permitUsageStatsPref = (CheckBoxPreference) findPreference("permitsagestatstics");
        permitUsageStatsPref.setOnPreferenceChangeListener(this);
        // PERMIT ACCESIBILITY PERF PARAM
        accessibilityPref = (CheckBoxPreference) findPreference("acessibility_settings");
        accessibilityPref.setOnPreferenceChangeListener(this);

        // Below Lollipop both permission entries end up removed. On Lollipop and later exactly one
        // stays: usage access if UsageAccessChecker reports it available, otherwise accessibility.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            getPreferenceScreen().removePreference(permitUsageStatsPref);
        }

         if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (UsageAccessChecker.isUsageAccessUnavailable(getActivity())) {
                getPreferenceScreen().removePreference(permitUsageStatsPref);
            } else {
                getPreferenceScreen().removePreference(accessibilityPref);
            }
        }else {
             getPreferenceScreen().removePreference(permitUsageStatsPref);
             getPreferenceScreen().removePreference(accessibilityPref);
         }
        // SHORT EXITS LABELES
        shortExitOptions = getResources().getStringArray(R.array.shortExit);

        // RECOVERY CODE
        recoveryCodePref = findPreference("recoveryCode");
        recoveryCodePref.setOnPreferenceClickListener(this);
        // The stored int is turned into text by concatenation with "" and formatted into
        // recovery_dlgmsg together with the app name.
        int recoveryCode = AppSettings.getInstance(getActivity())
                .getIntValue("com.prirotia.applock.RECOVERY_CODE");
        String recoveryCodeSummary = getResources().getString(R.string.recovery_dlgmsg,
                getResources().getString(R.string.app_name), ""
                        + recoveryCode);
        recoveryCodePref.setSummary(recoveryCodeSummary);

        // --- LOCK PATTERN ---
        // SET CHANHE PATTERN LISTENER
        changeLockPatternPref = findPreference("changeLockPattern");
        changeLockPatternPref.setOnPreferenceClickListener(this);

        // --- LOCK PASSWORD ---
        changePasswordPref = findPreference("changePasswordDialog");
        changePasswordPref.setOnPreferenceClickListener(this);


        // --- LOCK MODE ---
        // SELECTED LOCK TYPE SETUP
        changeUnlockModePref = (ListPreference) findPreference("changeUnLockMode");
        changeUnlockModePref.setOnPreferenceChangeListener(this);
        changeUnlockModePref.setPersistent(true);
        // Mode string to list position: null or "0" gives 0 (password), and any other value, e.g.
        // "1", gives 1 (pattern).
        String lockMode = appSettings
                .getStringValue("com.prirotia.applock.Locking_mode");
        int  lockModeInt = 0;
        if (lockMode != null && !lockMode.equalsIgnoreCase("0")) {
            lockModeInt = 1;
        }
        changeUnlockModePref.setValueIndex(lockModeInt);


        // --- SHORT EXIT ---
        // ENABLE SHORT EXIT
        enableShortExitPref = (CheckBoxPreference) findPreference("enable_short_exit");
        enableShortExitPref.setChecked(appSettings.isEnabled("com.prirotia.applock.SHORT_EXIT_ENABLED"));
        enableShortExitPref.setOnPreferenceChangeListener(this);
        // SHORT EXITS LIST
        relockTitlePref = (ListPreference) findPreference("relock_title");
        relockTitlePref.setOnPreferenceChangeListener(this);
        relockTitlePref.setPersistent(true);
        // PATTERN VISIBLE
        patternVisiblePref = (CheckBoxPreference) findPreference("pattern_visible");
        patternVisiblePref.setOnPreferenceChangeListener(this);
        // Pattern visibility defaults to shown when no value is stored.
        if (appSettings.getBoolean("com.prirotia.applock.LOCK_PATTERN_VISIBILITY",
                true))
            patternVisiblePref.setChecked(true);
        else
            patternVisiblePref.setChecked(false);

        // The stored period in milliseconds is divided by 1000 and mapped to a list position. For
        // example, 60000 gives 60 and index 2, and 86400000 gives 86400 and index 7. Zero or any
        // other value keeps -1.
        int index = -1;
        switch ((int) (appSettings.getLongValue("com.prirotia.applock.SHORT_EXIT_PERIODE") / 1000)) {

            case 15:
                index = 0;
                break;
            case 30:
                index = 1;
                break;
            case 60:
                index = 2;
                break;
            case 120:
                index = 3;
                break;
            case 180:
                index = 4;
                break;
            case 240:
                index = 5;
                break;
            case 300:
                index = 6;
                break;
            case 86400:
                index = 7;
                break;

        }


        // With short exit off the relock list is greyed out. With it on and index -1, the list
        // keeps whatever value it last persisted.
        if (!enableShortExitPref.isChecked()) {
            relockTitlePref.setEnabled(false);

        } else {
            if (index >= 0)
                relockTitlePref.setValueIndex(index);
        }


        // Applies the control state for the mode found above: 0 enables the password entry, 1
        // enables the pattern entries.
        if (lockModeInt == 0)
            setLockModeEnabled(false, true);

        else
            setLockModeEnabled(true, false);
        // LANGAGES
        langPref = (ListPreference) findPreference("lang");
        langPref.setOnPreferenceChangeListener(this);
        langPref.setPersistent(true);
        // -1 means no language was ever saved, and the first list entry is shown.
        int selectedLang = AppSettings.getInstance(getActivity()).getInt(
                "com.prirotia.applock.SELECTED_LANG",
                -1);
        if (selectedLang == -1)
            langPref.setValueIndex(0);
        else
            langPref.setValueIndex(selectedLang);

        // SYSTEM WALLPAPER
        systemWallpaperPref = (CheckBoxPreference) findPreference("systemWallpaper");
        systemWallpaperPref
                .setChecked(appSettings.getBoolean(
                        "com.prirotia.applock.USE_SYSTEM_WALLPAPER", true));
        systemWallpaperPref.setOnPreferenceChangeListener(this);
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {

        // Clears the host activity's finish-on-pause flag before any branch runs, since several
        // branches move to another activity or system screen.
        getMainActivity().setFinishOnPause(false);
        if (preference == patternVisiblePref) {
            appSettings.putBoolean(
                    "com.prirotia.applock.LOCK_PATTERN_VISIBILITY",
                    (Boolean) newValue);
        } else if (preference == permitUsageStatsPref) {

            // The permission toggles store nothing here. They open the system screen, and onResume
            // sets the box from the real state when the user returns.
            startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));

        } else if (preference == accessibilityPref) {

            startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));

        } else if (preference == systemWallpaperPref) {
            appSettings.putBoolean(
                    "com.prirotia.applock.USE_SYSTEM_WALLPAPER", (Boolean) newValue);

        } else if (preference == enableShortExitPref) {

            // Turning short exit on resets the period to 15000 ms and selects index 0, which is
            // the same pairing the relock branch and onCreate use. Turning it off stores 0, which
            // onCreate maps to no selection.
            if ((Boolean) newValue == true) {

                relockTitlePref.setEnabled(true);
                appSettings.putBoolean("com.prirotia.applock.SHORT_EXIT_ENABLED", true);
                appSettings.putLong("com.prirotia.applock.SHORT_EXIT_PERIODE", 15000L);
                relockTitlePref.setValueIndex(0);

            } else {
                relockTitlePref.setEnabled(false);
                appSettings.putBoolean("com.prirotia.applock.SHORT_EXIT_ENABLED", false);
                appSettings.putLong("com.prirotia.applock.SHORT_EXIT_PERIODE", 0L);
            }
        } else if (preference == relockTitlePref) {

            // The chosen value is compared case-insensitively with the labels. If nothing matches,
            // index stays 0 and 15000 ms is stored.
            String value = newValue.toString();
            int index = 0;

            for (int i = 0; i < shortExitOptions.length; i++) {
                if (value.equalsIgnoreCase(shortExitOptions[i])) {
                    index = i;
                    break;
                }

            }

            // The reverse of the mapping in onCreate. For example, index 3 gives 120000 ms, which
            // onCreate reads back as 120 s and index 3.
            long selectedTime = 0;
            switch (index) {

                case 0:
                    selectedTime = 15000;
                    break;
                case 1:
                    selectedTime = 30000;
                    break;
                case 2:
                    selectedTime = 60000;
                    break;
                case 3:
                    selectedTime = 120000;
                    break;
                case 4:
                    selectedTime = 180000;
                    break;
                case 5:
                    selectedTime = 240000;
                    break;
                case 6:
                    selectedTime = 300000;
                    break;
                case 7:
                    selectedTime = 86400000;
                    break;

            }
            appSettings.putLong("com.prirotia.applock.SHORT_EXIT_PERIODE",
                    selectedTime);

        } else if (preference == lockServiceStatusPref) {
            // Enabling the service re-enables the notification toggle. Disabling it greys that
            // toggle out and broadcasts the stop action.
            if ((Boolean) newValue == true) {
                appSettings.putBoolean("com.code.appsLocker.LOCK_SERVICE_STATUS", true);
                LockServiceLauncher.startLockService(getActivity());

                notificationStatusPref.setEnabled(true);
            } else {
                appSettings.putBoolean("com.code.appsLocker.LOCK_SERVICE_STATUS", false);
                notificationStatusPref.setEnabled(false);
                getActivity().sendBroadcast(
                        new Intent("com.code.appsLocker.STOP_LOCK_SERVICE"));
            }

        } else if (preference == notificationStatusPref) {

            // Turning notifications on starts the lock service again; turning them off broadcasts
            // the stop-foreground action.
            if ((Boolean) newValue == true) {
                appSettings.putBoolean("com.code.appsLocker.NOTIFICATION_STATUS", true);
                LockServiceLauncher.startLockService(getActivity());

            } else {
                appSettings.putBoolean("com.code.appsLocker.NOTIFICATION_STATUS", false);
                getActivity().sendBroadcast(
                        new Intent("com.code.appsLocker.STOP_FORGROUND"));

            }


        } else if (preference == langPref) {

            /*
             * Save the selected lang
             */

            int langIndex = ((ListPreference) preference)
                    .findIndexOfValue(newValue.toString());
            // findIndexOfValue returns -1 for a value not among the entries. A stored -1 is shown
            // as index 0 on the next onCreate.
            appSettings.putInt("com.prirotia.applock.SELECTED_LANG", langIndex);

            // The new language index is saved at once, but it is only applied after the restart
            // this dialog offers.
            showRestartDialog();

        } else if (preference == uninstallPreventionPref) {


            if ((Boolean) newValue == true) {

                activateDeviceAdmin();
            } else {
                removeDeviceAdmin();
            }

        } else if (preference == changeUnlockModePref) {
            // "0" switches to password mode at once. "1" is stored directly only if a pattern
            // exists; otherwise pattern setup starts and onActivityResult stores the mode.
            String value = newValue.toString();

            if (value.equalsIgnoreCase("0")) {

                appSettings.putString("com.prirotia.applock.Locking_mode", value);
                setLockModeEnabled(false, true);

            } else if (value.equalsIgnoreCase("1")) {
                String pattern = appSettings.getStringValue("com.prirotia.applock.locking_pattern");
                if (pattern == null) {

                    launchPatternSetup();

                } else {
                    appSettings.putString("com.prirotia.applock.Locking_mode", value);
                    setLockModeEnabled(true, false);
                }
            }
        }

        // Returning true lets the preference accept the new value, so the persistent lists keep
        // the user's choice.
        return true;
    }


    private void removeDeviceAdmin(){
      // Admin rights are removed only when the receiver is currently an active admin; otherwise
      // nothing happens.
      if(devicePolicyManager.isAdminActive(adminComponent)){
           devicePolicyManager.removeActiveAdmin(adminComponent);

      }

    }
    private void activateDeviceAdmin(){
    requestDeviceAdmin();

    }

    private void requestDeviceAdmin() {

        // The system add-admin screen opens with startActivity, not for a result. The uninstall
        // box is refreshed from the stored flag in onResume.
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                "Click on Activate button to secure your application.");
        startActivity(intent);

    }

    private void showRestartDialog() {

        AlertDialog.Builder lBuilder = new AlertDialog.Builder(getActivity());
        lBuilder.setMessage(R.string.lang_change_msg);
        lBuilder.setTitle(R.string.restart);
        // Dismissing the dialog keeps the saved language index, which then takes effect at the
        // next start of MainActivity.
        lBuilder.setCancelable(true);

        OnClickListener listener = new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // restart app
                Intent i = new Intent(getActivity(), MainActivity.class);
                // The current activity is finished and MainActivity is started with CLEAR_TOP, so
                // the screen is rebuilt with the new language.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // finish current app
                getActivity().finish();
                startActivity(i);
            }
        };

        lBuilder.setPositiveButton(R.string.restart_now, listener);
        lBuilder.create().show();
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {

        getMainActivity().setFinishOnPause(false);

        // The pattern entry is matched by its key, case-insensitively, while the other entries are
        // matched by reference.
        if (preference.getKey().equalsIgnoreCase("changeLockPattern")){
            launchPatternSetup();

         }else if (preference == recoveryCodePref)
        {

            RecoveryDialogFragment recoveryDialogFragment = new RecoveryDialogFragment();
            recoveryDialogFragment.show(getActivity().getSupportFragmentManager(), "recoveryCodeDialogFragment");

        } else if (preference == changePasswordPref)

        {

            ChangePasswordDialogFragment changePasswordDialogFragment = new ChangePasswordDialogFragment();
            changePasswordDialogFragment.show(getActivity().getSupportFragmentManager(), "passwordDialog");
        }
        else if(preference == colorThemePref)
        {


            // Shown through the host's support fragment manager with an empty tag.
            ColorPickerDialog colorPickerDialogFragment = new ColorPickerDialog();
            colorPickerDialogFragment.show(getActivity().getSupportFragmentManager(), "");

        }
        // Reports every click as not handled by this listener.
        return false;
    }

    private MainActivity getMainActivity()
    {
        // The cast throws ClassCastException if the fragment is hosted by an activity other than
        // MainActivity.
        return (MainActivity) getActivity();
    }

    @Override
    public void onResume() {
        // Runs on every return to this screen, including from the system settings and admin
        // screens opened above, so the boxes show the current state.
        super.onResume();
        // Without a stored flag the uninstall box is shown unchecked.
        if(appSettings.getBoolean("com.prirotia.applock.ADVANCED_PROTECTION_ONADVANCED_PROTECTION_ON",false)){
            uninstallPreventionPref.setChecked(true);
        }else {
            uninstallPreventionPref.setChecked(false);

        }


        // On older versions both permission entries were removed in onCreate. If the usage check
        // throws, the box keeps its previous state.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                if(UsageAccessChecker.isUsageStatsAllowed(getActivity())){
                    permitUsageStatsPref.setChecked(true);
                }
                else {
                    permitUsageStatsPref.setChecked(false);
                }
            }
            catch (Exception e) {
            }
            // Accessibility state is read from the application context and copied into the box.
            if(!AccessibilityChecker.isAccessibilityEnabled(getActivity().getApplicationContext())){
                accessibilityPref.setChecked(false);
            }
            else {
                accessibilityPref.setChecked(true);
            }
        }


    }
}
