/*
 * Summarises one conversation for a list: the partner or group shown, the latest content and
 * attachment, the update time and the unread count. For a chat room it also holds the room's name,
 * owner, type, password and member list. Whether it is a group chat is derived from circleName
 * rather than stored on its own. The Parcelable constructor and writeToParcel move the fields in
 * one fixed order that differs from declaration order, so both must be edited together.
 */
package com.obdato.mblog.circle.chat.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class Threads implements Parcelable {
	/**
	 * Android's Parcel uses this to rebuild a Threads and arrays of them; createFromParcel hands
	 * off to the parcel constructor.
	 */
	public static final Creator<Threads> CREATOR = new Creator<Threads>() {
		
		@Override
		public Threads[] newArray(int size) {
			return new Threads[size];
		}
		
		@Override
		public Threads createFromParcel(Parcel source) {
			return new Threads(source);
		}
	};
	
	public static final int THREAD_PRIVATE = 1;
	public static final int THREAD_PUBLIC = 2;
	
	/**
	 * Values for the temporary field; its default of 0 equals NOT_TEMPORARY.
	 */
	public static final int TEMPORARY = 1;
	public static final int NOT_TEMPORARY = 0;
	
	private long id;
	
	/**
	 * 发送者id
	 */
	private long senderMimier = 0;

	/**
	 * 对方id（如果是单聊，就是单聊对方的mimier
	 * 否则是群id）
	 */
	private String partner;

	/**
	 * 对方昵称（如果是单聊，就是单聊对方的昵称
	 * 否则是该群群名）
	 */
	private String partnerName;

	/**
	 * 对方头像（如果是单聊，就是单聊对方的头像
	 * 否则是该群群头像）
	 */
	private String partnerAvatar;

	/**
	 * 发送者昵称
	 */
	private String senderName;
	
	/**
	 * 聊天室创建者名称
	 */
	private String circleOwnerName;
	
	/**
	 * 聊天室创建者id
	 */
	private long circleOwnerMimier = 0;
	
	/**
	 * 聊天室类别
	 */
	private int circleType;
	
	/**
	 * 聊天室名称
	 */
	private String circleName;
	
	/**
	 * 聊天室密码
	 */
	private String password;
	
	/**
	 * 聊天室成员列表json字符串
	 */
	private String members;
	
	/** 附件，存在URL */
	private String attachment;
	
	/** 附件类型 */
    private int attachmentType = 0;
	
	/** 文本内容 */
	private String content;
	
	/**
	 * 最后一次更新的时间戳
	 */
	private long updateTimestamp = 0;
	
	/**
	 * 未读消息个数
	 */
	private int unreadCount = 0;
	
	/**
	 * Meant to hold TEMPORARY or NOT_TEMPORARY, but nothing here checks it, so any int passes
	 * through setTemporary and the parcel.
	 */
	private int temporary;
	
	public Threads() {
		
	}
	
	/**
	 * Reads in the exact order writeToParcel writes, for example partnerName third and partner
	 * ninth. The parcel carries no field names, so any mismatch puts values into the wrong fields.
	 */
	public Threads(Parcel source) {
		id = source.readLong();
		senderMimier = source.readLong();
		partnerName = source.readString();
		updateTimestamp = source.readLong();
		unreadCount = source.readInt();
		content = source.readString();
		attachmentType = source.readInt();
		attachment = source.readString();
		partner = source.readString();
		circleName = source.readString();
		circleOwnerName = source.readString();
		circleOwnerMimier = source.readLong();
		password = source.readString();
		members = source.readString();
		senderName = source.readString();
		partnerAvatar = source.readString();
		circleType = source.readInt();
		temporary = source.readInt();
	}
	
	/**
	 * True only when circleName is neither null nor empty, so setting circleName to "" or null
	 * makes the thread a one-to-one chat; circleType and members play no part.
	 */
	public boolean isGroupChat() {
		return !TextUtils.isEmpty(circleName);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * This order is the format the parcel constructor reads, so add any new field at the same
	 * position in both.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeLong(senderMimier);
		dest.writeString(partnerName);
		dest.writeLong(updateTimestamp);
		dest.writeInt(unreadCount);
		dest.writeString(content);
		dest.writeInt(attachmentType);
		dest.writeString(attachment);
		dest.writeString(partner);
		dest.writeString(circleName);
		dest.writeString(circleOwnerName);
		dest.writeLong(circleOwnerMimier);
		dest.writeString(password);
		dest.writeString(members);
		dest.writeString(senderName);
		dest.writeString(partnerAvatar);
		dest.writeInt(circleType);
		dest.writeInt(temporary);
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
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

	public String getPartner() {
		return partner;
	}
	
	public void setPartner(String partner) {
		this.partner = partner;
	}

	public String getPartnerAvatar() {
		return partnerAvatar;
	}
	
	public void setPartnerAvatar(String partnerAvatar) {
		this.partnerAvatar = partnerAvatar;
	}

	public String getPartnerName() {
		return partnerName;
	}
	
	public void setPartnerName(String partnerName) {
		this.partnerName = partnerName;
	}

	public long getUpdateTimestamp() {
		return updateTimestamp;
	}

	public void setUpdateTimestamp(long updateTimestamp) {
		this.updateTimestamp = updateTimestamp;
	}

	public int getUnreadCount() {
		return unreadCount;
	}

	/**
	 * Stored as given with no clamping, so a negative count is kept.
	 */
	public void setUnreadCount(int unreadCount) {
		this.unreadCount = unreadCount;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getAttachmentType() {
		return attachmentType;
	}

	public void setAttachmentType(int attachmentType) {
		this.attachmentType = attachmentType;
	}

	public String getAttachment() {
		return attachment;
	}

	public void setAttachment(String attachment) {
		this.attachment = attachment;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getCircleName() {
		return circleName;
	}

	public void setCircleName(String circleName) {
		this.circleName = circleName;
	}

	public String getCircleOwnerName() {
		return circleOwnerName;
	}

	public void setCircleOwnerName(String circleOwnerName) {
		this.circleOwnerName = circleOwnerName;
	}

	public long getCircleOwnerMimier() {
		return circleOwnerMimier;
	}

	public void setCircleOwnerMimier(long circleOwnerMimier) {
		this.circleOwnerMimier = circleOwnerMimier;
	}

	public String getMembers() {
		return members;
	}

	/**
	 * Stores the member list as a single string; this class neither parses nor checks it.
	 */
	public void setMembers(String members) {
		this.members = members;
	}
	
	public int getCircleType() {
		return circleType;
	}

	public void setCircleType(int circleType) {
		this.circleType = circleType;
	}

	public int getTemporary() {
		return temporary;
	}

	public void setTemporary(int temporary) {
		this.temporary = temporary;
	}
}
