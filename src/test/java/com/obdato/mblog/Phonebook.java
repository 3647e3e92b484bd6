package com.obdato.mblog;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

/**
 * The phone's contacts as a device's providers answer them: the legacy Contacts provider (people, and the
 * phones of a person) and ContactsContract's phone numbers. Tests register it for both authorities with
 * Robolectric.setupContentProvider.
 */
public class Phonebook extends ContentProvider {
    static final String NAME = "张三";
    static final String NUMBER = "+86138-0013-8000";

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        MatrixCursor cursor;
        if (uri.getPath().startsWith("/people")) {
            cursor = new MatrixCursor(new String[] {"_id", "display_name", "number"});
            cursor.addRow(new Object[] {1, NAME, NUMBER});
        } else if (uri.getPath().startsWith("/phones")) {
            cursor = new MatrixCursor(new String[] {"number"});
            cursor.addRow(new Object[] {NUMBER});
        } else {
            cursor = new MatrixCursor(new String[] {"data1"});
            cursor.addRow(new Object[] {NUMBER});
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
