/*
 * Inherits the whole start and stop flow of LockScreenService and only swaps the lock screen class
 * it opens.
 */
package com.prirotia.applock.activities.lock;

import com.prirotia.applock.activities.LockPatternActivity;

/**
 * LockScreenService for pattern mode: opens LockPatternActivity with the action and extras it was
 * started with.
 */
public class LockScreenPatternService extends LockScreenService {
    /**
     * These alias LockPatternActivity's keys, so intents built for the service carry the same
     * strings the activity reads.
     */
    public static final String ACTION_COMPARE_PATTERN = LockPatternActivity.ACTION_COMPARE_PATTERN;
    public static final String EXTRA_PATTERN = LockPatternActivity.EXTRA_PATTERN;
    /** Back on the lock screen goes home instead of to the locked app. */
    public static final String STATE_SHOULD_BACK_FOR_HOME = "com.prirotia.applock.activities.lock.should_back_for_home";

    @Override
    protected Class<?> getLockScreen() {
        return LockPatternActivity.class;
    }
}
