/*
 * Wraps one application item under its index so the pair can be passed as a single Parcelable. The
 * nested item is written with writeParcelable and read back with readParcelable, in the same
 * position after index on both sides.
 */
package com.obdato.mblog.circle.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 圈子邀请或入圈申请动态：index 标识这条动态，content 为其内容。
 */
public class CirclePublicApplicationMessage implements Parcelable {

	// 动态编号
	private String index;
	// 动态内容
	private CirclePublicApplicationItem content;

	public CirclePublicApplicationMessage() {}

	public CirclePublicApplicationMessage(Parcel in) {
		index = in.readString();
		// The class loader lets readParcelable find the nested item's CREATOR.
		content = in.readParcelable(CirclePublicApplicationItem.class.getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(index);
		// writeParcelable records the item's class name before its fields. readParcelable uses
		// that name to choose the CREATOR.
		dest.writeParcelable(content, flags);
	}

	public static final Parcelable.Creator<CirclePublicApplicationMessage> CREATOR = new
            Parcelable.Creator<CirclePublicApplicationMessage>() {
                @Override
                public CirclePublicApplicationMessage createFromParcel(Parcel source) {
                    return new CirclePublicApplicationMessage(source);
                }

                @Override
                public CirclePublicApplicationMessage[] newArray(int size) {
                    return new CirclePublicApplicationMessage[size];
                }
            };
	public String getIndex() {
		return index;
	}
	public CirclePublicApplicationItem getContent() {
		return content;
	}

}
