/*
 * Composes chat messages from fields the caller sets and hands them to a bound
 * MessageSenderService on a background thread. The constructor binds the service, and its
 * connection callback stores the service and releases a one-count latch. The sending task waits on
 * that latch for up to MAX_WAITE_RESULT_TIME seconds. The no-argument send builds a Message from
 * the current fields and the signed-in user's details. send(Message) saves chat messages locally,
 * posts them to the handler and then queues them. reset clears only the per-message fields, so one
 * instance can keep sending to the same partner and thread. destory unbinds the service.
 */
package com.obdato.mblog.circle.chat;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;

import com.obdato.mblog.BlogApplication;
import com.obdato.mblog.UserInfoManager;
import com.obdato.mblog.circle.chat.entity.Message;
import com.obdato.mblog.circle.chat.entity.Threads;
import com.obdato.mblog.circle.chat.util.MessageUtil;
import com.obdato.mblog.dao.MessageDao;
import com.obdato.mblog.dao.ThreadsDao;
import com.obdato.mblog.service.MessageSenderService;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class MessageSendManager {

	/**
	 * Field initializers run before the constructor body, so both this context and the connection
	 * below already exist when bindService is called.
	 */
	private Context context = BlogApplication.getContext();
	private Handler mHandler;
	private MessageSenderService senderService;
	// 发送消息方是否为群聊
	private boolean isGroupChat = false;
	// 消息附件的类型
	private int attachmentType = 0;
	// 文本消息内容
	private String content = "";
	// 语音长度
	private long audioLength = 0;
	// 消息接收者ID
	private String partner;

	private String partnerName;
	// 消息接收者头像，单聊有用
	private String partnerAvatar;
	// 消息附件文件地址
	private String attachment;
	// 消息所属会话的ID
	private long threadId = 0;

	/**
	 * Counted down once when the service connects. A send issued before binding finishes waits on
	 * it instead of reaching a null service straight away.
	 */
	private final CountDownLatch latch = new CountDownLatch(1);
	public static final int MAX_WAITE_RESULT_TIME = 5;

	public MessageSendManager(Handler mHandler) {
		Intent intent = new Intent(context, MessageSenderService.class);
		context.bindService(intent, messageSenderConnection, Context.BIND_AUTO_CREATE);
		this.mHandler = mHandler;
	}

	/**
	 * 设置并发送消息
	 * 
	 * @throws Exception
	 */
	public void send() throws Exception {
		Message message = new Message();
		message.setAttachmentType(attachmentType);
		message.setAttachment(attachment);
		// The same path is stored as both the attachment and its local copy, so the sender's own
		// copy can be read from this local path.
		message.setAttachmentLocal(attachment);
		message.setAudioLength(audioLength);
		message.setContent(content);

		message.setPartner(partner);
		message.setSenderAvatar(UserInfoManager.getHeadPortrait());
		message.setSenderMimier(UserInfoManager.getMimier());
		message.setSenderName(UserInfoManager.getName());

		// New messages start with status 0 and read flag 0. Type 3 marks a group message and type
		// 0 a one-to-one message; these are the two types that send(Message) saves locally first.
		message.setStatus(0);
		message.setTemp("");
		message.setTimestamp(System.currentTimeMillis());
		message.setType(isGroupChat ? 3 : 0);
		message.setRead(0);
		message.setThreadId(threadId);

		send(message);
	}

	/**
	 * 发送回执消息
	 * 
	 * @param remoteId
	 * @param status
	 */
	public void sendReceiptMessage(long remoteId, int status) {
		Message message = MessageUtil.generateReceiptMessage(partner, status, remoteId);

		send(message);
	}

	public void send(final Message message) {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				try {
					Message msg = message;
					// 聊天和群聊消息先保存到本地再发送
					if (3 == msg.getType() || msg.getType() == 0) {
						msg = saveMessage(message);
						if (mHandler != null) {
							android.os.Message mMessage = mHandler.obtainMessage(24);
							mMessage.obj = msg;
							mHandler.sendMessage(mMessage);
						}
					}

					if (senderService == null) {
						latch.await(MAX_WAITE_RESULT_TIME, TimeUnit.SECONDS);
					}
					senderService.offerMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}

		}.execute();
	}

	private Message saveMessage(Message message) {
		// A message without a thread gets one from ThreadsDao.getOrCreateThreads for the current
		// partner, with the partner's name and avatar.
		if (message.getThreadId() <= 0) {
			Threads thread = null;
			switch (message.getType()) {
			case 0:
				thread = ThreadsDao.getOrCreateThreads(context, partner, partnerName, partnerAvatar);
				break;
			}
			message.setThreadId(thread.getId());
		}
		return MessageDao.addMessage(context, message);
	}

	private ServiceConnection messageSenderConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			senderService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			MessageSenderService.MessageSenderBinder binder = (MessageSenderService.MessageSenderBinder) service;
			senderService = binder.getService();
			latch.countDown();
		}
	};

	public void destory() {
		context.unbindService(messageSenderConnection);
	}

	/**
	 * Partner, thread and group flag are kept, so the next message goes to the same conversation.
	 */
	public void reset() {
		attachment = null;
		attachmentType = 0;
		content = "";
		audioLength = 0;
	}

	public void setGroupChat(boolean isGroupChat) {
		this.isGroupChat = isGroupChat;
	}

	public void setAttachmentType(int attachmentType) {
		this.attachmentType = attachmentType;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setAudioLength(long audioLength) {
		this.audioLength = audioLength;
	}

	public void setPartner(String partner) {
		this.partner = partner;
	}

	public void setPartnerName(String partnerName) {
		this.partnerName = partnerName;
	}

	public void setPartnerAvatar(String partnerAvatar) {
		this.partnerAvatar = partnerAvatar;
	}

	public void setAttachment(String attachment) {
		this.attachment = attachment;
	}

	public void setThreadId(long threadId) {
		this.threadId = threadId;
	}
}
