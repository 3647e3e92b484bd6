/*
 * Shows the signed-in user's mention list in a pull-to-refresh list, fetching pages of 20 on a
 * pool thread and applying the results on the UI thread through a Handler. loadMore starts each
 * fetch, and the handler appends or replaces rows, advances currentPage and updates the footer,
 * which doubles as a load-more button. isRefresh keeps a footer tap from starting a second load
 * while one is running. A static notifyHandler, installed by the hosting tab screen before launch,
 * is told when each load ends so the host can reset its own refresh indicator.
 */
package com.obdato.mblog.info;

import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obdato.mblog.R;
import com.obdato.mblog.UserInfoManager;
import com.obdato.mblog.exception.HttpResponseException;
import com.obdato.mblog.factory.ObdatoFactory;
import com.obdato.mblog.info.adpter.AtMeAdapter;
import com.obdato.mblog.info.entity.AtMeItem;
import com.obdato.mblog.info.entity.AtMeList;
import com.obdato.mblog.radio.RadioBlogDetailActivity;
import com.obdato.mblog.utils.ThreadPoolUtil;
import com.obdato.mblog.utils.Util;
import com.obdato.mblog.widget.PullToRefreshListView;
import com.mobclick.android.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.ParseException;

public class AtMeListActivity extends ListActivity implements View.OnClickListener{

	/**
	 * Next page to request, counting from 1; only the handler's success path advances it, and
	 * pull-to-refresh resets it to 1.
	 */
	private int currentPage = 1;
	private List<AtMeItem> atMeList;
	/**
	 * True from the start of a fetch until the handler or the error runnable clears it; onClick
	 * checks it so footer taps cannot stack requests.
	 */
	private boolean isRefresh = false;
	
	private static final int LOAD_DATA_COMPLETED = 20000;
	private static final int SHOW_TOAST = 20001;
	
	private AtMeAdapter adapter;
	private ProgressBar footerProogressBar;
	private TextView footerText;
	private View footerView;
	private PullToRefreshListView atmeListView;
	/**
	 * Static so the host can install it before this activity exists; it is shared by every
	 * instance and cleared in onDestroy.
	 */
	private static Handler notifyHandler = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info_at_me);
		initComponent();
		loadMore(currentPage,false);
		//umeng反馈
		MobclickAgent.onError(this);
	}

	private void initComponent() {
		atmeListView = (PullToRefreshListView)getListView();
		atmeListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				currentPage = 1;
				// isClear true makes the handler drop the old rows before adding page 1, so a pull
				// replaces the list instead of appending duplicates.
				loadMore(currentPage,true);
			}
		});
		
		atMeList = new ArrayList<AtMeItem>();
		adapter = new AtMeAdapter(this,atMeList);
		
		// The footer views must exist before loadMore runs in onCreate, because loadMore writes to
		// footerText and footerProogressBar straight away.
		generateFooterView();
		atmeListView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	/**
	 * The parameter shadows the field, so the request uses the page value at call time; the field
	 * itself moves on only in the handler.
	 */
	private void loadMore(final int currentPage,final boolean isClear){
		isRefresh = true;
		footerText.setText(R.string.waiting_text);
    	footerProogressBar.setVisibility(View.VISIBLE);
    	ThreadPoolUtil.execute(new Runnable() {
			
			@Override
			public void run() {
				// Stays 0 on success, so the finally block only sends a toast and resets the
				// footer when one of the three catches set a string id.
				int errMsg = 0;
				try{
					AtMeList atmeList = ObdatoFactory.createBlogCenter().getAtMeList(UserInfoManager.getName(), currentPage, 20);
					Message msg = handler.obtainMessage(LOAD_DATA_COMPLETED,atmeList);
					// arg2 carries the clear flag to the UI thread: 1 means replace, 0 means
					// append.
					msg.arg2 = isClear ? 1 : 0;
					handler.sendMessage(msg);
				} catch (ParseException e) {
					errMsg = R.string.request_parse_error;
					e.printStackTrace();
				} catch (IOException e) {
					errMsg = R.string.request_timeout_error;
					e.printStackTrace();
				} catch (HttpResponseException e) {
					errMsg = R.string.request_server_error;
					e.printStackTrace();
				} finally{
					if(errMsg > 0){
			    		Message msg = Message.obtain();
			    		msg.arg1 = errMsg;
			    		msg.what = SHOW_TOAST;
			    		handler.sendMessage(msg);
			    		// An error never reaches LOAD_DATA_COMPLETED, so this posted task does the
			    		// same UI reset instead: footer back to 'more' and clickable, host
			    		// notified, pull header closed.
			    		handler.post(new Runnable() {
							
							@Override
							public void run() {
								isRefresh = false;
								footerText.setText(R.string.more);
								footerProogressBar.setVisibility(View.GONE);
								footerView.setClickable(true);
								if(notifyHandler != null){
									notifyHandler.sendEmptyMessage(CommentAtMeActivity.NOTIFY_FINISH_LOAD);
								}
								atmeListView.onRefreshComplete();
							}
						});
			    	}
				}
			}
		});
	}

	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			case LOAD_DATA_COMPLETED:{
				AtMeList atmeList = (AtMeList)msg.obj;
				boolean isClear = msg.arg2 == 1;
				isRefresh = false;
				
				footerText.setText(R.string.more);
		    	footerProogressBar.setVisibility(View.GONE);
				// A null list or a null item list skips paging and saving, but the host is still
				// notified and the refresh still ends below.
				if(atmeList != null && atmeList.getFmeInfos() != null){
					int totalPage = 0;
					// This is ceiling division by the page size of 20. A total of 45 gives num 5,
					// page 2 and totalPage 3. A total of 40 gives 2. A total of 0 or less leaves
					// totalPage at 0.
					int num = atmeList.getFmeTotal() % 20;
					int page = atmeList.getFmeTotal() / 20;
					if(atmeList.getFmeTotal() > 0){
						totalPage = (num == 0 ? page : page + 1);
					}
					if(isClear){
						atMeList.clear();
					}
					atMeList.addAll(atmeList.getFmeInfos());
					adapter.notifyDataSetChanged();
					// The post-increment compares the page just loaded and then advances the
					// field. With totalPage 3, loading page 3 makes 3 >= 3 true and disables the
					// footer. With totalPage 0 the test is always true.
					if(currentPage++ >= totalPage){
						footerText.setText(R.string.load_all_completed);
						footerView.setClickable(false);
					}else{
						footerText.setText(R.string.more);
						footerView.setClickable(true);
					}
					//保存最后一条被@的最新时间：
					SharedPreferences sp = getSharedPreferences("obdato_mblog_userinfo", MODE_PRIVATE);
					// Written after every successful load, using the time the adapter reports for
					// its current rows.
					sp.edit().putLong("lastMentionTime", adapter.getLastAtMeTime()).commit();
				}
				if(notifyHandler != null){
					notifyHandler.sendEmptyMessage(CommentAtMeActivity.NOTIFY_FINISH_LOAD);
				}
				atmeListView.onRefreshComplete();
				break;
			}
			case SHOW_TOAST:{
				// A positive arg1 is a string resource id; otherwise the toast text comes from
				// msg.obj.
				if(msg.arg1 > 0){
					Toast.makeText(AtMeListActivity.this,msg.arg1, Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(AtMeListActivity.this,Util.getString(msg.obj), Toast.LENGTH_SHORT).show();
				}
				break;
			}
			}
		}
		
	};
	
	private void generateFooterView() {
        LayoutInflater flaterInflater = (LayoutInflater)this.getSystemService(LAYOUT_INFLATER_SERVICE);
        View footerLayout = flaterInflater.inflate(R.layout.list_more_footer, null);
		footerView = footerLayout.findViewById(R.id.more_layout);
        footerProogressBar = (ProgressBar)footerLayout.findViewById(R.id.footer_progress);
        footerText = (TextView)footerLayout.findViewById(R.id.footer_txt);
		footerView.setOnClickListener(this);
        atmeListView.addFooterView(footerView);
     }
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		HeaderViewListAdapter headerAdapter = (HeaderViewListAdapter)l.getAdapter();
		// The last adapter row is the footer, so taps on it are excluded here and handled by
		// onClick.
		if(position < (headerAdapter.getCount() - 1)){
			// Subtracting one maps a list row to an atMeList index, treating row 0 as a header
			// ahead of the data.
			AtMeItem atmeItem = atMeList.get(position -1);
			if(atmeItem != null){
				Intent intent = new Intent(this,RadioBlogDetailActivity.class);
				intent.putExtra("blogId", atmeItem.getBsId());
				intent.putExtra("obdato", atmeItem.getMimier());
				startActivity(intent);
			}
		}
    }

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.more_layout:{
	    	if(!isRefresh){
	    		loadMore(currentPage,false);
	    	}
			break;
		}
		}
		
	}
	
	public static void setHandler(Handler handler){
		notifyHandler = handler;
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
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing the static reference stops later loads from posting to the handler of a host
		// that may be gone.
		notifyHandler = null;
	}
	
}
