/*
 * Shows a dialog whose message and settings action come from two overridable methods, so a
 * subclass can point to a different system screen. Open settings first tells MainActivity not to
 * finish on pause, then starts the settings intent. Later only closes the dialog.
 */
package com.prirotia.applock.activities.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;

import com.prirotia.applock.R;
import com.prirotia.applock.activities.MainActivity;

/**
 * Says why usage access is needed and opens the system screen that grants it.
 */
public class UsageAccessDialogFragment extends DialogFragment {

    /**
     * Returns a string resource id; subclasses override it to change the text.
     */
    protected int getMessage() {
        return R.string.usage_access_msg;
    }

    protected String getSettingsAction() {
        return Settings.ACTION_USAGE_ACCESS_SETTINGS;
    }

    /**
     * Must be shown from MainActivity, because the positive button casts the host activity to
     * MainActivity.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.app_name)
                .setMessage(getMessage())
                .setPositiveButton(R.string.open_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // MainActivity finishes on pause unless told not to before the system
                        // screen opens.
                        ((MainActivity) getActivity()).setFinishOnPause(false);
                        // The action is read at click time, so an override of getSettingsAction
                        // takes effect here.
                        startActivity(new Intent(getSettingsAction()));
                    }
                })
                .setNegativeButton(R.string.later, null)
                .create();
    }
}
