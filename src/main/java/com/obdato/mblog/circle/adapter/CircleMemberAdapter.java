/*
 * Binds each UserItem of the caller's list to a row. The looked-up views are kept in a
 * MemberHolder tag so recycled rows skip findViewById. Avatars load from the user's head through
 * SpaceUtils into WebImageView.
 */
package com.obdato.mblog.circle.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obdato.mblog.R;
import com.obdato.mblog.info.entity.UserItem;
import com.obdato.mblog.utils.SpaceUtils;
import com.obdato.mblog.widget.WebImageView;

import java.util.List;

/**
 * One circle_member_item row (avatar and name) per member of the caller's list.
 */
public class CircleMemberAdapter extends BaseAdapter {
	/**
	 * Held by reference, so changes the caller makes show after notifyDataSetChanged.
	 */
	private List<UserItem> list;
	private Context context;

	public CircleMemberAdapter(List<UserItem> list, Context context) {
		this.list = list;
		this.context = context;
	}

	@Override
	public int getCount() {
		// A null list counts as empty rather than failing.
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list == null ? null : list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, not member numbers.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MemberHolder holder;
		// Only a new row is inflated and tagged with its holder; a recycled row reuses the tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.circle_member_item, null);
			holder = new MemberHolder();
			holder.avatar = (WebImageView) convertView.findViewById(R.id.avatar);
			holder.username = (TextView) convertView.findViewById(R.id.username);
			convertView.setTag(holder);
		} else {
			holder = (MemberHolder) convertView.getTag();
		}
		UserItem item = list.get(position);
		holder.username.setText(item.getName());
		// A recycled row would otherwise keep the previous member's avatar.
		holder.avatar.setImageResource(R.drawable.default_head_small);
		// Members with no head keep the default image set just above.
		if (!TextUtils.isEmpty(item.getHead())) {
			holder.avatar.setImageUrl(SpaceUtils.getOriginalUrl(item.getHead()),
					SpaceUtils.getCachePortraitFile(item.getHead()), R.drawable.default_head_small);
		}
		return convertView;
	}

	static class MemberHolder {
		private WebImageView avatar;
		private TextView username;
	}
}
