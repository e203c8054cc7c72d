/*
 * Turns each drawn pattern into a char array and uses the intent action to choose a mode: check
 * the drawing against the pattern passed in the intent, or run the two-step create flow. A
 * successful check calls returnToMain or unlockAndExit from LockScreenActivity. A successful
 * create returns the confirmed pattern to the caller as a RESULT_OK extra. The firstPattern field
 * carries state between the two drawings, and showWrong is the shared path for every refusal.
 */
package com.prirotia.applock.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.prirotia.applock.R;
import com.prirotia.applock.activities.lock.LockScreenActivity;
import com.prirotia.applock.activities.lock.LockScreenPatternService;
import com.prirotia.applock.model.AppSettings;

import java.util.Arrays;
import java.util.List;

import me.zhanghai.android.patternlock.PatternView;

/**
 * Creates an unlock pattern (drawn twice) or compares a drawn pattern with the one in EXTRA_PATTERN.
 * A pattern is one char per cell in drawing order, '1' to '9' row by row.
 */
public class LockPatternActivity extends LockScreenActivity implements PatternView.OnPatternListener {
    public static final String ACTION_CREATE_PATTERN = "com.prirotia.applock.activities.LockPatternActivity.create_pattern";
    public static final String ACTION_COMPARE_PATTERN = "com.prirotia.applock.activities.LockPatternActivity.compare_pattern";
    public static final String EXTRA_PATTERN = "com.prirotia.applock.activities.LockPatternActivity.pattern";
    public static final String EXTRA_LOCK_OWN_APP = "com.prirotia.applock.activities.LockPatternActivity.lock_own_app";
    /**
     * Applies only to the first drawing while creating. Comparing accepts any length, and the
     * confirmation only has to equal the first drawing.
     */
    public static final int MIN_PATTERN_SIZE = 4;

    private PatternView patternView;
    private TextView messageView;
    /** While creating: the first drawing, waiting for its confirmation. */
    private char[] firstPattern;

    /**
     * Any action other than ACTION_CREATE_PATTERN, including no action, is treated as compare
     * mode.
     */
    private boolean isCreating() {
        return ACTION_CREATE_PATTERN.equals(getIntent().getAction());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_pattern);
        patternView = (PatternView) findViewById(R.id.pattern_view);
        messageView = (TextView) findViewById(R.id.pattern_message);
        // The stored setting says whether the drawn path is visible. It defaults to true, so
        // stealth mode is off unless the setting was saved as false.
        patternView.setInStealthMode(!AppSettings.getInstance(this)
                .getBoolean("com.prirotia.applock.LOCK_PATTERN_VISIBILITY", true));
        patternView.setOnPatternListener(this);
        messageView.setText(R.string.draw_pattern);
        showLockedAppInfo();
        applyBackground();
    }

    @Override
    public void onPatternDetected(List<PatternView.Cell> cells) {
        char[] pattern = new char[cells.size()];
        for (int i = 0; i < pattern.length; i++) {
            // Row and column each run 0 to 2. The top-left cell gives '1', row 1 column 2 gives
            // '1'+5 = '6', and the bottom-right cell gives '9'.
            pattern[i] = (char) ('1' + cells.get(i).getRow() * 3 + cells.get(i).getColumn());
        }
        if (!isCreating()) {
            // A missing EXTRA_PATTERN reads as null, and Arrays.equals never matches a non-null
            // drawn array against null, so every drawing is then refused.
            if (!Arrays.equals(pattern, getIntent().getCharArrayExtra(EXTRA_PATTERN))) {
                showWrong(R.string.wrong_pattern);
            } else if (getIntent().getBooleanExtra(EXTRA_LOCK_OWN_APP, false)) {
                returnToMain();
            } else {
                unlockAndExit();
            }
        } else if (firstPattern == null) {
            if (pattern.length < MIN_PATTERN_SIZE) {
                showWrong(R.string.pattern_too_short);
            } else {
                // Kept across callbacks; the next detected pattern is compared with it.
                firstPattern = pattern;
                messageView.setText(R.string.confirm_pattern);
                patternView.clearPattern();
            }
        } else if (Arrays.equals(pattern, firstPattern)) {
            // The caller reads the new pattern under the same EXTRA_PATTERN key that compare mode
            // reads.
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_PATTERN, pattern));
            finish();
        } else {
            // A mismatch goes back to the first step, so both drawings must be made again.
            firstPattern = null;
            showWrong(R.string.pattern_not_identical);
        }
    }

    /** Shows the drawn pattern as wrong with the message, and clears it a moment later. */
    private void showWrong(int message) {
        messageView.setText(message);
        patternView.setDisplayMode(PatternView.DisplayMode.Wrong);
        // Clearing is posted on the view, so the pattern stays shown in Wrong mode for 1000 ms
        // before it resets.
        patternView.postDelayed(new Runnable() {
            @Override
            public void run() {
                patternView.clearPattern();
            }
        }, 1000);
    }

    @Override
    public void onBackPressed() {
        // While creating, back reports RESULT_CANCELED with no pattern extra.
        if (isCreating()) {
            setResult(RESULT_CANCELED);
            finish();
        } else if (getIntent().getBooleanExtra(LockScreenPatternService.STATE_SHOULD_BACK_FOR_HOME, false)) {
            goHome();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Only completed patterns are acted on, so the other listener callbacks are empty.
     */
    @Override
    public void onPatternStart() {
    }

    @Override
    public void onPatternCleared() {
    }

    @Override
    public void onPatternCellAdded(List<PatternView.Cell> pattern) {
    }
}
