/*
 * Shows the user's subscribed topics as a paged list of 20 per page, with pull-to-refresh and a
 * "more" footer that loads the next page. loadData flags a load as running and fetches on
 * ThreadPoolUtil. handler, running on the UI thread, receives the page or an error message and
 * updates topics, adapter and the footer. currentPage and isRefresh are shared by the refresh
 * listener, the footer click and handler, and onCreate must call initComponent before loadData
 * because loadData writes to the footer views.
 */
package com.obdato.mblog.info;

import android.app.ListActivity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obdato.mblog.R;
import com.obdato.mblog.UserInfoManager;
import com.obdato.mblog.exception.HttpResponseException;
import com.obdato.mblog.factory.ObdatoFactory;
import com.obdato.mblog.info.adpter.TopicAdapter;
import com.obdato.mblog.info.entity.TopicItem;
import com.obdato.mblog.info.entity.TopicList;
import com.obdato.mblog.utils.ThreadPoolUtil;
import com.obdato.mblog.utils.Util;
import com.obdato.mblog.widget.PullToRefreshListView;
import com.mobclick.android.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.ParseException;

public class TopicListActivity extends ListActivity implements View.OnClickListener{

	
	/**
	 * Cast from getListView; the info_topic layout must declare a PullToRefreshListView.
	 */
	private PullToRefreshListView topicListView;
	
	/**
	 * Replaced with an empty list in initComponent and shared with adapter; only handler changes
	 * it afterwards.
	 */
	private List<TopicItem> topics=null;
	
	/**
	 * Page to request next, starting at 1; advanced by handler after each page and reset by a pull
	 * refresh.
	 */
	private int currentPage=1;
	
	/**
	 * Blocks footer taps from starting another load until the current one reports back.
	 */
	private boolean isRefresh=false;
	
	private View footerView;
	private TextView footerText;
	private ProgressBar footerProogressBar;
	
	private TopicAdapter adapter;
	
	private static final int LOAD_DATA_COMPLETED=25000;
	private static final int SHOW_TOAST=25001;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.info_topic);
		initComponent();
		loadData(currentPage,false);
		MobclickAgent.onError(this);
	}
	
	
	
	private void initComponent(){
		topicListView = (PullToRefreshListView) getListView();
		topicListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				// A pull goes back to page 1 and asks handler to clear the old topics first.
				currentPage=1;
				loadData(currentPage, true);
			}
		});
		// The footer must be in place before setAdapter on older ListView versions.
		generateFooterView();
		topics=new ArrayList<TopicItem>();
		adapter=new TopicAdapter(topics, this);
		topicListView.setAdapter(adapter);
	}
	
	/**
	 * isClear is sent to handler in arg2 as 1 or 0 to choose between replacing and appending.
	 */
	private void loadData(final int page,final boolean isClear){
		isRefresh=true;
		footerText.setText(R.string.waiting_text);
		footerProogressBar.setVisibility(View.VISIBLE);
		ThreadPoolUtil.execute(new Runnable() {
			
			@Override
			public void run() {
				int errMsg=0;
				try {
					// Blocking request on a pool thread for UserInfoManager.getMimier(), passing
					// 20 and the page number.
					TopicList list = ObdatoFactory.createTopicCenter().getSubscribeTopic(UserInfoManager.getMimier(), 20, page);
					Message msg = handler.obtainMessage(LOAD_DATA_COMPLETED, list);
					msg.arg2=isClear?1:0;
					handler.sendMessage(msg);
				} catch (ParseException e) {
					e.printStackTrace();
					errMsg=R.string.request_parse_error;
				} catch (IOException e) {
					e.printStackTrace();
					errMsg=R.string.request_timeout_error;
				} catch (HttpResponseException e) {
					errMsg=R.string.request_server_error;
					e.printStackTrace();
				}finally{
					// Only reached with a nonzero errMsg after a caught exception; resource ids
					// are positive.
					if(errMsg >0){
						Message msg=Message.obtain();
						msg.arg1=errMsg;
						msg.what=SHOW_TOAST;
						handler.sendMessage(msg);
						// Because handler's success branch never runs here, this posted task
						// restores the footer, ends the refresh and clears isRefresh on the UI
						// thread.
						handler.post(new Runnable() {
							
							@Override
							public void run() {
								footerText.setText(R.string.more);
								footerProogressBar.setVisibility(View.GONE);
								footerView.setClickable(true);
								topicListView.onRefreshComplete();
								isRefresh=false;
							}
						});
					}
				}
			}
		});
	}
	
	/**
	 * Built with the activity, so its messages run on the UI thread.
	 */
	private Handler handler=new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			case LOAD_DATA_COMPLETED:
				TopicList result=(TopicList) msg.obj;
				boolean isClear=msg.arg2==1;
				footerText.setText(R.string.more);
				footerProogressBar.setVisibility(View.GONE);
				// On a null result or null topic list nothing is added and currentPage stays, but
				// the refresh is still ended below.
				if(result!=null && result.getTopics()!=null){
					// Page count rounds up: 40 items gives remainder 0, so 2 pages, while 41 gives
					// quotient 2 and remainder 1, so 3 pages; a total of 0 or less gives 0.
					int remainder=result.getTotal()%20;
					int quotient=result.getTotal()/20;
					int total=0;
					if(result.getTotal()>0){
						total = remainder==0?quotient:quotient+1;
					}
					if(isClear){
						topics.clear();
					} 
					topics.addAll(result.getTopics());
					adapter.notifyDataSetChanged();
					// Uses the page just loaded, then increments it. With 2 pages, loading page 2
					// makes 2>=2 true, so the footer shows all loaded and is no longer clickable;
					// with a page count of 0, page 1 already counts as the end.
					if(currentPage++>=total){
						footerText.setText(R.string.load_all_completed);
						footerView.setClickable(false);
					}else{
						footerText.setText(R.string.more);
						footerView.setClickable(true);
					}
				}
				topicListView.onRefreshComplete();
				isRefresh=false;
				break;
			case SHOW_TOAST:
				// A positive arg1 is a string resource id from the error path; otherwise the text
				// is taken from obj through Util.getString.
				if(msg.arg1>0){
					Toast.makeText(TopicListActivity.this, msg.arg1, Toast.LENGTH_SHORT).show();
					break;
				}else{
					Toast.makeText(TopicListActivity.this, Util.getString(msg.obj), Toast.LENGTH_SHORT).show();
					break;
				}
			default:break;
			}
		}
	};
	
	private void generateFooterView(){
		LayoutInflater inflater=(LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent; only its more_layout child becomes the list footer.
		View view=inflater.inflate(R.layout.list_more_footer, null);
		footerView=view.findViewById(R.id.more_layout);
		footerProogressBar=(ProgressBar) view.findViewById(R.id.footer_progress);
		footerText=(TextView) view.findViewById(R.id.footer_txt);
		footerView.setOnClickListener(this);
		topicListView.addFooterView(footerView);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.more_layout:
			// Does nothing while a load is still running.
			if(!isRefresh){
				loadData(currentPage, false);
			}
			break;
		default:
			break;
		}
		
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		HeaderViewListAdapter adapter = (HeaderViewListAdapter) l.getAdapter();
		// The footer makes the adapter a HeaderViewListAdapter whose last position is the footer;
		// a tap there returns at once, and other rows get no further action.
		if(position>=adapter.getCount()-1){
			return;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the MobclickAgent.onPause call in onPause.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
}
