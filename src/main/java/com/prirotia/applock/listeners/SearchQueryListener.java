package com.prirotia.applock.listeners;

import android.support.v7.widget.SearchView;

import com.prirotia.applock.model.AppEvent;

import org.greenrobot.eventbus.c;

/**
 * One event object is reused. Each call to b stores the latest text as its extra before passing
 * the object to c.a().c.
 */
public class SearchQueryListener implements SearchView.c {

    private AppEvent event = new AppEvent("com.prirotia.applock.FILTER_CHANGED");

    public SearchQueryListener() {

    }
    @Override
    public boolean a(String s) {
        return false;
    }

    @Override
    public boolean b(String s) {

        event.setExtra(s);
        c.a().c(event);

        return true;
    }
}
