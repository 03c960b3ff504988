/*
 * Sits between the caller and the remote repository: each load or edit goes to repo, and the
 * answer comes back through an anonymous callback that updates listBuilder, the displayed list,
 * before the caller is notified. Raw pages pass through buildDisplayList, which limits each reply
 * group to three visible replies behind a guide item and keeps idTracker's paging ids current.
 * Posting swaps the repository's cache positions for positions in the displayed list. Reply
 * preview and expansion take a group from the repository and replace that group in listBuilder,
 * with a trailing guide item.
 */
package com.uc.vadda.ui.ugc.comment.treecomment.model;

import com.uc.vadda.ui.ugc.UgcVideo;
import com.uc.vadda.ui.ugc.comment.ListCallback;
import com.uc.vadda.ui.ugc.comment.treecomment.CommentListCallback;
import com.uc.vadda.ui.ugc.comment.treecomment.CommentSendCallback;
import com.uc.vadda.ui.ugc.comment.treecomment.PagedLoadCallback;
import com.uc.vadda.ui.ugc.comment.treecomment.StringResultCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the displayed list from repository data, adds guide items and tracks the paging ids.
 */
public class CommentManager implements CommentTreeView<Comment> {

    /**
     * Displayed list updated by the callbacks below; the positions that the post callbacks report
     * are indexes into this list.
     */
    private CommentTreeList listBuilder = new CommentTreeList();
    /**
     * Source of raw pages, post and delete results and reply groups; it runs one list load or post
     * at a time and drops loads that start while another is running.
     */
    private CommentTreeLoader<Comment> repo = new CommentRemoteRepository();
    /**
     * Paging ids filled in by buildDisplayList and by confirmed posts; its first id is the anchor
     * that loadMoreTopComments sends.
     */
    private CommentIdTracker idTracker = new CommentIdTracker();

    @Override
    public void previewReplies(final int groupPos, Comment tail, final CommentInsertListener<Comment> listener) {
        showPreviewReplies(groupPos, tail, listener);
    }

    @Override
    public void expandReplies(int movePos, Comment tail, final CommentInsertListener<Comment> listener) {
        showFullReplies(movePos, tail, listener);
    }

    @Override
    public void init(UgcVideo video, String hostUid) {
        repo.init(video, hostUid);
    }

    @Override
    public void loadTopComments(final ListCallback callback) {
        repo.loadTopComments(new ListCallback<Comment>() {
            @Override
            public void onSuccess(List<Comment> list) {
                // recordLatest is true, so the latest id becomes the first item's cid when that
                // item is a top comment; the page is then appended to listBuilder.
                List<Comment> parsedList = buildDisplayList(list, true, true, "");
                listBuilder.addItems(parsedList);
                if (callback != null) {
                    callback.onSuccess(parsedList);
                }
            }

            @Override
            public void onError(Exception e) {
                if (callback != null) {
                    callback.onError(e);
                }
            }
        });
    }

    @Override
    public void loadMoreTopComments(final ListCallback callback) {
        // Pages onward from the first id, which buildDisplayList last set to the cid of the final
        // top comment it saw; recordLatest is false here, so the latest id keeps its value.
        repo.loadMoreTopComments(idTracker.getFirstId(), new ListCallback<Comment>() {
            @Override
            public void onSuccess(List<Comment> list) {
                List<Comment> parsedList = buildDisplayList(list, false, true, "");
                listBuilder.addItems(parsedList);
                if (callback != null) {
                    callback.onSuccess(parsedList);
                }
            }

            @Override
            public void onError(Exception e) {
                if (callback != null) {
                    callback.onError(e);
                }
            }
        });
    }

    @Override
    public void loadCommentsFrom(final String cid, final ListCallback callback) {
        repo.loadCommentsFrom(cid, new ListCallback<Comment>() {
            @Override
            public void onSuccess(List<Comment> list) {
                // The requested cid is the special key, so a reply with that id stays visible even
                // when its group is collapsed.
                List<Comment> parsedList = buildDisplayList(list, true, true, cid);
                listBuilder.insertItems(0, parsedList);
                if (callback != null) {
                    callback.onSuccess(parsedList);
                }
            }

            @Override
            public void onError(Exception e) {
                if (callback != null) {
                    callback.onError(e);
                }
            }
        });
    }

    @Override
    public void postComment(String content, Comment replyTo,
            final CommentSendCallback callback) {
        repo.postComment(content, replyTo, new CommentSendCallback() {

            // Displayed-list position of this post's pending item; -1 until onSentPending runs and
            // again after a confirmed send. The repository calls onSentPending before it starts
            // the request, so the position is already set when onSent or onFailure arrives.
            private int position = -1;

            @Override
            public void onSent(int hostPosition, Object comment) {
                finishSent(hostPosition, (Comment)comment);
            }

            @Override
            public void onSentPending(int hostPosition, Object comment) {
                addPending(hostPosition, (Comment)comment);
            }

            @Override
            public void onFailure(final int hostPosition, final Exception e) {
                if (callback != null) {
                    // The repository's cache position is ignored; the caller gets the
                    // displayed-list position, or -1 when no pending item was added, as when the
                    // repository refused the post because another request was running.
                    callback.onFailure(position, e);
                }
            }

            public void finishSent(int hostPosition, Comment comment) {
                if (callback != null) {
                    callback.onSent(this.position, comment);
                }
                // Recording the server cid keeps the latest id current and also fills the first id
                // if no page has set it yet.
                idTracker.recordId(comment.getCid());
                resetPosition();
            }

            public void addPending(int hostPosition, Comment comment) {
                // The pending comment is added to the displayed list, and its index there, not
                // hostPosition, is what the caller and the later callbacks receive.
                this.position = listBuilder.addItem(comment);
                if (callback != null) {
                    callback.onSentPending(this.position, comment);
                }
            }

            private void resetPosition() {
                this.position = -1;
            }
        });
    }

    @Override
    public void resendComment(final Comment comment, final StringResultCallback callback) {
        repo.resendComment(comment, new StringResultCallback() {
            @Override
            public void onResult(String body) {
                if (callback != null) {
                    callback.onResult(body);
                }
            }

            @Override
            public void onError(Exception e) {
                if (callback != null) {
                    callback.onError(e);
                }
            }
        });
    }

    @Override
    public void deleteComment(final int position, final Comment comment,
            final PagedLoadCallback callback) {

        repo.deleteComment(position, comment, new CommentListCallback<Comment>() {
            @Override
            public void onRemoved(List<Comment> comments, int groupPos) {
                // By now the repository has removed the comment, and for a top comment its
                // replies, from its cache; it passes the remaining cache list and the removed
                // reply's cache index, or -1 for a top comment, on to listBuilder together with
                // the displayed position.
                listBuilder.removeComment(position, comments, groupPos, callback);
            }

            @Override
            public void onError(Exception e) {
                if (callback != null) {
                    callback.onError(e);
                }
            }
        });
    }

    @Override
    public boolean isAtEnd() {
        return listBuilder.isTailEnd();
    }

    /**
     * Expands a group to every cached reply. The repository answers at once through the
     * four-argument onInsert with the top comment followed by all its replies; a type 3 guide is
     * appended, the listBuilder group found from the tail reply is replaced, and the listener gets
     * removed + 1 as the loaded size.
     */
    public void showFullReplies(final int posedItemPos, Comment tail, final CommentInsertListener<Comment> listener) {
        repo.expandReplies(posedItemPos, tail, new CommentInsertListener<Comment>() {
            @Override
            public void onInsert(int groupPos, int clickedPos, int loadedSize, List<Comment> comments) {
                Reply moreGuide = new Reply();
                moreGuide.setType(3);
                // getReplyGroup puts the top comment first, so the guide carries that group's root
                // id.
                moreGuide.setRootId(comments.get(0).getCid());
                comments.add(moreGuide);

                int groupStart = listBuilder.getGroupStart((Reply)tail);
                int removed = listBuilder.countAndResetFlags(groupStart);
                listBuilder.replaceGroup(groupStart, comments);
                listener.onInsert(groupPos, clickedPos, removed + 1, comments);
            }

            @Override
            public void onInsert(int groupPos, int clickedPos, List<Comment> comments) {
                // loadFullReplies only calls the four-argument overload, so reaching this one
                // means the listener went to the wrong call.
                throw new RuntimeException("close click listener can't be call here");
            }
        });
    }

    /**
     * Collapses a group back to its preview. The repository answers through the three-argument
     * onInsert with the top comment and at most three replies; a type 2 guide is appended,
     * listBuilder's group for that root id is set to this list, and the listener gets
     * listBuilder's group start instead of the cache index.
     */
    public void showPreviewReplies(int clickedPos, Comment closeTail, final CommentInsertListener<Comment> listener) {
        repo.previewReplies(clickedPos, closeTail, new CommentInsertListener<Comment>() {
            @Override
            public void onInsert(int groupPos, int clickedPos, int loadedSize, List<Comment> comments) {
                // loadPreviewReplies only calls the three-argument overload, so this one must
                // never be reached.
                throw new RuntimeException("more click listener can't be call here");
            }

            @Override
            public void onInsert(int groupPos, int clickedPos, List<Comment> comments) {

                // append a guide item to the group
                Reply closeGuide = new Reply();
                closeGuide.setType(2);
                closeGuide.setRootId(comments.get(0).getCid());
                comments.add(closeGuide);

                // getPreviewGroup also starts with the top comment, so its cid is the group's root
                // id.
                String rootId = comments.get(0).getCid();
                int groupStart = listBuilder.getGroupStart(rootId);
                listBuilder.setGroup(groupStart, comments);
                listener.onInsert(groupStart, clickedPos, comments);
            }
        });
    }

    /**
     * Turns a raw page into display items in one pass. Top comments (type 0) and footers (type 4)
     * pass through unchanged, and items of any other type are dropped. Up to three replies (type
     * 1) are kept per group; then a single type 2 guide with the group's root id is added, and the
     * group's later replies are dropped. For example, a top comment with five replies gives T, R1,
     * R2, R3, guide. A reply whose cid equals specialKey is always kept.
     */
    private List<Comment> buildDisplayList(List<Comment> comments, boolean recordLatest, boolean goDeeper,
            String specialKey) {
        List<Comment> result = new ArrayList<Comment>();
        String currentTopId = "";
        int childCount = 0;
        for (int i = 0; i < comments.size(); i++) {
            Comment comment = comments.get(i);
            boolean special = comment.getCid().equals(specialKey);
            if (comment.getType() == 0) {
                result.add(comment);

                currentTopId = comment.getCid();
                // Starts at 1 with the top comment counted, so replies raise it to 2, 3 and 4, and
                // the fourth reply finds it above 3 and adds the guide instead.
                childCount = 1;

                if (recordLatest && i == 0) {
                    idTracker.setLatestId(comment.getCid());
                }

                // Overwritten for every top comment, so after the loop the first id holds the cid
                // of the page's last top comment.
                if (goDeeper) {
                    idTracker.setFirstId(comment.getCid());
                }
            } else if (comment.getType() == 1) {
                boolean specialAdd = false;
                if (special) {
                    Comment last = result.get(result.size() - 1);
                    // A special reply that arrives after the group has collapsed goes just before
                    // the guide and is marked pinned; continue skips the count and guide steps.
                    if (last.getType() == 2) {
                        ((Reply)comment).setPinned(true);
                        result.add(result.size() - 1, comment);
                        continue;
                    }
                    result.add(comment);
                    // Already added, so the step below must not add it again, and it does not
                    // count toward the three replies.
                    specialAdd = true;
                }

                // once a group has shown three replies, the rest collapse behind a guide item
                Comment last = result.get(result.size() - 1);
                if (last.getType() != 2) {
                    if (childCount > 3) {
                        Reply moreGuide = new Reply();
                        moreGuide.setType(2);
                        moreGuide.setRootId(currentTopId);
                        result.add(moreGuide);
                    } else {
                        if (!specialAdd) {
                            result.add(comment);
                            childCount++;
                        }
                    }
                }
            } else if (comment.getType() == 4) {
                result.add(comment);
            }
        }
        return result;
    }
}
