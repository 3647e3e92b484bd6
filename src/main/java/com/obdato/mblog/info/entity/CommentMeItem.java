/*
 * Parcelable record for one comment addressed to the user: the commenter's id, name and avatar,
 * the comment's text, id and voice, the commented post's text, voice and picture, plus voice
 * length, comment time and a voiceStr string. writeToParcel and the Parcel constructor share one
 * order that differs from the field declaration order, with commentTime after voice and
 * sourcePicture before sourceVoice. Only the pairing of the two methods matters, so any new field
 * must go at the same position in both.
 */
package com.obdato.mblog.info.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 该实体类用于存储在评论我的云端获取的原始数据。
 * 
 */
public class CommentMeItem implements Parcelable {
	/**
     * 发出的用户编号，Long型
     */
	private long mimier = 0L;
	/**
	 * 发出的用户姓名，字符串
	 */
	private String name;
	/**
	 * 用户头像地址，字符串
	 */
	private String head;
	/**
	 * 对应评论内容，字符串
	 */
	private String content;
	/**
	 * 动态编号，字符串
	 */
	private String bsId;
	/**
	 * 评论编号，字符串
	 */
	private String commentId;
	/**
	 * 评论语音，字符串
	 */
	private String voice;
	/**
	 * 被评动态内容，字符串
	 */
	private String sourceContent;
	/**
	 * 被评动态语音，字符串
	 */
	private String sourceVoice;
	/**
	 * 被评动态配图，字符串
	 */
	private String sourcePicture;
	/**
	 * 语音时长，Long型
	 */
	private Long voiceLength = 0L;
	/**
	 * 发出评论的时间，Long型
	 */
	private Long commentTime = 0L;
	
	/**
	 * Written as the final value of the parcel, after voiceLength, and filled only by setVoiceStr
	 * or the Parcel constructor.
	 */
	private String voiceStr;
	
	public static final Parcelable.Creator<CommentMeItem> CREATOR = new Parcelable.Creator<CommentMeItem>() {
		public CommentMeItem createFromParcel(Parcel p) {
			return new CommentMeItem(p);
		}

		public CommentMeItem[] newArray(int size) {
			return new CommentMeItem[size];
		}
	};

	/**
	 * Relies on the field initialisers, so mimier, voiceLength and commentTime start at 0 and all
	 * strings start null.
	 */
	public CommentMeItem() {
		super();
	}

	public CommentMeItem(Parcel p) {
		mimier = p.readLong();
		name = p.readString();
		head = p.readString();
		content = p.readString();
		bsId = p.readString();
		commentId = p.readString();
		voice = p.readString();
		// commentTime is read between voice and sourceContent, matching its position in
		// writeToParcel rather than its declaration position.
		commentTime = p.readLong();
		sourceContent = p.readString();
		sourcePicture = p.readString();
		sourceVoice = p.readString();
		voiceLength = p.readLong();
		voiceStr = p.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel p, int flags) {
		p.writeLong(mimier);
		p.writeString(name);
		p.writeString(head);
		p.writeString(content);
		p.writeString(bsId);
		p.writeString(commentId);
		p.writeString(voice);
		p.writeLong(commentTime);
		p.writeString(sourceContent);
		p.writeString(sourcePicture);
		p.writeString(sourceVoice);
		p.writeLong(voiceLength);
		p.writeString(voiceStr);
	}

	public long getMimier() {
		return mimier;
	}

	public void setMimier(long mimier) {
		this.mimier = mimier;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getHead() {
		return head;
	}

	public void setHead(String head) {
		this.head = head;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getBsId() {
		return bsId;
	}

	public void setBsId(String bsId) {
		this.bsId = bsId;
	}

	public String getCommentId() {
		return commentId;
	}

	public void setCommentId(String commentId) {
		this.commentId = commentId;
	}

	public String getVoice() {
		return voice;
	}

	public void setVoice(String voice) {
		this.voice = voice;
	}

	public Long getCommentTime() {
		return commentTime;
	}

	public void setCommentTime(Long commentTime) {
		this.commentTime = commentTime;
	}

	public String getSourceContent() {
		return sourceContent;
	}

	public void setSourceContent(String sourceContent) {
		this.sourceContent = sourceContent;
	}

	public String getSourcePicture() {
		return sourcePicture;
	}

	public void setSourcePicture(String sourcePicture) {
		this.sourcePicture = sourcePicture;
	}

	public String getSourceVoice() {
		return sourceVoice;
	}

	public void setSourceVoice(String sourceVoice) {
		this.sourceVoice = sourceVoice;
	}

	public Long getVoiceLength() {
		return voiceLength;
	}

	/**
	 * Takes a primitive long while getVoiceLength returns a Long, so the stored value is autoboxed
	 * and cannot be set to null through this setter, unlike setCommentTime.
	 */
	public void setVoiceLength(long voiceLength) {
		this.voiceLength = voiceLength;
	}

	public String getVoiceStr() {
		return voiceStr;
	}

	public void setVoiceStr(String voiceStr) {
		this.voiceStr = voiceStr;
	}

}
