/*
 * Holds a message for EventBus: an action string that names the event, plus an optional text extra
 * and a boolean flag that senders may change before posting.
 */
package com.prirotia.applock.model;

public class AppEvent {

    private  String action;
    private String extra;
    private boolean flag;

    /**
     * The flag starts false and the extra starts null until set.
     */
    public  AppEvent(String action) {
        this.action = action;
    }

    public AppEvent(String action, boolean flag)
    {
        this.action = action;
        this.flag = flag;
    }

    public String getAction(){
        return this.action;
    }

    public void setExtra(String extra)
    {
        this.extra = extra;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    public String getExtra(){
        return this.extra;
    }

    public boolean isFlag() {
        return flag;
    }
}
