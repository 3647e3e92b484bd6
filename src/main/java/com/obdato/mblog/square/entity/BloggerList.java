/*
 * Holds a page of UserItem bloggers together with a total count, and implements Parcelable so the
 * pair can be passed between Android components.
 */
package com.obdato.mblog.square.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.obdato.mblog.info.entity.UserItem;

import java.util.ArrayList;
import java.util.List;

public class BloggerList implements Parcelable {
	// 总条数
	private int total;

	private List<UserItem> bloggers;

	public BloggerList() {
	}

	/**
	 * Reads total first and then the list, matching the order writeToParcel writes them; changing
	 * one order without the other would misread the parcel. The list is always created here, while
	 * the no-argument constructor leaves bloggers null.
	 */
	public BloggerList(Parcel source) {
		total = source.readInt();
		bloggers = new ArrayList<UserItem>();
		source.readTypedList(bloggers, UserItem.CREATOR);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(total);
		dest.writeTypedList(bloggers);
	}

	/**
	 * Android uses this CREATOR to rebuild single instances and typed arrays when unparcelling a
	 * BloggerList.
	 */
	public static final Parcelable.Creator<BloggerList> CREATOR = new Parcelable.Creator<BloggerList>() {
		public BloggerList[] newArray(int size) {
			return new BloggerList[size];
		}

		public BloggerList createFromParcel(Parcel source) {
			return new BloggerList(source);
		}
	};

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public List<UserItem> getBloggers() {
		return bloggers;
	}

	public void setBloggers(List<UserItem> bloggers) {
		this.bloggers = bloggers;
	}
}
