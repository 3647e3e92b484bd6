/*
 * Parcelable wrapper that pairs a comment count with a list of CommentMeItem, with the count
 * written first and read back first.
 */
package com.obdato.mblog.info.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * 该实体类用于存储在评论我的云端获取的原始数据。
 * 
 */
public class CommentMeList implements Parcelable {
	/**
     * 评论对象的集合
     */
	private List<CommentMeItem> commentInfos;
	/**
	 * 评论我的总量，Int型
	 */
	private int commentTotal;

	public static final Parcelable.Creator<CommentMeList> CREATOR = new Parcelable.Creator<CommentMeList>() {
		public CommentMeList createFromParcel(Parcel p) {
			return new CommentMeList(p);
		}

		public CommentMeList[] newArray(int size) {
			return new CommentMeList[size];
		}
	};

	public CommentMeList() {
		super();
	}

	public CommentMeList(Parcel p) {
		// commentTotal is restored on its own and is never checked against commentInfos.size().
		commentTotal = p.readInt();
		// readTypedList fills this fresh ArrayList using CommentMeItem.CREATOR, so each entry is
		// rebuilt through the CommentMeItem Parcel constructor.
		commentInfos = new ArrayList<CommentMeItem>();
		p.readTypedList(commentInfos, CommentMeItem.CREATOR);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel p, int flags) {
		p.writeInt(commentTotal);
		p.writeTypedList(commentInfos);
	}

	public int getCommentTotal() {
		return commentTotal;
	}

	public void setCommentTotal(int commentTotal) {
		this.commentTotal = commentTotal;
	}

	public List<CommentMeItem> getCommentInfos() {
		return commentInfos;
	}

	public void setCommentInfos(List<CommentMeItem> commentInfos) {
		this.commentInfos = commentInfos;
	}

}
