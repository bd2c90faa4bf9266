/*
 * Holds a state name with its amount of places, both as strings, through plain getters and setters
 * that do no checks.
 */
package com.peltebex.touristapp.favorite.listitem;

public class NewFavoriteStateListItem {
    String stateName;
    /**
     * The amount is stored as text, so callers parse or format it themselves.
     */
    String placeAmount;

    public NewFavoriteStateListItem(String stateName, String placeAmount) {
        this.stateName = stateName;
        this.placeAmount = placeAmount;
    }

    public String getStateName() {
        return stateName;
    }

    public void setStateName(String stateName) {
        this.stateName = stateName;
    }

    public String getPlaceAmount() {
        return placeAmount;
    }

    public void setPlaceAmount(String placeAmount) {
        this.placeAmount = placeAmount;
    }
}
