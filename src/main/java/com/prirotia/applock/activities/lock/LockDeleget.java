/*
 * Chooses in onCreate between three screens: first-password setup, the pattern screen, or its own
 * keypad layout. Keypad taps build the entry in passwordField. Ok passes the entry to
 * checkPassword, which compares it with the recovery code and with the stored password from
 * AppSettings. The lockedPackage field from LockScreenActivity decides whether a correct password
 * returns to this app's main screen or unlocks another package.
 */
package com.prirotia.applock.activities.lock;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.prirotia.applock.R;
import com.prirotia.applock.activities.LockPatternActivity;
import com.prirotia.applock.activities.settings.SetFirstPasswordActivity;
import com.prirotia.applock.model.AppSettings;

/**
 * The launcher and the password lock screen. Launched with ACTION_MAIN it guards this app: with no
 * password stored it hands over to SetFirstPasswordActivity, in pattern mode to LockPatternActivity.
 * Launched by LockScreenService it guards the package in the locked package extra.
 */
public class LockDeleget extends LockScreenActivity {
    private TextView passwordField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppSettings settings = AppSettings.getInstance(this);
        // No stored password means setup has not been done, so this lock screen is skipped. The
        // finish call and the return keep the rest of onCreate from running.
        if (settings.getStringValue("com.prirotia.applock.password") == null) {
            startActivity(new Intent(this, SetFirstPasswordActivity.class).setAction(Intent.ACTION_MAIN));
            finish();
            return;
        }
        // Only a launch with ACTION_MAIN is redirected; a start from LockScreenService keeps the
        // password screen even in pattern mode. Mode "1" selects the pattern, and a missing
        // setting reads as "0".
        if (Intent.ACTION_MAIN.equals(getIntent().getAction())
                && "1".equals(settings.getString("com.prirotia.applock.Locking_mode", "0"))) {
            Intent patternIntent = new Intent(LockPatternActivity.ACTION_COMPARE_PATTERN, null, this,
                    LockPatternActivity.class);
            // The stored pattern is passed as the char array that LockPatternActivity compares
            // with. A missing pattern becomes an empty array, which a drawing with cells never
            // equals.
            patternIntent.putExtra(LockPatternActivity.EXTRA_PATTERN,
                    settings.getString("com.prirotia.applock.locking_pattern", "").toCharArray());
            patternIntent.putExtra(LockPatternActivity.EXTRA_LOCK_OWN_APP, true);
            startActivity(patternIntent);
            finish();
            return;
        }
        setContentView(R.layout.activity_lock_screen);
        passwordField = (TextView) findViewById(R.id.passowrd);
        showLockedAppInfo();
        applyBackground();
    }

    /** The keypad's buttons: digits append their text, clear empties the field, ok checks it. */
    public void onClick(View v) {
        if (v.getId() == R.id.clear) {
            passwordField.setText("");
        } else if (v.getId() != R.id.ok) {
            passwordField.append(((TextView) v).getText());
        } else {
            checkPassword(passwordField.getText().toString());
        }
    }

    /**
     * The stored password opens this app or the locked one. The recovery code opens this app to set
     * a new password. Anything else shows an error and clears the field.
     */
    private void checkPassword(String entered) {
        AppSettings settings = AppSettings.getInstance(this);
        // The recovery code is tested before the password, so it takes precedence.
        if (entered.equals("" + settings.getIntValue("com.prirotia.applock.RECOVERY_CODE"))) {
            // Closes this screen and opens setup with ACTION_MAIN, the same start used when no
            // password exists.
            finish();
            startActivity(new Intent(this, SetFirstPasswordActivity.class).setAction(Intent.ACTION_MAIN));
        } else if (!entered.equals(settings.getStringValue("com.prirotia.applock.password"))) {
            passwordField.setText("");
            passwordField.setError(getText(R.string.wrong_password));
        } else if (lockedPackage == null) {
            returnToMain();
        } else {
            unlockAndExit();
        }
    }

    /**
     * Back always goes home rather than to the screen underneath.
     */
    @Override
    public void onBackPressed() {
        goHome();
    }
}
