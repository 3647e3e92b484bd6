/*
 * Opens the obdato_mblog SQLite database at version 10. On creation it builds one table per
 * DataBaseColumns subclass, then four triggers that keep each threads row in step with its
 * messages and delete a thread's messages with it. Triggers are created after tables because they
 * name the message and threads tables. On any version change every table and trigger is dropped
 * and rebuilt, so stored data is discarded.
 */
package com.obdato.mblog.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.obdato.mblog.utils.LogUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DBHelper extends SQLiteOpenHelper {
	/**
	 * After each message insert, copies the new message's content, attachment and sender onto the
	 * thread with _id = _tid. It sets update_timestamp to now in milliseconds at second
	 * resolution, so 5 seconds becomes 5000. It then recounts unread_count from scratch as
	 * messages with read=0 and is_mine=0.
	 */
	private static final String TRIGGER_THREAD_AFTER_MESSAGE_INSERT = "create trigger update_thread_after_insert_message after insert on message BEGIN"
			+ "\tupdate threads set update_timestamp = (strftime('%s','now') *1000),"
			+ "body = new.content,attachment = new.attachment,attachment_type = new.attachment_type,"
			+ "sender_mimier = new.sender_mimier,sender_name = new.sender_name,"
			+ "\tunread_count =(select count(*) from message where read = 0 and is_mine = 0 and _tid = new._tid) where _id = new._tid;"
			+ "\tEND;";
	/**
	 * Once a thread row is deleted, removes every message whose _tid is that thread's _id.
	 */
	public static final String TRIGGER_MESSAGE_AFTER_THREAD_DELETE = "create trigger delete_message_after_thread_delete after delete on threads BEGIN"
			+ "\tdelete from message where _tid = old._id;" + "END;";
	/**
	 * Fires only when a message's read column changes and recounts unread messages for that
	 * thread.
	 */
	private static final String TRIGGER_THREAD_AFTER_MESSAGE_UPDATE = "create trigger update_thread_after_update_message after update of read on message BEGIN "
			+ "update threads set unread_count = (select count(*) from message where read = 0 and is_mine = 0 and _tid = old._tid) where _id = old._tid; END; ";
	/**
	 * Rebuilds the thread summary from the remaining message with the highest _id, since each
	 * scalar subquery takes its first row. With no messages left the subqueries yield NULL and
	 * unread_count becomes 0.
	 */
	private static final String TRIGGER_THREAD_AFTER_MESSAGE_DELETE = "create trigger update_thread_after_delete_message after delete on message  BEGIN "
			+ "update threads set update_timestamp = (select timestamp from message where _tid = old._tid  order by _id desc),"
			+ "body = (select content  from message where _tid = old._tid  order by _id desc),"
			+ "attachment = (select attachment  from message where _tid = old._tid  order by _id desc),"
			+ "\t\tattachment_type = (select attachment_type from message where _tid = old._tid  order by _id desc),"
			+ "sender_mimier = (select sender_mimier from message where _tid = old._tid  order by _id desc),"
			+ "unread_count = (select count(*) from message where read = 0 and is_mine = 0 and _tid = old._tid),"
			+ "sender_name = (select sender_name from message where _tid = old._tid  order by _id desc)"
			+ " where _id = old._tid; END;";

	/**
	 * Trigger names, used as map keys and as the target of DROP TRIGGER.
	 */
	private static final String TRIGGER_MESSAGE_AFTER_THREAD_DELETE_TITLE = "delete_message_after_thread_delete";
	private static final String TRIGGER_THREAD_AFTER_MESSAGE_INSERT_TITLE = "update_thread_after_insert_message";
	private static final String TRIGGER_THREAD_AFTER_MESSAGE_UPDATE_TITLE = "update_thread_after_update_message";
	private static final String TRIGGER_THREAD_AFTER_MESSAGE_DELETE_TITLE = "update_thread_after_delete_message";

	// (key,value) => (Trigger名,Trigger的语句)
	private static final Map<String, String> TRIGGER_MAP = new HashMap<String, String>();

	static {
		LogUtil.println(TRIGGER_THREAD_AFTER_MESSAGE_INSERT);
		LogUtil.println(TRIGGER_THREAD_AFTER_MESSAGE_UPDATE);
		LogUtil.println(TRIGGER_THREAD_AFTER_MESSAGE_DELETE);
		LogUtil.println(TRIGGER_MESSAGE_AFTER_THREAD_DELETE);

		// TRIGGER_MAP is a HashMap, so triggers are created and dropped in no fixed order.
		TRIGGER_MAP.put(TRIGGER_THREAD_AFTER_MESSAGE_INSERT_TITLE,
				TRIGGER_THREAD_AFTER_MESSAGE_INSERT);
		TRIGGER_MAP.put(TRIGGER_THREAD_AFTER_MESSAGE_UPDATE_TITLE,
				TRIGGER_THREAD_AFTER_MESSAGE_UPDATE);
		TRIGGER_MAP.put(TRIGGER_THREAD_AFTER_MESSAGE_DELETE_TITLE,
				TRIGGER_THREAD_AFTER_MESSAGE_DELETE);
		TRIGGER_MAP.put(TRIGGER_MESSAGE_AFTER_THREAD_DELETE_TITLE,
				TRIGGER_MESSAGE_AFTER_THREAD_DELETE);
	}

	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade, which discards all stored data.
	 */
	private static final int DATABASE_VERSION = 10;
	private static final String DATABASE_NAME = "obdato_mblog";

	public DBHelper(Context ctx) {
		super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		operateTable(db, "");
		operateTrigger(db, "");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Rebuilds from scratch whatever the old and new versions are. IF EXISTS keeps the trigger
		// drops from failing, since SQLite removes a table's triggers when it drops the table.
		operateTable(db, "DROP TABLE IF EXISTS ");
		operateTrigger(db, "DROP TRIGGER IF EXISTS ");
		onCreate(db);
	}

	/**
	 * only Create or Drop the database Tables
	 * 
	 * @param db
	 * @param actionString
	 *            Create or Drop... ==> "" is creating, anything else is
	 *            dropping
	 */
	public void operateTable(SQLiteDatabase db, String actionString) {
		@SuppressWarnings("unchecked")
		Class<DataBaseColumns>[] tables = DataBaseColumns.getSubClasses();
		// Each table runs in its own try, so a failing class or statement is printed and the rest
		// still run.
		for (int i = 0; i < tables.length; i++) {
			try {
				Class<DataBaseColumns> columnsClass = tables[i];
				DataBaseColumns columns = columnsClass.newInstance();
				// Null or "" creates from getTableCreateor; any other text is a prefix put before
				// the table name.
				if (TextUtils.isEmpty(actionString)) {
					db.execSQL(columns.getTableCreateor());
				} else {
					db.execSQL(actionString + columns.getTableName());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * only Create or Drop the database Trigger
	 * 
	 * @param db
	 * @param action
	 *            Create or Drop... ==> "" is creating, anything else is
	 *            dropping
	 */
	public void operateTrigger(SQLiteDatabase db, String action) {
		Log.e("DB Tag", "Database createTrigger");
		// One try wraps the whole loop, so an SQLException stops the statements still to come.
		try {
			for (Iterator<String> iter = TRIGGER_MAP.keySet().iterator(); iter
					.hasNext();) {
				// Null also selects creation.
				if ("".equals(action) || action == null)// empty action creates
														// the Triggers
				{
					db.execSQL(TRIGGER_MAP.get(iter.next()));
				} else {
					db.execSQL(action + iter.next());// 例如：DROP TRIGGER IF EXISTS
														// update_thread_after_insert_message
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

	}

}
