/*
 * Normalizes phone numbers by stripping a known dialing prefix, and sends text messages through
 * the default SmsManager.
 */
package com.obdato.mblog.utils;

import android.telephony.SmsManager;
import android.text.TextUtils;

import java.util.ArrayList;

public class SMSUtil {

	public static final String[] PHONE_PREFIX = { "+86", "12520", "17951",
			"12593" };

	/**
	 * 修复短信电话号码的前缀，去除+86 等前缀，修复后电话号码为纯号码
	 * 
	 * @param phone
	 *            原号码
	 * @return 修复号码
	 */
	public static String fitPhonePrefix(String phone) {
		String fitPhone = "";
		if (!TextUtils.isEmpty(phone)) {
			fitPhone = phone;
			for (int i = 0; i < PHONE_PREFIX.length; i++) {
				String pr = PHONE_PREFIX[i];
				int p = phone.indexOf(pr);
				// 只去除位于号码开头的前缀
				if (p == 0 && phone.length() > pr.length()) {
					fitPhone = phone.substring(p + pr.length());
					break;
				}
			}
		}
		return fitPhone;
	}

	/**
	 * 短信发送
	 */
	public static void sendSmsMessage(String toPerson, String sendMessage) {
		SmsManager smsManager = SmsManager.getDefault();
		// divideMessage splits long text into SMS-sized parts, which are sent as one multipart
		// message with no sent or delivery callbacks.
		ArrayList<String> contents = smsManager.divideMessage(sendMessage);
		smsManager.sendMultipartTextMessage(toPerson, null, contents, null,
				null);
	}
}
