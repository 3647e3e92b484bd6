/*
 * Wraps one contact application under its index as a Parcelable. index is written first and the
 * nested item second, and the Parcel constructor reads them back in that same order.
 */
package com.obdato.mblog.info.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 铁杆申请动态：index 标识这条动态，content 为申请人信息。
 */
public class ApplyContactDynamicMessage implements Parcelable {
	// 动态编号
	private String index;
	// 动态内容
	private ApplyContactDynamicItem content;

	public static final Parcelable.Creator<ApplyContactDynamicMessage> CREATOR = new Parcelable.Creator<ApplyContactDynamicMessage>() {
		public ApplyContactDynamicMessage createFromParcel(Parcel p) {
			return new ApplyContactDynamicMessage(p);
		}

		public ApplyContactDynamicMessage[] newArray(int size) {
			return new ApplyContactDynamicMessage[size];
		}
	};

	public ApplyContactDynamicMessage() {
		super();
	}

	public ApplyContactDynamicMessage(Parcel p) {
		index = p.readString();
		// The class loader lets readParcelable find the nested item's CREATOR from the class name
		// that writeParcelable stored.
		content = p.readParcelable(ApplyContactDynamicItem.class.getClassLoader());
	}

	@Override
	public int describeContents() {
		// Zero, because no field is a file descriptor.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(index);
		dest.writeParcelable(content, flags);
	}

	public String getIndex() {
		return index;
	}

	public ApplyContactDynamicItem getContent() {
		return content;
	}

}
