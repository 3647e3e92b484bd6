/*
 * Reacts to connectivity changes by telling HttpUtil whether the active network is Wi-Fi and which
 * APN name to use, and by setting ImageManager's Wi-Fi flag to match.
 */
package com.obdato.mblog.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.obdato.mblog.SettingManager;
import com.obdato.mblog.http.HttpUtil;
import com.obdato.mblog.utils.ApnUtil;
import com.obdato.mblog.utils.ImageManager;
import com.obdato.mblog.utils.LogUtil;

public class NetworkInfoReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if ("android.net.conn.CONNECTIVITY_CHANGE".equals(intent.getAction())) {
			ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
			LogUtil.debug("############当前网络状态改变##############");
			// With no active network both HTTP settings are cleared, but the image Wi-Fi flag
			// keeps its earlier value.
			if (activeNetInfo == null) {
				//没有网络链接
				HttpUtil.setApnName("");
				HttpUtil.setWifi(false);
			} else {
				LogUtil.debug("******当前活动网络为:"+activeNetInfo.getTypeName());
				ImageManager imageManager=ImageManager.getInstance();
				if (ConnectivityManager.TYPE_WIFI == activeNetInfo.getType()) {
					HttpUtil.setApnName("");
					HttpUtil.setWifi(true);
					// On Wi-Fi the image flag is set only when the Wi-Fi mode setting is on;
					// otherwise it is left unchanged.
					if(SettingManager.isWifiMode()){
						imageManager.isWifi=true;
					}

				} else if (activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
					// Mobile links use the APN type read from the device and always clear the
					// image flag; other network types change nothing.
					HttpUtil.setApnName(ApnUtil.getApnType(context));
					HttpUtil.setWifi(false);
					imageManager.isWifi=false;
				}
			}
		}
	}
}
