/*
 * Adapts a list of room users to avatar-only cells, one per user. Each cell is inflated once, and
 * its image view is kept in a holder tag for reuse.
 */
package com.obdato.mblog.circle.chat.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.obdato.mblog.R;
import com.obdato.mblog.circle.chat.entity.JoinedRoomUserInfo;
import com.obdato.mblog.utils.SpaceUtils;
import com.obdato.mblog.widget.WebImageView;

import java.util.List;

/**
 * 用户头像列表
 */
public class AvatarsAdapter extends BaseAdapter {

	private List<JoinedRoomUserInfo> list;
	private Context context;

	/**
	 * The list is kept by reference, so changes made to it show after notifyDataSetChanged.
	 */
	public AvatarsAdapter(Context context, List<JoinedRoomUserInfo> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list == null ? null : list.get(position);
	}

	/**
	 * Typed form of getItem, used by getView. It returns null when no list was given.
	 */
	public JoinedRoomUserInfo getUserItem(int position) {
		return list == null ? null : list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AvatarsHolder holder;
		if (convertView == null) {
			holder = new AvatarsHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.circle_chat_avatar_item, null);
			holder.avatar = (WebImageView) convertView.findViewById(R.id.avatar);
			convertView.setTag(holder);
		} else {
			holder = (AvatarsHolder) convertView.getTag();
		}

		JoinedRoomUserInfo item = getUserItem(position);
		// The default head is set before any download, so a recycled cell never shows the previous
		// user's avatar while loading or when this user has none.
		holder.avatar.setImageResource(R.drawable.default_head_small);
		if (!TextUtils.isEmpty(item.getAvatar())) {
			holder.avatar.setImageUrl(SpaceUtils.getOriginalUrl(item.getAvatar()),
					SpaceUtils.getCachePortraitFile(item.getAvatar()), R.drawable.default_head_small);
		}
		return convertView;

	}

	class AvatarsHolder {
		private WebImageView avatar;
	}
}
