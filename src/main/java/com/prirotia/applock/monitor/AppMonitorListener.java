/*
 * Callbacks through which screen, foreground-app, settings and unlock events reach AppMonitor.
 */
package com.prirotia.applock.monitor;

public interface AppMonitorListener {
    void onScreenOn();
    void onAppChanged(String packageName);
    void onSettingsChanged();
    void onAppUnlocked(String packageName);
}
