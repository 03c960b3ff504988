/*
 * Ordered list of name-value pairs for building and parsing request parameters. add appends and
 * allows duplicate names, while setValue and put change the first pair with that name, and findNV
 * lookups also see only that first match. Values can be added encrypted or URL-encoded, filled
 * from JSON, form bodies or split strings, and written out as a=b&c=d or /a/b/c/d.
 */
package com.uc.vadda.entity;

import com.uc.vadda.common.AppConfig;
import com.uc.vadda.util.AesCipher;
import com.uc.vadda.util.DeviceUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 名值list,基础类
 *
 */
public class NameValueList extends ArrayList<NameValue>{

	private static final long serialVersionUID = -6631846409206270206L;

	public void add(String name,String value){
		add(new NameValue(name, value));
	}
	
	/**
	 * Removes only the first pair with this name, as found by findNV.
	 */
	public void remove(String name){
		NameValue keyValue = findNV(name);
		super.remove(keyValue);
	} 
	
	
	/**
	 * 添加加密的值
	 * @param name
	 * @param value
	 */
	public void addEncrypt(String name,String value){
		// If encryption throws, the trace is printed and no pair is added.
		try {
			add(name, AesCipher.encrypt(value));
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
	
	/**
	 * 添加url编码的值
	 * @param name
	 * @param value
	 */
	public void addUrlEncode(String name,String value){
		String encodedValue = "";
		try {
			encodedValue = URLEncoder.encode(value,"utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			// Without UTF-8 support the pair is left out rather than added unencoded.
			return;
		}
		add(new NameValue(name, encodedValue));
	}
	/**
	 * 将里面的value全部编码
	 */
	public void encodeAllValues(){
		String encodedValue = "";
		try {
			// Values are encoded in place, and pairs with a null name or value are skipped.
			// Calling this twice encodes again: 'a b' becomes 'a+b', then 'a%2Bb'.
			for (NameValue nv : this) {
				if(nv.value!=null && nv.name!=null){
					encodedValue = URLEncoder.encode(nv.value,"utf-8");
					nv.value = encodedValue;
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
	}

	
	public void add(String name,int value){
		add(name, String.valueOf(value));
	}
	
	/**
	 * 设置值
	 */
	public void setValue(String name,String value){
		// Updates only the first pair with this name, or appends one when none exists; put below
		// takes the same steps.
		NameValue item = findNV(name);
		if(item == null){
			add(name, value);
		}else{
			item.value = value;
		}
	}
	
	/**
	 * 设置值
	 */
	public void setValue(String name,long value){
		setValue(name, String.valueOf(value));
	}
	
	public void addByJsonStr(String str){
		try {
			JSONObject jsonObj = new JSONObject(str);
			addByJson(jsonObj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * 通过json对象填充
	 * @param jsonObj 
	 */
	public void addByJson(JSONObject jsonObj){	
		// Each key goes through add, so names already in the list are duplicated, not replaced. A
		// key that getString rejects is skipped after its trace is printed.
		for(Iterator<String> it = jsonObj.keys();it.hasNext();){
			String key = it.next();
			String value;
			try {
				value = jsonObj.getString(key);
				add(key, value);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	public int getValueInt(String name,int defValue){	
		 
		// An absent name returns defValue unchanged. A present one is parsed by
		// DeviceUtils.parseIntOr with defValue as its fallback argument.
		String str = getValue(name);
		if(str!=null){
			defValue = DeviceUtils.parseIntOr(str, defValue);
		}
		return defValue;
	}
	
	public long getValueLong(String name,long defValue){	
		 
		String str = getValue(name);
		if(str!=null){
			defValue = DeviceUtils.parseLongOr(str, defValue);
		}
		return defValue; 
	}
	
	public String getValue(String name){
		NameValue findNV = findNV(name);
		if(findNV!=null)
			return findNV.value;
		else
			return null;
	}
	
	/**
	 * 
	 * @param postStr 解析post串
	 */
	public void fromPostStr(String postStr){
		List<NameValuePair> nvs = new ArrayList<NameValuePair>(  );
		// Form-decodes postStr and appends every pair after the existing ones.
		URLEncodedUtils.parse(nvs, new Scanner(postStr), null);
		for (NameValuePair nv : nvs) {
			add(new NameValue(nv.getName(), nv.getValue()));
		}
	}
	
	
	/**
	 * 解析HttpEntity中的参数
	 * @param entity
	 */
	public void fromHttpEntity(HttpEntity entity){ 
		 
		List<NameValuePair> nvs = null;
		try {
			// If reading the entity fails, the list is left unchanged.
			nvs = URLEncodedUtils.parse(entity);
		} catch (IOException e) { 
			e.printStackTrace();
			return;
		}
		for (NameValuePair nv : nvs) {
			add(new NameValue(nv.getName(), nv.getValue()));
		}
	}
	
	/**
	 * 加上的逻辑,如果有就替换,如果没有则添加
	 * @param name
	 * @param value
	 */
	public void put(String name ,String value){
		
		NameValue item = findNV(name);
		if(item!=null){
			item.value = value;
		}else{
			add(name, value);
		}
	}
	
	public void putRunEvent(String ...items){	
		
		// Keys with no AppConfig value are skipped. Found ones are appended even if that name is
		// already present.
		for (String key : items) { 
			String value = AppConfig.readValue(key);
			if(value!=null){
				add(key, value);
			}
		} 
		
	}
	
	
	
	/**
	 * 找到对应找一个名值对
	 * @param name
	 * @return
	 */
	NameValue findNV(String name){
		NameValue ret = null;
		for (Iterator<NameValue> it = iterator(); it.hasNext();) {
			NameValue kv = it.next();
			// kv.name is compared to name, so every stored pair needs a non-null name. The loop
			// stops at the first match and returns null if there is none.
			if(kv.name.equals(name)){
				ret = kv;
				break;
			}
		}
		return ret;
	}
	
	/**
	 * @return 生成key,value参数型,用于get请求
	 */
	public String toGetBodyK(){
		// Example: pairs a=1 and b=2 give '/a/1/b/2'; values are written as stored, with no
		// encoding.
		if(size() == 0) return "";
		StringBuilder sb = new StringBuilder();
		for (NameValue nv : this) {
			sb.append("/").append(nv.name).append("/").append(nv.value); 
		}
		 
		return sb.toString();
	}
	
	/**
	 * @return 生成key,value跟在url后
	 */
	public String toUrlGetParams(){
		return toString();
	}
	
	/**
	 * @return 生成list String
	 */
	@Override
	public String toString(){
		// The empty case returns early, so the trailing-& removal below never runs on an empty
		// builder. Pairs a=1 and b=2 give 'a=1&b=2'.
		if(size() == 0) return "";
		StringBuilder sb = new StringBuilder();
		for (NameValue nv : this) {
			sb.append(nv.name).append("=").append(nv.value); //a=b
			sb.append("&"); // a=b&
		}
		sb.setLength(sb.length() -1); //删除最后一个&
		return sb.toString();
	}

	/**
	 * 将字符串转换为nameValue
	 * @param str
	 * @param splitor 
	 */
	public void fromStr(String str,String splitor,String equ) {
		// splitor is a regular expression for String.split. Only the first equ splits a piece, and
		// one character is skipped after it. So 'a=b=c;d' with ';' and '=' gives (a, 'b=c') and
		// (d, null).
		String[] ss = str.split(splitor);
		for (String item : ss) {
			int pos = item.indexOf(equ);//a=a
 			if(pos < 0){
				add(item, null);
			}else{ 
				add(item.substring(0, pos), item.substring(pos + 1));
			}
			 
		} 
		 
		
	}
	
 
}
