/*
 * Serializable value object describing one installed app: package name, label, numeric id, and
 * whether it is locked or a system app. toString returns the label, so default text rendering
 * shows the app's name.
 */
package com.prirotia.applock.model;

import java.io.Serializable;

public class AppItem implements Serializable {

     private String packageName;
     private String label;
     private int id;
     private boolean systemApp = false;
     private boolean locked = false;

      /**
       * Leaves every field at its default: null strings, id 0 and both flags false.
       */
      public AppItem() {

      }

     public AppItem(int id, String packageName, String label, boolean locked, boolean systemApp) {

        this.packageName = packageName;
        this.label = label;
         this.locked = locked;
         this.systemApp = systemApp;
         setId(id);
    }

    public String getLabel() {
        return this.label;
    }

     @Override
     public String toString() {
         return this.label;
     }

    public void setId(int id) {
        this.id = id;
    }

    public String getPackageName() {
        return packageName;
    }

    public boolean isLocked() {
        return locked;
    }

    public int getId() {
        return id;
    }

    public boolean isSystemApp() {
        return systemApp;
    }
}
