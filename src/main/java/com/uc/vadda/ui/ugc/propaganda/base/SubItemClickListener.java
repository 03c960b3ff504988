/*
 * Reports a sub-item click identified by a tag, position and index.
 */
package com.uc.vadda.ui.ugc.propaganda.base;

public interface SubItemClickListener {
    void onSubItemClick(String tag, int position, int index);
}
