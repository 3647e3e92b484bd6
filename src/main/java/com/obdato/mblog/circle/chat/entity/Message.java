/*
 * Models one chat message, adding sender, delivery status, attachment, timing and thread fields to
 * what AbstactMessage holds. The Parcelable constructor and writeToParcel pass the superclass
 * state first and then these fields in one fixed order, so the two must change together. toString
 * gives a JSON form of most fields, while toReceiptMessageString builds a short acknowledgement
 * keyed by the remote id and status. Whether a message counts as the current user's is computed at
 * call time against UserInfoManager.getMimier(), not taken from the stored isMine field.
 */
package com.obdato.mblog.circle.chat.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.obdato.mblog.UserInfoManager;

import org.json.JSONException;
import org.json.JSONObject;

public class Message extends AbstactMessage {
	public static final Parcelable.Creator<Message> CREATOR = new Parcelable.Creator<Message>() {

		@Override
		public Message[] newArray(int size) {
			return new Message[size];
		}

		@Override
		public Message createFromParcel(Parcel source) {
			return new Message(source);
		}
	};

	/**
	 * Send status codes from 0 to 5; a new message starts at STATUS_INIT because status defaults
	 * to 0.
	 */
	public static final int STATUS_INIT = 0;
	public static final int STATUS_SENDING = 1;
	public static final int STATUS_SENT = 2;
	public static final int STATUS_DILIVERD = 3;
	public static final int STATUS_READ = 4;
	public static final int STATUS_ERROR = 5;
	
	public static final int IS_NOT_MINE = 0;
	public static final int IS_MINE = 1;

	public static final int READ_STATUS_UNREAD = 0;
	public static final int READ_STATUS_READ = 1;

	public static final int ATT_TYPE_TEXT = 0;
	public static final int ATT_TYPE_IMAGE = 1;
	public static final int ATT_TYPE_VOICE = 2;
	public static final int ATT_TYPE_VIDEO = 3;

	public static final int VOICE_STATUS_UNREAD = 0;
	public static final int VOICE_STATUS_READ = 1;

	private int voiceStatus = VOICE_STATUS_UNREAD;

	private long id;

	private String partner;

	/** 发送者id */
	private long senderMimier;

	/** 发送者昵称 */
	private String senderName;

	/** 发送者头像 */
	private String senderAvatar;

	// 发送状态
	private int status;

	/** 附件，存在URL */
	private String attachment;

	/** 附件类型 */
	private int attachmentType = ATT_TYPE_TEXT;

	/** 发送的时间戳（毫秒） */
	private long timestamp = System.currentTimeMillis();

	/** 文本内容 */
	private String content;

	/** 发送端的message id */
	private String temp;

	/** 语音时长 */
	private long audioLength = 0;

	/**
	 * Used as the receipt id by toReceiptMessageString and kept apart from the local id.
	 */
	private long remoteId;

	private long threadId;

	private int read = READ_STATUS_UNREAD;

	private String attachmentLocal;

	/**
	 * Set by setIsMine and kept through parcelling, but neither getIsMine nor isMine reads it.
	 */
	private int isMine;

	private String sid;

	public Message() {

	}

	/**
	 * super(source) must run first so the parent reads its part of the parcel before these fields;
	 * the reads then mirror writeToParcel one for one. Field initializers such as the current-time
	 * timestamp still run, but the parcel values overwrite them.
	 */
	public Message(Parcel source) {
		super(source);
		id = source.readLong();
		partner = source.readString();
		senderMimier = source.readLong();
		senderName = source.readString();
		senderAvatar = source.readString();
		status = source.readInt();
		attachment = source.readString();
		attachmentType = source.readInt();
		timestamp = source.readLong();
		content = source.readString();
		temp = source.readString();
		audioLength = source.readLong();
		remoteId = source.readLong();
		threadId = source.readLong();
		voiceStatus = source.readInt();
		read = source.readInt();
		attachmentLocal = source.readString();
		isMine = source.readInt();
		sid = source.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	/**
	 * Compares against the id UserInfoManager returns at the moment of the call, so the answer
	 * follows whichever user is current then, not the one current when the message was built.
	 */
	public boolean isMine() {
		return UserInfoManager.getMimier() == senderMimier;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Parent state is written first, matching the super(source) read in the parcel
		// constructor.
		super.writeToParcel(dest, flags);
		dest.writeLong(id);
		dest.writeString(partner);
		dest.writeLong(senderMimier);
		dest.writeString(senderName);
		dest.writeString(senderAvatar);
		dest.writeInt(status);
		dest.writeString(attachment);
		dest.writeInt(attachmentType);
		dest.writeLong(timestamp);
		dest.writeString(content);
		dest.writeString(temp);
		dest.writeLong(audioLength);
		dest.writeLong(remoteId);
		dest.writeLong(threadId);
		dest.writeInt(voiceStatus);
		dest.writeInt(read);
		dest.writeString(attachmentLocal);
		dest.writeInt(isMine);
		dest.writeString(sid);
	}

	/**
	 * Writes type, id, sender, content, attachment, audio length, status, temp and timestamp. It
	 * leaves out partner, remoteId, threadId, the read and voice flags, attachmentLocal and sid,
	 * and a null string drops its key. Returns null if a JSONException is caught.
	 */
	@Override
	public String toString() {
		String result = null;
		try {
			JSONObject json = new JSONObject();
			json.put("type", type);
			json.put("attachment", attachment);
			json.put("attachmentType", attachmentType);
			json.put("audioLength", audioLength);
			json.put("content", content);
			json.put("senderAvatar", senderAvatar);
			json.put("senderMimier", senderMimier);
			json.put("senderName", senderName);
			json.put("status", status);
			json.put("temp", temp);
			json.put("timestamp", timestamp);
			json.put("id", id);
			result = json.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return result;
	}
	
	/**
	 * Builds a receipt whose type is always 1 and whose id is remoteId, not the local id. For
	 * example, remoteId 42 with status STATUS_READ gives type 1, id 42 and status 4. Returns null
	 * on JSONException.
	 */
	public String toReceiptMessageString() {
		String result = null;
		try {
			JSONObject json = new JSONObject();
			json.put("type", 1);
			json.put("id", remoteId);
			json.put("status", status);
			result = json.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return result;
	}

	public long getSenderMimier() {
		return senderMimier;
	}

	public void setSenderMimier(long senderMimier) {
		this.senderMimier = senderMimier;
	}

	public String getSenderName() {
		return senderName;
	}

	public void setSenderName(String senderName) {
		this.senderName = senderName;
	}

	public String getSenderAvatar() {
		return senderAvatar;
	}

	public void setSenderAvatar(String senderAvatar) {
		this.senderAvatar = senderAvatar;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getAttachment() {
		return attachment;
	}

	public void setAttachment(String attachment) {
		this.attachment = attachment;
	}

	public int getAttachmentType() {
		return attachmentType;
	}

	public void setAttachmentType(int attachmentType) {
		this.attachmentType = attachmentType;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getTemp() {
		return temp;
	}

	public void setTemp(String temp) {
		this.temp = temp;
	}

	@Override
	public int getType() {
		return type;
	}

	@Override
	public void setType(int type) {
		this.type = type;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getAudioLength() {
		return audioLength;
	}

	public void setAudioLength(long audioLength) {
		this.audioLength = audioLength;
	}

	public long getThreadId() {
		return threadId;
	}

	public void setThreadId(long threadId) {
		this.threadId = threadId;
	}

	public long getRemoteId() {
		return remoteId;
	}

	public void setRemoteId(long remoteId) {
		this.remoteId = remoteId;
	}

	public int getVoiceStatus() {
		return voiceStatus;
	}

	public void setVoiceStatus(int voiceStatus) {
		this.voiceStatus = voiceStatus;
	}

	public int getRead() {
		return read;
	}

	public void setRead(int read) {
		this.read = read;
	}

	public String getPartner() {
		return partner;
	}

	public void setPartner(String partner) {
		this.partner = partner;
	}

	public String getAttachmentLocal() {
		return attachmentLocal;
	}

	public void setAttachmentLocal(String attachmentLocal) {
		this.attachmentLocal = attachmentLocal;
	}
	
	/**
	 * Returns IS_MINE or IS_NOT_MINE from isMine(), so a value given to setIsMine or read from a
	 * parcel does not change the result.
	 */
	public int getIsMine() {
		return isMine() ? IS_MINE : IS_NOT_MINE;
	}

	public void setIsMine(int isMine) {
		this.isMine = isMine;
	}

	public String getSid() {
		return sid;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}
}
