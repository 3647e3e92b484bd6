/*
 * Parcelable holder for a count and a list of SiteItem entries, carried as the total followed by
 * the list in both writeToParcel and the Parcel constructor.
 */
package com.obdato.mblog.info.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * 收藏夹实体类对应从云端获得的原始数据。
 * 
 */
public class SiteList implements Parcelable {
	/**
	 * 收藏的总数量，Int型
	 */
	private int total;
	/**
	 * 收藏项实体的集合
	 */
	private List<SiteItem> addresses;
	

	public static final Parcelable.Creator<SiteList> CREATOR = new Parcelable.Creator<SiteList>() {
		public SiteList createFromParcel(Parcel p) {
			return new SiteList(p);
		}

		public SiteList[] newArray(int size) {
			return new SiteList[size];
		}
	};

	public SiteList() {
		super();
	}

	public SiteList(Parcel p) {
		total = p.readInt();
		// The list is rebuilt as a new ArrayList filled through SiteItem.CREATOR, and the total is
		// restored as written rather than recounted from the list.
		addresses = new ArrayList<SiteItem>();
		p.readTypedList(addresses, SiteItem.CREATOR);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel p, int flags) {
		p.writeInt(total);
		p.writeTypedList(addresses);
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public List<SiteItem> getAddresses() {
		return addresses;
	}

	public void setAddresses(List<SiteItem> addresses) {
		this.addresses = addresses;
	}

}
