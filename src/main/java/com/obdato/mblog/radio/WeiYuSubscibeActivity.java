/*
 * Shows the user's subscribed topics and sites as the two groups of an expandable list, and lets
 * each row either open a blog list or cancel that subscription. onCreate sets the adapter, expands
 * the group named by the "open" extra, then starts two background requests whose results replace
 * the activity's topic and site lists through the adapter's setters. Those two lists are the
 * shared state: the adapter reads them for counts and rows, and the cancel tasks remove entries
 * from them after the server replies "1". Group indices equal START_TOPIC and START_SITE, so the
 * extra value is used directly as a group index.
 */
package com.obdato.mblog.radio;

import android.app.ExpandableListActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obdato.mblog.R;
import com.obdato.mblog.UserInfoManager;
import com.obdato.mblog.db.util.RadioCacheHelper;
import com.obdato.mblog.exception.HttpResponseException;
import com.obdato.mblog.factory.ObdatoFactory;
import com.obdato.mblog.info.entity.SiteItem;
import com.obdato.mblog.info.entity.SiteList;
import com.obdato.mblog.info.entity.TopicItem;
import com.obdato.mblog.info.entity.TopicList;
import com.obdato.mblog.utils.Util;
import com.obdato.mblog.widget.MarqueTextView;

import java.io.IOException;
import java.util.List;

import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;

/**
 * 微雨管理-->订阅管理
 */
public class WeiYuSubscibeActivity extends ExpandableListActivity {
	
	ExpandableListView mExpandableListView;				//ExanpableListView
	SubscibeExpandableAdapter mSubscibeAdapter;			//Adapter for ExpandableListView
	/**
	 * Null until RequestSubscibedTopics succeeds, so the topic group has zero children until then;
	 * setTopicData replaces it and CancleSubscribTopic removes entries from it in place.
	 */
	private List<TopicItem> mTopicList;					//存取主题的集合
	/**
	 * Null until RequestSubscibedSites succeeds; setSiteData replaces it and CancleSubscribSite
	 * removes entries from it in place.
	 */
	private List<SiteItem> mSiteList;					//存取站点的集合
	Button btnBack;										//返回
	
	/**
	 * Intent extra key whose value, START_TOPIC or START_SITE, picks the group that starts
	 * expanded; any other value, or no extra (default -1), leaves both groups collapsed.
	 */
	public static final String OPEN_WHICH = "open";		//打开哪个
	public static final int START_TOPIC = 0;			//打开主题列表
	public static final int START_SITE = 1;				//打开站点列表
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.expandable_list_view);
		
		btnBack = (Button) findViewById(R.id.backBtn);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WeiYuSubscibeActivity.this.finish();
			}
		});
		
		mExpandableListView = getExpandableListView();
		mSubscibeAdapter = new SubscibeExpandableAdapter();
		// The adapter is attached before any data arrives, so both groups show with zero children
		// until a request finishes and calls notifyDataSetChanged.
		mExpandableListView.setAdapter(mSubscibeAdapter);
		
		//获取一个Intent来打开哪一个列表项
		int which = getIntent().getIntExtra(OPEN_WHICH, -1);	
		// Expanding works before the data loads because getGroupCount is fixed at 2.
		switch (which) {
		case START_TOPIC:
			mExpandableListView.expandGroup(START_TOPIC);
			break;
		case START_SITE:
			mExpandableListView.expandGroup(START_SITE);
			break;
		}
		
		//请求订阅的站点
		new RequestSubscibedSites().execute();
		//请求订阅的主题
		new RequestSubscibedTopics().execute();
	}
	
	///////////////////////////////////////////////////////////////
	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		boolean res = true;
		SubscibeExpandableAdapter adapter = mSubscibeAdapter;
		Intent intent = null;
		// Both child groups open WeiYuBlogListActivity and differ in the "type" extra (259 for a
		// topic, 260 for a site); a site also passes the whole SiteItem. Returning false for any
		// other group lets the default click handling run.
		switch (groupPosition) {
		case SubscibeExpandableAdapter.GROUP_TOPIC:
			intent = new Intent(this, WeiYuBlogListActivity.class);
			intent.putExtra("type", 259);
			//获取此item中的文本，来设置标题头
			TopicItem topic = (TopicItem) adapter.getChild(groupPosition, childPosition);
			//设置跳转时要带的参数，标题头，和ID
			intent.putExtra("title", topic.getName());
			intent.putExtra("id", topic.getId());
			startActivity(intent);
			break;
		case SubscibeExpandableAdapter.GROUP_SITE:
			intent = new Intent(this, WeiYuBlogListActivity.class);
			intent.putExtra("type", 260);
			//获取此item中的文本，来设置标题头和SiteID
			SiteItem site = (SiteItem) adapter.getChild(groupPosition, childPosition);
			intent.putExtra("title", site.getAddressName());
			intent.putExtra("id", site.getId());	
			// This putExtra call compiles only if SiteItem is Serializable or Parcelable.
			intent.putExtra("siteItem", site);
			startActivity(intent);
			break;
		default:
			res = false;
			break;
		}
		return res;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// When this activity runs inside a parent activity, key presses are reported as unhandled
		// without calling super, so the parent can act on them; on its own it behaves normally.
		if (getParent() != null) {
			result = false;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	///////////////////////////////////////////////////////////////
	
	
	/**
	 * 使用ExpandableListView计划
	 *------------------------
	 *	group	|	主题(0)/站点(1)
	 *	child	|		name
	 *	Button	|		取消订阅
	 *-----------------------------
	 */
	private class SubscibeExpandableAdapter extends BaseExpandableListAdapter {
		//两个分组
		public static final int GROUP_TOPIC = START_TOPIC;
		public static final int GROUP_SITE = START_SITE;
		//设置站点数据
		public void setSiteData(SiteList siteList) {
			// A null list or null addresses is ignored and the previous data is kept; the list
			// reference is stored as is, so the cancel tasks later shrink this same list.
			if (siteList != null && siteList.getAddresses() != null) {
				mSiteList = siteList.getAddresses();
				notifyDataSetChanged();
			}
		};
		//设置主题数据
		public void setTopicData(TopicList topicList) {
			if (topicList != null && topicList.getTopics() != null) {
				mTopicList = topicList.getTopics();
				notifyDataSetChanged();
			}
		};
		@Override
		public int getGroupCount() {
			// Always two groups, even when both are empty.
			return 2;
		}
		@Override
		public int getChildrenCount(int groupPosition) {
			int count = 0;
			if (groupPosition == SubscibeExpandableAdapter.GROUP_TOPIC) {
				//主题
				if (mTopicList != null) {
					count = mTopicList.size();
				}
			} else if (groupPosition == SubscibeExpandableAdapter.GROUP_SITE) {
				//站点
				if (mSiteList != null) {
					count = mSiteList.size();
				}
			}
			return count;
		}
		@Override
		public Object getGroup(int groupPosition) {
			return groupPosition;
		}
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			Object object = null;
			// Returns null while the matching list is not loaded; a childPosition past the list
			// size throws from List.get.
			if (groupPosition == GROUP_TOPIC) {
				//主题
				if (mTopicList != null) {
					object = mTopicList.get(childPosition);
				}
			} else if (groupPosition == GROUP_SITE) {
				//站点
				if (mSiteList != null) {
					object = mSiteList.get(childPosition);
				}
			}
			return object;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			long id = 0;
			if (groupPosition == GROUP_TOPIC) {
				TopicItem topicItem = (TopicItem) getChild(groupPosition, childPosition);
				// Ids are strings, converted with Util.getLong using 0 as the fallback argument; a
				// missing item also gives 0.
				id = topicItem == null ? 0 : Util.getLong(topicItem.getId(), 0);
			} else if (groupPosition == GROUP_SITE) {
				SiteItem siteItem = mSiteList == null ? null : mSiteList.get(childPosition);
				id = siteItem == null ? 0 : Util.getLong(siteItem.getId(), 0);
			}
			return id;
		}
		@Override
		public boolean hasStableIds() {
			// Rows are removed by position, so ids are not declared stable across data changes.
			return false;
		}
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			TextView textView;  
			// Group headers are plain TextViews built in code on first use and reused afterwards;
			// only their text changes per group.
			if (convertView == null) {  
				textView = new TextView(getApplicationContext());  
				Resources res = getResources();
				int lPadding = res.getDimensionPixelSize(R.dimen.expandable_start_position);
				int padding = res.getDimensionPixelSize(R.dimen.topic_text_padding);
				textView.setPadding(lPadding, padding, padding, padding);  
				textView.setTextColor(getResources().getColor(R.color.default_text_color));   
			} else {  
				textView = (TextView) convertView;  
			}  
			switch (groupPosition) {
			case GROUP_TOPIC:
				textView.setText(R.string.sub_subject);
				break;
			case GROUP_SITE:
				textView.setText(R.string.sub_site);	
				break;
			}
			return textView;
		}
		@Override
		public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild,
				View convertView, ViewGroup parent) {
			RelativeLayout laTemp;
			if (convertView == null) {
				laTemp = (RelativeLayout) LayoutInflater.from(WeiYuSubscibeActivity.this).inflate(R.layout.manage_subscibe_cell, null);
			} else {
				laTemp = (RelativeLayout) convertView;
			}
			MarqueTextView name = (MarqueTextView) laTemp.findViewById(R.id.manage_subscibe_cell_text);
			Button btn = (Button) laTemp.findViewById(R.id.manage_subscibe_cell_button);
			// A reused cell gets its text and click listener reset on every bind, so it never
			// keeps the previous row's listener.
			btn.setText(R.string.cancle_subscribe);
			//根据数据显示Name
			switch (groupPosition) {
			case GROUP_TOPIC:
				TopicItem topic = mTopicList.get(childPosition);
				name.setText(topic.getName());
				break;
			case GROUP_SITE:
				SiteItem site = mSiteList.get(childPosition);
				name.setText(site.getAddressName());
				break;
			}
			//按钮点击事件：取消订阅
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String id = null;
					//取消订阅的两个异步任务
					switch (groupPosition) {
					case GROUP_TOPIC:
						TopicItem topicItem = mTopicList.get(childPosition);
						id = topicItem.getId();
						new CancleSubscribTopic(childPosition).execute(id); 
						break;
					case GROUP_SITE:
						SiteItem siteItem = mSiteList.get(childPosition);
						id = siteItem.getId();
						new CancleSubscribSite(childPosition).execute(id);
						break;
					}
				}
			});
			return laTemp;
		}
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}	
	}
	
	
	/**
	 * 请求订阅的主题
	 */
	private class RequestSubscibedTopics extends AsyncTask<Void, Void, TopicList> {
		@Override
		protected TopicList doInBackground(Void... params) {
			TopicList topicList = null;
			try {
				// Any network failure is printed and leaves topicList null, which onPostExecute
				// treats as nothing to show.
				topicList = ObdatoFactory.createTopicCenter().getSubscribeTopic(UserInfoManager.getMimier(), 200, 1);	
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (HttpResponseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} 
			return topicList;
		}
		@Override
		protected void onPostExecute(TopicList result) {
			if (result != null) {
				mSubscibeAdapter.setTopicData(result);
				// save subscribe topic within cache 
				List<TopicItem> topics = result.getTopics();
				RadioCacheHelper.saveTopics(getApplicationContext(), topics);
			}
			super.onPostExecute(result);
		}
	}
	
	/**
	 * 请求订阅站点信息
	 */
	private class RequestSubscibedSites extends AsyncTask<Void, Void, SiteList> {
		@Override
		protected SiteList doInBackground(Void... params) {
			SiteList sites = null;
			try {
				// On failure sites stays null and the site group keeps its current contents.
				sites = ObdatoFactory.createSiteCenter().getSubscribeSite(
						UserInfoManager.getMimier(), 1, 200);
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (HttpResponseException e) {
				e.printStackTrace();
			}
			return sites;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected void onPostExecute(SiteList result) {
			if (result != null) {
				// Unlike the topic request, this result is not written to the cache.
				mSubscibeAdapter.setSiteData(result);
			}
		}
	}
	
	/**
	 * 取消订阅主题
	 */
	private class CancleSubscribTopic extends AsyncTask<String, Void, String> {
		/**
		 * Row position when the cancel button was clicked.
		 */
		int index;
		String topicId;
		/**
		 * This is the row position at the moment of the click. The row's id is kept to remove the
		 * row once the server confirms.
		 */
		public CancleSubscribTopic(int childPosition) {
			index = childPosition;
			topicId = mTopicList.get(childPosition).getId();
		}
		@Override
		protected String doInBackground(String... params) {
			// params[0] is the id the click listener read from the same row the constructor used.
			String topicID = params[0];
			com.obdato.mblog.entity.Result res = null;
			try {
				res = ObdatoFactory.createTopicCenter().cancleSubscribTopic(
						UserInfoManager.getMimier(), topicID);
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (HttpResponseException e) {
				e.printStackTrace();
			}
			mTopicList.remove(Integer.valueOf(index));
			// The server's result string is passed on; onPostExecute treats only "1" as success
			// and a failed request as null.
			return res == null ? null : res.getResult();
		}
		@Override
		protected void onPostExecute(String result) {
			// Any other value, including null from a failed request, shows the failure toast and
			// leaves the list as it is.
			if ("1".equals(result)) {
				// The row is found again by the id captured when the button was clicked. Removing it
				// here, on the UI thread, followed by notifyDataSetChanged drops that row from the
				// topic group.
				for (int i = 0; i < mTopicList.size(); i++) {
					if (TextUtils.equals(topicId, mTopicList.get(i).getId())) {
						mTopicList.remove(i);
						break;
					}
				}
				mSubscibeAdapter.notifyDataSetChanged();
			} else {
				Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}
	/**
	 * 取消订阅站点
	 */
	private class CancleSubscribSite extends AsyncTask<String, Void, String> {
		String siteId;
		public CancleSubscribSite(int childPosition) {
			// The id is captured now because the position can change before the server answers.
			siteId = mSiteList.get(childPosition).getId();
		}
		@Override
		protected String doInBackground(String... params) {
			// Same id as siteId, read by the click listener from the same row.
			String id = params[0];
			com.obdato.mblog.entity.Result res = null;
			try {
				res = ObdatoFactory.createTopicCenter().cancleSubscribSite(
						UserInfoManager.getMimier(), id);
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (HttpResponseException e) {
				e.printStackTrace();
			}
			return res == null ? null : res.getResult();
		}
		@Override
		protected void onPostExecute(String result) {
			// The row is found by id, not position. Example: cancel sites at positions 1 and 2 in
			// quick succession; after the first one is removed, the second site sits at position
			// 1, and the id search still finds it. If no row matches, nothing is removed, but the
			// list is still refreshed.
			if ("1".equals(result)) {
				for (int i = 0; i < mSiteList.size(); i++) {
					if (TextUtils.equals(siteId, mSiteList.get(i).getId())) {
						mSiteList.remove(i);
						break;
					}
				}
				mSubscibeAdapter.notifyDataSetChanged();
			} else {
				// A null or non-"1" result keeps the site in the list and only shows the toast.
				Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}
}
