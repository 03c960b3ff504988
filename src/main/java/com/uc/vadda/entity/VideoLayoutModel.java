package com.uc.vadda.entity;

/**
 * 视频view在屏幕中的布局信息
 * 
 */
public class VideoLayoutModel {

	/** 视频在屏幕中的位置 */
	public int[] location;

	/** tab在屏幕中的位置 */
	public int[] tabLoc;
	
	/** 视频view宽度 */
	public int width;

	/** 视频view高度 */
	public int height;

	/** tab高度 */
	public int tabHeight;
}
