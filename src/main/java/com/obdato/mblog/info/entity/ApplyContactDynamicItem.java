/*
 * Parcelable record for one contact-application item: sender id, name, avatar, time, picture,
 * voice, new content text and telephone. writeToParcel and the Parcel constructor handle the eight
 * fields in one fixed order (long, three strings, long, three strings), so adding or moving a
 * field means changing both in step.
 */
package com.obdato.mblog.info.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class ApplyContactDynamicItem implements Parcelable {
	/**
	 * Marker values are kept as strings, so they are matched with equals against string data
	 * rather than compared as numbers.
	 */
	final public static String TELEPHONE_REFUSE_ADD_CONTACT = "-1";
	final public static String ATTACHMENT_INCLUDE = "1";

	// 用户编号
	private long mimier;
	// 用户姓名
	private String name;
	// 用户头像地址
	private String head;
	// 动态产生的时间
	private long create_time;
	// 内容图
	private String picture;
	// 内容语音
	private String voice;
	// 新动态内容
	private String newDynamic;
	// 手机编号
	private String telephone;

	public static final Parcelable.Creator<ApplyContactDynamicItem> CREATOR = new Parcelable.Creator<ApplyContactDynamicItem>() {
		public ApplyContactDynamicItem createFromParcel(Parcel source) {
			return new ApplyContactDynamicItem(source);
		}

		public ApplyContactDynamicItem[] newArray(int size) {
			return new ApplyContactDynamicItem[size];
		}
	};

	/**
	 * The read order must mirror writeToParcel exactly; reading create_time before head, for
	 * example, would take the bytes of the head string as a long and shift every later field.
	 */
	public ApplyContactDynamicItem(Parcel source) {
		mimier = source.readLong();
		name = source.readString();
		head = source.readString();
		create_time = source.readLong();
		picture = source.readString();
		voice = source.readString();
		newDynamic = source.readString();
		telephone = source.readString();
	}

	/**
	 * The no-arg constructor leaves both longs at 0 and all strings null, to be filled through the
	 * setters.
	 */
	public ApplyContactDynamicItem() {
		super();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(mimier);
		dest.writeString(name);
		dest.writeString(head);
		dest.writeLong(create_time);
		dest.writeString(picture);
		dest.writeString(voice);
		dest.writeString(newDynamic);
		dest.writeString(telephone);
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

	public long getCreate_time() {
		return create_time;
	}

	public void setCreate_time(long create_time) {
		this.create_time = create_time;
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

	public String getNewDynamic() {
		return newDynamic;
	}

	public void setNewDynamic(String newDynamic) {
		this.newDynamic = newDynamic;
	}

	public String getTelephone() {
		return telephone;
	}

	public void setTelephone(String telephone) {
		this.telephone = telephone;
	}

}
