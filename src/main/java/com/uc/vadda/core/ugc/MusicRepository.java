package com.uc.vadda.core.ugc;

import com.uc.vadda.core.NotifyTarget;

import java.util.List;

/**
 * ugc音频管理器
 */
public interface MusicRepository extends NotifyTarget {

    /**
     * 获取tab信息列表
     */
    List<TabInfo> getTabs();

    /**
     * 获取音频列表的列表
     */
    List<MusicItem> getMusicList();

    /**
     * 添加音频到音频列表中
     */
    boolean addMusic(MusicItem musicItem);

    /**
     * 获取指定tab下分页加载的部分音频数据
     */
    List<MusicItem> getMusicPage(int tabId, int tabName);

    /**
     * 搜索音频
     */
    List<MusicItem> searchMusic(String keyword);

    /**
     * 删除指定的音频
     */
    boolean removeMusic(MusicItem musicItem);

    /**
     * 更新队列中某项数据的裁切信息
     */
    void updateMusicRange(String localPath, int startPos, int endPos);

    /**
     * 获取指定tab下的音频列表
     * @param tag 标签名称
     * @return tab下的音频列表
     */
    List<MusicItem> getMusicByTab(String tag);

    void clearCache();

    /**
     * 记录这一次裁切记录
     * @param recordHashCode 主键
     * @param localPath 音频本地路径
     * @param startPos 裁切起始位置
     * @param endPos 裁切结束位置
     */
    void saveRecord(int recordHashCode, String localPath, int startPos, int endPos);

    /**
     * 返回本地音乐的存储路径
     * @param localId 下载到文件的本地音乐id
     */
    String getLocalPath(String localId);

    /**
     * Base directory under which MusicItem.fromJson builds the local path of an online item from
     * its title.
     */
    String getDefaultDir();
}
