/*
 * Searches topics or places by name on one list screen, choosing the mode once in onCreate from an
 * int extra. The search button starts one of two AsyncTasks, which call the server off the UI
 * thread and pass the result to the adapter for that mode. The shared empty view acts as the
 * loading indicator: it is shown before the request and hidden after it. Tapping a row opens
 * WeiYuBlogListActivity with the chosen item's title and id and a numeric type. mType picks the
 * adapter, title, hint, task and click branch, so these always follow the same mode.
 */
package com.obdato.mblog.radio;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obdato.mblog.R;
import com.obdato.mblog.UserInfoManager;
import com.obdato.mblog.exception.HttpResponseException;
import com.obdato.mblog.factory.ObdatoFactory;
import com.obdato.mblog.info.entity.SiteItem;
import com.obdato.mblog.info.entity.SiteList;
import com.obdato.mblog.info.entity.TopicItem;
import com.obdato.mblog.info.entity.TopicList;

import java.io.IOException;
import java.util.List;

import org.apache.http.ParseException;

public class SearchTopicPlaceActivity extends ListActivity{
	public static final String REQUEST = "_request";
	/**
	 * The two mode values read from the REQUEST extra; a missing extra means topic mode.
	 */
	public static final int TYPE_TOPIC = 1109;
	public static final int TYPE_PLACE = 1110;
	private ListView mListView;
	private TopicAdapter mTopicAdapter;
	private PlaceAdapter mPlaceAdapter;
	private RequestTopicTask mRequestTopicTask;
	private RequestPlaceTask mRequestPlaceTask;
	private TextView mTitle;
	private EditText mSearchText;
	private Button mSearch;
	private int mType;
	private ViewGroup mEmptyView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_topic_place_layout);
		mListView = (ListView) findViewById(android.R.id.list);
		mEmptyView = (ViewGroup) findViewById(R.id.empty);
		// Hidden at start because the topic task shows the loader only when this view is GONE.
		mEmptyView.setVisibility(View.GONE);
		mTitle = (TextView) findViewById(R.id.title);
		mSearchText = (EditText) findViewById(R.id.search_edt);
		mTopicAdapter = new TopicAdapter(this);
		mPlaceAdapter = new PlaceAdapter(this);
		
		Intent intent = getIntent();
		// A value other than the two constants sets no adapter, and the switches in requestData
		// and onListItemClick then fall to default, so the screen does nothing.
		mType = intent.getIntExtra(REQUEST, TYPE_TOPIC);
		
		if (mType == TYPE_TOPIC) {
			mTitle.setText(R.string.search_topic);
			mSearchText.setHint(R.string.hint_search_topic);
			mListView.setAdapter(mTopicAdapter);
		} else if (mType == TYPE_PLACE){
			mTitle.setText(R.string.search_place);
			mSearchText.setHint(R.string.hint_input_site_name);
			mListView.setAdapter(mPlaceAdapter);
		}
	}

	/**
	 * The clicked view's id picks the action: back closes the screen, search runs a search in the
	 * current mode, and any other id is ignored.
	 */
	public void bindViewClicks(View view) {
		switch (view.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.search:
			requestData(mType);
			break;
		default:
			break;
		}
	}
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		switch (mType) {
		case TYPE_TOPIC:
			// This goes through TopicAdapter.getItem, which returns null before any list has
			// loaded, hence the check below.
			TopicItem topic = (TopicItem)l.getItemAtPosition(position);
			if (topic != null) {
				Bundle data = new Bundle();
				// The type, title and id keys are the extras that WeiYuBlogListActivity receives;
				// topics pass 259 and places pass 260 below.
				data.putInt("type", 259);
				data.putString("title", topic.getName());
				data.putString("id", topic.getId());
				Intent intent = new Intent(this, WeiYuBlogListActivity.class);
				intent.putExtras(data);
				startActivity(intent);
			}
			break;
		case TYPE_PLACE:
			SiteItem site = (SiteItem)l.getItemAtPosition(position);
			String siteName = site.getAddressName();
			Intent siteIntent = new Intent(this,WeiYuBlogListActivity.class);
			siteIntent.putExtra("title", siteName);
			siteIntent.putExtra("type", 260);
			siteIntent.putExtra("id", site.getId());
			// The whole SiteItem goes into the Intent, so SiteItem must be a type putExtra
			// accepts, such as Serializable or Parcelable.
			siteIntent.putExtra("siteItem", site);
			startActivity(siteIntent);
			break;
		default:
			break;
		}
	}
	
	private void requestData(int type) {
		// The text is not trimmed, so input of only spaces passes the emptiness check and is sent
		// as the query.
		final String content = mSearchText.getEditableText().toString();
		if(TextUtils.isEmpty(content)) {
			Toast.makeText(this, R.string.search_empt_tip, Toast.LENGTH_SHORT).show();
			return;
		}
		// a new search starts only when no earlier one is still running
		switch (type) {
		case TYPE_TOPIC:
			if (mRequestTopicTask == null || mRequestTopicTask.getStatus() == AsyncTask.Status.FINISHED) {
				mRequestTopicTask = (RequestTopicTask) new RequestTopicTask().execute(content);
				// The title shows the query only when a new task actually started; a tap while a
				// search is running leaves it unchanged.
				mTitle.setText(getString(R.string.search_topic_subtitle, content));
			}
			break;
		case TYPE_PLACE:
			if (mRequestPlaceTask == null || mRequestPlaceTask.getStatus() == AsyncTask.Status.FINISHED) {
				mRequestPlaceTask = (RequestPlaceTask) new RequestPlaceTask().execute(content);
				mTitle.setText(getString(R.string.search_site_subtitle, content));
			}
			break;
		default:
			break;
		}
	}
	
	private class RequestTopicTask extends AsyncTask<String, Void, TopicList>{
		/**
		 * String resource id of the failure, or 0 if none. It is set in doInBackground and read in
		 * onPostExecute, and AsyncTask makes the value visible across that thread switch.
		 */
		int errArg;
		@Override
		protected void onPreExecute() {
			// The loader is shown only if it is currently hidden, so an already visible view keeps
			// its state.
			if (mEmptyView.getVisibility() == View.GONE) {
				mEmptyView.setVisibility(View.VISIBLE);
				mEmptyView.findViewById(R.id.waiting_progress).setVisibility(View.VISIBLE);
				((TextView)mEmptyView.findViewById(R.id.waiting_text)).setText(R.string.loading);
			}
		}

		@Override
		protected TopicList doInBackground(String... params) {
			final String content = params[0];
			TopicList topicList = null;
			try {
				// The fixed arguments 1 and 200 are the only request made, and nothing asks for
				// more later, so results beyond that one call are never loaded.
				topicList = ObdatoFactory.createTopicCenter().searchTopicByName(UserInfoManager.getMimier(), content, 1, 200);
			} catch (ParseException e) {
				// Each caught exception type maps to its own message. Other runtime exceptions are
				// not caught here.
				errArg = R.string.request_parse_error;
				e.printStackTrace();
			}catch (IOException e) {
				errArg = R.string.request_timeout_error;
				e.printStackTrace();
			} catch (HttpResponseException e) {
				errArg = R.string.request_server_error;
				e.printStackTrace();
			}
			return topicList;
		}

		@Override
		protected void onPostExecute(TopicList result) {
			// errArg stays 0 unless one of the catch blocks ran, so a null result with no
			// exception also takes this branch, shown as a load error.
			if (errArg != 0 || result == null) {
				errArg = errArg != 0 ? errArg : R.string.load_data_error;
				Toast.makeText(getApplicationContext(), errArg, Toast.LENGTH_SHORT).show();
			} else {
				mTopicAdapter.setData(result);
			}
			// The loader is hidden after both success and failure, so the list or a blank screen
			// shows again.
			mEmptyView.setVisibility(View.GONE);
		}
	}
	
	private class RequestPlaceTask extends AsyncTask<String, Void, SiteList>{
		int errArg;
		@Override
		protected void onPreExecute() {
				// Unlike the topic task, this shows the loader every time, whatever its current
				// visibility.
				mEmptyView.setVisibility(View.VISIBLE);
				mEmptyView.findViewById(R.id.waiting_progress).setVisibility(View.VISIBLE);
				((TextView)mEmptyView.findViewById(R.id.waiting_text)).setText(R.string.loading);
		}

		@Override
		protected SiteList doInBackground(String... params) {
			String name = params[0];
			SiteList siteList = null;
			try {
				// The argument order differs from the topic call: the search name comes last here.
				siteList = ObdatoFactory.createSiteCenter().searchSiteByName(UserInfoManager.getMimier(), 1, 200, name);
			} catch (ParseException e) {
				errArg = R.string.request_parse_error;
				e.printStackTrace();
			}catch (IOException e) {
				errArg = R.string.request_timeout_error;
				e.printStackTrace();
			} catch (HttpResponseException e) {
				errArg = R.string.request_server_error;
				e.printStackTrace();
			}
			return siteList;
		}

		@Override
		protected void onPostExecute(SiteList result) {
			if (errArg != 0 || result == null) {
				errArg = errArg != 0 ? errArg : R.string.load_data_error;
				((TextView)mEmptyView.findViewById(R.id.waiting_text)).setText(errArg);
				Toast.makeText(getApplicationContext(), errArg, Toast.LENGTH_SHORT).show();
			} else {
				// The adapter gets only the address list. A null or empty list shows the no-data
				// toast and clears the rows.
				mPlaceAdapter.setData(result.getAddresses());
			}
			mEmptyView.setVisibility(View.GONE);
			super.onPostExecute(result);
		}
		
	}
	
	class TopicAdapter extends BaseAdapter{
		Context mContext;
		TopicList mTopicList;
		int page;
		int pageSize;
		public TopicAdapter(Context context) {
			mContext = context;
		}
		
		public void setData(TopicList topicList) {
			mTopicList = topicList;
			// The toast checks the server's total, not the list size. For example, a total of 0
			// with three topics still shows three rows plus the toast.
			if (mTopicList == null || mTopicList.getTotal() < 1) {
				Toast.makeText(mContext, R.string.no_data_find, Toast.LENGTH_SHORT).show();
			}
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			// Returns 0 when either the list or its topics are null, so getView is never asked for
			// a row in that state.
			return mTopicList != null && mTopicList.getTopics() != null ? mTopicList.getTopics().size() : 0;
		}

		@Override
		public Object getItem(int position) {
			List<TopicItem> topics = mTopicList != null ? mTopicList.getTopics() : null;
			return topics != null ? topics.get(position):null;
		}

		@Override
		public long getItemId(int position) {
			// All rows share id 0; onListItemClick uses only the position, so clicks still resolve
			// the right topic.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				// A new row is inflated only when no recycled convertView is passed in, and its
				// fields are refilled on every call.
				view =  LayoutInflater.from(mContext).inflate(R.layout.info_topic_item, null);
			}
			TopicItem topic = (TopicItem) getItem(position);
			TextView topicName = (TextView)view.findViewById(R.id.topicNameTxt);
			topicName.setText(topic.getName());
			TextView count = (TextView)view.findViewById(R.id.blogCount);
			count.setText(mContext.getString(R.string.topic_total,topic.getHeat()));
			TextView content = (TextView)view.findViewById(R.id.lastBlogTxt);
			content.setText(topic.getNewDynamic());
			ImageView tagVoice = (ImageView)view.findViewById(R.id.tagVoice);
			ImageView tagImage = (ImageView)view.findViewById(R.id.tagImage);
			// A value of exactly "0" hides the tag, and any other string shows it, such as "1" or
			// "2".
			if (topic.getPicture().equals("0")) {
				tagImage.setVisibility(View.GONE);
			} else {
				tagImage.setVisibility(View.VISIBLE);
			}
			if (topic.getVoice().equals("0")) {
				tagVoice.setVisibility(View.GONE);
			} else {
				tagVoice.setVisibility(View.VISIBLE);
			}
			return view;
		}
		
	}
	
	class PlaceAdapter extends BaseAdapter {
		Context mContext;
		List<SiteItem> mSites;
		int page;
		int pageSize;
		public PlaceAdapter(Context context) {
			mContext = context;
		}
		public void setData(List<SiteItem> sites) {
			mSites = sites;
			// An empty result replaces the previous rows with none as well as showing the toast.
			if (mSites == null || mSites.isEmpty()) {
				Toast.makeText(mContext, R.string.no_data_find, Toast.LENGTH_SHORT).show();
			}
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return mSites != null ? mSites.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return mSites != null ? mSites.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			// Unlike the topic adapter, the id is the row position.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view =  LayoutInflater.from(mContext).inflate(R.layout.info_site_item, null);
			}
			// This reads mSites directly; getCount returns 0 while it is null, so this line runs
			// only once data is set.
			SiteItem site =  mSites.get(position);
			TextView name = (TextView)view.findViewById(R.id.siteNameTxt);
			name.setText(site.getAddressName());
			TextView count = (TextView)view.findViewById(R.id.sitePersonCount);
			count.setText(site.getCount());
			TextView content = (TextView)view.findViewById(R.id.lastBlogTxt);
			content.setText(site.getNewDynamic());
			return view;
		}
		
	}
}
