/*
 * Provides the shared start-up and teardown for the app's activities. On creation it applies the
 * theme chosen in stored settings, then the language, then the title. On destruction it clears the
 * content view. The theme is an int id read from AppSettings that picks both a style and a
 * matching dark status bar color, and subclasses can override applySelectedTheme to map the same
 * ids to other styles.
 */
package com.prirotia.applock.activities;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.prirotia.applock.R;
import com.prirotia.applock.utils.ViewCleaner;
import com.prirotia.applock.model.AppSettings;
import com.prirotia.applock.model.LanguageSetter;

public class BaseActivity extends AppCompatActivity {
    /**
     * Maps the stored theme id to a style and its dark status bar color; for example, id 3 gives
     * theme3 with theme_color_3_dark. A missing setting reads as 0, which gives StyledIndicators
     * with dark_blue. An id outside 0 to 15 matches no case, so neither the theme nor the status
     * bar is changed.
     */
    protected void applySelectedTheme() {
        int selectedThemeId = AppSettings.getInstance(this.getApplicationContext()).getInt(
                "com.prirotia.applock.SELECTED_THEME_ID", 0);

        switch (selectedThemeId) {
            case 0:
                this.setTheme(R.style.StyledIndicators);
                this.setStatusBarColor(this.getResources().getColor(R.color.dark_blue));
                break;
            case 1:
                this.setTheme(R.style.theme1);
                this.setStatusBarColor(this.getResources().getColor(R.color.theme_color_1_dark));
                break;
            case 2:
                this.setTheme(R.style.theme2);
                this.setStatusBarColor(this.getResources().getColor(R.color.theme_color_2_dark));
                break;
            case 3:
                this.setTheme(R.style.theme3);
                this.setStatusBarColor(this.getResources().getColor(R.color.theme_color_3_dark));
                break;
            case 4:
                this.setTheme(R.style.theme4);
                this.setStatusBarColor(this.getResources().getColor(R.color.theme_color_4_dark));
                break;
            case 5:
                this.setTheme(R.style.theme5);
                this.setStatusBarColor(this.getResources().getColor(R.color.theme_color_5_dark));
                break;
            case 6:
                this.setTheme(R.style.theme6);
                this.setStatusBarColor(this.getResources().getColor(R.color.theme_color_6_dark));
                break;
            case 7:
                this.setTheme(R.style.theme7);
                this.setStatusBarColor(this.getResources().getColor(R.color.theme_color_7_dark));
                break;
            case 8:
                this.setTheme(R.style.theme8);
                this.setStatusBarColor(this.getResources().getColor(R.color.theme_color_8_dark));
                break;
            case 9:
                this.setTheme(R.style.theme9);
                this.setStatusBarColor(this.getResources().getColor(R.color.theme_color_9_dark));
                break;

            case 10:
                this.setTheme(R.style.theme10);
                this.setStatusBarColor(this.getResources().getColor(R.color.theme_color_10_dark));
                break;

            case 11:
                this.setTheme(R.style.theme11);
                this.setStatusBarColor(this.getResources().getColor(R.color.theme_color_11_dark));
                break;


            case 12:
                this.setTheme(R.style.theme12);
                this.setStatusBarColor(this.getResources().getColor(R.color.theme_color_12_dark));
                break;


            case 13:
                this.setTheme(R.style.theme13);
                this.setStatusBarColor(this.getResources().getColor(R.color.theme_color_13_dark));
                break;


            case 14:
                this.setTheme(R.style.theme14);
                this.setStatusBarColor(this.getResources().getColor(R.color.theme_color_14_dark));
                break;


            case 15:
                this.setTheme(R.style.theme15);
                this.setStatusBarColor(this.getResources().getColor(R.color.theme_color_15_dark));
                break;
        }
    }

    /**
     * Does nothing below Lollipop, where Window has no status bar color setter. On newer versions
     * FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is added first, because the window only paints the status
     * bar color when it draws the system bar backgrounds itself.
     */
    protected void setStatusBarColor(int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When a subclass overrides applySelectedTheme, its version is the one that runs here, so
        // MainActivity already gets its no-title styles at this point.
        applySelectedTheme();
        LanguageSetter.applyLanguage(getApplicationContext());
        // The title string is looked up only after the language step has run.
        this.setTitle(this.getString(R.string.app_name));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Any exception from finding or cleaning the content view is swallowed, so destruction
        // goes on even if the view tree is gone or the cleanup fails.
        try {
            ViewCleaner.cleanView(getWindow().getDecorView().findViewById(android.R.id.content));
        } catch (Exception ex) {

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key opens the options menu and returns true to consume the event; every other
        // key falls through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            openOptionsMenu();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
