/*
 * Shows a ranked list of users fetched 20 at a time, where pull-to-refresh reloads from the first
 * page. loadData starts a GetTopUsersRankTask only when nothing is loaded yet and no earlier task
 * is still running. The task fetches in the background, then on the main thread hands the result
 * to DailyMasterAdapter, sets the empty-view text for loading, empty or failed states, and ends
 * the refresh. The adapter holds the page counter the task reads, and draws each user's avatar,
 * level badge and daily blog count. Tapping a user opens RadioUserMainActivity for that user.
 */
package com.obdato.mblog.square;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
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
import com.obdato.mblog.info.entity.UserItem;
import com.obdato.mblog.radio.RadioUserMainActivity;
import com.obdato.mblog.square.entity.BloggerList;
import com.obdato.mblog.utils.DateUtils;
import com.obdato.mblog.utils.ImageManager;
import com.obdato.mblog.utils.UIUtil;
import com.obdato.mblog.utils.Util;
import com.obdato.mblog.widget.PullToRefreshListView;

import java.io.IOException;
import java.util.List;

import org.apache.http.ParseException;

/**
 * 达人排行
 */
public class DailyMasterActivity extends ListActivity {
	
	private PullToRefreshListView mMasterListView;
	/**
	 * Set as the list's empty view, so its text and spinner are the only feedback while loading,
	 * on failure or when no users come back.
	 */
	private ViewGroup mEmptyView;
	
	/**
	 * Kept so loadData can tell whether a previous fetch is still running.
	 */
	private GetTopUsersRankTask mTopUsersRankTask;
	
	
	/**
	 * True once a non-empty page has been shown, and while true loadData does nothing.
	 * Pull-to-refresh and empty results clear it.
	 */
	private boolean mIsInitialized;
	
	private DailyMasterAdapter mMasterAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.square_recommend_topic);
		mMasterListView = (PullToRefreshListView) getListView();
		mEmptyView = (ViewGroup) findViewById(R.id.waiting_layout);
		mMasterListView.setEmptyView(mEmptyView);
		
		mMasterAdapter = new DailyMasterAdapter(this);
		mMasterListView.setAdapter(mMasterAdapter);
		mMasterListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// The flag must be cleared first, or loadData would skip the fetch. The page is
				// reset so the refresh requests page 1.
				mIsInitialized = false;
				mMasterAdapter.page =1;
				loadData();
			}
		});
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Positions with no data item yield null and are ignored.
		UserItem userInfo = (UserItem) l.getItemAtPosition(position);
		if (userInfo != null) {
			Intent userInfoAty = new Intent(this, RadioUserMainActivity.class);
			userInfoAty.putExtra("user_info_obdato", userInfo.getMimier());
			startActivity(userInfoAty);
		}
	}

	void loadData() {
		if (!mIsInitialized
				&& (mTopUsersRankTask == null || mTopUsersRankTask.getStatus() == AsyncTask.Status.FINISHED)) {
			mTopUsersRankTask = (GetTopUsersRankTask) new GetTopUsersRankTask()
					.execute(UserInfoManager.getMimier());
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// When this screen is hosted inside a parent activity, the back key is handed to the
		// parent.
		if (keyCode == KeyEvent.KEYCODE_BACK && getParent() != null) {
			return getParent().onKeyDown(keyCode, event);
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	private class GetTopUsersRankTask extends AsyncTask<Long, Void, BloggerList> {

		@Override
		protected void onPreExecute() {
			((TextView) (mEmptyView.findViewById(R.id.waiting_text))).setText(R.string.loading);
			mEmptyView.findViewById(R.id.waiting_progress).setVisibility(View.VISIBLE);
			super.onPreExecute();
		}

		@Override
		protected BloggerList doInBackground(Long... params) {
			DailyMasterAdapter mMasterAdapter =DailyMasterActivity.this.mMasterAdapter;
			BloggerList result =null;
			try {
				// Requests the adapter's current page, 20 users per page, for the signed-in user.
				// Parse, I/O and HTTP errors are only logged and produce null.
				result =ObdatoFactory.createBlogCenter().getDailyMaster(params[0],
						mMasterAdapter.page, 20);
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (HttpResponseException e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(BloggerList result) {
			// A null result means the request failed, so the error text is shown and
			// mIsInitialized is left unchanged.
			if (result != null) {
				mMasterAdapter.setData(result);
				mIsInitialized = true;
				// An empty list still replaces the adapter data, but mIsInitialized goes back to
				// false so the next loadData call fetches again.
				if (result.getBloggers() == null || result.getBloggers().isEmpty()) {
					(((TextView) mEmptyView.findViewById(R.id.waiting_text))).setText(R.string.no_content);
					mIsInitialized = false;
				}
				
				mMasterListView.setLastUpdated(DateUtils.format(System.currentTimeMillis(), "MM-dd HH:mm"));
			} else {
				((TextView) (mEmptyView.findViewById(R.id.waiting_text))).setText(R.string.loading_error);
			}

			// Runs for every outcome, so neither the spinner nor the pull header stays busy.
			mEmptyView.findViewById(R.id.waiting_progress).setVisibility(View.GONE);
			mMasterListView.onRefreshComplete();
		}
		
	}
	
	private class DailyMasterAdapter extends BaseAdapter {

		/**
		 * Replaced, not appended, by each setData, so only the latest page is shown.
		 */
		private List<UserItem> mTopUsers;
		/**
		 * Registered with the shared ImageManager in the constructor. When that manager reports a
		 * change, the adapter notifies the list so visible rows are bound again.
		 */
		private MyDataSetObserver mObserver = new MyDataSetObserver();
		private ImageManager mImageMnagager = ImageManager.getInstance();
		
		private Context mContext;
		
		/**
		 * Holds the number of pages, not users.
		 */
		int total;
		/**
		 * Next page to request: starts at 1, setData advances it and pull-to-refresh resets it to
		 * 1.
		 */
		public int page = 1;
		
		public DailyMasterAdapter(Context context) {
			mImageMnagager.addObserver(mObserver);
			mContext = context;
		}
		
		public void setData(BloggerList result) {
			List<UserItem> temp =result.getBloggers();
			if (temp != null) {
				mTopUsers = temp;
				int i = result.getTotal();
				
				// Ceiling division by the page size of 20. For example, total 45 gives 45/20 = 2
				// with remainder 5, so 3 pages, while total 40 gives exactly 2.
				int pageCount = i / 20;						
				if(i % 20 != 0){
					pageCount++;
				}
				
				this.total =pageCount;
				// Advanced only when the reply carried a list, so a reply without one requests the
				// same page again.
				page++;
				notifyDataSetChanged();
			}
		}

		@Override
		public int getCount() {
			return mTopUsers != null ? mTopUsers.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return mTopUsers != null ? mTopUsers.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder; 
			// A recycled row already carries its ViewHolder in its tag, so only new rows are
			// inflated and looked up.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.daily_master_list_item, null);
				holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
				holder.grade = (ImageView) convertView.findViewById(R.id.grade);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.blogs = (TextView) convertView.findViewById(R.id.blog_count);
 				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			UserItem item = mTopUsers.get(position);
			String headStr = item.getHead();
			if (!TextUtils.isEmpty(headStr)) {
				// A null drawable falls back to the default head image, the same as when there is
				// no avatar URL.
				Drawable drawable = mImageMnagager.loadDrawable(headStr, true, false);
				if (drawable == null) {
					holder.avatar.setImageResource(R.drawable.default_head_middle);
				} else {
					holder.avatar.setImageDrawable(drawable);
				}
			} else {
				holder.avatar.setImageResource(R.drawable.default_head_middle);
			}
			holder.name.setText(item.getName());
			
			long exp =item.getExp();
			// Experience is narrowed to int before the level is computed and drawn as a layered
			// badge.
			int level =Util.computeLevel((int) exp);
			holder.grade.setImageDrawable(UIUtil.createLayerDrawable(level));
			
			String desc =mContext.getString(R.string.todays_blog, item.getCount());
			holder.blogs.setText(desc);
			
			return convertView;
		}
		
		private class MyDataSetObserver extends DataSetObserver {
			
			@Override
			public void onChanged() {
				notifyDataSetChanged();
			}
			
			@Override
			public void onInvalidated() {
				notifyDataSetInvalidated();
			}
			
		}
		
	}
	
	/**
	 * Caches a row's child views in its tag so getView skips findViewById on recycled rows.
	 */
	static class ViewHolder {
		ImageView avatar;
		ImageView grade;
		TextView name;
		TextView blogs;
	}
}
