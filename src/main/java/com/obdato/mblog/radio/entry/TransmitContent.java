/*
 * Carries the forwarded original post in one flat object: author, text, picture, voice clip,
 * comment and forward counts, place and tab. Gson maps the JSON keys "id" and "forwardNum" onto
 * blogId and transmitNum through SerializedName, and each other field by its own name. It is
 * Parcelable, and the Parcel constructor must read the fields in exactly the order writeToParcel
 * writes them.
 */
package com.obdato.mblog.radio.entry;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * 转发的原微电台，作者、内容和计数在同一层。
 *
 */
public class TransmitContent implements Parcelable {

	/**
	 * 原微电台编号
	 */
	@SerializedName("id")
	private String blogId;

	/**
	 * 作者编号
	 */
	private long mimier;

	/**
	 * 作者昵称
	 */
	private String name;

	/**
	 * 作者头像
	 */
	private String head;

	/**
	 * 文字内容
	 */
	private String text;

	/**
	 * 图片资源
	 */
	private String picture;

	/**
	 * 声音资源
	 */
	private String voice;

	/**
	 * Length of the voice clip, parceled as an int right after voice.
	 */
	private int voiceLength;

	/**
	 * Voice text, parceled as a string right after voiceLength.
	 */
	private String voiceStr;

	private int commentNum;// 评论数量

	/**
	 * 转发数量
	 */
	@SerializedName("forwardNum")
	private int transmitNum;

	/**
	 * Place name, parceled together with the longitude and latitude that follow it.
	 */
	private String addressName;//地址

	/**
	 * Kept as text, so arithmetic such as DistanceUtil, which takes doubles, needs it parsed
	 * first.
	 */
	private String longitude; //经度
	private String latitude;  //纬度

	/**
	 * 标签编号
	 */
	private int tabId;

	public TransmitContent() {

	}

	/**
	 * Order: string, long, five strings, int, string, two ints, three strings, int, matching
	 * writeToParcel field by field; a mismatch shifts every later value.
	 */
	public TransmitContent(Parcel source) {
		blogId = source.readString();
		mimier = source.readLong();
		name = source.readString();
		head = source.readString();
		text = source.readString();
		picture = source.readString();
		voice = source.readString();
		voiceLength = source.readInt();
		voiceStr = source.readString();
		commentNum = source.readInt();
		transmitNum = source.readInt();
		addressName = source.readString();
		longitude = source.readString();
		latitude = source.readString();
		tabId = source.readInt();
	}

	public static final Parcelable.Creator<TransmitContent> CREATOR = new Parcelable.Creator<TransmitContent>() {

		@Override
		public TransmitContent createFromParcel(Parcel source) {
			return new TransmitContent(source);
		}

		@Override
		public TransmitContent[] newArray(int size) {
			return new TransmitContent[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(blogId);
		dest.writeLong(mimier);
		dest.writeString(name);
		dest.writeString(head);
		dest.writeString(text);
		dest.writeString(picture);
		dest.writeString(voice);
		dest.writeInt(voiceLength);
		dest.writeString(voiceStr);
		dest.writeInt(commentNum);
		dest.writeInt(transmitNum);
		dest.writeString(addressName);
		dest.writeString(longitude);
		dest.writeString(latitude);
		// Within this class tabId is set only by the Parcel constructor and by Gson's field
		// mapping, since it has no setter.
		dest.writeInt(tabId);
	}

	public String getBlogId() {
		return blogId;
	}

	public void setBlogId(String blogId) {
		this.blogId = blogId;
	}

	public long getMimier() {
		return mimier;
	}

	public void setMimier(long mimier) {
		this.mimier = mimier;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getHead() {
		return head;
	}

	public void setHead(String head) {
		this.head = head;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getPicture() {
		return picture;
	}

	public void setPicture(String picture) {
		this.picture = picture;
	}

	public String getVoice() {
		return voice;
	}

	public void setVoice(String voice) {
		this.voice = voice;
	}

	public int getVoiceLength() {
		return voiceLength;
	}

	public void setVoiceLength(int voiceLength) {
		this.voiceLength = voiceLength;
	}

	public String getVoiceStr() {
		return voiceStr;
	}

	public void setVoiceStr(String voiceStr) {
		this.voiceStr = voiceStr;
	}

	public int getCommentNum() {
		return commentNum;
	}

	public void setCommentNum(int commentNum) {
		this.commentNum = commentNum;
	}

	public int getTransmitNum() {
		return transmitNum;
	}

	public void setTransmitNum(int transmitNum) {
		this.transmitNum = transmitNum;
	}

	public String getAddressName() {
		return addressName;
	}

	public void setAddressName(String addressName) {
		this.addressName = addressName;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public int getTabId() {
		return tabId;
	}

}
