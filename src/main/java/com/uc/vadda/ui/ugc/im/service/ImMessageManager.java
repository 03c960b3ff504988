/*
 * Runs direct chat for the signed-in user from a single EventBus-registered instance. It caches
 * that user's conversations, persists them and their messages through ImStore, and sends over an
 * ImSession whose send results and server pushes come back through the ImListCallback methods.
 * Nearly every public entry calls ensureUser first: it creates the store lazily, resets every
 * cache when the uid changes and reopens the session. Outgoing messages go through transmit, which
 * tags each with a fresh token kept in pending until onSendResult or the timeout settles it.
 * Listeners are keyed by owner, filtered per event by their predicate, and oldestLoaded holds each
 * open chat's paging cursor.
 */
package com.uc.vadda.ui.ugc.im.service;

import android.text.TextUtils;

import com.uc.vadda.api.request.UserDetailRequest;
import com.uc.vadda.entity.UGCUserDetail;
import com.uc.vadda.entity.User;
import com.uc.vadda.entity.event.UserEvent;
import com.uc.vadda.manager.login.LoginManager;
import com.uc.vadda.network.RequestTask.ParsedResult;
import com.uc.vadda.network.RequestTask.ResultListener;
import com.uc.vadda.ui.ugc.im.entity.ChatMessage;
import com.uc.vadda.ui.ugc.im.entity.Conversation;
import com.uc.vadda.ui.ugc.im.entity.MessageResult;
import com.uc.vadda.ui.ugc.im.sender.ChatMessenger;
import com.uc.vadda.ui.ugc.im.sender.SendCallback;
import com.uc.vadda.ui.ugc.im.store.ImStore;
import com.uc.vadda.ui.ugc.im.store.ImStoreImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Consumer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The chat hub, used on the main thread: the cached conversations of the logged-in user, the
 * local store, the TCP chat session, and the listeners of the chat screens.
 * <p>
 * Conversation listeners (ImUserCallback) get the list and removals; message listeners
 * (ImMessageCallback) get, for the messages their predicate matches: onMessagesReceived for new
 * messages (sent or received, in send-time order), onHistoryLoaded for a page of older history,
 * onMessageUpdated when a message's send state changes, onMessageRemoved when one is removed, and
 * onConversationCleared. A message's type is 0 while sending, 1 once sent or received, 2 when the
 * send failed. A conversation's pinned message marks how far it has been read. A message's read
 * flag marks it as the current user's own: the chat draws such a row as sent.
 */
public class ImMessageManager implements ImListCallback {
    /**
     * Number of history messages asked of the store per loadMessages call.
     */
    static final int PAGE_SIZE = 20;
    /**
     * volatile so the double-checked locking in getInstance hands other threads a fully built
     * instance.
     */
    private static volatile ImMessageManager instance;

    /**
     * Created lazily by ensureUser and never replaced afterwards; onUserEvent treats a non-null
     * store as the sign that chat has been used.
     */
    private ImStore store;
    /**
     * Session registered as currentUser; null after a sign-out until ensureUser opens a new one.
     */
    private ImSession session;
    /**
     * Uid the caches belong to; it is stamped on sent and pushed messages as their extra and on
     * conversations as their remark.
     */
    private String currentUser;
    /**
     * userId of the chat now on screen, or null; messages pushed from it are marked read at once
     * and move its cursor.
     */
    private String openTarget;
    /**
     * Makes tokens unique even when two sends fall in the same millisecond.
     */
    private long tokenSeq;
    /**
     * Keyed by the other user's id; LinkedHashMap keeps load and add order, which is the order
     * listeners receive rows in.
     */
    private final Map<String, Conversation> conversations = new LinkedHashMap<>();
    /**
     * In-flight messages by token; an entry leaves on its first result, so any later result for
     * that token is ignored.
     */
    private final Map<String, ChatMessage> pending = new HashMap<>();
    /**
     * Per conversation, the oldest message the open chat already shows; a missing entry makes the
     * store start from the newest.
     */
    private final Map<String, ChatMessage> oldestLoaded = new HashMap<>();
    /**
     * Owners here must implement ImUserCallback, since every notification casts them; registering
     * the same owner again replaces its predicate.
     */
    private final Map<Object, Predicate<Conversation>> userListeners = new LinkedHashMap<>();
    /**
     * Owners here must implement ImMessageCallback; each event is delivered only to owners whose
     * predicate matches the message.
     */
    private final Map<Object, Predicate<ChatMessage>> messageListeners = new LinkedHashMap<>();

    public static ImMessageManager getInstance() {
        if (instance == null) {
            synchronized (ImMessageManager.class) {
                if (instance == null) {
                    instance = new ImMessageManager();
                    // Registered once, at creation, so onUserEvent follows every later sign-in and
                    // sign-out for the life of the process.
                    EventBus.getDefault().register(instance);
                }
            }
        }
        return instance;
    }

    /** Once the chat has started, a sign-in opens its session as the user now signed in; a sign-out closes it. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserEvent(UserEvent event) {
        // A sign-out closes the session but keeps the store and caches; the next sign-in runs
        // ensureUser, which clears them only if the uid differs.
        if (session != null && TextUtils.isEmpty(LoginManager.getUid())) {
            session.disconnect();
            session = null;
        } else if (store != null && !TextUtils.isEmpty(LoginManager.getUid())) {
            ensureUser();
        }
    }

    /** Follows the logged-in user and opens the chat session on first use and for each new user. */
    private void ensureUser() {
        if (store == null) {
            store = new ImStoreImpl();
        }
        String uid = LoginManager.getUid();
        // TextUtils.equals treats two nulls as equal, so repeated calls while signed out do not
        // reset anything.
        if (!TextUtils.equals(uid, currentUser)) {
            currentUser = uid;
            store.setCurrentUser(uid);
            // The cached conversations, in-flight sends and cursors belonged to the previous user;
            // dropping pending also discards results for that user's sends.
            conversations.clear();
            pending.clear();
            oldestLoaded.clear();
            if (session != null) {
                // the session registered as the previous user: open it again as this one
                session.disconnect();
                session = null;
            }
        }
        // Also reached after a sign-out has nulled the session, so any call made while signed in
        // reconnects.
        if (session == null) {
            session = new ChatMessenger(this);
            session.connect();
        }
    }

    /**
     * The owner then gets onUsersLoaded with only the cached conversations its predicate matches.
     */
    public void registerConversationListener(Object owner, Predicate<Conversation> predicate) {
        userListeners.put(owner, predicate);
    }

    public void registerMessageListener(Object owner, Predicate<ChatMessage> predicate) {
        messageListeners.put(owner, predicate);
    }

    /**
     * Removes the owner from both maps, so one call is enough for an owner registered as both
     * kinds.
     */
    public void unregisterListener(Object owner) {
        userListeners.remove(owner);
        messageListeners.remove(owner);
    }

    /** The conversation with userId; for the signed-in user's own uid, the user's own name and avatar. */
    public Conversation getConversation(String userId) {
        // The own uid is answered with a fresh object every time, never from the cache, so
        // addConversationIfAbsent never adds a conversation with oneself.
        User me = LoginManager.getCurrentUser();
        if (me != null && TextUtils.equals(userId, me.getUid())) {
            Conversation self = new Conversation();
            self.setUserId(me.getUid());
            self.setNickname(me.getNickname());
            self.setAvatar(me.getAvatar_url());
            return self;
        }
        return userId == null ? null : conversations.get(userId);
    }

    public List<Conversation> getConversations() {
        // A copy, so callers cannot alter the cache and iterating it is not disturbed by later
        // puts.
        return new ArrayList<>(conversations.values());
    }

    /** Reads the conversations from the store off the main thread, then tells the list listeners. */
    public void loadConversations() {
        ensureUser();
        final ImStore s = store;
        RxSchedulers.schedule(new ObservableOnSubscribe<List<Conversation>>() {
            @Override
            public void subscribe(ObservableEmitter<List<Conversation>> emitter) {
                List<Conversation> list = s.getConversations();
                // A null from the store becomes an empty list, because RxJava 2 refuses null in
                // onNext.
                emitter.onNext(list == null ? new ArrayList<Conversation>() : list);
                emitter.onComplete();
            }
        }).subscribe(new Consumer<List<Conversation>>() {
            @Override
            public void accept(List<Conversation> list) {
                for (Conversation c : list) {
                    // put merges: cached entries with the same userId are replaced by the stored
                    // objects, and conversations added meanwhile stay.
                    conversations.put(c.getUserId(), c);
                }
                notifyUsersLoaded();
            }
        });
    }

    public void addConversation(Conversation conversation) {
        ensureUser();
        // The owner uid goes into the remark before saving, as newConversation also does.
        conversation.setRemark(currentUser);
        store.saveUser(conversation);
        conversations.put(conversation.getUserId(), conversation);
        notifyUsersLoaded();
    }

    public void addConversationIfAbsent(Conversation conversation) {
        // Skips null and any userId already cached or equal to the signed-in uid.
        if (conversation != null && getConversation(conversation.getUserId()) == null) {
            addConversation(conversation);
        }
    }

    public void removeConversation(String userId) {
        ensureUser();
        store.deleteConversation(userId);
        conversations.remove(userId);
        oldestLoaded.remove(userId);
        // Every conversation listener hears of the removal whatever its predicate; iterating a
        // copy lets a callback unregister itself.
        for (Object owner : new ArrayList<>(userListeners.keySet())) {
            ((ImUserCallback) owner).onUserRemoved(userId);
        }
    }

    public void clearMessages(String userId) {
        ensureUser();
        store.clearMessages(userId);
        oldestLoaded.remove(userId);
        Conversation c = getConversation(userId);
        if (c != null) {
            // With no last and no pinned message, the conversation reads as empty and fully read.
            c.attachLastMessage(null);
            c.setPinnedMessageId(null);
            store.saveUser(c);
        }
        // probe(userId) has the shape of an incoming message of this conversation, so the chat
        // screens whose predicate matches that conversation hear of the clear.
        for (Object owner : listenersFor(probe(userId))) {
            ((ImMessageCallback) owner).onConversationCleared(userId);
        }
    }

    /** Enters the chat with userId: it counts as read while open, and its latest page loads. */
    public void openConversation(String userId) {
        ensureUser();
        openTarget = userId;
        // Dropping the cursor first makes loadMessages fetch the newest page instead of continuing
        // from an earlier visit.
        oldestLoaded.remove(userId);
        markRead(userId);
        loadMessages(userId);
    }

    /** Loads the page of history older than what was loaded before, oldest first. */
    public void loadMessages(String userId) {
        ensureUser();
        // Example: with 45 stored messages, the first call (no cursor) gives the newest 20, the
        // next the 20 before them, then 5, then an empty page that ends paging.
        List<ChatMessage> page = store.loadMessages(userId, oldestLoaded.get(userId), PAGE_SIZE);
        // An empty page leaves the cursor as it was and notifies nobody.
        if (page == null || page.isEmpty()) {
            return;
        }
        // The page is oldest first, so element 0 becomes the cursor for the next, older page.
        oldestLoaded.put(userId, page.get(0));
        for (Object owner : listenersFor(probe(userId))) {
            ((ImMessageCallback) owner).onHistoryLoaded(page);
        }
    }

    /** Shows the conversation list again with the latest state of userId. */
    public void refreshConversation(String userId) {
        // Marking first means the rows listeners receive already carry the read state.
        markRead(userId);
        notifyUsersLoaded();
    }

    /** Leaves the chat with userId. */
    public void closeConversation(String userId) {
        // Clears openTarget only when it names this chat, so closing a chat after another was
        // opened leaves the newer one open.
        if (TextUtils.equals(openTarget, userId)) {
            openTarget = null;
        }
        // The cursor goes in any case, so the next open starts from the newest again.
        oldestLoaded.remove(userId);
    }

    public long getUnreadCount(String userId) {
        ensureUser();
        return store.countUnread(userId);
    }

    public void sendMessage(ChatMessage message) {
        ensureUser();
        message.setExtra(currentUser);
        // Type 0 shows the message as sending until onSendResult settles it.
        message.setType(0);
        // Saved before transmitting, so the message is kept even if the send never gets an answer.
        store.saveMessage(message);
        Conversation c = getConversation(message.getReceiver());
        boolean added = c == null;
        if (added) {
            c = newConversation(message.getReceiver());
        }
        c.attachLastMessage(message);
        // The own message becomes the pinned one: sending counts as having read the conversation
        // up to it.
        c.setPinnedMessageId(message.getId());
        store.saveUser(c);
        keepOldest(message.getReceiver(), message);
        List<ChatMessage> one = Collections.singletonList(message);
        // Listeners see the message before it is transmitted, so the chat shows it as sending at
        // once.
        for (Object owner : listenersFor(message)) {
            ((ImMessageCallback) owner).onMessagesReceived(one);
        }
        // A new conversation is listed only after the message is attached, so its row already
        // shows it.
        if (added) {
            notifyUsersLoaded();
        }
        transmit(message);
    }

    /** Sends a message again, typically one whose send failed. */
    public void sendMessageWithRetry(ChatMessage message) {
        ensureUser();
        message.setType(0);
        // The send time is reset to now and the stored row is overwritten in place rather than
        // saved as a new one.
        message.setSendTime(System.currentTimeMillis());
        store.replaceMessage(message);
        notifyChanged(message);
        // transmit issues a new token, so the retry is settled separately from the first attempt.
        transmit(message);
    }

    public void removeMessage(String userId, ChatMessage message) {
        ensureUser();
        store.deleteMessage(message);
        // Without its token in pending, any late result for this message changes nothing.
        pending.remove(message.token);
        Conversation c = getConversation(userId);
        // Only when the removed message was the conversation's last does the store supply the new
        // latest (a page of one, no cursor), or null when none remain.
        if (c != null && message.getId() != null && message.getId().equals(c.getLastMessageId())) {
            List<ChatMessage> last = store.loadMessages(userId, null, 1);
            c.attachLastMessage(last == null || last.isEmpty() ? null : last.get(0));
            store.saveUser(c);
        }
        // Listeners receive -1 as the id when the message never had one.
        for (Object owner : listenersFor(message)) {
            ((ImMessageCallback) owner).onMessageRemoved(userId, message.getId() == null ? -1 : message.getId());
        }
    }

    private void transmit(final ChatMessage message) {
        // Example: user u1 at millisecond 1000 with tokenSeq at 4 gives the token "u1_1000_5".
        message.token = currentUser + "_" + System.currentTimeMillis() + "_" + (++tokenSeq);
        pending.put(message.token, message);
        // The timeout settles the token with status 0 and time 0, which marks the message failed
        // unless a result has already removed it from pending.
        session.sendMessage(message, new SendCallback() {
            @Override
            public void onTimeout() {
                onSendResult(message.token, 0, 0);
            }
        });
    }

    /** The server's answer to a send: status 1 is sent, at the server's time when it gives one. */
    @Override
    public void onSendResult(MessageResult result) {
        onSendResult(result.token, result.status, result.time);
    }

    private void onSendResult(String token, int status, long time) {
        // remove makes each token settle once; unknown or already settled tokens stop here.
        ChatMessage message = pending.remove(token);
        if (message == null) {
            return;
        }
        // Any status other than 1 counts as a failed send, type 2.
        message.setType(status == 1 ? 1 : 2);
        // Example: status 1 with time 5000 sets the send time to 5000; status 1 with time 0 keeps
        // the local send time.
        if (status == 1 && time > 0) {
            message.setSendTime(time);
        }
        store.replaceMessage(message);
        notifyChanged(message);
    }

    /** Messages pushed by the server: stored in send-time order, acknowledged, then announced. */
    @Override
    public void onMessagesPushed(String token, List<ChatMessage> messages) {
        ensureUser();
        // Sorts a copy, leaving the caller's list untouched.
        List<ChatMessage> incoming = new ArrayList<>(messages);
        Collections.sort(incoming, new Comparator<ChatMessage>() {
            @Override
            public int compare(ChatMessage a, ChatMessage b) {
                // A missing send time sorts as 0, before every timed message; it is filled with
                // now only after sorting.
                long ta = a.getSendTime() == null ? 0 : a.getSendTime();
                long tb = b.getSendTime() == null ? 0 : b.getSendTime();
                return ta < tb ? -1 : (ta == tb ? 0 : 1);
            }
        });
        for (ChatMessage m : incoming) {
            // Pushed messages are stamped as belonging to the current user and as delivered, type
            // 1.
            m.setExtra(currentUser);
            m.setType(1);
            if (m.getSendTime() == null) {
                m.setSendTime(System.currentTimeMillis());
            }
        }
        store.saveMessages(incoming);
        boolean added = false;
        // Walked in ascending send time, so each conversation ends with its newest pushed message
        // as the last one.
        for (ChatMessage m : incoming) {
            Conversation c = getConversation(m.getSender());
            if (c == null) {
                added = true;
                c = newConversation(m.getSender());
            }
            c.attachLastMessage(m);
            // Only the chat on screen counts as read at once; other conversations keep their
            // pinned message, so their unread count grows.
            if (TextUtils.equals(openTarget, m.getSender())) {
                c.setPinnedMessageId(m.getId());
                keepOldest(m.getSender(), m);
            }
            store.saveUser(c);
        }
        // The ack echoes the push token with status 1 and goes out only after saveMessages has
        // returned.
        MessageResult ack = new MessageResult();
        ack.token = token;
        ack.time = System.currentTimeMillis();
        ack.status = 1;
        ack.errmsg = "";
        session.sendResult(ack, null);
        // Each listener gets one call holding just the messages its predicate matches, in
        // send-time order; listeners with no match get no call.
        for (Object owner : new ArrayList<>(messageListeners.keySet())) {
            List<ChatMessage> matched = new ArrayList<>();
            for (ChatMessage m : incoming) {
                if (messageListeners.get(owner).matches(m)) {
                    matched.add(m);
                }
            }
            if (!matched.isEmpty()) {
                ((ImMessageCallback) owner).onMessagesReceived(matched);
            }
        }
        // a new conversation has no row yet (a stranger's has no strangers' row): list them again
        if (added) {
            notifyUsersLoaded();
        }
    }

    /** A new conversation with userId: the server's user info gives its name, avatar and follow state, then the list shows again. */
    private Conversation newConversation(String userId) {
        final Conversation c = new Conversation();
        c.setUserId(userId);
        c.setRemark(currentUser);
        // Cached at once, still without name or avatar, so later messages from this sender in the
        // same push reuse it instead of creating another.
        conversations.put(userId, c);
        // The request completes later; until then the row shows only the id.
        UserDetailRequest.create(userId, new ResultListener() {
            @Override
            public void onSuccess(ParsedResult result) {
                // unless the conversation was removed, or the user changed, meanwhile
                if (result.data instanceof UGCUserDetail && conversations.get(c.getUserId()) == c) {
                    UGCUserDetail user = (UGCUserDetail) result.data;
                    c.setNickname(user.mUserName);
                    c.setAvatar(user.mUserAvatar);
                    c.setMuted(user.isFollowing());
                    store.saveUser(c);
                    notifyUsersLoaded();
                }
            }

            @Override
            public void onError(Exception e) {
            }
        }).execute();
        return c;
    }

    /** The open chat shows a message come after it opened: a page of older history goes before the first such. */
    private void keepOldest(String userId, ChatMessage message) {
        // Example: the open chat with u2 has no page yet; sending m1 makes m1 the cursor, so the
        // next loadMessages returns what came before m1 without repeating it.
        if (TextUtils.equals(openTarget, userId) && !oldestLoaded.containsKey(userId)) {
            oldestLoaded.put(userId, message);
        }
    }

    private void markRead(String userId) {
        Conversation c = getConversation(userId);
        // Nothing happens when there is no last message or the chat is already read up to it,
        // which spares a store write.
        if (c != null && c.getLastMessageId() != null && !c.getLastMessageId().equals(c.getPinnedMessageId())) {
            c.setPinnedMessageId(c.getLastMessageId());
            store.saveUser(c);
        }
    }

    private void notifyChanged(ChatMessage message) {
        for (Object owner : listenersFor(message)) {
            ((ImMessageCallback) owner).onMessageUpdated(message);
        }
    }

    private void notifyUsersLoaded() {
        // Every listener receives its whole filtered list, not a change; iterating a copy lets
        // callbacks unregister during delivery.
        for (Object owner : new ArrayList<>(userListeners.keySet())) {
            List<Conversation> matched = new ArrayList<>();
            for (Conversation c : conversations.values()) {
                if (userListeners.get(owner).matches(c)) {
                    matched.add(c);
                }
            }
            ((ImUserCallback) owner).onUsersLoaded(matched);
        }
    }

    /**
     * Collects owners instead of calling them, so callbacks may register or unregister while the
     * caller loops over the result.
     */
    private List<Object> listenersFor(ChatMessage message) {
        List<Object> owners = new ArrayList<>();
        for (Map.Entry<Object, Predicate<ChatMessage>> e : new ArrayList<>(messageListeners.entrySet())) {
            if (e.getValue().matches(message)) {
                owners.add(e.getKey());
            }
        }
        return owners;
    }

    /** A message from userId, for matching listeners to events of that conversation. */
    private ChatMessage probe(String userId) {
        // Sender userId to receiver currentUser with read false: an incoming message, not the
        // user's own.
        ChatMessage m = new ChatMessage();
        m.setSender(userId);
        m.setReceiver(currentUser);
        m.setRead(false);
        return m;
    }
}
