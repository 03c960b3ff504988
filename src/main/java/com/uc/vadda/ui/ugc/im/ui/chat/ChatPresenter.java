/*
 * Runs the one-on-one chat screen. It reads the chat partner from the launching Intent, builds
 * ChatView and ChatModel, wires the emoji panel and the long-press item menu, and handles the
 * view, menu, input and follow-guide callbacks. New sends check the block state that onStarted
 * refreshes, then go through ChatModel. Resends and deletes go to ImMessageManager, and copies go
 * to the clipboard. Switching between the keyboard and the emoji panel depends on three things:
 * the pendingKeyboardToggle flag, the panel's selected tab and the stored soft_keyboard_height.
 * Together they decide how far the input bar and the message list are translated up.
 */
package com.uc.vadda.ui.ugc.im.ui.chat;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.uc.base.lifecycle.LifecycleComponent;
import com.uc.vadda.R;
import com.uc.vadda.network.RequestTask.ParsedResult;
import com.uc.vadda.network.RequestTask.ResultListener;
import com.uc.vadda.api.request.FollowRequest;
import com.uc.vadda.blocklist.BlockService;
import com.uc.vadda.common.Analytics;
import com.uc.vadda.common.AppConfig;
import com.uc.vadda.manager.login.LoginManager;
import com.uc.vadda.router.api.RouterManager;
import com.uc.vadda.ui.ugc.comment.treecomment.emoji.EmojiPanel;
import com.uc.vadda.ui.ugc.comment.treecomment.emoji.EmojiPanelPresenter;
import com.uc.vadda.ui.ugc.im.entity.ChatMessage;
import com.uc.vadda.ui.ugc.im.entity.Conversation;
import com.uc.vadda.ui.ugc.im.service.ImMessageManager;
import com.uc.vadda.ui.ugc.im.ui.ImPanelListener;
import com.uc.vadda.ui.ugc.im.ui.menu.MenuActionListener;
import com.uc.vadda.ui.ugc.im.ui.menu.MenuPopup;
import com.uc.vadda.util.DensityUtil;
import com.uc.vadda.util.DeviceUtils;
import com.uc.vadda.util.KeyboardUtils;

public class ChatPresenter extends LifecycleComponent implements ImPanelListener, MenuActionListener, InputListener, FollowGuideListener {

    /**
     * Partner's user id from the Intent's userid extra; it stays null when the Intent or the extra
     * is missing.
     */
    private String userId;
    private String refer;
    private ChatView chatView;
    private ChatModel chatModel;
    private EmojiPanelPresenter emojiPanel;
    private MenuPopup itemMenu;
    private Activity activity;
    /**
     * Partner conversation: the cached one from ImMessageManager when present, otherwise one built
     * from Intent extras. Its muted flag hides the follow guide and is set after a successful
     * follow.
     */
    private Conversation chatUser;
    /**
     * Set when onEmojiToggle starts a swap between keyboard and emoji panel; the next
     * onKeyboardChanged reads it to place the input bar for the new mode and then clears it.
     */
    private boolean pendingKeyboardToggle = false;

    /**
     * Item-menu callbacks from ChatItemProvider; each cast assumes the menu hands back the
     * ChatMessage given to itemMenu.show in onItemViewClick.
     */
    @Override
    public void onCopy(int position, Object data) {
        copyMessage(position, (ChatMessage) data);
    }

    @Override
    public void onReply(int position, Object data) {
        onItemClicked(position, (ChatMessage) data);
    }

    @Override
    public void onResend(int position, Object data) {
        resendMessage(position, (ChatMessage) data);
    }

    @Override
    public void onDelete(int position, Object data) {
        deleteMessage(position, (ChatMessage) data);
    }

    ChatPresenter(Activity activity) {
        this.activity = activity;
        // Must run first, because the view, the model, the follow guide and the analytics event
        // all read userId or chatUser.
        loadChatFromIntent(activity.getIntent());
        chatView = new ChatView(this.activity);
        chatView.setViewCallback(this);
        chatView.setOnItemClickListener(this);
        chatView.setChatUserInfo(ImMessageManager.getInstance().getConversation(userId));
        chatModel = new ChatModel(this.activity, userId);
        chatModel.observe(this, chatView);
        this.activity.setContentView(chatView);
        emojiPanel = new EmojiPanelPresenter(new EmojiPanel(activity, new EmojiPanel.EmojiPanelCallback() {
            @Override
            public void onEmojiSelected(int position, String text) {
                // Inserts the emoji at the cursor and moves the cursor past it, or drops it when
                // the result would exceed 400 characters. Example: 399 characters plus a
                // two-character emoji gives 401, so the field is left unchanged.
                EditText editText = chatView.getEditText();
                int pos = editText.getSelectionStart();
                StringBuilder builder = new StringBuilder(editText.getText().toString());
                builder.insert(pos, text);

                if (builder.toString().length() <= 400) {
                    editText.setText(builder.toString());
                    editText.setSelection(pos + text.length());
                }
            }

            @Override
            public void onShow() {

            }

            @Override
            public void onHide() {
                // Undoes the lift applied while the panel was open and restores the emoji icon.
                // The list is then re-settled either by the keyboard-hidden callback or directly
                // with offset 0.
                chatView.getEditLayout().setTranslationY(0);
                chatView.getInputType().setImageResource(R.drawable.phiz_icon);
                if (KeyboardUtils.isKeyboardShown(ChatPresenter.this.activity)) {
                    hideKeyboard();
                } else {
                    adjustListForKeyboard(0);
                }
            }

            @Override
            public void onDelete() {
                // Sends a DEL key-down to the field, so the panel's delete button removes text the
                // same way the keyboard's backspace does.
                chatView.getEditText().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
            }

            @Override
            public int getOffset() {
                return chatView.getEditText().getHeight();
            }

            @Override
            public void onTabSelected(int position) {
                emojiPanel.loadEmojis(position);
            }
        }));
        itemMenu = new ChatItemProvider(activity);
        // This presenter receives the menu's copy, reply, resend and delete choices.
        itemMenu.addListener(this);
        showFollowGuideIfNeeded();
        // The follow, mute and reply fields carry isMuted, isPinned and isHidden respectively.
        Analytics.getInstance().track("ugc_im", "action", "im_chat_enter",
                "userid", LoginManager.getUid(), "chat_uid", userId, "follow", chatUser.isMuted(), "mute", chatUser.isPinned(), "reply", chatUser.isHidden(), "refer", refer);
    }

    /**
     * A stored time of -1 counts as never dismissed. onFollow hides the guide without writing a
     * time, so only onDismiss starts the 24-hour wait. Example: dismissed at T, an entry at T+23h
     * shows nothing, and an entry at T+25h shows the guide again if muted is still false.
     */
    private void showFollowGuideIfNeeded() {
        long shown = AppConfig.getLong("chat_follow_guide_time");
        // show the follow guide at most once a day
        if (!chatUser.isMuted()
                && (shown == -1L || System.currentTimeMillis() - shown >= 86400000L)) {
            chatView.getFollowGuideView().setVisibility(View.VISIBLE);
            chatView.getFollowGuideView().bind(chatUser.getAvatar(), chatUser.getUserId(), this);
        }
    }

    @Override
    protected void onInit(Bundle bundle) {
        // Loads the first page through the same call that onLoadMore uses for paging.
        chatModel.loadMoreMessages();
    }

    @Override
    protected void onStarted() {
        // Refetched on each start so that isBlocked checks a relation fetched for this visit.
        BlockService.getInstance().fetchBlockRelation(userId);
    }

    @Override
    protected void onStopped() {
        hideKeyboard();
    }

    @Override
    protected void onDestroyed() {
        chatModel.release();
    }

    /**
     * Tab 0 means no panel is open; returns true only when a panel was open and has now been
     * hidden.
     */
    public boolean hideEmojiPanelIfShown() {
        if (emojiPanel.getSelectedTab() != 0) {
            emojiPanel.hidePanel();
            return true;
        }

        return false;
    }

    @Override
    public void onSend(String text) {
        // A blocked sender gets a toast, and no message is built or sent.
        if (isBlocked()) return;

        ChatMessage message = new ChatMessage();
        message.setContent(text);
        message.setRead(true);
        // New messages start as type 0, which SendItemView draws with the spinning sending icon.
        message.setType(0);
        message.setSender(LoginManager.getCurrentUser().getUid());
        message.setReceiver(userId);
        message.setSendTime(System.currentTimeMillis());
        chatModel.sendMessage(message);
        emojiPanel.hidePanel();
    }

    @Override
    public void onLoadMore() {
        chatModel.loadMoreMessages();
    }

    @Override
    public void onEmojiToggle() {

        if (isBlocked()) return;

        // Swap case: the panel or keyboard is already up, so this swaps one for the other. The
        // flag lets onKeyboardChanged finish the layout once the keyboard has actually moved.
        if (emojiPanel.getSelectedTab() != 0 || KeyboardUtils.isKeyboardShown(activity)) {
            pendingKeyboardToggle = true;
            if (KeyboardUtils.isKeyboardShown(activity)) {
                // Keyboard to panel: opens the panel, using tab 2 when a tab was already selected,
                // switches the icon and hides the keyboard.
                if (emojiPanel.getSelectedTab() == 0) {
                    emojiPanel.loadDefault();
                } else {
                    emojiPanel.showPanel();
                    emojiPanel.selectTab(2);
                }
                chatView.getInputType().setImageResource(R.drawable.keyboard_icon);
                hideKeyboard();
            } else {
                // Panel to keyboard: tab 2 becomes 1, so a later keyboard hide also closes the
                // panel.
                showKeyboard();
                if (emojiPanel.getSelectedTab() == 2) {
                    emojiPanel.selectTab(1);
                }
                chatView.getInputType().setImageResource(R.drawable.phiz_icon);
            }

        } else {
            // fall back to a third of the screen until the real keyboard height is known
            int softKeyBoardHeight = (AppConfig.getInt("soft_keyboard_height") > 0) ? AppConfig.getInt("soft_keyboard_height") : (DeviceUtils.getScreenHeight(activity) / 3);
            // Persisting the fallback keeps later reads consistent, and saveKeyboardHeight still
            // replaces a stored value equal to screen height / 3 once a real height arrives.
            // Example: a 1920 px screen with nothing stored gives 640, and the bar is lifted by
            // 640.
            AppConfig.putInt("soft_keyboard_height", softKeyBoardHeight);

            chatView.getEditLayout().setTranslationY(-softKeyBoardHeight);
            emojiPanel.loadDefault();
            chatView.getInputType().setImageResource(R.drawable.keyboard_icon);
            adjustListForKeyboard(-softKeyBoardHeight);
        }

    }

    @Override
    public void onMore() {
        Analytics.getInstance().track("ugc_im", "action", "im_chat_more", "userid", LoginManager.getUid(), "chat_uid", userId, "refer", refer);

        // Opens chat settings for this partner after logging the tap.
        RouterManager.getPostcard("/ChatSettings")
                .withString("uid", userId)
                .navigate();

    }

    @Override
    public void onKeyboardChanged(boolean visible, int keyboardHeight) {
        // Saved first so that the reads below use a real measurement once one exists.
        saveKeyboardHeight(keyboardHeight);
        // Only a swap started by onEmojiToggle, with a tab selected, takes this branch. The bar
        // sits at 0 while the keyboard shows, or is lifted by the keyboard height while the panel
        // takes the keyboard's place.
        if (pendingKeyboardToggle && emojiPanel.getSelectedTab() != 0) {
            chatView.getEditLayout().setTranslationY((visible ? 0 : -AppConfig.getInt("soft_keyboard_height")));
            pendingKeyboardToggle = false;

            // Tab 2 means the panel fills the keyboard's space, so the list is lifted; tab 1
            // resets the list to 0.
            if (emojiPanel.getSelectedTab() == 2) {
                adjustListForKeyboard(-AppConfig.getInt("soft_keyboard_height"));
            } else if (emojiPanel.getSelectedTab() == 1) {
                adjustListForKeyboard(0);
            }
        } else {
            // A keyboard change the toggle did not start. Showing the keyboard drops the lift and
            // turns tab 2 into 1. Hiding it closes the panel unless tab 2 keeps the panel in the
            // keyboard's place.
            if (visible) {
                chatView.getEditLayout().setTranslationY(0);
                if (emojiPanel.getSelectedTab() == 2) {
                    emojiPanel.selectTab(1);
                }
                chatView.getInputType().setImageResource(R.drawable.phiz_icon);
            } else {
                if (emojiPanel.getSelectedTab() != 2) {
                    chatView.getEditLayout().setTranslationY(0);
                    emojiPanel.hidePanel();
                }
            }
            adjustListForKeyboard(0);
        }
    }

    /**
     * Keeps the newest message above the keyboard or panel. The offset is only tested for zero:
     * zero always scrolls to the end and resets the translation, while a nonzero offset is
     * replaced by hiddenHeight - safeHeight.
     */
    private void adjustListForKeyboard(float offset) {
        // Skipped for zero or one message, so findViewByPosition is never asked about an empty
        // list.
        if (chatModel.getMessageCount() > 1) {
            final RecyclerView recyclerView = chatView.getRecyclerView();
            final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

            Rect rect = new Rect();

            View view = layoutManager.findViewByPosition(layoutManager.findLastVisibleItemPosition());
            recyclerView.getChildVisibleRect(view, rect, null);
            // hiddenHeight is the display height, minus the status and title bars, minus the last
            // visible row's top and height. safeHeight is the keyboard height plus the input bar's
            // height.
            int hiddenHeight = DensityUtil.getDisplayHeight(activity) - DensityUtil.getStatusBarHeight(activity) - chatView.getTitleLayout().getHeight() - rect.top - view.getHeight();
            int safeHeight = AppConfig.getInt("soft_keyboard_height") + chatView.getEditLayout().getHeight();

            // Example: display 1920, status bar 60, title 120, row top 900 and row height 200 give
            // hiddenHeight 640. Keyboard 700 plus bar 100 gives safeHeight 800, so the list moves
            // up 160. When hiddenHeight is at least safeHeight, a nonzero offset changes nothing.
            if (offset == 0 || hiddenHeight < safeHeight) {
                chatView.getRecyclerView().smoothScrollToPosition(chatModel.getMessageCount() - 1);
                if (offset != 0) {
                    offset = hiddenHeight - safeHeight;
                }
                chatView.getRecyclerView().setTranslationY(offset);
            }
        }
    }

    @Override
    public void onItemClick(int position) {

    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onItemViewClick(int position, View view) {
        // Opens the item menu anchored at the view that the row passes in, with the message at
        // that position.
        itemMenu.show(view, position, chatModel.getMessage(position));
    }

    @Override
    public void onAvatarClick(boolean self) {
        // true (the user's own row) opens the current user's profile, false opens the partner's;
        // both carry refer im.
        RouterManager.getPostcard("/UserInfo").withString("user_id", self ? LoginManager.getUid() : chatUser.getUserId()).withString("refer", "im").build().navigate();
    }

    private boolean isBlocked() {
        // True when BlockService reports that the partner has blocked the current user; the toast
        // is shown here, so callers only return.
        if (BlockService.getInstance().isBeenBlocked(userId)) {
            Toast.makeText(activity, R.string.blocked_message_tips, Toast.LENGTH_SHORT).show();
            return true;
        }
        return false;
    }

    @Override
    public void onFollow(final String targetId) {
        // The guide is hidden at once, without waiting for the request. On success the cached
        // conversation's muted flag is set, which keeps the guide away on later entries. Errors
        // are ignored, and no dismissal time is written.
        FollowRequest.createForUser(targetId, 7, new ResultListener() {
            @Override
            public void onSuccess(ParsedResult result) {
                Toast.makeText(activity, R.string.settings_feedback_submit_title, Toast.LENGTH_SHORT).show();
                Conversation conversation = ImMessageManager.getInstance().getConversation(targetId);
                if (conversation != null){
                    conversation.setMuted(true);
                }
            }

            @Override
            public void onError(Exception e) {

            }
        }).execute();
        chatView.getFollowGuideView().setVisibility(View.GONE);
    }

    @Override
    public void onDismiss() {
        chatView.getFollowGuideView().setVisibility(View.GONE);
        // Recording the time starts the 24-hour wait that showFollowGuideIfNeeded checks.
        AppConfig.putLong("chat_follow_guide_time", System.currentTimeMillis());
    }

    private void hideKeyboard() {
        final EditText editField = chatView.getEditText();
        KeyboardUtils.hideKeyboard(editField, activity);
        // Focus is dropped along with the keyboard; showKeyboard requests it again.
        editField.clearFocus();
    }

    private void showKeyboard() {
        final EditText editField = chatView.getEditText();
        KeyboardUtils.showKeyboard(editField, activity);
        editField.requestFocus();
    }

    private void saveKeyboardHeight(int height) {
        // Overwrites only an unset value or the screen/3 fallback, and only with a positive
        // height. Example: 640 stored on a 1920 px screen, a report of 700 stores 700, and a later
        // 720 leaves 700.
        if ((AppConfig.getInt("soft_keyboard_height") <= 0
                || AppConfig.getInt("soft_keyboard_height") == DeviceUtils.getScreenHeight(activity) / 3)
                && height > 0) {
            AppConfig.putInt("soft_keyboard_height", height);
        }
    }

    /**
     * Prefers the cached conversation; otherwise it builds one from the username, useravatar and
     * follow extras and hands it to ImMessageManager. A null Intent leaves every field null.
     */
    private void loadChatFromIntent(Intent intent) {
        if (intent != null) {
            userId = intent.getStringExtra("userid");
            refer = intent.getStringExtra("refer");
            Conversation conversation = ImMessageManager.getInstance().getConversation(userId);
            if (conversation != null) {
                chatUser = conversation;
                return;
            }

            String userName = intent.getStringExtra("username");
            String userAvatar = intent.getStringExtra("useravatar");
            // Only the exact string 1 counts as muted; a missing follow extra gives false.
            boolean muted = "1".equals(intent.getStringExtra("follow"));

            chatUser = new Conversation();
            chatUser.setUserId(userId);
            chatUser.setAvatar(userAvatar);
            chatUser.setNickname(userName);
            chatUser.setMuted(muted);
            ImMessageManager.getInstance().addConversationIfAbsent(chatUser);
        }
    }

    public void onItemClicked(int position, ChatMessage message) {

    }

    public void deleteMessage(int position, ChatMessage message) {
        // position is not used; the message is removed by partner id and message.
        ImMessageManager.getInstance().removeMessage(userId, message);

    }

    public void resendMessage(int position, ChatMessage message) {
        // Resends the same message object and, unlike onSend, does not check the block state.
        ImMessageManager.getInstance().sendMessageWithRetry(message);
    }

    public void copyMessage(int position, ChatMessage message) {
        // Copies only the message text; when no clipboard service is available, nothing is copied
        // and no toast appears.
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText("text", message.getContent()));

            Toast.makeText(activity, activity.getResources().getString(R.string.ugc_video_comment_copy_suc), Toast.LENGTH_SHORT).show();
        }
    }
}
