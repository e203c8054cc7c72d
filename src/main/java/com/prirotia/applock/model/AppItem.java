package com.prirotia.applock.model;

import java.io.Serializable;

/**
 * Every field is a String, int or boolean, so the whole item serializes with default Java
 * serialization.
 */
public class AppItem implements Serializable {

     private String packageName;
     private String label;
     private int uid;
     private boolean systemApp = false;
     private boolean locked = false;

      /**
       * Fields stay null, 0 and false here, so toString returns null.
       */
      public AppItem() {

      }

     public AppItem(int uid, String packageName, String label, boolean locked, boolean systemApp) {

        this.packageName = packageName;
        this.label = label;
         this.locked = locked;
         this.systemApp = systemApp;
         setUid(uid);
    }

    public String getLabel() {
        return this.label;
    }

     @Override
     public String toString() {
         return this.label;
     }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public String getPackageName() {
        return packageName;
    }

    public boolean isLocked() {
        return locked;
    }

    public int getUid() {
        return uid;
    }

    public boolean isSystemApp() {
        return systemApp;
    }
}
