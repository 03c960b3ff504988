/*
 * Coordinates the video detail comments. A CommentManager fetches, posts, deletes and expands
 * comments, and each of its callbacks applies the change to the TreeCommentAdapter through the
 * list controller. The emoji panel, input view and action handler are built in the constructor and
 * call back into this presenter as poster, menu and more/close listener, while the list controller
 * calls back as its host. bindVideoInfo should run before posting, because postComment reads the
 * uploader uid, and onLoadMore does nothing until it has run. Keyboard changes and comment events
 * move the input and the list, and count changes go to an optional CommentCountListener.
 */
package com.uc.vadda.ui.ugc.videodetail.comment;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.uc.base.lifecycle.LifecycleComponent;
import com.uc.vadda.R;
import com.uc.vadda.blocklist.BlockService;
import com.uc.vadda.common.AppConfig;
import com.uc.vadda.entity.event.UGCFollowEvent;
import com.uc.vadda.lifecycle.tracker.ActivityPresentTracker;
import com.uc.vadda.util.log.Logger;
import com.uc.vadda.ui.ugc.UgcVideo;
import com.uc.vadda.ui.ugc.comment.CommentEvent;
import com.uc.vadda.ui.ugc.comment.CommentStats;
import com.uc.vadda.ui.ugc.comment.ListCallback;
import com.uc.vadda.ui.ugc.comment.LoadingMoreView;
import com.uc.vadda.ui.ugc.comment.ResultCallback;
import com.uc.vadda.ui.ugc.comment.treecomment.CommentActionHandler;
import com.uc.vadda.ui.ugc.comment.treecomment.CommentInputView;
import com.uc.vadda.ui.ugc.comment.treecomment.CommentMenuCallback;
import com.uc.vadda.ui.ugc.comment.treecomment.CommentSendCallback;
import com.uc.vadda.ui.ugc.comment.treecomment.PagedLoadCallback;
import com.uc.vadda.ui.ugc.comment.treecomment.StringResultCallback;
import com.uc.vadda.ui.ugc.comment.treecomment.emoji.EmojiPanel;
import com.uc.vadda.ui.ugc.comment.treecomment.emoji.EmojiPanelPresenter;
import com.uc.vadda.ui.ugc.comment.treecomment.emoji.EmojiUtils;
import com.uc.vadda.ui.ugc.comment.treecomment.model.Comment;
import com.uc.vadda.ui.ugc.comment.treecomment.model.CommentInsertListener;
import com.uc.vadda.ui.ugc.comment.treecomment.model.CommentManager;
import com.uc.vadda.ui.ugc.comment.treecomment.model.CommentTreeView;
import com.uc.vadda.ui.ugc.comment.treecomment.model.Reply;
import com.uc.vadda.ui.ugc.videodetail.VideoDetailActivity;
import com.uc.vadda.ui.ugc.videodetail.videoplay.ViewHeightProvider;
import com.uc.vadda.util.DeviceUtils;
import com.uc.vadda.util.KeyboardUtils;
import com.uc.vadda.util.NetworkUtils;

import java.util.List;

/**
 * 视频详情页评论区的 Presenter
 */

public class VideoCommentPresenter extends LifecycleComponent implements CommentActionHandler.MoreCloseListener, CommentInputView.CommentPoster<Comment>, CommentMenuCallback, CommentHost {

    private CommentListView<Comment> commentList;
    /**
     * Each fetch, post, delete or expand result comes back through a callback that then edits the
     * adapter positions it reports.
     */
    private CommentTreeView<Comment> commentRepository;

    /**
     * Optional; every use checks it for null.
     */
    private CommentCountListener listener;

    private CommentActionHandler actionHandler;

    private CommentInputView commentPanel;
    private EmojiPanelPresenter emojiPanel;

    /**
     * Null until bindVideoInfo is called; onLoadMore checks for this, but postComment does not.
     */
    private UgcVideo videoInfo;
    private Activity activity;
    private VideoDetailActivity.VideoDetailParams detailParams;

    private LoadingMoreView loadingMoreView;
    /**
     * Optional; without it, getPlayerHeight falls back to the screen height.
     */
    private ViewHeightProvider player;

    /**
     * Build order matters. The emoji panel is handed to the input view, the action handler needs
     * the input view, and the list controller comes last because it needs the action handler and
     * the loading footer.
     */
    public VideoCommentPresenter(Activity activity, VideoDetailActivity.VideoDetailParams detailParams) {
        this.activity = activity;
        this.detailParams = detailParams;
        this.loadingMoreView = new LoadingMoreView(this.activity);
        this.emojiPanel = new EmojiPanelPresenter(new EmojiPanel(this.activity, new EmojiPanel.EmojiPanelCallback() {
            @Override
            public void onTabSelected(int index) {
                VideoCommentPresenter.this.emojiPanel.loadEmojis(index);
            }

            @Override
            public void onEmojiSelected(int idx, String emoji) {
                // Inserts the emoji at the cursor and moves the cursor past it; if the result
                // would exceed 400 chars, the text is left unchanged. Example: text "ab", cursor 1
                // and a 2-char emoji leave the emoji between a and b with the cursor at 3.
                EditText editText = VideoCommentPresenter.this.commentPanel.getEditText();
                int pos = editText.getSelectionStart();
                StringBuilder sb = new StringBuilder(editText.getText().toString());
                sb.insert(pos, emoji);
                if (sb.toString().length() <= 400) {
                    editText.setText(sb.toString());
                    editText.setSelection(pos + emoji.length());
                }
            }

            @Override
            public void onDelete() {
                // A synthetic DEL key-down lets the EditText's own key handling do the deletion.
                VideoCommentPresenter.this.commentPanel.getEditText().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
            }

            @Override
            public void onShow() {
                // Showing the emoji panel starts this component, and hiding it stops it.
                VideoCommentPresenter.this.start();
            }

            @Override
            public void onHide() {
                // Resets the list lift and the input position; the soft keyboard is hidden only if
                // it is currently up.
                commentList.hidePanel();
                commentPanel.resetEmojiIcon();
                if (KeyboardUtils.isKeyboardShown(VideoCommentPresenter.this.activity)) {
                    commentPanel.hideInput();
                }
                VideoCommentPresenter.this.stop();
            }

            @Override
            public int getOffset() {
                return VideoCommentPresenter.this.commentPanel.getEditText().getHeight();
            }
        }));
        this.commentPanel = new CommentInputView(this.activity, emojiPanel, this);
        this.actionHandler = new CommentActionHandler(this.activity, commentPanel, this);
        this.actionHandler.setMenuListener(this);
        this.commentRepository = new CommentManager();
        this.commentList = new CommentListController(this, activity, actionHandler, loadingMoreView.getView());
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onStarted() {
        ActivityPresentTracker.getInstance().addPresent("VideoCommentPresenter");
    }

    @Override
    public void onInit(Bundle bundle) {

    }

    /**
     * With no target comment id, the first page is loaded. With an id, comments are loaded from
     * it, the list scrolls to that comment and a reply to it is opened.
     */
    public void loadComments() {
        if (TextUtils.isEmpty(detailParams.singleDetailCommentId)) {
            final long beginReportTime = System.currentTimeMillis();
            this.commentRepository.loadTopComments(new ListCallback<Comment>() {
                @Override
                public void onSuccess(List<Comment> list) {
                    // A null page leaves the list and the count untouched, but the request time is
                    // still reported.
                    if (list != null) {
                        commentList.getAdapter().addAll(list);
                        if (listener != null) {
                            // The count reported is only the size of this first page.
                            listener.onCountUpdated(list.size());
                        }
                    }
                    CommentStats.reportRequest(System.currentTimeMillis() - beginReportTime, "first");
                }

                @Override
                public void onError(Exception ex) {
                    showErrorToast(ex, R.string.g_network_error);
                }
            });
        } else {
            final long beginReportTime = System.currentTimeMillis();
            this.commentRepository.loadCommentsFrom(detailParams.singleDetailCommentId, new ListCallback<Comment>() {
                @Override
                public void onSuccess(final List<Comment> list) {
                    commentList.getAdapter().addAll(list);
                    for (int i = 0; i < list.size(); i++) {
                        if (detailParams.singleDetailCommentId.equals(list.get(i).getCid())) {
                            // These steps run only when the list window has focus; otherwise there
                            // is no scroll and no reply target, but the stats are still reported.
                            if (VideoCommentPresenter.this.commentList.getCommentView().hasWindowFocus()) {
                                final int targetPosition = i;
                                // post runs the scroll on a later pass of the UI thread, after
                                // addAll's change; the reply target is set 500 ms later.
                                VideoCommentPresenter.this.commentList.getCommentView().post(new Runnable() {

                                    @Override
                                    public void run() {
                                        VideoCommentPresenter.this.commentList.scrollToItem(targetPosition);
                                    }
                                });
                                VideoCommentPresenter.this.commentList.getCommentView().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        commentPanel.setReplyTarget(targetPosition, list.get(targetPosition));
                                    }
                                }, 500);
                            }
                            // Stops at the first comment whose cid matches.
                            break;
                        }
                    }
                    CommentStats.reportStartComment("notice");
                    CommentStats.reportRequest(System.currentTimeMillis() - beginReportTime, "middle");
                }

                @Override
                public void onError(Exception ex) {
                    showErrorToast(ex, R.string.g_network_error);
                }
            });
        }
    }

    @Override
    public void onDestroyed() {

    }

    @Override
    public void onStopped() {
        ActivityPresentTracker.getInstance().removePresent("VideoCommentPresenter");
    }

    public void bindVideoInfo(UgcVideo videoInfo) {
        this.videoInfo = videoInfo;
        // Set up before the repository is used; refer also becomes part of the common stats
        // parameters.
        this.commentRepository.init(videoInfo, this.detailParams.refer);
        this.commentList.setUploaderUid(videoInfo.getUploaderUid());
        this.commentPanel.setVideoInfo(videoInfo);
        this.actionHandler.setUploaderUid(videoInfo.getUploaderUid());
        CommentStats.setCommonParams(this.videoInfo.getId(), this.detailParams.refer, this.videoInfo.extraA, this.videoInfo.extraB);
    }

    @Override
    public void postComment(final String encodedContent, final Comment parent, final CommentSendCallback<Comment> callback) {
        // If the uploader, or for a reply the parent's author, is blocked, a toast is shown and
        // the caller gets onSentPending(-1, null); the repository is never called.
        if (BlockService.getInstance().isBeenBlocked(videoInfo.getUploaderUid())
                || (parent != null && BlockService.getInstance().isBeenBlocked(parent.getUid()))) {
            Toast.makeText(this.activity, R.string.blocked_message_tips, Toast.LENGTH_SHORT).show();
            if (callback != null) {
                callback.onSentPending(-1, null);
            }
            return;
        }
        this.commentRepository.postComment(encodedContent, parent, new CommentSendCallback<Comment>() {
            @Override
            public void onSent(int position, Comment comment) {
                // The position must index an existing adapter item; otherwise the success is
                // dropped, with no stats, no callback and no count update.
                if (position >= 0 && position <= commentList.getAdapter().getItems().size() - 1) {
                    Comment c = (Comment) commentList.getAdapter().getItems().get(position);
                    c.setCid(comment.getCid());
                    // Status 2 is set here and in onResend after a send succeeds; onFailure sets
                    // status 1.
                    c.setStatus(2);
                    commentList.getAdapter().notifyCommentChanged(position);
                    // encodedContent is Base64, and the decoded text supplies the length and emoji
                    // counts for the stats.
                    String srcComment = new String(Base64.decode(encodedContent, Base64.DEFAULT));
                    CommentStats.reportSendSuccess(comment == null ? "" : comment.getCid(), srcComment.length(), EmojiUtils.containsUnicodeEmoji(srcComment), EmojiUtils.containsIplEmoji(srcComment));
                    CommentStats.reportEmoji(EmojiUtils.countUnicodeEmojis(srcComment));
                    CommentStats.reportIpl(EmojiUtils.countIplEmojis(srcComment));
                    if (callback != null) {
                        callback.onSent(position, comment);
                    }
                    if (listener != null) {
                        listener.onReplyAdded();
                    }
                }
            }

            @Override
            public void onSentPending(int position, Comment comment) {
                // A pending send closes the emoji panel. Position -1 inserts nothing and does not
                // notify the caller.
                emojiPanel.hidePanel();
                if (position != -1) {
                    commentList.getAdapter().insertItem(position, comment);
                    // Also refreshes the one row above the insert, when there is one.
                    if (position > 0) {
                        commentList.getAdapter().notifyRangeChanged(position - 1, 1);
                    }
                    if (callback != null) {
                        callback.onSentPending(position, comment);
                    }
                }
            }

            @Override
            public void onFailure(int position, Exception ex) {
                CommentStats.reportSendFail(parent == null ? "" : parent.getCid(), ex.getMessage());
                // Messages containing 403 get the privacy-setting text and all others the generic
                // send-failure text; the toast shows even when the position is out of range.
                if (ex.getMessage().contains("403")) {
                    showErrorToast(ex, R.string.ugc_video_comment_fail_for_privacy_setting);
                } else {
                    showErrorToast(ex, R.string.ugc_video_comment_send_fail);
                }
                if (position < 0 || position > commentList.getAdapter().getItems().size() - 1) {
                    return;
                }
                Comment c = (Comment) commentList.getAdapter().getItems().get(position);
                c.setStatus(1);
                commentList.getAdapter().notifyCommentChanged(position);
                if (callback != null) {
                    callback.onFailure(position, ex);
                }
            }
        });
    }

    /**
     * Expanding replaces the replies currently shown with the list from index 4 onward. Example:
     * to 10 and countOfReplies 3 remove rows 8 to 10, then insert list items from index 4 at row
     * 8.
     */
    @Override
    public void onMore(int position, Reply reply) {
        this.commentRepository.expandReplies(position, reply, new CommentInsertListener<Comment>() {
            @Override
            public void onInsert(int from, int to, int countOfReplies, List<Comment> list) {
                commentList.getAdapter().removeRange(to - countOfReplies + 1, countOfReplies);
                commentList.getAdapter().insertAll(to - countOfReplies + 1, list.subList(4, list.size()));
            }

            @Override
            public void onInsert(int parentPosition, int positionInParent, List<Comment> list) {
            }
        });
    }

    @Override
    public void onClose(int position, Reply reply) {
        // Collapsing keeps the parent and the three rows after it, removes the rows from there up
        // to positionInParent, and inserts the list's last item. Example: parent 5 and
        // positionInParent 12 remove 4 rows starting at 9, then insert at 9.
        this.commentRepository.previewReplies(position, reply, new CommentInsertListener<Comment>() {
            @Override
            public void onInsert(int from, int to, int countOfReplies, List<Comment> list) {
            }

            @Override
            public void onInsert(int parentPosition, int positionInParent, List<Comment> list) {
                commentList.getAdapter().removeRange(parentPosition + 3 + 1, positionInParent - parentPosition - 3);
                commentList.getAdapter().insertAll(parentPosition + 3 + 1, list.subList(list.size() - 1, list.size()));
            }
        });
    }

    private void showLoadingIndicator() {
        loadingMoreView.show();
    }

    private void hideLoadingIndicator() {
        loadingMoreView.hide();
    }

    @Override
    public void onLoadMore() {
        // A page is fetched only with network, a bound video and more pages left; otherwise the
        // call returns without showing the indicator.
        if (NetworkUtils.isNetworkAvailable() && this.videoInfo != null && !this.commentRepository.isAtEnd()) {
            showLoadingIndicator();
            final long beginReport = System.currentTimeMillis();
            this.commentRepository.loadMoreTopComments(new ListCallback<Comment>() {
                @Override
                public void onSuccess(List<Comment> list) {
                    // The indicator is hidden on both success and error.
                    hideLoadingIndicator();
                    commentList.getAdapter().addAll(list);
                    CommentStats.reportRequest(System.currentTimeMillis() - beginReport, "more");
                }

                @Override
                public void onError(Exception ex) {
                    hideLoadingIndicator();
                    showErrorToast(ex, R.string.g_network_error);
                }
            });
        }
    }

    @Override
    public void hidePanel() {
        commentPanel.hideInput();
    }

    @Override
    public View getInputLayout() {
        // The input layout, not the list; the list controller translates this view.
        return this.commentPanel.getEditLayout();
    }

    @Override
    public ResultCallback getInputPanel() {
        return commentPanel;
    }

    public void onCommentEvent(CommentEvent event) {
        // Message 2 shifts the input by the saved keyboard height and saves it, 0 scrolls to a
        // posted comment, 1 lifts the list above the keyboard, and any other value does nothing.
        switch (event.getMsg()) {
            case 2:
                // A saved value of 0 or less counts as unset. Example: with no saved value, a 1920
                // screen gives 640.
                int height = AppConfig.getInt("soft_keyboard_height") > 0 ?
                        AppConfig.getInt("soft_keyboard_height") :
                        DeviceUtils.getScreenHeight(VideoCommentPresenter.this.activity) / 3;
                AppConfig.putInt("soft_keyboard_height", height);
                commentList.shiftInputPanel(height);
                break;
            case 0:
                // For these cases the event carries the comment position.
                commentList.scrollToPostedComment(event.getPosition());
                break;
            case 1:
                commentList.adjustForKeyboard(event.getPosition());
        }
    }

    @Override
    public int getPlayerHeight() {
        int playerHeight = DeviceUtils.getScreenHeight(this.activity);
        if (this.player != null) {
            playerHeight = this.player.getViewHeight();
        }
        return playerHeight;
    }

    public void setPlayer(ViewHeightProvider player) {
        this.player = player;
    }

    public void setListener(CommentCountListener listener) {
        this.listener = listener;
    }

    public void toggleInputPanel() {
        View view = getInputLayout();
        // The input counts as shrunk when it has moved up by at least its own height. In that case
        // it is focused unless commentPanel.isLimited(); otherwise the list scrolls by half the
        // screen height.
        boolean isShrink = view.getTranslationY() <= 0f - ((float) view.getHeight());
        if (isShrink) {
            if (!this.commentPanel.isLimited()) {
                this.commentPanel.focusInput();
                CommentStats.reportStartComment("btn");
                return;
            }
            return;
        }
        this.commentList.smoothScrollBy(0, DeviceUtils.getScreenHeight(this.activity) / 2);
    }

    @Override
    public void onKeyboardChanged(boolean isShown, int height) {
        // When the keyboard shows, the input shifts by its height and tab 2 switches to tab 1.
        // When it hides, nothing is reset while tab 2 is selected.
        if (isShown) {
            commentList.shiftInputPanel(height);
            if (emojiPanel.getSelectedTab() == 2) {
                emojiPanel.selectTab(1);
            }
        } else if (emojiPanel.getSelectedTab() != 2) {
            commentList.hidePanel();
            emojiPanel.hidePanel();
        }
    }

    public boolean hideEmojiPanelIfShown() {
        // Tab 0 counts as no panel shown; the method returns true only when it actually hid the
        // panel.
        if (emojiPanel.getSelectedTab() == 0) {
            return false;
        }
        emojiPanel.hidePanel();
        return true;
    }

    public void onFollowChanged(UGCFollowEvent event) {
        commentPanel.onFollowChanged(event);
    }

    private void deleteComment(final int position, Comment comment) {
        // The adapter changes happen only in onRemoved, and the count listener is told after the
        // rows are removed.
        this.commentRepository.deleteComment(position, comment, new PagedLoadCallback<Comment>() {
                    @Override
                    public void onRemoved(int removedPosition, int removedCount, int cardPosition, Comment replacement, boolean removeCard) {
                        // Order matters. The card row is removed, when flagged, before a
                        // replacement reply is inserted at the same slot. removedCount rows are
                        // then removed from the outer position, not cardPosition.
                        if (removeCard) {
                            commentList.getAdapter().removeItem(cardPosition);
                        }
                        if (replacement != null) {
                            commentList.getAdapter().insertItem(cardPosition, replacement);
                        }
                        commentList.getAdapter().removeRange(position, removedCount);
                        if (listener != null) {
                            listener.onCommentDeleted();
                        }
                    }

                    @Override
                    public void onError(Exception ex) {
                        // Unlike showErrorToast, this shows the send-failure text without logging.
                        Toast.makeText(VideoCommentPresenter.this.activity, VideoCommentPresenter.this.activity.getResources().getString(R.string.ugc_video_comment_send_fail), Toast.LENGTH_SHORT).show();
                    }
                }
        );
    }

    /**
     * Logs the exception message, then shows the given string resource as a short toast.
     */
    private void showErrorToast(Exception ex, int textResId) {
        Logger.logObject("VideoCommentPresenter", "exception:" + ex.getMessage());
        Toast.makeText(this.activity, this.activity.getResources().getString(textResId), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onDelete(int position, Comment comment) {
        deleteComment(position, comment);
    }

    @Override
    public void onResend(final int position, final Comment comment) {
        // Updates the comment object passed in and refreshes its position; unlike postComment,
        // there is no block-list or range check.
        this.commentRepository.resendComment(comment, new StringResultCallback() {
            @Override
            public void onResult(String commentId) {
                comment.setCid(commentId);
                comment.setStatus(2);
                commentList.getAdapter().notifyCommentChanged(position);
            }

            @Override
            public void onError(Exception ex) {
                // Only the 403 branch logs, through showErrorToast.
                if (ex.getMessage().contains("403")) {
                    showErrorToast(ex, R.string.ugc_video_comment_fail_for_privacy_setting);
                } else {
                    Toast.makeText(VideoCommentPresenter.this.activity, VideoCommentPresenter.this.activity.getResources().getString(R.string.ugc_video_comment_send_fail), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onReply(int position, Comment comment) {
        // Hands the position and comment to the input view as the reply target.
        this.commentPanel.setReplyTarget(position, comment);
        CommentStats.reportStartComment("reply");
    }

    @Override
    public void onCopy(int position, Comment comment) {
        ClipboardManager clipboard = (ClipboardManager) this.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // A null clipboard service skips both the copy and the toast.
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText("text", comment.getBody()));
            Toast.makeText(this.activity, this.activity.getResources().getString(R.string.ugc_video_comment_copy_suc), Toast.LENGTH_SHORT).show();
        }
    }
}
