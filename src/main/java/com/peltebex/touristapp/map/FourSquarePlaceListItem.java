/*
 * Holds one venue as nineteen string fields. They are filled either through the full constructor
 * or through setters after the empty constructor, which is how the venue parser in
 * PackageDetailSevenEleven builds its items. toJSONObject writes every field under its own name
 * into a new flat object. No field is checked or converted: coordinates stay text, and
 * formattedAddress is whatever the caller composed.
 */
package com.peltebex.touristapp.map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Foursquare venue as the lists, the detail screen and the favourites keep it. Fields start as
 * empty strings, so unset values compare with "" and serialise as empty values; phone and url
 * start as "-", the mark their readers take for a missing one.
 */
public class FourSquarePlaceListItem {

    String id = "";
    String name = "";
    String address = "";
    String crossStreet = "";
    /**
     * Coordinates are kept as the text read from JSON, so a caller that needs numbers must parse
     * them. An unset value is "", which Double.parseDouble rejects.
     */
    String lat = "";
    String lng = "";
    String city = "";
    String state = "";
    String postalCode = "";
    String phone = "-";
    String url = "-";
    String rating = "";
    /**
     * These are separate from the category icon's prefix and suffix, which the parser joins into
     * categoryIcon instead of storing here.
     */
    String prefix = "";
    String suffix = "";
    String officeHours = "";
    String category = "";
    /**
     * Holds a ready icon URL, as the parser builds it from prefix + "120" + suffix, not the
     * separate parts.
     */
    String categoryIcon = "";
    /**
     * Stored, not derived. Changing address or city later does not update it, so set it again
     * after such a change.
     */
    String formattedAddress = "";
    String imageUrl = "";

    /**
     * Leaves every field at its default, for parsers that set only the keys a response has.
     */
    public FourSquarePlaceListItem() {
    }

    /**
     * Takes nineteen positional Strings. Two swapped arguments still compile and go unnoticed, so
     * keep the order of the parameter list. A null argument overrides the "" or "-" default of its
     * field.
     */
    public FourSquarePlaceListItem(String placeID, String name, String address, String crossStreet, String lat, String lng, String city, String state, String postalCode, String phone, String url, String rating, String prefix, String suffix, String officeHours, String category, String categoryIcon, String formattedAddress, String imageUrl) {
        this.id = placeID;
        this.name = name;
        this.address = address;
        this.crossStreet = crossStreet;
        this.lat = lat;
        this.lng = lng;
        this.city = city;
        this.state = state;
        this.postalCode = postalCode;
        this.phone = phone;
        this.url = url;
        this.rating = rating;
        this.prefix = prefix;
        this.suffix = suffix;
        this.officeHours = officeHours;
        this.category = category;
        this.categoryIcon = categoryIcon;
        this.formattedAddress = formattedAddress;
        this.imageUrl = imageUrl;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getCrossStreet() {
        return crossStreet;
    }

    public String getLat() {
        return lat;
    }

    public String getLng() {
        return lng;
    }

    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getPhone() {
        return phone;
    }

    public String getUrl() {
        return url;
    }

    public String getRating() {
        return rating;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getSuffix() {
        return suffix;
    }

    public String getOfficeHours() {
        return officeHours;
    }

    public String getCategory() {
        return category;
    }

    public String getCategoryIcon() {
        return categoryIcon;
    }

    public String getFormattedAddress() {
        return formattedAddress;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setCrossStreet(String crossStreet) {
        this.crossStreet = crossStreet;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public void setLng(String lng) {
        this.lng = lng;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    /**
     * Passing "" replaces the "-" default with an empty value, not with the missing mark.
     */
    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public void setOfficeHours(String officeHours) {
        this.officeHours = officeHours;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setCategoryIcon(String categoryIcon) {
        this.categoryIcon = categoryIcon;
    }

    public void setFormattedAddress(String formattedAddress) {
        this.formattedAddress = formattedAddress;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    /** Keys match the field names; a null field leaves its key out. */
    public JSONObject toJSONObject() {
        JSONObject jsonObject = new JSONObject();
        // put declares JSONException. With these fixed non-null keys and String values it has
        // nothing to reject; if it did throw, the object would still be returned with the keys put
        // so far.
        try {
            jsonObject.put("id", id);
            jsonObject.put("name", name);
            jsonObject.put("address", address);
            jsonObject.put("crossStreet", crossStreet);
            jsonObject.put("lat", lat);
            jsonObject.put("lng", lng);
            jsonObject.put("city", city);
            jsonObject.put("state", state);
            jsonObject.put("postalCode", postalCode);
            jsonObject.put("phone", phone);
            jsonObject.put("url", url);
            jsonObject.put("rating", rating);
            jsonObject.put("prefix", prefix);
            jsonObject.put("suffix", suffix);
            jsonObject.put("officeHours", officeHours);
            jsonObject.put("category", category);
            jsonObject.put("categoryIcon", categoryIcon);
            jsonObject.put("formattedAddress", formattedAddress);
            jsonObject.put("imageUrl", imageUrl);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
}
