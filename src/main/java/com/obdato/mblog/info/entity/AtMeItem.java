/*
 * Parcelable record for one mention entry: sender id, name, avatar, content text, post id and
 * mention time. The id and time are boxed Long fields that writeToParcel unboxes into writeLong,
 * and the Parcel constructor reads the six values back in the same order.
 */
package com.obdato.mblog.info.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 该实体类用于存储在@我的云端获取的原始数据。
 *
 */
public class AtMeItem implements Parcelable {
	/**
     * 发出的用户编号，Long型
     */
	private Long mimier;
	/**
	 * 发出的用户姓名，字符串
	 */
	private String name;
	/**
	 * 用户头像地址，字符串
	 */
	private String head;
	/**
	 * 对应动态内容，字符串
	 */
	private String content;
	/**
	 * 动态编号，字符串
	 */
	private String bsId;
	/**
	 * @我的时间，Long型
	 */
	private Long commentTime;

	public static final Parcelable.Creator<AtMeItem> CREATOR = new Parcelable.Creator<AtMeItem>() {
		public AtMeItem createFromParcel(Parcel p) {
			return new AtMeItem(p);
		}

		public AtMeItem[] newArray(int size) {
			return new AtMeItem[size];
		}
	};

	/**
	 * Leaves mimier and commentTime null, so setMimier and setCommentTime have to be called with
	 * values before writeToParcel, which unboxes them.
	 */
	public AtMeItem() {
		super();
	}

	public AtMeItem(Parcel p) {
		// readLong returns a primitive that is autoboxed into the Long field, so a restored item
		// always has a non-null id and time.
		mimier = p.readLong();
		name = p.readString();
		head = p.readString();
		content = p.readString();
		bsId = p.readString();
		commentTime = p.readLong();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel p, int flags) {
		p.writeLong(mimier);
		p.writeString(name);
		p.writeString(head);
		p.writeString(content);
		p.writeString(bsId);
		p.writeLong(commentTime);
	}

	public Long getMimier() {
		return mimier;
	}

	public void setMimier(Long mimier) {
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

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getBsId() {
		return bsId;
	}

	public void setBsId(String bsId) {
		this.bsId = bsId;
	}

	public Long getCommentTime() {
		return commentTime;
	}

	public void setCommentTime(Long commentTime) {
		this.commentTime = commentTime;
	}

}
