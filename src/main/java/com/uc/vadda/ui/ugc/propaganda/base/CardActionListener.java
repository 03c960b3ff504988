/*
 * Receives card events: items shown or clicked, join and share actions, plus inherited sub-item
 * clicks.
 */
package com.uc.vadda.ui.ugc.propaganda.base;

public interface CardActionListener extends SubItemClickListener {
    void onItemShown(PropagandaItem item, int position);
    void onItemClick(String tabId, int position);

    void onJoinClick();
    void onShareClick();
    void onJoinShown();
}
