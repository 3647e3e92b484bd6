/*
 * Listens for the app's receive-message broadcast and, for messages sent by another user, posts a
 * notification with the total unread count. Message type 0 always qualifies. Type 3 qualifies
 * unless its stored thread is marked temporary. Any other type is dropped.
 */
package com.obdato.mblog.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obdato.mblog.UserInfoManager;
import com.obdato.mblog.circle.chat.entity.Message;
import com.obdato.mblog.circle.chat.entity.Threads;
import com.obdato.mblog.dao.ThreadsDao;
import com.obdato.mblog.utils.NotificationUtil;

/**
 * 接收到消息时显示提示信息
 */
public class MessageReceiver extends BroadcastReceiver{
	public static final String ACTION = "com.obdato.mblog.action.RECEIVE_MESSAGE";
	public static final String PARAM_MESSAGE = "message";
	/**
	 * 接收到消息
	 */
	public static final int MOTION_RECEIVE_MESSAGE = 2004;
	/**
	 * 更新消息发送状态
	 */
	public static final int MOTION_UPDATE_MESSAGE_STATUS = 2000;
	public static final String MOTION = "motion";

	/**
	 * Created on the first qualifying broadcast and reused while this receiver instance lives.
	 */
	private NotificationUtil notificationUtil;
	@Override
	public void onReceive(Context context, Intent intent) {
		if(!ACTION.equals(intent.getAction())){
			return;
		}
		//消息
		Message message = (Message)intent.getParcelableExtra(PARAM_MESSAGE);
		//自己的消息不做该处理
		if(message.getSenderMimier() == UserInfoManager.getMimier()){
			return;
		}
		if(notificationUtil == null){
			notificationUtil = new NotificationUtil(context);
		}
		switch(message.getType()){
		case 0:
			break;
		case 3:
			Threads thread = ThreadsDao.queryThreadsById(context, message.getThreadId());
			if(thread!=null && 1 == thread.getTemporary()){//临时会话不做提示
				return;
			}
			break;
		default:
			return;
		}
		// The count covers all stored threads, not just this message; zero posts nothing.
		int unreadCount = ThreadsDao.getUnreadMessageCount(context);
		if(unreadCount >0){
			notificationUtil.showReceiveMessagtNotify(unreadCount);
		}
	}
}
