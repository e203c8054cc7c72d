/*
 * Reads the recovery code from AppSettings and shows it in a dialog with one OK button, formatted
 * into a message together with the app's name.
 */
package com.prirotia.applock.activities.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.prirotia.applock.R;
import com.prirotia.applock.model.AppSettings;

/**
 * Shows the stored recovery code, which opens the app on its lock screen when the password is
 * forgotten.
 */
public class RecoveryDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The code is stored as an int and turned into text with "" +, the same way LockDeleget
        // builds the string it compares the entered code with.
        int recoveryCode = AppSettings.getInstance(getActivity())
                .getIntValue("com.prirotia.applock.RECOVERY_CODE");
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.recovery_code)
                .setMessage(getString(R.string.recovery_dlgmsg, getString(R.string.app_name), "" + recoveryCode))
                .setPositiveButton(R.string.ok, null)
                .create();
    }
}
