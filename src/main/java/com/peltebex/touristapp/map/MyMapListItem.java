/*
 * A mutable data holder for one map list entry. It has nine String fields, each set through the
 * full constructor or its own setter and returned unchanged by its getter, with no validation or
 * conversion.
 */
package com.peltebex.touristapp.map;

public class MyMapListItem {
    String thumnailImage;
    String cityName;
    String thumnaiSubTitle;
    String stateID;
    String offlineLink;
    String mapName;
    String imageTop;
    /**
     * Coordinates are kept as strings, and nothing here parses or range-checks them.
     */
    String lat;
    String lon;

    /**
     * Leaves every field null until the setters are called.
     */
    public MyMapListItem() {
    }

    /**
     * All nine parameters are Strings, so passing them in the wrong order still compiles and
     * silently stores values in the wrong fields.
     */
    public MyMapListItem(String thumnailImage, String cityName, String thumnaiSubTitle, String stateID, String offlineLink,
                         String mapName, String imageTop, String lat, String lon) {
        this.thumnailImage = thumnailImage;
        this.cityName = cityName;
        this.thumnaiSubTitle = thumnaiSubTitle;
        this.stateID = stateID;
        this.offlineLink = offlineLink;
        this.mapName = mapName;
        this.imageTop = imageTop;
        this.lat = lat;
        this.lon = lon;
    }

    public String getThumnailImage() {
        return thumnailImage;
    }

    public void setThumnailImage(String thumnailImage) {
        this.thumnailImage = thumnailImage;
    }

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public String getThumnaiSubTitle() {
        return thumnaiSubTitle;
    }

    public void setThumnaiSubTitle(String thumnaiSubTitle) {
        this.thumnaiSubTitle = thumnaiSubTitle;
    }

    public String getStateID() {
        return stateID;
    }

    public void setStateID(String stateID) {
        this.stateID = stateID;
    }

    public String getOfflineLink() {
        return offlineLink;
    }

    public void setOfflineLink(String offlineLink) {
        this.offlineLink = offlineLink;
    }

    public String getMapName() {
        return mapName;
    }

    public void setMapName(String mapName) {
        this.mapName = mapName;
    }

    public String getImageTop() {
        return imageTop;
    }

    public void setImageTop(String imageTop) {
        this.imageTop = imageTop;
    }

    public String getLat() {
        return lat;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public String getLon() {
        return lon;
    }

    public void setLon(String lon) {
        this.lon = lon;
    }
}
