/*
 * Names the cacheBlog table and its columns and maps each column to its SQL type. The map and
 * table name go to the DataBaseColumns base class through getTableMap and getTableName. DBHelper
 * creates the table from getTableCreateor and drops it by getTableName. Each row holds two
 * parallel groups of post fields, the s-prefixed and the b-prefixed columns, plus total, id,
 * clientType and clickCount.
 */
package com.obdato.mblog.db;

import java.util.HashMap;
import java.util.Map;

/**
 * 缓存哈狐表
 */
public final class DBCacheColumns extends DataBaseColumns {
	public static final String CACHE_TABLE_NAME = "cacheBlog"; // cacheBlog表
	public static final String TOTAL = "total"; // 总记录数
	public static final String ID = "id"; // 数据库ID，自增长，主键
	public static final String SOURCE_ID = "sId"; // 转发ID
	public static final String SOURCE_CREATE_TIME = "sCreateTime"; // 转发原创建时间
	public static final String SOURCE_TEXT = "sText"; // 转发内容
	public static final String SOURCE_PIC_URL = "sPicUrl"; // 转发图片路径
	public static final String SOURCE_VOICE_URL = "sVoiceUrl"; // 转发声音地址
	public static final String SOURCE_VOICE_STR = "sVoiceStr"; // 转发声音长度
	public static final String SOURCE_NAME = "sName"; // 原哈狐昵称
	public static final String SOURCE_PORTRAIT_URL = "sPortraitUrl"; // 原哈狐头像地址
	public static final String SOURCE_LONGITUDE = "sLongitude"; // 经度
	public static final String SOURCE_LATITUDE = "sLatitude"; // 纬度
	public static final String SOURCE_TRANSMIT_NUM = "sTransmitNum"; // 被转发次数
	public static final String SOURCE_COMMENT_NUM = "sCommentNum"; // 被评论次数
	public static final String SOURCE_OBDATO = "sObdato"; // 原哈狐创建者mimier
	public static final String SOURCE_ADDRESSNAME = "sPlace"; // 地址名
	public static final String SOURCE_VOICE_LENG = "sVoiceLeng"; // 转发声音长度
	public static final String BLOG_ID = "bId"; // 数据库ID，关联转发ID
	public static final String BLOG_CREATE_TIME = "bCreateTime"; // 原创建时间
	public static final String BLOG_TEXT = "bText"; // 原文本
	public static final String BLOG_PIC_URL = "bPicUrl"; // 原图片地址
	public static final String BLOG_VOICE_URL = "bVoiceUrl"; // 原声音地址
	public static final String BLOG_VOICE_STR = "bVoiceStr"; // 原声音长度
	public static final String BLOG_VOICE_LENG = "bVoiceLeng"; // 原声音长度
	public static final String BLOG_NAME = "bName"; // 原哈狐昵称
	public static final String BLOG_PORTRAIT_URL = "bPortraitUrl"; // 原哈狐头像地址
	public static final String BLOG_LONGITUDE = "bLongitude"; // 原经度
	public static final String BLOG_LATITUDE = "bLatitude"; // 原纬度
	public static final String BLOG_PRAISED_NUM = "bPraiseNum"; // 被赞次数
	public static final String BLOG_COMMENT_NUM = "bCommentNum"; // 被评论次数
	public static final String BLOG_TRANSMIT_NUM = "bTransmitNum"; // 被转发次数
	public static final String BLOG_OBDATO = "bObdato"; // 原创建者mimier
	public static final String BLOG_PRAISED = "bPraise"; // 是否被赞过 0为否 1为是
	public static final String BLOG_ADDRESSNAME = "bPlace"; // 地址名
	public static final String CLIENT_TYPE = "clientType"; // 终端类型 "0"为iphone
															// "1"为Android
															// "2"为Wap
															// 这列其实没用应该删除
	public static final String CLICK_TIMES = "clickCount"; // 被点击次数

	/**
	 * Keys are column names and values the SQL type text that follows them; each column constant
	 * of this class has an entry. Adding a column needs both a constant and an entry. Existing
	 * databases gain it only when DBHelper's version rises, since onUpgrade drops and recreates
	 * the tables.
	 */
	private static Map<String, String> sParams = new HashMap<String, String>();
	static {
		sParams.put(TOTAL, "Integer");
		// INTEGER PRIMARY KEY makes id an alias of SQLite's rowid, so a row inserted without id
		// gets the next value automatically.
		sParams.put(ID, "Integer primary key");
		// Ids, counts and coordinates are all stored as text, so numeric ordering or comparison on
		// them needs a cast in SQL.
		sParams.put(SOURCE_ID, "text");
		sParams.put(SOURCE_CREATE_TIME, "text");
		sParams.put(SOURCE_TEXT, "text");
		sParams.put(SOURCE_PIC_URL, "text");
		sParams.put(SOURCE_VOICE_URL, "text");
		sParams.put(SOURCE_VOICE_STR, "text");
		sParams.put(SOURCE_NAME, "text");
		sParams.put(SOURCE_PORTRAIT_URL, "text");
		sParams.put(SOURCE_LATITUDE, "text");
		sParams.put(SOURCE_LONGITUDE, "text");
		sParams.put(SOURCE_COMMENT_NUM, "text");
		sParams.put(SOURCE_TRANSMIT_NUM, "text");
		sParams.put(SOURCE_OBDATO, "text");
		sParams.put(SOURCE_ADDRESSNAME, "text");
		sParams.put(SOURCE_VOICE_LENG, "text");
		// 转发原相关
		sParams.put(BLOG_OBDATO, "text NOT NULL");
		sParams.put(BLOG_ID, "text");
		sParams.put(BLOG_NAME, "text");
		sParams.put(BLOG_CREATE_TIME, "text");
		sParams.put(BLOG_TEXT, "text");
		sParams.put(BLOG_PIC_URL, "text");
		sParams.put(BLOG_PORTRAIT_URL, "text");
		sParams.put(BLOG_VOICE_URL, "text");
		sParams.put(BLOG_COMMENT_NUM, "text");
		sParams.put(BLOG_TRANSMIT_NUM, "text");
		sParams.put(BLOG_LONGITUDE, "text");
		sParams.put(BLOG_LATITUDE, "text");
		sParams.put(BLOG_ADDRESSNAME, "text");
		sParams.put(BLOG_VOICE_LENG, "text");
		sParams.put(BLOG_VOICE_STR, "text");
		// bPraise holds the 0 or 1 as text rather than as an integer.
		sParams.put(BLOG_PRAISED, "text");
		sParams.put(BLOG_PRAISED_NUM, "text");
		// clientType and clickCount are the only integer columns besides total and id.
		sParams.put(CLIENT_TYPE, "integer");
		sParams.put(CLICK_TIMES, "integer");
		
	}

	/**
	 * Returns the shared static map itself, so a change to it affects every instance.
	 */
	@Override
	protected Map<String, String> getTableMap() {
		return sParams;
	}

	@Override
	public String getTableName() {
		return CACHE_TABLE_NAME;
	}
}
