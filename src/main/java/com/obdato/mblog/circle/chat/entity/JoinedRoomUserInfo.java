/*
 * A Parcelable holder of a member's number, nickname and avatar; CREATOR rebuilds it from a Parcel
 * through the Parcel constructor.
 */
package com.obdato.mblog.circle.chat.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 聊天室中的成员。它的 JSON 即进入聊天室时使用的昵称（resource）。
 */
public class JoinedRoomUserInfo implements Parcelable {
	/**
	 * Parcelable needs this public static CREATOR field to rebuild instances and arrays.
	 */
	public static final Parcelable.Creator<JoinedRoomUserInfo> CREATOR = new Parcelable.Creator<JoinedRoomUserInfo>() {

		@Override
		public JoinedRoomUserInfo[] newArray(int size) {
			return new JoinedRoomUserInfo[size];
		}

		@Override
		public JoinedRoomUserInfo createFromParcel(Parcel source) {
			return new JoinedRoomUserInfo(source);
		}
	};

	/** 用户编号 */
	private long mimier;
	/** 昵称 */
	private String nickname;
	/** 头像地址 */
	private String avatar;

	public JoinedRoomUserInfo() {

	}

	/**
	 * Reads a long, a string and a string in the order writeToParcel writes; changing one side
	 * alone shifts the fields.
	 */
	public JoinedRoomUserInfo(Parcel source) {
		mimier = source.readLong();
		nickname = source.readString();
		avatar = source.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The mimier goes first as a long; the two strings follow, and either may be null.
		dest.writeLong(mimier);
		dest.writeString(nickname);
		dest.writeString(avatar);
	}

	public long getMimier() {
		return mimier;
	}

	public void setMimier(long mimier) {
		this.mimier = mimier;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}
}
