package com.uc.vadda.core;

/**
 * 通知接收方的标记接口.
 */
public interface NotifyTarget {
}
