/*
 * Robolectric tests for MainActivity's apps list and menu, the rate prompt, migration of the
 * legacy locked list, and AppsContentProvider with its database helper. Helpers install fake
 * packages, run the main looper, lay out the RecyclerView so its rows can be read as text, and
 * find showing dialogs by title. Tests that depend on list contents poll with await until the list
 * reaches the expected state.
 */
package com.prirotia.applock;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.prirotia.applock.activities.AppRater;
import com.prirotia.applock.activities.MainActivity;
import com.prirotia.applock.model.AppSettings;
import com.prirotia.applock.model.AppsContentProvider;
import com.prirotia.applock.model.AppsDatabaseHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class AppsTabTest extends AppTestCase {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Launchable packages also get an activity named pkg + ".Main" with a MAIN/LAUNCHER filter;
     * the others are installed with no activity at all.
     */
    private void install(String pkg, String label, boolean launchable) {
        install(pkg, label);
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        if (launchable) {
            ComponentName main = new ComponentName(pkg, pkg + ".Main");
            pm.addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            pm.addIntentFilterForActivity(main, filter);
        }
    }

    /**
     * Polls up to 1000 times, sleeping 10 ms and running pending main-looper tasks each time, so
     * about 10 seconds in all. The final assert fails the test if the condition never held.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Visible rows of the apps list: section titles, app labels with + when shown locked. */
    private static List<String> rows(MainActivity activity) {
        RecyclerView list = activity.findViewById(R.id.apps_recycler_view);
        // The list is measured and laid out by hand at 480 by 2000 px so that its adapter binds
        // rows. Without layout, a RecyclerView has no children to read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView header = row.findViewById(R.id.section_header);
            TextView name = row.findViewById(R.id.app_name_tv);
            // Header rows and app rows are told apart by which view id they contain; a row with
            // neither id is skipped.
            if (header != null) {
                rows.add(header.getText().toString());
            } else if (name != null) {
                // The lock state is read from the drawable resource that the onOffButton
                // background was built from. Any icon other than the two lock icons fails the
                // test.
                int icon = shadowOf(row.findViewById(R.id.onOffButton).getBackground()).getCreatedFromResId();
                assertTrue(icon == R.drawable.ic_action_secure || icon == R.drawable.ic_action_not_secure);
                rows.add(name.getText() + (icon == R.drawable.ic_action_secure ? "+" : ""));
            }
        }
        return rows;
    }

    /**
     * Clicks the first bound row whose label matches exactly, and fails the test if no such row is
     * bound.
     */
    private static void tap(MainActivity activity, String label) {
        RecyclerView list = activity.findViewById(R.id.apps_recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.app_name_tv);
            if (name != null && name.getText().toString().equals(label)) {
                list.getChildAt(i).performClick();
                return;
            }
        }
        fail("no row " + label);
    }

    /**
     * Installs three launchable and two non-launchable packages, then waits until six rows are
     * bound, the count that the first test spells out.
     */
    private MainActivity startWithApps() throws InterruptedException {
        install("com.android.settings", "Settings", true);
        install("com.android.packageinstaller", "Installer", false);
        install("com.example.notes", "Notes", true);
        install("com.example.mail", "Mail", true);
        install("com.example.lib", "Lib", false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> rows(activity).size() == 6);
        return activity;
    }

    /**
     * Returns the showing dialog with that title, or null, so tests can also assert that a dialog
     * is absent.
     */
    private static Dialog dialog(String title) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && title.equals(String.valueOf(shadowOf(d).getTitle()))) {
                return d;
            }
        }
        return null;
    }

    /**
     * Clicks a button of the titled dialog, then runs the looper so the click's effects, such as
     * the dialog closing, are processed.
     */
    private static void press(String title, int button) {
        ((AlertDialog) dialog(title)).getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private static Menu menu(MainActivity activity) {
        // Idling first lets pending menu setup run before the toolbar menu is read.
        shadowOf(getMainLooper()).idle();
        return ((Toolbar) activity.findViewById(R.id.main_activity_toolbar)).getMenu();
    }

    @Test
    public void firstTabListsLaunchableAppsInSections() throws Exception {
        MainActivity activity = startWithApps();
        // Lib does not appear, and each section's labels are in alphabetical order: Installer
        // before Settings, Mail before Notes.
        assertEquals(Arrays.asList("All apps", "Installer", "Settings", "Recommended apps", "Mail", "Notes"),
                rows(activity));
    }

    @Test
    public void tappingRowLocksAndUnlocksApp() throws Exception {
        MainActivity activity = startWithApps();
        // Tapping toggles the lock. The row gains the + and the package enters the AppSettings
        // application list; a second tap reverses both.
        tap(activity, "Notes");
        await(() -> rows(activity).contains("Notes+"));
        assertTrue(Arrays.asList(AppSettings.getInstance(app).getApplicationList()).contains("com.example.notes"));
        tap(activity, "Notes");
        await(() -> rows(activity).contains("Notes"));
        assertFalse(Arrays.asList(AppSettings.getInstance(app).getApplicationList()).contains("com.example.notes"));
        ((RecyclerView) activity.findViewById(R.id.apps_recycler_view)).getAdapter().notifyDataSetChanged();
        // After the adapter is told to rebind, a further tap is expected to leave the package out
        // of the application list.
        tap(activity, "Notes");
        assertFalse(Arrays.asList(AppSettings.getInstance(app).getApplicationList()).contains("com.example.notes"));
    }

    @Test
    public void searchLeavesOnlyMatchingRows() throws Exception {
        MainActivity activity = startWithApps();
        MenuItem item = menu(activity).findItem(R.id.action_search);
        item.expandActionView();
        // The observer count is taken before the query is typed, so the later assert shows that
        // searching registered no extra content observer.
        int observers = shadowOf(app.getContentResolver()).getContentObservers(AppsContentProvider.contentUri).size();
        ((SearchView) item.getActionView()).setQuery("ot", false);
        shadowOf(getMainLooper()).idle();
        // "ot" matches only Notes, so the All apps section loses its header along with its rows.
        assertEquals(Arrays.asList("Recommended apps", "Notes"), rows(activity));
        assertEquals(observers, shadowOf(app.getContentResolver()).getContentObservers(AppsContentProvider.contentUri).size());
    }

    @Test
    public void menuOpensFaqAboutAndMarket() throws Exception {
        MainActivity activity = startWithApps();
        menu(activity).performIdentifierAction(R.id.action_faq, 0);
        shadowOf(getMainLooper()).idle();
        assertTrue(dialog("FAQ") != null);
        menu(activity).performIdentifierAction(R.id.action_about, 0);
        shadowOf(getMainLooper()).idle();
        TextView version = dialog("About").findViewById(R.id.version);
        assertEquals("Version 1.0", version.getText().toString());
        // The market entry is invoked by this numeric item id, and its start is read from the
        // application shadow.
        menu(activity).performIdentifierAction(2344567, 0);
        Intent market = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.prirotia.applock", market.getDataString());
    }

    @Test
    public void rateAppearsAtLaunchCountAndButtonsBehave() throws Exception {
        // The count starts two below LAUNCHES_UNTIL_PROMPT. With 5 it starts at 3: the first
        // launch stores 4 and shows nothing, and the second stores 5 and shows the prompt.
        AppSettings.getInstance(app).putInt("com.prirotia.applock.LAUNCH_COUNT", AppRater.LAUNCHES_UNTIL_PROMPT - 2);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(dialog("Rate"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Later closes the dialog without setting the flag, so the direct promptRate call prompts
        // again.
        press("Rate", AlertDialog.BUTTON_NEUTRAL);
        AppRater.promptRate(activity);
        // Rate sets the flag and opens the app's market page, so the following call shows nothing.
        press("Rate", AlertDialog.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.prirotia.applock",
                shadowOf(activity).getNextStartedActivity().getDataString());
        AppRater.promptRate(activity);
        assertNull(dialog("Rate"));

        // Clearing the flag re-enables the prompt, since the count is already past the threshold,
        // to check that No thanks also sets the flag.
        AppSettings.getInstance(app).clearFlag("com.prirotia.applock.RATE_DONT_SHOW");
        AppRater.promptRate(activity);
        press("Rate", AlertDialog.BUTTON_NEGATIVE);
        AppRater.promptRate(activity);
        assertNull(dialog("Rate"));
    }

    @Test
    public void legacyLockedListMigratesOnStart() {
        install("com.example.a", "A", true);
        install("com.example.b", "B", true);
        install("com.example.c", "C", true);
        // The legacy format is a semicolon-terminated package list in default preferences. The
        // app's own settings file is emptied and the singleton dropped, so app.onCreate runs the
        // migration from scratch.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("application_list", "com.example.a;com.example.b;").commit();
        app.getSharedPreferences("com.prirotia.applock.settings", 0).edit().clear().commit();
        AppSettings.clearInstance();
        app.onCreate();
        AppSettings settings = AppSettings.getInstance(app);
        // Migration sets a flag for each listed package, rebuilds the application list in the
        // listed order, and writes status 1 for listed packages and 0 for other installed ones
        // into the provider.
        assertTrue(settings.getFlag("com.example.a") && settings.getFlag("com.example.b"));
        assertFalse(settings.getFlag("com.example.c"));
        assertEquals(Arrays.asList("com.example.a", "com.example.b"), Arrays.asList(settings.getApplicationList()));
        Cursor c = app.getContentResolver().query(AppsContentProvider.contentUri,
                new String[]{"package_name", "status"}, null, null, "package_name");
        List<String> rows = new ArrayList<>();
        while (c.moveToNext()) {
            rows.add(c.getString(0) + "=" + c.getInt(1));
        }
        c.close();
        assertEquals(Arrays.asList("com.example.a=1", "com.example.b=1", "com.example.c=0"), rows);
    }

    @Test
    public void providerRejectsUnknownUrisAndColumns() {
        // The first URI is an unhandled path under the provider's authority; the row URI is used
        // only with insert.
        Uri other = Uri.parse("content://com.prirotia.applock.model.appsloader.free/other");
        Uri row = Uri.withAppendedPath(AppsContentProvider.contentUri, "1");
        // The last call asks for a column outside the allowed projection, here password.
        List<Runnable> calls = Arrays.asList(
                () -> app.getContentResolver().query(other, null, null, null, null),
                () -> app.getContentResolver().insert(other, new ContentValues()),
                () -> app.getContentResolver().insert(row, new ContentValues()),
                () -> app.getContentResolver().update(other, new ContentValues(), null, null),
                () -> app.getContentResolver().delete(other, null, null),
                () -> app.getContentResolver().query(AppsContentProvider.contentUri,
                        new String[]{"package_name", "password"}, null, null, null));
        for (Runnable call : calls) {
            try {
                call.run();
                // A call that returns normally reaches fail(), whose AssertionError is not caught
                // here and fails the test.
                fail();
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void helperUpgradesVersion3Database() {
        // The helper instance present at test start is closed and cleared, so its file can be
        // replaced by a hand-built version 3 database.
        AppsDatabaseHelper.instance.getDatabase().close();
        AppsDatabaseHelper.instance = null;
        File file = new File(app.getFilesDir(), "apps.sqlite");
        assertTrue(file.delete());
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        // The version 3 schema has no ISAdvancedLock column. After reopening through the helper,
        // the version is 4 and the old row keeps its values, with the new column at 0.
        old.execSQL("CREATE TABLE apps (_id INTEGER PRIMARY KEY AUTOINCREMENT, package_name TEXT,"
                + " display_name TEXT, status INTEGER DEFAULT 0)");
        old.execSQL("INSERT INTO apps (package_name, display_name, status) VALUES ('com.example.a', 'A', 1)");
        old.setVersion(3);
        old.close();
        SQLiteDatabase db = AppsDatabaseHelper.getInstance(app).getDatabase();
        assertEquals(4, db.getVersion());
        Cursor c = db.rawQuery("SELECT package_name, status, ISAdvancedLock FROM apps", null);
        assertTrue(c.moveToFirst());
        assertEquals("com.example.a 1 0", c.getString(0) + " " + c.getInt(1) + " " + c.getInt(2));
        c.close();
        // Setting the version back to 3 and reopening runs the upgrade on a database that already
        // has the column. The test then checks that the returned database is not left inside a
        // transaction.
        db.setVersion(3);
        db.close();
        AppsDatabaseHelper.instance = null;
        assertFalse(AppsDatabaseHelper.getInstance(app).getDatabase().inTransaction());
    }
}
