/*
 * Holds two lists that start empty, one of highlight items and one of privilege list items. The
 * getters return the fields themselves, so callers fill the lists in place.
 */
package com.peltebex.touristapp.privilege;

import com.peltebex.touristapp.privilege.listitem.HighLightItem;
import com.peltebex.touristapp.privilege.listitem.PrivilegeListItem;

import java.util.ArrayList;
import java.util.List;

public class PrivilegeData {

    List<HighLightItem> highLightItems = new ArrayList<>();
    List<PrivilegeListItem> privilegeListItems = new ArrayList<>();

    public List<HighLightItem> getHighLightItems() {
        return highLightItems;
    }


    public List<PrivilegeListItem> getPrivilegeListItems() {
        return privilegeListItems;
    }

}
