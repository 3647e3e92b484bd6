/*
 * Carries only the type int, which writeToParcel writes to a Parcel and the Parcel constructor
 * reads back.
 */
package com.obdato.mblog.circle.chat.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 聊天消息的公共部分：消息类型。收到的消息先按此类解析出 type 再分别处理，
 * 所以它不能是抽象类（Gson 无法创建抽象类的实例）。
 */
public class AbstactMessage implements Parcelable {
	/** 消息类型：0 普通消息，1 回执，3 群聊消息 */
	protected int type;

	public AbstactMessage() {

	}

	/**
	 * Must read in the order writeToParcel writes: one int.
	 */
	public AbstactMessage(Parcel source) {
		type = source.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(type);
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
