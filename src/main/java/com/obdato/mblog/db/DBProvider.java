/*
 * Maps six content URIs under one authority onto SQLite tables reached through a DBHelper, and
 * runs query, insert, update and delete against them. A static UriMatcher turns each request URI
 * into an integer code. Every operation switches on that code to pick the table name, and an
 * unmatched URI ends in IllegalArgumentException. onCreate must build the helper before any other
 * call. Each write then notifies observers, and message writes also notify the threads URI, so
 * cursors returned by query can refresh.
 */
package com.obdato.mblog.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

/**
 * Content provider over six tables under the "com.obdato.mblog.database" authority. Each path is a
 * bare table name with no "/#" row form, so callers narrow rows only through selection and
 * selectionArgs.
 */
public class DBProvider extends ContentProvider {
	/**
	 * The match codes only need to be distinct. They are compared in every switch below and never
	 * stored, and UriMatcher.NO_MATCH (-1) falls to each default branch.
	 */
	private static final int CACHE_TABLE = 1;
	private static final int IDOL_LIST = 2;
	private static final int TOPIC_LIST = 3;
	private static final int MESSAGE = 4;
	private static final int THREADS = 5;
	private static final int CIRCLE = 6;

	/**
	 * The root is built with NO_MATCH, so any path not added below matches to -1 and is rejected.
	 * This includes a table path followed by an id, such as message/5.
	 */
	private static final UriMatcher sUriMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);
	static {
		sUriMatcher.addURI("com.obdato.mblog.database",
				"cacheBlog", CACHE_TABLE);
		sUriMatcher.addURI("com.obdato.mblog.database",
				"idolList", IDOL_LIST);
		sUriMatcher.addURI("com.obdato.mblog.database",
				DBTopicColumns.TOPIC_LIST_TABLE_NAME, TOPIC_LIST);
		sUriMatcher.addURI("com.obdato.mblog.database",
				MessageColumns.TABLE_NAME, MESSAGE);
		sUriMatcher.addURI("com.obdato.mblog.database",
				ThreadsColumns.TABLE_NAME, THREADS);
		sUriMatcher.addURI("com.obdato.mblog.database",
				"circle", CIRCLE);
	}

	/**
	 * Every type uses the vnd.android.cursor.dir prefix because only whole-table paths are
	 * registered, so getType never reports a single-row item type.
	 */
	public static final String CONTENT_TYPE_CACHE = "vnd.android.cursor.dir/vnd.obdato.mblog.cache";
	public static final String CONTENT_TYPE_IDOL = "vnd.android.cursor.dir/vnd.obdato.mblog.idols";
	public static final String CONTENT_TYPE_TOPIC = "vnd.android.cursor.dir/vnd.obdato.mblog.topics";
	public static final String CONTENT_TYPE_MESSAGE = "vnd.android.cursor.dir/vnd.obdato.mblog.message";
	public static final String CONTENT_TYPE_THREADS = "vnd.android.cursor.dir/vnd.obdato.mblog.threads";
	public static final String CONTENT_TYPE_CIRCLE = "vnd.android.cursor.dir/vnd.obdato.mblog.circle";
	/**
	 * Stays null until onCreate runs. The data methods use it without a check, so they depend on
	 * the platform calling onCreate first.
	 */
	private DBHelper mDBHelper = null;

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mDBHelper.getWritableDatabase();
		int count;
		// A null selection deletes every row of the chosen table, and count is the number of rows
		// removed.
		switch (sUriMatcher.match(uri)) {
		case CACHE_TABLE:
			count = db.delete("cacheBlog", selection,
					selectionArgs);
			break;
		case IDOL_LIST:
			count = db.delete("idolList", selection,
					selectionArgs);
			break;
		case TOPIC_LIST:
			count = db.delete(DBTopicColumns.TOPIC_LIST_TABLE_NAME, selection,
					selectionArgs);
			break;
		case MESSAGE:
			count = db.delete(MessageColumns.TABLE_NAME, selection,
					selectionArgs);
			break;
		case THREADS:
			count = db.delete(ThreadsColumns.TABLE_NAME, selection,
					selectionArgs);
			break;
		case CIRCLE:
			count = db.delete("circle", selection,
					selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// Observers are notified even when count is 0, and on the request URI rather than on any
		// row URI.
		getContext().getContentResolver().notifyChange(uri, null);
		notifyThreadsOfMessage(uri);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		String type;
		switch (sUriMatcher.match(uri)) {
		case CACHE_TABLE:
			type = CONTENT_TYPE_CACHE;
			break;
		case IDOL_LIST:
			type = CONTENT_TYPE_IDOL;
			break;
		case TOPIC_LIST:
			type = CONTENT_TYPE_TOPIC;
			break;
		case MESSAGE:
			type = CONTENT_TYPE_MESSAGE;
			break;
		case THREADS:
			type = CONTENT_TYPE_THREADS;
			break;
		case CIRCLE:
			type = CONTENT_TYPE_CIRCLE;
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return type;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		ContentValues values;
		Uri insertedUri = null;
		long rowId = 0;
		// Copying leaves the caller's object untouched. A null argument becomes an empty set,
		// which SQLiteDatabase.insert cannot store with a null nullColumnHack, so it returns -1
		// and this method returns null.
		if (initialValues != null) {
			values = new ContentValues(initialValues);
		} else {
			values = new ContentValues();
		}
		SQLiteDatabase db = mDBHelper.getWritableDatabase();
		switch (sUriMatcher.match(uri)) {
		case CACHE_TABLE:
			rowId = db.insert("cacheBlog", null, values);
			insertedUri = DataBaseColumns.CONTENT_URI;
			break;
		case IDOL_LIST:
			rowId = db.insert("idolList", null, values);
			insertedUri = DBIdolColumns.IDOL_CONTENT_URI;
			break;
		case TOPIC_LIST:
			rowId = db
					.insert(DBTopicColumns.TOPIC_LIST_TABLE_NAME, null, values);
			insertedUri = DBTopicColumns.TOPIC_CONTENT_URI;
			break;
		case MESSAGE:
			rowId = db.insert(MessageColumns.TABLE_NAME, null, values);
			insertedUri = MessageColumns.CONTENT_URI;
			break;
		case THREADS:
			rowId = db.insert(ThreadsColumns.TABLE_NAME, null, values);
			insertedUri = ThreadsColumns.CONTENT_URI;
			break;
		case CIRCLE:
			rowId = db.insert("circle", null, values);
			insertedUri = DBCircleColumns.CIRCLE_URI;
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		Uri newUri = null;
		// SQLiteDatabase.insert returns -1 on failure, such as a duplicate topic name, and then
		// nothing is notified. On success, row id 7 in message yields the message URI with /7
		// appended. The matcher has no pattern for that id segment, so passing the result back to
		// this provider reaches the Unknown URI branch.
		if (rowId > 0) {
			newUri = ContentUris.withAppendedId(insertedUri, rowId);
			getContext().getContentResolver().notifyChange(newUri, null);
			notifyThreadsOfMessage(uri);
		}
		return newUri;
	}

	/**
	 * The message triggers (DBHelper) rewrite the thread's summary and unread count, so a message
	 * change is also a change of the threads.
	 */
	private void notifyThreadsOfMessage(Uri uri) {
		if (sUriMatcher.match(uri) == MESSAGE) {
			getContext().getContentResolver().notifyChange(ThreadsColumns.CONTENT_URI, null);
		}
	}

	@Override
	public boolean onCreate() {
		mDBHelper = new DBHelper(getContext());
		// Opening the database here, not only on first use, moves that cost and any open failure
		// to provider start.
		SQLiteDatabase db = mDBHelper.getReadableDatabase();
		return  db != null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// No projection map is set, so projection columns pass straight into the SQL, and a null
		// projection returns every column. groupBy and having are always null.
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		switch (sUriMatcher.match(uri)) {
		case CACHE_TABLE:
			qb.setTables("cacheBlog");
			break;
		case IDOL_LIST:
			qb.setTables("idolList");
			break;
		case TOPIC_LIST:
			qb.setTables(DBTopicColumns.TOPIC_LIST_TABLE_NAME);
			break;
		case MESSAGE:
			qb.setTables(MessageColumns.TABLE_NAME);
			break;
		case THREADS:
			qb.setTables(ThreadsColumns.TABLE_NAME);
			break;
		case CIRCLE:
			qb.setTables("circle");
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// Get the database and run the query

		SQLiteDatabase db = mDBHelper.getReadableDatabase();
		Cursor c = qb.query(db, projection, selection, selectionArgs, null,
				null, sortOrder);

		// Tell the cursor what uri to watch, so it knows when its source data
		// changes
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		SQLiteDatabase db = mDBHelper.getWritableDatabase();
		int count;
		// A null selection updates every row. values must name at least one column, because
		// SQLiteDatabase.update throws IllegalArgumentException on empty values.
		switch (sUriMatcher.match(uri)) {
		case CACHE_TABLE:
			count = db.update("cacheBlog", values,
					selection, selectionArgs);
			break;
		case IDOL_LIST:
			count = db.update("idolList", values,
					selection, selectionArgs);
			break;
		case TOPIC_LIST:
			count = db.update(DBTopicColumns.TOPIC_LIST_TABLE_NAME, values,
					selection, selectionArgs);
			break;
		case MESSAGE:
			count = db.update(MessageColumns.TABLE_NAME, values, selection,
					selectionArgs);
			break;
		case THREADS:
			count = db.update(ThreadsColumns.TABLE_NAME, values, selection,
					selectionArgs);
			break;
		case CIRCLE:
			count = db.update("circle", values,
					selection, selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		getContext().getContentResolver().notifyChange(uri, null);
		notifyThreadsOfMessage(uri);
		return count;
	}

}
