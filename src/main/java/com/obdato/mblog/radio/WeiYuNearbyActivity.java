/*
 * Shows online users near the device's current position and lets the user open their profiles,
 * browse nearby blogs or join a nearby chat room. Three AsyncTasks drive it. InitLocationTask
 * turns the location into a SiteItem and posts it, then starts GetNearbyUserTask on the main
 * thread, which loads pages of 20 users into the shared adapter. LoadNearByChatRoomTask reads the
 * LocationEntity kept in mLocation. mSiteItem and mLocation are the shared state, so paging, the
 * blog action and the chat room all need a resolved location first. Each task field is replaced
 * only when its previous task is absent or finished, so runs of one kind never overlap.
 */
package com.obdato.mblog.radio;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obdato.mblog.R;
import com.obdato.mblog.UserInfoManager;
import com.obdato.mblog.circle.chat.ChatActivity;
import com.obdato.mblog.circle.chat.entity.NearbyChatRoom;
import com.obdato.mblog.circle.chat.entity.Threads;
import com.obdato.mblog.dao.ThreadsDao;
import com.obdato.mblog.entity.LocationEntity;
import com.obdato.mblog.exception.HttpResponseException;
import com.obdato.mblog.factory.ObdatoFactory;
import com.obdato.mblog.info.entity.NearbyUserList;
import com.obdato.mblog.info.entity.SiteItem;
import com.obdato.mblog.info.entity.SiteList;
import com.obdato.mblog.info.entity.UserItem;
import com.obdato.mblog.radio.adapter.NearbyUserListAdapter;
import com.obdato.mblog.utils.JabberUtil;
import com.obdato.mblog.utils.LogUtil;

import java.io.IOException;
import java.util.List;

import org.apache.http.ParseException;

public class WeiYuNearbyActivity extends Activity implements View.OnClickListener{

	
	ListView mNearbyUserListView;
	NearbyUserListAdapter mNearbyUserAdapter;
	ViewGroup mFooterView;
	private ViewGroup mWaitingLayout;
	GetNearbyUserTask mGetNearbyUserTask;//获取附近用户
	InitLocationTask mInitLocationTask;
	TextView mLocationText;
	/**
	 * Last resolved location, set only on the main thread; its coordinates feed every nearby-user
	 * page request and go to the adapter with each result.
	 */
	private SiteItem mSiteItem;
	private ProgressDialog progressDialog;
	LoadNearByChatRoomTask loadNearByChatRoomTask;
	/**
	 * Raw location from the last InitLocationTask, written on its background thread;
	 * LoadNearByChatRoomTask reads province, city, county and coordinates from it.
	 */
	private LocationEntity mLocation;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nearby_content_layout);
		setupViews();
	}

	private void setupViews()
	{
		mLocationText  = (TextView)findViewById(R.id.current_place);
		mNearbyUserListView = (ListView) findViewById(R.id.nearby_user_list);
		mWaitingLayout = (ViewGroup) findViewById(R.id.waiting_layout);
		// Hidden until the first user load begins; it only reappears while the list has no adapter
		// yet.
		mWaitingLayout.setVisibility(View.GONE);
		mNearbyUserAdapter = new NearbyUserListAdapter(this);
		mNearbyUserListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ListView list = (ListView) parent;
				NearbyUserListAdapter adapter = mNearbyUserAdapter;
				// This position is the footer row: with 20 users and one footer, getCount() is 21
				// and the footer sits at position 20.
				if(position == list.getCount() - list.getFooterViewsCount())
				{
					if(adapter.hasMore())
					{
						// A tap while a page is still loading is ignored, so quick repeated taps
						// can't request the same page twice.
						if(mGetNearbyUserTask == null || mGetNearbyUserTask.getStatus() == AsyncTask.Status.FINISHED)
						{
							double lon = mSiteItem.getLongitude();
							double lat = mSiteItem.getLatitude();
							mGetNearbyUserTask = (GetNearbyUserTask) (new GetNearbyUserTask().execute(lon, lat));
						}
					}
				}
				else
				{
					// Any other position is a user row, so it opens that user's profile with the
					// mimier extra.
					UserItem userItem = (UserItem) adapter.getItem(position);
					
					Intent intent = new Intent(WeiYuNearbyActivity.this, RadioUserMainActivity.class);
					intent.putExtra("user_info_obdato", userItem.getMimier());
					startActivity(intent);
				}
			}
			
		});
		findViewById(R.id.loc_layout).setOnClickListener(this);
		// The dialog is built with the parent activity as its context.
		progressDialog = new ProgressDialog(getParent());
		progressDialog.setMessage(getString(R.string.joining_near_by_chat_room));
		progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				// cancel(true) stops onPostExecute from running, so dismissing the dialog, for
				// example with back, keeps the chat from opening afterwards.
				if(loadNearByChatRoomTask != null && loadNearByChatRoomTask.getStatus() == AsyncTask.Status.RUNNING) {
					loadNearByChatRoomTask.cancel(true);
				}
			}
		});
	}
	private void generateFooterView()
	{
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Child 0 of the footer is the status text and child 1 is the view shown while a page
		// loads; the tasks below rely on this order.
		mFooterView = (ViewGroup) inflater.inflate(R.layout.list_more_footer, null);
		mNearbyUserListView.addFooterView(mFooterView);
	}
	public void getCurrentLocation()
	{
		if(mInitLocationTask == null || mInitLocationTask.getStatus() == AsyncTask.Status.FINISHED)
		{
			// Clears the current user list before relocating, so users from the old position are
			// not mixed with the new ones.
			mNearbyUserAdapter.reset();
			mInitLocationTask = new InitLocationTask();
			mInitLocationTask.execute(new Void[0]);
		}
	}
	SiteItem getSiteInfo()
	{
		SiteItem siteItem = null;
		// A location without an address name is treated as missing and a toast explains why.
		if(mSiteItem != null && !TextUtils.isEmpty(mSiteItem.getAddressName()))
		{
			siteItem = mSiteItem;
		}
		else
		{
			Toast.makeText(this, R.string.lbs_no_address_canot_go, Toast.LENGTH_SHORT).show();
		}
		return siteItem;
	}
	void viewNeabyBlogs(Context context)
	{
		SiteItem siteItem = getSiteInfo();
		if(siteItem != null)
		{
			Intent intent = new Intent(context,WeiYuBlogListActivity.class);
			intent.putExtra("type", 261);
			intent.putExtra("title", siteItem.getAddressName());
			intent.putExtra("id", siteItem.getId());
			intent.putExtra("siteItem", siteItem);
			startActivity(intent);
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		//如果没有手动处理后退键，则返回父类
		if(keyCode == KeyEvent.KEYCODE_BACK && getParent() !=null)
		{
			return getParent().onKeyDown(keyCode, event);
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.loc_layout:
			viewNeabyBlogs(this);
			break;
		default:
			break;
		}
	}
	private class GetNearbyUserTask extends AsyncTask<Double,Void, NearbyUserList>
	{
		@Override
		protected void onPreExecute() {
			if(mFooterView != null)
			{
				// The footer exists only if the first result reported more than 20 users.
				mFooterView.getChildAt(1).setVisibility(View.VISIBLE);
				((TextView)mFooterView.getChildAt(0)).setText(R.string.loading);
			}
			// A null adapter means this is the first load, so the full-screen waiting view is
			// shown instead of the footer.
			if(mNearbyUserListView.getAdapter() == null){
				mWaitingLayout.setVisibility(View.VISIBLE);
				mWaitingLayout.findViewById(R.id.waiting_progress).setVisibility(View.VISIBLE);
				((TextView)(mWaitingLayout.findViewById(R.id.waiting_text))).setText(R.string.get_nearby_online_users);
			}
		}

		@Override
		protected NearbyUserList doInBackground(Double... params) {
			NearbyUserList nearbyUserList = null;
			double lon = params[0].doubleValue();
			double lat = params[1].doubleValue();
			
			NearbyUserListAdapter adapter = mNearbyUserAdapter;
			try {
				// The page number comes from the adapter with a page size of 20; any of the three
				// caught exceptions leaves the result null, which onPostExecute reports as a
				// failure.
				nearbyUserList = ObdatoFactory.createUserInfoCenter().getNearOnlineUser(lon, lat, adapter.page, 20, null);
			} catch (ParseException e) {
				LogUtil.warn(e.getMessage(), e);
			} catch (IOException e) {
				LogUtil.warn(e.getMessage(), e);
			} catch (HttpResponseException e) {
				LogUtil.warn(e.getMessage(), e);
			}
			return nearbyUserList;
		}

		@Override
		protected void onPostExecute(NearbyUserList result) {
			if(result != null){
				// The adapter is attached only on the first successful result, and the footer must
				// be added before that.
				if(mNearbyUserListView.getAdapter() == null)
				{
					// For example, a total of 45 adds the footer, but a total of 20 fits on one
					// page, so there is no load-more row.
					int total = result.getTotal();
					//如果附近在线用户大于20个则出现加载更多
					if(total > 20){
						generateFooterView();
					}
					mNearbyUserListView.setAdapter(mNearbyUserAdapter);
				}
				double lon = mSiteItem.getLongitude();
				double lat = mSiteItem.getLatitude();
				mNearbyUserAdapter.setUserList(result,lon,lat);
				mWaitingLayout.setVisibility(View.GONE);
			}else{
				((TextView)(mWaitingLayout.findViewById(R.id.waiting_text))).setText(R.string.get_nearby_failure);
				mWaitingLayout.findViewById(R.id.waiting_progress).setVisibility(View.GONE);
			}
			// The footer text follows the adapter's hasMore() after the new result, so a full list
			// ends with the completed message.
			if(mFooterView != null)
			{
				mFooterView.getChildAt(1).setVisibility(View.GONE);
				if(mNearbyUserAdapter.hasMore())
				{
					((TextView)mFooterView.getChildAt(0)).setText(R.string.load_more);
				}
				else
				{
					((TextView)mFooterView.getChildAt(0)).setText(R.string.load_all_completed);
				}
				
			}
		}

		
		
	}
	private class InitLocationTask extends AsyncTask<Void,Void, SiteItem>
	{

		@Override
		protected void onPreExecute() {
			mLocationText.setText(R.string.getting_location_info);
		}

		@Override
		protected SiteItem doInBackground(Void... params) {
			SiteItem site = null;
			// A null location ends the task with a null site, which shows the address error.
			LocationEntity location = ObdatoFactory.createLocateCenter().getLocation(false);
			mLocation = location;
			if(location != null)
			{
				site = new SiteItem();
				String address = location.getAddress();
				site.setAddressName(address);
				site.setLatitude(location.getLatitude());
				site.setLongitude(location.getLongitude());
				try {
					// The first mark found for the address supplies the detailed info and id.
					SiteList siteList = ObdatoFactory.createLBSInfoCenter().searchMarkByAddressName(address, 1, true);
					List<SiteItem> list = siteList == null ? null : siteList.getAddresses();
					if(siteList == null || list == null || list.size() <= 0)
					{
						// With no match the site still gets empty strings for both fields instead
						// of leaving them unset.
						site.setDetailedInfo("");
						site.setId("");
					}
					else
					{
						site.setDetailedInfo(list.get(0).getDetailedInfo());
						site.setId(list.get(0).getId());
					}
					// Nearby users are found by the positions they posted, so this one is posted too.
					ObdatoFactory.createLBSInfoCenter().postPosition(UserInfoManager.getMimier(),
							UserInfoManager.getTelephone(), site);
				} catch (ParseException e) {
					// If the lookup or post fails, the site is still returned with its address and
					// coordinates, so the location text and user loading go ahead.
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (HttpResponseException e) {
					e.printStackTrace();
				}
			}
			return site;
		}

		@Override
		protected void onPostExecute(SiteItem result) {
			if(result != null)
			{
				mSiteItem = result;//记录下当前定位
				mLocationText.setText(result.getAddressName());
				//必须要在主线程中执行
				if(mGetNearbyUserTask == null || mGetNearbyUserTask.getStatus() == Status.FINISHED)
				{
					// A new location restarts paging from the first page.
					mNearbyUserAdapter.page = 1;
					double lon = mSiteItem.getLongitude();
					double lat = mSiteItem.getLatitude();
					mGetNearbyUserTask = (GetNearbyUserTask) (new GetNearbyUserTask().execute(lon, lat));
				}
			}
			else
			{
				mLocationText.setText(R.string.lbs_find_address_error);
			}
			super.onPostExecute(result);
		}

		
		
	}
	class LoadNearByChatRoomTask extends AsyncTask<Void, Void, NearbyChatRoom> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.show();
		}
		
		@Override
		protected NearbyChatRoom doInBackground(Void... params) {
			NearbyChatRoom nearbyChatRoom = null;
			try {
				// If mLocation is still null, the NullPointerException is caught below, so the
				// task returns null and the dialog closes without opening a chat.
				nearbyChatRoom = ObdatoFactory.createCircleCenter().getNearByChatRoom(UserInfoManager.getMimier(),
						mLocation.getProvince(),mLocation.getCity(),mLocation.getCounty(),mLocation.getLongitude(),mLocation.getLatitude());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return nearbyChatRoom;
		}
		
		@Override
		protected void onPostExecute(NearbyChatRoom nearbyChatRoom) {
			super.onPostExecute(nearbyChatRoom);
			if(progressDialog.isShowing()){
				progressDialog.dismiss();
			}
			if(nearbyChatRoom != null) {
				// The room id becomes a conference JID, its thread is fetched or created, and the
				// chat opens only if a thread comes back.
				String group_jid = JabberUtil.toRoomConferenceId(nearbyChatRoom.getRoomId());
				Threads threads = ThreadsDao.getOrCreateThreads(getApplicationContext(),group_jid, nearbyChatRoom.getName(), 
						"", 0L, "", 2, 1);
				if(threads != null) {
					ChatActivity.open(WeiYuNearbyActivity.this, threads);
				}
			}
		}
		
	}
}
