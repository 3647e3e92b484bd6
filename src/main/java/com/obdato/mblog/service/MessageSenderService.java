package com.obdato.mblog.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;

import com.obdato.mblog.circle.chat.entity.Message;
import com.obdato.mblog.dao.MessageDao;
import com.obdato.mblog.entity.Result;
import com.obdato.mblog.factory.ObdatoFactory;
import com.obdato.mblog.logic.XMPPCenter;

import java.io.File;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Sends the chat messages MessageSendManager hands over, one at a time in their order, on its own
 * thread. A picture or voice is first uploaded and its server path put in the attachment. A stored
 * chat message (type 0 or 3) ends with status sent or failed, on the object the chat list shows and
 * in the database; receipts (type 1) are only sent.
 */
public class MessageSenderService extends Service {
	private final IBinder binder = new MessageSenderBinder();
	private final LinkedBlockingQueue<Message> queue = new LinkedBlockingQueue<Message>();
	private Thread sender;

	public class MessageSenderBinder extends Binder {
		public MessageSenderService getService() {
			return MessageSenderService.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		sender = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (true) {
						send(queue.take());
					}
				} catch (InterruptedException e) {
					// The service is being destroyed.
				}
			}
		});
		sender.start();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		sender.interrupt();
		super.onDestroy();
	}

	/**
	 * Queues the message and returns at once.
	 */
	public void offerMessage(Message msg) {
		queue.offer(msg);
	}

	private void send(Message msg) {
		boolean stored = msg.getType() == 0 || msg.getType() == 3;
		boolean sent = false;
		try {
			// The attachment still holds the local path until the file has been uploaded.
			String local = msg.getAttachmentLocal();
			if (stored && (msg.getAttachmentType() == Message.ATT_TYPE_IMAGE || msg.getAttachmentType() == Message.ATT_TYPE_VOICE)
					&& !TextUtils.isEmpty(local) && local.equals(msg.getAttachment())) {
				Result result = ObdatoFactory.createBlogCenter().uploadFile(new File(local), msg.getAttachmentType());
				msg.setAttachment(result.getResult());
			}
			XMPPCenter xmppCenter = ObdatoFactory.createXmppCenter();
			if (!xmppCenter.checkAccountIsLogined()) {
				xmppCenter.login();
			}
			sent = xmppCenter.sendMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (stored) {
			int status = sent ? Message.STATUS_SENT : Message.STATUS_ERROR;
			msg.setStatus(status);
			MessageDao.updateMessageSendStatus(this, msg.getId(), status);
		}
	}
}
