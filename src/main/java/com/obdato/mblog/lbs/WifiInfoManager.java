/*
 * Reads the BSSID of the access point the device is connected to and returns it in a list of
 * WifiInfom holders. The WifiManager is looked up from the given Context on every call and kept in
 * the field.
 */
package com.obdato.mblog.lbs;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.ArrayList;

public class WifiInfoManager {
	
	WifiManager mWifiManager;
	
	public static class WifiInfom{
		public String mac;
	}

	public ArrayList<WifiInfom> getWifiInfo(Context context) {
		ArrayList<WifiInfom> arr = new ArrayList<WifiInfom>();
		mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfom wi = new WifiInfom();
		WifiInfo info = mWifiManager.getConnectionInfo();
		// With no connection info the list comes back empty; otherwise it holds exactly one entry.
		if (info != null) {
				wi.mac = info.getBSSID();
				arr.add(wi); //仅保留当前连接的wifi
		}
		return arr;
	}
}
