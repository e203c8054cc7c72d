/*
 * Applies the app's chosen language to the given context's resources. The stored SELECTED_LANG
 * position indexes a fixed table of language codes, where 0 means the system language saved
 * earlier. With no choice yet, the current system language is saved. If a password already exists,
 * position 3 is stored and used; otherwise nothing is applied.
 */
package com.prirotia.applock.model;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

public class LanguageSetter {

    public static void applyLanguage(Context context) {
        int position = AppSettings.getInstance(context).getInt("com.prirotia.applock.SELECTED_LANG", -1);
        if(position == -1 )
        {
            // Saved only while no choice exists, that is, before this method has replaced the
            // default locale, so case 0 later restores the device's own language.
            String systemLang = Locale.getDefault().getLanguage();
            AppSettings.getInstance(context).putString("com.prirotia.applock.SYSTEM_LANGSYSTEM_LANG", systemLang);
        }

        if(AppSettings.getInstance(context).getStringValue("com.prirotia.applock.password") != null && position == -1) {
            AppSettings.getInstance(context).putInt("com.prirotia.applock.SELECTED_LANG", 3);
            position = 3;
        }

        if(position != -1) {
            String lang = null;
            switch(position) {
                case 0 :
                    // Falls back to "en" when no system language was saved.
                    lang =  AppSettings.getInstance(context).getString("com.prirotia.applock.SYSTEM_LANGSYSTEM_LANG", "en");
                    break;
                case 1:
                    lang = "in";
                    break;
                case 2:
                    lang= "de";
                    break;
                case 3:
                    lang ="EN";
                    break;
                case 4:
                    lang = "es";
                    break;
                case 5:
                    lang = "hi";
                    break;
                case 6:
                    lang = "pt";
                    break;
                case 7:
                    lang = "ru";
                    break;
                case 8:
                    lang = "AR";
                    break;
                case 9:
                    lang = "zh";
                    break;
                case 10:
                    lang = "it";
                    break;
                case 11:
                    lang = "fr";
                    break;
                case 12:
                    lang = "ja";
                    break;
                default:break;
            }
            // A position outside 0–12 leaves lang null, so new Locale throws and the catch leaves
            // the configuration unchanged.
            try {
            Locale locale = new Locale(lang);
            Locale.setDefault(locale);
            // Setting both the JVM default locale and the resources' configuration makes
            // formatting and resource lookups follow the new language.
            Configuration config = new Configuration();
            config.locale = locale;
            context.getResources().updateConfiguration(config,context.getResources().getDisplayMetrics());
            }
            catch (Exception e) {
                e.fillInStackTrace();
            }
        }
    }
}
