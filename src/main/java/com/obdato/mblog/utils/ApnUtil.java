package com.obdato.mblog.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ApnUtil {
	/**
	 * Lower-case APN name of the active mobile network (e.g. "cmwap", "cmnet"), or "" when there is
	 * none. It comes from NetworkInfo because the APN table (telephony/carriers) is closed to apps.
	 */
	public static String getApnType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		String apn = info == null ? null : info.getExtraInfo();
		return apn == null ? "" : apn.toLowerCase();
	}
}
