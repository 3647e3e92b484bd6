/*
 * Lets the user pick a topic from a list that a search box filters as they type, and returns the
 * chosen topic to the caller. onCreate first reads cached topics from the local content provider.
 * If any are found, they fill the adapter. Otherwise the cursor is closed and requestTopics
 * fetches the subscribed topics on a pool thread, then posts a MSG_QUERY_TOPIC message to
 * mHandler. mHandler either shows an error toast or caches the topics and passes them to the
 * adapter. TextAdapter keeps the full topic list in mOriginalValues and swaps the shown list
 * mObjects for filter results; typed text is also offered as a new top entry with id "0".
 */
package com.obdato.mblog.radio;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obdato.mblog.R;
import com.obdato.mblog.UserInfoManager;
import com.obdato.mblog.db.DBTopicColumns;
import com.obdato.mblog.db.util.RadioCacheHelper;
import com.obdato.mblog.exception.HttpResponseException;
import com.obdato.mblog.factory.ObdatoFactory;
import com.obdato.mblog.info.entity.TopicItem;
import com.obdato.mblog.info.entity.TopicList;
import com.obdato.mblog.utils.ThreadPoolUtil;
import com.mobclick.android.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.ParseException;

public class RadioTopicSelectActivity extends Activity {
	public static final int TOPIC_NUM = 200;
	public static final String REQUEST_GET_TOPIC = "select_topic";
	ListView mTopicListView;
	TextAdapter<TopicItem> mAdapter;
	EditText mAutoSuggestText;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.radio_topic_select);
		setupViews();
		Cursor c = getContentResolver().query(DBTopicColumns.TOPIC_CONTENT_URI, null, null, null, "_id desc");
		// An empty cache counts the same as a missing one: the cursor is closed here and the
		// topics are fetched from the network.
		if (c != null && c.getCount() > 0) {
			mAdapter.setCursor(c);
		} else {
			if (c != null) {
				c.close();
			}
			requestTopics();
		}
		MobclickAgent.onError(this);
	}
	
	private void setupViews() {
		mTopicListView = (ListView) findViewById(R.id.topic_select_list);
		mAdapter = new TextAdapter<TopicItem>();
		mTopicListView.setAdapter(mAdapter);
		mTopicListView.setTextFilterEnabled(true);
		
		mAutoSuggestText = (EditText) findViewById(R.id.ac_topic_search);
		mAutoSuggestText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Every edit re-runs the filter. Filter does its matching off the UI thread and
				// delivers results through publishResults on the UI thread.
				mAdapter.getFilter().filter(s);
			}
		});
		
		mTopicListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@SuppressWarnings("unchecked")
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				TextAdapter<TopicItem> adapter = (TextAdapter<TopicItem>) parent.getAdapter();
				TopicItem item = adapter.getItem(position);
				// The name is formatted with the topic_string resource. For the typed-in entry
				// built by publishResults, "topicId" is "0".
				String topicStr = getString(R.string.topic_string,item.getName());
				Intent data = new Intent();
				data.putExtra("topic", topicStr);
				data.putExtra("topicId", item.getId());
				setResult(RESULT_OK, data);
				finish();
			}
			
		});
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
	}
	
	private void requestTopics() {
		ThreadPoolUtil.submit(new Runnable() {
			
			@Override
			public void run() {
				TopicList result = null;
				long hahooId = UserInfoManager.getMimier();
				// arg1 stays 0 on success. After a caught failure it holds the string resource id
				// that the handler shows as a toast.
				int arg1 = 0;
				
				try {
					result = ObdatoFactory.createTopicCenter().getSubscribeTopic(hahooId, TOPIC_NUM,
							1);
				} catch (ParseException e) {
					arg1 = R.string.request_parse_error;
					e.printStackTrace();
				} catch (IOException e) {
					arg1 = R.string.request_timeout_error;
					e.printStackTrace();
				} catch (HttpResponseException e) {
					arg1 = R.string.request_server_error;
					e.printStackTrace();
				} finally {
					// The message is sent from finally, so the handler hears back after both
					// success and the three caught failures.
					Message msg = Message.obtain();
					msg.what = MSG_QUERY_TOPIC;
					msg.arg1 = arg1;
					if (arg1 == 0) {
						Bundle data = new Bundle();
						data.putParcelable("result",
								result);
						msg.setData(data);
					}

					mHandler.sendMessage(msg);
				}				
			}
		});
	}
	
	public static final int MSG_QUERY_TOPIC = 18;
	/**
	 * The handler is created while the activity is constructed, on the main thread, so
	 * handleMessage runs on the UI thread. That is where the adapter may safely be changed.
	 */
	Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_QUERY_TOPIC) {
				if (msg.arg1 != 0) {
					Toast.makeText(getApplicationContext(), msg.arg1, Toast.LENGTH_SHORT)
							.show();
				} else {
					Bundle data = msg.getData();
					TopicList list = data
							.getParcelable("result");
					if (list != null) {
						List<TopicItem> topics = list.getTopics();
						// Topics are written to the cache before they are shown, so the next
						// onCreate finds them in the provider and skips the network call.
						RadioCacheHelper.saveTopics(RadioTopicSelectActivity.this, topics);
						mAdapter.setData(topics);
					}
				}
				
			}
			super.handleMessage(msg);
			
		};
	};
	
	class TextAdapter<T> extends BaseAdapter implements Filterable{
		
		private final Object mLock = new Object();
		private ArrayList<T> mOriginalValues;
		private List<T> mObjects = new ArrayList<T>();
		
		public TextAdapter() {
			
		}
		
		/**
		 * Ignores null. mOriginalValues becomes a copy, which later filters search, while mObjects
		 * is the caller's own list.
		 */
		public void setData(List<T> datas) {
			if (datas != null) {
				synchronized (mLock) {
					mOriginalValues = new ArrayList<T>(datas);
				}
				mObjects = datas;
				notifyDataSetChanged();
			}
		}
		
		@SuppressWarnings("unchecked")
		public void setCursor(Cursor cursor) {
			int count = cursor.getCount();
			mObjects.clear();
			cursor.moveToFirst();
			for (int i=0; i<count; i++) {
				TopicItem item = new TopicItem();
				String topicId = cursor.getString(cursor.getColumnIndex("topicId"));
				item.setId(topicId);
				String name = cursor.getString(cursor.getColumnIndex("topic"));
				item.setName(name);
				mObjects.add((T) item);
				cursor.moveToNext();
			}
			notifyDataSetChanged();
			cursor.close();
		}
		
		@Override
		public int getCount() {
			return mObjects == null ? 0 :mObjects.size();
		}

		public int getPosition(T object) {
			return mObjects.indexOf(object);
		}

		@Override
		public T getItem(int position) {
			return mObjects.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as the id, so ids change whenever filtering reorders the
			// list.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView text;
			if (convertView == null) {
				text = new TextView(RadioTopicSelectActivity.this);
				text.setTextColor(Color.BLACK);
				text.setPadding(8, 8, 8, 8);
			} else {
				text = (TextView) convertView;
			}
			T item = getItem(position);
			TopicItem topic = (TopicItem) item;
			text.setText(topic.getName());
			return text;
		}
		
		Filter mFilter;
		@Override
		public Filter getFilter() {
			if (mFilter == null) {
				mFilter = new ArrayFilter();
			} 
			return mFilter;
		}

		private class ArrayFilter extends Filter {
			@Override
			protected Filter.FilterResults performFiltering(CharSequence prefix) {
				Filter.FilterResults results = new Filter.FilterResults();
				// The snapshot is taken on the first filter, or replaced by setData. All later
				// filters search this snapshot.
				if (mOriginalValues == null) {
					synchronized (mLock) {
						mOriginalValues = new ArrayList<T>(mObjects);
					}
				}
				
				if (prefix == null || prefix.length() == 0) {
					synchronized (mLock) {
						ArrayList<T> list = new ArrayList<T>(mOriginalValues);
						results.values = list;
						results.count = list.size();
					}
				} else {
					String prefixString = prefix.toString().toLowerCase();
					
					ArrayList<T> values = mOriginalValues;
					int count = values.size();
					
					ArrayList<T> newValues = new ArrayList<T>(count);
					
					for (int i = 0; i < count; i++) {
						T value = values.get(i);
						TopicItem topic = (TopicItem) value;
						String valueText = topic.getName().toLowerCase();
						
						// First match against the whole, non-splitted value
						if (valueText.startsWith(prefixString)) {
							newValues.add(value);
						} else {
							// Splitting on single spaces yields empty words for leading or
							// repeated spaces. An empty word only matches an empty prefix, and
							// that case is handled above.
							final String[] words = valueText.split(" ");
							final int wordCount = words.length;
							
							// Start at index 0, in case valueText starts with space(s)
							for (int k = 0; k < wordCount; k++) {
								if (words[k].startsWith(prefixString)) {
									newValues.add(value);
									break;
								}
							}
						}
					}
					results.values = newValues;
					results.count = newValues.size();
				}		
				return results;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, Filter.FilterResults results) {  
				// Clearing the search box restores the full snapshot as the shown list.
				if (TextUtils.isEmpty(constraint)) {
					mObjects = mOriginalValues;
					notifyDataSetChanged();
				} else {
					String text = constraint.toString().trim();
					// The trimmed typed text becomes a new item with id "0" at the top. It is
					// skipped only when the first match has exactly that name, compared
					// case-sensitively: typing "java" adds no entry if "java" is first, but does
					// add one if "Java" is first.
					results.count++;
					TopicItem item = new TopicItem();
					item.setName(text);
					item.setId("0");
					mObjects =(List<T>) results.values;
					if (mObjects.isEmpty()) {
						mObjects.add(0, (T) item);
					} else if (!((TopicItem)mObjects.get(0)).getName().equals(text)){
						mObjects.add(0, (T) item);
					}
					
					if (results.count > 0) {
						notifyDataSetChanged();
					} else {
						notifyDataSetInvalidated();
					}
				}
				
			}
			
		}
		
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	
	 
}
