/*
 * Posts status-bar notifications, a prompt sound and a vibration, each gated by SettingManager
 * switches. Every method reuses the one Notification created in the constructor, so its icon,
 * defaults and flags carry over between calls. FLAG_AUTO_CANCEL, once set, stays set, and
 * playSound reposts whatever content the previous call left. Notification ids come from resource
 * constants or from the caller, so posting again under an id replaces the earlier notification.
 */
package com.obdato.mblog.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.widget.RemoteViews;

import com.obdato.mblog.MainActivity;
import com.obdato.mblog.R;
import com.obdato.mblog.SettingManager;
import com.obdato.mblog.radio.RadioMainActivity;

public class NotificationUtil {

	private Context mContext = null;
	private NotificationManager mNotificationManager;
	private Notification mNotification;

	public NotificationUtil(Context context) {
		mContext = context;
		mNotificationManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotification = new Notification();
	}

	public void cancelAll() {
		mNotificationManager.cancelAll();
	}

	/**
	 * 采用预定好的UI显示通知
	 * 
	 * @param title
	 * @param text
	 */
	public void showNotification(int title, String text) {
		// FLAG_ACTIVITY_CLEAR_TOP brings an existing RadioMainActivity forward and closes the
		// activities above it instead of stacking a new one.
		Intent intent = new Intent(mContext, RadioMainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		notifycation(mContext.getString(title), text, intent, true);
	}

	/**
	 * @Description:通知
	 * @param title
	 *            标题
	 * @param text
	 *            内容
	 * @param intent
	 *            点击通知后启动的Intent
	 * @param needDoubleCheck
	 *            是否先清除所有通知
	 */
	public void notifycation(String title, String text, Intent intent,
			boolean needDoubleCheck) {
		// Posting needs both the footprint notice and prompt sound settings on. If either is off,
		// nothing is shown, not even a silent notification.
		if (SettingManager.getFootprintNotice()
				&& SettingManager.getPromptSound()) {
			// needDoubleCheck cancels every notification this app has posted before the new one is
			// shown.
			if (needDoubleCheck) {
				mNotification.flags |= Notification.FLAG_AUTO_CANCEL; // 点击后自动清除
				mNotificationManager.cancelAll();
			}
			RemoteViews contentView = new RemoteViews(mContext.getPackageName(), R.layout.notification);
			
			mNotification.icon = R.drawable.icon_small;
			mNotification.tickerText = mContext.getString(R.string.recv_new_share);
			mNotification.defaults = Notification.DEFAULT_SOUND; // 默认提示音
			mNotification.flags |= Notification.FLAG_AUTO_CANCEL; // 点击后自动清除
			// Request code 0 with FLAG_UPDATE_CURRENT updates the extras of any existing matching
			// PendingIntent. An older notification's click then follows the newest extras.
			PendingIntent pendIntent = PendingIntent.getActivity(mContext, 0, intent,
							PendingIntent.FLAG_UPDATE_CURRENT);
			// 定义通知信息显示内容
			mNotification.setLatestEventInfo(mContext, title, text,
					pendIntent);
			// The custom layout, assigned after setLatestEventInfo, replaces the standard view. It
			// shows the title and the current time as HH:mm from DateUtils.toMinute.
			contentView.setTextViewText(R.id.noti_text, title);
			contentView.setTextViewText(R.id.noti_time, DateUtils.toMinute(System.currentTimeMillis()));
			mNotification.contentView = contentView;
			
			// Uses a fixed id, so each call replaces the previous notification posted by this
			// method.
			mNotificationManager.notify(R.id.noti_content, mNotification);
		}
	}

	/**
	 * @Description:通知
	 * @param notifyId
	 *            标识一条通知
	 * @param iconId
	 *            图片id
	 * @param title
	 *            标题
	 * @param text
	 *            内容
	 */
	public void notifycation(int notifyId, int iconId, String title,
			String text, Intent intent, boolean needDoubleCheck) {
		if (SettingManager.getFootprintNotice()
				&& SettingManager.getPromptSound()) {
			if (needDoubleCheck) {
				mNotification.flags |= Notification.FLAG_AUTO_CANCEL; // 点击后自动清除
				mNotificationManager.cancelAll();
			}
			
			RemoteViews contentView = new RemoteViews(mContext.getPackageName(), R.layout.notification);
			mNotification.icon = iconId;
			mNotification.tickerText = title;
			mNotification.defaults = Notification.DEFAULT_SOUND; // 默认提示音
			mNotification.flags |= Notification.FLAG_AUTO_CANCEL; // 点击后自动清除
			// contentIntent
			PendingIntent pendIntent = PendingIntent.getActivity(mContext, 0,
					intent, PendingIntent.FLAG_UPDATE_CURRENT);
			// 定义通知信息显示内容
			mNotification.setLatestEventInfo(mContext, title, text,
					pendIntent);
			contentView.setTextViewText(R.id.noti_text, title);
			contentView.setTextViewText(R.id.noti_time, DateUtils.toMinute(System.currentTimeMillis()));
			mNotification.contentView = contentView;
			
			// A caller-chosen id lets notifications from separate callers coexist, unlike the
			// fixed id of the other overload.
			mNotificationManager.notify(notifyId, mNotification);
		}
	}

	/**
	 * 播放提示音
	 */
	public void playSound() {
		if (SettingManager.getFriendChat() && SettingManager.getPromptSound()) {
			mNotification.defaults = Notification.DEFAULT_SOUND;
			// Reposts the shared notification with sound under its own id, carrying whatever icon
			// and content earlier calls set.
			mNotificationManager.notify(R.layout.circle_chat, mNotification);
		}
	}

	public void showReceiveMessagtNotify(int count) {
		if (SettingManager.getFriendChat()) {
			// Vibrates whenever friend chat is enabled, even when the sound setting is off.
			playVibration();

			String tickerText = mContext.getString(R.string.app_name);
			// count fills the format argument of the dynamic_notice_friendchat string.
			String text = mContext.getString(
					R.string.dynamic_notice_friendchat, count);
			// 定义状态栏显示的图标
			mNotification.icon = R.drawable.logo_friend_chat;
			if (SettingManager.getPromptSound()) {
				// 默认通知
				mNotification.defaults = Notification.DEFAULT_SOUND;
			} else {
				// Clears only the sound bit and keeps any other default flags.
				mNotification.defaults &= ~Notification.DEFAULT_SOUND;
			}
			mNotification.flags |= Notification.FLAG_AUTO_CANCEL; // 点击后自动清除

			Intent notificationIntent = new Intent(mContext, MainActivity.class);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			notificationIntent.putExtra("current_item", 1);
			notificationIntent.putExtra("fliping_item", 0);
			PendingIntent contentIntent = PendingIntent
					.getActivity(
							mContext,
							0,
							notificationIntent,
							PendingIntent.FLAG_UPDATE_CURRENT);

			// 定义通知信息显示内容
			mNotification.setLatestEventInfo(mContext, tickerText, text,
					contentIntent);

			mNotificationManager.notify(R.string.dynamic_notice_friendchat,
					mNotification);
		}
	}

	/**
	 * 震动
	 */
	public void playVibration() {
		Vibrator vibrator = (Vibrator) mContext
				.getSystemService(Context.VIBRATOR_SERVICE);
		// Vibrates for 100 ms; the app needs the VIBRATE permission.
		vibrator.vibrate(100);
	}
}
