package com.uc.vadda.entity.event;

/**
 * video 播放完成事件
 * 
 *
 */
public class VideoCompletionEvent implements BaseEvent {
    //Video播放完成
    public VideoCompletionEvent(){
    }
}
