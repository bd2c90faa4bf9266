/*
 * Holds a package's code, name and expiry date as strings and turns them into a JSONObject whose
 * keys match the field names.
 */
package com.peltebex.touristapp.profile.listitem;

import org.json.JSONException;
import org.json.JSONObject;

public class PackageListItem {

    /**
     * Defaults of "" mean an instance built with the no-arg constructor serializes each key as an
     * empty string instead of leaving it out.
     */
    String package_code = "";
    String package_name = "";
    String expiry_date = "";

    public PackageListItem(){

    }

    public PackageListItem(String package_code, String package_name, String expiry_date){

        this.package_code = package_code;
        this.package_name = package_name;
        this.expiry_date = expiry_date;

    }

    public String getPackage_code() {
        return package_code;
    }

    public void setPackage_code(String package_code) {
        this.package_code = package_code;
    }

    public String getPackage_name() {
        return package_name;
    }

    public void setPackage_name(String package_name) {
        this.package_name = package_name;
    }

    public String getExpiry_date() {
        return expiry_date;
    }

    public void setExpiry_date(String expiry_date) {
        this.expiry_date = expiry_date;
    }

    /**
     * If put throws, the exception is printed and the partly filled object is still returned. A
     * field set to null through its setter drops that key, because put with a null value removes
     * the mapping.
     */
    public JSONObject toJSONObject(){

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("package_code", package_code);
            jsonObject.put("package_name", package_name);
            jsonObject.put("expiry_date", expiry_date);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;

    }

}
