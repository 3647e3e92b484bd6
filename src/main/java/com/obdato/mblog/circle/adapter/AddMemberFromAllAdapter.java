/*
 * Backs a list where each tap calls removeOrAddSelectedUser with the row position. The adapter
 * flips that user in its selection map and redraws, and getView reads the same map to pick the
 * checked or unchecked drawable. The caller reads the result through getSelectedUsers.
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

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Candidate users with a check mark. Tapping a row toggles the user in the selection map (mimier
 * as a string to contact id as a string): public circles invite by mimier, private circles add by
 * contact id.
 */
public class AddMemberFromAllAdapter extends BaseAdapter {
	private Context context;
	private List<UserItem> list;
	/**
	 * Keyed by mimier, so two rows for the same mimier share one check mark and one entry.
	 */
	private Map<String, String> selectedUsers = new HashMap<String, String>();

	public AddMemberFromAllAdapter(Context context, List<UserItem> list) {
		this.context = context;
		this.list = list;
	}

	/**
	 * The live selection, kept up to date by removeOrAddSelectedUser.
	 */
	public Map<String, String> getSelectedUsers() {
		return selectedUsers;
	}

	/**
	 * Example: a user with mimier 1001 and contact id 55 adds "1001" mapped to "55", and a second
	 * tap on the row removes it. notifyDataSetChanged then redraws the check marks.
	 */
	public void removeOrAddSelectedUser(int position) {
		UserItem user = list.get(position);
		String key = String.valueOf(user.getMimier());
		if (selectedUsers.containsKey(key)) {
			selectedUsers.remove(key);
		} else {
			selectedUsers.put(key, String.valueOf(user.getContactId()));
		}
		notifyDataSetChanged();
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
		SelectHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.circle_member_select_item, null);
			holder = new SelectHolder();
			holder.avatar = (WebImageView) convertView.findViewById(R.id.avatar);
			holder.username = (TextView) convertView.findViewById(R.id.username);
			convertView.setTag(holder);
		} else {
			holder = (SelectHolder) convertView.getTag();
		}
		UserItem user = list.get(position);
		holder.username.setText(user.getName());
		// The check mark sits to the right of the name and is chosen by the same key as the
		// selection map.
		holder.username.setCompoundDrawablesWithIntrinsicBounds(0, 0,
				selectedUsers.containsKey(String.valueOf(user.getMimier())) ? R.drawable.init_check_selected
						: R.drawable.init_check_not_selected, 0);
		// Reset first so a recycled row does not keep the previous user's avatar while the new one
		// loads; users with no head keep the default.
		holder.avatar.setImageResource(R.drawable.default_head_small);
		if (!TextUtils.isEmpty(user.getHead())) {
			holder.avatar.setImageUrl(SpaceUtils.getOriginalUrl(user.getHead()),
					SpaceUtils.getCachePortraitFile(user.getHead()), R.drawable.default_head_small);
		}
		return convertView;
	}

	static class SelectHolder {
		private WebImageView avatar;
		private TextView username;
	}
}
