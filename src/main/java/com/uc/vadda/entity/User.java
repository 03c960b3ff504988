/*
 * User account as read from JSON: identity, login ticket, profile fields, follow relation, a
 * comment with its id and time, likes, rank, birthday, and a hometown split into country, province
 * and city. parseFromJson builds the core fields through the constructor and fills the rest with
 * setters and direct field writes. Private fields are reached through getters and setters, while
 * birthday and the hometown parts are public fields.
 */
package com.uc.vadda.entity;

import java.io.Serializable;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * 用户实体
 * 
 */
public class User implements Serializable{ 
	private static final long serialVersionUID = 4318110307100688800L;
	private String uid;
	private String nickname;
	private String avatar_url;
	private String gender;
	private String identity_type;
	private String biography;
	
	private String ticket;
	//"1":关注   "0":未关注
	private String rs;
	private String cid;
	private String comment;
	private String ctm;
	/**
	 * parseFromJson never sets mLikes or mRank; they change only through setLikes and setRank.
	 */
	private String mLikes;
	private String mRank;
	
	public String birthday;

	public String cityId;		//城市id
	public String cityName;		//城市名称
	public String countryName;
	public String countryCode;
	public String countryId;
	public String provinceName;
	public String provinceId ;
	
	public User() {}
	 

	/**
	 * Sets the identity and profile fields; relation, comment, likes, rank, birthday and hometown
	 * are left null.
	 */
	public User(String uid, String ticket, String nickname,
			String avatar_url, String gender, String identity_type,
			String biography) { 
		this.uid = uid;
		this.ticket = ticket;
		this.nickname = nickname;
		this.avatar_url = avatar_url;
		this.gender = gender;
		this.identity_type = identity_type;
		this.biography = biography;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}
	
	public String getTicket() {
		return ticket;
	}

	public void setTicket(String ticket) {
		this.ticket = ticket;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getAvatar_url() {
		return avatar_url;
	}

	public void setAvatar_url(String avatar_url) {
		this.avatar_url = avatar_url;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getRs() {
		return rs;
	}
	
	/**
	 * 关注状态
	 * @return true: 已关注, false: 未关注
	 */
	public boolean isFollowing(){
		// Only the exact string '1' counts; null, '0' or anything else returns false.
		return "1".equals(rs);
	}

	public void setRs(String rs) {
		this.rs = rs;
	}

	public String getCid() {
		return cid;
	}

	public void setCid(String cid) {
		this.cid = cid;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getCtm() {
		return ctm;
	}

	public void setCtm(String ctm) {
		this.ctm = ctm;
	}

	public String getIdentity_type() {
		return identity_type;
	}

	public void setIdentity_type(String identity_type) {
		this.identity_type = identity_type;
	}

	public String getBiography() {
		return biography;
	}

	public void setBiography(String biography) {
		this.biography = biography;
	}

	public String getLikes() {
		return mLikes;
	}

	public void setLikes(String mLikes) {
		this.mLikes = mLikes;
	}

	public String getRank() {
		return mRank;
	}

	public void setRank(String rank) {
		this.mRank = rank;
	}
	
	public static User parseFromJson(JSONObject jsonObj){
		
		// A null object returns null. Otherwise every field read with optString is at worst an
		// empty string, never null.
		if(jsonObj == null)  return null;
		
		String uid = jsonObj.optString("uid");
		String ticket = jsonObj.optString("ticket");
		String nickname = jsonObj.optString("nickname");
		String avatar_url = jsonObj.optString("avatar_url");
		String gender = jsonObj.optString("gender");
		String identity_type = jsonObj.optString("identity_type");
		String biography = jsonObj.optString("biography");
		
		User user = new User(uid, ticket, nickname, avatar_url, gender, identity_type, biography);
		
		String relation = jsonObj.optString("rs");
		user.setRs(relation);
		String cid = jsonObj.optString("cid");
		user.setCid(cid);
		String comment = jsonObj.optString("comment");
		user.setComment(comment);
		String ctm = jsonObj.optString("ctm");
		user.setCtm(ctm);
		
		user.birthday = jsonObj.optString("birthday");
		
		// Hometown parts stay null unless the hometown object has them. Keys other than country,
		// province and city are ignored, and a part that is not a JSON object is skipped.
		if(jsonObj.has("hometown")){
			JSONObject homwtownObj = jsonObj.optJSONObject("hometown");
			if(homwtownObj!=null){
				// Iterating the keys fills each part at most once, in whatever order the object
				// returns its keys.
				for(Iterator<String> it = homwtownObj.keys();it.hasNext();){
					String key = it.next(); 
					 if("country".equals(key)){
						 JSONObject countryObj = homwtownObj.optJSONObject("country");
						 // The country keeps id, code and name; province and city below keep only
						 // id and name.
						 if(countryObj!=null){
							 user.countryId = countryObj.optString("id"); 
							 user.countryCode = countryObj.optString("code");
							 user.countryName = countryObj.optString("name");
						 }
					 }else if("province".equals(key)){
						 JSONObject provinceObj = homwtownObj.optJSONObject("province");
						 if(provinceObj!=null){
							 user.provinceId = provinceObj.optString("id");
							 user.provinceName = provinceObj.optString("name");
						 }
					 }else if("city".equals(key)){
						 JSONObject cityObj = homwtownObj.optJSONObject("city");
						 if(cityObj!=null){
							 user.cityId = cityObj.optString("id");
							 user.cityName = cityObj.optString("name");
						 }
					} 
				}
			} 
		}
		return user;
	}
}
