/*
 * Static pass-throughs for the four ContentResolver operations; callers check the returned value
 * for failure instead of catching.
 */
package com.obdato.mblog.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.util.Log;

/**
 * Runs ContentResolver calls on the app's provider. A database failure (SQLiteException) is logged
 * and reported as null (query, insert) or -1 (update, delete) instead of being thrown.
 */
public final class SqliteWrapper {
	private static final String TAG = "SqliteWrapper";

	public static Cursor query(Context context, ContentResolver resolver, Uri uri, String[] projection,
			String selection, String[] selectionArgs, String sortOrder) {
		// Only SQLiteException is caught; any other runtime exception from the provider still
		// reaches the caller.
		try {
			// The provider may return null itself, so a null here does not always mean a failure
			// was logged.
			return resolver.query(uri, projection, selection, selectionArgs, sortOrder);
		} catch (SQLiteException e) {
			Log.e(TAG, "query " + uri, e);
			return null;
		}
	}

	public static Uri insert(Context context, ContentResolver resolver, Uri uri, ContentValues values) {
		try {
			return resolver.insert(uri, values);
		} catch (SQLiteException e) {
			Log.e(TAG, "insert " + uri, e);
			return null;
		}
	}

	public static int update(Context context, ContentResolver resolver, Uri uri, ContentValues values,
			String where, String[] selectionArgs) {
		try {
			// -1 stays distinct from success, since a successful update reports zero or more rows.
			return resolver.update(uri, values, where, selectionArgs);
		} catch (SQLiteException e) {
			Log.e(TAG, "update " + uri, e);
			return -1;
		}
	}

	public static int delete(Context context, ContentResolver resolver, Uri uri, String where,
			String[] selectionArgs) {
		try {
			return resolver.delete(uri, where, selectionArgs);
		} catch (SQLiteException e) {
			Log.e(TAG, "delete " + uri, e);
			return -1;
		}
	}
}
