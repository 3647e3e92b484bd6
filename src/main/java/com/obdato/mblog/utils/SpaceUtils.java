/*
 * Builds image, cache-file and display strings for posts. Image names get a size suffix before
 * their extension and can be prefixed with the file server base. Cached portraits, images and
 * voice clips map to files named by the MD5Util digest of their URL under Constants directories.
 * Durations, client types and category ids become display text. The category names are read once,
 * when the class is first used, from the application context's voice_label_names array, so that
 * context must already exist.
 */
package com.obdato.mblog.utils;

import android.content.Context;

import com.obdato.mblog.BlogApplication;
import com.obdato.mblog.R;

import java.io.File;
import java.text.DecimalFormat;

public class SpaceUtils{	
	
	/**
	 * Read during class initialisation; getTabNameById indexes it with category ids that start at
	 * 1.
	 */
	private static String[] mTabs = BlogApplication.getContext().getResources().getStringArray(R.array.voice_label_names);
	
	public static final String IMAGE_SUFFIX_X80 = "sl1";
	public static final String IMAGE_SUFFIX_X230 = "sl2";
	public static final String IMAGE_NORMAL = "";
	
	public static String getOriginalUrl(String image){
		return "http://file.mobile.example/" +image;
	}
	
	/**
	 * Inserts typeSize before the last dot, or appends it when there is none: "a/b.jpg" with "sl1"
	 * gives "a/bsl1.jpg" and "a/b" gives "a/bsl1". Null or empty input returns null, and join adds
	 * the server base through getOriginalUrl.
	 */
	public static String getImageUrl(String image, boolean join, String typeSize) {
		if (image == null || image.length() == 0) {
			return null;
		}
		String image1;
		int index = image.lastIndexOf(".");
		if (index == -1) {
			image1 =  image + typeSize;
		} else {
			image1 = image.substring(0, index)+ typeSize + image.substring(index);
		}
		if (join) {
			return getOriginalUrl(image1);
		} else {
			return image1;
		}
	}
	
	public static File getCachePortraitFile(String headUrl) {
		String headStr = MD5Util.encoder(headUrl);
		File head = new File(Constants.CACHE_HEAD_DIR +headStr);
		if (head != null  && head.exists()) {
			if (head.length() > 0) {
			} else {
				
			}
		}
		return head;
		
	}
	
	public static File getCacheImageFile(String imageUrl) {
		if (imageUrl == null) {
			return null;
		}
		return new File(Constants.CACHE_DIR + MD5Util.encoder(imageUrl));
		
	}
	
	/**
	 * Under a minute shows 00:ss; otherwise it shows mm:ss from whole seconds, so 125000 ms gives
	 * 02:05 and fractions of a second are dropped.
	 */
	public static String getFormatedVoiceTime(int timelen){//单位ms
		DecimalFormat df;
		String format;
		int second = timelen/1000;
		if(timelen < 60*1000){//小于一分钟
			df = new DecimalFormat("00");
			format = "00:"+df.format(second);
		}else{//一分钟以上
			format = new DecimalFormat("00").format(second/60) + ":" + new DecimalFormat("00").format(second%60);
		}
		return format;
	}
	
	public static String getFormatedRecordTime(int timelen){//单位ms
		DecimalFormat df;
		String format;
		df = new DecimalFormat("0.0");
		format = df.format(timelen/(float)1000);
		return format;
	}
	
	/**
	 * Returns null both for a null URL and when no cached file exists, so callers can treat null
	 * as not cached.
	 */
	public static File getVoiceCache(String suffixUrl){
		File file = null;
		if(suffixUrl != null){
			file  = new File(Constants.CACHE_VOICE + MD5Util.encoder(suffixUrl));
			if(!file.exists())	file = null;
		}
		return file;
	}
	/**
	 * 获取来源类型,目前有(android iphone symbian)
	 * @return
	 */
	public static String getClientTypeText(Context context, int type){
		String text;
		// Types 1 to 3 each have their own label; any other value gets the type 1 label.
		switch (type) {
		case 1:
			text = context.getString(R.string.from_android);
			break;
		case 2:
			text = context.getString(R.string.from_iphone);
			break;
		case 3:
			text = context.getString(R.string.from_symbian);
			break;
		default:
			text = context.getString(R.string.from_android);
			break;
		}
		return text;
	}
	
	/**
	 * Ids of 0 or below fall back to the first name, and id 3 gives mTabs[2]; an id past the array
	 * length throws ArrayIndexOutOfBoundsException.
	 */
	public static String getTabNameById(int cate_id){
		return cate_id <= 0 ? mTabs[0]:mTabs[cate_id-1];
	}
	
}
