/*
 * Shows a paged list of popular sites, or sites whose name matches a search term, and opens a
 * site's post list on tap. loadData fetches 20 items per page on a pooled worker thread and posts
 * the result or an error code to the main-thread handler. The handler appends or replaces rows,
 * advances currentPage and shows or hides the "more" footer. Pull-to-refresh and search restart
 * from page 1 and clear the list, while footer taps load the next page.
 */
package com.obdato.mblog.square;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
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
import com.obdato.mblog.info.entity.SiteItem;
import com.obdato.mblog.info.entity.SiteList;
import com.obdato.mblog.radio.WeiYuBlogListActivity;
import com.obdato.mblog.square.adapter.SiteAdapter;
import com.obdato.mblog.utils.ThreadPoolUtil;
import com.obdato.mblog.utils.Util;
import com.obdato.mblog.widget.PullToRefreshListView;
import com.mobclick.android.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.ParseException;

public class PopularitySiteActivity extends ListActivity implements View.OnClickListener
{
	private static final int SHOW_TOAST = 20001;
	private static final int LOAD_DATA_COMPLETED = 20000;
	private Button backBtn;
	private PullToRefreshListView listView;
	
	private EditText searchEdt;
	private Button searchBtn;
	private List<SiteItem> siteList;
	private SiteAdapter adapter;
	/**
	 * Next page to request; the handler advances it after every non-null response.
	 */
	private int currentPage = 1;
	/**
	 * Empty or null means popular sites; any other text means a name search.
	 */
	private String searchText;
	private View footerView;
	private ProgressBar footerProogressBar;
	private TextView footerText;
	/**
	 * Set while a load runs; footer taps are ignored until the handler or error runnable clears
	 * it.
	 */
	private boolean isRefresh = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.square_site_list);
		initComponent();
		
		loadData(currentPage, false);
		MobclickAgent.onError(this);
	}

	private void initComponent()
	{
		listView = (PullToRefreshListView)getListView();
		listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				currentPage = 1;
				loadData(currentPage, true);
			}
		});
		generateFooterView();
		backBtn = (Button)findViewById(R.id.backBtn);
		backBtn.setOnClickListener(this);
		siteList = new ArrayList<SiteItem>();
		adapter = new SiteAdapter(this, siteList);
		listView.setAdapter(adapter);
		searchEdt = (EditText)findViewById(R.id.searchEdt);
		searchBtn = (Button)findViewById(R.id.searchBtn);
		searchBtn.setOnClickListener(this);
	}
	
	private void loadData(final int currentPage, final boolean isClear)
	{
		isRefresh = true;
		// The footer shows a waiting text and spinner until the response or error is handled.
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
					// searchText is read when the worker runs, not when loadData is called.
					SiteList list = TextUtils.isEmpty(searchText) ? ObdatoFactory.createSiteCenter().getPopularitySites(currentPage, 20)
							: ObdatoFactory.createSiteCenter().searchSiteByName(UserInfoManager.getMimier(), currentPage, 20, searchText);
					Message message = handler.obtainMessage(LOAD_DATA_COMPLETED, list);
					// Only the clear flag is sent; this message carries no load id.
					message.arg2 = isClear ? 1 : 0;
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
					// For the three caught failures, a toast is queued first and then the footer
					// and refresh state are reset.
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
					// A null list or null address list skips the update but still ends the refresh
					// below.
					SiteList list = (SiteList)msg.obj;
					boolean isClear = msg.arg2 == 1 ? true : false;
					footerProogressBar.setVisibility(View.GONE);
					footerText.setText(R.string.more);
					if(list != null && list.getAddresses() != null)
					{
						int totalPage = 0;
						int remainder = list.getTotal() % 20;
						int div = list.getTotal() / 20;
						// With a total of 0, totalPage stays 0; 41 gives 2 plus 1, i.e. 3.
						if(list.getTotal() > 0)
						{
							totalPage = (remainder == 0) ? div : (div + 1);
						}
						if(isClear)
						{
							siteList.clear();
						}
						siteList.addAll(list.getAddresses());
						adapter.notifyDataSetChanged();
						
						// Loading page 3 of 3 gives tempPage 3 >= 3, so the footer is hidden; page
						// 1 of 3 keeps it.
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
					if(msg.arg1 > 0)
					{
						Toast.makeText(PopularitySiteActivity.this, msg.arg1, Toast.LENGTH_SHORT).show();
					}
					else
					{
						Toast.makeText(PopularitySiteActivity.this, Util.getString(msg.obj), Toast.LENGTH_SHORT).show();
					}
					break;
			}
		}
	};
	
	private void generateFooterView()
	{
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.list_more_footer, null);
		
		footerView = view.findViewById(R.id.more_layout);
		footerProogressBar = (ProgressBar)view.findViewById(R.id.footer_progress);
		footerText = (TextView)view.findViewById(R.id.footer_txt);
		footerView.setOnClickListener(this);
		listView.addFooterView(footerView);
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
				// Clearing the box and searching returns to popular sites from page 1.
				searchText = searchEdt.getText().toString().trim();
				currentPage = 1;
				loadData(currentPage, true);
				break;
			case R.id.more_layout:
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
		// The final adapter position is the footer, not a site.
		if(position >= (headerAdapter.getCount()-1))
		{
			return;
		}
		// Position 0 is the list header, so position 1 is siteList index 0.
		SiteItem item = siteList.get(position-1);
		Intent intent = new Intent(PopularitySiteActivity.this, WeiYuBlogListActivity.class);
		intent.putExtra("type", 260);
		intent.putExtra("title", item.getAddressName());
		intent.putExtra("id", item.getId());
		// Besides the name and id, the whole SiteItem travels as an extra, so it must be
		// Serializable or Parcelable.
		intent.putExtra("siteItem", item);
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
}
