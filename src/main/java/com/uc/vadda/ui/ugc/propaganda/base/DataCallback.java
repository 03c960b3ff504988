/*
 * Hands a loaded PropagandaItem to its listener through one method.
 */
package com.uc.vadda.ui.ugc.propaganda.base;

public interface DataCallback {
    void onItemsLoaded(PropagandaItem content);
}
