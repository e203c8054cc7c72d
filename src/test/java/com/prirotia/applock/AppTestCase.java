/*
 * Abstract Robolectric base class with helpers for subclasses: tapping keypads, checking started
 * activities and installing packages. After each test it clears the AppSettings singleton and
 * closes and drops the AppsDatabaseHelper instance, so the next test's code builds both again.
 */
package com.prirotia.applock;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.prirotia.applock.model.AppSettings;
import com.prirotia.applock.model.AppsDatabaseHelper;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each Robolectric test gets a fresh application and data folder; the app's singletons would
 * otherwise keep the previous test's settings file and database open.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    /** Taps the keypad of a lock screen: digits, 'C' for clear, 'K' for ok. */
    protected static void type(Activity activity, String keys) {
        for (char key : keys.toCharArray()) {
            // Maps each key to a view id. 'K' and 'C' map to ok and clear, '0' to the id named
            // zero, and any other character to "but" plus itself, so '7' looks up but7. A name
            // that is not found resolves to 0.
            int id = key == 'K' ? R.id.ok : key == 'C' ? R.id.clear
                    : activity.getResources().getIdentifier(key == '0' ? "zero" : "but" + key, "id",
                    activity.getPackageName());
            activity.findViewById(id).performClick();
        }
    }

    /** The activity started last from the given one, checked to be of the expected class. */
    protected static Intent nextStarted(Activity activity, Class<?> expected) {
        // Takes the next queued start from the shadow, so repeated calls step through the starts
        // in order. When none is queued the result is null, and the test fails at getComponent.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Installs a package with the given label on the Robolectric device. */
    protected static void install(String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // nonLocalizedLabel is the label the package manager reports, so lists show the given
        // text.
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @After
    public void resetSingletons() {
        AppSettings.clearInstance();
        // Only an existing helper with a database is closed. The field is set to null either way,
        // so getInstance creates a new helper.
        if (AppsDatabaseHelper.instance != null && AppsDatabaseHelper.instance.getDatabase() != null) {
            AppsDatabaseHelper.instance.getDatabase().close();
        }
        AppsDatabaseHelper.instance = null;
    }
}
