/*
 * Binds UserItem entries to rows showing a portrait, nickname, latest dynamic, picture and voice
 * icons and, optionally, a distance. The constructor registers an inner DataSetObserver with the
 * shared ImageManager instance. When ImageManager signals a change, the observer forwards it as
 * notifyDataSetChanged or notifyDataSetInvalidated. Visible rows are then rebound and can pick up
 * portraits that loadDrawable did not return earlier. setShowDistance decides whether the distance
 * text is visible and filled in.
 */
package com.obdato.mblog.info.adpter;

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
import com.obdato.mblog.info.entity.UserItem;
import com.obdato.mblog.utils.ImageManager;

import java.util.List;

public class UserAdapter extends BaseAdapter {
	private List<UserItem> list;
	private Context context;
	private ImageManager mImageManager;
	private MyDataSetObserver mObserver;
	/**
	 * Read once when a row is inflated, for visibility, and on every bind, for text. It therefore
	 * has to be set before the first rows are built.
	 */
	private boolean showDistance = false;
	
	public UserAdapter(Context context, List<UserItem> list) {
		this.context = context;
		this.list = list;
		
		mImageManager = ImageManager.getInstance();
		mObserver = new  MyDataSetObserver();
		mImageManager.addObserver(mObserver);
	}
	
	public void setShowDistance(boolean show) {
		this.showDistance = show;
	}
	
	@Override
	public int getCount() {
		return (list == null)? 0: list.size();
	}

	@Override
	public Object getItem(int position) {
		return (list == null)? null: list.get(position);
	}
	
	/**
	 * Does the same lookup as getItem but is typed, so callers avoid a cast. It still returns null
	 * when the list is null.
	 */
	public UserItem getUserItem(int position) {
		return (list == null)? null: list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		UserHolder holder;
		if (convertView == null) {
			holder = new UserHolder();
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.info_user_list_item, null);
			holder.headPortrait = (ImageView)convertView.findViewById(R.id.head_portrait);
			holder.nickname = (TextView)convertView.findViewById(R.id.nicknameTxt);
			holder.typeVoice = (ImageView)convertView.findViewById(R.id.tagVoice);
			holder.typePic = (ImageView)convertView.findViewById(R.id.tagImage);
			holder.lastBlog = (TextView)convertView.findViewById(R.id.lastBlogTxt);
			holder.distance = (TextView)convertView.findViewById(R.id.distanceTxt);
			// Visibility is decided once per inflated view, not on each bind, so a recycled row
			// keeps the visibility it was created with.
			if (showDistance) {
				holder.distance.setVisibility(View.VISIBLE);
			} else {
				holder.distance.setVisibility(View.GONE);
			}
			convertView.setTag(holder);
		} else {
			holder = (UserHolder)convertView.getTag();
		}
		
		UserItem userItem = list.get(position);
		holder.nickname.setText(userItem.getName());
		holder.lastBlog.setText(userItem.getNewDynamic());
	
		if ("1".equals(userItem.getVoice())) {
			holder.typeVoice.setVisibility(View.VISIBLE);
		} else {
			holder.typeVoice.setVisibility(View.GONE);
		}
		if ("1".equals(userItem.getPicture())) {
			holder.typePic.setVisibility(View.VISIBLE);
		} else {
			holder.typePic.setVisibility(View.GONE);
		}
		
		
		// An empty or null head value skips the image lookup and goes straight to the default
		// portrait.
		if (!TextUtils.isEmpty(userItem.getHead())) {
			Drawable portrait = mImageManager.loadDrawable(userItem.getHead() , true, false);
			// When ImageManager returns null, the default portrait is shown. If ImageManager later
			// reports a change through the registered observer, the row is rebound and asks again.
			if (portrait != null) {
				holder.headPortrait.setImageDrawable(portrait);
			} else {
				holder.headPortrait.setImageResource(R.drawable.default_head_small);
			}
		} else {
			//赋值默认头像
			holder.headPortrait.setImageResource(R.drawable.default_head_small);
		}
		
		if (showDistance){
			int distance = userItem.getDistance();
			// Distances of 50 or more use the user_distance format, so 120 fills that string with
			// 120. Anything below, such as 30, shows the distance_about text instead.
			if (distance >= 50){
				holder.distance.setText(context.getString(R.string.user_distance, distance));
			}else{
				holder.distance.setText(context.getString(R.string.distance_about));	
			}
		}

		return convertView;
	}

	static class UserHolder {
		private ImageView headPortrait;
		private TextView nickname;
		private ImageView typeVoice;
		private ImageView typePic;
		private TextView lastBlog;
		private TextView distance;
	}
	
	/**
	 * 监听图片加载，刷新列表
	 */
	private class MyDataSetObserver extends DataSetObserver{

		@Override
		public void onChanged() {
			// Calls the outer adapter's notifyDataSetChanged, so each list bound to this adapter
			// re-requests its visible rows.
			notifyDataSetChanged();
		}

		@Override
		public void onInvalidated() {
			notifyDataSetInvalidated();
		}
	}
}
