/*
 * Holds a shop's id, title, image URLs, privilege title, address and numeric coordinates, plus
 * selection and favourite flags that start false. Coordinates are doubles here, unlike the string
 * coordinates of the place items. Coordinates and flags are the only fields with setters.
 */
package com.peltebex.touristapp.privilege.listitem;

/**
 * A privilege shop with its place, as the map pins and the legacy lists show it.
 */
public class PrivilegeListItem {

    String id;
    String title;
    String thumbnailURL;
    /**
     * imgURL has no getter and is set only by the eight-argument constructor.
     */
    String imgURL;
    String privilegeTitle;
    double lat;
    double lon;
    String address;
    boolean isChecked;
    boolean isFavorite;

    public PrivilegeListItem(String id, String title, String thumbnailURL, String imgURL, String privilegeTitle, double lat, double lon, String address) {
        this.id = id;
        this.title = title;
        this.thumbnailURL = thumbnailURL;
        this.imgURL = imgURL;
        this.privilegeTitle = privilegeTitle;
        this.lat = lat;
        this.lon = lon;
        this.address = address;
    }

    /**
     * The seven-argument form has no imgURL, which stays null.
     */
    public PrivilegeListItem(String id, String title, String thumbnailURL, String privilegeTitle, double lat, double lon, String address) {
        this.id = id;
        this.title = title;
        this.thumbnailURL = thumbnailURL;
        this.privilegeTitle = privilegeTitle;
        this.lat = lat;
        this.lon = lon;
        this.address = address;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getThumbnailURL() {
        return thumbnailURL;
    }

    public String getPrivilegeTitle() {
        return privilegeTitle;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public String getAddress() {
        return address;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public void setIsChecked(boolean isChecked) {
        this.isChecked = isChecked;
    }

    public void setIsFavorite(boolean isFavorite) {
        this.isFavorite = isFavorite;
    }
}
