/*
 * Describes one place with its coordinates and its latest post, and is Parcelable so it can travel
 * between screens. writeToParcel and the Parcel constructor share one order: three strings,
 * latitude, longitude, then four strings. Only id, addressName, detailedInfo and the coordinates
 * have setters; the post fields and count have getters only.
 */
package com.obdato.mblog.info.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 地点（部落）实体类对应从云端获得的原始数据。
 *
 */
public class SiteItem implements Parcelable {
	/**
	 * 地点编号，String型
	 */
	private String id;
	/**
	 * 地点名称，String型
	 */
	private String addressName;
	/**
	 * 地点标记名称，String型
	 */
	private String detailedInfo;
	/**
	 * 纬度
	 */
	private double latitude;
	/**
	 * 经度
	 */
	private double longitude;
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
	 * 动态数量，String型
	 */
	private String count;

	public static final Parcelable.Creator<SiteItem> CREATOR = new Parcelable.Creator<SiteItem>() {
		public SiteItem createFromParcel(Parcel p) {
			return new SiteItem(p);
		}

		public SiteItem[] newArray(int size) {
			return new SiteItem[size];
		}
	};

	public SiteItem() {
		super();
	}

	public SiteItem(Parcel p) {
		id = p.readString();
		addressName = p.readString();
		detailedInfo = p.readString();
		// Latitude is read before longitude here, the reverse of UserItem. Code copied between the
		// two classes must keep each class's own order.
		latitude = p.readDouble();
		longitude = p.readDouble();
		newDynamic = p.readString();
		picture = p.readString();
		voice = p.readString();
		// count is a String in this class, unlike the int counts in TopicItem and UserItem. Parse
		// it before doing any arithmetic.
		count = p.readString();
	}

	@Override
	public int describeContents() {
		// Zero, because nothing here is a file descriptor.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel p, int flags) {
		p.writeString(id);
		p.writeString(addressName);
		p.writeString(detailedInfo);
		p.writeDouble(latitude);
		p.writeDouble(longitude);
		p.writeString(newDynamic);
		p.writeString(picture);
		p.writeString(voice);
		p.writeString(count);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getAddressName() {
		return addressName;
	}

	public void setAddressName(String addressName) {
		this.addressName = addressName;
	}

	public String getDetailedInfo() {
		return detailedInfo;
	}

	public void setDetailedInfo(String detailedInfo) {
		this.detailedInfo = detailedInfo;
	}

	public double getLatitude() {
		return latitude;
	}

	/**
	 * Both coordinates default to 0.0, a valid point, so a site whose coordinates were never set
	 * looks like one at 0,0.
	 */
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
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

	public String getCount() {
		return count;
	}

}
