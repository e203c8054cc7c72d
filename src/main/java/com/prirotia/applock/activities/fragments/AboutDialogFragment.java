/*
 * Builds the About dialog from the activity_about layout, showing the app's version name,
 * developer contact lines and a library reference, with web and email addresses turned into links.
 * The fragment is retained across configuration changes and gets the MyDialog style in onCreate,
 * before onCreateDialog runs.
 */
package com.prirotia.applock.activities.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.prirotia.applock.R;

/**
 * About dialog class
 */
public class AboutDialogFragment extends DialogFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate, so the same instance survives configuration changes.
        setRetainInstance(true);//not destroyed on configuration changes, retained in memory
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.MyDialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The parent is null because the view is handed to the AlertDialog through setView.
        View viewInflated = LayoutInflater.from(getActivity()).inflate(R.layout.activity_about, null);
        // A null listener on the positive button means a tap only dismisses the dialog.
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setView(viewInflated)
                .setTitle(R.string.About)
                .setPositiveButton(R.string.ok, null)
                .create();
        //Getting text view
        TextView versionTv = (TextView) viewInflated.findViewById(R.id.version);
        TextView developerTv = (TextView) viewInflated.findViewById(R.id.developer);
        TextView referencesTv = (TextView) viewInflated.findViewById(R.id.patternTextView);
        //Get version name
        try {
            String versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            versionTv.setText(getString(R.string.version_no) + " " + versionName);
        } catch (PackageManager.NameNotFoundException ex) {
            // If the package lookup fails, the version view keeps its layout text.
            ex.printStackTrace();
        }
        developerTv.setText(getText(R.string.developed_by) + " \nAlex Smith\nEmail: alex.smith@mail.example");
        referencesTv.setText("android-lockpattern\n"
                + "https://code.google.com/p/android-lockpattern//");
        // Linkify scans the text already set and makes the matching web and email ranges
        // clickable, so it has to run after setText.
        Linkify.addLinks(referencesTv, Linkify.WEB_URLS);
        Linkify.addLinks(developerTv, Linkify.EMAIL_ADDRESSES);
        dialog.setInverseBackgroundForced(true);
        dialog.show();
        return dialog;
    }

}
