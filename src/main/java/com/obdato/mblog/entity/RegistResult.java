/*
 * Carries a registration result, a long value plus a list of Task records, across Android Parcels.
 * It also turns a numeric registration error code into a localized message string. The Parcel
 * constructor reads in exactly the order writeToParcel writes: the long first, then the typed task
 * list.
 */
package com.obdato.mblog.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.obdato.mblog.BlogApplication;
import com.obdato.mblog.R;

import java.util.ArrayList;
import java.util.List;

public class RegistResult implements Parcelable {

	private long mimier;
	private List<Task> taskInfo;

	public static final Parcelable.Creator<RegistResult> CREATOR = new Creator<RegistResult>() {
		public RegistResult[] newArray(int size) {
			return new RegistResult[size];
		}

		public RegistResult createFromParcel(Parcel source) {
			return new RegistResult(source);
		}
	};

	public RegistResult() {

	}

	public RegistResult(Parcel source) {
		mimier = source.readLong();
		// A new list is made first because readTypedList fills a list it is given, so taskInfo is
		// non-null after unparceling.
		taskInfo = new ArrayList<Task>();
		source.readTypedList(taskInfo, Task.CREATOR);
	}

	/**
	 * 获取注册错误提示
	 */
	public String getRegistErrorTip(int errorCode) {
		int strId = 0;
		// Codes 0 to 5 each pick one string resource; for example code 3 picks
		// regist_telephone_exist. The text is then resolved through the global application
		// context, so that context must be available when this runs.
		switch (errorCode) {
		case 1:// 存在 昵称存在
			strId = R.string.regist_nickname_rush;
			break;
		case 2:
			strId = R.string.regist_verify_code_error;
			break;
		case 3:// 存在 2（手机号已存在）
			strId = R.string.regist_telephone_exist;
			break;
		case 4:
			strId = R.string.regist_too_much_error;
			break;
		case 5:// 存在 2（手机信息不正确）
			strId = R.string.regist_illegle_match_error;
			break;
		case 0:
			strId = R.string.init_regist_failture;
			break;
		}
		return BlogApplication.getContext().getString(strId);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(mimier);
		dest.writeTypedList(taskInfo);
	}

	public long getMimier() {
		return mimier;
	}

	public void setMimier(long mimier) {
		this.mimier = mimier;
	}

	public List<Task> getTaskInfo() {
		return taskInfo;
	}

	public void setTaskInfo(List<Task> taskInfo) {
		this.taskInfo = taskInfo;
	}

}
