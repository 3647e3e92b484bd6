/*
 * Parcelable holder for a count and a list of ApplyContactDynamicMessage entries, with the total
 * written before the list and read back in the same order.
 */
package com.obdato.mblog.info.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class ApplyContactDynamic implements Parcelable {
	// 最新动态总数
	private int total;
	// 动态信息列表集合
	protected List<ApplyContactDynamicMessage> messages;

	public static final Parcelable.Creator<ApplyContactDynamic> CREATOR = new Parcelable.Creator<ApplyContactDynamic>() {
		public ApplyContactDynamic createFromParcel(Parcel p) {
			return new ApplyContactDynamic(p);
		}

		public ApplyContactDynamic[] newArray(int size) {
			return new ApplyContactDynamic[size];
		}
	};

	public ApplyContactDynamic() {
		super();
	}

	public ApplyContactDynamic(Parcel p) {
		this.total = p.readInt();

		// A fresh list is needed because readTypedList fills the list it is given, so a restored
		// object always holds a new ArrayList.
		messages = new ArrayList<ApplyContactDynamicMessage>();
		p.readTypedList(messages, ApplyContactDynamicMessage.CREATOR);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The total is carried separately and is not derived from the list size, so the two values
		// can differ.
		dest.writeInt(total);
		dest.writeTypedList(messages);
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public List<ApplyContactDynamicMessage> getMessages() {
		return messages;
	}

	public void setMessages(List<ApplyContactDynamicMessage> messages) {
		this.messages = messages;
	}

}
