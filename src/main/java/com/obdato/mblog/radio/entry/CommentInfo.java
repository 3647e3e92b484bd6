/*
 * Holds one or more pages of comments, the total count and the viewer's relationship to the
 * radio's author. It is Parcelable and nests each Comment through Comment.CREATOR, while
 * addComment appends later pages to the same list.
 */
package com.obdato.mblog.radio.entry;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * 评论列表：一页评论、评论总数及查看者与微电台作者的关系。
 *
 */
public class CommentInfo implements Parcelable {

	/**
	 * 评论总数
	 */
	private int total;

	/**
	 * 关系：1 未收听，2 已收听，3 铁杆，4 自己的微电台
	 */
	private int relationship;

	/**
	 * 评论列表
	 */
	private List<Comment> comments;

	public CommentInfo() {

	}

	public CommentInfo(Parcel source) {
		total = source.readInt();
		relationship = source.readInt();
		// The list exists before readTypedList fills it, so an unparceled CommentInfo always has a
		// non-null list, possibly empty.
		comments = new ArrayList<Comment>();
		source.readTypedList(comments, Comment.CREATOR);
	}

	public static final Parcelable.Creator<CommentInfo> CREATOR = new Parcelable.Creator<CommentInfo>() {

		@Override
		public CommentInfo createFromParcel(Parcel source) {
			return new CommentInfo(source);
		}

		@Override
		public CommentInfo[] newArray(int size) {
			return new CommentInfo[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(total);
		dest.writeInt(relationship);
		dest.writeTypedList(comments);
	}

	public List<Comment> getComments() {
		return comments;
	}

	/**
	 * 追加一页评论
	 *
	 * @param comments
	 */
	public void addComment(List<Comment> comments) {
		// Creates the list on first use, so an instance from the no-arg constructor can still take
		// its first page.
		if (this.comments == null) {
			this.comments = new ArrayList<Comment>();
		}
		this.comments.addAll(comments);
	}

	public int getTotal() {
		return total;
	}

	public int getRelationship() {
		return relationship;
	}

}
