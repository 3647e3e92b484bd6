/*
 * Names the topic list table, its columns and its content URI. It also supplies a
 * column-definition map that a static block fills once, so every getTableMap call returns the same
 * shared map.
 */
package com.obdato.mblog.db;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class DBTopicColumns extends DataBaseColumns {
	public static final String TOPIC_LIST_TABLE_NAME = "topicList";

	public static final String TOPIC_ID = "topicId";
	public static final String TOPIC_NAME = "topic";
	private static Map<String, String> sParams = new HashMap<String, String>();
	public static final Uri TOPIC_CONTENT_URI = Uri.parse("content://"
			+ "com.obdato.mblog.database" + "/" + TOPIC_LIST_TABLE_NAME);
	static {
		sParams.put("_id", "integer primary key autoincrement");
		sParams.put(TOPIC_ID, "text");
		// The unique constraint makes a second row with the same topic fail, and through
		// DBProvider.insert that gives a null URI.
		sParams.put(TOPIC_NAME, "text unique");
	}

	@Override
	public String getTableName() {
		return TOPIC_LIST_TABLE_NAME;
	}

	@Override
	protected Map<String, String> getTableMap() {
		return sParams;
	}
}
