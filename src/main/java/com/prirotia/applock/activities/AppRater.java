/*
 * Counts launches in AppSettings and, once the count reaches LAUNCHES_UNTIL_PROMPT, shows the rate
 * dialog on that call and on every later one. Rate and No thanks both set the RATE_DONT_SHOW flag,
 * which makes later calls return before counting. Later sets nothing, so the next call prompts
 * again.
 */
package com.prirotia.applock.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.prirotia.applock.R;
import com.prirotia.applock.model.AppSettings;

/**
 * Counts launches and, from the given number on, asks the user to rate the app until the user
 * rates it or declines.
 */
public class AppRater {
    /**
     * The count is compared after it is incremented, so with 5 the calls that store 1 to 4 return
     * early and the fifth call shows the dialog.
     */
    public static final int LAUNCHES_UNTIL_PROMPT = 5;

    public static void promptRate(final Activity activity) {
        final AppSettings settings = AppSettings.getInstance(activity);
        if (settings.getFlag("com.prirotia.applock.RATE_DONT_SHOW")) {
            return;
        }
        // A missing count reads as 0, so the first call stores 1.
        int launches = settings.getInt("com.prirotia.applock.LAUNCH_COUNT", 0) + 1;
        settings.putInt("com.prirotia.applock.LAUNCH_COUNT", launches);
        if (launches < LAUNCHES_UNTIL_PROMPT) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.Rate)
                .setMessage(R.string.rate_msg)
                .setPositiveButton(R.string.Rate, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The flag is set before the market view is started, so the prompt stops
                        // once Rate is tapped.
                        settings.setFlag("com.prirotia.applock.RATE_DONT_SHOW");
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + activity.getPackageName())));
                    }
                })
                .setNeutralButton(R.string.later, null)
                .setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        settings.setFlag("com.prirotia.applock.RATE_DONT_SHOW");
                    }
                })
                .show();
    }
}
