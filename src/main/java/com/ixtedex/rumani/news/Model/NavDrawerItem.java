/*
 * Immutable drawer entry: title, an int icon value, whether its counter is shown and the counter
 * text, all fixed by the constructor.
 */
package com.ixtedex.rumani.news.Model;

public class NavDrawerItem {
    private final String title;
    private final int icon;
    private final boolean counterVisible;
    private final String count;

    public NavDrawerItem(String title, int icon, boolean counterVisible, String count) {
        this.title = title;
        this.icon = icon;
        this.counterVisible = counterVisible;
        this.count = count;
    }

    public String getTitle() { return title; }
    public int getIcon() { return icon; }
    public boolean getCounterVisibility() { return counterVisible; }
    public String getCount() { return count; }
}
