/*
 * Holds the body of a post: text, picture and voice references, voice length, and an optional
 * forwarded item. It moves this through Gson parsing and Android Parcels. The JSON key
 * "sourceBlog" fills transmit, and writeToParcel and the Parcel constructor share one field order
 * that must stay in step.
 */
package com.obdato.mblog.radio.entry;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 *
 *         微电台内容
 *
 */
public class BlogContent implements Parcelable {

	/**
	 * 文字内容
	 */
	private String text;


	/**
	 * 图片资源
	 */
	private String picture;

	/**
	 * 声音资源
	 */
	private String voice;

    private int voiceLength;

    private String voiceStr;
	/**
	 * 转发内容
	 */
	@SerializedName("sourceBlog")
	private TransmitContent transmit;

	/**
	 * 获取音频资源
	 *
	 * @return
	 */
	public String getVoice() {
		return voice;
	}

	/**
	 * 设置音频资源
	 *
	 * @param voice
	 */
	public void setVoice(String voice) {
		this.voice = voice;
	}

	/**
	 * 获取文字内容
	 *
	 * @return
	 */
	public String getText() {
		return text;
	}

	/**
	 * 设置文字内容
	 *
	 * @param text
	 */
	public void setText(String text) {
		this.text = text;
	}

	/**
	 * 获取图片地址
	 *
	 * @return
	 */
	public String getPicture() {
		return picture;
	}

	/**
	 * 设置图片地址
	 *
	 * @param picture
	 */
	public void setPicture(String picture) {
		this.picture = picture;
	}

	/**
	 * 获取转发的内容
	 *
	 * @return
	 */
	public TransmitContent getTransmit() {
		return transmit;
	}

	/**
	 * 设置转发内容
	 *
	 * @param transmit
	 */
	public void setTransmit(TransmitContent transmit) {
		this.transmit = transmit;
	}

	@Override
	public int describeContents() {
		return 3;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Order here must match BlogContent(Parcel) exactly; voiceLength is the only int, so
		// moving it shifts every string read after it.
		dest.writeString(text);
		dest.writeString(picture);
		dest.writeString(voice);
        dest.writeInt(voiceLength);
        dest.writeString(voiceStr);
		// transmit goes last through writeParcelable, which records its class so readParcelable
		// can rebuild a TransmitContent, or null when absent.
		dest.writeParcelable(transmit, flags);
	}

	public BlogContent(Parcel source) {
		text = source.readString();
		picture = source.readString();
		voice = source.readString();
        voiceLength = source.readInt();
        voiceStr = source.readString();
		transmit = source.readParcelable(TransmitContent.class.getClassLoader());
	}

	public BlogContent() {

	}

	/**
	 * Lets Parcel.readParcelable, as used by Blog, rebuild BlogContent objects; both methods
	 * delegate to plain construction.
	 */
	public static final Parcelable.Creator<BlogContent> CREATOR = new Parcelable.Creator<BlogContent>() {

		@Override
		public BlogContent[] newArray(int size) {
			return new BlogContent[size];
		}

		@Override
		public BlogContent createFromParcel(Parcel source) {
			return new BlogContent(source);
		}
	};

    public int getVoiceLength() {
        return voiceLength;
    }

    public void setVoiceLength(int voiceLength) {
        this.voiceLength = voiceLength;
    }

    public String getVoiceStr() {
        return voiceStr;
    }

    public void setVoiceStr(String voiceStr) {
        this.voiceStr = voiceStr;
    }
}
