package com.peltebex.touristapp.favorite;

/**
 * A city of the legacy favourites list with its number of saved places.
 */
public class PlaceFavlistitem {

    String cityName;
    String count;

    public PlaceFavlistitem(String cityName, String count) {
        this.cityName = cityName;
        this.count = count;
    }

    public String getCityName() {
        return cityName;
    }

    public String getCount() {
        return count;
    }
}
