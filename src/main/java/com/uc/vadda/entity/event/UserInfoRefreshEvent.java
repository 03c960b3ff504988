package com.uc.vadda.entity.event;

/**
 * 展示个人信息刷新
 * 
 *
 */
public class UserInfoRefreshEvent implements BaseEvent {
    //用户信息刷新
    public UserInfoRefreshEvent(){
    }
}
