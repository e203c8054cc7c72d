/*
 * Wraps one private SharedPreferences file in a process-wide singleton that offers typed reads
 * with defaults and write methods that commit synchronously on every call. getInstance creates the
 * object lazily and binds the preferences the first time a Context is supplied. clearInstance
 * drops the object, so the next getInstance binds storage again. The locked-app list is stored as
 * one semicolon-joined string and mirrored in an in-memory array. upgradeSettings runs a chain of
 * one-shot steps, each guarded by its own boolean key that defaults to true, and most steps set
 * that key to false as soon as they run.
 */
package com.prirotia.applock.model;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.prirotia.applock.utils.RecoveryCodes;

public class AppSettings {
	public static String applicationListKey = "application_list";
	/**
	 * The single shared object; clearInstance sets it back to null so a later getInstance builds a
	 * new one.
	 */
	public static AppSettings instance;
	private SharedPreferences preferences;
	/**
	 * Created once in initPreferences and reused by every write method, each of which commits
	 * right away.
	 */
	private SharedPreferences.Editor editor;
	private String[] cachedApplicationList;

	/**
	 * The Context is used only while preferences are still unbound; later calls keep the first
	 * binding and ignore the Context.
	 */
	public static AppSettings getInstance(Context context) {
		if (instance == null) {
			instance = new AppSettings();
		}
		instance.ensurePreferences(context);
		return instance;
	}

	public static void clearInstance() {
		instance = null;
	}

	private void initPreferences(Context context) {
		preferences = context.getSharedPreferences(
				"com.prirotia.applock.settings", Context.MODE_PRIVATE);
		editor = preferences.edit();
	}

	public String getString(String key, String defaultValue) {
		return preferences.getString(key, defaultValue);
	}

	public void putInt(String key, int value) {
		editor.putInt(key, value);
		editor.commit();
	}

	public void putLong(String key, long value) {
		editor.putLong(key, value);
		editor.commit();
	}

	/**
	 * Joins the entries with a trailing separator, so {"a","b"} is stored as "a;b;". The given
	 * array becomes the cached list.
	 */
	public void saveApplicationList(String[] array) {
		cachedApplicationList = array;
		String line = "";
		for (int i = 0; i < cachedApplicationList.length; i++)
			line += cachedApplicationList[i] + ";";
		editor.putString(applicationListKey, line).commit();
	}

	private AppSettings() {
	}

	public boolean getFlag(String key) {
		return preferences.getBoolean(key, false);
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		return preferences.getBoolean(key, defaultValue);
	}

	public int getInt(String key, int defaultValue) {
		return preferences.getInt(key, defaultValue);
	}

	public long getLong(String key, long defaultValue) {
		return preferences.getLong(key, defaultValue);
	}

	public SharedPreferences getPreferences() {
		return preferences;
	}

	public void ensurePreferences(Context context) {
		if (preferences == null) {
			initPreferences(context);
		}
	}

	public void clearFlag(String key) {
		editor.putBoolean(key, false);
		editor.commit();
	}

	public void putString(String key, String value) {
		editor.putString(key, value);
		editor.commit();
	}

	public void putBoolean(String key, boolean value) {
		editor.putBoolean(key, value);
		editor.commit();
	}

	/**
	 * The steps run in a fixed order on every call. On a fresh install every guard key reads true,
	 * so each block runs once.
	 */
	public void upgradeSettings(Context context) {
		if (getBoolean("com.prirotia.applock.FIRST_TIME_1_32", true)) {
			putBoolean("com.prirotia.applock.FIRST_TIME_1_32", false);
			putString("com.prirotia.applock.DEFAULT_ANSWERDEFAULT_ANSWER", "Open Sesame");
			// Turns short exit on with a zero period only when it is not already enabled, so a
			// value the user set is left alone.
			if (!isEnabled("com.prirotia.applock.SHORT_EXIT_ENABLED")) {
				putBoolean("com.prirotia.applock.SHORT_EXIT_ENABLED", true);
				putLong("com.prirotia.applock.SHORT_EXIT_PERIODE", 0);
			}
		}
		if (getBoolean("com.prirotia.applock.FIRST_TIME_390", true)) {
			migrateFromDefaultPreferences(context);
		}
		if (getBoolean("com.prirotia.applock.FIRST_TIME_AT_ALLFIRST_TIME_AT_ALL", true)) {
			putBoolean("com.prirotia.applock.FIRST_TIME_AT_ALLFIRST_TIME_AT_ALL", false);
		}
		if (getBoolean("com.prirotia.applock.FIRST_TIME_67FIRST_TIME_67", true)) {
			RecoveryCodes.generateRecoveryCode(context);
		}
		// This block turns the notification on, and the later guarded block turns it off and
		// broadcasts STOP_FORGROUND. On a fresh install both run, so the final stored value is
		// false.
		if (getBoolean("com.prirotia.applock.FIRST_TIME_67FIRST_TIME_71", true)) {
			putBoolean("com.prirotia.applock.FIRST_TIME_67FIRST_TIME_71", false);
			AppSettings.getInstance(context).putBoolean(
					"com.code.appsLocker.NOTIFICATION_STATUS", true);
		}

		// Both lock services handle settings_changed by calling onSettingsChanged on their
		// monitor.
		if (getBoolean("com.prirotia.applock.FIRST_TIME_830", true)) {
			putBoolean("com.prirotia.applock.FIRST_TIME_830", false);
			putBoolean("com.prirotia.applock.USE_SYSTEM_WALLPAPER", false);
			context.sendBroadcast(new Intent("com.prirotia.applock.settings_changed"));
		}
		if (getBoolean("com.prirotia.applock.FIRST_TIME_90010", true)) {
			putBoolean("com.prirotia.applock.FIRST_TIME_90010", false);
			AppSettings.getInstance(context).putBoolean(
					"com.code.appsLocker.NOTIFICATION_STATUS", false);
			context.sendBroadcast(new Intent("com.code.appsLocker.STOP_FORGROUND"));
		}
		if (getBoolean("com.prirotia.applock.FIRST_TIME_94", true)) {
			putBoolean("com.prirotia.applock.FIRST_TIME_94", false);
			putBoolean("com.prirotia.applock.USE_SYSTEM_WALLPAPER", false);
		}
	}

	public void setFlag(String key) {
		editor.putBoolean(key, true);
		editor.commit();
	}

	/**
	 * Rereads the stored string on every call and refreshes the cache. split drops trailing empty
	 * strings, so "a;b;" yields {"a","b"}.
	 */
	public String[] getApplicationList() {
		cachedApplicationList = preferences
				.getString(applicationListKey, "").split(";");
		return cachedApplicationList;
	}

	public synchronized String getStringValue(String key) {
		return preferences.getString(key, null);
	}

	/**
	 * Moves the app list from the default shared preferences into this file, then blanks the old
	 * entry. Exceptions are swallowed, and the guard key is set to false in every case, so the
	 * move is attempted only once.
	 */
	public void migrateFromDefaultPreferences(Context context) {
		SharedPreferences oldPref = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor oldEditor = oldPref.edit();
		try {
			String line = oldPref.getString(applicationListKey, "");
			String[] array = line.split(";");
			if (array != null && array.length > 0) {
				saveApplicationList(array);
				oldEditor.putString(applicationListKey, "").commit();
			}
		}
		catch (Exception e) {
		}
		putBoolean("com.prirotia.applock.FIRST_TIME_390", false);
	}

	/**
	 * Stores a true flag under each listed package name, refreshes apps through AppsLoader, and
	 * rewrites the list. DatabaseRefresher later reads these flags through getFlag. The guard key
	 * is cleared even if a step throws.
	 */
	public void migrateAppsToDatabase(Context context) {
		if (getBoolean("APPS_MIGRATION_TO_DB", true)) {

			try {
				String line = preferences.getString(applicationListKey, "");
				String[] array = line.split(";");
				if (array != null && array.length > 0) {
					for (String pckg : array)
						setFlag(pckg);
				}

				AppsLoader loader = new AppsLoader(context);
				loader.refreshApps();
				saveApplicationList(array);
			}
			catch (Exception e) {
			}
			putBoolean("APPS_MIGRATION_TO_DB", false);
		}
	}

	/**
	 * Behaves the same as getFlag; a missing key reads as false.
	 */
	public boolean isEnabled(String data) {
		return preferences.getBoolean(data, false);
	}

	public long getLongValue(String key) {
		return preferences.getLong(key, 0);
	}

	public int getIntValue(String key) {
		return preferences.getInt(key, 0);
	}
}
