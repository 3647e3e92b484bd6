/*
 * Moves cached app data between the SQLite store and entity objects. convertData rebuilds blog
 * rows from a cursor (obtained with checkDBCache) into a RadioBlogInfo, and saveCache writes one
 * back into the cacheBlog table on a pool thread. Topic and idol tables are replaced wholesale,
 * and circle rows are inserted, renamed or deleted by their integer _id. initeUserMentions
 * refreshes the idol table from two server friend lists unless LastLoginTime in the
 * "obdato_mblog_setting" preferences is under eight hours old. All methods are static and share
 * only the database and those preferences.
 */
package com.obdato.mblog.db.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.obdato.mblog.BlogApplication;
import com.obdato.mblog.UserInfoManager;
import com.obdato.mblog.circle.entity.CircleItem;
import com.obdato.mblog.db.DBCircleColumns;
import com.obdato.mblog.db.DBHelper;
import com.obdato.mblog.db.DBIdolColumns;
import com.obdato.mblog.db.DBTopicColumns;
import com.obdato.mblog.db.DataBaseColumns;
import com.obdato.mblog.db.MessageColumns;
import com.obdato.mblog.db.ThreadsColumns;
import com.obdato.mblog.exception.HttpResponseException;
import com.obdato.mblog.factory.ObdatoFactory;
import com.obdato.mblog.info.entity.TopicItem;
import com.obdato.mblog.info.entity.UserItem;
import com.obdato.mblog.info.entity.UserList;
import com.obdato.mblog.radio.entry.Blog;
import com.obdato.mblog.radio.entry.BlogContent;
import com.obdato.mblog.radio.entry.RadioBlogInfo;
import com.obdato.mblog.radio.entry.TransmitContent;
import com.obdato.mblog.utils.LogUtil;
import com.obdato.mblog.utils.ThreadPoolUtil;
import com.obdato.mblog.utils.Util;

import java.io.IOException;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;

public class RadioCacheHelper {
	private static final String TAG = "weiyu";
	/**
	 * 8 * 60 * 60 * 1000 = 28,800,000 ms, which is eight hours and fits in an int; it is compared
	 * with elapsed wall-clock milliseconds.
	 */
	private final static int INITE_TIME_INTERVAL = 8 * 60 * 60 * 1000;
	
	/**
	 * check the database whether saved data or not
	 * */
	public static Cursor checkDBCache(Context context){
		// A non-null result is an open cursor with at least one row that the caller must close. A
		// null or empty query result gives null, and an empty cursor is closed here first.
		Cursor result = null;
		ContentResolver resolver = context.getContentResolver();
		Cursor temp = resolver.query(DataBaseColumns.CONTENT_URI, null, null, null, null);
		
		if(temp != null && temp.getCount() > 0){
			result = temp;
		}else if(temp != null){
			temp.close();
		}
		
		return result;		
	}
	
	/**
	 * convert the database data into "RadioBlogInfo" data
	 * */
	public static RadioBlogInfo convertData(Cursor cursor){
		RadioBlogInfo result = null;
		try {
			int count = cursor.getCount();
			// moveToFirst positions the cursor before the loop, and each pass reads the current
			// row and then calls moveToNext, so count passes cover every row once.
			if(count != 0 && cursor.moveToFirst()){
				result = new RadioBlogInfo();
				List<Blog> mList = new ArrayList<Blog>();
				int total = 0;
				for(int i=0; i<count; i++){
					Blog mBlog = new Blog();
						BlogContent mContent = new BlogContent();
						
						//there was not transmit data, the transmit data is null 
						if(cursor.isNull(cursor.getColumnIndex("sId"))){
							mContent.setTransmit(null);
						}else{
							TransmitContent mTransmit = new TransmitContent();
							mTransmit.setMimier(cursor.getInt(cursor.getColumnIndex("sObdato")));
							mTransmit.setBlogId(cursor.getString(cursor.getColumnIndex("sId")));
							mTransmit.setHead(cursor.getString(cursor.getColumnIndex("sPortraitUrl")));
							mTransmit.setName(cursor.getString(cursor.getColumnIndex("sName")));
							mTransmit.setPicture(cursor.getString(cursor.getColumnIndex("sPicUrl")));
							mTransmit.setText(cursor.getString(cursor.getColumnIndex("sText")));
							mTransmit.setCommentNum(Util.getInteger(cursor.getString(cursor.getColumnIndex("sCommentNum")), 0));
							mTransmit.setTransmitNum(Util.getInteger(cursor.getString(cursor.getColumnIndex("sTransmitNum")), 0));
							mTransmit.setVoice(cursor.getString(cursor.getColumnIndex("sVoiceUrl")));
							mTransmit.setAddressName(cursor.getString(cursor.getColumnIndex("sPlace")));
							mTransmit.setLongitude(cursor.getString(cursor.getColumnIndex("sLongitude")));
							mTransmit.setLatitude(cursor.getString(cursor.getColumnIndex("sLatitude")));
							mTransmit.setVoiceLength(cursor.getInt(cursor.getColumnIndex("sVoiceLeng")));
							mTransmit.setVoiceStr(cursor.getString(cursor.getColumnIndex("sVoiceStr")));
							//set transmit
							mContent.setTransmit(mTransmit);
						}
						
						mContent.setPicture(cursor.getString(cursor.getColumnIndex("bPicUrl")));
						mContent.setText(cursor.getString(cursor.getColumnIndex("bText")));
						mContent.setVoice(cursor.getString(cursor.getColumnIndex("bVoiceUrl")));
						mContent.setVoiceLength(cursor.getInt(cursor.getColumnIndex("bVoiceLeng")));
						mContent.setVoiceStr(cursor.getString(cursor.getColumnIndex("bVoiceStr")));
						
					mBlog.setContent(mContent);
					
					mBlog.setBlogId(cursor.getString(cursor.getColumnIndex("bId")));
					// parseInt throws on a null or non-numeric string, unlike the Util.getInteger
					// calls. The catch below then drops the whole result, not just this row.
					mBlog.setCommentNum(Integer.parseInt(cursor.getString(cursor.getColumnIndex("bCommentNum"))));
					mBlog.setTransmitNum(Integer.parseInt(cursor.getString(cursor.getColumnIndex("bTransmitNum"))));
					mBlog.setCreateTime(Long.parseLong(cursor.getString(cursor.getColumnIndex("bCreateTime"))));
					mBlog.setHead(cursor.getString(cursor.getColumnIndex("bPortraitUrl")));
					mBlog.setMimier(cursor.getInt(cursor.getColumnIndex("bObdato")));
					mBlog.setName(cursor.getString(cursor.getColumnIndex("bName")));
					mBlog.setAddressName(cursor.getString(cursor.getColumnIndex("bPlace")));
					mBlog.setLongitude(cursor.getString(cursor.getColumnIndex("bLongitude")));
					mBlog.setLatitude(cursor.getString(cursor.getColumnIndex("bLatitude")));
					mBlog.setIsPraised(Util.getInteger(cursor.getString(cursor.getColumnIndex("bPraise")), 1));
					mBlog.setSupportNum(Util.getInteger(cursor.getString(cursor.getColumnIndex("bPraiseNum")), 0));
					mBlog.setClientType(cursor.getInt(cursor.getColumnIndex("clientType")));
					mBlog.setClickNum(cursor.getInt(cursor.getColumnIndex("clickCount")));
					mBlog.setVisitType(0);
					
					// saveCache stores the same total on every row, so keeping the last row's
					// value gives the list's total.
					total = cursor.getInt(cursor.getColumnIndex("total"));
					
					mList.add(mBlog);
					//move to next data
					cursor.moveToNext();
				}
				result.setBlogList(mList);
				result.setTotal(total);
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}

		return result;
	}
	
	/**
	 * cache the "RadioBlogInfo" data to database
	 * */
	public static void saveCache(final RadioBlogInfo info){
		// A null info does nothing. Otherwise the write runs on ThreadPoolUtil, so this returns
		// before the cache is updated and callers get no error back.
		if(info != null){
			ThreadPoolUtil.submit(new Runnable() {
				@Override
				public void run() {
					SQLiteDatabase db = null;

					try {
						// Writes straight to the database through DBHelper rather than the
						// ContentResolver that the other methods use. The finally block closes it.
						DBHelper dbHelper = new DBHelper(BlogApplication.getContext());
						db = dbHelper.getWritableDatabase();
						
						// Clearing the table first makes it hold only this info's blogs. No
						// transaction wraps the delete and the inserts, so any rows inserted
						// before an exception remain.
						db.execSQL("DELETE FROM cacheBlog");
						List<Blog> blogList = info.getBlogList();
						for(Blog b : blogList){
							ContentValues mValues = new ContentValues();
							mValues.put("bObdato", String
									.valueOf(b.getMimier()));
							mValues.put("bId", b.getBlogId());
							mValues.put("bName", b.getName());
							mValues.put("bPortraitUrl", b
									.getHead());
							mValues.put("bCreateTime",
									String.valueOf((b.getCreateTime())));
							mValues.put("bCommentNum",
									String.valueOf(b.getCommentNum()));
							mValues.put("bTransmitNum",
									String.valueOf(b.getTransmitNum()));
							mValues.put("bPlace",
									b.getAddressName());
							mValues.put("bLongitude",
									b.getLongitude());
							mValues.put("bLatitude",
									b.getLatitude());
							mValues.put("bPraise",
									b.getIsPraised());
							mValues.put("bPraiseNum", String
									.valueOf(b.getSupportNum()));
							mValues.put("clientType",
									b.getClientType());
							mValues.put("clickCount",
									b.getClickNum());
							//blog content
							BlogContent mContent = b.getContent();
							mValues.put("bPicUrl",
									mContent.getPicture());
							mValues.put("bVoiceUrl",
									mContent.getVoice());
							mValues.put("bText",
									mContent.getText());
							mValues.put("bVoiceLeng",
									mContent.getVoiceLength());
							mValues.put("bVoiceStr",
									mContent.getVoiceStr());
							//transmit content
							TransmitContent tem = mContent.getTransmit();
							// Without a forwarded post the s-prefixed columns are left unset, and
							// sId stays null. convertData relies on that null.
							if (tem != null) {
								mValues.put("sId",
										tem.getBlogId());
								mValues.put("sObdato", String
										.valueOf(tem.getMimier()));
								mValues.put("sName",
										tem.getName());
								mValues.put("sPicUrl",
										tem.getPicture());
								mValues.put("sPortraitUrl",
										tem.getHead());
								mValues.put("sText",
										tem.getText());
								mValues.put("sTransmitNum",
										String.valueOf(tem.getTransmitNum()));
								mValues.put("sVoiceUrl",
										tem.getVoice());
								mValues.put("sCommentNum",
										String.valueOf(tem.getCommentNum()));
								mValues.put("sLatitude",
										tem.getLatitude());
								mValues.put("sLongitude",
										tem.getLongitude());
								mValues.put("sPlace",
										tem.getAddressName());
								mValues.put("sVoiceLeng",
										tem.getVoiceLength());
								mValues.put("sVoiceStr",
										tem.getVoiceStr());
							}
							// The total is repeated on every row so that convertData can read it
							// from any row.
							mValues.put("total",
									Integer.valueOf(info.getTotal()));

							db.insert("cacheBlog", null, mValues);
							mValues.clear();
						}
					}catch (SQLiteException sqle) {
						LogUtil.error(sqle.getMessage(), sqle);
					} catch (SQLException sq) {
						sq.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (db != null)
							db.close();
					}
				}
			});
		}
	}
	
	/**
	 * Replaces every topic row with the given list. A null list leaves the table untouched, and an
	 * empty list just empties it. The single ContentValues is cleared after each insert so no key
	 * carries into the next row.
	 */
	public static void saveTopics(Context context, List<TopicItem> topics){
		if(topics != null){
			ContentValues mValues = new ContentValues();
			ContentResolver resolver = context.getContentResolver();
			
			resolver.delete(DBTopicColumns.TOPIC_CONTENT_URI, null, null);
			for (TopicItem value : topics) {
				//fill in data
				mValues.put("topicId", value.getId());
				mValues.put("topic", value.getName());
				
				resolver.insert(DBTopicColumns.TOPIC_CONTENT_URI, mValues);
				mValues.clear();
			}
		}
	}
	
	/**
	 * Works like saveTopics but for idols, with the user's mimier stored as userId.
	 * initeUserMentions uses it to replace the table with the merged friend lists.
	 */
	public static void saveIdols(Context context, List<UserItem> idols){
		if(idols != null){
			ContentValues mValues = new ContentValues();
			ContentResolver resolver = context.getContentResolver();
			
			resolver.delete(DBIdolColumns.IDOL_CONTENT_URI, null, null);
			for (UserItem value : idols) {
				//fill in data
				mValues.put("portrait", value.getHead());
				mValues.put("name", value.getName());
				mValues.put("newDynamic", value.getNewDynamic());
				mValues.put("userId", value.getMimier());
				
				resolver.insert(DBIdolColumns.IDOL_CONTENT_URI, mValues);
				mValues.clear();
			}
		}
	}
	
	/**
	 * Adds one idol row without removing existing ones, unlike saveIdols.
	 */
	public static void insertIdol(Context context, UserItem idol){
		ContentValues values = new ContentValues();
		ContentResolver resolver = context.getContentResolver();
		values.put("portrait", idol.getHead());
		values.put("name", idol.getName());
		values.put("newDynamic", idol.getNewDynamic());
		values.put("userId", idol.getMimier());
		
		resolver.insert(DBIdolColumns.IDOL_CONTENT_URI, values);
	}
	
	public static void insertACircle(Context context, CircleItem circleItem){
		ContentValues values = new ContentValues();
		ContentResolver resolver = context.getContentResolver();
		
		values.put("type", circleItem.getType());
		values.put("name", circleItem.getName());
		values.put("creator", circleItem.getCreater());
		// The circle's string id becomes the integer _id that updateACircle and deleteACircle
		// match on, with -1 passed as the fallback argument.
		values.put("_id", Util.getInteger(circleItem.getId(), -1));
		
		resolver.insert(DBCircleColumns.CIRCLE_URI, values);
	}
	
	public static void updateACircle(Context context, CircleItem circleItem){
		ContentValues values = new ContentValues();
		ContentResolver resolver = context.getContentResolver();
		values.put("name", circleItem.getName());
		
		// Only the name column changes. The selection is built by appending the id to "_id=", with
		// no selection arguments.
		resolver.update(DBCircleColumns.CIRCLE_URI, values, "_id="+circleItem.getId(), null);
	}
	
	public static void deleteACircle(Context context, CircleItem circleItem){
		ContentResolver resolver = context.getContentResolver();
		resolver.delete(DBCircleColumns.CIRCLE_URI, "_id="+circleItem.getId(), null);
	}
	
	/**
	 * The refresh runs on the first start (LastLoginTime 0) and again once INITE_TIME_INTERVAL
	 * (8 hours) has passed since the last start.
	 */
	public static void initeUserMentions(final Context context){
		// Mode 0 is Context.MODE_PRIVATE. For example, LastLoginTime 0 always refreshes, a time 3
		// hours old returns early (10,800,000 < 28,800,000), and one 9 hours old refreshes.
		// LastLoginTime is not written here.
		SharedPreferences mPreferences = context.getSharedPreferences("obdato_mblog_setting", 0);
		long lastTime = mPreferences.getLong("LastLoginTime", 0);
		if(lastTime != 0 && System.currentTimeMillis() - lastTime < INITE_TIME_INTERVAL){
			return;
		}
				
		Log.i(TAG, "update cache");
		// The mimier is read on the calling thread before the task is queued, so the task uses the
		// user current at submit time.
		final long mimier = UserInfoManager.getMimier();
		ThreadPoolUtil.submit(new Runnable() {
			@Override
			public void run() {
				UserList tracers = null;
				UserList contacts = null;
				try {
					// If this call throws, the contacts call is skipped and contacts stays null,
					// so only what loaded before the failure reaches the finally block.
					tracers = ObdatoFactory.createUserInfoCenter().getCloseFriendList(1, 10000, mimier);
					contacts = ObdatoFactory.createUserInfoCenter().getContactList(1, 1000, mimier);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (HttpResponseException e) {
					// The return on state 500 still runs the finally block. Other states fall
					// through to it as well.
					if (e.getState() == 500) {
						Log.w(TAG, "server error code 500");
						return;
					}
				} catch (IOException e) {
					if (e instanceof ConnectException) {
						Log
								.w(TAG, "cannot establish to the server ! error: " + e.getMessage());
					} else if (e instanceof ConnectTimeoutException) {
						Log.w(TAG, "connect server timeout ! error: " + e.getMessage());
					} else {
						Log
								.w(TAG, "error to connect to server ! error: " + e.getMessage());
					}
				}finally{
					// save whatever friend lists were loaded, even after a failure
					List<UserItem> tracerFriendList = null;
					List<UserItem> contactsFriendList = null; 
					
					if (tracers != null){
						tracerFriendList = tracers.getFriendInfos();
					}
					if (contacts != null){
						contactsFriendList = contacts.getFriendInfos();
					}
					
					// When both lists loaded, the contacts are appended to the tracer list in
					// place and the combined list replaces the idol table. When neither loaded,
					// the idol table is left as it was.
					if (tracerFriendList != null
							&& contactsFriendList != null) {
						tracerFriendList.addAll(contactsFriendList);
						saveIdols(context, tracerFriendList);
					} else if (tracerFriendList != null
							&& contactsFriendList == null) {
						saveIdols(context, tracerFriendList);
					} else if (tracerFriendList == null
							&& contactsFriendList != null) {
						saveIdols(context, contactsFriendList);
					}
				}
			}
		});
	}
	
	/**
	 * Empties the blog cache, idol, topic, message and thread tables through the resolver. Circle
	 * rows are not touched.
	 */
	public static void clearBlogCache(Context context){
		ContentResolver resolver = context.getContentResolver();
		resolver.delete(DataBaseColumns.CONTENT_URI, null, null);
		resolver.delete(DBIdolColumns.IDOL_CONTENT_URI, null, null);
		resolver.delete(DBTopicColumns.TOPIC_CONTENT_URI, null, null);
		resolver.delete(MessageColumns.CONTENT_URI, null, null);
		resolver.delete(ThreadsColumns.CONTENT_URI, null, null);
	}
	
}
