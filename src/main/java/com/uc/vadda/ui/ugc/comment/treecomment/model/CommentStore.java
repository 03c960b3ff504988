/*
 * In-memory cache of one video's comments, kept as a flat list in which each top comment (type 0)
 * is followed by its replies (type 1), with an optional footer (type 4). List responses are merged
 * in by applyResult, new posts are inserted at the end of their group, and deletions remove one
 * reply or a whole group. count is adjusted on posts and deletions and published through
 * CommentParser.postCommentEvent after each change.
 */
package com.uc.vadda.ui.ugc.comment.treecomment.model;

import com.uc.vadda.network.RequestTask.ParsedResult;
import com.uc.vadda.entity.User;
import com.uc.vadda.manager.login.LoginManager;
import com.uc.vadda.ui.ugc.comment.CommentParser;

import java.util.ArrayList;
import java.util.List;

class CommentStore {

    private List<Comment> comments = new ArrayList<Comment>();
    /**
     * Starts at -1 and changes only through increaseCount and removeComment; no server response
     * sets it.
     */
    private int count = -1;

    void clear() {
        // Only the list is cleared; count keeps its value.
        comments.clear();
    }

    /**
     * cacheHours picks the merge: 0 or 6 replace the cache with a non-empty page, 2 puts the page
     * in front, 3 appends it, and any other value changes nothing. An empty page under 0, 6 or 3
     * leaves the cache as it was and adds a footer instead.
     */
    void applyResult(List<Comment> list, int cacheHours) {
        switch (cacheHours) {
            case 0:
            case 6:
                if (list.isEmpty()) {
                    // The footer also goes into list, the same list the repository passes on to
                    // its callback.
                    addFooter(list);
                } else {
                    // clear cache and fill new data
                    comments.clear();
                    comments.addAll(list);
                }
                break;

            case 2:
                comments.addAll(0, list);
                break;

            case 3:
                if (list.isEmpty()) {
                    addFooter(list);
                } else {
                    comments.addAll(list);
                }
                break;
        }
    }

    List<Comment> extractList(ParsedResult result) {
        // The cast assumes result.data holds Comment items; the removal below changes that list in
        // place.
        List<Comment> list = (List<Comment>)result.data;
        if (result.cacheHours == 2 && list.size() >= 1) {
            // mode 2 responses drop their last item
            list.remove(list.size() - 1);
        }
        return list;
    }

    void removeComment(String vid, Comment comment, ResultCallback callback) {
        // oldSize is read before removeGroup removes anything, so the difference is the number of
        // dropped items. Example: count 10 and a top comment with 2 replies removed gives 3
        // dropped and 7 posted. The count never goes below 0.
        int oldSize = comments.size();
        removeGroup(comment, new ResultCallback() {
            @Override
            public void onResult(int position, List<Comment> list) {
                int removed = oldSize - comments.size();
                count = count - removed;
                if (count < 0) {
                    count = 0;
                }
                CommentParser.postCommentEvent(vid, count);
                // The callback runs after the count is published, with the position and list from
                // removeGroup.
                callback.onResult(position, list);
            }
        });
    }

    int insertComment(Comment comment) {
        int position = -1;
        if (comment.getType() == 0) {
            position = 0;
            // New top comments go to the front, so their position is always 0.
            comments.add(0, comment);
        } else {
            int topCommentIndex = CommentIndexUtil.indexOfTopComment(
                    ((Reply)comment).getRootId(), comments);
            // When the reply's top comment is not cached, nothing is stored and -1 is returned.
            if (topCommentIndex >= 0 && comments.size() > 0) {
                if (topCommentIndex == comments.size() - 1) {
                    comments.add(comment);
                    position = comments.size() - 1;
                } else {
                    // insert before the next top comment or the footer
                    int tail = comments.size();
                    // Example: cache [T1, R, R, T2] and a reply to T1 at 0; i = 0 and 1 see
                    // replies, i = 2 sees T2, so the reply lands at 3, the end of T1's group.
                    for (int i = topCommentIndex; i < tail - 1; i++) {
                        Comment next = comments.get(i + 1);
                        if (next.getType() == 0 || next.getType() == 4) {
                            position = i + 1;
                            comments.add(position, comment);
                            break;
                        }
                    }

                    if (position == -1) {
                        // No top comment or footer follows the group, so the reply goes at the end
                        // of the list.
                        comments.add(comment);
                        position = comments.size() - 1;
                    }
                }
            }
        }
        return position;
    }

    Comment buildComment(String vid, String content, Comment replyTo) {
        // Mode 0 builds a top comment and mode 1 a Reply, and the item's type is set to the same
        // number.
        int mode = replyTo != null ? 1 : 0;
        Comment comment;
        if (mode == 1) {
            comment = new Reply();
        } else {
            comment = new Comment();
        }
        comment.setVid(vid);
        comment.setType(mode);
        // Status 3 marks the item pending until handlePostResponse or handlePostError changes it;
        // the cid stays empty until the server supplies one.
        comment.setStatus(3);
        comment.setBody(content);
        // Time is stored as whole seconds since the epoch, in string form.
        comment.setTime(String.valueOf(System.currentTimeMillis() / 1000));

        comment.setUid(LoginManager.getUid());
        final User myself = LoginManager.getCurrentUser();
        comment.setNick(myself != null ? myself.getNickname() : "");
        comment.setAvatar(myself != null ? myself.getAvatar_url() : "");

        if (mode == 1) {
            ((Reply)comment).setReplyToUid(replyTo.getUid());
            ((Reply)comment).setReplyToNick(replyTo.getNick());
            ((Reply)comment).setParentId(replyTo.getCid());
            // A reply to a reply takes over that reply's root, so every reply in a group points at
            // the same top comment; a reply to a top comment uses that comment's cid.
            if (replyTo.getType() == 1) {
                ((Reply)comment).setRootId(((Reply)replyTo).getRootId());
            } else {
                ((Reply)comment).setRootId(replyTo.getCid());
            }
        }
        return comment;
    }

    private void removeGroup(Comment originComment, ResultCallback callback) {
        List<Comment> displayGroup = new ArrayList<Comment>();
        int removedPosition;
        if (originComment instanceof Reply) {
            displayGroup.add(originComment);
            // A reply is removed on its own, and its index from before the removal is reported.
            removedPosition = comments.indexOf(originComment);
        } else {
            // A top comment takes every following Reply with it and stops at the next non-Reply,
            // such as another top comment or the footer; -1 is reported as the position.
            int startPos = comments.indexOf(originComment);
            displayGroup.add(originComment);
            for (int i = startPos + 1; i < comments.size(); i++) {
                Comment comment = comments.get(i);
                if (comment instanceof Reply) {
                    displayGroup.add(comment);
                } else {
                    break;
                }
            }
            removedPosition = -1;
        }
        // removeAll matches by equals, so any other item equal to one in the group is removed as
        // well.
        comments.removeAll(displayGroup);
        // The callback gets a copy, so later changes to the cache do not show through it.
        callback.onResult(removedPosition, new ArrayList<Comment>(comments));
    }

    Comment getComment(int index) {
        // Out-of-range indexes, including the -1 from a failed insert, return null instead of
        // throwing.
        if (index < 0 || index > comments.size() - 1) {
            return null;
        }
        return comments.get(index);
    }

    int indexOfReply(Reply reply) {
        int topCommentPos = CommentIndexUtil.indexOfTopComment(reply.getRootId(), comments);
        if (topCommentPos < 0) {
            throw new RuntimeException("group start pos invalid");
        }
        return topCommentPos;
    }

    List<Comment> getReplyGroup(int groupStart) {
        List<Comment> comments = new ArrayList<Comment>();
        Comment topComment = this.comments.get(groupStart);
        comments.add(topComment);
        for (int i = groupStart + 1; i < this.comments.size(); i++) {
            Comment item = this.comments.get(i);
            // The group ends at the first item that is not a reply, such as the next top comment
            // or the footer.
            if (item.getType() == 1) {
                comments.add(item);
            } else {
                break;
            }
        }
        return comments;
    }

    List<Comment> getPreviewGroup(int groupStart) {
        List<Comment> comments = new ArrayList<Comment>();
        Comment topComment = this.comments.get(groupStart);
        comments.add(topComment);
        for (int i = groupStart + 1; i < this.comments.size(); i++) {
            Comment item = this.comments.get(i);
            if (item.getType() == 1) {
                comments.add(item);
                // Stops once the list holds the top comment and three replies; a group with five
                // replies gives four items.
                if (comments.size() > 3) {
                    break;
                }
            } else {
                break;
            }
        }
        return comments;
    }

    void increaseCount(String vid) {
        // Called after each confirmed post, and the new value is published for the video.
        count += 1;
        CommentParser.postCommentEvent(vid, count);
    }

    private void addFooter(List<Comment> comments) {
        // The footer is added only when the cache does not already end with one, so a run of empty
        // pages adds it once, and later calls put nothing into list.
        if (this.comments.isEmpty() || this.comments.get(this.comments.size() - 1).getType() != 4) {
            Comment footer = new Comment();
            footer.setType(4);
            this.comments.add(footer);

            comments.add(footer);
        }
    }

    interface ResultCallback {
        void onResult(int position, List<Comment> comments);
    }
}
