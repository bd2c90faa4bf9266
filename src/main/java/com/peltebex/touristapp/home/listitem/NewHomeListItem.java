package com.peltebex.touristapp.home.listitem;

/**
 * An interest row of the home tab: its title and the category key the top places are searched by.
 */
public class NewHomeListItem {

    String id;
    String title;
    String subTitle;
    String category;

    public NewHomeListItem(String id, String title, String subTitle, String category) {
        this.id = id;
        this.title = title;
        this.subTitle = subTitle;
        this.category = category;
    }

    public String getTitle() {
        return title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public String getCategory() {
        return category;
    }
}
