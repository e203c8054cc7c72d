/*
 * Reuses the dialog and button wiring of UsageAccessDialogFragment, overriding only the message
 * and the settings action that its button opens.
 */
package com.prirotia.applock.activities.fragments;

import android.provider.Settings;

import com.prirotia.applock.R;

/**
 * Says why the accessibility service is needed where usage access is unavailable, and opens the
 * system screen that turns it on.
 */
public class AccessibilityDialogFragment extends UsageAccessDialogFragment {

    @Override
    protected int getMessage() {
        return R.string.accessibility_msg;
    }

    @Override
    protected String getSettingsAction() {
        return Settings.ACTION_ACCESSIBILITY_SETTINGS;
    }
}
