package com.uc.vadda.ui.ugc.im.ui.chat;

/**
 * Callbacks from the chat input bar, implemented by ChatPresenter.
 */
public interface InputListener {

    public void onSend(String text);

    public void onKeyboardChanged(boolean visible, int height);

    public void onEmojiOpen();

    public void onEmojiToggle();

    public void onMore();
}
