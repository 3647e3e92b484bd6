/*
 * Lists the user's subscribed topics or sites and lets each row cancel its subscription. The int
 * extra under WHAT selects the mode, stored in WORDKEY. onCreate starts the matching AsyncTask,
 * whose onPostExecute stores the fetched list in mTopicList or mSiteList before it builds the
 * adapter, so the adapter never reads a null list. Tapping a row opens WeiYuBlogListActivity with
 * that item's title and id. A row's button starts a cancel task, which removes the item and
 * refreshes the adapter when the server answers "1".
 */
package com.obdato.mblog.radio;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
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

import java.io.IOException;
import java.util.List;

import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;

/**
 * 管理订阅新闻和话题
 * 
 */
public class ManageSubscibeActivity extends Activity implements
		View.OnClickListener {

	/**
	 * Intent extra key and its two accepted values; with any other value, onCreate shows an error
	 * toast and finishes.
	 */
	public static final String WHAT = "tag";
	public static final int TOPIC = 0;
	public static final int SITE = 1;

	/**
	 * Mode read from the intent in onCreate and -1 until then; it decides the title, which request
	 * runs and how item clicks are built, and it is passed to the adapter.
	 */
	public int WORDKEY = -1;

	private TextView mTvTitle;
	private Button mBtnBack;
	private ListView mList;

	private SubscibeListAdapter mAdapter;

	private List<TopicItem> mTopicList;
	private List<SiteItem> mSiteList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.manage_subscibe);

		mTvTitle = (TextView) findViewById(R.id.title);
		mBtnBack = (Button) findViewById(R.id.btn_back);
		mBtnBack.setOnClickListener(this);
		mList = (ListView) findViewById(R.id.subscibe_list);

		WORDKEY = getIntent().getIntExtra(WHAT, -1);

		switch (WORDKEY) {
		case TOPIC:
			mTvTitle.setText(R.string.my_topics);
			new RequestSubscibedTopics().execute();
			break;
		case SITE:
			mTvTitle.setText(R.string.my_sites);
			new RequestSubscibedSites().execute();
			break;
		default:
			Toast.makeText(this, R.string.wait_text_error, Toast.LENGTH_SHORT)
					.show();
			finish();
			break;
		}

		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				SubscibeListAdapter ada = mAdapter;
				Intent intent;
				// Only TOPIC and SITE reach here, because in other modes no adapter is ever set;
				// site clicks also pass the whole SiteItem.
				switch (WORDKEY) {
				case TOPIC:

					intent = new Intent(ManageSubscibeActivity.this,
							WeiYuBlogListActivity.class);
					intent.putExtra("type", 259);
					TopicItem topic = (TopicItem) ada.getItem(position);
					intent.putExtra("title", topic.getName());
					intent.putExtra("id", topic.getId());
					startActivity(intent);
					break;
				case SITE:

					intent = new Intent(ManageSubscibeActivity.this,
							WeiYuBlogListActivity.class);
					intent.putExtra("type", 260);
					SiteItem site = (SiteItem) ada.getItem(position);
					intent.putExtra("title", site.getAddressName());
					intent.putExtra("id", site.getId());
					intent.putExtra("siteItem", site);
					startActivity(intent);

					break;
				}
			}

		});

	}

	private class RequestSubscibedTopics extends
			AsyncTask<Void, Void, TopicList> {

		@Override
		protected TopicList doInBackground(Void... params) {
			// Any of the caught failures is logged and leaves null, which onPostExecute treats as
			// no data, so the list stays empty with no message.
			TopicList topicList = null;
			try {
				topicList = ObdatoFactory.createTopicCenter().getSubscribeTopic(
						UserInfoManager.getMimier(), 200, 1);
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
			if (null != result) {
				// Topics are also saved through RadioCacheHelper, while the site task keeps its
				// list only in memory.
				mTopicList = result.getTopics();
				RadioCacheHelper.saveTopics(
						ManageSubscibeActivity.this.getApplicationContext(),
						result.getTopics());

				// A fresh adapter is built per load, bound to the current mode.
				mAdapter = new SubscibeListAdapter(WORDKEY);
				mList.setAdapter(mAdapter);

			}
			super.onPostExecute(result);
		}
	}

	private class RequestSubscibedSites
			extends
			AsyncTask<Void, Void, SiteList> {

		@Override
		protected SiteList doInBackground(
				Void... params) {
			SiteList siteList = null;
			try {
				siteList = ObdatoFactory.createSiteCenter().getSubscribeSite(
						UserInfoManager.getMimier(), 1, 200);
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (HttpResponseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return siteList;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(
				SiteList result) {
			if (null != result) {
				mSiteList = result.getAddresses();
				mAdapter = new SubscibeListAdapter(WORDKEY);
				mList.setAdapter(mAdapter);
			}
		}
	}

	private class SubscibeListAdapter extends BaseAdapter {

		/**
		 * Copy of WORDKEY taken at creation; getCount, getItem and getView switch on it, and any
		 * other value gives zero rows and null items.
		 */
		private int tag = -1;

		public SubscibeListAdapter(int what) {
			tag = what;
		}

		public int getCount() {
			int count = 0;
			switch (tag) {
			case TOPIC:
				count = mTopicList.size();
				break;
			case SITE:
				count = mSiteList.size();
				break;
			}

			return count;
		}

		public Object getItem(int position) {

			Object o = null;
			switch (tag) {
			case TOPIC:
				o = mTopicList.get(position);
				break;
			case SITE:
				o = mSiteList.get(position);
				break;
			}

			return o;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			RelativeLayout layou = null;
			// Rows are recycled, so the text and the button listener are bound again on every
			// call.
			if (convertView == null) {
				layou = (RelativeLayout) LayoutInflater.from(
						ManageSubscibeActivity.this).inflate(
						R.layout.manage_subscibe_cell, null);
			} else {
				layou = (RelativeLayout) convertView;
			}
			TextView childText = (TextView) layou
					.findViewById(R.id.manage_subscibe_cell_text);

			switch (tag) {
			case TOPIC:
				TopicItem topic = mTopicList.get(position);
				childText.setText(topic.getName());
				break;
			case SITE:
				SiteItem site = mSiteList.get(position);
				childText.setText(site.getAddressName());
				break;
			}
			// The row's button cancels that subscription.
			final int index = position;
			// The position is captured at bind time; after a removal, notifyDataSetChanged binds
			// the visible rows again, so later rows get their new positions.
			layou.findViewById(R.id.manage_subscibe_cell_button).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (tag == TOPIC) {
						new CancleSubscribTopic(index).execute(mTopicList.get(index).getId());
					} else {
						new CancleSubscribSite(index).execute(mSiteList.get(index).getId());
					}
				}
			});

			return layou;
		}

	}

	/**
	 * Takes the topic id as its only parameter and the row position in the constructor. On a "1"
	 * result onPostExecute removes that position; on any other result it shows the failure toast,
	 * including a null result from a request that threw.
	 */
	private class CancleSubscribTopic extends AsyncTask<String, Void, String> {

		int index;

		public CancleSubscribTopic(int childPosition) {
			index = childPosition;
		}

		@Override
		protected void onPostExecute(String result) {
			if ("1".equals(result)) {
				// 取消订阅成功
				mTopicList.remove(index);
				mAdapter.notifyDataSetChanged();
			} else {
				Toast.makeText(getApplicationContext(),
						R.string.delete_circle_fail, Toast.LENGTH_SHORT).show();
			}

			super.onPostExecute(result);
		}

		@Override
		protected String doInBackground(String... params) {
			String id = params[0];
			com.obdato.mblog.entity.Result result = null;
			try {
				result = ObdatoFactory.createTopicCenter().cancleSubscribTopic(
						UserInfoManager.getMimier(), id);
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (HttpResponseException e) {
				e.printStackTrace();
			}
			mTopicList.remove(Integer.valueOf(index));

			// A null Result, after a logged failure, becomes a null string, which onPostExecute
			// treats as failure.
			return result == null ? null : result.getResult();
		}
	}

	/**
	 * Same flow as the topic task, for sites: the site id is sent with the request, and on a "1"
	 * result the row is removed from mSiteList.
	 */
	private class CancleSubscribSite extends AsyncTask<String, Void, String> {

		int index;

		public CancleSubscribSite(int index) {
			this.index = index;
		}

		@Override
		protected void onPostExecute(String result) {
			if ("1".equals(result)) {
				// 取消订阅成功
				mSiteList.remove(index);
				mAdapter.notifyDataSetChanged();
			} else {
				Toast.makeText(getApplicationContext(), "删除失败",
						Toast.LENGTH_SHORT).show();
			}

			super.onPostExecute(result);
		}

		@Override
		protected String doInBackground(String... params) {
			String id = params[0];
			com.obdato.mblog.entity.Result result = null;
			try {
				result = ObdatoFactory.createTopicCenter().cancleSubscribSite(
						UserInfoManager.getMimier(), id);
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (HttpResponseException e) {
				e.printStackTrace();
			}

			return result == null ? null : result.getResult();
		}
	}

	/**
	 * Only the back button is registered with this listener, in onCreate.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			this.finish();
			break;
		}
	}

}
