/*
 * Holds the userMark table and column names and builds that table's CREATE TABLE statement itself,
 * without the DataBaseColumns base class.
 */
package com.obdato.mblog.db;

import android.util.Log;

public final class DBMarkColumns {
	public static final String CACHE_TABLE_NAME = "userMark"; // userMark表
	public static final String LBS_ADDRESS_MARK_ID = "address_mark_id"; // lbs地址标识,唯一值
	public static final String LBS_ADDRESS_NAME = "address_name"; // lbs地址名称
	public static final String LBS_ADDRESS_MARK_NAME = "address_mark_name"; // lbs地址标识名称
																			// ==>这项应该是不用的

	public static String getTableCreatorString() {
		// Logs the statement at debug level before returning; only address_mark_name may be NULL.
		String sql = "CREATE TABLE " + CACHE_TABLE_NAME + "(" + LBS_ADDRESS_MARK_ID + " text NOT NULL,"
				+ LBS_ADDRESS_NAME + " text NOT NULL," + LBS_ADDRESS_MARK_NAME + " text);";
		Log.d("TABLE_CREATE", sql);
		return sql;
	}
}
