/*
 * Event for login and logout. The kind comes from the constructor, and optional user, login source
 * and source map are attached through setters. Any optional field left unset stays null.
 */
package com.uc.vadda.entity.event;

import com.uc.vadda.entity.User;

import java.util.Map;

/**
 * 用户事件
 * 
 *
 */
public class UserEvent implements BaseEvent {
	/**用户登录成功*/
	public static final int MSG_USER_LOGIN = 1;
	/**用户退出成功*/
	public static final int MSG_USER_LOGOUT = 2;
	
	
	private User mUser;
	
	private int mUserMsg;
	
	private String mLoginFrom;

	/**
	 * Extra source details stored by reference, so later changes by the caller show through
	 * getFromMap.
	 */
	private Map<String,Object> mFromMap;
	
	/**
	 * The argument is expected to be MSG_USER_LOGIN (1) or MSG_USER_LOGOUT (2), and getUserMsg
	 * returns it unchanged.
	 */
	public UserEvent(int what)
	{
		mUserMsg = what;
	}
	
	public User getmUser() {
		return mUser;
	}
	
	public void setmUser(User user)
	{
		mUser = user;
	}
	
	public int getUserMsg()
	{
		return mUserMsg;
	}
	
	public String getmLoginFrom() {
		return mLoginFrom;
	}

	public void setmLoginFrom(String mLoginFrom) {
		this.mLoginFrom = mLoginFrom;
	}

    public Map<String, Object> getFromMap() {
        return mFromMap;
    }

    public void setFromMap(Map<String, Object> mFromMap) {
        this.mFromMap = mFromMap;
    }
}
