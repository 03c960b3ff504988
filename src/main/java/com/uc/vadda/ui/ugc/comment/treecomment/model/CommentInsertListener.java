package com.uc.vadda.ui.ugc.comment.treecomment.model;

import java.util.List;

/**
 * The four-argument form also carries the group position. Its pos is relative to that group.
 */
public interface CommentInsertListener<T> {
    /**
     * 因为展开回复或预览回复
     *
     * @param pos     插入位置
     * @param insertN 插入的数量
     * @param payload 插入的数据
     */
    void onInsert(int pos, int insertN, List<T> payload);

    /**
     * 因为加载更多回复
     *
     * @param pos     插入数据相对于分组的位置
     * @param insertN 实际插入数据个数
     * @param group   分组位置
     * @param payload 插入的数据
     */
    void onInsert(int pos, int insertN, int group, List<T> payload);
}
