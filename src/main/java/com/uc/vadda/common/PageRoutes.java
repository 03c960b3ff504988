/*
 * Declares the PageName enum, a fixed set of identifiers for app pages and entry points such as
 * home, video detail, search results, rankings and UGC video screens. Only constant names are
 * defined, with no fields or behaviour.
 */
package com.uc.vadda.common;

public class PageRoutes {
 
	public static enum PageName{
		me,
		home,
		follow,
		cp_recommend,
		cp_following,
		cp_following_avatar,
		cp_category,
		cp_detail,
		cp_card,
		
		video_detail,
		video_recommend,
		video_favorite,
		video_history,
		video_card,
		
		fullscreen,
		setting,
		push,
		share_install,
		gp_referrer,
		private_jump,
		fb_applink,
		video_pk,
		video_pk_history, 
		video_pk_play,
		notice,
		notice_feed,
		me_following_list,
		me_follower_list,
		author_following_list,
		author_follower_list,
		author_video_list,
		app_launch,
		search_result,
		search_result_all,
		search_result_user,
		search_result_topic,
		rank_24_hours_list,
		rank_7_days_list,
		rank_list,
		web_view,
		my_videos, 
		splash,
		UGCVideoFeed,
		UGCVideoFollow,
		UGCVideoDiscover
	}
}
