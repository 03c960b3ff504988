/*
 * Base for a stored record with a database id, type, three remark strings, creation time and a
 * JSON payload, which subclasses turn into one entity or a list.
 */
package com.uc.vadda.entity;

import java.util.List;

import org.json.JSONObject;

public abstract class AbstractPersistData<T> {

	public static final int TYPE_SINGLE = 1;
	public static final int TYPE_LIST = 2;
	
	public long dbId;
	public int type;
	public String remarkOne="";
	public String remarkTwo="";
	public String remarkThree="";
	public long createTime;
	public String jsonDatas="";
	
	public abstract List<T> convertToList();
	public abstract List<T> convertToList(JSONObject obj);
	public abstract T convertToEntity();
	
	
}
