/*
 * Holds a place's id, name, image, description, address and coordinates as strings, plus two
 * selection flags that start false. Two constructors cover a short form and a full form; the
 * no-argument one leaves every string null for filling through setters. desc can only be set
 * through a constructor and has no getter.
 */
package com.peltebex.touristapp.map;

/**
 * A place row of the legacy map and favourite lists.
 */
public class PlaceListItem {

    String id;
    String name;
    String img;
    String desc;
    String address;
    String lat;
    String lon;
    boolean isChecked;
    boolean isFavorite;

    public PlaceListItem() {
    }

    /**
     * In the short form, address, lat and lon stay null. Note that img comes before desc here.
     */
    public PlaceListItem(String id, String name, String img, String desc) {
        this.id = id;
        this.name = name;
        this.img = img;
        this.desc = desc;
    }

    /**
     * The full form takes desc before img, the reverse of the short constructor. Both are Strings,
     * so mixing them up compiles silently.
     */
    public PlaceListItem(String id, String name, String desc, String img, String address, String lat, String lon) {
        this.id = id;
        this.name = name;
        this.desc = desc;
        this.img = img;
        this.address = address;
        this.lat = lat;
        this.lon = lon;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImg() {
        return img;
    }

    public String getAddress() {
        return address;
    }

    public String getLat() {
        return lat;
    }

    public String getLon() {
        return lon;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public void setLon(String lon) {
        this.lon = lon;
    }

    public void setIsChecked(boolean isChecked) {
        this.isChecked = isChecked;
    }

    public void setIsFavorite(boolean isFavorite) {
        this.isFavorite = isFavorite;
    }
}
