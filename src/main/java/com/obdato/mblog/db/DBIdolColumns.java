/*
 * Names the idolList table and its columns, gives it the content Uri IDOL_CONTENT_URI, and
 * supplies its column-to-type map to the DataBaseColumns base class.
 */
package com.obdato.mblog.db;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class DBIdolColumns extends DataBaseColumns {

	public static final String IDOL_LIST_TABLE_NAME = "idolList";
	public static final String TOTAL = "total"; // 总记录数
	public static final String TYPE = "contactType";// 用户分组类型 0为偶像类型，1为学生类型，2为同事类型
	public static final String NAME = "name";
	public static final String HEAD = "portrait";
	public static final String OBDATO = "userId"; // 用户mimier
	public static final String DYNAMIC = "newDynamic"; // 最新消息
	public static final Uri IDOL_CONTENT_URI = Uri
			.parse("content://com.obdato.mblog.database/idolList");
	private static Map<String, String> sParams = new HashMap<String, String>();
	static {
		sParams.put(HEAD, "text");
		// A second row with an existing name fails with a constraint error unless the insert uses
		// a conflict strategy.
		sParams.put(NAME, "text" + " unique not null"); // "unique not null"
																// 用来判段是否重复
		sParams.put(TYPE, "text");
		sParams.put(DYNAMIC, "text");
		// userId is the only integer column; contactType keeps its group number as text.
		sParams.put(OBDATO, "integer");
	}

	@Override
	public String getTableName() {
		return IDOL_LIST_TABLE_NAME;
	}

	@Override
	protected Map<String, String> getTableMap() {
		return sParams;
	}

}
