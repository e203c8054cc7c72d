/*
 * Tests the lock that guards the app itself. The launcher activity LockDeleget sends a fresh
 * install to SetFirstPasswordActivity. Otherwise it asks for the stored password, the recovery
 * code or the pattern before MainActivity opens. The helpers start activities through full setup,
 * simulate keypad input and pattern drags, and check which activity starts next and whether the
 * current one finishes.
 */
package com.prirotia.applock;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.prirotia.applock.activities.LockPatternActivity;
import com.prirotia.applock.activities.MainActivity;
import com.prirotia.applock.activities.lock.LockDeleget;
import com.prirotia.applock.activities.settings.SetFirstPasswordActivity;
import com.prirotia.applock.model.AppSettings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import me.zhanghai.android.patternlock.PatternView;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OwnLockTest extends AppTestCase {

    private static AppSettings settings() {
        return AppSettings.getInstance(RuntimeEnvironment.getApplication());
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Starts the launcher activity with ACTION_MAIN, the way a launcher icon would.
     */
    private static LockDeleget launch() {
        return start(LockDeleget.class, new Intent(Intent.ACTION_MAIN));
    }

    /**
     * The activity must both start the expected one and finish, so that back cannot return to it.
     */
    private static Intent assertStarted(Activity activity, Class<?> expected) {
        Intent next = nextStarted(activity, expected);
        assertTrue(activity.isFinishing());
        return next;
    }

    /**
     * A refused entry shows the given error on the field, starts nothing and keeps the activity
     * open.
     */
    private static void assertRefused(Activity activity, TextView field, int error) {
        assertEquals(activity.getString(error), String.valueOf(field.getError()));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    /**
     * Focus decides which field receives the typed keys: passowrd1 gets the first entry and
     * passowrd gets the confirmation.
     */
    private static void enterTwice(Activity activity, String first, String confirm) {
        activity.findViewById(R.id.passowrd1).requestFocus();
        type(activity, "C" + first);
        activity.findViewById(R.id.passowrd).requestFocus();
        type(activity, "C" + confirm + "K");
    }

    /** Drags a finger over the cells of the pattern, '1'..'9' row by row. */
    private static void draw(LockPatternActivity activity, String pattern) {
        PatternView view = activity.findViewById(R.id.pattern_view);
        // Digits map to cells 0 to 8, with column cell % 3 and row cell / 3, and each touch lands
        // in the cell's centre. For '6', cell 5 gives x = 2.5 w and y = 1.5 h.
        float w = view.getWidth() / 3f, h = view.getHeight() / 3f;
        long t = SystemClock.uptimeMillis();
        // The loop runs length + 1 times: DOWN on the first cell, MOVE through the rest, then UP
        // on the last cell, because the index is clamped to length - 1. Event times rise 1 ms per
        // step.
        for (int i = 0; i <= pattern.length(); i++) {
            int cell = pattern.charAt(Math.min(i, pattern.length() - 1)) - '1';
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i == pattern.length() ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i, action,
                    (cell % 3 + .5f) * w, (cell / 3 + .5f) * h, 0));
        }
    }

    private static String message(LockPatternActivity activity) {
        return ((TextView) activity.findViewById(R.id.pattern_message)).getText().toString();
    }

    @Test
    public void freshInstallSetsFirstPasswordThenOpensMain() {
        // With no stored password, the launcher goes to first-password setup.
        SetFirstPasswordActivity first = start(SetFirstPasswordActivity.class,
                assertStarted(launch(), SetFirstPasswordActivity.class));
        TextView confirm = first.findViewById(R.id.passowrd);

        // Different entries put the error on the confirmation field only.
        enterTwice(first, "1234", "1235");
        assertRefused(first, confirm, R.string.pass_not_identical);
        assertNull(((TextView) first.findViewById(R.id.passowrd1)).getError());
        // A two-digit password is refused on the first field even when both entries match, and
        // nothing is stored.
        enterTwice(first, "12", "12");
        assertRefused(first, first.findViewById(R.id.passowrd1), R.string.enter_valid_pass);
        assertNull(settings().getStringValue("com.prirotia.applock.password"));

        enterTwice(first, "1234", "1234");
        assertEquals("1234", settings().getStringValue("com.prirotia.applock.password"));
        assertEquals(Intent.ACTION_MAIN, assertStarted(first, MainActivity.class).getAction());
    }

    @Test
    public void keypadOpensAppWithPasswordOrRecoveryCodeOnly() {
        settings().putString("com.prirotia.applock.password", "1234");
        LockDeleget lock = launch();
        TextView field = lock.findViewById(R.id.passowrd);
        // A wrong password shows an error and empties the field.
        type(lock, "9999K");
        assertRefused(lock, field, R.string.wrong_password);
        assertEquals("", field.getText().toString());
        type(lock, "5C1234K");
        assertStarted(lock, MainActivity.class);

        lock = launch();
        // The stored recovery code opens first-password setup, so a new password can be chosen.
        type(lock, settings().getIntValue("com.prirotia.applock.RECOVERY_CODE") + "K");
        assertEquals(Intent.ACTION_MAIN, assertStarted(lock, SetFirstPasswordActivity.class).getAction());

        lock = launch();
        // Back sends the user to the home screen and finishes the lock.
        lock.onBackPressed();
        Intent home = shadowOf(lock).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(lock.isFinishing());
    }

    @Test
    public void createPatternNeedsFourDotsDrawnTwiceAlike() {
        LockPatternActivity create = start(LockPatternActivity.class, new Intent(
                LockPatternActivity.ACTION_CREATE_PATTERN, null, RuntimeEnvironment.getApplication(),
                LockPatternActivity.class));
        PatternView view = create.findViewById(R.id.pattern_view);
        // In create mode the drawn line is visible, since stealth mode is off.
        assertFalse(view.isInStealthMode());
        // Three dots are too few: the message changes and the pattern shows as wrong until, within
        // a second of looper time, the view returns to Correct.
        draw(create, "123");
        assertEquals(create.getString(R.string.pattern_too_short), message(create));
        assertEquals(PatternView.DisplayMode.Wrong, view.getDisplayMode());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(PatternView.DisplayMode.Correct, view.getDisplayMode());

        // The first valid drawing asks for confirmation, and a different second drawing is
        // rejected.
        draw(create, "1236");
        assertEquals(create.getString(R.string.confirm_pattern), message(create));
        draw(create, "1254");
        assertEquals(create.getString(R.string.pattern_not_identical), message(create));
        // After a mismatch the next drawing counts as a new first pattern. Only the drawing after
        // it finishes the activity with RESULT_OK and the pattern.
        draw(create, "1236");
        assertFalse(create.isFinishing());
        draw(create, "1236");
        assertTrue(create.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
        assertArrayEquals("1236".toCharArray(), shadowOf(create).getResultIntent()
                .getCharArrayExtra(LockPatternActivity.EXTRA_PATTERN));

        // Back on a fresh create screen cancels the result.
        create = start(LockPatternActivity.class, create.getIntent());
        create.onBackPressed();
        assertTrue(create.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(create).getResultCode());
    }

    @Test
    public void patternModeLauncherOpensAppWithStoredPatternOnly() {
        settings().putString("com.prirotia.applock.password", "1234");
        settings().putString("com.prirotia.applock.Locking_mode", "1");
        settings().putString("com.prirotia.applock.locking_pattern", "4785");
        // With visibility false, the compare screen draws in stealth mode.
        settings().putBoolean("com.prirotia.applock.LOCK_PATTERN_VISIBILITY", false);
        // In pattern mode the launcher opens the compare screen, flagged as guarding the app
        // itself.
        Intent next = assertStarted(launch(), LockPatternActivity.class);
        assertEquals(LockPatternActivity.ACTION_COMPARE_PATTERN, next.getAction());
        assertTrue(next.getBooleanExtra(LockPatternActivity.EXTRA_LOCK_OWN_APP, false));

        LockPatternActivity compare = start(LockPatternActivity.class, next);
        assertTrue(((PatternView) compare.findViewById(R.id.pattern_view)).isInStealthMode());
        // The same four dots in another order are wrong, so order matters; nothing starts and the
        // screen stays.
        draw(compare, "4587");
        assertEquals(compare.getString(R.string.wrong_pattern), message(compare));
        assertNull(shadowOf(compare).getNextStartedActivity());
        assertFalse(compare.isFinishing());
        draw(compare, "4785");
        assertStarted(compare, MainActivity.class);
    }
}
