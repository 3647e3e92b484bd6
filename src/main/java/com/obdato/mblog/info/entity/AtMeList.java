/*
 * Parcelable wrapper that pairs a mention count with a list of AtMeItem; the count goes into the
 * parcel before the list and is read back first.
 */
package com.obdato.mblog.info.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 该实体类用于存储在@我的云端获取的原始数据 
 */
public class AtMeList implements Parcelable {
    /**
     * 动态对象的集合
     */
	private List<AtMeItem> fmeInfos;
	/**
	 * @我的总量，Int型
	 */
	private int fmeTotal;

	public static final Parcelable.Creator<AtMeList> CREATOR = new Parcelable.Creator<AtMeList>() {
		public AtMeList createFromParcel(Parcel p) {
			return new AtMeList(p);
		}

		public AtMeList[] newArray(int size) {
			return new AtMeList[size];
		}
	};

	public AtMeList() {
		super();
	}

	public AtMeList(Parcel p) {
		// fmeTotal is stored as given and is not computed from fmeInfos.size(), so the two values
		// are independent.
		fmeTotal = p.readInt();
		// A new list is created for readTypedList to fill with items built by AtMeItem.CREATOR.
		fmeInfos = new ArrayList<AtMeItem>();
		p.readTypedList(fmeInfos,AtMeItem.CREATOR);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel p, int flags) {
		p.writeInt(fmeTotal);
		p.writeTypedList(fmeInfos);
	}

	public int getFmeTotal() {
		return fmeTotal;
	}

	public void setFmeTotal(int fmeTotal) {
		this.fmeTotal = fmeTotal;
	}

	public List<AtMeItem> getFmeInfos() {
		return fmeInfos;
	}

	public void setFmeInfos(List<AtMeItem> fmeInfos) {
		this.fmeInfos = fmeInfos;
	}

}
