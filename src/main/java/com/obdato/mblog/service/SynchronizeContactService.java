package com.obdato.mblog.service;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.Binder;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.obdato.mblog.SettingManager;
import com.obdato.mblog.UserInfoManager;
import com.obdato.mblog.entity.Result;
import com.obdato.mblog.http.HttpUtil;
import com.obdato.mblog.utils.Constants;
import com.obdato.mblog.utils.SMSUtil;
import com.obdato.mblog.utils.ThreadPoolUtil;
import com.obdato.mblog.utils.Util;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Uploads the phone numbers of the device's contacts, so the server can find the user's contacts
 * among its users. Bound by MainActivity (sync at start) and ActiveTelephoneActivity (sync right
 * after the phone is bound); it runs only for a user with a bound phone, at most once a day.
 */
public class SynchronizeContactService extends Service {
	private static final long SYNC_INTERVAL = 24 * 60 * 60 * 1000L;
	private final IBinder binder = new SychContactBinder();
	private volatile boolean synchronizing = false;

	public class SychContactBinder extends Binder {
		public SynchronizeContactService getService() {
			return SynchronizeContactService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * Returns at once; the upload runs on the thread pool. A call while one is running is ignored.
	 */
	public synchronized void startSynchronizeContact() {
		if (synchronizing || UserInfoManager.getActivatingStatus() != UserInfoManager.UserActivatingStatus.ACTIVATING
				|| System.currentTimeMillis() - SettingManager.getLastSychTime() < SYNC_INTERVAL) {
			return;
		}
		synchronizing = true;
		ThreadPoolUtil.execute(new Runnable() {
			@Override
			public void run() {
				try {
					Set<String> phones = readPhones();
					if (!phones.isEmpty()) {
						Map<String, String> data = new HashMap<String, String>();
						data.put("mimier", Util.getString(UserInfoManager.getMimier()));
						// "a, b, c", as the other id lists are sent.
						String list = phones.toString();
						data.put("telephones", list.substring(1, list.length() - 1));
						Result result = HttpUtil.post(Constants.Interface.CONTACT_SYNC, data, Result.class);
						if (result != null && "1".equals(result.getResult())) {
							SettingManager.setLastSychTime(System.currentTimeMillis());
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					synchronizing = false;
				}
			}
		});
	}

	/**
	 * Every contact number, without separators or the prefixes SMSUtil strips (+86 and others).
	 */
	private Set<String> readPhones() {
		Set<String> phones = new LinkedHashSet<String>();
		Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER }, null, null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				String phone = SMSUtil.fitPhonePrefix(Util.getString(cursor.getString(0)).replaceAll("[-\\s]", ""));
				if (!TextUtils.isEmpty(phone)) {
					phones.add(phone);
				}
			}
			cursor.close();
		}
		return phones;
	}
}
