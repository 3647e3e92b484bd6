/*
 * Shows nearby users that arrive in batches, kept sorted with UserDistanceCompare, with each
 * user's name, latest dynamic, voice and picture tags, avatar and distance. setUserList first
 * computes each user's distance from the given longitude and latitude and drops the current user.
 * It then takes the batch as the list or appends it, re-sorts and advances page. page and
 * totalPage together drive hasMore, and reset returns to the first page. A weakly held observer on
 * the shared ImageManager rebinds rows when it notifies.
 */
package com.obdato.mblog.radio.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdato.mblog.R;
import com.obdato.mblog.UserInfoManager;
import com.obdato.mblog.info.adpter.UserDistanceCompare;
import com.obdato.mblog.info.entity.NearbyUserList;
import com.obdato.mblog.info.entity.UserItem;
import com.obdato.mblog.utils.DistanceUtil;
import com.obdato.mblog.utils.ImageManager;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

public class NearbyUserListAdapter extends BaseAdapter {

	private Context context;
	private List<UserItem> list;
	private ImageManager mImageManager;
	private MyDataSetObserver mObserver;
	/**
	 * Next page to request; starts at 1 and grows by one per accepted batch, so page - 1 batches
	 * are loaded.
	 */
	public int page = 1;
	/**
	 * Number of 20-user pages in the total reported by the first batch.
	 */
	int totalPage;
	private Drawable mDefaultPortaint;

	public NearbyUserListAdapter(Context context) {
		this.context = context;
		mImageManager = ImageManager.getInstance();
		mObserver = new MyDataSetObserver(this);
		mImageManager.addObserver(mObserver);
		mDefaultPortaint = context.getResources().getDrawable(
				R.drawable.default_head_small);
	}

	/**
	 * Batches without a user list are ignored and leave page unchanged. The first batch's list
	 * object is kept, and later batches are appended to it.
	 */
	public void setUserList(NearbyUserList nearbyUserList, double lon, double lat) {
		if (nearbyUserList != null && nearbyUserList.getUsers() != null) {
			computeDistance(nearbyUserList, lon, lat);
			if (this.list == null) {
				this.list = nearbyUserList.getUsers();
				int total = nearbyUserList.getTotal();
				// Rounds up: a total of 45 gives 2 full pages plus 1, so totalPage is 3.
				totalPage = total / 20;
				totalPage = (total % 20) > 0 ? totalPage + 1
						: totalPage;
			} else {
				this.list.addAll(nearbyUserList.getUsers());
			}
			// The whole list is re-sorted after each append, so earlier rows may change position.
			Collections.sort(list, new UserDistanceCompare());
			page++;
			notifyDataSetChanged();
		}
	}

	/**
	 * The list is cleared in place before being dropped, so the list object taken from the first
	 * batch is emptied as well. totalPage stays as it is until the next first batch sets it again.
	 */
	public void reset() {
		page = 1;
		if (list != null) {
			list.clear();
			list = null;
		}
		notifyDataSetChanged();
	}

	public boolean hasMore() {
		// With totalPage 3, after three batches page is 4 and 3 < 3 is false.
		return (page - 1) < totalPage;
	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list == null ? null : list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		UserHolder holder = null;
		if (convertView == null) {
			holder = new UserHolder();
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.info_user_list_item, null);
			holder.headPortrait = (ImageView) convertView
					.findViewById(R.id.head_portrait);
			holder.nickname = (TextView) convertView
					.findViewById(R.id.nicknameTxt);
			holder.typeVoice = (ImageView) convertView.findViewById(R.id.tagVoice);
			holder.typePic = (ImageView) convertView.findViewById(R.id.tagImage);
			holder.lastBlog = (TextView) convertView
					.findViewById(R.id.lastBlogTxt);
			holder.distance = (TextView) convertView
					.findViewById(R.id.distanceTxt);
			// Set only on inflation; nothing in this adapter hides the distance text.
			holder.distance.setVisibility(View.VISIBLE);
			convertView.setTag(holder);
		} else {
			holder = (UserHolder) convertView.getTag();
		}
		UserItem item = list.get(position);
		holder.nickname.setText(item.getName());
		holder.lastBlog.setText(item.getNewDynamic());
		// Flags are strings; only "1" shows the tag, and any other value or null hides it.
		if ("1".equals(item.getVoice())) {
			holder.typeVoice.setVisibility(View.VISIBLE);
		} else {
			holder.typeVoice.setVisibility(View.GONE);
		}

		if ("1".equals(item.getPicture())) {
			holder.typePic.setVisibility(View.VISIBLE);
		} else {
			holder.typePic.setVisibility(View.GONE);
		}

		if (!TextUtils.isEmpty(item.getHead())) {
			Drawable d = mImageManager
					.loadDrawable(item.getHead(), true, false);
			if (d != null) {
				holder.headPortrait.setImageDrawable(d);
			} else {
				holder.headPortrait.setImageDrawable(mDefaultPortaint);
			}
		} else {
			holder.headPortrait.setImageDrawable(mDefaultPortaint);
		}

		int distance = item.getDistance();
		// Distances below 50 show the fixed distance_about text instead of a number; user_distance
		// gets the integer as its format argument.
		if (distance >= 50) {
			holder.distance.setText(context.getString(R.string.user_distance, distance));
		} else {
			holder.distance.setText(context.getString(R.string.distance_about));
		}
		return convertView;
	}

	/**
	 * Distances are truncated to int. The current user, matched by getMimier, gets no distance and
	 * is removed after the loop, because removing inside the for-each loop could throw
	 * ConcurrentModificationException; if several users match, only the last is removed.
	 */
	void computeDistance(NearbyUserList nearbyUserList, double lon, double lat) {
		List<UserItem> searchUsers = nearbyUserList.getUsers();
		double curLng = lon;
		double curLat = lat;
		if (searchUsers == null || searchUsers.isEmpty()) {
			return;
		}
		UserItem mine = null;
		for (UserItem user : searchUsers) {
			if (UserInfoManager.getMimier() == user.getMimier()) {
				mine = user;
			} else {
				int distance = DistanceUtil.getDistance(curLng, curLat,
						user.getLongitude(), user.getLatitude()).intValue();
				user.setDistance(distance);
			}
		}
		if (mine != null) {
			searchUsers.remove(mine);
		}
	}

	static class UserHolder {
		private ImageView headPortrait;// user's HeadIcon
		private ImageView typeVoice;// the blog type icon
		private ImageView typePic;// blog type icon
		private TextView nickname;
		private TextView lastBlog;// user's latest dynamic
		private TextView distance;// distance between the user and the
									// current position
	}

	/**
	 * Static and holding the adapter weakly, so registration with the shared ImageManager does not
	 * by itself keep the adapter reachable; once the adapter is collected, notifications do
	 * nothing.
	 */
	private static class MyDataSetObserver extends DataSetObserver {
		private final WeakReference<NearbyUserListAdapter> mAdapter;

		MyDataSetObserver(NearbyUserListAdapter adapter) {
			mAdapter = new WeakReference<NearbyUserListAdapter>(adapter);
		}

		@Override
		public void onChanged() {
			NearbyUserListAdapter adapter = mAdapter.get();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}

		@Override
		public void onInvalidated() {
			NearbyUserListAdapter adapter = mAdapter.get();
			if (adapter != null) {
				adapter.notifyDataSetInvalidated();
			}
		}
	}
}
