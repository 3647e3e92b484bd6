/*
 * Extends UserItem with a telephone string and maps numeric add-contact result codes to string
 * resource ids for display. Parcelling writes the UserItem data first through the superclass and
 * then the telephone, and the Parcel constructor reads them back in that same order.
 */
package com.obdato.mblog.info.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.obdato.mblog.R;

public class AddContactResult extends UserItem {
	/**
	 * The result codes are negative, and getErrorString treats any code it does not list,
	 * including zero and every positive value, as success.
	 */
	final public static int RESULT_USER_NOT_EXIST = -1;
	final public static int RESULT_ALREADY_BE_CONTACT = -2;
	final public static int RESULT_ADD_FAILED = -3;
	final public static int RESULT_USER_REFUSED = -4;
	final public static int RESULT_WAITING = -5;

	private String telephone;

	public static final Parcelable.Creator<AddContactResult> CREATOR = new Parcelable.Creator<AddContactResult>() {
		public AddContactResult createFromParcel(Parcel p) {
			return new AddContactResult(p);
		}

		public AddContactResult[] newArray(int size) {
			return new AddContactResult[size];
		}
	};

	public AddContactResult() {
		super();
	}

	public AddContactResult(Parcel p) {
		super(p);
		// Must come after super(p) because writeToParcel appends the telephone after the
		// superclass data.
		telephone = p.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel p, int flags) {
		super.writeToParcel(p, flags);
		p.writeString(telephone);
	}

	public String getTelephone() {
		return telephone;
	}

	public void setTelephone(String telephone) {
		this.telephone = telephone;
	}
	
	/*
	 * -7表示手机未绑定
	 * -6表示对方未绑定手机
     * -5 表示目标已发出申请，等待对方确认
     * -4  表示被拒绝
	 * -3 表示添加失败
     * 其他表示成功，申请已发出，等待确认
     * －2表示已经是好友
     * -1  表示无此用户
	 */
	public int getErrorString(int errorCode) {
		// Starts from the success message so that codes with no case fall through the default
		// branch unchanged; for example 5 returns add_contact_result_success, while -2 returns
		// add_contact_result_is_contact.
		int toast = R.string.add_contact_result_success;
		switch (errorCode) {
		case -1:
			toast = R.string.add_contact_result_user_not_exist;
			break;
		case -2:
			toast = R.string.add_contact_result_is_contact;
			break;
		case -3:
			toast = R.string.add_contact_result_failed;
			break;
		case -4:
			toast = R.string.add_contact_result_refused;
			break;
		case -5:
			toast = R.string.add_contact_result_waiting;
			break;
		case -6:
			toast = R.string.add_contact_result_user_not_binde_phone;
			break;
		case -7:
			toast = R.string.unbind_telephone_add_contact_tip;
			break;

		default:
			break;
		}
		return toast;
	}
}
