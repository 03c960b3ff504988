/*
 * Holds a section's type code and title with a list of items that addItems extends, skipping a
 * null list.
 */
package com.uc.vadda.ui.ugc.propaganda.base;

import java.util.ArrayList;
import java.util.List;

public class SectionData {
    public int type;
    public String title;
    public List<PropagandaItem> items = new ArrayList<>();

    public void addItems(List<PropagandaItem> items) {
        if (items != null) {
            this.items.addAll(items);
        }
    }
}
