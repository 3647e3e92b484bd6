/*
 * Holds a page of topics with their total. The list is parcelled as typed items, so each TopicItem
 * is rebuilt by its own CREATOR.
 */
package com.obdato.mblog.info.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * 话题列表实体类对应从云端获得的原始数据。
 *
 */
public class TopicList implements Parcelable {
	/**
	 * 话题的总数量，Int型
	 */
	private int total;
	/**
	 * 话题实体的集合
	 */
	private List<TopicItem> topics;

	public static final Parcelable.Creator<TopicList> CREATOR = new Parcelable.Creator<TopicList>() {
		public TopicList createFromParcel(Parcel p) {
			return new TopicList(p);
		}

		public TopicList[] newArray(int size) {
			return new TopicList[size];
		}
	};

	public TopicList() {
		super();
	}

	public TopicList(Parcel p) {
		total = p.readInt();
		// A fresh list is created before reading, so topics is never null after unparceling.
		topics = new ArrayList<TopicItem>();
		p.readTypedList(topics, TopicItem.CREATOR);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel p, int flags) {
		p.writeInt(total);
		// writeTypedList stores no class names, which is why the reader must supply
		// TopicItem.CREATOR.
		p.writeTypedList(topics);
	}

	public int getTotal() {
		return total;
	}

	public List<TopicItem> getTopics() {
		return topics;
	}

}
