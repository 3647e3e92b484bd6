/*
 * Shows the user's subscribed sites as a paged list of 20 items per page, with pull-to-refresh at
 * the top and a tappable "more" footer at the bottom. loadData marks a load as running and runs
 * the request on ThreadPoolUtil. Results and errors come back as messages to handler, which
 * updates the shared siteList and adapter on the UI thread. currentPage and isRefresh are shared
 * by the refresh listener, the footer click and handler. initComponent must run before loadData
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
import com.obdato.mblog.info.adpter.SiteAdapter;
import com.obdato.mblog.info.entity.SiteItem;
import com.obdato.mblog.info.entity.SiteList;
import com.obdato.mblog.utils.ThreadPoolUtil;
import com.obdato.mblog.utils.Util;
import com.obdato.mblog.widget.PullToRefreshListView;
import com.mobclick.android.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.ParseException;

public class SiteListActivity extends ListActivity implements View.OnClickListener{

	
	/**
	 * The list from the layout, cast to PullToRefreshListView; the layout must declare that type
	 * or the cast throws ClassCastException.
	 */
	private PullToRefreshListView siteListView;
	/**
	 * The more_layout child of the inflated footer; tapping it loads the next page, and it stops
	 * taking clicks once the last page is in.
	 */
	private View footerView;
	
	private TextView footerText;
	private ProgressBar footerProogressBar;
	
	/**
	 * Backing list shared with adapter; only handler changes it, and each change is followed by
	 * notifyDataSetChanged.
	 */
	private List<SiteItem> siteList;
	private SiteAdapter adapter;
	

	/**
	 * Next page to request, starting at 1; handler advances it after each successful page and the
	 * refresh listener resets it to 1.
	 */
	private int currentPage=1;
	
	/**
	 * True from loadData until handler or the error path finishes, so a footer tap cannot start a
	 * second load at the same time.
	 */
	private boolean isRefresh=false;
	
	private static final int LOAD_DATA_COMPLETED=22000;
	
	private static final int SHOW_TOAST=22001;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.info_site);
		initComponent();
		loadData(currentPage,false);
		MobclickAgent.onError(this);
	}
	
	private void initComponent(){
		siteListView = (PullToRefreshListView) this.getListView();
		siteListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// A pull restarts at page 1 and passes isClear so handler replaces the list
				// instead of appending.
				currentPage=1;
				loadData(currentPage, true);
			}
		});
		// The footer is added before setAdapter, the order older ListView versions require.
		generateFooterView();
		siteList=new ArrayList<SiteItem>();
		adapter=new SiteAdapter(this, siteList);
		siteListView.setAdapter(adapter);
		
	}
	
	/**
	 * The page fetched comes from the parameter, not the field; isClear travels to handler in arg2
	 * as 1 or 0.
	 */
	private void loadData(final int currentPage,final boolean isClear){
		isRefresh=true;
		footerText.setText(R.string.waiting_text);
		footerProogressBar.setVisibility(View.VISIBLE);
		ThreadPoolUtil.execute(new Runnable() {
			
			@Override
			public void run() {
				int errMsg=0;
				try {
					// Blocking network call on a pool thread, asking for 20 items of the given
					// page for UserInfoManager.getMimier().
					SiteList siteList = ObdatoFactory.createSiteCenter().getSubscribeSite(UserInfoManager.getMimier(), currentPage, 20);
					Message msg=handler.obtainMessage(LOAD_DATA_COMPLETED, siteList);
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
					// errMsg stays 0 on success and resource ids are positive, so this runs only
					// after one of the caught exceptions.
					if(errMsg>0){
						Message msg=Message.obtain();
						msg.arg1=errMsg;
						msg.what=SHOW_TOAST;
						handler.sendMessage(msg);
						// The success path in handler never runs here, so this posted task resets
						// the footer, ends the pull refresh and clears isRefresh on the UI thread.
						handler.post(new Runnable() {
							
							@Override
							public void run() {
								footerText.setText(R.string.more);
								footerProogressBar.setVisibility(View.GONE);
								footerView.setClickable(true);
								siteListView.onRefreshComplete();
								isRefresh=false;
							}
						});
					}
				}
			}
		});
	}
	
	/**
	 * Created with the activity, so it handles messages on the UI thread, where the views may be
	 * touched.
	 */
	private Handler handler=new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			case LOAD_DATA_COMPLETED:
				SiteList result=(SiteList)msg.obj;
				boolean isClear=msg.arg2==1;
				footerText.setText(R.string.more);
				footerProogressBar.setVisibility(View.GONE);
				// A null result or null address list leaves the list and currentPage unchanged,
				// but the refresh still ends below.
				if(result!=null && result.getAddresses()!=null){
					// Page count is the total divided by 20, rounded up: a total of 45 gives
					// quotient 2 and remainder 5, so 3 pages. A total of 0 or less gives 0 pages.
					int remainder=result.getTotal()%20;
					int quotient=result.getTotal()/20;
					int total=0;
					if(result.getTotal()>0){
						total = remainder==0?quotient:quotient+1;
					}
					if(isClear){
						siteList.clear();
					} 
					siteList.addAll(result.getAddresses());
					adapter.notifyDataSetChanged();
					// Compares the page just loaded with the page count, then advances. With 3
					// pages, loading page 3 gives 3>=3, so the footer says all is loaded and stops
					// taking clicks, and currentPage becomes 4.
					if(currentPage++>=total){
						footerText.setText(R.string.load_all_completed);
						footerView.setClickable(false);
					}else{
						footerText.setText(R.string.more);
						footerView.setClickable(true);
					}
				}
				siteListView.onRefreshComplete();
				isRefresh=false;
				break;
			case SHOW_TOAST:
				// arg1 carries a string resource id from the error path; with no id, the text
				// comes from obj through Util.getString.
				if(msg.arg1>0){
					Toast.makeText(SiteListActivity.this, msg.arg1, Toast.LENGTH_SHORT).show();
					break;
				}else{
					Toast.makeText(SiteListActivity.this, Util.getString(msg.obj), Toast.LENGTH_SHORT).show();
					break;
				}
			default:
				break;
			}
		}
	};
	
	private void generateFooterView(){
		LayoutInflater inflater=(LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent; only the more_layout child is added to the list.
		View view=inflater.inflate(R.layout.list_more_footer, null);
		footerView=view.findViewById(R.id.more_layout);
		footerProogressBar=(ProgressBar) view.findViewById(R.id.footer_progress);
		footerText=(TextView) view.findViewById(R.id.footer_txt);
		footerView.setOnClickListener(this);
		siteListView.addFooterView(footerView);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.more_layout:
			// Taps are ignored while a load is running.
			if(!isRefresh){
				loadData(currentPage, false);
			}
			break;
		default:break;
		}
		
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		HeaderViewListAdapter adapter = (HeaderViewListAdapter) l.getAdapter();
		// Because a footer was added, the list's adapter is a HeaderViewListAdapter whose last
		// position is the footer; taps there return early, and no other row action follows.
		if(position>=adapter.getCount()-1){
			return;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// onResume and onPause report to MobclickAgent in matching pairs.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
