/*
 * Shows an FAQ dialog built from the faq_dialog layout, with an OK button that only dismisses it.
 * The fragment is retained across configuration changes, and the dialog it creates is kept in the
 * dialog field.
 */
package com.prirotia.applock.activities.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;

import com.prirotia.applock.R;

/**
 * FAQ dialog class
 */
public class FaqDialogFragment extends DialogFragment {
    AlertDialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setRetainInstance(true);//not destroyed on configuration changes, retained in memory
        super.onCreate(savedInstanceState);

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View viewInflated = LayoutInflater.from(getActivity()).inflate(R.layout.faq_dialog, null);
        dialog = new AlertDialog.Builder(getActivity())
                .setView(viewInflated)
                .setTitle(R.string.FAQ)
                .setPositiveButton(R.string.ok, null)
                .create();
        dialog.setInverseBackgroundForced(true);
        dialog.show();
        return dialog;
    }
}
