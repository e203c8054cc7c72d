/*
 * Walks a view tree depth first. It clears the background drawable callback on every view, then
 * removes each group's children after they have been cleaned themselves.
 */
package com.prirotia.applock.utils;

import android.view.View;
import android.view.ViewGroup;

public class ViewCleaner {

    /**
     * Detaches background drawable callbacks and removes all child views, so the
     * view hierarchy can be released.
     */
    public static void cleanView(final View rootView) {
        if (rootView != null) {
            try {
                if (rootView.getBackground() != null) {
                    rootView.getBackground().setCallback(null);
                }
                if (rootView instanceof ViewGroup) {
                    // Children are cleaned before removeAllViews, because once removed they can no
                    // longer be reached by index.
                    for (int i = 0; i < ((ViewGroup) rootView).getChildCount(); i++) {
                        cleanView(((ViewGroup) rootView).getChildAt(i));
                    }
                    ((ViewGroup) rootView).removeAllViews();
                }
            } catch (final Exception e) {
            }
        }
    }
}
