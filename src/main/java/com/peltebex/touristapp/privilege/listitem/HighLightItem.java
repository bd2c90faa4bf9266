/*
 * Holds four strings: id, title, image URL and privilege title. They are set one by one after the
 * empty constructor, and any that is not set stays null.
 */
package com.peltebex.touristapp.privilege.listitem;

/**
 * A highlighted privilege of the legacy privilege slider.
 */
public class HighLightItem {

    String id;
    String title;
    String imgURL;
    String privilegeTitle;

    /**
     * Takes no values; callers fill the item through the setters.
     */
    public HighLightItem() {
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getImgURL() {
        return imgURL;
    }

    public String getPrivilegeTitle() {
        return privilegeTitle;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setImgURL(String imgURL) {
        this.imgURL = imgURL;
    }

    public void setPrivilegeTitle(String privilegeTitle) {
        this.privilegeTitle = privilegeTitle;
    }
}
