/*
 * Supplies the fragments for a tab pager. Page 0 is an AppsListFragment created with an int
 * argument of 1, and page 1 is a SettingsFragment. The caller sets the page count, and getItem
 * builds a new fragment each time the state pager asks for one; any other position yields null.
 */
package com.prirotia.applock.activities.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.prirotia.applock.activities.fragments.AppsListFragment;
import com.prirotia.applock.activities.settings.SettingsFragment;

public class TabsPagerAdapter extends FragmentStatePagerAdapter {
    int pageCount;

    public TabsPagerAdapter(android.support.v4.app.FragmentManager fm, int pageCount) {
        super(fm);
        this.pageCount = pageCount;
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;
        switch (position) {
            case 0:
                Bundle bundle = new Bundle();
                bundle.putInt("com.prirotia.applock.FRAGMENT_TYPEFRAGMENT_TYPE", 1);
                fragment = new AppsListFragment();
                fragment.setArguments(bundle);
                break;
            case 1:
                fragment = new SettingsFragment();
                break;
        }
        return fragment;
    }
}
