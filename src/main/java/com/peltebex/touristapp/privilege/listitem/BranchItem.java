/*
 * Holds one branch's identifiers, title and coordinates, plus a cached distance in kilometres from
 * a given position. The full constructor computes the distance once, and so does an explicit
 * setDistance call. The lat and lon setters do not recompute it, so callers must call setDistance
 * again after changing them.
 */
package com.peltebex.touristapp.privilege.listitem;

import android.location.Location;

import com.peltebex.touristapp.MainActivity;

public class BranchItem {
    String id, masterID, title;
    double lat,lon;
    float distance;

    public BranchItem(){

    }

    public BranchItem(String id, String masterid, String title, double lat, double lon, double curLat, double curLon) {
        this.id = id;
        this.title = title;
        this.lat = lat;
        this.lon = lon;
        this.masterID = masterid;

        setDistance(curLat, curLon);
    }

    /**
     * Besides 99999 for a missing coordinate, this stores -1 when MainActivity.serviceState is
     * false, so readers must check both sentinels before showing a distance.
     */
    public void setDistance(double curLat, double curLon){
        // A missing coordinate (-1) sorts the branch last
        if(lat == -1 || lon == -1)
            this.distance = 99999;
        else {
            if (MainActivity.serviceState) {
                float[] results = new float[1];
                Location.distanceBetween(curLat, curLon, lat, lon, results);
                // distanceBetween writes metres into results[0], so dividing by 1000 stores
                // kilometres.
                this.distance = results[0] / 1000;
            } else
                this.distance = -1;
        }
    }

    public double getDistance(){
        // Rounds to two decimals: 1.23456 becomes Math.round(123.456) = 123, then 123 / 100 =
        // 1.23. The sentinels come back as 99999.0 and -1.0.
        return (double)Math.round(distance * 100) / 100;
    }

    public String getId() {
        return id;
    }

    public String getMasterID() {
        return masterID;
    }

    public void setMasterID(String masterID) {
        this.masterID = masterID;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }
}
