/*
 * Video comment parsed from JSON, with the author's nickname, id and avatar and, when present, the
 * comment it replies to.
 */
package com.uc.vadda.entity;

import org.json.JSONObject;

public class UGCComment {
	public String mCommentID="";
	public String mName="";
	public String mUserID="";
	public String mUserCover="";
	public String mCommentContent="";
	public String mCommentRepliedID="";
	public String mCommentTime="";
	public String mVideoID="";
	public UGCComment mRepliedComment;
	public UGCComment(){
		mName = "";
		mUserCover = "";
		mUserID = "";
	}
	public static UGCComment parserUGCCommentFromJson(JSONObject jo){
		
		if(jo == null){
			return null;
		} else {
			UGCComment comment = new UGCComment();
			try {
				// The ref object is parsed recursively. If ref is not a JSON object, getJSONObject
				// throws and the whole comment becomes null. A failure inside the nested parse
				// only leaves mRepliedComment null.
				if(jo.has("ref")){
					JSONObject repliedComment = jo.getJSONObject("ref");
					if(repliedComment != null){
						comment.mRepliedComment = parserUGCCommentFromJson(repliedComment);
					}
				}
				// optString yields an empty string for absent keys, so these fields stay non-null.
				comment.mCommentID = jo.optString("cid");
				comment.mCommentContent = jo.optString("body");
				comment.mCommentRepliedID = jo.optString("refuid");
				comment.mCommentTime = jo.optString("tm");
				comment.mVideoID = jo.optString("vid");
				if(jo.has("userinfo")){
					JSONObject consumer = jo.getJSONObject("userinfo");
					if(consumer != null){
						comment.mName = consumer.optString("nick");
						comment.mUserID = consumer.optString("uid");
						comment.mUserCover= consumer.optString("avatar");
					}
				}
			} catch (Exception e) {
				comment = null;
			}
			return comment;
		}
	}


	@Override
	public boolean equals(Object obj) {
		// Equality uses id, content, time, replied id and video id only; the user fields and the
		// replied comment are ignored.
		boolean flag = false;
		if (obj instanceof UGCComment) {
			UGCComment comment = (UGCComment)obj;
			if (this.mCommentID.equals(comment.mCommentID)
					&& this.mCommentContent.equals(comment.mCommentContent)
					&& this.mCommentTime.equals(comment.mCommentTime)
					&& this.mCommentRepliedID.equals(comment.mCommentRepliedID)
					&& this.mVideoID.equals(comment.mVideoID)) {
				flag = true;
			}

		}
		return flag;
	}
}
