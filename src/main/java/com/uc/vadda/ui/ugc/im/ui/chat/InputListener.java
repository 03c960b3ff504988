package com.uc.vadda.ui.ugc.im.ui.chat;

/**
 * Callbacks from the chat view's input bar, keyboard and message list, implemented by
 * ChatPresenter.
 */
public interface InputListener {

    public void onSend(String text);

    public void onKeyboardChanged(boolean visible, int height);

    public void onLoadMore();

    public void onEmojiToggle();

    public void onMore();
}
