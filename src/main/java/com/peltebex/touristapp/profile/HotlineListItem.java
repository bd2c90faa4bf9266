/*
 * Holds a title, a number and an id, filled through setters after the no-argument constructor;
 * only title and number can be read back.
 */
package com.peltebex.touristapp.profile;

/**
 * A hotline or service number row.
 */
public class HotlineListItem {

    String id;
    String title;
    String number;

    public HotlineListItem() {
    }

    public String getTitle() {
        return title;
    }

    public String getNumber() {
        return number;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
