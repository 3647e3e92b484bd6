/*
 * Describes a user as a list row: profile, latest post, counters, position and a distance computed
 * on the client. It is Parcelable with thirteen fields, written and read in one order: a long,
 * five strings, three ints, longitude then latitude, an int and a long. Setters exist only for
 * mimier, name, newDynamic and distance; the rest are read-only.
 */
package com.obdato.mblog.info.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 用户列表项实体类对应从云端获得的原始数据。
 *
 */
public class UserItem implements Parcelable {
	/**
	 * 用户编号，long型
	 */
	private long mimier;
	/**
	 * 用户姓名，String型
	 */
	private String name;
	/**
	 * 用户头像地址，String型
	 */
	private String head;
	/**
	 * 用户的新动态，String型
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
	 * 用户收听数，int型
	 */
	private int trackNumber;
	/**
	 * 用户积分，int型
	 */
	private int exp;
	/**
	 * 用户今日动态数，int型
	 */
	private int count;
	/**
	 * 经度
	 */
	private double longitude;
	/**
	 * 纬度
	 */
	private double latitude;
	/**
	 * 与当前用户的距离（米），由客户端计算
	 */
	private int distance;
	/**
	 * 铁杆记录编号，添加圈子成员时提交
	 */
	private long contactId;

	public static final Parcelable.Creator<UserItem> CREATOR = new Parcelable.Creator<UserItem>() {
		public UserItem createFromParcel(Parcel p) {
			return new UserItem(p);
		}

		public UserItem[] newArray(int size) {
			return new UserItem[size];
		}
	};

	public UserItem() {
		super();
	}

	public UserItem(Parcel p) {
		mimier = p.readLong();
		name = p.readString();
		head = p.readString();
		newDynamic = p.readString();
		picture = p.readString();
		voice = p.readString();
		trackNumber = p.readInt();
		exp = p.readInt();
		count = p.readInt();
		// Longitude comes before latitude here, the reverse of SiteItem. Both sides must keep this
		// order, or the two values swap silently.
		longitude = p.readDouble();
		latitude = p.readDouble();
		// distance is parcelled with the item, so a value set through setDistance survives passing
		// the item to another component.
		distance = p.readInt();
		contactId = p.readLong();
	}

	@Override
	public int describeContents() {
		// Zero, because no field is a file descriptor.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel p, int flags) {
		p.writeLong(mimier);
		p.writeString(name);
		p.writeString(head);
		p.writeString(newDynamic);
		p.writeString(picture);
		p.writeString(voice);
		p.writeInt(trackNumber);
		p.writeInt(exp);
		p.writeInt(count);
		p.writeDouble(longitude);
		p.writeDouble(latitude);
		p.writeInt(distance);
		// contactId goes last as a long, matching the final read in the Parcel constructor.
		p.writeLong(contactId);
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

	public String getNewDynamic() {
		return newDynamic;
	}

	public void setNewDynamic(String newDynamic) {
		this.newDynamic = newDynamic;
	}

	public String getPicture() {
		return picture;
	}

	public String getVoice() {
		return voice;
	}

	public int getTrackNumber() {
		return trackNumber;
	}

	public int getExp() {
		return exp;
	}

	public int getCount() {
		return count;
	}

	public double getLongitude() {
		return longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public int getDistance() {
		return distance;
	}

	/**
	 * Meters. An int holds up to 2147483647, far beyond any distance on the Earth's surface.
	 */
	public void setDistance(int distance) {
		this.distance = distance;
	}

	public long getContactId() {
		return contactId;
	}

}
