/*
 * Holds one privilege's twelve string values, passed in at construction and read back through
 * getters. No setters exist, so code outside the package cannot change them afterwards. Dates,
 * status and the ussd code are kept as given, without parsing.
 */
package com.peltebex.touristapp.privilege.listitem;

/**
 * A privilege of the privilege tab, as the server lists it.
 */
public class NewPrivilegeListItem {

    String id;
    String title;
    String detail;
    String ussd;
    String pack_code;
    String thumbnail;
    String image;
    String start_date;
    String end_date;
    String status;
    String created_date;
    String updated_date;

    /**
     * Takes twelve positional Strings. Swapping two, such as image and thumbnail, still compiles,
     * so the order must match the parameter list.
     */
    public NewPrivilegeListItem(String id, String title, String detail, String ussd, String pack_code, String thumbnail, String image, String start_date, String end_date, String status, String created_date, String updated_date) {
        this.id = id;
        this.title = title;
        this.detail = detail;
        this.ussd = ussd;
        this.pack_code = pack_code;
        this.thumbnail = thumbnail;
        this.image = image;
        this.start_date = start_date;
        this.end_date = end_date;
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

    public String getDetail() {
        return detail;
    }

    public String getUssd() {
        return ussd;
    }

    public String getPack_code() {
        return pack_code;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getImage() {
        return image;
    }

    public String getStart_date() {
        return start_date;
    }

    public String getEnd_date() {
        return end_date;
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
