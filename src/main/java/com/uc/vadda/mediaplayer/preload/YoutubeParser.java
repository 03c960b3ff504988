/*
 * Resolves a video ID to a direct stream URL by posting to a video-info endpoint and scanning the
 * response for the itag=18 entry of the stream map. Subclasses supply the ParseListener callbacks.
 * parse stores the ID and issues the request, and outcomes are reported through onParseSuccess or
 * onParseFailed. When no matching stream is found, success is reported with a null URL.
 */
package com.uc.vadda.mediaplayer.preload;

import android.text.TextUtils;

import com.uc.vadda.util.log.Logger;
import com.uc.vadda.mediaplayer.core.PlayResults.PlayResult;
import com.uc.vadda.network.HttpException;
import com.uc.vadda.network.HttpManager;
import com.uc.vadda.network.RequestParams;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 解析youtube url，取得可播放的url地址
 */
public abstract class YoutubeParser implements ParseListener{
	private static final String TAG = YoutubeParser.class.getSimpleName();
	/**
	 * Works on the percent-encoded response. It captures a url= value that starts with https and
	 * contains the googlevideo text and the double-encoded itag=18 marker, without crossing into
	 * another https. It stops at an encoded & or an encoded or double-encoded comma.
	 */
	private static final Pattern URL_PATTERN = Pattern.compile("url%3D(https(?:(?!https).)*?googlevideo(?:(?!https).)*?itag%253D18(?:(?!https).)*?)(%26|%(25)?2C)");
	/**
	 * Set by parse and read by the response handler; a second parse on the same instance
	 * overwrites the ID that the first one's handler reports.
	 */
	private String videoId;

	/**
	 * start parse
	 * @param videoId
	 */
	public void parse(String videoId) {
		Logger.logObject(TAG,"parse url = " + videoId);
		this.videoId = videoId;
		if (!TextUtils.isEmpty(this.videoId)) {
			try {
				requestVideoInfo();
			} catch (Exception e) {
				onParseFailed(this.videoId,PlayResult.RESULT_EXCEPTION);
			}
		} else {
			onParseFailed(this.videoId,PlayResult.RESULT_EXCEPTION);
		}
	}

	/**
	 * 请求视频的真实地址参数
	 */
	private void requestVideoInfo() {
		StringBuilder builder = new StringBuilder();
		// The ID is appended to the query string without encoding.
		String ytInfoUrl = builder
				.append("https://www.youtube.com/get_video_info?")
				.append("video_id=").append(videoId).append("&el=info&ps=default&eurl=&gl=US&hl=en") 
				.toString();

		Logger.logObject(TAG, "parseStreamUrls ytInfoUrl = " + ytInfoUrl);
		RequestParams params = RequestParams.createRaw();
		HttpManager.getInstance().postAsync(ytInfoUrl,params,new HttpManager.ResponseHandler() {
			@Override
			public void onError(HttpException e) {
				Logger.logWarning(TAG, "onFailure");
				if(Logger.debugEnabled){
					e.printStackTrace();
				}
				onParseFailed(videoId, PlayResult.RESULT_REQUEST_FAILED);
			}

			@Override
			public boolean onData(String response) {
				Logger.logObject(TAG, "onResponse response = " + response);
				if (!TextUtils.isEmpty(response)) {
					try {
						// A missing stream arrives here as null and is reported as success. An
						// exception from extraction or from onParseSuccess itself falls into the
						// catch.
						onParseSuccess(videoId, extractStreamUrl(response));
					} catch (Exception e) {
						onParseFailed(videoId, PlayResult.RESULT_PARSE_EXCEPTION);
					}
				} else {
					onParseFailed(videoId, PlayResult.RESULT_EXCEPTION);
				}
				return false;
			}
		});
	}

	/**
	 * get url from response
	 * @param streamMap
	 * @throws UnsupportedEncodingException
	 */
	private String extractStreamUrl(String streamMap)
			throws UnsupportedEncodingException {
		Logger.logObject(TAG, "parseFromStreamMap streamMap = " + streamMap);
		if (TextUtils.isEmpty(streamMap)) {
			return null;
		}
		// Only responses flagged as unciphered are scanned; anything else yields null.
		if (streamMap.contains("use_cipher_signature=False")) {
			String[] videoStreamArray = streamMap.split("url_encoded_fmt_stream_map");
			for (String videoStream : videoStreamArray) {
				if (videoStream.contains("itag%253D18")) {
					// Appends an encoded comma so a URL at the very end of the segment still has
					// the closing delimiter the pattern requires.
					videoStream += "%2C";
					Matcher m = URL_PATTERN.matcher(videoStream);
					String url = null;
					if (m.find()) {
						url = m.group(1);
					}
					if (url != null ) {
						url = urlDecode(url);
						Logger.logObject(TAG, "parseFromStreamMap finalUrl = " + url);
						return url;
					}
				}
			}
		}
		
		return null;
	}

	private String urlDecode(String url) throws UnsupportedEncodingException {
		// The captured value is double-encoded, so two passes are needed: %253D becomes %3D, then
		// =.
		String decodeUrl = URLDecoder.decode(url, "UTF-8");
		decodeUrl = URLDecoder.decode(decodeUrl, "UTF-8");
		return decodeUrl;
	}
}
