/*
 * Binds chat messages to incoming or outgoing row layouts, choosing the layout by whether each
 * message is the user's own. The row body shows text, an image, a voice clip or nothing, according
 * to the attachment type. Each row keeps a holder with its views and two click listeners, which
 * are re-pointed at the current message on every bind. Callers set mCurrentPlayPosition and
 * mCurrentDownloadPosition, and getView reads them to show the playing animation or a progress
 * bar. play picks a local file or the remote attachment and hands it to RadioVoicePlayControler.
 */
package com.obdato.mblog.circle.chat.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obdato.mblog.R;
import com.obdato.mblog.circle.chat.entity.Message;
import com.obdato.mblog.radio.MultiImageViewActivity;
import com.obdato.mblog.radio.util.RadioVoicePlayControler;
import com.obdato.mblog.utils.FileUtils;
import com.obdato.mblog.utils.SpaceUtils;
import com.obdato.mblog.utils.Util;
import com.obdato.mblog.widget.WebImageView;

import java.io.File;
import java.util.List;

public class ChatAdapter extends BaseAdapter {

	private Context context;
	private List<Message> list;
	private ListView listView;

	private RadioVoicePlayControler playControler;

	/**
	 * Row position whose voice is playing, or -1 for none. Only the row whose position equals it
	 * shows the animation.
	 */
	private int mCurrentPlayPosition = -1;
	/**
	 * Row position whose voice is downloading, or -1 for none. That row shows the progress bar
	 * instead of the voice icon.
	 */
	private int mCurrentDownloadPosition = -1;
	private boolean isGroupChat = false;

	/**
	 * Own messages use type_out and others type_in. getViewTypeCount returns 2, so the ListView
	 * only recycles a row into one of the same type, which keeps the holder cast in getView valid.
	 */
	private int type_in = 0;
	private int type_out = 1;

	public ChatAdapter(Context context, List<Message> list, RadioVoicePlayControler playControler, boolean isGroup,
			ListView listView) {
		this.list = list;
		this.context = context;
		this.playControler = playControler;
		this.isGroupChat = isGroup;
		this.listView = listView;
	}

	@Override
	public int getItemViewType(int position) {
		Message message = list.get(position);
		return message.isMine() ? type_out : type_in;
	}

	public void setCurrentPlayPosition(int position) {
		mCurrentPlayPosition = position;
	}

	public int getCurrentPlayPosition() {
		return mCurrentPlayPosition;
	}

	public void setCurrentDownloadPosition(int position) {
		mCurrentDownloadPosition = position;
	}

	public int getCurrentDownloadPosition() {
		return mCurrentDownloadPosition;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public Message getItem(int position) {
		// Positions here are shifted by the list's header count. For example, with one header,
		// position 3 returns list item 2.
		int headersNum = listView.getHeaderViewsCount();
		int index = position - headersNum;
		return list == null ? null : list.get(index);
	}

	/**
	 * 删除消息后，刷新列表
	 * 
	 * @param mMessage
	 */
	public void removeItem(Message mMessage) {
		// Removes the first element equal to the given message by its equals method, then redraws.
		list.remove(mMessage);
		notifyDataSetChanged();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * 更新正在发送的消息状态
	 * 
	 * @param message
	 */
	public void updateMessageStatus(Message message) {
		if (list == null || list.isEmpty())
			return;
		for (int i = 0; i < list.size(); i++) {
			Message msg = list.get(i);
			// Only the first message with the same id is changed. Status 3 is copied onto it,
			// status 4 sets its read flag to 1, and any other status changes nothing but still
			// redraws.
			if (msg.getId() == message.getId()) {
				switch (message.getStatus()) {
				case 3:
					msg.setStatus(message.getStatus());
					break;
				case 4:
					msg.setRead(1);
					break;
				}
				notifyDataSetChanged();
				return;
			}
		}

	}

	/**
	 * Linear search by id that returns null when the list is empty or no message matches.
	 */
	public Message getMessageById(long messageId) {
		Message message = null;
		if (list == null || list.isEmpty())
			return message;
		for (int i = 0; i < list.size(); i++) {
			Message msg = list.get(i);
			if (msg.getId() == messageId) {
				message = msg;
				break;
			}
		}
		return message;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BaseChatHolder holder = null;

		int type = this.getItemViewType(position);
		// The layout resource also picks the holder subclass below: incoming rows hold the unread
		// voice marker and outgoing rows hold the status text.
		int layoutRes = type == type_in ? R.layout.circle_chat_item_in : R.layout.circle_chat_item_out;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(layoutRes, null);
			switch (layoutRes) {
			case R.layout.circle_chat_item_in:
				ImageView readStatusImg = (ImageView) convertView.findViewById(R.id.voice_unread);
				holder = new ReceiverHoder(readStatusImg);
				break;
			case R.layout.circle_chat_item_out:
				TextView statusTxt = (TextView) convertView.findViewById(R.id.status);
				holder = new SenderHolder(statusTxt);
				break;
			}
			holder.avatar = (WebImageView) convertView.findViewById(R.id.avatar);
			holder.username = (TextView) convertView.findViewById(R.id.username);
			holder.imageContent = (WebImageView) convertView.findViewById(R.id.image);
			holder.messageTime = (TextView) convertView.findViewById(R.id.time);
			holder.textContent = (TextView) convertView.findViewById(R.id.text);
			holder.voiceConent = (ImageView) convertView.findViewById(R.id.voice);
			holder.voiceTime = (TextView) convertView.findViewById(R.id.voice_time);
			// Listeners are created once per row view. At bind time they are re-targeted through
			// setPalyPostion and setMessage, because the view is reused for other positions.
			holder.clickToPlayListener = new OnClickToPlayListener();
			holder.voiceConent.setOnClickListener(holder.clickToPlayListener);

			holder.clickToViewImageListener = new OnClickToViewImageListener();
			holder.imageContent.setOnClickListener(holder.clickToViewImageListener);

			holder.voiceDownloadBar = (ProgressBar) convertView.findViewById(R.id.download_progress);
			convertView.setTag(holder);
		}
		holder = (BaseChatHolder) convertView.getTag();
		Message message = list.get(position);
		// Reset to the default head first, so a recycled row does not show the previous sender's
		// avatar.
		holder.avatar.setImageResource(R.drawable.default_head_small);
		if (!TextUtils.isEmpty(message.getSenderAvatar())) {
			holder.avatar.setImageUrl(SpaceUtils.getOriginalUrl(message.getSenderAvatar()),
					SpaceUtils.getCachePortraitFile(message.getSenderAvatar()), R.drawable.default_head_small);

		}
		holder.username.setText(message.getSenderName());
		// Attachment type 0 shows text, 1 an image, 2 a voice clip and 3 no body. Each of these
		// four cases sets the visibility of every body view, because a recycled row may have shown
		// another type.
		switch (message.getAttachmentType()) {
		case 0:
			holder.imageContent.setVisibility(View.GONE);
			holder.textContent.setVisibility(View.VISIBLE);
			holder.voiceConent.setVisibility(View.GONE);
			holder.voiceTime.setVisibility(View.GONE);
			holder.voiceDownloadBar.setVisibility(View.GONE);

			holder.textContent.setText(message.getContent());
			break;
		case 1:
			holder.imageContent.setVisibility(View.VISIBLE);
			holder.textContent.setVisibility(View.GONE);
			holder.voiceConent.setVisibility(View.GONE);
			holder.voiceTime.setVisibility(View.GONE);
			holder.voiceDownloadBar.setVisibility(View.GONE);
			holder.clickToViewImageListener.setMessage(message);
			holder.imageContent.setImageResource(R.drawable.default_pic_96);
			// For the user's own message, an existing local file is decoded directly. Otherwise,
			// or when that file is missing, the remote attachment is loaded through SpaceUtils
			// with a failure placeholder.
			boolean isLoadImg = false;
			if (message.isMine()) {
				// Appending an empty string keeps the File constructor from receiving null.
				File localFile = new File(message.getAttachmentLocal() + "");
				if (localFile.exists()) {
					Bitmap bitmap = FileUtils.loadBitmapFromExternalStorage(message.getAttachmentLocal(),
							14400);
					holder.imageContent.setImageBitmap(bitmap);
					isLoadImg = true;
				}
			}
			if (!isLoadImg && !TextUtils.isEmpty(message.getAttachment())) {
				String img = SpaceUtils.getImageUrl(message.getAttachment(), true, "sl1");
				holder.imageContent.setImageUrl(img, SpaceUtils.getCacheImageFile(img),
						R.drawable.default_pic_96_failure);
			}
			break;
		case 2:
			holder.imageContent.setVisibility(View.GONE);
			holder.textContent.setVisibility(View.GONE);
			holder.voiceTime.setVisibility(View.VISIBLE);
			holder.voiceTime.setText(SpaceUtils.getFormatedVoiceTime(Util.getInteger(message.getAudioLength(), 0)));
			holder.voiceConent.setVisibility(View.VISIBLE);
			// The position is stored in the row's listener, so a tap plays this row's message.
			holder.clickToPlayListener.setPalyPostion(position);
			// Playing takes priority over downloading, so a row that matches both shows the
			// animation.
			if (mCurrentPlayPosition == position) {
				holder.voiceDownloadBar.setVisibility(View.GONE);
				holder.voiceConent.setImageResource(R.drawable.voice_progress);
				AnimationDrawable animationDrawable = (AnimationDrawable) holder.voiceConent.getDrawable();
				animationDrawable.start();
			} else if (mCurrentDownloadPosition == position) {
				holder.voiceDownloadBar.setVisibility(View.VISIBLE);
				// INVISIBLE rather than GONE keeps the icon's space in the layout while the
				// progress bar is shown.
				holder.voiceConent.setVisibility(View.INVISIBLE);
			} else {
				holder.voiceConent.setImageResource(R.drawable.voice_indicator);
				holder.voiceDownloadBar.setVisibility(View.GONE);
				holder.voiceConent.setVisibility(View.VISIBLE);
			}
			break;
		case 3:
			holder.imageContent.setVisibility(View.GONE);
			holder.textContent.setVisibility(View.GONE);
			holder.voiceConent.setVisibility(View.GONE);
			holder.voiceTime.setVisibility(View.GONE);
			holder.voiceDownloadBar.setVisibility(View.GONE);
			break;
		default:

		}
		holder.messageTime.setText(Util.getTimeText(message.getTimestamp()));
		switch (layoutRes) {
		case R.layout.circle_chat_item_in:
			ReceiverHoder receiverHoder = (ReceiverHoder) holder;
			// The unread marker appears only on incoming voice messages whose voice status is 0.
			if (2 == message.getAttachmentType()
					&& message.getVoiceStatus() == 0) {
				receiverHoder.unread.setVisibility(View.VISIBLE);
			} else {
				receiverHoder.unread.setVisibility(View.GONE);
			}
			break;
		case R.layout.circle_chat_item_out:
			SenderHolder senderHolder = (SenderHolder) holder;
			// Group chats show no delivery status on own messages. In one-to-one chats a nonzero
			// read flag shows read; otherwise status 0 or 1 shows sending, 2 sent, 3 delivered and
			// 5 failed.
			if (isGroupChat) {
				senderHolder.status.setVisibility(View.GONE);
			} else {
				if (message.getRead() == 0) {

					switch (message.getStatus()) {
					case 0:
					case 1:
						senderHolder.status.setText(R.string.sending);
						break;
					case 2:
						senderHolder.status.setText(R.string.sent);
						break;
					case 3:
						senderHolder.status.setText(R.string.delivered);
						break;
					case 5:
						senderHolder.status.setText(R.string.send_failed);
						break;
					}

				} else {
					senderHolder.status.setText(R.string.read);
				}
			}
			break;
		}

		return convertView;
	}

	/**
	 * 播放语音
	 * 
	 * @param message
	 * @param playPosition
	 */
	public void play(Message message, int playPosition) {
		// An own message plays from its local file when that file exists and is not empty.
		// Otherwise the attachment string is passed to the controller, along with the row
		// position.
		boolean palyed = false;
		if (message.isMine()) {
			File cacheFile = new File(message.getAttachmentLocal() + "");
			if (cacheFile.exists() && cacheFile.length() > 0) {
				playControler.playFile(cacheFile, playPosition);
				palyed = true;
			}
		}
		if (!palyed)
			playControler.playString(message.getAttachment(), playPosition);
	}

	private static class BaseChatHolder {
		protected WebImageView avatar;
		protected TextView username;
		protected WebImageView imageContent;
		protected TextView messageTime;
		protected TextView textContent;
		protected ImageView voiceConent;
		protected TextView voiceTime;
		protected ProgressBar voiceDownloadBar;
		protected OnClickToPlayListener clickToPlayListener;
		protected OnClickToViewImageListener clickToViewImageListener;
	}

	private static class ReceiverHoder extends BaseChatHolder {
		private ImageView unread;

		public ReceiverHoder(ImageView unread) {
			this.unread = unread;
		}
	}

	private static class SenderHolder extends BaseChatHolder {
		private TextView status;

		public SenderHolder(TextView status) {
			this.status = status;
		}
	}

	/**
	 * 点击播放语音的事件监听器
	 */
	private class OnClickToPlayListener implements View.OnClickListener {
		private int playPosition = -1;

		@Override
		public void onClick(View v) {

			// Records the position before playing, so later redraws mark this row as the one
			// playing.
			Message message = list.get(playPosition);
			setCurrentPlayPosition(playPosition);
			play(message, playPosition);
		}

		public void setPalyPostion(int playPosition) {
			this.playPosition = playPosition;
		}
	}

	/**
	 * 点击查看图片的事件监听器
	 */
	private class OnClickToViewImageListener implements View.OnClickListener {
		private Message message;

		@Override
		public void onClick(View v) {
			// Opens the viewer only for image messages. An own message with a non-empty local file
			// is passed as a file URI, and any other as the attachment under image_extra.
			if (message.getAttachmentType() == 1) {
				Intent intent = new Intent(context, MultiImageViewActivity.class);
				boolean clickToLocalImageFile = false;
				if (message.isMine()) {
					File localFile = null;
					localFile = new File(message.getAttachmentLocal() + "");

					if (localFile.exists() && localFile.length() > 0) {
						intent.setData(Uri.fromFile(localFile));
						clickToLocalImageFile = true;
					}
				}
				if (!clickToLocalImageFile) {
					intent.putExtra("image_extra", message.getAttachment());
				}
				context.startActivity(intent);
			}
		}

		public void setMessage(Message message) {
			this.message = message;
		}
	}
}
