/*
 * Hosts the main screen: a toolbar, two tabs bound to a ViewPager, and the start-up work of
 * launching the lock service, asking for one missing access permission and loading the app list
 * into the content provider when needed. Tabs and pager are kept in step by one listener in each
 * direction, both relying on the pager field set in setupTabs. The finishOnPause flag links
 * onPause, onResume and onConfigurationChanged: the activity closes whenever it is paused unless
 * the flag was cleared first, and each resume sets it back to true.
 */
package com.prirotia.applock.activities;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;

import com.prirotia.applock.R;
import com.prirotia.applock.activities.adapters.TabsPagerAdapter;
import com.prirotia.applock.activities.fragments.AccessibilityDialogFragment;
import com.prirotia.applock.activities.fragments.UsageAccessDialogFragment;
import com.prirotia.applock.utils.AccessibilityChecker;
import com.prirotia.applock.utils.UsageAccessChecker;
import com.prirotia.applock.utils.ViewCleaner;
import com.prirotia.applock.model.AppSettings;
import com.prirotia.applock.model.AppsContentProvider;
import com.prirotia.applock.model.AppsLoader;
import com.prirotia.applock.service.LockServiceLauncher;

public class MainActivity extends BaseActivity implements TabLayout.OnTabSelectedListener {
    private boolean finishOnPause = true;
    private ViewPager pager;

    /**
     * Shows at most one dialog, and only on Lollipop or newer. If usage access is unavailable on
     * the device, the accessibility dialog appears when accessibility is not enabled. Otherwise
     * the usage access dialog appears when usage stats are not allowed. For example, usage access
     * available but not granted gives the usage dialog, while usage access unavailable with
     * accessibility enabled gives none.
     */
    private void showPermissionDialogs() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            boolean isUsageAccessUnavailable = UsageAccessChecker.isUsageAccessUnavailable(this
                    .getApplicationContext());
            boolean isAccessibilityEnabled = AccessibilityChecker.isAccessibilityEnabled(this
                    .getApplicationContext());
            boolean isUsageStatsAllowed = UsageAccessChecker.isUsageStatsAllowed(this
                    .getApplicationContext());
            if (isUsageAccessUnavailable && !isAccessibilityEnabled) {
                new AccessibilityDialogFragment().show(this.getSupportFragmentManager(), "accessibilityAllowDialog");
            } else if (!isUsageAccessUnavailable && !isUsageStatsAllowed) {
                new UsageAccessDialogFragment().show(this.getSupportFragmentManager(), "AppUsageDialog");
            }
        }
    }

    /**
     * Synchronized on the activity, so calls through it cannot overlap while building and starting
     * a loader. The flag goes to AppsLoader unchanged, and this activity passes false.
     */
    synchronized private void refreshApps(boolean updateAllAppsInTheList) {
        Context context = getApplicationContext();
        AppsLoader appsLoader = new AppsLoader(context, updateAllAppsInTheList);
        appsLoader.doLoad();
    }

    /**
     * A pending SHOULD_REFRESH_APPS flag takes priority. It is cleared before the load starts, so
     * later launches do not reload because of it. Without the flag, the provider is queried only
     * to count stored rows. Zero rows triggers refreshApps(false), while a null cursor skips
     * loading.
     */
    private void refreshAppsIfNeeded() {
        if (AppSettings.getInstance(this.getApplicationContext()).isEnabled("com.prirotia.applock.SHOULD_REFRESH_APPS")) {
            AppSettings.getInstance(this.getApplicationContext()).putBoolean("com.prirotia.applock.SHOULD_REFRESH_APPS", false);
            AppsLoader appsLoader = new AppsLoader(getApplicationContext());
            appsLoader.doLoad();
        } else {
            // Loads the apps when the stored list is still empty
            Cursor cursor = getContentResolver().query(AppsContentProvider.contentUri, new String[]{"package_name"},
                    null, null,
                    null);
            if (cursor != null) {
                cursor.moveToFirst();
                int count = cursor.getCount();
                cursor.close();
                if (count == 0) {
                    refreshApps(false);
                }
            }

        }
    }

    /**
     * Must run before any tab can be selected, because it assigns the pager that onTabSelected
     * uses. The tab background comes from the stored theme color and falls back to light_blue.
     */
    private void setupTabs() {
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        tabLayout.setBackgroundColor(AppSettings.getInstance(this.getApplicationContext()).getInt(
                "com.prirotia.applock.SELECTED_THEME_COLOR", this.getResources().getColor(R.color.light_blue)));

        TabLayout.Tab homeTab = tabLayout.newTab();
        homeTab.setText(R.string.app_name);
        homeTab.setIcon(R.drawable.ic_home_white);
        tabLayout.addTab(homeTab);

        TabLayout.Tab settingsTab = tabLayout.newTab();
        settingsTab.setText(R.string.settings);
        settingsTab.setIcon(R.drawable.ic_settings);
        tabLayout.addTab(settingsTab);

        pager = (ViewPager) findViewById(R.id.pager);
        // The adapter gets the tab count, 2 here, so the pager has one page per tab in the same
        // order: home at position 0, settings at 1.
        TabsPagerAdapter pagerAdapter = new TabsPagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount());

        pager.setAdapter(pagerAdapter);
        // Swiping the pager moves the tab indicator, and selecting a tab moves the pager through
        // onTabSelected, so the two stay in step either way.
        pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.setOnTabSelectedListener(this);

    }

    /**
     * Uses the same theme ids and status bar colors as BaseActivity but the no-title variant of
     * each style, as this screen installs its own Toolbar as the action bar. Ids outside 0 to 15
     * change nothing.
     */
    @Override
    protected void applySelectedTheme() {
        int selectedThemeId = AppSettings.getInstance(this.getApplicationContext()).getInt(
                "com.prirotia.applock.SELECTED_THEME_ID", 0);
        switch (selectedThemeId) {
            case 0:
                this.setTheme(R.style.StyledIndicators_NoTitle);
                this.setStatusBarColor(this.getResources().getColor(R.color.dark_blue));
                break;
            case 1:
                this.setTheme(R.style.theme1_no_title);
                this.setStatusBarColor(this.getResources().getColor(R.color.theme_color_1_dark));
                break;
            case 2:
                this.setTheme(R.style.theme2_no_title);
                this.setStatusBarColor(this.getResources().getColor(R.color.theme_color_2_dark));
                break;
            case 3:
                this.setTheme(R.style.theme3_no_title);
                this.setStatusBarColor(this.getResources().getColor(R.color.theme_color_3_dark));
                break;
            case 4:
                this.setTheme(R.style.theme4_no_title);
                this.setStatusBarColor(this.getResources().getColor(R.color.theme_color_4_dark));
                break;
            case 5:
                this.setTheme(R.style.theme5_no_title);
                this.setStatusBarColor(this.getResources().getColor(R.color.theme_color_5_dark));
                break;
            case 6:
                this.setTheme(R.style.theme6_no_title);
                this.setStatusBarColor(this.getResources().getColor(R.color.theme_color_6_dark));
                break;
            case 7:
                this.setTheme(R.style.theme7_no_title);
                this.setStatusBarColor(this.getResources().getColor(R.color.theme_color_7_dark));
                break;
            case 8:
                this.setTheme(R.style.theme8_no_title);
                this.setStatusBarColor(this.getResources().getColor(R.color.theme_color_8_dark));
                break;
            case 9:
                this.setTheme(R.style.theme9_no_title);
                this.setStatusBarColor(this.getResources().getColor(R.color.theme_color_9_dark));
                break;

            case 10:
                this.setTheme(R.style.theme10_no_title);
                this.setStatusBarColor(this.getResources().getColor(R.color.theme_color_10_dark));
                break;

            case 11:
                this.setTheme(R.style.theme11_no_title);
                this.setStatusBarColor(this.getResources().getColor(R.color.theme_color_11_dark));
                break;

            case 12:
                this.setTheme(R.style.theme12_no_title);
                this.setStatusBarColor(this.getResources().getColor(R.color.theme_color_12_dark));
                break;

            case 13:
                this.setTheme(R.style.theme13_no_title);
                this.setStatusBarColor(this.getResources().getColor(R.color.theme_color_13_dark));
                break;

            case 14:
                this.setTheme(R.style.theme14_no_title);
                this.setStatusBarColor(this.getResources().getColor(R.color.theme_color_14_dark));
                break;

            case 15:
                this.setTheme(R.style.theme15_no_title);
                this.setStatusBarColor(this.getResources().getColor(R.color.theme_color_15_dark));
                break;
        }
    }

    /**
     * Lets other code keep the activity open through the next pause; onResume sets the flag back
     * to true afterwards.
     */
    public void setFinishOnPause(boolean finishOnPause) {
        this.finishOnPause = finishOnPause;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Cleared before the superclass call, so a pause that follows a configuration change does
        // not close the activity.
        this.setFinishOnPause(false);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // BaseActivity.onCreate already ran this override; it runs again here, before
        // setContentView, so the layout inflates under the no-title style.
        this.applySelectedTheme();
        this.setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.main_activity_toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        this.setSupportActionBar(toolbar);

        // The lock service starts on every creation, before the permission dialogs, so it is
        // launched whether or not access has been granted yet.
        LockServiceLauncher.startLockService(getApplicationContext());

        this.showPermissionDialogs();
        this.setupTabs();
        refreshAppsIfNeeded();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Repeats the content view cleanup that BaseActivity.onDestroy already did, ignoring any
        // exception the same way.
        try {
            ViewCleaner.cleanView(getWindow().getDecorView().findViewById(android.R.id.content));
        } catch (Exception e) {

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // While the flag is true, any pause, such as switching to another app, finishes the
        // activity, so coming back runs onCreate again.
        if (this.finishOnPause) {
            this.finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.finishOnPause = true;
        findViewById(R.id.coordinatorLayout).invalidate();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Reselecting the current tab needs no action; the empty body only satisfies the listener
     * interface.
     */
    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        this.pager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }
}
