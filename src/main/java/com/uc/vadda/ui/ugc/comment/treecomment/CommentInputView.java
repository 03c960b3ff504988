/*
 * Drives the bottom comment box: it binds views from the host Activity, grows the box with typed
 * lines up to three, swaps the emoji button between keyboard and emoji panel, and posts text
 * through a CommentPoster. Keyboard changes arrive in onKeyboardChanged, which shares flags with
 * the click handlers. isEmptyInput and showKeyboardNext decide when a comment start is reported,
 * emojiSwitching swallows the callback a panel switch causes, and replyPosition carries a pending
 * reply row into a CommentEvent. A CanCommentRequest for the current video toggles the limit hint,
 * and isLimited reads that hint to block replies.
 */
package com.uc.vadda.ui.ugc.comment.treecomment;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import org.greenrobot.eventbus.EventBus;

import com.uc.vadda.R;
import com.uc.vadda.network.RequestTask.ParsedResult;
import com.uc.vadda.network.RequestTask.ResultListener;
import com.uc.vadda.api.request.CanCommentRequest;
import com.uc.vadda.common.AppConfig;
import com.uc.vadda.entity.User;
import com.uc.vadda.entity.event.UGCFollowEvent;
import com.uc.vadda.manager.login.LoginCallback;
import com.uc.vadda.manager.login.LoginManager;
import com.uc.vadda.ui.ugc.UgcVideo;
import com.uc.vadda.ui.ugc.comment.CommentEvent;
import com.uc.vadda.ui.ugc.comment.CommentStats;
import com.uc.vadda.ui.ugc.comment.ResultCallback;
import com.uc.vadda.ui.ugc.comment.treecomment.emoji.EmojiPanelPresenter;
import com.uc.vadda.ui.ugc.comment.treecomment.model.Comment;
import com.uc.vadda.util.DensityUtil;
import com.uc.vadda.util.DeviceUtils;
import com.uc.vadda.util.ImageLoaderManager;
import com.uc.vadda.util.KeyboardUtils;
import com.uc.vadda.util.TouchAreaExpander;

public class CommentInputView implements View.OnClickListener, ResultCallback {
    private EditText editText;
    private View editLayout = null;
    private View allowLayout;
    private TextView limitHint;
    private ImageView avatarView;
    private ImageView emojiButton;
    private TextView postButton;
    /**
     * Line count last applied to the layout height; a resize happens only when the count changes.
     */
    private int lastLineCount;
    /**
     * Height of editLayout without its text lines, measured on the first opened input; zero means
     * not yet measured.
     */
    private int baseHeight;
    /**
     * True while the next keyboard opening should be reported as an "et" comment start.
     */
    private boolean showKeyboardNext = true;
    /**
     * Adapter position of the comment being replied to, -1 when none; reset at the end of each
     * onKeyboardChanged that is not swallowed by emojiSwitching.
     */
    private int replyPosition = -1;
    /**
     * Comment chosen by setReplyTarget; it is used when sending only if its cid still matches the
     * edit text's tag.
     */
    private Comment replyTarget;

    /**
     * True while the box is in its empty state; flipped by onTextEntered and onTextEmpty.
     */
    private boolean isEmptyInput = true;
    /**
     * Set by toggleEmoji so that the keyboard callback the switch triggers is ignored.
     */
    private boolean emojiSwitching = false;
    private UgcVideo videoInfo;
    private CommentPoster<Comment> poster;
    private Context context;

    private EmojiPanelPresenter emojiPanel;

    public CommentInputView(Context context, EmojiPanelPresenter emojiPanel, CommentPoster<Comment> poster) {
        this.context = context;
        this.poster = poster;
        this.emojiPanel = emojiPanel;

        // bindViews casts context to Activity and looks the views up in its content, so the layout
        // must already be set when this is constructed.
        bindViews(context);
    }

    private void bindViews(Context context) {
        Activity container = (Activity) context;
        editLayout = container.findViewById(R.id.comment_edit_layout);
        // Setting any click listener makes the layout clickable, so taps on it are consumed
        // instead of reaching views behind it.
        editLayout.setOnClickListener(null);
        avatarView = (ImageView) container.findViewById(R.id.comment_edit_cover);
        postButton = (TextView) container.findViewById(R.id.comment_post);
        editText = (EditText) container.findViewById(R.id.comment_edit);
        emojiButton = (ImageView) container.findViewById(R.id.comment_edit_img);

        // Enlarges the emoji button's touch area by 12dp on two sides, with 0 on the other two.
        TouchAreaExpander.expandTouchArea(emojiButton, DensityUtil.dipToPx(context, 12.0f), DensityUtil.dipToPx(context, 12.0f), 0, 0);

        emojiButton.setOnClickListener(this);
        postButton.setOnClickListener(this);

        // The selected state marks the post button as inactive. It starts selected because the box
        // is empty, and onTextChanged keeps it selected exactly while the text is empty.
        postButton.setSelected(true);
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(400)});   // 限制输入长度
        editText.addTextChangedListener(new TextWatcher() {
            final int MAX_LINE = 3;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                postButton.setSelected(TextUtils.isEmpty(editText.getText()));
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The first non-empty text after the empty state calls onTextEntered, which also
                // cancels the pending "et" report.
                if (!TextUtils.isEmpty(s.toString()) && isEmptyInput) {
                    onTextEntered();
                }

                // baseHeight is set in onKeyboardChanged when input opens; until then the layout is
                // not resized.
                if (baseHeight == 0) {
                    return;
                }
                int lineCount = editText.getLineCount();
                if (lastLineCount != lineCount) {
                    lastLineCount = lineCount;
                    ViewGroup.LayoutParams layoutParams = editLayout.getLayoutParams();
                    // The height grows one line height per line, capped at three lines; e.g. with
                    // baseHeight 40 and line height 20, four lines give 3*20+40 = 100.
                    lineCount = lineCount > MAX_LINE ? MAX_LINE : lineCount;
                    layoutParams.height = lineCount * editText.getLineHeight() + baseHeight;
                    editLayout.setLayoutParams(layoutParams);
                }
            }
        });
        limitHint = (TextView) container.findViewById(R.id.comment_limit_hint_text);
        allowLayout = container.findViewById(R.id.comment_allow_layout);

        // The avatar is loaded only if a user is logged in when the views are bound.
        User login = LoginManager.getCurrentUser();
        if (login != null) {
            ImageLoaderManager.getInstance().displaySmallImageNoListener(login.getAvatar_url(), avatarView, ImageLoaderManager.buildOptions());
        }
    }

    @Override
    public void onKeyboardChanged(boolean keyboardShown, int keyboardHeight) {
        saveKeyboardHeight(keyboardHeight);

        // When toggleEmoji has set the flag and the panel is not on tab 0, this one callback is
        // consumed and nothing else changes, including replyPosition.
        if (emojiSwitching && emojiPanel.getSelectedTab() != 0) {
            emojiSwitching = false;
            return;
        }
        // Hiding the keyboard over empty text resets the box to its empty state; any other change
        // counts as the input being open.
        if (!keyboardShown && TextUtils.isEmpty(editText.getText())) {
            onTextEmpty();
        } else {
            // The "et" start is reported only when the input opens on tab 0 and no start was
            // recorded since the box last became empty; onTextEntered right after clears the flag,
            // so it is reported once.
            if (showKeyboardNext && emojiPanel.getSelectedTab() == 0) {
                CommentStats.reportStartComment("et");
            }
            onTextEntered();
            if (baseHeight == 0) {
                // baseHeight is the box height with its text lines removed; e.g. a measured height
                // of 100 with two lines of 30 gives 40.
                baseHeight = editLayout.getMeasuredHeight() - editText.getLineHeight() * editText.getLineCount();
            }
            if (replyPosition != -1) {
                // A pending reply position is posted as event 1 once the input opens, and is then
                // cleared below.
                EventBus.getDefault().post(new CommentEvent(1, replyPosition));
            }
        }
        replyPosition = -1;
    }

    public void focusInput() {
        KeyboardUtils.showKeyboard(editText, context);
        editText.requestFocus();
        // Stops the next onKeyboardChanged from reporting an "et" comment start.
        showKeyboardNext = false;
    }

    public void hideInput() {
        KeyboardUtils.hideKeyboard(editText, context);
        editText.clearFocus();
    }

    public View getEditLayout() {
        return editLayout;
    }

    public EditText getEditText() {
        return editText;
    }

    public void resetEmojiIcon() {
        emojiButton.setImageResource(R.drawable.phiz_icon);
    }

    public void onFollowChanged(UGCFollowEvent event) {
        checkCommentLimit(null);
    }

    /**
     * Ignored while commenting is limited. The draft is always cleared, but the hint, tag, focus
     * and pending position are set only when the target has a non-empty nick.
     */
    public void setReplyTarget(int position, Comment target) {
        if (isLimited()) {
            return;
        }
        replyTarget = target;
        editText.setText("");  // clear local draft if exists
        String name = target.getNick();
        int len = TextUtils.isEmpty(name) ? 0 : name.length();
        if (len > 0) {
            editText.setHint(String.format(context.getResources().getString(R.string.ugc_comment_reply_hint), name));
            // The tag holds the target's cid; findReplyTarget compares against it at send time,
            // and onTextEmpty resets it to an empty string.
            editText.setTag(target.getCid());
            focusInput();
            replyPosition = position;
        }
    }

    public boolean isLimited() {
        // The limit state is read from the hint's visibility, which only checkCommentLimit
        // changes.
        return limitHint.getVisibility() == View.VISIBLE;
    }

    private void sendComment() {
        String text = editText.getText().toString();
        // Whitespace-only text is rejected with a toast, but the text that is sent is not trimmed.
        if (TextUtils.isEmpty(text.trim())) {
            Toast.makeText(context, R.string.comment_publish_empty, Toast.LENGTH_SHORT).show();
        } else {
            // The poster receives the Base64 form of the text, not the raw string.
            text = Base64.encodeToString(text.getBytes(), Base64.DEFAULT);
            poster.postComment(text, findReplyTarget((String) editText.getTag()), new CommentSendCallback<Comment>() {
                @Override
                public void onSent(int position, Comment result) {
                    editText.setText("");
                    editText.setHint(context.getResources().getString(R.string.ugc_video_comment_hint));
                    hideInput();
                    // On success the box resets its text and hint and closes. A position other
                    // than -1 is posted as event 0.
                    if (position != -1) {
                        EventBus.getDefault().post(new CommentEvent(0, position));
                    }
                }

                @Override
                public void onSentPending(int position, Comment result) {

                }

                @Override
                public void onFailure(int position, Exception exception) {

                }
            });
        }
    }

    private Comment findReplyTarget(String replyId) {
        // Returns replyTarget only when the tag is non-empty and equals its cid; a null or empty
        // tag, or one left from another target, yields null, so the comment is posted with no
        // reply target.
        return (replyTarget == null || !replyTarget.getCid().equals(replyId) || TextUtils.isEmpty(replyId)) ? null : replyTarget;
    }

    private void onTextEntered() {
        // Only the change from empty to entered cancels the "et" report for the next keyboard
        // opening.
        if (isEmptyInput) {
            showKeyboardNext = false;
        }
        isEmptyInput = false;
        // The icon returns to the emoji face only while the box is not raised beyond the saved
        // keyboard height; e.g. with a saved 800, translationY -500 resets it but -900 does not.
        if (editLayout.getTranslationY() >= -AppConfig.getInt("soft_keyboard_height")) {
            emojiButton.setImageResource(R.drawable.phiz_icon);
        }
    }

    private void onTextEmpty() {
        // Runs once per change to empty: the hint, tag and icon return to the plain comment state,
        // and the next keyboard opening is reported again.
        if (!isEmptyInput) {
            emojiButton.setVisibility(View.VISIBLE);
            editText.setHint(context.getResources().getString(R.string.ugc_video_comment_hint));
            editText.setTag("");
            showKeyboardNext = true;
            emojiButton.setImageResource(R.drawable.phiz_icon);
            isEmptyInput = true;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.comment_post) {
            // A logged-out user is sent to login first. After success the permission is checked
            // again and the comment is sent only if allowed; with no video set, the check returns
            // early and nothing is sent.
            if (!LoginManager.isLoggedIn()) {
                hideInput();
                LoginManager.showCommentLoginWithCallback((Activity) context, new LoginCallback() {

                    @Override
                    public void onSuccess() {
                        checkCommentLimit(new SendCallback() {
                            @Override
                            public void onError() {
                                Toast.makeText(context, "Network error", Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onResult(String message, boolean canComment) {
                                if (canComment) {
                                    sendComment();
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailure() {

                    }

                    @Override
                    public void onCancel() {

                    }
                });
            } else {
                sendComment();
            }
        } else if (id == R.id.comment_edit_img) {
            // On tab 0 with the keyboard hidden the emoji panel is opened directly; otherwise the
            // button toggles between keyboard and panel.
            if (emojiPanel.getSelectedTab() == 0 && !KeyboardUtils.isKeyboardShown((Activity)context)) {
                showEmojiPanel();
            } else {
                toggleEmoji();
            }
        }
    }

    /**
     * A height is stored only when it is positive and no height is saved yet or the saved one
     * equals a third of the screen height; e.g. on a 1920px screen a saved 640 is replaced by 720,
     * but a saved 720 is kept.
     */
    private void saveKeyboardHeight(int keyboardHeight) {
        // 保存键盘高度
        if ((AppConfig.getInt("soft_keyboard_height") <= 0 || AppConfig.getInt("soft_keyboard_height") == DeviceUtils.getScreenHeight(context) / 3)
                && keyboardHeight > 0) {
            AppConfig.putInt("soft_keyboard_height", keyboardHeight);
        }
    }

    private void showEmojiPanel() {
        emojiButton.setImageResource(R.drawable.keyboard_icon);
        EventBus.getDefault().post(new CommentEvent(2, -1));
        emojiPanel.loadDefault();
        // The -1 height passed here is never saved, because only positive heights are stored.
        onKeyboardChanged(true, -1);
        CommentStats.reportStartComment("emoji");
    }

    private void toggleEmoji() {
        // Set before the switch so onKeyboardChanged skips the keyboard callback this causes.
        emojiSwitching = true;
        // 转换表情面板和键盘
        if (KeyboardUtils.isKeyboardShown((Activity)context)) {
            // 切换到EmojiPanel
            if (emojiPanel.getSelectedTab() == 0) {
                // Tab 0 loads the default panel; any other tab just shows the existing one again
                // before tab 2 is selected.
                emojiPanel.loadDefault();
            } else {
                emojiPanel.showPanel();
            }

            emojiPanel.selectTab(2);
            hideInput();
            // 更改输入框图标
            emojiButton.setImageResource(R.drawable.keyboard_icon);
        } else {
            focusInput();
            //如果当前处于表情Tab通知切换到输入键盘
            if (emojiPanel.getSelectedTab() == 2) {
                emojiPanel.selectTab(1);
            }
            emojiButton.setImageResource(R.drawable.phiz_icon);
        }
    }

    private void checkCommentLimit(final SendCallback callback) {
        // Without a login or a video the request is skipped and the callback never fires.
        if (!LoginManager.isLoggedIn() || videoInfo == null) {
            return;
        }
        CanCommentRequest.create(videoInfo.getId(), videoInfo.getUploaderUid(),
                new ResultListener() {

                    @Override
                    public void onSuccess(ParsedResult result) {
                        CanCommentRequest.CommentPermission p = (CanCommentRequest.CommentPermission)result.data;
                        // The allow layout and the limit hint are shown one at a time; the hint
                        // text falls back to a default when the server message is empty.
                        allowLayout.setVisibility(p.canComment ? View.VISIBLE:View.GONE);
                        limitHint.setVisibility(!p.canComment ? View.VISIBLE:View.GONE);
                        if (!p.canComment) {
                            limitHint.setText(!TextUtils.isEmpty(p.message) ? p.message : context.getResources().getString(R.string.comment_limit_default));
                        }
                        if (callback != null) {
                            // The callback receives the server message even when commenting is
                            // allowed.
                            callback.onResult(p.message, p.canComment);
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        if (callback != null) {
                            callback.onError();
                        }
                    }
                }).execute();
    }

    public void setVideoInfo(UgcVideo videoInfo) {
        this.videoInfo = videoInfo;
        // Each new video triggers a fresh permission check; onFollowChanged repeats it for the
        // current video.
        checkCommentLimit(null);
    }

    private interface SendCallback {
        void onError();
        void onResult(String message, boolean canComment);
    }

    public interface CommentPoster<T> {
        void postComment(String text, Comment replyTo, CommentSendCallback<T> callback);
    }

}
