package com.uc.falcon.detector.sensetime.model;

/**
 * 检测的手的结构
 */
public class STMobileHandInfo {
    public int handId;  //手ID
    public int handAction;  //手动作
    /**
     * The count starts at 0 and keyPoints stays null until filled.
     */
    public int keyPointsCount = 0;  //手关键点数目
    public float handActionScore;  //手动作分数
    public STPoint[] keyPoints = null;        //手关键点
    public STRect handRect;    //手的rect
}
