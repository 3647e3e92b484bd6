/*
 * Holds a conversation count and a list of PrivateMessageConversationItem, filled either by Gson
 * from JSON or from a Parcel. Parcelling writes the count and then the list, and the Parcel
 * constructor reads them in that order into a new ArrayList.
 */
package com.obdato.mblog.info.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * 私信会话实体类对应从云端获得的原始数据。
 * 
 */
public class PrivateMessageConversation implements Parcelable {
	/**
	 * 会话的总数
	 */
	private int total;
	/**
	 * 会话实体类的集合
	 */
	@SerializedName("msgs")
	private List<PrivateMessageConversationItem> conversationList;

	public static final Parcelable.Creator<PrivateMessageConversation> CREATOR = new Parcelable.Creator<PrivateMessageConversation>() {
		public PrivateMessageConversation createFromParcel(Parcel p) {
			return new PrivateMessageConversation(p);
		}

		public PrivateMessageConversation[] newArray(int size) {
			return new PrivateMessageConversation[size];
		}
	};

	public PrivateMessageConversation() {
		super();
	}

	public PrivateMessageConversation(Parcel p) {
		total = p.readInt();
		// The JSON key msgs maps to conversationList through the annotation, but parcelling
		// ignores names and depends only on the write order.
		conversationList = new ArrayList<PrivateMessageConversationItem>();
		p.readTypedList(conversationList, PrivateMessageConversationItem.CREATOR);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(total);
		dest.writeTypedList(conversationList);
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public List<PrivateMessageConversationItem> getConversationList() {
		return conversationList;
	}

	public void setConversationList(List<PrivateMessageConversationItem> conversationList) {
		this.conversationList = conversationList;
	}

}
