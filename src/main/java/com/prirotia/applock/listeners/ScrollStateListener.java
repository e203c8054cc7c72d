/*
 * Turns RecyclerView scroll-state changes into events on the default EventBus. It reuses one
 * AppEvent whose flag is true while the list is idle or being dragged, and false in the remaining
 * settling state.
 */
package com.prirotia.applock.listeners;

import android.support.v7.widget.RecyclerView;
import android.util.Log;

import com.prirotia.applock.model.AppEvent;

import java.lang.reflect.Field;

import org.greenrobot.eventbus.EventBus;

public class ScrollStateListener extends RecyclerView.OnScrollListener {

    private int lastState = -1;
    private Field scrollField =   null;
    /**
     * The same object is posted on every state change, so a subscriber that keeps a reference sees
     * later flag values rather than a snapshot.
     */
    private AppEvent stateEvent = new AppEvent("com.prirotia.applock.SCROLL_STATE_CHANGED", false);


    public ScrollStateListener(RecyclerView recyclerView) {
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

            Log.w("STATE",""+newState);
            // The flag is set while the list is idle or being dragged, cleared otherwise
            if(newState == RecyclerView.SCROLL_STATE_IDLE || newState == RecyclerView.SCROLL_STATE_DRAGGING)  {
                stateEvent.setFlag(true);
                EventBus.getDefault().post(stateEvent);
            }
            else {
                stateEvent.setFlag(false);
                EventBus.getDefault().post(stateEvent);
            }
    }
}
