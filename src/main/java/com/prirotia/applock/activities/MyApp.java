/*
 * Sets up process-wide state once when the application starts. It initializes the Mobile Ads SDK,
 * forces the AsyncTask class to load, upgrades stored settings and migrates saved apps to the
 * database. It then applies the language and the stored theme to the application context.
 */
package com.prirotia.applock.activities;

import android.app.Application;

import com.google.android.gms.ads.MobileAds;
import com.prirotia.applock.R;
import com.prirotia.applock.model.AppSettings;
import com.prirotia.applock.model.LanguageSetter;

public class MyApp extends Application{


    /**
     * Uses the same theme id mapping as BaseActivity, but sets only the style, since the
     * application has no window whose status bar could be colored. Ids outside 0 to 15 leave the
     * theme unchanged.
     */
    private void applySelectedTheme() {
        int selectedThemeId = AppSettings.getInstance(this.getApplicationContext()).getInt(
                "com.prirotia.applock.SELECTED_THEME_ID", 0);

        switch (selectedThemeId) {
            case 0:
                this.setTheme(R.style.StyledIndicators);
                break;
            case 1:
                this.setTheme(R.style.theme1);
                break;
            case 2:
                this.setTheme(R.style.theme2);
                break;
            case 3:
                this.setTheme(R.style.theme3);
                break;
            case 4:
                this.setTheme(R.style.theme4);
                break;
            case 5:
                this.setTheme(R.style.theme5);
                break;
            case 6:
                this.setTheme(R.style.theme6);
                break;
            case 7:
                this.setTheme(R.style.theme7);
                break;
            case 8:
                this.setTheme(R.style.theme8);
                break;
            case 9:
                this.setTheme(R.style.theme9);
                break;

            case 10:
                this.setTheme(R.style.theme10);
                break;

            case 11:
                this.setTheme(R.style.theme11);
                break;


            case 12:
                this.setTheme(R.style.theme12);
                break;


            case 13:
                this.setTheme(R.style.theme13);
                break;


            case 14:
                this.setTheme(R.style.theme14);
                break;


            case 15:
                this.setTheme(R.style.theme15);
                break;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        MobileAds.initialize(this.getApplicationContext(), this.getString(R.string.adunit_id));

        // Loads the AsyncTask class on the main thread
        try
        {
            // Because this runs in Application.onCreate on the main thread, the class's static
            // initialization happens there rather than on whichever thread first uses it; any
            // failure is ignored.
            Class.forName("android.os.AsyncTask");
        }
        catch(Throwable ignore)
        {
        }
        // Settings are upgraded before the app migration, and both finish before the language and
        // theme are read.
        AppSettings.getInstance(this.getApplicationContext()).upgradeSettings(this.getApplicationContext());
        AppSettings.getInstance(this.getApplicationContext()).migrateAppsToDatabase(this.getApplicationContext());

        LanguageSetter.applyLanguage(this.getApplicationContext());

        applySelectedTheme();
    }
}
