/*
 * Keeps comments in one flat list, in which each top comment (type 0) is followed by its group of
 * entries, and edits that list in place. A group is found from a reply's root id through
 * CommentIndexUtil. It ends at the next type-0 entry or, in some methods, at the first entry that
 * is not a Reply. removeComment decides which card to drop or fill, applies the change, then
 * reports to a PagedLoadCallback using positions taken before the removal.
 */
package com.uc.vadda.ui.ugc.comment.treecomment.model;

import com.uc.vadda.ui.ugc.comment.treecomment.PagedLoadCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Manage the comments tree.
 */
class CommentTreeList {
    /**
     * The display-order list; every position passed in or returned is an index into it.
     */
    private List<Comment> items;

    CommentTreeList() {
        items = new ArrayList<>();
    }

    void addItems(List<Comment> comments) {
        items.addAll(comments);
    }

    void insertItems(int payloadStartPos, List<Comment> payload) {
        // payloadStartPos must lie within 0..size, or addAll throws.
        items.addAll(payloadStartPos, payload);
    }

    /**
     * Takes a deleted comment out of the list and reports the change. For a type-0 start the
     * group is that entry plus the run of Reply entries after it. Otherwise
     * the group is only the start entry, and the scan from its type-0 root finds the last type 2
     * or 3 entry.
     */
    void removeComment(int groupPos, List<Comment> payload, int payloadStartPos, PagedLoadCallback<Comment> callback) {
        Comment groupStart;
        List<Comment> group = new ArrayList<>();
        groupStart = items.get(groupPos);
        group.add(groupStart);
        boolean needRemoveExpandCard = false;
        Comment appended = null;
        int appendedPos = 0;

        boolean isTopComment = groupStart.getType() == 0;
        if (isTopComment) {
            // 一级评论：收集其后紧跟的回复
            for (int i = groupPos + 1; i < items.size(); i++) {
                Comment comment = items.get(i);
                if (comment instanceof Reply) {
                    group.add(comment);
                } else {
                    break;
                }
            }
        } else {
            // 回复：统计组内条数并查找卡片的位置
            int startPos = getGroupStart(((Reply) groupStart).getRootId());
            // flag and appendedPos follow whichever type-2 or type-3 entry comes last before the
            // next top comment: flag is 1 for type 2, 2 for type 3, and stays 0 if neither
            // appears.
            int flag = 0;
            int count = 1;

            for (int i = startPos + 1; i < items.size(); i++) {
                Comment comment = items.get(i);
                if (comment.getType() == 0) {
                    break;
                } else {
                    count++;
                    if (comment.getType() == 3) {
                        flag = 2;
                        appendedPos = i;
                    } else if (comment.getType() == 2) {
                        flag = 1;
                        appendedPos = i;
                    }
                }
            }

            if (flag == 1) {
                // With a type-2 card, the first payload entry from payloadStartPos that is not
                // already in the list becomes the replacement; appended stays null if every one is
                // present.
                for (int i = payloadStartPos; i < payload.size(); i++) {
                    Comment comment = payload.get(i);
                    if (!items.contains(comment)) {
                        appended = comment;
                        break;
                    }
                }
            } else {
                appended = null;
            }

            // Here group holds one entry, so this is true when a card exists and count is at most
            // 6. E.g. a root at 10 followed by five entries gives count 6, and 6 - 1 - 2 = 3.
            needRemoveExpandCard = (flag == 2 || flag == 1) && count - group.size() - 2 <= 3;
        }

        applyGroupChange(needRemoveExpandCard, appended, appendedPos, group);
        callback.onRemoved(groupPos, group.size(), appendedPos, appended, needRemoveExpandCard);
    }

    private void applyGroupChange(
            boolean removeFlag, Comment insert, int insertPos, List<Comment> group) {
        // With both flags set, the entry at insertPos is swapped for the new one; with only
        // insert, the new entry goes in front of it. Both index edits happen before the group is
        // removed by equality, because removing the group first would shift insertPos.
        if (removeFlag) {
            items.remove(insertPos);
        }
        if (insert != null) {
            items.add(insertPos, insert);
        }
        items.removeAll(group);
    }

    /**
     * 将新评论加入当前列表,返回插入的位置
     *
     * @param comment 评论
     * @return 正常应该返回一个 >=0 的插入位置
     * <p>
     * 若返回 -1,表述插入位置异常
     */
    int addItem(Comment comment) {
        int position;
        // A new top comment always goes to the head, so position 0 is returned.
        if (comment.getType() == 0) {
            position = 0;
            items.add(0, comment);
        } else {
            String rootId;
            rootId = ((Reply) comment).getRootId();
            position = CommentIndexUtil.indexOfTopComment(rootId, items);

            if (position < 0 || items.size() <= 0) {
                return -1;
            }

            // A root at the tail has no following entries, so the reply is simply appended.
            if (position == items.size() - 1) {
                items.add(comment);
                return items.size() - 1;
            }

            // 找顶级评论下面的第一个卡片或下一条一级评论处插入自己
            int size = items.size();
            // E.g. a root at 0 with a type-3 entry at 2 places the reply at 2 and pushes the card
            // down. Stopping at a type-2 entry also marks the reply pinned, which
            // countAndResetFlags later counts.
            for (int index = position; index < size - 1; index++) {
                Comment tmp = items.get(index + 1);
                if (tmp.getType() == 0 || tmp.getType() == 3
                        || tmp.getType() == 2 || tmp.getType() == 4) {
                    position = index + 1;
                    if (tmp.getType() == 2) {
                        ((Reply) comment).setPinned(true);
                    }
                    items.add(position, comment);
                    return position;
                }
            }

            // 没有找到插入点时追加到末尾
            items.add(comment);
            return items.size() - 1;
        }
        return position;
    }

    /**
     * 返回指定评论下面被标记的回复数量，并清除这些标记
     *
     * @param position 评论下标
     * @return 被标记的回复数量
     */
    int countAndResetFlags(int position) {
        int count = 0;
        // Only the unbroken run of Reply entries after position is checked; the first non-Reply
        // ends the scan.
        for (int i = position + 1; i < items.size(); i++) {
            Comment next = items.get(i);
            if (next instanceof Reply) {
                Reply reply = (Reply) next;
                if (reply.isPinned()) {
                    count++;
                    reply.setPinned(false);
                }
            } else {
                break;
            }
        }
        return count;
    }

    /**
     * 返回组中第一条评论的位置
     *
     * @param comment 组中的任意一条评论
     * @return 组中第一条评论的位置
     */
    int getGroupStart(Reply comment) {
        return getGroupStart(comment.getRootId());
    }

    /**
     * 返回组中第一条评论的位置
     *
     * @param rootId 组中任意一条评论的 rootId
     * @return 组中第一条评论的位置
     */
    int getGroupStart(String rootId) {
        int index = CommentIndexUtil.indexOfTopComment(rootId, items);

        if (index < 0) {
            // A missing root throws here, where addItem returns -1 instead.
            throw new RuntimeException("group start pos invalid");
        }

        return index;
    }

    /**
     * 更新指定组
     *
     * @param groupStart 组第一条评论的 index
     * @param replies    最新组内评论数据
     * @return 组第一条评论的 index
     */
    int replaceGroup(int groupStart, List<Comment> replies) {
        List<Comment> group = new ArrayList<>();
        group.add(items.get(groupStart));
        // The old group is the root plus the following run of Reply entries. The root itself is
        // removed as well, so whatever replies holds is what starts at groupStart afterwards.
        for (int i = groupStart + 1; i < items.size(); i++) {
            Comment reply = items.get(i);

            if (reply instanceof Reply) {
                group.add(reply);
            } else {
                break;
            }
        }
        items.removeAll(group);
        items.addAll(groupStart, replies);
        return groupStart;
    }

    /**
     * Same replacement as replaceGroup, without returning the position.
     */
    void setGroup(int position, List<Comment> list) {
        List<Comment> comments = new ArrayList<>();
        comments.add(items.get(position));
        for (int i = position + 1; i < items.size(); i++) {
            Comment comment = items.get(i);
            if (comment instanceof Reply) {
                comments.add(comment);
            } else {
                break;
            }
        }
        items.removeAll(comments);
        items.addAll(position, list);
    }

    boolean isTailEnd() {
        // An empty list, or one whose last entry is type 4, counts as at the tail end.
        return items.isEmpty() || items.get(items.size() - 1).getType() == 4;
    }
}
