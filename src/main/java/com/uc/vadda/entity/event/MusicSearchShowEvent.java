package com.uc.vadda.entity.event;

/**
 * 音乐搜索展示事件
 * 
 *
 */
public class MusicSearchShowEvent implements BaseEvent {
    /**点击音乐的类型*/
    public int clickMusicType;
    /**搜索音乐的类型*/
    public String musicType;
}
