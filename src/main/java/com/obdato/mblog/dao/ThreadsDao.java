/*
 * Reads and writes chat thread rows through the content resolver at ThreadsColumns.CONTENT_URI.
 * Every query goes through SqliteWrapper with ThreadsColumns.PROJECTION, and getThreadsFromCursor
 * turns each row into a Threads. Lookups are by _id or by the partner column, which holds the
 * private-chat partner or the group jid. Both getOrCreateThreads overloads therefore share one key
 * space: each looks up by partner and calls createThread only on a miss. getUnreadMessageCount
 * alone skips the resolver and opens DBHelper's database directly.
 */
package com.obdato.mblog.dao;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.obdato.mblog.circle.chat.entity.Threads;
import com.obdato.mblog.db.DBHelper;
import com.obdato.mblog.db.ThreadsColumns;
import com.obdato.mblog.utils.SqliteWrapper;

import java.util.ArrayList;
import java.util.List;

public class ThreadsDao {
	/**
	 * Private constructor; every member is static.
	 */
	private ThreadsDao() {
	}

	/**
	 * 创建新的Threads（null 将会创建一个空的thread）
	 * 
	 * @param context
	 * @param threads
	 * @return
	 */
	public final static Threads createThread(Context context, Threads threads) {
		try {
			// With a null threads each column gets a default: empty text, attachment_type 0,
			// temporary 0, group_type "1" and the current time as update_timestamp. Otherwise each
			// column comes from the matching getter, and unread_count always starts at "0".
			ContentValues values = new ContentValues();
			values.put("attachment",
					threads == null ? "" : threads.getAttachment());
			values.put("attachment_type",
					threads == null ? 0 : threads.getAttachmentType());
			values.put("partner_avatar",
					threads == null ? "" : threads.getPartnerAvatar());
			values.put("partner_name",
					threads == null ? "" : threads.getPartnerName());
			values.put("partner",
					threads == null ? "" : threads.getPartner());
			values.put("body",
					threads == null ? "" : threads.getContent());
			values.put("group_chat_owner",
					threads == null ? "" : threads.getCircleOwnerName());
			values.put("password",
					threads == null ? "" : threads.getPassword());
			// Mimier values are stored as decimal text, e.g. 42 becomes "42"; a null threads
			// stores an empty string instead.
			values.put(
					"group_leader_mimier",
					threads == null ? "" : String.valueOf(threads
							.getCircleOwnerMimier()));
			values.put("sender_mimier", threads == null ? ""
					: String.valueOf(threads.getSenderMimier()));
			values.put("unread_count", "0");
			values.put("update_timestamp",
					threads == null ? System.currentTimeMillis() : threads
							.getUpdateTimestamp());
			values.put("group_name",
					threads == null ? "" : threads.getCircleName());
			values.put("group_members",
					threads == null ? "" : threads.getMembers());
			values.put("sender_name",
					threads == null ? "" : threads.getSenderName());
			values.put("group_type",
					threads == null ? "1" : String.valueOf(threads
							.getCircleType()));
			values.put("temporary",
					threads == null ? 0 : threads.getTemporary());
			// The returned Uri ends in the new row id; a null Uri or any exception here leads to a
			// null result.
			Uri resultUri = SqliteWrapper.insert(context,
					context.getContentResolver(),
					ThreadsColumns.CONTENT_URI, values);
			if (resultUri != null) {
				Long tid = ContentUris.parseId(resultUri);
				// With no input object only defaults were written, so the row is read back in
				// full. Otherwise the caller's object gets the new id and is returned without
				// re-reading.
				if (threads == null) {
					return queryThreadsById(context, tid);
				}
				threads.setId(tid);
				return threads;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * 删除指定ThreadID的Threads所有信息
	 * 
	 * @param context
	 * @param threadId
	 * @return
	 */
	public final static int deleteThreads(Context context, long threadId) {
		// Deletes by _id and returns SqliteWrapper's result unchanged.
		return SqliteWrapper.delete(context, context.getContentResolver(),
				ThreadsColumns.CONTENT_URI, "_id=?",
				new String[] { String.valueOf(threadId) });
	}

	/**
	 * 取出所有的Threads
	 * 
	 * @param context
	 * @return
	 */
	public final static List<Threads> queryAllThreads(Context context) {
		// Stays null, not an empty list, when there is no cursor or no row, so callers must check
		// for null.
		List<Threads> threadsList = null;
		// Only rows with temporary=0 are returned, and no sort order is given.
		Cursor cursor = SqliteWrapper.query(context,
				context.getContentResolver(), ThreadsColumns.CONTENT_URI,
				ThreadsColumns.PROJECTION, "temporary=0",
				null, null);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				threadsList = new ArrayList<Threads>();
				while (cursor.moveToNext()) {
					Threads threads = getThreadsFromCursor(cursor);
					threadsList.add(threads);
				}
			}
			cursor.close();
		}
		return threadsList;
	}

	/**
	 * 取出所有群组的Threads
	 * 
	 * @param context
	 * @return
	 */
	public final static List<Threads> queryGroupThreads(Context context) {
		List<Threads> threadsList = null;
		// Keeps rows whose group_name is neither empty nor NULL; temporary is not filtered here.
		// Returns null on no rows, like queryAllThreads.
		Cursor cursor = SqliteWrapper.query(context,
				context.getContentResolver(), ThreadsColumns.CONTENT_URI,
				ThreadsColumns.PROJECTION, "group_name"
						+ " !='' and " + "group_name"
						+ " is not null ", null, null);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				threadsList = new ArrayList<Threads>();
				while (cursor.moveToNext()) {
					Threads threads = getThreadsFromCursor(cursor);
					threadsList.add(threads);
				}
			}
			cursor.close();
		}
		return threadsList;
	}

	/**
	 * 根据ThreadId 查询Thread 如找不到则会返回null
	 * 
	 * @param context
	 * @param threadId
	 * @return
	 */
	public final static Threads queryThreadsById(Context context, long threadId) {
		Cursor cursor = SqliteWrapper.query(context,
				context.getContentResolver(), ThreadsColumns.CONTENT_URI,
				ThreadsColumns.PROJECTION, "_id=?",
				new String[] { String.valueOf(threadId) }, null);
		// Null both when no cursor comes back and when no row has this id; only the first row is
		// mapped.
		if (cursor != null) {
			Threads threads = null;
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				threads = getThreadsFromCursor(cursor);
			}
			cursor.close();
			return threads;
		}
		return null;
	}

	/**
	 * 根据private聊天对象哈狐 来创建或生成Threads对象： 如果Thread还不存在于数据库中，则会自动创建
	 * 
	 * @param context
	 * @param partner
	 * @param partner_name
	 * @param partner_avartar
	 * @return
	 */
	public final static Threads getOrCreateThreads(Context context,
			String partner, String partner_name, String partner_avartar) {
		// The partner string is the key. On a miss a row is inserted with partner, name and
		// avatar, and the other columns take what a fresh Threads returns. The result is null if
		// createThread fails.
		Threads threads = queryThreadsByPartner(context, partner);
		if (threads == null) {
			threads = new Threads();
			threads.setPartner(partner);
			threads.setPartnerAvatar(partner_avartar);
			threads.setPartnerName(partner_name);
			threads = createThread(context, threads);
		}
		return threads;
	}

	/**
	 * create groupThreads
	 * 
	 * @param context
	 * @param group_jid
	 * @param group_name
	 * @param group_chat_leader
	 * @param group_chat_leader_mimier
	 * @param group_password
	 * @param group_type
	 * @param temporary
	 * @return
	 */
	public final static Threads getOrCreateThreads(Context context,
			String group_jid, String group_name, String group_chat_leader,
			long group_chat_leader_mimier, String group_password,
			int group_type, int temporary) {
		// group_jid is looked up in and stored as partner, so an existing row is returned
		// untouched even if its name, owner or password differ from the arguments.
		Threads threads = queryThreadsByPartner(context, group_jid);
		if (threads == null) {
				threads = new Threads();
				threads.setAttachment("");
				threads.setAttachmentType(0);
				threads.setPartnerAvatar("");
				threads.setCircleName(group_name);
				threads.setCircleOwnerMimier(group_chat_leader_mimier);
				threads.setCircleOwnerName(group_chat_leader);
				threads.setContent("");
				threads.setPassword(group_password);
				threads.setPartner(group_jid);
				threads.setCircleType(group_type);
				threads.setTemporary(temporary);
				threads = createThread(context, threads);
		}
		return threads;
	}

	/**
	 * 根据Partner get 对应的Threads
	 * 
	 * @param context
	 * @param partner
	 * @return
	 */
	public final static Threads queryThreadsByPartner(Context context,
			String partner) {
		// Matches partner exactly through a bound argument; if several rows share it, only the
		// first in cursor order is returned.
		Cursor cursor = SqliteWrapper.query(context,
				context.getContentResolver(), ThreadsColumns.CONTENT_URI,
				ThreadsColumns.PROJECTION, "partner" + "=?",
				new String[] { partner }, null);
		if (cursor != null) {
			Threads threads = null;
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				threads = getThreadsFromCursor(cursor);
			}
			cursor.close();
			return threads;
		}
		return null;

	}

	/**
	 * 更新ＩＤ为Threadid的Ｔｈｒｅａｄｓ头像和姓名
	 * 
	 * @param context
	 * @param threadId
	 * @param partnerName
	 * @param partnerAvatar
	 * @return
	 */
	public final static int updateThreadsPartnerInfo(Context context,
			long threadId, String partnerName, String partnerAvatar) {
		// Changes only avatar and name of the row with this _id and returns the update result.
		ContentValues values = new ContentValues();
		values.put("partner_avatar", partnerAvatar);
		values.put("partner_name", partnerName);
		return SqliteWrapper.update(context, context.getContentResolver(),
				ThreadsColumns.CONTENT_URI, values, "_id=?",
				new String[] { String.valueOf(threadId) });
	}

	/**
	 * 更新Ｔｈｒｅａｄｓ名
	 * 
	 * @param context
	 * @param partner
	 */
	public final static int updateThreadName(Context context, String partner,
			String newThreadName) {
		ContentValues values = new ContentValues();
		values.put("group_name", newThreadName);
		// Writes group_name on every row whose partner equals the given value, which for a group
		// is its jid.
		return SqliteWrapper.update(context, context.getContentResolver(),
				ThreadsColumns.CONTENT_URI, values,
				"partner" + "=?", new String[] { partner });
	}

	/**
	 * 获取未读消息数--(只获取非临时的会话)
	 * 
	 * @param context
	 * @return
	 */
	public final static int getUnreadMessageCount(Context context) {
		// Sums unread_count over rows with temporary=0. The triggers in DBHelper keep that column
		// equal to each thread's unread messages that are not the user's own.
		DBHelper dbHelper = new DBHelper(context);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select sum("
				+ "unread_count" + ") as count from "
				+ "threads" + " where "
				+ "temporary" + "=0", null);
		int unreadCount = 0;
		if (cursor != null) {
			// Any exception while reading the single result row is printed and leaves the count at
			// 0.
			try {
				cursor.moveToFirst();
				unreadCount = cursor.getInt(cursor.getColumnIndex("count"));
				cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		db.close();
		return unreadCount;
	}

	/**
	 * Maps the current row by column name, so each column read here must be in
	 * ThreadsColumns.PROJECTION, since getColumnIndex gives -1 for an absent one. The caller
	 * positions the cursor first.
	 */
	private static Threads getThreadsFromCursor(Cursor cursor) {
		Threads threads = new Threads();
		threads.setAttachment(cursor.getString(cursor
				.getColumnIndex("attachment")));
		threads.setAttachmentType(cursor.getInt(cursor
				.getColumnIndex("attachment_type")));
		threads.setPartnerAvatar(cursor.getString(cursor
				.getColumnIndex("partner_avatar")));
		threads.setCircleName(cursor.getString(cursor
				.getColumnIndex("group_name")));
		threads.setCircleOwnerMimier(cursor.getLong(cursor
				.getColumnIndex("group_leader_mimier")));
		threads.setCircleOwnerName(cursor.getString(cursor
				.getColumnIndex("group_chat_owner")));
		threads.setContent(cursor.getString(cursor
				.getColumnIndex("body")));
		threads.setId(cursor.getInt(cursor
				.getColumnIndex("_id")));
		threads.setPartner(cursor.getString(cursor
				.getColumnIndex("partner")));
		threads.setSenderMimier(cursor.getLong(cursor
				.getColumnIndex("sender_mimier")));
		threads.setPartnerName(cursor.getString(cursor
				.getColumnIndex("partner_name")));
		threads.setUnreadCount(cursor.getInt(cursor
				.getColumnIndex("unread_count")));
		threads.setUpdateTimestamp(cursor.getLong(cursor
				.getColumnIndex("update_timestamp")));
		threads.setSenderName(cursor.getString(cursor
				.getColumnIndex("sender_name")));
		threads.setPassword(cursor.getString(cursor
				.getColumnIndex("password")));
		threads.setCircleType(cursor.getInt(cursor
				.getColumnIndex("group_type")));
		threads.setTemporary(cursor.getInt(cursor
				.getColumnIndex("temporary")));
		return threads;
	}
}
