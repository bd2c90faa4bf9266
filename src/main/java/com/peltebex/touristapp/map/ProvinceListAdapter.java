/*
 * Shows one name per row and implements SectionIndexer, so a fast-scroll list can jump by first
 * letter. Sections are computed once in the constructor by walking the names in order, so later
 * edits to the list do not change them. The row count comes from the ArrayAdapter's own items
 * while the text comes from names by position, so the two must have the same length.
 */
package com.peltebex.touristapp.map;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.peltebex.touristapp.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the A to Z province list. The sections are the first letters of the names, which come
 * in the same order as the items.
 */
public class ProvinceListAdapter extends ArrayAdapter<MyMapListItem> implements SectionIndexer {
    private final List<String> names;
    private final List<String> sections = new ArrayList<>();
    private final List<Integer> sectionStarts = new ArrayList<>();

    public ProvinceListAdapter(Context context, List<String> names) {
        super(context, R.layout.simple_list_item_1, android.R.id.text1);
        this.names = names;
        for (int i = 0; i < names.size(); i++) {
            // An empty name falls under "#"; any other name uses its upper-cased first character.
            String letter = names.get(i).isEmpty() ? "#" : names.get(i).substring(0, 1).toUpperCase();
            // Only a change from the previous letter opens a section. Names Ang, ayo, Bkk and ""
            // give sections A, B and # starting at 0, 2 and 3. A letter that returns after a
            // different one starts a second section.
            if (sections.isEmpty() || !sections.get(sections.size() - 1).equals(letter)) {
                sections.add(letter);
                sectionStarts.add(i);
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        ((TextView) row.findViewById(android.R.id.text1)).setText(names.get(position));
        return row;
    }

    @Override
    public Object[] getSections() {
        return sections.toArray();
    }

    @Override
    public int getPositionForSection(int section) {
        // Clamps the index to the known sections. With three sections, -1 maps to position 0 and 9
        // maps to the third start. At least one name is needed, because with none get(0) is out of
        // range.
        return sectionStarts.get(Math.max(0, Math.min(section, sectionStarts.size() - 1)));
    }

    @Override
    public int getSectionForPosition(int position) {
        // Scans for the last section starting at or before position: with starts 0, 2 and 3,
        // position 2 gives section 1.
        int section = 0;
        while (section + 1 < sectionStarts.size() && sectionStarts.get(section + 1) <= position) section++;
        return section;
    }
}
