/*
 * Holds the display details of a room carried with an invitation: its name, its owner's name and
 * an int type. Gson maps the fields under the keys cName, cOwnerName and cType. toString builds a
 * JSON string with those same keys. The Parcelable methods let an instance pass between Android
 * components.
 */
package com.obdato.mblog.circle.chat.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

public class InvitationRoomReason implements Parcelable {
	//房间显示名
	@SerializedName("cName")
	private String circleName;
	//房主显示名
	@SerializedName("cOwnerName")
	private String circleOwnerName;
	//房间类型
	@SerializedName("cType")
	private int circleType;
	
	public static final Creator<InvitationRoomReason> CREATOR = new Creator<InvitationRoomReason>() {
		
		@Override
		public InvitationRoomReason[] newArray(int size) {
			return new InvitationRoomReason[size];
		}
		
		@Override
		public InvitationRoomReason createFromParcel(Parcel source) {
			return new InvitationRoomReason(source);
		}
	};

	public InvitationRoomReason() {

	}

	/**
	 * Reads the fields in the same order writeToParcel writes them; changing either order alone
	 * shifts every later value into the wrong field.
	 */
	public InvitationRoomReason(Parcel source) {
		circleName = source.readString();
		circleOwnerName = source.readString();
		circleType = source.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(circleName);
		dest.writeString(circleOwnerName);
		dest.writeInt(circleType);
	}
	
	/**
	 * Returns null if a JSONException is caught. A null name field is left out of the output,
	 * because putting a null value removes the key.
	 */
	@Override
	public String toString() {
		String result = null;
		try {
			JSONObject json = new JSONObject();
			json.put("cName", circleName);
			json.put("cOwnerName", circleOwnerName);
			json.put("cType", circleType);
			result = json.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return result;
	}

	public String getCircleName() {
		return circleName;
	}

	public void setCircleName(String circleName) {
		this.circleName = circleName;
	}

	public String getCircleOwnerName() {
		return circleOwnerName;
	}

	public void setCircleOwnerName(String circleOwnerName) {
		this.circleOwnerName = circleOwnerName;
	}
	
	public int getCircleType() {
		return circleType;
	}

	public void setCircleType(int circleType) {
		this.circleType = circleType;
	}

}
