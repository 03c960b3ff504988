/*
 * Parcelable value object holding a share type, text, remote image URL, local image path and link
 * URL, so a share request can travel inside a Bundle or Intent. The fields are written to and read
 * from a Parcel in one fixed order.
 */
package com.valtano.share.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class ShareParams  implements Parcelable{
	
	private int shareType;// 分享类型

	private String text;// 分享内容

	private String imgUrl;// 网络图片URL地址

	private String imagePath;// 本地图片路径

	private String linkUrl;// 资讯页面的URL

	public int getShareType() {
		return shareType;
	}

	public void setShareType(int shareType) {
		this.shareType = shareType;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public String getLinkUrl() {
		return linkUrl;
	}

	public void setLinkUrl(String linkUrl) {
		this.linkUrl = linkUrl;
	}

	/**
	 * Full constructor; the shorter overloads below delegate here and leave their missing fields
	 * null.
	 */
	public ShareParams(int shareType, String text, String imgUrl, String imagePath, String linkUrl){
		this.shareType = shareType;
		this.text = text;
		this.imgUrl = imgUrl;
		this.imagePath = imagePath;
		this.linkUrl = linkUrl;
	}

	public ShareParams(int shareType, String text) {
		this(shareType, text, null, null, null);
	}

	public ShareParams(int shareType, String text, String imgUrl, String imagePath) {
		this(shareType, text, imgUrl, imagePath, null);
	}

	@Override
	public int describeContents() {
		// No field is a file descriptor, so no content flags are reported.
		return 0;
	}

	/**
	 * The write order (int, then four strings) must match the read order in the Parcel constructor
	 * exactly; reordering either side shifts every later field.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.shareType);
		dest.writeString(this.text);
		dest.writeString(this.imgUrl);
		dest.writeString(this.imagePath);
		dest.writeString(this.linkUrl);

	}

	/**
	 * Android uses this static creator to rebuild instances and arrays from a Parcel, for example
	 * when getParcelable unpacks the "shareParam" entry.
	 */
	public static final Creator<ShareParams> CREATOR = new Creator<ShareParams>() {
		public ShareParams createFromParcel(Parcel src) {
			return new ShareParams(src);
		}
		public ShareParams[] newArray(int size) {
			return new ShareParams[size];
		}
	};

	/**
	 * Reads fields in the same order writeToParcel wrote them; null strings are preserved.
	 */
	protected ShareParams(Parcel src){
		this.shareType = src.readInt();
		this.text = src.readString();
		this.imgUrl = src.readString();
		this.imagePath = src.readString();
		this.linkUrl = src.readString();
	}

	@Override
	public String toString() {
		return "ShareParams{" +
				"shareType=" + shareType +
				", text='" + text + '\'' +
				", imgUrl='" + imgUrl + '\'' +
				", imagePath='" + imagePath + '\'' +
				", linkUrl='" + linkUrl + '\'' +
				'}';
	}
}
