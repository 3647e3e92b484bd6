/*
 * Shows a pull-to-refresh list of recommended topics and opens a topic's blog list when a row is
 * tapped. onCreate builds the views and calls loadTopicData, which runs the request on a pool
 * thread and sends the result to the handler on the main thread. The handler replaces the contents
 * of topicList and notifies the adapter. On failure an error text appears in the empty view
 * instead, and each load ends by posting onRefreshComplete to the main thread. The handler, the
 * adapter and the click handler all read the same topicList, and only main-thread code changes it.
 */
package com.obdato.mblog.square;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.net.ParseException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obdato.mblog.R;
import com.obdato.mblog.UserInfoManager;
import com.obdato.mblog.exception.HttpResponseException;
import com.obdato.mblog.factory.ObdatoFactory;
import com.obdato.mblog.info.entity.TopicItem;
import com.obdato.mblog.info.entity.TopicList;
import com.obdato.mblog.radio.WeiYuBlogListActivity;
import com.obdato.mblog.utils.ThreadPoolUtil;
import com.obdato.mblog.utils.Util;
import com.obdato.mblog.widget.PullToRefreshListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RecommendTopicActivity extends ListActivity {
	
	/**
	 * The msg.what value that marks a finished topic load; handleMessage ignores any other value.
	 */
	private static final int LOAD_DATA_COMPLETED = 19000;
	
	private ViewGroup mEmptyView;
	
	private PullToRefreshListView mListView;
	
	private List<TopicItem> topicList;
	
	private RecommendTopicAdapter adapter;
	
	/**
	 * Created as a field while the activity is constructed, so handleMessage and the runnables
	 * posted to it run on the main thread, where views and topicList may be touched.
	 */
	private Handler handler = new Handler (){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case LOAD_DATA_COMPLETED:
				TopicList topics = (TopicList)msg.obj;
				// A null result, or a result with no topic list, leaves the rows already shown in
				// place.
				if (topics != null && topics.getTopics() != null) {
					// Clearing and refilling in place matters because the adapter reads this same
					// list object, not a copy.
					topicList.clear();
					topicList.addAll(topics.getTopics());
					adapter.notifyDataSetChanged();
				}
				break;

			default:
				break;
			}
		}
		
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.square_recommend_topic);
		
		initComponent();
		loadTopicData();
	}

	private void initComponent() {
		mEmptyView = (ViewGroup) findViewById(R.id.waiting_layout);
		mListView = (PullToRefreshListView) getListView();
		// The empty view shows while the list has no rows and carries the waiting text and
		// progress bar that loadTopicData updates.
		mListView.setEmptyView(mEmptyView);
		
		// Must exist before the first load result reaches the handler, which clears and refills
		// it.
		topicList = new ArrayList<TopicItem>();
		adapter = new RecommendTopicAdapter();
		setListAdapter(adapter);
		findViewById(R.id.title_bar).setVisibility(View.VISIBLE);
		mListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				// The list is cleared when the new results arrive so that they replace the old
				// ones instead of being appended after them.
				loadTopicData();
			}
		});
	}
	
	/**
	 * Ignores the view and closes this screen.
	 */
	public void back(View v){
		finish();
	}
	
	/**
	 * load recommended topics with background thread
	 */
	private void loadTopicData(){
		((TextView)mEmptyView.findViewById(R.id.waiting_text)).setText(R.string.loading);
		// Puts the empty view back into its loading state, because an earlier failed load may have
		// replaced the text and hidden the progress bar.
		mEmptyView.findViewById(R.id.waiting_progress).setVisibility(View.VISIBLE);
		ThreadPoolUtil.execute(new Runnable() {

			@Override
			public void run() {
				// Zero means no error; each catch below stores a nonzero string resource id.
				int errResId = 0;
				try{
					
					// A blocking network request, so it runs here on the pool thread and not on
					// the main thread.
					TopicList topics = ObdatoFactory.createTopicCenter().getRecommendTopics(UserInfoManager.getMimier(), 20, 1);
					
					// The result, which may be null, travels as msg.obj to handleMessage.
					Message message = handler.obtainMessage(LOAD_DATA_COMPLETED, topics);
		            handler.sendMessage(message);
		            
				} catch (ParseException e) {
					e.printStackTrace();
					errResId = R.string.request_parse_error;
				} catch (IOException e) {
					e.printStackTrace();
					errResId = R.string.request_timeout_error;
				} catch (HttpResponseException e) {
					e.printStackTrace();
					errResId = R.string.request_server_error;
				}finally{
					// The finally block runs on success and on failure. On error it shows the
					// message and hides the spinner, leaving the old rows. In both cases it stops
					// the pull-to-refresh indicator.
					if (errResId != 0) {
						// Copied into a final local so the anonymous Runnable can capture it.
						final int errMsgResId = errResId;
						handler.post(new Runnable() {
			    			@Override
							public void run() {
			    				((TextView)mEmptyView.findViewById(R.id.waiting_text)).setText(errMsgResId);
								mEmptyView.findViewById(R.id.waiting_progress).setVisibility(View.GONE);	
								mListView.onRefreshComplete();
							}
			    		});
					}else {
						handler.post(new Runnable() {
			    			@Override
							public void run() {
			    				mListView.onRefreshComplete();	
							}
			    		});
					}
				}
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// List positions include header views such as the pull-to-refresh header. With one header,
		// position 0 is the header and is ignored, and position 1 maps to topicList index 0.
		int headerCount = l.getHeaderViewsCount();
		if (position > headerCount -1) {
			// get the touched topic item
			TopicItem topic = topicList.get(position - headerCount);
			
			// bundle information to next activity to load blog list
			Bundle data = new Bundle();
			// The topic name is passed through Util.replaceBlank and trimmed before it is used as
			// the next screen's title.
			String name = Util.replaceBlank(topic.getName()).trim();
			// SquareMainActivity opens the same blog list activity with types 258 and 256 from its
			// hot dialog.
			data.putInt("type", 259);
			data.putString("title", name);
			data.putString("id", topic.getId());
			
			Intent intent = new Intent(RecommendTopicActivity.this, WeiYuBlogListActivity.class);
			intent.putExtras(data);
			startActivity(intent);
		}
	}

	class RecommendTopicAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			// Guards against a null list, so the adapter reports zero rows instead of failing.
			return topicList == null ? 0 : topicList.size() ;
		}

		@Override
		public Object getItem(int position) {
			return topicList == null? null : topicList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Uses the view-holder pattern: a holder is made once for each inflated row and stored as
		 * its tag, so recycled rows skip the findViewById lookups.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RecommendTopicHolder holder = null;
			if (convertView == null) {
				holder = new RecommendTopicHolder();
				convertView = ((LayoutInflater)getSystemService(
						Context.LAYOUT_INFLATER_SERVICE)).
						inflate(R.layout.square_recommend_topic_item, null);
				holder.lastBlog = (TextView) convertView.findViewById(R.id.lastBlogTxt);
				holder.tagImage = (ImageView) convertView.findViewById(R.id.tagImage);
				holder.tagVoice = (ImageView) convertView.findViewById(R.id.tagVoice);
				holder.topicName = (TextView) convertView.findViewById(R.id.topicNameTxt);
				
				convertView.setTag(holder);
			}else {
				holder = (RecommendTopicHolder) convertView.getTag();
			}
			
			// The position here is already the adapter position, so no header offset applies.
			TopicItem item = topicList.get(position);
			holder.topicName.setText(item.getName());
			// The flags are compared with the string "1" from the literal side, so any other
			// value, including null, hides the icon without throwing.
			if ("1".equals(item.getPicture())) {
				holder.tagImage.setVisibility(View.VISIBLE);
			}else {
				holder.tagImage.setVisibility(View.GONE);
			}
			if ("1".equals(item.getVoice())) {
				holder.tagVoice.setVisibility(View.VISIBLE);
			}else {
				holder.tagVoice.setVisibility(View.GONE);
			}
			holder.lastBlog.setText(item.getNewDynamic());
			
			return convertView;
		}
		
	}
	
	static class RecommendTopicHolder{
			private TextView topicName;
			private ImageView tagImage;
			private ImageView tagVoice;
			private TextView lastBlog;
	}
}
