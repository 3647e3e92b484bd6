package com.obdato.mblog.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.obdato.mblog.MainActivity;
import com.obdato.mblog.R;
import com.obdato.mblog.SettingManager;
import com.obdato.mblog.UserInfoManager;
import com.obdato.mblog.circle.CircleMainActivity;
import com.obdato.mblog.circle.MessageMainActivity;
import com.obdato.mblog.entity.LocationEntity;
import com.obdato.mblog.factory.ObdatoFactory;
import com.obdato.mblog.info.PrivateMessageListActivity;
import com.obdato.mblog.utils.NotificationUtil;
import com.obdato.mblog.utils.Util;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Started by MainActivity and stopped at logout. While a user is logged in it polls the server
 * every SettingManager.getUpdateLocationPeriod() ms: it posts the device position, which the
 * nearby-users search is based on, and turns new @me, comments, private messages and contact
 * verification notices into notifications, each only while its notice setting is on.
 */
public class PullClientService extends Service {
	private Timer timer;
	private NotificationUtil notificationUtil;
	/** Start of the time span the next unread count covers. */
	private long lastPullTime = System.currentTimeMillis();
	/** Contact requests and replies already notified; a higher total is news. */
	private int requestTotal, responseTotal;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (timer == null) {
			// The first poll covers what came since the app's last start, which MainActivity hands on.
			lastPullTime = intent == null ? lastPullTime : intent.getLongExtra("LastLoginTime", lastPullTime);
			notificationUtil = new NotificationUtil(this);
			timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					pull();
				}
			}, 0, SettingManager.getUpdateLocationPeriod());
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		if (timer != null) {
			timer.cancel();
		}
		super.onDestroy();
	}

	private void pull() {
		long mimier = UserInfoManager.getMimier();
		if (mimier <= 0) {
			return;
		}
		try {
			long now = System.currentTimeMillis();
			Map<String, Object> counts = ObdatoFactory.createUserInfoCenter().getMoreNewsNum(mimier, lastPullTime);
			lastPullTime = now;
			// "[at,comment,private]": what arrived since the last poll.
			String[] n = Util.getString(counts.get("result")).replaceAll("[\\[\\] ]", "").split(",");
			notice(Util.getInteger(n[0], 0), SettingManager.getAtMeNotice(), R.string.dynamic_notice_at_me,
					R.string.dynamic_notice_at_me, new Intent(this, MainActivity.class).putExtra("current_item", 1)
							.putExtra(CircleMainActivity.FLIPING_ITEM, CircleMainActivity.ITEM_AT_ME));
			notice(Util.getInteger(n[1], 0), SettingManager.getCommentNotice(), R.string.dynamic_notice_comment_me,
					R.string.dynamic_notice_comment_me, new Intent(this, MainActivity.class).putExtra("current_item", 1)
							.putExtra(CircleMainActivity.FLIPING_ITEM, CircleMainActivity.ITEM_COMMENT_ME));
			// Chat notifications already use the friendchat text's id, so this one takes private_msg's.
			notice(Util.getInteger(n[2], 0), SettingManager.getFriendChat(), R.string.dynamic_notice_friendchat,
					R.string.private_msg, new Intent(this, PrivateMessageListActivity.class));
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			int requests = ObdatoFactory.createUserInfoCenter().getApplyContactDynamic(mimier, 1, 1).getTotal();
			notice(requests - requestTotal, SettingManager.getVerifyNotice(), R.string.dynamic_notice_vierfy,
					R.string.dynamic_notice_vierfy, new Intent(this, MessageMainActivity.class));
			requestTotal = requests;
			int responses = ObdatoFactory.createUserInfoCenter().getVerifyAddContactResponse(mimier, 1, 1).getTotal();
			notice(responses - responseTotal, SettingManager.getVerifyNotice(), R.string.dynamic_notice_vierfy_re,
					R.string.dynamic_notice_vierfy_re, new Intent(this, MessageMainActivity.class));
			responseTotal = responses;
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			LocationEntity location = ObdatoFactory.createLocateCenter().getLocation(false);
			if (location != null) {
				ObdatoFactory.createLBSInfoCenter().postPosition(mimier, UserInfoManager.getTelephone(),
						location.getLatitude(), location.getLongitude(), location.getAddress());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posts "count new ..." (textRes takes the count) under notifyId, leading to intent. Nothing is
	 * posted for a count below 1 or while the notice setting is off.
	 */
	private void notice(int count, boolean enabled, int textRes, int notifyId, Intent intent) {
		if (count > 0 && enabled) {
			// Intents differing only in extras would share one PendingIntent, so each kind gets
			// its own action.
			intent.setAction(getPackageName() + ".notice." + notifyId);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			String text = getString(textRes, count);
			notificationUtil.notifycation(notifyId, R.drawable.icon_small, text,
					getString(R.string.dynamic_notice_tip), intent, false);
		}
	}
}
