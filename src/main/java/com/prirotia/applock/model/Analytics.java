/*
 * Offers a static log hook that accepts an action name and does nothing with it.
 */
package com.prirotia.applock.model;

public class Analytics {
    public static void log(String action) {
        // No-op
    }
}
