/*
 * Talks to the server for one video and keeps a local CommentStore in step with it. Page loads go
 * through fetchPage, and each list response is applied to the store before the callback sees it; a
 * post caches a pending item first, then confirms it or marks it failed when the response arrives.
 * The requesting flag is set by list loads and posts: while it is set, or before init has set a
 * host, further loads are dropped silently and posts fail at once. Reply preview and expansion are
 * answered straight from the store without a request.
 */
package com.uc.vadda.ui.ugc.comment.treecomment.model;

import android.util.Base64;

import com.uc.vadda.network.RequestTask.ParsedResult;
import com.uc.vadda.network.RequestTask.ResultListener;
import com.uc.vadda.api.request.CommentDetailRequest;
import com.uc.vadda.api.request.CommentListRequest;
import com.uc.vadda.api.request.PostCommentRequest;
import com.uc.vadda.manager.login.LoginManager;
import com.uc.vadda.ui.ugc.UgcVideo;
import com.uc.vadda.ui.ugc.comment.CommentStats;
import com.uc.vadda.ui.ugc.comment.ListCallback;
import com.uc.vadda.ui.ugc.comment.treecomment.CommentListCallback;
import com.uc.vadda.ui.ugc.comment.treecomment.CommentSendCallback;
import com.uc.vadda.ui.ugc.comment.treecomment.StringResultCallback;

import java.util.List;

public class CommentRemoteRepository implements CommentTreeLoader<Comment> {

    /**
     * Local copy of the video's comments; every cache position handed out here is an index into
     * this store.
     */
    private CommentStore cache = new CommentStore();
    /**
     * Cleared in both the success and the error branch of each request, so a failed request does
     * not block later ones.
     */
    private boolean requesting = false;
    private UgcVideo host = null;

    @Override
    public void previewReplies(int groupPos, Comment tail, final CommentInsertListener<Comment> listener) {
        loadPreviewReplies(groupPos, tail, listener);
    }

    @Override
    public void expandReplies(int movePos, Comment tail, final CommentInsertListener<Comment> listener) {
        loadFullReplies(movePos, tail, listener);
    }

    @Override
    public void init(UgcVideo video, String hostUid) {
        host = video;
        // Clearing keeps comments from the previous video out of the new one.
        cache.clear();
    }

    @Override
    public void loadTopComments(ListCallback<Comment> callback) {
        // The three loads differ only in the mode, anchor cid and include flag passed to
        // CommentListRequest; the first page sends no anchor.
        fetchPage(0, "", 1, callback);
    }

    @Override
    public void loadMoreTopComments(String latestId, ListCallback<Comment> callback) {
        fetchPage(3, latestId, 0, callback);
    }

    @Override
    public void loadCommentsFrom(String previousId, ListCallback<Comment> callback) {
        fetchPage(6, previousId, 1, callback);
    }

    @Override
    public void postComment(String content, Comment replyTo, final CommentSendCallback<Comment> callback) {
        // Unlike fetchPage, a refused post reports onFailure with position -1, and nothing is
        // cached.
        if (requesting || isHostMissing()) {
            if (callback != null) {
                callback.onFailure(-1, new RuntimeException("requesting server,please try later"));
            }
            return;
        }

        // mark as requesting
        requesting = true;

        // add comment to cache and notify sending callback
        final int position = addNewComment(content, replyTo, callback);

        // send request, listen on sending result
        PostCommentRequest.create(host.getId(), host.getUploaderUid(), LoginManager.getUid(),
                content, replyTo != null ? replyTo.getCid() : "", host.getTag(),
                host.getUuid(), host.getCategory(), new ResultListener() {

                    @Override
                    public void onSuccess(ParsedResult result) {
                        // Cleared before the response is handled, so a listener that posts again
                        // from its callback is not refused.
                        requesting = false;
                        // position was captured when the pending item was cached; -1 means a reply
                        // whose top comment was not in the store, so there is no pending item to
                        // confirm.
                        handlePostResponse(position, result, callback);
                    }

                    @Override
                    public void onError(Exception e) {
                        requesting = false;
                        handlePostError(position, e, callback);
                    }
                }).execute();
    }

    @Override
    public void resendComment(Comment comment, final StringResultCallback callback) {
        // Only a Reply carries a parent id, so a top comment is resent with no reply target.
        Reply replyTo = comment instanceof Reply ? (Reply)comment : null;
        // The cached body is plain text because addNewComment decoded it, so it is Base64-encoded
        // again to match what postComment sends. On success, result.extra, the value postComment
        // stores as the new cid, goes to the callback; neither the store nor the requesting flag
        // is touched.
        PostCommentRequest.create(host.getId(), host.getUploaderUid(), LoginManager.getUid(),
                Base64.encodeToString(comment.getBody().getBytes(), Base64.DEFAULT),
                replyTo != null ? replyTo.getParentId() : "", host.getTag(),
                host.getUuid(), host.getCategory(), new ResultListener() {

                    @Override
                    public void onSuccess(ParsedResult result) {
                        if (result.status != 1) {
                            callback.onError(new RuntimeException(
                                    "response status invalid " + result.status));
                        } else {
                            callback.onResult(result.extra);
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        callback.onError(e);
                    }
                }).execute();
    }

    @Override
    public void deleteComment(final int position, final Comment comment,
            final CommentListCallback<Comment> callback) {

        // Status 1 marks a post that failed, so the server never saw it; a success result is built
        // locally, and the item is removed from the store without a request.
        if (comment.getStatus() == 1) {
            ParsedResult result = new ParsedResult<>();
            result.status = 1;
            handleDeleteResponse(comment, result, callback);
        } else {
            String uid = "";
            if (LoginManager.isLoggedIn()) {
                uid = LoginManager.getUid();
            }
            // Any other comment is removed from the store only after this request returns status
            // 1.
            CommentDetailRequest.create(host.getId(), uid, comment.getCid(),
                    new ResultListener() {
                        @Override
                        public void onSuccess(ParsedResult result) {
                            handleDeleteResponse(comment, result, callback);
                        }

                        @Override
                        public void onError(Exception e) {
                            handleDeleteError(e, callback);
                        }
                    }).execute();
        }
    }

    public void loadFullReplies(int posedItemPos, Comment tail,
            CommentInsertListener listener) {
        // indexOfReply throws when the reply's top comment is not in the store.
        int groupPos = cache.indexOfReply((Reply)tail);
        // -1 is passed as the loaded size; CommentManager works out its own value.
        listener.onInsert(groupPos, posedItemPos, -1, cache.getReplyGroup(groupPos));
    }

    public void loadPreviewReplies(int posedItemPos, Comment closeTail,
            CommentInsertListener<Comment> listener) {
        int groupPos = cache.indexOfReply((Reply)closeTail);
        // Answers through the three-argument onInsert, the only overload that CommentManager's
        // preview listener accepts.
        listener.onInsert(groupPos, posedItemPos, cache.getPreviewGroup(groupPos));
    }

    /**
     * mode and includeStart go straight to CommentListRequest. A busy or uninitialised repository
     * drops the call without invoking the callback, so the caller gets no error for it.
     */
    private void fetchPage(int mode, String cid, final int includeStart,
            final ListCallback<Comment> callback) {
        if (requesting || isHostMissing()) {
            return;
        }
        requesting = true;
        CommentListRequest.create(mode, host.getId(), cid, includeStart,
                new ResultListener() {
                    @Override
                    public void onSuccess(final ParsedResult result) {
                        requesting = false;
                        handleListResponse(result, callback);
                    }

                    @Override
                    public void onError(Exception e) {
                        requesting = false;
                        handleListError(e, callback);
                    }
                }).execute();
    }

    private void handleListResponse(ParsedResult result,
            ListCallback<Comment> callback) {
        // extractList may trim the list and applyResult may append a footer to it, so the callback
        // receives the same list the store was updated with.
        List<Comment> parsedList = cache.extractList(result);
        cache.applyResult(parsedList, result.cacheHours);
        if (callback != null) {
            callback.onSuccess(parsedList);
        }
    }

    private void handleListError(Exception e, ListCallback callback) {
        if (callback != null) {
            callback.onError(e);
        }
    }

    private void handleDeleteResponse(final Comment comment,
            ParsedResult result, final CommentListCallback<Comment> callback) {
        // Only status 1 counts as success; any other status leaves the store untouched.
        if (result.status != 1) {
            if (callback != null) {
                callback.onError(new RuntimeException("fail, response status is " + result.status));
            }
            return;
        }
        // The store reports the removed reply's old index, or -1 for a top comment, together with
        // a copy of the remaining list.
        cache.removeComment(host.getId(), comment, new CommentStore.ResultCallback() {
            @Override
            public void onResult(int position, List<Comment> comments) {
                if (callback != null) {
                    callback.onRemoved(comments, position);
                }
            }
        });
    }

    private void handleDeleteError(Exception e, CommentListCallback<Comment> callback) {
        if (callback != null) {
            callback.onError(e);
        }
    }

    private int addNewComment(String rawBody, Comment replyTo,
            CommentSendCallback<Comment> callback) {
        // rawBody arrives Base64-encoded; the decoded text is what gets cached and shown, and its
        // length is what gets reported.
        String content = new String(Base64.decode(rawBody.getBytes(), Base64.DEFAULT));
        CommentStats.reportSendComment(replyTo != null ? replyTo.getCid() : "", content.length());
        Comment comment = cache.buildComment(host.getId(), content, replyTo);
        // Returns -1 when a reply's top comment is not in the store; the item is then not cached,
        // but onSentPending still fires with -1.
        int position = cache.insertComment(comment);
        if (callback != null) {
            callback.onSentPending(position, comment);
        }
        return position;
    }

    private void handlePostResponse(int position, ParsedResult result,
            CommentSendCallback<Comment> callback) {
        if (result.status != 1) {
            callback.onFailure(position, new RuntimeException("status fail " + result.status));
            return;
        }

        if (position < 0) {
            // The reply was never cached, so there is no pending item to confirm.
            cache.increaseCount(host.getId());
            return;
        }

        // only a pending comment (status 3) may be confirmed
        Comment comment = cache.getComment(position);
        // buildComment sets status 3, so this check makes sure the slot still holds the pending
        // item; otherwise an exception is thrown instead of confirming some other item.
        if (comment == null || comment.getStatus() != 3) {
            throw new RuntimeException("comment bean invalid");
        }
        // Status 2 marks the post as confirmed, and the server id in result.extra replaces the
        // empty cid the item was built with.
        comment.setStatus(2);
        comment.setCid(result.extra);

        if (callback != null) {
            callback.onSent(position, comment);
        }

        // Counted only for a confirmed post; increaseCount also publishes the new count for the
        // video.
        cache.increaseCount(host.getId());
    }

    private void handlePostError(int position, Exception e,
            CommentSendCallback<Comment> callback) {
        if (position < 0) {
            // The reply was never cached, so there is no pending item to mark.
            if (callback != null) {
                callback.onFailure(position, e);
            }
            return;
        }
        Comment comment = cache.getComment(position);
        // Status 1 marks the post as failed. deleteComment later removes such items without a
        // request.
        if (comment == null || comment.getStatus() != 3) {
            throw new RuntimeException("comment bean invalid");
        }
        comment.setStatus(1);
        if (callback != null) {
            callback.onFailure(position, e);
        }
    }

    private boolean isHostMissing() {
        return host == null;
    }
}
