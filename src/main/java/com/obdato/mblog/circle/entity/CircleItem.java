/*
 * A circle record that can be parcelled. writeToParcel and the Parcel constructor move all nine
 * fields in one fixed order, and CREATOR calls that constructor. Setters fill it field by field,
 * and CircleAdapter reads its type, name and count for its rows.
 */
package com.obdato.mblog.circle.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 圈子。创建圈子时 mimier 兼作结果码：大于 3 为新圈子的创建者编号，0 失败，-1 名称已存在，
 * 1 系统名称，2 用户编号为 0，3 圈子数量已满。
 */
public class CircleItem implements Parcelable {

	// 圈子编号
	private String id;
	// 圈子名称
	private String name;
	// 圈子类型："1" 私有，"2" 公开
	private String type;
	// 创建者昵称
	private String creater;
	// 创建者编号
	private long mimier;
	// 成员数量
	private int count;
	// 圈子简介
	private String introduction;
	// 聊天室编号
	private String roomId;
	// 聊天室密码
	private String roomPassword;

	/**
	 * Empty instance, to be filled through the setters.
	 */
	public CircleItem() {}

	/**
	 * Reads in the same order writeToParcel writes.
	 */
	public CircleItem(Parcel in) {
		// Must match writeToParcel exactly: four strings, then a long for mimier and an int for
		// count, then three strings.
		id = in.readString();
		name = in.readString();
		type = in.readString();
		creater = in.readString();
		mimier = in.readLong();
		count = in.readInt();
		introduction = in.readString();
		roomId = in.readString();
		roomPassword = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Order: id, name, type, creater, mimier, count, introduction, roomId, roomPassword. A new
		// field must be added at the same place in the Parcel constructor.
		dest.writeString(id);
		dest.writeString(name);
		dest.writeString(type);
		dest.writeString(creater);
		dest.writeLong(mimier);
		dest.writeInt(count);
		dest.writeString(introduction);
		dest.writeString(roomId);
		dest.writeString(roomPassword);
	}

	/**
	 * Parcelable looks up this public static field to rebuild items and arrays of them.
	 */
	public static final Parcelable.Creator<CircleItem> CREATOR = new
            Parcelable.Creator<CircleItem>() {
                @Override
                public CircleItem createFromParcel(Parcel source) {
                    return new CircleItem(source);
                }

                @Override
                public CircleItem[] newArray(int size) {
                    return new CircleItem[size];
                }
            };
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	/**
	 * CircleAdapter shows "1" with the private icon and any other value, null included, with the
	 * public one.
	 */
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getCreater() {
		return creater;
	}
	public void setCreater(String creater) {
		this.creater = creater;
	}
	public long getMimier() {
		return mimier;
	}
	public void setMimier(long mimier) {
		this.mimier = mimier;
	}
	/**
	 * Shown in brackets after the name through CircleAdapter's string_and_count.
	 */
	public int getCount() {
		return count;
	}
	public void setCount(int count) {
		this.count = count;
	}
	public String getIntroduction() {
		return introduction;
	}
	public void setIntroduction(String introduction) {
		this.introduction = introduction;
	}
	public String getRoomId() {
		return roomId;
	}
	public void setRoomId(String roomId) {
		this.roomId = roomId;
	}
	public String getRoomPassword() {
		return roomPassword;
	}
	public void setRoomPassword(String roomPassword) {
		this.roomPassword = roomPassword;
	}

}
