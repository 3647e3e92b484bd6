/*
 * Names the circle table and its columns, gives it the content Uri CIRCLE_URI, and maps each
 * column to its SQL type for the DataBaseColumns base class.
 */
package com.obdato.mblog.db;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class DBCircleColumns  extends DataBaseColumns{

	public static final String CIRCLE_TABLE = "circle";
	
	public static final String CIRCLE_NAME = "name";// 当前哈啡圈名称

	public static final String CIRCLE_TYPE = "type"; // 当前哈啡圈类型

	public static final String CIRCLE_CREATOR = "creator"; //当前哈啡圈创建者分组id

	public static final Uri CIRCLE_URI = Uri
			.parse("content://com.obdato.mblog.database/circle");
	private static Map<String, String> sParams = new HashMap<String, String>();
	static {
		// _id is an INTEGER PRIMARY KEY, so SQLite fills it from rowid when omitted.
		sParams.put("_id", "integer primary key");
		sParams.put(CIRCLE_NAME, "text");
		sParams.put(CIRCLE_TYPE, "integer");
		sParams.put(CIRCLE_CREATOR, "text");
	}

	@Override
	public String getTableName() {
		return CIRCLE_TABLE;
	}

	@Override
	protected Map<String, String> getTableMap() {
		return sParams;
	}
}
