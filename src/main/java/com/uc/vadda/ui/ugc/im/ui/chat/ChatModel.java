/*
 * Keeps the in-memory message list for one chat partner, identified by targetId, and turns each
 * message-manager callback into a ChatUpdate published on a LiveData that views subscribe to
 * through observe(). Construction registers a listener filtered to that partner and opens the
 * conversation; loadMoreMessages asks the manager to load messages for it, and release refreshes,
 * closes and unregisters. Positions in published updates index this model's list, so an observer's
 * list must mirror its inserts and removals. Sends pass a throttle that can refuse a message with
 * a toast instead of handing it to the manager.
 */
package com.uc.vadda.ui.ugc.im.ui.chat;

import android.app.Activity;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.Observer;
import android.widget.Toast;

import com.uc.vadda.R;
import com.uc.vadda.common.Analytics;
import com.uc.vadda.ui.ugc.im.entity.ChatMessage;
import com.uc.vadda.ui.ugc.im.entity.Conversation;
import com.uc.vadda.ui.ugc.im.service.ImMessageCallback;
import com.uc.vadda.ui.ugc.im.service.ImMessageManager;
import com.uc.vadda.ui.ugc.im.service.Predicate;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ChatModel implements ImMessageCallback {
    private MutableLiveData<ChatUpdate> messageLiveData;
    /**
     * History batches are prepended and live messages appended; as a LinkedList both ends are
     * cheap, but get(i) walks the list.
     */
    private List<ChatMessage> messages;
    private Activity activity;

    private String targetId = "";
    private boolean isActive = false;
    private boolean pendingLoad = false;

    ChatModel(Activity activity, String targetId) {
        this.activity = activity;
        this.targetId = targetId;
        messageLiveData = new MutableLiveData<ChatUpdate>() {
            @Override
            protected void onActive() {
                super.onActive();
                // isActive follows the onActive() and onInactive() overrides, and it gates
                // RECEIVED updates and send throttling.
                isActive = true;
            }

            @Override
            protected void onInactive() {
                super.onInactive();
                isActive = false;
            }
        };
        messages = new LinkedList<>();
        // Only messages sent to or from targetId pass this filter, and null messages are rejected.
        ImMessageManager.getInstance().registerMessageListener(this, new Predicate<ChatMessage>() {
            @Override
            public boolean matches(ChatMessage message) {
                return message != null && (ChatModel.this.targetId.equals(message.getReceiver()) || ChatModel.this.targetId.equals(message.getSender()));
            }
        });

        joinChat();
    }

    private void joinChat() {
        ImMessageManager.getInstance().openConversation(targetId);
    }

    public ChatMessage getMessage(int position) {
        return messages.get(position);
    }

    public int getMessageCount() {
        return messages.size();
    }

    public void observe(android.arch.lifecycle.LifecycleOwner e, Observer<ChatUpdate> o) {
        messageLiveData.observe(e, o);
    }

    public void loadMoreMessages() {
        ImMessageManager.getInstance().loadMessages(targetId);
    }

    @Override
    public void onMessagesReceived(List<ChatMessage> messageList) {
        // Messages are stored only when the manager knows a conversation for their sender, yet the
        // RECEIVED update carries the whole incoming list, so the stored and published sets can
        // differ. While inactive, messages are still stored but nothing is published.
        if (messageList == null || messageList.size() <= 0) {
            return;
        }

        for (ChatMessage m : messageList) {
            Conversation user = ImMessageManager.getInstance().getConversation(m.getSender());
            if (user != null) {
                messages.add(m);
            }
        }

        if (isActive) {
            ChatUpdate chatUpdate = new ChatUpdate();
            chatUpdate.type = ChatUpdate.RECEIVED;
            chatUpdate.messages = messageList;
            messageLiveData.setValue(chatUpdate);
        }
    }

    @Override
    public void onHistoryLoaded(List<ChatMessage> messageList) {
        if (messageList == null || messageList.size() <= 0) {
            return;
        }

        // History pages go to the front of the list and are always published.
        messages.addAll(0, messageList);
        ChatUpdate chatUpdate = new ChatUpdate();
        chatUpdate.type = ChatUpdate.HISTORY;
        chatUpdate.messages = messageList;
        messageLiveData.setValue(chatUpdate);
    }

    @Override
    public void onMessageUpdated(ChatMessage message) {
        if(message == null) {
            return;
        }

        // Scans from the newest end, so the last entry with a matching non-null id wins; for
        // example, ids [5,6,7] and an update with id 6 publishes position 1. Only the update
        // carries the new object; the list entry stays as it was.
        for (int i = messages.size() - 1; i >= 0; i --) {
            ChatMessage old = messages.get(i);
            if (message.getId() != null && old != null && message.getId().equals(old.getId())) {
                ChatUpdate chatUpdate = new ChatUpdate();
                chatUpdate.type = ChatUpdate.UPDATE;
                List<ChatMessage> singleList = new ArrayList<ChatMessage>(1);
                singleList.add(message);
                chatUpdate.messages = singleList;
                chatUpdate.position = i;
                messageLiveData.setValue(chatUpdate);
                break;
            }
        }
    }

    @Override
    public void onConversationCleared(String cid) {
        // cid is not checked. The update carries this model's own list object, now empty, not a
        // copy.
        messages.clear();
        ChatUpdate chatUpdate = new ChatUpdate();
        chatUpdate.type = ChatUpdate.CLEAR;
        chatUpdate.messages = messages;
        messageLiveData.setValue(chatUpdate);
    }

    @Override
    public void onMessageRemoved(String cid, long messageId) {
        // Finds the first entry whose id equals messageId and reports its index from before the
        // removal; when none matches, nothing is published.
        int del = -1;
        for (int i = 0; i < messages.size(); i++) {
            if (messageId == messages.get(i).getId()) {
                messages.remove(messages.get(i));
                del = i;
                break;
            }
        }

        if (del != -1) {
            ChatUpdate chatUpdate = new ChatUpdate();
            chatUpdate.type = ChatUpdate.REMOVE;
            chatUpdate.position = del;
            messageLiveData.setValue(chatUpdate);
        }
    }

    public void sendMessage(ChatMessage message) {
        if (isActive) {
            // Rate limit applies only when the last ten messages all report isRead()
            if (messages.size() >= 10) {
                // With 11 messages, index is 10 and start is 0, so entries 10 down to 1 are
                // checked and entry 0 is the one timed; with exactly 10, start is -1 and nothing
                // is checked.
                final int index = messages.size() - 1;
                int start = index - 10;
                if (start >= 0) {
                    boolean unread = false;
                    for (int i = index; i > start; i--) {
                        ChatMessage old = messages.get(i);
                        if (!old.isRead()) {
                            unread = true;
                            break;
                        }
                    }
                    if (!unread) {
                        Conversation conversation = ImMessageManager.getInstance().getConversation(targetId);
                        if (conversation != null) {
                            if (conversation.isMuted()) { // the message at start must be older than two minutes
                                ChatMessage last = messages.get(start);
                                // A gap of 0 to 120000 ms since the send time at start blocks the
                                // send; a send time in the future gives a negative difference and
                                // does not block.
                                if (System.currentTimeMillis() - last.getSendTime() <= 2 * 60 * 1000 && System.currentTimeMillis() - last.getSendTime() >= 0) {
                                    Analytics.getInstance().logEvent("ugc_im", "action", "im_sendmsg_error", "error", "fast");
                                    Toast.makeText(activity, R.string.chat_send_fast_tips, Toast.LENGTH_SHORT).show();
                                    return;
                                }
                            } else {
                                // When the conversation is not muted, every send is refused once
                                // the last ten all report isRead(); a null conversation skips both
                                // branches.
                                Analytics.getInstance().logEvent("ugc_im", "action", "im_sendmsg_error", "error", "many");
                                Toast.makeText(activity, R.string.chat_send_many_tips, Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }
                    }
                }
            }
        }

        // Reached when the model is inactive or no check refused the send; the list is not changed
        // here.
        ImMessageManager.getInstance().sendMessage(message);
    }

    public void release() {
        ImMessageManager.getInstance().refreshConversation(targetId);
        ImMessageManager.getInstance().closeConversation(targetId);
        ImMessageManager.getInstance().unregisterListener(this);
    }
}
