/*
 * Describes one topic with its latest post, its post count and its heat. It is parcelled as five
 * strings and then two ints, in one fixed order. Only id and name have setters.
 */
package com.obdato.mblog.info.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 话题实体类对应从云端获得的原始数据。
 *
 */
public class TopicItem implements Parcelable {
	/**
	 * 话题编号，String型
	 */
	private String id;
	/**
	 * 话题名称，String型
	 */
	private String name;
	/**
	 * 新动态内容，String型
	 */
	private String newDynamic;
	/**
	 * 新动态是否有图片，"1"有 "0"无
	 */
	private String picture;
	/**
	 * 新动态是否有语音，"1"有 "0"无
	 */
	private String voice;
	/**
	 * 动态数量，int型
	 */
	private int count;
	/**
	 * 热度，int型
	 */
	private int heat;

	/**
	 * TopicList passes this CREATOR to readTypedList to rebuild each item.
	 */
	public static final Parcelable.Creator<TopicItem> CREATOR = new Parcelable.Creator<TopicItem>() {
		public TopicItem createFromParcel(Parcel p) {
			return new TopicItem(p);
		}

		public TopicItem[] newArray(int size) {
			return new TopicItem[size];
		}
	};

	public TopicItem() {
		super();
	}

	public TopicItem(Parcel p) {
		id = p.readString();
		name = p.readString();
		newDynamic = p.readString();
		picture = p.readString();
		voice = p.readString();
		// count and heat are ints read back to back. Swapping their order on one side would
		// silently exchange the two values instead of failing.
		count = p.readInt();
		heat = p.readInt();
	}

	@Override
	public int describeContents() {
		// Zero, because no field is a file descriptor.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel p, int flags) {
		p.writeString(id);
		p.writeString(name);
		p.writeString(newDynamic);
		p.writeString(picture);
		p.writeString(voice);
		p.writeInt(count);
		p.writeInt(heat);
	}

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

	public String getNewDynamic() {
		return newDynamic;
	}

	public String getPicture() {
		return picture;
	}

	public String getVoice() {
		return voice;
	}

	public int getCount() {
		return count;
	}

	public int getHeat() {
		return heat;
	}

}
