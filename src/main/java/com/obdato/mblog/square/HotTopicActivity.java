/*
 * Shows a paged list of hot topics, or topics matching a search term, and opens a topic's post
 * list when a row is tapped. loadData fetches one page of 20 on a pooled worker thread and hands
 * the result or an error code to the main-thread handler, which appends or replaces rows and shows
 * or hides the "more" footer. currentPage, mode, searchText, isRefresh and loadId are shared
 * between the click handlers, the worker and the handler. Every new load increments loadId, so
 * only the newest request may update the list.
 */
package com.obdato.mblog.square;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obdato.mblog.R;
import com.obdato.mblog.UserInfoManager;
import com.obdato.mblog.exception.HttpResponseException;
import com.obdato.mblog.factory.ObdatoFactory;
import com.obdato.mblog.info.entity.TopicItem;
import com.obdato.mblog.info.entity.TopicList;
import com.obdato.mblog.radio.WeiYuBlogListActivity;
import com.obdato.mblog.square.adapter.TopicAdapter;
import com.obdato.mblog.utils.ThreadPoolUtil;
import com.obdato.mblog.utils.Util;
import com.obdato.mblog.widget.PullToRefreshListView;
import com.mobclick.android.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.ParseException;

public class HotTopicActivity extends ListActivity implements View.OnClickListener
{
	/**
	 * Message codes for the handler; SHOW_TOAST carries a string resource id in arg1.
	 */
	private static final int SHOW_TOAST = 26001;
	
	private static final int LOAD_DATA_COMPLETED = 26000;
	/**
	 * MODE_NORMAL requests hot topics; MODE_SEARCH requests topics matching searchText.
	 */
	private static final int MODE_NORMAL = 1;
	private static final int MODE_SEARCH = 2;
	private Button backBtn;
	private EditText searchEdt;
	private Button searchBtn;
	private PullToRefreshListView listView;
	private List<TopicItem> topicList;
	private TopicAdapter adapter;
	/**
	 * Next page to request, starting at 1; the handler advances it after each successful page.
	 */
	private int currentPage = 1;
	private int mode = MODE_NORMAL;
	private String searchText;
	private View footerView;
	private ProgressBar footerProogressBar;
	private TextView footerText;
	/**
	 * True while a load is in progress; it keeps footer taps from starting another page.
	 */
	private boolean isRefresh = false;
	/**
	 * Incremented by every load; results carrying an older id are dropped.
	 */
	private int loadId = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.square_topic_list);
		initComponent();
		loadData(currentPage, false);
		MobclickAgent.onError(this);
	}

	private void initComponent()
	{
		// The cast needs the layout's list to be a PullToRefreshListView.
		listView = (PullToRefreshListView)getListView();
		listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				// Pull-to-refresh reloads from page 1 and clears the old rows.
				currentPage = 1;
				loadData(currentPage, true);
			}
		});
		// Must run after listView is assigned, because it adds the footer to it, and before
		// setAdapter, since older ListView versions accept footers only before an adapter is set.
		generateFooterView();
		backBtn = (Button)findViewById(R.id.backBtn);
		backBtn.setOnClickListener(this);
		topicList = new ArrayList<TopicItem>();
		adapter = new TopicAdapter(this, topicList);
		listView.setAdapter(adapter);
		searchEdt = (EditText)findViewById(R.id.searchEdt);
		searchBtn = (Button)findViewById(R.id.searchBtn);
		searchBtn.setOnClickListener(this);
	}
	
	/**
	 * The parameter shadows the field; the worker requests the page passed in, while the handler
	 * reads the field.
	 */
	private void loadData(final int currentPage, final boolean isClear)
	{
		isRefresh = true;
		// Captured so both the result message and the error runnable can be checked against the
		// latest load.
		final int id = ++loadId;
		this.footerText.setText(R.string.waiting_text);
		this.footerProogressBar.setVisibility(View.VISIBLE);
		ThreadPoolUtil.execute(new Runnable()
		{
			@Override
			public void run()
			{
				int errMsg = 0;
				try
				{
					// Both requests ask for 20 items per page, matching the divisor the handler
					// uses for totalPage.
					TopicList list = (mode == MODE_SEARCH) ? ObdatoFactory.createTopicCenter().searchTopicByName(UserInfoManager.getMimier(), searchText, currentPage, 20)
							: ObdatoFactory.createTopicCenter().getTopicByHot(UserInfoManager.getMimier(), 20, currentPage);
					Message message = handler.obtainMessage(LOAD_DATA_COMPLETED, list);
					// arg2 tells the handler whether to clear the rows first; arg1 carries the
					// load id.
					message.arg2 = isClear ? 1 : 0;
					message.arg1 = id;
					handler.sendMessage(message);
				}
				catch(ParseException e)
				{
					e.printStackTrace();
					errMsg = R.string.request_parse_error;
				}
				catch(IOException e)
				{
					e.printStackTrace();
					errMsg = R.string.request_timeout_error;
				}
				catch(HttpResponseException e)
				{
					errMsg = R.string.request_server_error;
					e.printStackTrace();
				}
				finally
				{
					// Only the three caught exceptions set errMsg, so this branch shows a toast
					// and resets the footer only for those failures.
					if(errMsg > 0)
					{
						Message errMessage = Message.obtain();
						errMessage.arg1 = errMsg;
						errMessage.what = SHOW_TOAST;
						handler.sendMessage(errMessage);
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								// A newer load now owns the footer and refresh state, so this one
								// leaves them alone.
								if(id != loadId)
								{
									return;
								}
								footerText.setText(R.string.more);
								footerProogressBar.setVisibility(View.GONE);
								listView.onRefreshComplete();
								isRefresh = false;
							}
						});
					} 
				}
			}
		});
	}
	
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(android.os.Message msg)
		{
			super.handleMessage(msg);
			switch(msg.what)
			{
				case LOAD_DATA_COMPLETED:
					// Drops a response that a later search or refresh has superseded.
					if(msg.arg1 != loadId)
					{
						break;
					}
					TopicList list = (TopicList)msg.obj;
					boolean isClear = (msg.arg2 == 1) ? true : false;
					footerText.setText(R.string.more);
					footerProogressBar.setVisibility(View.GONE);
					if(list != null && list.getTopics() != null)
					{
						int totalPage = 0;
						// Rounds up, so a total of 45 gives 2 full pages plus 1, i.e. 3, and a
						// total of 40 gives 2.
						int remainder = list.getTotal() % 20;
						int div = list.getTotal() / 20;
						totalPage = (remainder == 0) ? div : (div + 1);
						if(isClear)
						{
							topicList.clear();
						}
						topicList.addAll(list.getTopics());
						adapter.notifyDataSetChanged();
						
						// tempPage is the page just shown; with total 45, loading page 3 hides the
						// footer, and with total 0, totalPage is 0, so page 1 hides it too.
						int tempPage = currentPage;
						currentPage++;
						
						// hide the "more" footer once the last page is loaded
						if(tempPage >= totalPage)
						{
							footerText.setText("");
							footerView.setVisibility(View.GONE);
							listView.setFooterDividersEnabled(false);
						}
						else
						{
							footerView.setVisibility(View.VISIBLE);
							footerText.setText(R.string.more);
							listView.setFooterDividersEnabled(true);
						}
					}
					listView.onRefreshComplete();
					isRefresh = false;
					break;
				case SHOW_TOAST:
					// A positive arg1 is a string resource id; otherwise the text comes from
					// msg.obj.
					if(msg.arg1 > 0)
					{
						Toast.makeText(HotTopicActivity.this, msg.arg1, Toast.LENGTH_SHORT).show();
					}
					else
					{
						Toast.makeText(HotTopicActivity.this, Util.getString(msg.obj), Toast.LENGTH_SHORT).show();
					}
					break;
			}
		}
	};
	
	private void generateFooterView()
	{
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent; only the more_layout view is added to the list.
		View view = inflater.inflate(R.layout.list_more_footer, null);
		
		footerView = view.findViewById(R.id.more_layout);
		footerProogressBar = (ProgressBar)view.findViewById(R.id.footer_progress);
		footerText = (TextView)view.findViewById(R.id.footer_txt);
		// Footer taps arrive in onClick as more_layout and load the next page.
		footerView.setOnClickListener(this);
		this.listView.addFooterView(footerView);
	}
	
	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
			case R.id.backBtn:
				finish();
				break;
			case R.id.searchBtn:
				searchText = searchEdt.getText().toString().trim();
				// An empty search box switches back to the hot-topic list.
				mode = TextUtils.isEmpty(searchText) ? MODE_NORMAL : MODE_SEARCH;
				currentPage = 1;
				loadData(currentPage, true);
				break;
			case R.id.more_layout:
				// Ignores footer taps while a load is running, so the same page is not requested
				// twice.
				if(!isRefresh)
				{
					loadData(currentPage, false);
				}
				break;
			default:
				break;
		}
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		super.onListItemClick(l, v, position, id);
		HeaderViewListAdapter headerAdapter = (HeaderViewListAdapter)l.getAdapter();
		// The last adapter position is the footer, which has no topic.
		if(position >= (headerAdapter.getCount()-1))
		{
			return;
		}
		// The refresh header comes first, so position 1 is topicList index 0.
		TopicItem topic = topicList.get(position-1);
		Intent intent = new Intent(this, WeiYuBlogListActivity.class);
		intent.putExtra("type", 259);
		intent.putExtra("title", Util.replaceBlank(topic.getName()).trim());
		intent.putExtra("id", topic.getId());
		startActivity(intent);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// When hosted inside a parent activity, key events are left unhandled here so that the
		// parent can process them.
		if(getParent() == null)
		{
			return super.onKeyDown(keyCode, event);
		}
		return false;
	}
}
