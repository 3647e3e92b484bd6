/*
 * Holds a conversation's latest private message for one list row, and parcels it as seven fields
 * so it can pass between components. The Parcel constructor reads in exactly the order
 * writeToParcel writes: a long, five strings, then an int. Changing one side alone would misread
 * every later field. There are getters only.
 */
package com.obdato.mblog.info.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 私信会话实体类，显示与对方的最新一条私信。
 *
 */
public class PrivateMessageConversationItem implements Parcelable {
	/**
	 * 对方用户编号，long型
	 */
	private long targetMimier;
	/**
	 * 对方用户姓名，String型
	 */
	private String targetName;
	/**
	 * 对方用户头像地址，String型
	 */
	private String targetHead;
	/**
	 * 最新私信是否有图片，"1"有 "0"无
	 */
	private String picture;
	/**
	 * 最新私信是否有语音，"1"有 "0"无
	 */
	private String voice;
	/**
	 * 最新私信内容，String型
	 */
	private String content;
	/**
	 * 会话中的私信数量，int型
	 */
	private int number;

	public static final Parcelable.Creator<PrivateMessageConversationItem> CREATOR = new Parcelable.Creator<PrivateMessageConversationItem>() {
		public PrivateMessageConversationItem createFromParcel(Parcel p) {
			return new PrivateMessageConversationItem(p);
		}

		public PrivateMessageConversationItem[] newArray(int size) {
			return new PrivateMessageConversationItem[size];
		}
	};

	public PrivateMessageConversationItem() {
		super();
	}

	public PrivateMessageConversationItem(Parcel p) {
		targetMimier = p.readLong();
		targetName = p.readString();
		targetHead = p.readString();
		// picture and voice travel as strings such as "1" or "0", so compare them with equals, not
		// ==.
		picture = p.readString();
		voice = p.readString();
		content = p.readString();
		number = p.readInt();
	}

	@Override
	public int describeContents() {
		// Zero, because none of the fields is a file descriptor.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel p, int flags) {
		p.writeLong(targetMimier);
		p.writeString(targetName);
		p.writeString(targetHead);
		p.writeString(picture);
		p.writeString(voice);
		p.writeString(content);
		// number goes last as an int, matching the final read in the Parcel constructor.
		p.writeInt(number);
	}

	public long getTargetMimier() {
		return targetMimier;
	}

	public String getTargetName() {
		return targetName;
	}

	public String getTargetHead() {
		return targetHead;
	}

	public String getPicture() {
		return picture;
	}

	public String getVoice() {
		return voice;
	}

	public String getContent() {
		return content;
	}

	public int getNumber() {
		return number;
	}

}
