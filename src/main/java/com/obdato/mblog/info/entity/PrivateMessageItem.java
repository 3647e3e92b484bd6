/*
 * Holds one message of a conversation as read from the reply, with getters only. Unlike the
 * conversation item it is not Parcelable, so it cannot be put into an Intent or Bundle as it is.
 */
package com.obdato.mblog.info.entity;

/**
 * 一条私信实体类对应从云端获得的原始数据。
 *
 */
public class PrivateMessageItem {
	/**
	 * 私信编号，String型
	 */
	private String id;
	/**
	 * 发送者用户编号，long型
	 */
	private long targetMimier;
	/**
	 * 发送者姓名，String型
	 */
	private String targetName;
	/**
	 * 发送者头像地址，String型
	 */
	private String targetHead;
	/**
	 * 发送时间（毫秒），long型
	 */
	private long createTime;
	/**
	 * 文字内容，String型
	 */
	private String content;
	/**
	 * 图片地址，String型
	 */
	private String picture;
	/**
	 * 语音地址，String型
	 */
	private String voice;
	/**
	 * 语音时长，long型
	 */
	private long voiceLength;
	/**
	 * 语音文字，String型
	 */
	private String voiceStr;

	public String getId() {
		return id;
	}

	public long getTargetMimier() {
		return targetMimier;
	}

	public String getTargetName() {
		return targetName;
	}

	public String getTargetHead() {
		return targetHead;
	}

	/**
	 * Milliseconds, not seconds; divide by 1000 before passing it to any API that takes seconds.
	 */
	public long getCreateTime() {
		return createTime;
	}

	public String getContent() {
		return content;
	}

	public String getPicture() {
		return picture;
	}

	public String getVoice() {
		return voice;
	}

	public long getVoiceLength() {
		return voiceLength;
	}

	public String getVoiceStr() {
		return voiceStr;
	}

}
