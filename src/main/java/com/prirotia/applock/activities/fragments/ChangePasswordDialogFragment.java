/*
 * Builds an AlertDialog from a two-field layout. Once the dialog is shown, it attaches its own OK
 * click handling so that validation can keep the dialog open. An accepted entry is written to
 * AppSettings under the password key that LockDeleget compares against.
 */
package com.prirotia.applock.activities.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.prirotia.applock.R;
import com.prirotia.applock.model.AppSettings;

/**
 * Asks for a new password twice. It is refused as on the first-password screen: under 4 digits, or
 * not identical. OK stores it and closes; a refused one keeps the dialog open.
 */
public class ChangePasswordDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_change_password, null);
        final EditText newPassword = (EditText) view.findViewById(R.id.new_password);
        final EditText confirmPassword = (EditText) view.findViewById(R.id.confirm_password);
        // A null positive listener still creates the OK button. The real handler is attached
        // later, because a listener given to the builder would dismiss the dialog after every
        // click.
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.change_password)
                .setView(view)
                .setPositiveButton(R.string.ok, null)
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // getButton only returns the button once the dialog has been shown, which is why
                // this runs in onShow.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String password = newPassword.getText().toString();
                        // Only the length is checked here: "123" is refused and "1234" passes on
                        // to the match check.
                        if (password.length() < 4) {
                            newPassword.setError(getText(R.string.enter_valid_pass));
                        } else if (!password.equals(confirmPassword.getText().toString())) {
                            // The error is set on the confirm field, which marks the entry that
                            // must be retyped.
                            confirmPassword.setError(getText(R.string.pass_not_identical));
                        } else {
                            AppSettings.getInstance(getActivity()).putString("com.prirotia.applock.password", password);
                            dialog.dismiss();
                        }
                    }
                });
            }
        });
        return dialog;
    }
}
