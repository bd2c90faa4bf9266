/*
 * Plain value holder for one shop record: an id, name and type, parallel _th and _en address
 * blocks, coordinates, free-form info and a distance, all kept as Strings. It does no parsing or
 * validation, and each setter simply assigns its argument.
 */
package com.peltebex.touristapp.profile.listitem;

public class TrueShopCoffeeItem {

    /**
     * Fields are package-private, so classes in this package can read or write them directly
     * without the accessors.
     */
    String record_type_code;
    String shop_id;
    String shop_name;
    String shop_type;
    /**
     * The _th block runs from place through landmark; the _en block below repeats the same order,
     * which the constructor's parameter order follows.
     */
    String shop_place_th;
    String shop_addr_no_th;
    String shop_room_no_th;
    String shop_floor_th;
    String shop_moo_th;
    String shop_sub_alley_th;
    String shop_alley_th;
    String shop_road_th;
    String shop_sub_district_th;
    String shop_district_th;
    String shop_province_th;
    String shop_zip_th;
    String landmark_th;
    /**
     * The _en address fields mirror the _th ones one for one, so code that picks a language can
     * swap suffixes field by field.
     */
    String shop_place_en;
    String shop_addr_no_en;
    String shop_room_no_en;
    String shop_floor_en;
    String shop_moo_en;
    String shop_sub_alley_en;
    String shop_alley_en;
    String shop_road_en;
    String shop_sub_district_en;
    String shop_district_en;
    String shop_province_en;
    String shop_zip_en;
    String landmark_en;
    /**
     * Latitude and longitude are stored as text; any conversion to numbers, and handling of text
     * that is not a number, is left to the caller.
     */
    String latitude;
    String longitude;
    String info;
    /**
     * Distance is also a String, so sorting by it compares text unless the caller parses it first.
     */
    String distance;

    /**
     * With no field initializers, an instance made here has every field null until a setter runs,
     * unlike PackageListItem's "" defaults.
     */
    public TrueShopCoffeeItem(){

    }

    /**
     * Every parameter is a String and they are matched by position, so two swapped arguments still
     * compile and quietly store values in the wrong fields. The order must follow the field
     * declarations: the shop id, name and type come first, then the _th block, the _en block, the
     * coordinates, info and distance.
     */
    public TrueShopCoffeeItem(String record_type_code,
                              String shop_id,
                              String shop_name,
                              String shop_type,
                              String shop_place_th,
                              String shop_addr_no_th,
                              String shop_room_no_th,
                              String shop_floor_th,
                              String shop_moo_th,
                              String shop_sub_alley_th,
                              String shop_alley_th,
                              String shop_road_th,
                              String shop_sub_district_th,
                              String shop_district_th,
                              String shop_province_th,
                              String shop_zip_th,
                              String landmark_th,
                              String shop_place_en,
                              String shop_addr_no_en,
                              String shop_room_no_en,
                              String shop_floor_en,
                              String shop_moo_en,
                              String shop_sub_alley_en,
                              String shop_alley_en,
                              String shop_road_en,
                              String shop_sub_district_en,
                              String shop_district_en,
                              String shop_province_en,
                              String shop_zip_en,
                              String landmark_en,
                              String latitude,
                              String longitude,
                              String info,
                              String distance
    ){

        // Each parameter is assigned to the field of the same name, with no trimming or null
        // checks.
        this.record_type_code = record_type_code;
        this.shop_id = shop_id;
        this.shop_name = shop_name;
        this.shop_type = shop_type;
        this.shop_place_th = shop_place_th;
        this.shop_addr_no_th = shop_addr_no_th;
        this.shop_room_no_th = shop_room_no_th;
        this.shop_floor_th = shop_floor_th;
        this.shop_moo_th = shop_moo_th;
        this.shop_sub_alley_th = shop_sub_alley_th;
        this.shop_alley_th = shop_alley_th;
        this.shop_road_th = shop_road_th;
        this.shop_sub_district_th = shop_sub_district_th;
        this.shop_district_th = shop_district_th;
        this.shop_province_th = shop_province_th;
        this.shop_zip_th = shop_zip_th;
        this.landmark_th = landmark_th;
        this.shop_place_en = shop_place_en;
        this.shop_addr_no_en = shop_addr_no_en;
        this.shop_room_no_en = shop_room_no_en;
        this.shop_floor_en = shop_floor_en;
        this.shop_moo_en = shop_moo_en;
        this.shop_sub_alley_en = shop_sub_alley_en;
        this.shop_alley_en = shop_alley_en;
        this.shop_road_en = shop_road_en;
        this.shop_sub_district_en = shop_sub_district_en;
        this.shop_district_en = shop_district_en;
        this.shop_province_en = shop_province_en;
        this.shop_zip_en = shop_zip_en;
        this.landmark_en = landmark_en;
        this.latitude = latitude;
        this.longitude = longitude;
        this.info = info;
        this.distance = distance;

    }

    /**
     * The accessors below come in get/set pairs in field declaration order and hold no logic, so a
     * getter returns exactly what was last set or passed in.
     */
    public String getRecord_type_code() {
        return record_type_code;
    }

    public void setRecord_type_code(String record_type_code) {
        this.record_type_code = record_type_code;
    }

    public String getShop_id() {
        return shop_id;
    }

    public void setShop_id(String shop_id) {
        this.shop_id = shop_id;
    }

    public String getShop_name() {
        return shop_name;
    }

    public void setShop_name(String shop_name) {
        this.shop_name = shop_name;
    }

    public String getShop_type() {
        return shop_type;
    }

    public void setShop_type(String shop_type) {
        this.shop_type = shop_type;
    }

    /**
     * Getters for the _th fields may return null for an object built with the no-arg constructor
     * whose setter was never called.
     */
    public String getShop_place_th() {
        return shop_place_th;
    }

    public void setShop_place_th(String shop_place_th) {
        this.shop_place_th = shop_place_th;
    }

    public String getShop_addr_no_th() {
        return shop_addr_no_th;
    }

    public void setShop_addr_no_th(String shop_addr_no_th) {
        this.shop_addr_no_th = shop_addr_no_th;
    }

    public String getShop_room_no_th() {
        return shop_room_no_th;
    }

    public void setShop_room_no_th(String shop_room_no_th) {
        this.shop_room_no_th = shop_room_no_th;
    }

    public String getShop_floor_th() {
        return shop_floor_th;
    }

    public void setShop_floor_th(String shop_floor_th) {
        this.shop_floor_th = shop_floor_th;
    }

    public String getShop_moo_th() {
        return shop_moo_th;
    }

    public void setShop_moo_th(String shop_moo_th) {
        this.shop_moo_th = shop_moo_th;
    }

    public String getShop_sub_alley_th() {
        return shop_sub_alley_th;
    }

    public void setShop_sub_alley_th(String shop_sub_alley_th) {
        this.shop_sub_alley_th = shop_sub_alley_th;
    }

    public String getShop_alley_th() {
        return shop_alley_th;
    }

    public void setShop_alley_th(String shop_alley_th) {
        this.shop_alley_th = shop_alley_th;
    }

    public String getShop_road_th() {
        return shop_road_th;
    }

    public void setShop_road_th(String shop_road_th) {
        this.shop_road_th = shop_road_th;
    }

    public String getShop_sub_district_th() {
        return shop_sub_district_th;
    }

    public void setShop_sub_district_th(String shop_sub_district_th) {
        this.shop_sub_district_th = shop_sub_district_th;
    }

    public String getShop_district_th() {
        return shop_district_th;
    }

    public void setShop_district_th(String shop_district_th) {
        this.shop_district_th = shop_district_th;
    }

    public String getShop_province_th() {
        return shop_province_th;
    }

    public void setShop_province_th(String shop_province_th) {
        this.shop_province_th = shop_province_th;
    }

    public String getShop_zip_th() {
        return shop_zip_th;
    }

    public void setShop_zip_th(String shop_zip_th) {
        this.shop_zip_th = shop_zip_th;
    }

    public String getLandmark_th() {
        return landmark_th;
    }

    public void setLandmark_th(String landmark_th) {
        this.landmark_th = landmark_th;
    }

    /**
     * The _en accessors mirror the _th ones and are independent of them; setting one language
     * never fills in the other.
     */
    public String getShop_place_en() {
        return shop_place_en;
    }

    public void setShop_place_en(String shop_place_en) {
        this.shop_place_en = shop_place_en;
    }

    public String getShop_addr_no_en() {
        return shop_addr_no_en;
    }

    public void setShop_addr_no_en(String shop_addr_no_en) {
        this.shop_addr_no_en = shop_addr_no_en;
    }

    public String getShop_room_no_en() {
        return shop_room_no_en;
    }

    public void setShop_room_no_en(String shop_room_no_en) {
        this.shop_room_no_en = shop_room_no_en;
    }

    public String getShop_floor_en() {
        return shop_floor_en;
    }

    public void setShop_floor_en(String shop_floor_en) {
        this.shop_floor_en = shop_floor_en;
    }

    public String getShop_moo_en() {
        return shop_moo_en;
    }

    public void setShop_moo_en(String shop_moo_en) {
        this.shop_moo_en = shop_moo_en;
    }

    public String getShop_sub_alley_en() {
        return shop_sub_alley_en;
    }

    public void setShop_sub_alley_en(String shop_sub_alley_en) {
        this.shop_sub_alley_en = shop_sub_alley_en;
    }

    public String getShop_alley_en() {
        return shop_alley_en;
    }

    public void setShop_alley_en(String shop_alley_en) {
        this.shop_alley_en = shop_alley_en;
    }

    public String getShop_road_en() {
        return shop_road_en;
    }

    public void setShop_road_en(String shop_road_en) {
        this.shop_road_en = shop_road_en;
    }

    public String getShop_sub_district_en() {
        return shop_sub_district_en;
    }

    public void setShop_sub_district_en(String shop_sub_district_en) {
        this.shop_sub_district_en = shop_sub_district_en;
    }

    public String getShop_district_en() {
        return shop_district_en;
    }

    public void setShop_district_en(String shop_district_en) {
        this.shop_district_en = shop_district_en;
    }

    public String getShop_province_en() {
        return shop_province_en;
    }

    public void setShop_province_en(String shop_province_en) {
        this.shop_province_en = shop_province_en;
    }

    public String getShop_zip_en() {
        return shop_zip_en;
    }

    public void setShop_zip_en(String shop_zip_en) {
        this.shop_zip_en = shop_zip_en;
    }

    public String getLandmark_en() {
        return landmark_en;
    }

    public void setLandmark_en(String landmark_en) {
        this.landmark_en = landmark_en;
    }

    /**
     * Coordinates are returned as stored text, so callers that need numbers must parse them each
     * time.
     */
    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    /**
     * Distance is returned as stored text; it is not recomputed from latitude and longitude when
     * those change.
     */
    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }
}
