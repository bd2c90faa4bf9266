/*
 * Holds the thirteen values of one announcement, all strings except the int id, stored exactly as
 * the constructor receives them. Only id, image, show_type, btn_type and btn_link have getters;
 * the rest are package-private fields.
 */
package com.peltebex.touristapp.announcement;

/**
 * An announcement pop-up as the server lists it.
 */
public class AnnouncementItem {

    int id;
    String title;
    String detail;
    String show_type;
    String image;
    String start_date;
    String end_date;
    String btn_status;
    String btn_type;
    String btn_link;
    String status;
    String created_date;
    String updated_date;

    /**
     * The arguments are positional and twelve of them share the String type, so a swapped pair
     * compiles silently; keep the order of the parameter list.
     */
    public AnnouncementItem(int id, String title, String detail, String show_type, String image, String start_date, String end_date, String btn_status, String btn_type, String btn_link, String status, String created_date, String updated_date) {
        this.id = id;
        this.title = title;
        this.detail = detail;
        this.show_type = show_type;
        this.image = image;
        this.start_date = start_date;
        this.end_date = end_date;
        this.btn_status = btn_status;
        this.btn_type = btn_type;
        this.btn_link = btn_link;
        this.status = status;
        this.created_date = created_date;
        this.updated_date = updated_date;
    }

    public int getId() {
        return id;
    }

    public String getImage() {
        return image;
    }

    public String getShow_type() {
        return show_type;
    }

    public String getBtn_type() {
        return btn_type;
    }

    public String getBtn_link() {
        return btn_link;
    }
}
