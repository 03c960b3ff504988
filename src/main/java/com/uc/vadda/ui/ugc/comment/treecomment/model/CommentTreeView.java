package com.uc.vadda.ui.ugc.comment.treecomment.model;

import com.uc.vadda.ui.ugc.UgcVideo;
import com.uc.vadda.ui.ugc.comment.ListCallback;
import com.uc.vadda.ui.ugc.comment.treecomment.CommentSendCallback;
import com.uc.vadda.ui.ugc.comment.treecomment.PagedLoadCallback;
import com.uc.vadda.ui.ugc.comment.treecomment.StringResultCallback;

/**
 * 评论视图
 *
 * @param <T> 评论对象
 */
public interface CommentTreeView<T> {
    /**
     * Init
     *
     * @param video UGC Video
     */
    void init(UgcVideo video, String guid);

    /**
     * 获取更多评论
     *
     * @param listener 评论列表监听器
     */
    void loadMoreTopComments(ListCallback<T> listener);

    /**
     * 获取从指定评论开始的一页评论
     *
     * @param listener 评论列表监听器
     */
    void loadCommentsFrom(String cid, ListCallback<T> listener);

    /**
     * 列表是否已到末尾（没有更多评论可加载）
     *
     * @return boolean
     */
    boolean isAtEnd();

    /**
     * 获取列表
     *
     * @param listener 评论列表监听器
     */
    void loadTopComments(ListCallback<T> listener);

    /**
     * 删除评论、回复
     */
    void deleteComment(int position, Comment comment, PagedLoadCallback<T> listener);

    /**
     * 展开 N 条回复
     */
    void expandReplies(int pos, T payload, CommentInsertListener<T> listener);

    /**
     * 重发发送失败的评论、回复
     */
    void resendComment(Comment comment, StringResultCallback listener);

    /**
     * 展开卡片预览
     */
    void previewReplies(int pos, T payload, CommentInsertListener<T> listener);


    /**
     * 提交评论
     *
     * @param text     评论内容
     * @param listener 提交监听器
     */
    void postComment(String text, Comment replyTo, CommentSendCallback<T> listener);
}
