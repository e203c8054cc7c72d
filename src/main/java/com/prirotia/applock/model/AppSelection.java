package com.prirotia.applock.model;

/**
 * Holds a position and the count it belongs to. Only selected can change after construction, and
 * it starts false.
 */
public class AppSelection {

    private int index;
    private int total;
    private boolean selected;

    public AppSelection(int index, int total) {
        this.index = index;
        this.total = total;
    }

    public int getIndex() {
        return index;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    public int getTotal() {
        return total;
    }
}
