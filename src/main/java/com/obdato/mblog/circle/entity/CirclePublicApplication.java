/*
 * A Parcelable holder of a total count and a list of CirclePublicApplicationMessage items, so the
 * pair can be passed between Android components. writeToParcel writes the total and then the typed
 * list. The Parcel constructor, reached through CREATOR, reads them back in that same order into a
 * new ArrayList.
 */
package com.obdato.mblog.circle.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class CirclePublicApplication implements Parcelable {

	private int total ;
	protected List<CirclePublicApplicationMessage> messages ;
	
	public CirclePublicApplication() {} ;
	/**
	 * These reads must mirror writeToParcel exactly; swapping the int and the list would misalign
	 * every value that follows.
	 */
	public CirclePublicApplication(Parcel in){
		total = in.readInt() ;
		messages = new ArrayList<CirclePublicApplicationMessage>() ;
		in.readTypedList(messages,CirclePublicApplicationMessage.CREATOR);
	}
	
	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(total);
		dest.writeTypedList(messages);
	}
	
	public static final Parcelable.Creator<CirclePublicApplication> CREATOR = new
            Parcelable.Creator<CirclePublicApplication>() {
                @Override
                public CirclePublicApplication createFromParcel(Parcel source) {
                    return new CirclePublicApplication(source);
                }

                @Override
                public CirclePublicApplication[] newArray(int size) {
                    return new CirclePublicApplication[size];
                }
            };
	public int getTotal() {
		return total;
	}
	public void setTotal(int total) {
		this.total = total;
	}
	public List<CirclePublicApplicationMessage> getMessages() {
		return messages;
	}
	public void setMessages(List<CirclePublicApplicationMessage> messages) {
		this.messages = messages;
	}
	
	
}
