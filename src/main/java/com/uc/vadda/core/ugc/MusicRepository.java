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
     * 分页获取已使用过（存入数据库）的音频
     */
    List<MusicItem> getUsedMusicPage(int offset, int size);

    /**
     * 搜索音频
     */
    List<MusicItem> searchMusic(String keyword);

    /**
     * 删除指定的音频
     */
    boolean removeMusic(MusicItem musicItem);

    /**
     * 在线搜索音频，结果通过 UgcVideoEvent 返回
     */
    void searchOnlineMusic(String query, int page, int pageSize);

    /**
     * 在已使用过的音频中搜索
     * @param keyword 关键字
     * @return 匹配的音频列表
     */
    List<MusicItem> searchUsedMusic(String keyword);

    /**
     * 拉取在线音频的 tab 列表
     */
    void fetchTabs();

    /**
     * 分页拉取某个音乐 banner 下的音频，结果通过 UgcVideoEvent 返回
     * @param bannerId banner id
     * @param bannerName banner 名称
     * @param page 页码
     * @param pageSize 每页条数
     */
    void fetchBannerMusic(int bannerId, String bannerName, int page, int pageSize);

    /**
     * 把音乐标题转成标签：去掉字母、数字和下划线以外的字符
     * @param title 音乐标题
     */
    String toMusicTag(String title);

    /**
     * Base directory under which MusicItem.fromJson builds the local path of an online item from
     * its title.
     */
    String getDefaultDir();
}
