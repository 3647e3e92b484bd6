/*
 * Carries one radio comment (commenter, text, time and an optional voice clip) and passes it
 * between components as a Parcelable. writeToParcel and the Parcel constructor handle the fields
 * in the same order, and CREATOR relies on that order to rebuild a Comment.
 */
package com.obdato.mblog.radio.entry;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 微电台评论
 *
 */
public class Comment implements Parcelable {

	/**
	 * 评论者编号
	 */
	private long mimier;

	/**
	 * 评论者昵称
	 */
	private String name;

	/**
	 * 评论者头像
	 */
	private String head;

	/**
	 * 文字内容
	 */
	private String content;

	/**
	 * 评论时间（毫秒）
	 */
	private long createTime;

	/**
	 * 声音资源
	 */
	private String voice;

	/**
	 * 语音时长
	 */
	private int voiceLength;

	/**
	 * 语音文字
	 */
	private String voiceStr;

	public Comment() {

	}

	/**
	 * Reads in exactly the order writeToParcel writes: long, three strings, long, string, int,
	 * string. A new field must be added at the same position in both places, or every later value
	 * shifts.
	 */
	public Comment(Parcel source) {
		mimier = source.readLong();
		name = source.readString();
		head = source.readString();
		content = source.readString();
		createTime = source.readLong();
		voice = source.readString();
		voiceLength = source.readInt();
		voiceStr = source.readString();
	}

	public static final Parcelable.Creator<Comment> CREATOR = new Parcelable.Creator<Comment>() {

		@Override
		public Comment createFromParcel(Parcel source) {
			return new Comment(source);
		}

		@Override
		public Comment[] newArray(int size) {
			return new Comment[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(mimier);
		dest.writeString(name);
		dest.writeString(head);
		dest.writeString(content);
		dest.writeLong(createTime);
		dest.writeString(voice);
		dest.writeInt(voiceLength);
		dest.writeString(voiceStr);
	}

	public long getMimier() {
		return mimier;
	}

	public String getName() {
		return name;
	}

	public String getHead() {
		return head;
	}

	public String getContent() {
		return content;
	}

	public long getCreateTime() {
		return createTime;
	}

	public String getVoice() {
		return voice;
	}

	public int getVoiceLength() {
		return voiceLength;
	}

	public String getVoiceStr() {
		return voiceStr;
	}

}
