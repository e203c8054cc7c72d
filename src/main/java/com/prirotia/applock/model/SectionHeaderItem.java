/*
 * Value holder with no logic: the title and text colour are set once in the constructor and read
 * through getters.
 */
package com.prirotia.applock.model;

/**
 * A titled header row in the apps list, drawn in the given text colour.
 */
public class SectionHeaderItem {

    private String title;
    private int color;

    public SectionHeaderItem(String title, int color) {
        this.title = title;
        this.color = color;
    }

    public String getTitle() {
        return title;
    }

    public int getColor() {
        return color;
    }
}
