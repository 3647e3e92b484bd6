/*
 * Static data-access helpers for chat messages stored behind MessageColumns.CONTENT_URI; each goes
 * through SqliteWrapper and the context's ContentResolver. Writers build ContentValues from a
 * Message or from single fields, and return either the Message with its new row id or a count of
 * affected rows. Readers query with MessageColumns.PROJECTION and turn each row into a Message
 * with getMessageFromCursor. List readers return null, not an empty list, when nothing matches,
 * and close their cursor before returning. Paging works on _id or timestamp within one thread
 * (_tid).
 */
package com.obdato.mblog.dao;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.obdato.mblog.circle.chat.entity.Message;
import com.obdato.mblog.db.MessageColumns;
import com.obdato.mblog.utils.SqliteWrapper;

import java.util.ArrayList;
import java.util.List;

public class MessageDao {

	/**
	 * Private constructor, so the class is used only through its static methods.
	 */
	private MessageDao(){} ;
	
	/**
	 * Inserts every stored field of item and, when the provider returns a row Uri, writes the
	 * parsed _id back into item. Any exception makes the result null. A null item also ends in
	 * null, after defaults fill the values, such as the current time for timestamp.
	 */
	public final static Message addMessage(Context context,Message item){
		try {
			ContentValues values = new ContentValues() ;
			values.put("attachment", item == null ? "" : item.getAttachment()) ;
			values.put("attachment_type", item == null ? 0:item.getAttachmentType()) ;
			values.put("content", item == null ? "" : item.getContent()) ;
			values.put("partner", item == null ? "" : item.getPartner()) ;
			values.put("remote_id", item == null ? 0 : item.getRemoteId()) ;
			values.put("sender_avatar", item == null ? "" : item.getSenderAvatar()) ;
			values.put("sender_mimier", item == null ? 0 : item.getSenderMimier()) ;
			values.put("sender_name", item == null ? "" : item.getSenderName()) ;
			values.put("status", item == null ? 0:item.getStatus()) ;
			values.put("_tid", item == null ? 0 : item.getThreadId()) ;
			values.put("timestamp", item == null ? System.currentTimeMillis() : item.getTimestamp()) ;
			values.put("voice_status", item == null ? 0: item.getVoiceStatus()) ;
			values.put("read", item == null ? 0 : item.getRead()) ;
			values.put("attachment_lcoal",item == null ? "" : item.getAttachmentLocal());
			values.put("audio_length",item == null ? 0 : item.getAudioLength()) ;
			values.put("is_mine", item == null ? 0:item.getIsMine());
			values.put("server_id",item == null?"" : item.getSid());
			
			Uri uri =  SqliteWrapper.insert(context,context.getContentResolver(), MessageColumns.CONTENT_URI, values) ;
			if(uri != null){
				// parseId reads the number at the end of the Uri path; a Uri ending in /57 gives
				// id 57.
				long id = ContentUris.parseId(uri) ;
				item.setId(id);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			item = null ;
		}
		return item ;
	}

	
	/**
	 * Writes only status, voice_status and attachment_lcoal, to the row whose _id matches item.
	 * Returns the count of updated rows, or 0 on any exception, including a null item.
	 */
	public final static int updateMessage(Context context,Message item){
		int result = 0 ;
		try {
			ContentValues values = new ContentValues() ;
			values.put("status", item == null ? 0:item.getStatus()) ;
			values.put("voice_status", item == null ? 0: item.getVoiceStatus()) ;
			values.put("attachment_lcoal",item == null ? "" : item.getAttachmentLocal());
			
			result = SqliteWrapper.update(context, context.getContentResolver(),
					MessageColumns.CONTENT_URI, values, "_id=?",
					new String[]{item.getId()+""}) ;
		} catch (Exception e) {
			e.printStackTrace();
			result = 0 ;
		}
		return result ;
	}
	
	/**
	 * There is no try block here, so anything SqliteWrapper throws reaches the caller; the result
	 * is the number of rows removed.
	 */
	public final static int deleteMessage(Context context,long msgId){
		 int result = SqliteWrapper.delete(context, 
				 context.getContentResolver(), 
				 MessageColumns.CONTENT_URI, "_id=?",
				 new String[]{msgId+""}) ;
		 return result ;
	}
	
	public final static int updateMessageSendStatus(Context context,long id,int status){
		// Sets only the status column of the row with this _id and returns how many rows changed,
		// 0 if none matched.
		ContentValues values = new ContentValues() ;
		values.put("status", status+"");
		int result = SqliteWrapper.update(context,context.getContentResolver(), 
				MessageColumns.CONTENT_URI,values, "_id=?", 
				new String[]{id+""});
		return result ;
	}
	
	//根据当前 id,更新消息的阅读状态
	public final static int updateMessageReadStatus(Context context,long id,int read){
		// Same single-column, single-row update pattern as the send status, applied to the read
		// column.
		ContentValues values = new ContentValues() ;
		values.put("read", read+"") ;
		int result = SqliteWrapper.update(context, context.getContentResolver(),
				MessageColumns.CONTENT_URI, values, "_id=?",
				new String[]{id+""}) ;
		
		return result ;
	}
	//分页查询消息记录
	public final static List<Message> getMessageBeforTime(Context context,long beforTime,long threadId,int limit){
		// Returns up to limit messages of the thread whose timestamp is strictly earlier than
		// beforTime, highest _id first; the limit is appended to the sort-order string. For
		// example, limit 20 yields at most 20 such rows, or null if there are none.
		List<Message> list = null ;
		Cursor cursor = SqliteWrapper.query(context, context.getContentResolver(), 
				MessageColumns.CONTENT_URI, MessageColumns.PROJECTION, "timestamp<? and _tid=?",
				new String[]{beforTime+"",threadId+""}, "_id desc  limit "+limit);
		if(cursor != null){
			if(cursor.getCount() > 0){
				list = new ArrayList<Message>() ;
				while(cursor.moveToNext()){
					Message item = getMessageFromCursor(cursor);
					list.add(item);
				}
			}
			cursor.close();
		}
		return list ;
	}
	
	/**
	 * Pages backwards by row id. With beforId 120 and limit 20, it returns up to 20 rows of the
	 * thread with _id below 120, newest first. A beforId of 0 or less returns the thread's latest
	 * limit rows instead.
	 */
	public final static List<Message> getMessagesBeforId(Context context,long beforId,long threadId,int limit){
		List<Message> list = null ;
		Cursor cursor = null ;
		if(beforId > 0)
			cursor = SqliteWrapper.query(context, context.getContentResolver(), 
					MessageColumns.CONTENT_URI, MessageColumns.PROJECTION,"_id<? and _tid=?", 
					new String[]{beforId+"",threadId+""}, "_id desc limit "+limit);
		else
			cursor = SqliteWrapper.query(context, context.getContentResolver(), 
					MessageColumns.CONTENT_URI, MessageColumns.PROJECTION, "_tid=?", 
					new String[]{threadId+""}, "_id desc limit "+limit);
		if(cursor != null){
			if(cursor.getCount() > 0){
				list = new ArrayList<Message>() ;
				while(cursor.moveToNext()){
					Message item = getMessageFromCursor(cursor);
					list.add(item);
				}
			}
			cursor.close();
		}
		return list ;
	}
	
	/**
	 * Collects messages from every thread with the given status, newest timestamp first, with no
	 * limit.
	 */
	public final static List<Message> getMessageByStatus(Context context,
			int status){
		List<Message> list = null ;
		Cursor cursor = SqliteWrapper.query(context, context.getContentResolver(), 
				MessageColumns.CONTENT_URI, MessageColumns.PROJECTION, "status=?",
				new String[]{status+""}, "timestamp desc");
		if(cursor != null){
			if(cursor.getCount() > 0){
				list = new ArrayList<Message>() ;
				while(cursor.moveToNext()){
					Message item = getMessageFromCursor(cursor);
					list.add(item);
				}
			}
			cursor.close();
		}
		return list ;
	}
	
	//获取 当前会话未阅读的消息
	public final static List<Message> getReceivedAndNotReadMessage(Context context,long threadId){
		// Selects rows of the thread with read 0 and is_mine 0, in the provider's default order.
		List<Message> list = null ;
		Cursor cursor = SqliteWrapper.query(context, context.getContentResolver(), 
				MessageColumns.CONTENT_URI, MessageColumns.PROJECTION, "_tid=? and read=0 and is_mine=0",
				new String[]{threadId+""}, null);
		if(cursor != null){
			if(cursor.getCount() > 0){
				list = new ArrayList<Message>() ;
				while(cursor.moveToNext()){
					Message item = getMessageFromCursor(cursor);
					list.add(item);
				}
			}
			cursor.close();
		}
		return list ;
	}
	
	/**
	 * Returns a count, not a message: the number of rows whose server_id equals sid, so a result
	 * above 0 means a stored row exists. An empty or null sid gives 0 without a query.
	 */
	public final static int getMessageBySid(Context context,String sid){
		int result = 0 ;
		if(!TextUtils.isEmpty(sid)){
			Cursor cursor = SqliteWrapper.query(context, context.getContentResolver(), 
					MessageColumns.CONTENT_URI, MessageColumns.PROJECTION,
					"server_id=?", new String[]{sid}, null);
			if(cursor != null){
				result = cursor.getCount() ;
				cursor.close();
			}
		}
		return result ;
	}

	/**
	 * Returns the first row that matches both partner and the exact timestamp, or null when none
	 * does; with several matches, the provider's row order decides which one.
	 */
	public final static Message getMessageByPartnerAndTimestamp(Context context,String partner,long timestamp){
		Message item = null ;
		Cursor cursor = SqliteWrapper.query(context, context.getContentResolver(), 
				MessageColumns.CONTENT_URI, MessageColumns.PROJECTION,
				"partner = ? and timestamp = ? ", new String[]{partner,timestamp+""}, null);
		if(cursor != null){
			if(cursor.getCount() > 0){
				cursor.moveToFirst() ;
				item = getMessageFromCursor(cursor);
			}
			cursor.close();
		}
		return item ;
	}
	
	/**
	 * Maps the cursor's current row to a Message, so every column named here must be in
	 * MessageColumns.PROJECTION. column1 is loaded into temp, and type is always set to 0, unlike
	 * the receipts MessageUtil builds with type 1.
	 */
	private final static Message getMessageFromCursor(Cursor cursor){
		Message item = new Message() ;
		item.setAttachment(cursor.getString(cursor.getColumnIndex("attachment")));
		item.setAttachmentType(cursor.getInt(cursor.getColumnIndex("attachment_type")));
		item.setAudioLength(cursor.getLong(cursor.getColumnIndex("audio_length"))) ;
		item.setContent(cursor.getString(cursor.getColumnIndex("content")));
		item.setId(cursor.getLong(cursor.getColumnIndex("_id")));
		item.setPartner(cursor.getString(cursor.getColumnIndex("partner")));
		item.setRemoteId(cursor.getLong(cursor.getColumnIndex("remote_id")));
		item.setSenderAvatar(cursor.getString(cursor.getColumnIndex("sender_avatar")));
		item.setSenderMimier(cursor.getLong(cursor.getColumnIndex("sender_mimier")));
		item.setSenderName(cursor.getString(cursor.getColumnIndex("sender_name")));
		item.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
		item.setThreadId(cursor.getLong(cursor.getColumnIndex("_tid")));
		item.setTimestamp(cursor.getLong(cursor.getColumnIndex("timestamp")));
		item.setTemp(cursor.getString(cursor.getColumnIndex("column1")));
		item.setVoiceStatus(cursor.getInt(cursor.getColumnIndex("voice_status")));
		item.setRead(cursor.getInt(cursor.getColumnIndex("read")));
		item.setAttachmentLocal(cursor.getString(cursor.getColumnIndex("attachment_lcoal")));
		item.setIsMine(cursor.getInt(cursor.getColumnIndex("is_mine")));
		item.setType(0);
		return item ;
	}

}
