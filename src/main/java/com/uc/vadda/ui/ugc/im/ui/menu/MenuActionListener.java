package com.uc.vadda.ui.ugc.im.ui.menu;

/**
 * One callback per menu action; onCancel answers action code 0.
 */
public interface MenuActionListener<T> {
    void onCopy(int position, T detail);

    void onReply(int position, T detail);

    void onResend(int position, T detail);

    void onDelete(int position, T detail);

    void onCancel();
}
