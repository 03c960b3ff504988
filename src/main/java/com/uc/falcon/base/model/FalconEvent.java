package com.uc.falcon.base.model;

/**
 * Face detection event.
 */
public class FalconEvent {
    /**
     * May be null; nothing in this class sets it.
     */
    public DetectResult detectResult;
}
