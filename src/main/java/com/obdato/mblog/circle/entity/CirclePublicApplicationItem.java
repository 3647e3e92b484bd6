/*
 * Carries one circle invitation or join request between Android components as a Parcelable.
 * writeToParcel flattens the eight fields, and the Parcel constructor, reached through CREATOR,
 * rebuilds them. A Parcel stores no field names, so both sides must keep the same order and types.
 * There are getters only.
 */
package com.obdato.mblog.circle.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 圈子邀请或入圈申请的内容。
 */
public class CirclePublicApplicationItem implements Parcelable {

	// 邀请人或申请人编号
	private long mimier;
	// 邀请人或申请人昵称
	private String name;
	private String fid;
	// 圈子编号
	private String id;
	// 圈子名称
	private String circleName;
	// 圈子类型
	private int circleType;
	// 聊天室编号
	private String roomId;
	// 聊天室密码
	private String roomPassword;

	/**
	 * Leaves the strings null and both numbers zero until something fills them.
	 */
	public CirclePublicApplicationItem() {}

	/**
	 * Reads in the same order writeToParcel writes.
	 */
	public CirclePublicApplicationItem(Parcel in) {
		// The leading long and the int in the middle must be read at the same width they were
		// written. Reading either at the wrong width shifts every later field.
		mimier = in.readLong();
		name = in.readString();
		fid = in.readString();
		id = in.readString();
		circleName = in.readString();
		circleType = in.readInt();
		roomId = in.readString();
		roomPassword = in.readString();
	}

	@Override
	public int describeContents() {
		// Zero, because none of the fields is a file descriptor.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(mimier);
		dest.writeString(name);
		dest.writeString(fid);
		dest.writeString(id);
		dest.writeString(circleName);
		dest.writeInt(circleType);
		dest.writeString(roomId);
		dest.writeString(roomPassword);
	}

	/**
	 * Android finds this static field by its name CREATOR when unparceling. That includes
	 * readParcelable inside CirclePublicApplicationMessage.
	 */
	public static final Parcelable.Creator<CirclePublicApplicationItem> CREATOR = new
            Parcelable.Creator<CirclePublicApplicationItem>() {
                @Override
                public CirclePublicApplicationItem createFromParcel(Parcel source) {
                    return new CirclePublicApplicationItem(source);
                }

                @Override
                public CirclePublicApplicationItem[] newArray(int size) {
                    return new CirclePublicApplicationItem[size];
                }
            };
	public long getMimier() {
		return mimier;
	}
	public String getName() {
		return name;
	}
	public String getFid() {
		return fid;
	}
	public String getId() {
		return id;
	}
	public String getCircleName() {
		return circleName;
	}
	public int getCircleType() {
		return circleType;
	}
	public String getRoomId() {
		return roomId;
	}
	public String getRoomPassword() {
		return roomPassword;
	}

}
