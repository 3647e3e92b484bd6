/*
 * Shows a paged list of users, either one of three friend lists picked by a type code or a nearby
 * list fed by coordinates. onCreate reads the intent extras to choose the source and starts the
 * first load. requestData and search run network calls on a pool thread and hand results to the
 * handler as messages. The handler, on the main thread, advances currentPage, shows or hides the
 * footer, merges and sorts userList, and refreshes the adapter. The shared isRefresh flag and the
 * mode field decide what a footer click loads, and whether it loads anything at all.
 */
package com.obdato.mblog.info;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obdato.mblog.R;
import com.obdato.mblog.UserInfoManager;
import com.obdato.mblog.exception.HttpResponseException;
import com.obdato.mblog.factory.ObdatoFactory;
import com.obdato.mblog.info.adpter.UserAdapter;
import com.obdato.mblog.info.adpter.UserDistanceCompare;
import com.obdato.mblog.info.entity.NearbyUserList;
import com.obdato.mblog.info.entity.UserItem;
import com.obdato.mblog.info.entity.UserList;
import com.obdato.mblog.radio.RadioUserMainActivity;
import com.obdato.mblog.utils.ThreadPoolUtil;
import com.obdato.mblog.utils.Util;
import com.mobclick.android.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.ParseException;

/**
 * 用户列表页面（收听者/亲密好友/联系人/附近的人）
 */
public class UserListActivity extends Activity implements View.OnClickListener {
	/**
	 * 此页面的使用方式要传入Key
	 */
	public static final String KEY_FROM = "from";
	/**
	 * Keys of the intent extras read in onCreate; the latitude and longitude keys are read only
	 * when from is FROM_LOCATION.
	 */
	public static final String KEY_LATITUDE = "latitude";
	public static final String KEY_LONGITUDE = "longitude";
	public static final String KEY_SHOW_SEARCH = "show_search";
	
	/**
	 * Values for the KEY_FROM extra; when the extra is missing, onCreate uses FROM_FRIEND_LIST.
	 */
	public static final int FROM_LOCATION = 1;
	public static final int FROM_FRIEND_LIST = 2;
	
	/**
	 * Checked in onActivityResult to reload the list when that request code comes back.
	 */
	public static final int REQUEST_CODE_USER_DETAIL = 100001;
	
	/**
	 * Message codes the worker threads send to handler.
	 */
	private static final int LOAD_DATA_COMPLETED = 100002;
	private static final int SHOW_TOAST = 100003;
	private static final int LOAD_NEARBY_DATA_COMPLETED = 100004;
	
	/** 朋友列表的类型 */
	private int type = 0;
	
	/**
	 * 用户ID
	 */
	private long mimier;
	
	/**
	 * Page number the next footer click asks for. It starts at 1, and handler raises it only when
	 * more pages remain, so after a load it points at the next page to fetch.
	 */
	private int currentPage = 1;
	
	/**
	 * Coordinates from the intent, 0.0 when the extras are absent.
	 */
	private double longitude = 0.0;
	private double latitude = 0.0;
	
	private EditText searchEdt;
	private Button searchBtn;
	private View searchLayout;
	private ListView userListView;
	private TextView footerText;
	private ProgressBar footerProogressBar;
	private UserAdapter adapter;
	/**
	 * The same list instance is handed to UserAdapter, so in-place changes followed by
	 * notifyDataSetChanged update the view. Replacing the list would detach it from the adapter.
	 */
	private List<UserItem> userList;
	private LinearLayout mWaitingLayout;
	private ProgressBar progressBar;
	private ProgressBar mWaitingProgress;
	private TextView mWaitingText;
	private View footerView;
	private String searchText;
	
	/**
	 * Source of the list, one of the FROM_ constants. It selects the branch in onCreate,
	 * requestData and search.
	 */
	private int from = 0;
	
	/**
	 * mode decides whether a footer click pages through search results or through the normal list.
	 */
	private static final int MODE_SEARCH = 100;
	private static final int MODE_NORMAL = 101;
	private int mode = MODE_NORMAL;
	/** 是否正在刷新：不允许老频繁刷新 */
	private boolean isRefresh = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initComponent must run before the switch, because the location branch uses adapter and
		// footerView.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info_user_list);

		initComponent();

		Intent intent = getIntent();
		from = intent.getIntExtra(KEY_FROM, FROM_FRIEND_LIST);
		switch (from) {
		// 从好友列表进
		case FROM_FRIEND_LIST:
			type = intent.getIntExtra("friend_type", 0);
			boolean isShowSearch = intent.getBooleanExtra(KEY_SHOW_SEARCH, true);
			// Without an "obdato" extra, the list belongs to the id from
			// UserInfoManager.getMimier().
			mimier = intent.getLongExtra("obdato", UserInfoManager.getMimier());
			// The search box appears only for a non-zero friend type, and only when show_search is
			// not false (it defaults to true).
			if (type != 0 && isShowSearch) {
				initSearchBox();
			}
			break;
		case FROM_LOCATION:
			// 从【附近的人】进
			longitude = intent.getDoubleExtra(KEY_LONGITUDE, 0.0);
			latitude = intent.getDoubleExtra(KEY_LATITUDE, 0.0);
			adapter.setShowDistance(true);
			footerView.setVisibility(View.GONE);
			break;
		}
		
		// The first load clears the list (isClear true), then fetches page 1.
		currentPage = 1;
		requestData(currentPage, true);
		MobclickAgent.onError(this);
	}
	
	/**
	 * Created during activity construction, so it binds to the main looper and handleMessage can
	 * touch views. Worker threads reach the UI only through this handler.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			case LOAD_DATA_COMPLETED:
			{
				UserList data = (UserList)msg.obj;
				// arg2 carries the isClear flag as 1 or 0, since Message has only int fields for
				// such values.
				boolean isClear = msg.arg2 == 1;
				
				footerText.setText(R.string.more);
				footerProogressBar.setVisibility(View.GONE);
				
				// If the source type matched no request, data is null. Paging and the list then
				// stay unchanged, but the waiting state below is still cleared.
				if(data != null && data.getFriendInfos() != null){
					// 总页数
					int pages = (data.getFriendTotal() + 19) / 20;
					// With 3 pages, after loading page 1 currentPage becomes 2 and the footer
					// stays visible. After page 3, 3 is not greater than 3, so the footer hides.
					if (pages > currentPage) { 
						currentPage++;
						footerView.setVisibility(View.VISIBLE);
						footerText.setText(R.string.more);
						userListView.setFooterDividersEnabled(true);
					} else {
						footerText.setText("");
						footerView.setVisibility(View.GONE);
						userListView.setFooterDividersEnabled(false);
					}
					
					// arg2 == 1 means a fresh load or a first search page, so old items are dropped;
					// otherwise the page is appended. The whole list is then re-sorted, so
					// appended users do not stay at the end.
					if(isClear){
						userList.clear();
					}
					userList.addAll(data.getFriendInfos());
					Collections.sort(userList, new UserDistanceCompare());
					adapter.notifyDataSetChanged();
				}
				
				// Clearing the flag lets the footer accept the next click.
				isRefresh = false;
				if(mWaitingLayout.getVisibility() == View.VISIBLE){
					mWaitingProgress.setVisibility(View.GONE);
					mWaitingLayout.setVisibility(View.GONE);
				}
				if(userList != null && userList.size() > 0){
					if(mWaitingLayout.getVisibility() == View.VISIBLE){
						mWaitingProgress.setVisibility(View.GONE);
						mWaitingLayout.setVisibility(View.GONE);
					}
				}else{
					mWaitingText.setText(getString(R.string.lbs_no_user));
					mWaitingProgress.setVisibility(View.GONE);
				}
			}
				break;
			// Puts error text into the waiting area instead of a toast. A positive arg1 is a
			// string resource id; otherwise obj is turned into text with Util.getString.
			case SHOW_TOAST:
				if(msg.arg1>0){
					mWaitingText.setText(getString(msg.arg1));
					mWaitingProgress.setVisibility(View.GONE);
				}
				else{
					mWaitingText.setText(Util.getString(msg.obj));
					mWaitingProgress.setVisibility(View.GONE);
				}
				break;
			// Same paging and merge steps as LOAD_DATA_COMPLETED, but it reads getTotal and
			// getUsers from a NearbyUserList.
			case LOAD_NEARBY_DATA_COMPLETED:
			{
				NearbyUserList data = (NearbyUserList)msg.obj;
				footerText.setText(R.string.more);
				footerProogressBar.setVisibility(View.GONE);
				boolean isClear = msg.arg2 == 1;
				
				if(data != null && data.getUsers() != null){
					int pages = (data.getTotal() + 19) / 20;
					if (pages > currentPage) { 
						currentPage++;
						footerView.setVisibility(View.VISIBLE);
						footerText.setText(R.string.more);
						userListView.setFooterDividersEnabled(true);
					} else {
						footerText.setText("");
						footerView.setVisibility(View.GONE);
						userListView.setFooterDividersEnabled(false);
					}
					
					if(isClear){
						userList.clear();
					}
					userList.addAll(data.getUsers());
					Collections.sort(userList, new UserDistanceCompare());
					adapter.notifyDataSetChanged();
				}
				
				isRefresh = false;
				if(mWaitingLayout.getVisibility() == View.VISIBLE){
					mWaitingProgress.setVisibility(View.GONE);
					mWaitingLayout.setVisibility(View.GONE);
				}
				if(userList != null && userList.size() > 0){
					if(mWaitingLayout.getVisibility() == View.VISIBLE){
						mWaitingProgress.setVisibility(View.GONE);
						mWaitingLayout.setVisibility(View.GONE);
					}
				}else{
					mWaitingText.setText(getString(R.string.lbs_no_user));
					mWaitingProgress.setVisibility(View.GONE);
				}
			}
				break;
			default: break;
			}
		}
	};
	
	/**
	 * 初始化组件
	 */
	private void initComponent(){
		// The waiting layout starts visible with its progress bar and is hidden by the first
		// completed load.
		mWaitingProgress = (ProgressBar) findViewById(R.id.waiting_progress);
		mWaitingText = (TextView) findViewById(R.id.waiting_text);
		mWaitingLayout = (LinearLayout) findViewById(R.id.waiting_layout);
		mWaitingText.setText(R.string.waiting_text);
		mWaitingText.setVisibility(View.VISIBLE);
		mWaitingProgress.setVisibility(View.VISIBLE);
		mWaitingLayout.setVisibility(View.VISIBLE);
		searchEdt = (EditText) findViewById(R.id.searchEdt);
		searchBtn = (Button) findViewById(R.id.searchBtn);
		searchBtn.setOnClickListener(this);

		userListView = (ListView) findViewById(R.id.user_list_view);
		// generateFooterView adds the footer before setAdapter runs, which older ListView versions
		// require.
		generateFooterView();
		userList = new ArrayList<UserItem>();
		adapter = new UserAdapter(this, userList);
		userListView.setAdapter(adapter);
		searchLayout = (View) findViewById(R.id.search_layout);
		progressBar = (ProgressBar) findViewById(R.id.loading);
		
		userListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The footer row's position equals userList.size(), so this check ignores item
				// clicks that land on it.
				if(position<userList.size()){
					UserItem userItem = adapter.getUserItem(position);
					long mimier = userItem.getMimier();
					String name = userItem.getName();
					// Opens the user page with the user's id and name as extras.
					Intent intent = new Intent(UserListActivity.this, RadioUserMainActivity.class);
					intent.putExtra("user_info_obdato", mimier);
					intent.putExtra("user_info_name", name);
					startActivity(intent);
				}
			}
			
		});
	}
	
	/**
	 * 获取列表数据
	 * 
	 * @param page 页码
	 */
	private void requestData(final int page, final boolean isClear){
		// Set on the main thread before work starts, so a second footer click is ignored until the
		// handler or the error path resets it.
		isRefresh = true;
		footerText.setText(R.string.waiting_text);
		footerProogressBar.setVisibility(View.VISIBLE);
		ThreadPoolUtil.execute(new Runnable(){
			@Override
			public void run() {
				int errMsg = 0;
				try{	
					UserList userList = null;
					switch(from){
					case FROM_FRIEND_LIST:
						// Type codes 3001, 3002 and 3003 select the listener, close-friend and
						// contact calls, each asking for 20 users, which matches the divisor in
						// handler. Any other type leaves userList null; the message is still sent,
						// and handler skips the merge.
						switch(type){
						case 3001:
							userList = ObdatoFactory.createUserInfoCenter().getListenerList(page, 20, mimier);
							break;
						case 3002:
							userList = ObdatoFactory.createUserInfoCenter().getCloseFriendList(page, 20, mimier);
							break;
						case 3003:
							userList = ObdatoFactory.createUserInfoCenter().getContactList(page, 20, mimier);
							break;
						}
						Message msg = handler.obtainMessage(LOAD_DATA_COMPLETED, userList);
						msg.arg2 = isClear ? 1 : 0;
						handler.sendMessage(msg);
						break;
					case FROM_LOCATION:
						break;
					}
				}
				catch (ParseException e) {
					e.printStackTrace();
					errMsg = R.string.request_parse_error;
				} 
				catch (IOException e) {
					e.printStackTrace();
					errMsg = R.string.request_timeout_error;
				} 
				catch (HttpResponseException e) {
					errMsg = R.string.request_server_error;
					e.printStackTrace();
				}
				finally{
					// The error text goes out first, then a posted runnable resets isRefresh and
					// the footer. Both go through handler because this code runs off the main
					// thread.
					if (errMsg > 0) {
						Message msg = Message.obtain();
						msg.arg1 = errMsg;
						msg.what = SHOW_TOAST;
						handler.sendMessage(msg);
						handler.post(new Runnable(){
							@Override
							public void run() {
								isRefresh = false;
								if (from == FROM_FRIEND_LIST) {
									footerText.setText(R.string.more);
									footerProogressBar.setVisibility(View.GONE);
								}
							}
						});
					}
				}
			}
		});
	}

	/**
	 * 搜索
	 * @param page 页码
	 */
	private void search(final int page){
		// Works like requestData, but it reads the searchText field when the worker runs and
		// decides clearing from the page number.
		isRefresh = true;
		if(from == FROM_FRIEND_LIST){
			footerText.setText(R.string.waiting_text);
			footerProogressBar.setVisibility(View.VISIBLE);
		}
		
		ThreadPoolUtil.execute(new Runnable(){
			
			@Override
			public void run() {
				int errMsg = 0;
				try{
					UserList userList = null;
					switch(from){
					case FROM_FRIEND_LIST:
						switch(type){
						case 3001:
							userList = ObdatoFactory.createUserInfoCenter().searchListener(searchText, mimier, page, 20);
							break;
						case 3002:
							userList = ObdatoFactory.createUserInfoCenter().searchCloseFriend(searchText, mimier, page, 20);
							break;
						case 3003:
							userList = ObdatoFactory.createUserInfoCenter().searchContact(searchText, mimier, page, 20);
							break;
						}
						Message msg = handler.obtainMessage(LOAD_DATA_COMPLETED, userList);
						// The first search page replaces what the list held; later pages append.
						msg.arg2 = page == 1 ? 1 : 0;
						handler.sendMessage(msg);
						break;
					case FROM_LOCATION:
						break;
					}
				}
				catch (ParseException e) {
					e.printStackTrace();
					errMsg = R.string.request_parse_error;
				} 
				catch (IOException e) {
					e.printStackTrace();
					errMsg = R.string.request_timeout_error;
				} 
				catch (HttpResponseException e) {
					errMsg = R.string.request_server_error;
					e.printStackTrace();
				}
				finally{
					if(errMsg>0){
						Message msg = Message.obtain();
						msg.arg1 = errMsg;
						msg.what = SHOW_TOAST;
						handler.sendMessage(msg);
						handler.post(new Runnable(){
							@Override
							public void run() {
								isRefresh = false;
								if(from == FROM_FRIEND_LIST){
									footerText.setText(R.string.more);
								}
							}
						});
					}
					
					// Runs in finally, so the search spinner hides after success and after caught
					// errors alike.
					handler.post(new Runnable(){
						@Override
						public void run() {
							progressBar.setVisibility(View.GONE);
						}
					});
				}
				
			}
		});
	}

	/**
	 * 生成footer view
	 */
	private void generateFooterView(){
		// Inflates without a parent. footerView is the more_layout child, not the inflated root,
		// so its clicks reach onClick under the more_layout id.
		LayoutInflater inflater = (LayoutInflater)this.getSystemService
				(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.list_more_footer, null);
		footerView = view.findViewById(R.id.more_layout);
		footerProogressBar = (ProgressBar) view.findViewById(R.id.footer_progress);
		footerText = (TextView) view.findViewById(R.id.footer_txt);
		footerView.setOnClickListener(this);
		userListView.addFooterView(footerView);
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		// Paired with MobclickAgent.onPause in onPause.
		MobclickAgent.onResume(this);
	}

	/**
	 * 显示搜索框
	 */
	private void initSearchBox(){
		// Called from onCreate only when the friend type is set and search is allowed.
		searchLayout.setVisibility(View.VISIBLE);
	}
	
	/**
	 * 点击事件
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.searchBtn:
			//搜索
			searchText = searchEdt.getText().toString();
			currentPage = 1;
			if(!TextUtils.isEmpty(searchText)){
				progressBar.setVisibility(View.VISIBLE);
				mode = MODE_SEARCH;
				search(currentPage);
			}else{
				currentPage = 1;
				mode = MODE_NORMAL;
				requestData(currentPage, true);
			}
			break;
		case R.id.more_layout:
			// Skipped while a load is pending, so pages are not requested twice. currentPage
			// already holds the next page number.
			if(!isRefresh){
				// 搜索模式下加载搜索结果的下一页，否则加载普通列表
				if(mode == MODE_SEARCH){
					search(currentPage);
				}else{
					requestData(currentPage, false);
				}
			}
			break;
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode){
		case REQUEST_CODE_USER_DETAIL:
			// Reloads at whatever currentPage holds. Without search text the list is cleared
			// first; with search text, search clears it only when currentPage is 1.
			if(TextUtils.isEmpty(searchText)){
				requestData(currentPage, true);
			}else{
				search(currentPage);
			}
			break;
		}
	}
}
