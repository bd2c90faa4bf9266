/*
 * Carries one package as strings: each text comes as an English field and a _cn twin, plus
 * pack_code, price, ussd, status and two dates. The constructor sets every field and every field
 * has a getter; there is no logic, parsing or language choice here. The fields aren't final, but
 * nothing in this class changes them after construction.
 */
package com.peltebex.touristapp.profile.listitem;

/**
 * A package for sale, with its English and Chinese texts.
 */
public class PackageItem {

    /**
     * id is a String here, unlike the int id of PackageBannerItem, so compare package ids with
     * equals rather than ==.
     */
    String id;
    String title;
    String title_cn;
    String description;
    String description_cn;
    String thumbnail;
    String thumbnail_cn;
    String type;
    String detail;
    String detail_cn;
    String term;
    String term_cn;
    String pack_code;
    /**
     * price is kept as text, so arithmetic or sorting by price needs parsing first and must cope
     * with a value that isn't a number.
     */
    String price;
    String ussd;
    String status;
    String created_date;
    String updated_date;

    /**
     * Takes eighteen String parameters in field order. A swapped pair, say title and title_cn,
     * compiles and then shows the wrong language, so every call site must keep this order.
     */
    public PackageItem(String id, String title, String title_cn, String description, String description_cn, String thumbnail, String thumbnail_cn, String type, String detail, String detail_cn, String term, String term_cn, String pack_code, String price, String ussd, String status, String created_date, String updated_date) {
        this.id = id;
        this.title = title;
        this.title_cn = title_cn;
        this.description = description;
        this.description_cn = description_cn;
        this.thumbnail = thumbnail;
        this.thumbnail_cn = thumbnail_cn;
        this.type = type;
        this.detail = detail;
        this.detail_cn = detail_cn;
        this.term = term;
        this.term_cn = term_cn;
        this.pack_code = pack_code;
        this.price = price;
        this.ussd = ussd;
        this.status = status;
        this.created_date = created_date;
        this.updated_date = updated_date;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getTitle_cn() {
        return title_cn;
    }

    public String getDescription() {
        return description;
    }

    public String getDescription_cn() {
        return description_cn;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getThumbnail_cn() {
        return thumbnail_cn;
    }

    public String getType() {
        return type;
    }

    public String getDetail() {
        return detail;
    }

    public String getDetail_cn() {
        return detail_cn;
    }

    public String getTerm() {
        return term;
    }

    public String getTerm_cn() {
        return term_cn;
    }

    public String getPack_code() {
        return pack_code;
    }

    public String getPrice() {
        return price;
    }

    public String getUssd() {
        return ussd;
    }

    public String getStatus() {
        return status;
    }

    public String getCreated_date() {
        return created_date;
    }

    public String getUpdated_date() {
        return updated_date;
    }
}
