/*
 * Holds the parameters of one request in two maps, URL params and form params, plus an optional
 * file or stream part for multipart uploads. Subclasses decide how getParams merges the maps and
 * how appendParamsToUrl changes a url. The shared helpers build a sorted parameter string used for
 * signing and queries, and a URL-params path used as a cache key.
 */
package com.uc.vadda.network;

import com.uc.vadda.util.StringUtils;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public abstract class RequestParams {
	protected Map<String, String> urlParams;
	protected Map<String, String> formParams;
	protected FilePart filePart;
	protected StreamPart streamPart;

	public RequestParams(){
		urlParams = new HashMap<String, String>();
		formParams = new HashMap<String, String>();
	}
	public static RequestParams createDefault(){
		return new ClientParams().addAppParams();
	}
	
	public static RequestParams createRaw(){
		// A raw instance adds nothing: the url is returned as given, and getParams only merges
		// what the caller added.
		return new RequestParams() {
			
			@Override
			public String appendParamsToUrl(String url) {
				return url;
			}
			
			@Override
			public Map<String, String> getParams() {
				Map<String, String> result = new HashMap<String, String>();
				result.putAll(urlParams);
				result.putAll(formParams);
				return result;
			}
		};
	}
	
	public abstract Map<String, String> getParams();
	public abstract String appendParamsToUrl(String url);

	public Map<String, String> getFormParams(){
		// Returns the live map, so changes made through it affect later requests and signatures.
		return formParams;
	}
	
	public void addFormParam(String key, String value){
		// Pairs with an empty key or value, as judged by StringUtils.isEmpty, are dropped; a
		// repeated key replaces the earlier value.
		if(!StringUtils.isEmpty(key) && !StringUtils.isEmpty(value)){
			formParams.put(key, value);
		}
	}

	/** A form field, like addFormParam. */
	public void addParam(String key, String value){
		addFormParam(key, value);
	}

	public void addUrlParam(String key, String value){
		if(!StringUtils.isEmpty(key) && !StringUtils.isEmpty(value)){
			urlParams.put(key, value);
		}
	}
	
	/**
	 * Numeric params are URL params, so unlike form params they are part of the cache key.
	 */
	public void addIntParam(String key, int value){
		addUrlParam(key, String.valueOf(value));
	}
	
	public void addLongParam(String key, long value){
		addUrlParam(key, String.valueOf(value));
	}
	
	public void addDoubleParam(String key, double value){
		addUrlParam(key, String.valueOf(value));
	}
	
	public class FilePart {
		public File file;
		public String fieldName;
		public String mimeType;
	}
	
	public void setFilePart(String fname, File file, String mimeType) {
		// A call with an empty field name or a null file leaves any earlier part unchanged.
		if (!StringUtils.isEmpty(fname) && file!= null) {
			this.filePart = new FilePart();
			this.filePart.fieldName = fname;
			this.filePart.file = file;
			if (!StringUtils.isEmpty(mimeType)) {
				this.filePart.mimeType = mimeType;
			} else {
				this.filePart.mimeType = "application/octet-stream";
			}
		}
	}

	public FilePart getFilePart() {
		return filePart;
	}
	
	public class StreamPart {
		public InputStream stream;
		public String fieldName;
		public String fileName;
		public long length;
		public String mimeType;
	}
	
	public StreamPart getStreamPart() {
		return streamPart;
	}
	
	public String buildParamString(){
		Set<String> formKeys = formParams.keySet();
		Set<String> urlKeys = urlParams.keySet();
		String result = "";
		if(StringUtils.isEmpty(formKeys) && StringUtils.isEmpty(urlKeys)){
			return result;
		}
		
		List<String> keys = new ArrayList<String>();
		// The TreeSet sorts and dedupes the keys of both maps, and the form value wins on a shared
		// key: url {a=1, b=1} and form {b=2} give "a=1&b=2". Values are not URL-encoded.
		Set<String> set = new TreeSet<String>();
		set.addAll(formKeys);
		set.addAll(urlKeys);
		keys.addAll(set);
				
		Map<String, String> params = new HashMap<String, String>();
		params.putAll(urlParams);
		params.putAll(formParams);
		
		result = joinParams(keys, params);
		return result;
	}
	public String appendParamsPath(String url){
		List<String> keys = new ArrayList<String>();
		Set<String> urlKeys = urlParams.keySet();
		if(!StringUtils.isEmpty(urlKeys)){
			for(String urlK : urlKeys){
				keys.add(urlK);
			}
			String paramPath = joinParams(keys, urlParams);
			return url + File.separator + paramPath;
		}
		return url;
	}
	
	private String joinParams(List<String> keys,Map<String, String> params){
		if(StringUtils.isEmpty(keys)){
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for(String k : keys){
			sb.append(k);
			sb.append("=");
			sb.append(params.get(k));
			sb.append("&");
		}
		
		// Drops the trailing "&"; an empty list returns earlier, so there is always one to drop.
		sb.deleteCharAt(sb.length() - 1);
		return sb.toString();
	}
	
}
