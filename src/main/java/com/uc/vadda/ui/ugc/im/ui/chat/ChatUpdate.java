/*
 * Carries one change from ChatModel to ChatView: type picks one of the constants below, messages
 * holds the rows and position indexes the list.
 */
package com.uc.vadda.ui.ugc.im.ui.chat;

import com.uc.vadda.ui.ugc.im.entity.ChatMessage;

import java.util.List;

public class ChatUpdate {
    public static final int RECEIVED = 0;
    public static final int HISTORY = 1;
    public static final int UPDATE = 2;
    public static final int REMOVE = 3;
    public static final int CLEAR = 4;

    public int type;
    public List<ChatMessage> messages;
    public int position;
}
