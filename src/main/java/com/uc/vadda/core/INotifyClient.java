package com.uc.vadda.core;

/**
 * 通知客户端的标记接口.
 */
public interface INotifyClient {
}
