package com.prirotia.applock.listeners;

import android.support.v7.widget.SearchView;

import com.prirotia.applock.model.AppEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * One event object is reused. Each call to onQueryTextChange stores the latest text as its extra
 * before passing the object to EventBus.getDefault().post.
 */
public class SearchQueryListener implements SearchView.OnQueryTextListener {

    private AppEvent event = new AppEvent("com.prirotia.applock.FILTER_CHANGED");

    public SearchQueryListener() {

    }
    @Override
    public boolean onQueryTextSubmit(String s) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String s) {

        event.setExtra(s);
        EventBus.getDefault().post(event);

        return true;
    }
}
