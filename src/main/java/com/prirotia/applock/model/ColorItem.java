/*
 * Pairs a colour value with a theme id and carries a selection mark. It has plain getters and no
 * validation.
 */
package com.prirotia.applock.model;

/**
 * Holds a theme colour and the id of the theme it belongs to. Only selected can change after
 * construction, and it starts false.
 */
public class ColorItem {

    private int color;
    private int themeId;
    private boolean selected;

    public ColorItem(int color, int themeId) {
        this.color = color;
        this.themeId = themeId;
    }

    public int getColor() {
        return color;
    }

    /**
     * Changes only this item; no other item is unmarked here.
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    public int getThemeId() {
        return themeId;
    }
}
