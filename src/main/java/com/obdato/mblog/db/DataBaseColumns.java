package com.obdato.mblog.db;

import android.net.Uri;

import java.util.Map;

/**
 * Base of the *Columns classes: each names its table and maps its columns to SQL definitions, and
 * DBHelper creates one table per subclass listed in getSubClasses.
 */
public abstract class DataBaseColumns {
	/** The cacheBlog table (DBCacheColumns). */
	public static final Uri CONTENT_URI = Uri.parse("content://com.obdato.mblog.database/"
			+ DBCacheColumns.CACHE_TABLE_NAME);

	/**
	 * Every table of the database. DBHelper creates each with newInstance(), so each needs a public
	 * no-arg constructor.
	 */
	@SuppressWarnings("rawtypes")
	public static Class[] getSubClasses() {
		return new Class[] { DBCacheColumns.class, DBIdolColumns.class, DBTopicColumns.class,
				DBCircleColumns.class, MessageColumns.class, ThreadsColumns.class };
	}

	/**
	 * CREATE TABLE statement built from getTableMap(), e.g. "CREATE TABLE circle (_id integer
	 * primary key, name text, ...)".
	 */
	public String getTableCreateor() {
		StringBuilder sql = new StringBuilder("CREATE TABLE ").append(getTableName()).append(" (");
		for (Map.Entry<String, String> column : getTableMap().entrySet()) {
			sql.append(column.getKey()).append(' ').append(column.getValue()).append(", ");
		}
		sql.setLength(sql.length() - 2);
		return sql.append(')').toString();
	}

	public abstract String getTableName();

	/** Column name to its SQL definition. */
	protected abstract Map<String, String> getTableMap();
}
