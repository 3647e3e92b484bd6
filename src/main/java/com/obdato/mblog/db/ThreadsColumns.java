/*
 * Holds the threads table's name, column names, content URI and an 18-column projection.
 * getTableMap refills the name-to-definition map on each call, overwriting the same fixed keys.
 * The map is public and static but only filled inside getTableMap, so reading TABLE_CREATER_MAP
 * directly before the first call finds it empty.
 */
package com.obdato.mblog.db;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class ThreadsColumns extends DataBaseColumns {
	public static final String TABLE_NAME = "threads";
	public static final String SENDER_MIMIER = "sender_mimier";
	public static final String SENDER_NAME = "sender_name";
	public static final String PARTNER = "partner";
	public static final String PARTNER_AVATAR = "partner_avatar";
	public static final String PARTNER_NAME = "partner_name";
	public static final String BODY = "body";
	public static final String ATTACHMENT = "attachment";
	public static final String ATTACHMENT_TYPE = "attachment_type";
	public static final String UPDATE_TIMESTAMP = "update_timestamp";
	public static final String UNREAD_COUNT = "unread_count";
	public static final String GROUP_LEADER = "group_leader_mimier";
	public static final String GROUP_CHAT_PASSWORD = "password";
	public static final String GROUP_CHAT_OWNER = "group_chat_owner";
	public static final String GROUP_NAME = "group_name";
	public static final String GROUP_MEMBERS = "group_members";
	public static final String GROUP_TYPE = "group_type";
	public static final String TEMPORARY = "temporary";
	public final static Map<String, String> TABLE_CREATER_MAP = new HashMap<String, String>();
	public static final Uri CONTENT_URI = Uri.parse("content://" + "com.obdato.mblog.database"
			+ "/" + TABLE_NAME);
	/**
	 * Covers the same 18 columns as the map, in its own order. Cursor indexes follow this order
	 * when it is the projection; for example, index 9 is unread_count.
	 */
	public static final String[] PROJECTION = {
			 "_id", SENDER_MIMIER, PARTNER, PARTNER_AVATAR,
			PARTNER_NAME, BODY, ATTACHMENT, ATTACHMENT_TYPE, UPDATE_TIMESTAMP,
			UNREAD_COUNT, GROUP_LEADER, GROUP_CHAT_PASSWORD, GROUP_CHAT_OWNER,
			GROUP_NAME, GROUP_MEMBERS, SENDER_NAME, GROUP_TYPE,TEMPORARY };

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	@Override
	protected Map<String, String> getTableMap() {
		TABLE_CREATER_MAP.put("_id",
				"integer primary key autoincrement  not null");
		TABLE_CREATER_MAP.put(SENDER_MIMIER, "text");
		TABLE_CREATER_MAP.put(PARTNER, "text");
		TABLE_CREATER_MAP.put(PARTNER_AVATAR, "text");
		TABLE_CREATER_MAP.put(PARTNER_NAME, "text");
		TABLE_CREATER_MAP.put(BODY, "text");
		TABLE_CREATER_MAP.put(ATTACHMENT, "text");
		TABLE_CREATER_MAP.put(ATTACHMENT_TYPE, "integer default 0");
		// Unlike the message timestamp this has no default, so the column stays NULL until
		// something writes it.
		TABLE_CREATER_MAP.put(UPDATE_TIMESTAMP, "timestamp");
		TABLE_CREATER_MAP.put(UNREAD_COUNT, "integer default 0");
		TABLE_CREATER_MAP.put(GROUP_LEADER, "text");
		TABLE_CREATER_MAP.put(GROUP_CHAT_PASSWORD, "text");
		TABLE_CREATER_MAP.put(GROUP_CHAT_OWNER, "text");
		// Rows inserted without a group name get an empty string, not NULL, so an IS NULL test
		// does not find them.
		TABLE_CREATER_MAP.put(GROUP_NAME, "text default ''");
		TABLE_CREATER_MAP.put(GROUP_MEMBERS, "text");
		TABLE_CREATER_MAP.put(SENDER_NAME, "text");
		// The default here is 1, while the other integer columns of this table default to 0.
		TABLE_CREATER_MAP.put(GROUP_TYPE, "integer default 1");
		TABLE_CREATER_MAP.put(TEMPORARY, "integer default 0");
		return TABLE_CREATER_MAP;
	}
}
