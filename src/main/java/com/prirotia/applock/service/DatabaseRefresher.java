/*
 * Updates the apps content provider for one package install, update or removal, using the package
 * name from the "pkg" extra. Added packages are inserted with their label and a status taken from
 * AppSettings.getFlag, replaced ones are updated by package_name, and removed ones are deleted.
 * This app's own package is skipped. Any exception sets SHOULD_REFRESH_APPS to true, and the
 * settings singleton is always cleared at the end.
 */
package com.prirotia.applock.service;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.prirotia.applock.model.AppSettings;
import com.prirotia.applock.model.AppsContentProvider;

public class DatabaseRefresher extends IntentService {

	public DatabaseRefresher() {
		super("DatabaseRefresher");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		String pkg_name = intent.getExtras().getString("pkg");
		try {
			if (pkg_name.equalsIgnoreCase(getPackageName()))
				return;
			if (intent.getAction().equalsIgnoreCase(Intent.ACTION_PACKAGE_ADDED)
					|| intent.getAction().equalsIgnoreCase(Intent.ACTION_PACKAGE_REPLACED)) {
				PackageManager pm = getApplicationContext().getPackageManager();
				ApplicationInfo ai = pm.getApplicationInfo(pkg_name, 0);
				// The label is a CharSequence cast to String. An unknown package makes
				// getApplicationInfo throw, which lands in the catch.
				final String applicationName = (String) (ai != null ? pm.getApplicationLabel(ai) : "(unknown)");
				ContentValues values = new ContentValues();
				values.put("package_name", pkg_name);
				values.put("display_name", applicationName);
				// Status is 1 when the package's flag in settings is true, such as one set by
				// migrateAppsToDatabase, and 0 otherwise.
				values.put("status", AppSettings.getInstance(this).getFlag(pkg_name) ? 1 : 0);
				if (intent.getAction().equalsIgnoreCase(Intent.ACTION_PACKAGE_ADDED))
					getContentResolver().insert(AppsContentProvider.contentUri, values);
				else if (intent.getAction().equalsIgnoreCase(Intent.ACTION_PACKAGE_REPLACED))
					getContentResolver().update(AppsContentProvider.contentUri, values, "package_name=?",
							new String[] {
								pkg_name
							});
			}
			else if (intent.getAction().equalsIgnoreCase(Intent.ACTION_PACKAGE_REMOVED))
				getContentResolver().delete(AppsContentProvider.contentUri, "package_name=?", new String[] {
					pkg_name
				});
		}
		catch (Exception e) {
			e.printStackTrace();
			AppSettings.getInstance(DatabaseRefresher.this).putBoolean("com.prirotia.applock.SHOULD_REFRESH_APPS", true);
		}
		finally {
			// Also runs after the early return for this app's own package, because the return
			// happens inside the try.
			AppSettings.clearInstance();
		}
	}
}
