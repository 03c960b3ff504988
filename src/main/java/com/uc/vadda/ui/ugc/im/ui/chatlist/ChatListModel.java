/*
 * Keeps the ordered conversation list behind the chat list and publishes it through LiveData.
 * onUsersLoaded builds the whole list from the manager's conversations. Later message, removal and
 * clear callbacks either patch the published list in place and republish that same object, or
 * rebuild it through onUsersLoaded. setStrangerMode registers both listeners and fixes the mode
 * that every filter and grouping rule reads, and unregister removes them. Outside stranger mode,
 * conversations whose isNormal() is true are folded into one synthetic row with user id "-1".
 */
package com.uc.vadda.ui.ugc.im.ui.chatlist;

import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.Observer;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;

import com.uc.vadda.R;
import com.uc.vadda.ui.ugc.im.entity.ChatMessage;
import com.uc.vadda.ui.ugc.im.entity.Conversation;
import com.uc.vadda.ui.ugc.im.service.ImMessageCallback;
import com.uc.vadda.ui.ugc.im.service.ImMessageManager;
import com.uc.vadda.ui.ugc.im.service.ImUserCallback;
import com.uc.vadda.ui.ugc.im.service.Predicate;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.greenrobot.greendao.DaoException;

public class ChatListModel implements ImMessageCallback, ImUserCallback {

    private MutableLiveData<List<Conversation>> listLiveData;

    private Context context;

    private boolean strangerMode;

    public ChatListModel(Context context) {
        this.context = context;
        listLiveData = new MutableLiveData<>();
    }

    public void setStrangerMode(final boolean strangerMode) {
        this.strangerMode = strangerMode;
        // In stranger mode only conversations whose isNormal() is true pass; otherwise every
        // conversation passes. The predicates read the final parameter, so they keep the mode they
        // were registered with.
        ImMessageManager.getInstance().registerConversationListener(this, new Predicate<Conversation>() {
            @Override
            public boolean matches(Conversation conversation) {
                return !strangerMode || conversation.isNormal();
            }
        });
        ImMessageManager.getInstance().registerMessageListener(this, new Predicate<ChatMessage>() {
            @Override
            public boolean matches(ChatMessage item) {
                // The other party is the receiver for a read message and the sender otherwise. In
                // stranger mode a message is dropped only when that party has a known conversation
                // whose isNormal() is false, so messages from users with no conversation yet still
                // pass.
                if (strangerMode) {
                    String userId;
                    if (item.isRead()) {
                        userId = item.getReceiver();
                    } else {
                        userId = item.getSender();
                    }
                    Conversation conversation = ImMessageManager.getInstance().getConversation(userId);
                    if (conversation != null && !conversation.isNormal()) {
                        return false;
                    }
                }
                return true;
            }
        });
    }

    public void observeList(LifecycleOwner owner, Observer<List<Conversation>> observer) {
        listLiveData.observe(owner, observer);
    }

    /**
     * Indexes the last published list, which is the same list object the view handed to the
     * adapter, so adapter positions line up. It fails if nothing has been published yet.
     */
    public Conversation getItem(int position) {
        return listLiveData.getValue().get(position);
    }

    public void unregister() {
        ImMessageManager.getInstance().unregisterListener(this);
    }

    /*--------------Callback from ImMessageManager----------------*/

    @Override
    public void onUsersLoaded(List<Conversation> list) {
        List<Conversation> rows = new LinkedList<>();
        // An empty input publishes an empty list, which lets the view show its empty placeholder.
        if (!list.isEmpty()) {
            Conversation top = null;
            // Conversations are split three ways. Those whose isNormal() is true go into the group
            // row, unblocked others become their own rows, and a blocked one is held back to sit
            // on top.
            if (!strangerMode) {
                List<Conversation> strangers = new LinkedList<>();
                for (Conversation conversation : list) {
                    if (conversation.isNormal()) {
                        strangers.add(conversation);
                    } else if (!conversation.isBlocked()) {
                        rows.add(conversation);
                    } else {
                        top = conversation;
                    }
                }
                if (!strangers.isEmpty()) {
                    rows.add(buildStrangerGroup(strangers));
                }
                // Sorting uses Conversation's own ordering and runs before the blocked row is
                // inserted, so that row stays at index 0. For example, with A normal, B plain and
                // C blocked, B and the group row are sorted among themselves and C is then placed
                // first.
                Collections.sort(rows);
                if (top != null) {
                    rows.add(0, top);
                }
            } else {
                rows.addAll(list);
                Collections.sort(rows);
            }
        }
        listLiveData.setValue(rows);
    }

    /**
     * Builds the row with user id "-1", which the adapter draws as a StrangerItem and the
     * presenter opens as the stranger list. Its last message comes from the first conversation, in
     * sorted order, whose last message loads and is not null. If none qualifies, the group row
     * carries no last message.
     */
    private Conversation buildStrangerGroup(List<Conversation> strangers) {
        Conversation stranger = new Conversation();
        stranger.setUserId("-1");
        stranger.setNickname(context.getString(R.string.chat_message_stranger_title));
        stranger.setAvatar(getResourceUri(R.drawable.icon_message_stranger));
        stranger.setPinned(false);
        Collections.sort(strangers);
        for (Conversation conv : strangers) {
            try {
                ChatMessage message = conv.getLastMessage();
                if (message == null) {
                    continue;
                }
                stranger.attachLastMessage(message);
                break;
            } catch (DaoException ignored) {
                // skip conversations whose last message can't be loaded
            }
        }
        return stranger;
    }

    private String getResourceUri(int resId) {
        Resources r = context.getResources();
        Uri uri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE +
            "://" + r.getResourcePackageName(resId)
            + '/' + r.getResourceTypeName(resId) + '/' + r.getResourceEntryName(resId));
        return uri.toString();
    }

    @Override
    public void onUserRemoved(String userId) {
        // Nothing is rebuilt until a first list has been published.
        List<Conversation> itemList = listLiveData.getValue();
        if (itemList != null) {
            onUsersLoaded(ImMessageManager.getInstance().getConversations());
        }
    }

    @Override
    public void onMessagesReceived(List<ChatMessage> list) {
        if (!list.isEmpty()) {
            List<Conversation> conversations = listLiveData.getValue();
            // Messages are walked from last to first, and each touched conversation moves to index
            // 0, so the first message's conversation ends up on top. For example, input [toX, toY]
            // moves Y first and then X, giving [X, Y, ...].
            for (int i = list.size() - 1; i >= 0; i--) {
                ChatMessage message = list.get(i);
                String userId;
                if (message.isRead()) {
                    userId = message.getReceiver();
                } else {
                    userId = message.getSender();
                }
                if (conversations == null) {
                    conversations = new LinkedList<>();
                }

                Conversation selected = null;
                for (Conversation conversation : conversations) {
                    if (conversation.getUserId().equals(userId)) {
                        selected = conversation;
                        selected.attachLastMessage(message);
                        break;
                    }
                }

                // A conversation missing from the list is looked up in the manager. Outside
                // stranger mode, a normal one only updates the last message of the "-1" group row,
                // without moving it, while anything else is inserted at the top. Users the manager
                // does not return are skipped.
                if (selected == null) {
                    Conversation conversation = ImMessageManager.getInstance().getConversation(userId);
                    if (conversation != null) {
                        if (!strangerMode && conversation.isNormal()) {
                            for (int j = conversations.size() - 1; j >= 0; j--) {
                                Conversation item = conversations.get(j);
                                if ("-1".equals(item.getUserId())) {
                                    item.attachLastMessage(message);
                                    break;
                                }
                            }
                        } else {
                            conversations.add(0, conversation);
                        }
                    }
                } else {
                    conversations.remove(selected);
                    conversations.add(0, selected);
                }

            }

            // The same list object is republished after the in-place edits.
            listLiveData.setValue(conversations);
        }
    }

    @Override
    public void onHistoryLoaded(List<ChatMessage> list) {

    }

    @Override
    public void onMessageUpdated(ChatMessage messageDao) {
        // Assumes a list was already published. Only the row whose last message id equals the
        // updated message's id is refreshed, and the list is republished once.
        List<Conversation> conversations = listLiveData.getValue();
        for (Conversation conversation : conversations) {
            if (messageDao.getId() != null && messageDao.getId().equals(conversation.getLastMessageId())) {
                conversation.attachLastMessage(messageDao);
                listLiveData.setValue(conversations);
                break;
            }
        }
    }

    @Override
    public void onConversationCleared(String userId) {
        // The group row is synthetic, so any change under "-1" rebuilds the whole list rather than
        // patching a row.
        if ("-1".equals(userId)) {
            onUsersLoaded(ImMessageManager.getInstance().getConversations());
            return;
        }
        List<Conversation> conversations = listLiveData.getValue();
        if (conversations != null && !conversations.isEmpty()) {
            for (int i = 0; i < conversations.size(); i++) {
                // The matching row is replaced, at the same index, by whatever the manager now
                // returns for that user, so its position does not change.
                if (userId.equals(conversations.get(i).getUserId())) {
                    conversations.remove(i);
                    Conversation conversation = ImMessageManager.getInstance().getConversation(userId);
                    conversations.add(i, conversation);
                    listLiveData.setValue(conversations);
                    break;
                }
            }
        }
    }

    @Override
    public void onMessageRemoved(String userId, long messageDaoId) {
        // As in onConversationCleared, the group row triggers a full rebuild, while any other
        // user's row is reloaded from the manager in place.
        if ("-1".equals(userId)) {
            onUsersLoaded(ImMessageManager.getInstance().getConversations());
            return;
        }
        List<Conversation> conversations = listLiveData.getValue();
        if (conversations != null && !conversations.isEmpty()) {
            for (int i = 0; i < conversations.size(); i++) {
                if (userId.equals(conversations.get(i).getUserId())) {
                    conversations.remove(i);
                    Conversation conversation = ImMessageManager.getInstance().getConversation(userId);
                    conversations.add(i, conversation);
                    listLiveData.setValue(conversations);
                    break;
                }
            }
        }
    }
}
