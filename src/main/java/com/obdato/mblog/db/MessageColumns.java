/*
 * Holds the message table's name, column names and content URI, plus a projection of all its
 * columns and a map from each column name to its SQL type and default clause. getTableMap fills a
 * static HashMap on every call. Because the keys are fixed, later calls overwrite the same entries
 * and the map stays at 19 columns. HashMap keeps no insertion order, so anything built by
 * iterating the map sees the columns in hash order.
 */
package com.obdato.mblog.db;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class MessageColumns extends DataBaseColumns {
	public static final String TABLE_NAME = "message";
	public static final String SENDER_MIMIER = "sender_mimier";
	public static final String SENDER_AVATAR = "sender_avatar";
	public static final String SENDER_NAME = "sender_name";
	public static final String CONTENT = "content";
	public static final String STATUS = "status";
	public static final String ATTACHMENT = "attachment";
	public static final String ATTACHMENT_LCOAL = "attachment_lcoal";
	public static final String ATTACHMENT_TYPE = "attachment_type";
	public static final String TIMESTAMP = "timestamp";
	public static final String IS_MINE = "is_mine";
	public static final String THREAD_ID = "_tid";
	public static final String REMOTE_ID = "remote_id";
	public static final String PARTNER = "partner";
	public static final String AUDIO_LENGTH = "audio_length";
	public static final String VOICE_STATUS = "voice_status";
	public static final String READ = "read";
	public static final String COLUMN1 = "column1";
	public static final String ID_ON_SERVER = "server_id";
	private static final Map<String, String> TABLE_CREATER_MAP = new HashMap<String, String>();
	public static final Uri CONTENT_URI = Uri.parse("content://" + "com.obdato.mblog.database"
			+ "/" + TABLE_NAME);
	/**
	 * Lists the same 19 columns as the map, so a new column must be added in both places. When
	 * this array is the query projection, cursor column indexes follow its order; for example,
	 * index 2 is partner.
	 */
	public static final String[] PROJECTION = { "_id", SENDER_MIMIER, PARTNER,
			SENDER_NAME, SENDER_AVATAR, STATUS, ATTACHMENT, ATTACHMENT_TYPE,
			TIMESTAMP, CONTENT, THREAD_ID, REMOTE_ID, AUDIO_LENGTH,
			VOICE_STATUS, READ, ATTACHMENT_LCOAL, IS_MINE,COLUMN1,ID_ON_SERVER};

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	@Override
	protected Map<String, String> getTableMap() {
		TABLE_CREATER_MAP.put("_id",
				"integer primary key autoincrement  not null");
		TABLE_CREATER_MAP.put(SENDER_MIMIER, "integer default 0");
		TABLE_CREATER_MAP.put(PARTNER, "text");
		TABLE_CREATER_MAP.put(SENDER_AVATAR, "text");
		TABLE_CREATER_MAP.put(SENDER_NAME, "text");
		TABLE_CREATER_MAP.put(STATUS, "integer default 0");
		TABLE_CREATER_MAP.put(ATTACHMENT, "text");
		TABLE_CREATER_MAP.put(ATTACHMENT_LCOAL, "text");
		TABLE_CREATER_MAP.put(ATTACHMENT_TYPE, "integer default 0");
		// strftime('%s','now') gives whole seconds since the Unix epoch, and *1000 turns them into
		// milliseconds. A row inserted at 12 s is stored as 12000, and fractional seconds are
		// lost.
		TABLE_CREATER_MAP.put(TIMESTAMP,
				"timestamp default (strftime('%s', 'now')*1000)");
		TABLE_CREATER_MAP.put(CONTENT, "text");
		TABLE_CREATER_MAP.put(COLUMN1, "text");
		TABLE_CREATER_MAP.put(THREAD_ID, "integer default 0");
		TABLE_CREATER_MAP.put(REMOTE_ID, "integer default 0");
		TABLE_CREATER_MAP.put(AUDIO_LENGTH, "integer default 0");
		TABLE_CREATER_MAP.put(VOICE_STATUS, "integer default 0");
		TABLE_CREATER_MAP.put(READ, "integer default 0");
		TABLE_CREATER_MAP.put(IS_MINE, "integer default 0");
		TABLE_CREATER_MAP.put(ID_ON_SERVER, "text");
		return TABLE_CREATER_MAP;
	}
}
