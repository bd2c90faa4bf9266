/*
 * Holds one slider banner as fields that only the constructor sets. Public getters cover id, type,
 * page_type, thumbnail and link_url; the remaining values are package-private fields with no
 * getter.
 */
package com.peltebex.touristapp.profile.listitem;

/**
 * A banner of the home and package sliders: an image with a browser link or an in-app page.
 */
public class PackageBannerItem {

    int id;
    String title;
    String type;
    String page_type;
    String thumbnail;
    String link_url;
    /**
     * Weight and the four dates stay raw strings; nothing here parses, compares or checks them, so
     * any ordering or date filtering must happen in the caller.
     */
    String weight;
    String start_date;
    String end_date;
    String status;
    String created_date;
    String updated_date;

    /**
     * Arguments are positional and all but id are Strings, so swapping two of them compiles
     * silently; keep call sites in field order.
     */
    public PackageBannerItem(int id, String title, String type, String page_type, String thumbnail, String link_url, String weight, String start_date, String end_date, String status, String created_date, String updated_date) {
        this.id = id;
        this.title = title;
        this.type = type;
        this.page_type = page_type;
        this.thumbnail = thumbnail;
        this.link_url = link_url;
        this.weight = weight;
        this.start_date = start_date;
        this.end_date = end_date;
        this.status = status;
        this.created_date = created_date;
        this.updated_date = updated_date;
    }

    public int getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getPage_type() {
        return page_type;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getLink_url() {
        return link_url;
    }
}
