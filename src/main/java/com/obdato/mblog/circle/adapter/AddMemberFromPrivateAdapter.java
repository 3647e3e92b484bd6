/*
 * Feeds an ExpandableListView. getChildrenCount and getChild look members up in the caller's
 * children map by the group's position. A tap on a child goes to removeOrAddSelectedUser, which
 * flips the member in the selection map. getChildView reads the same map for the check mark, and
 * getSelectedUsers hands the map to the caller.
 */
package com.obdato.mblog.circle.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.obdato.mblog.R;
import com.obdato.mblog.circle.entity.CircleItem;
import com.obdato.mblog.info.entity.UserItem;
import com.obdato.mblog.utils.SpaceUtils;
import com.obdato.mblog.widget.WebImageView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Groups are my private circles; the children of group g are the members stored in the caller's
 * map under String.valueOf(g), which stays empty until the caller has loaded that group. Tapping
 * a member toggles it in the selection map (mimier as a string to name).
 */
public class AddMemberFromPrivateAdapter extends BaseExpandableListAdapter {
	/**
	 * Keys are group positions as strings, not circle ids, so the map must follow the order of
	 * groups.
	 */
	private Map<String, List<UserItem>> children;
	private List<CircleItem> groups;
	private Context context;
	private Map<String, String> selectedUsers = new HashMap<String, String>();

	public AddMemberFromPrivateAdapter(Map<String, List<UserItem>> children, List<CircleItem> groups,
			Context context) {
		this.children = children;
		this.groups = groups;
		this.context = context;
	}

	/**
	 * The live selection, kept up to date by removeOrAddSelectedUser.
	 */
	public Map<String, String> getSelectedUsers() {
		return selectedUsers;
	}

	/**
	 * Example: a member with mimier 2002 adds "2002" mapped to the member's name, and tapping
	 * again removes it. The same mimier under two circles is one entry.
	 */
	public void removeOrAddSelectedUser(int groupPosition, int childPosition) {
		UserItem user = getChild(groupPosition, childPosition);
		String key = String.valueOf(user.getMimier());
		if (selectedUsers.containsKey(key)) {
			selectedUsers.remove(key);
		} else {
			selectedUsers.put(key, user.getName());
		}
		notifyDataSetChanged();
	}

	@Override
	public int getGroupCount() {
		return groups == null ? 0 : groups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		List<UserItem> members = children.get(String.valueOf(groupPosition));
		// A group not yet loaded has no list and reports 0 children, so it expands empty.
		return members == null ? 0 : members.size();
	}

	@Override
	public CircleItem getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public UserItem getChild(int groupPosition, int childPosition) {
		// Precondition: the group's list is in the map. The list view asks only for positions
		// below getChildrenCount, which is 0 otherwise.
		return children.get(String.valueOf(groupPosition)).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are bare positions, so they do not stay stable across data changes.
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// There is no holder here; the views are looked up on every bind.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.circle_add_member_from_private_parent, null);
		}
		TextView name = (TextView) convertView.findViewById(R.id.parent_name);
		name.setText(getGroup(groupPosition).getName());
		// The arrow at the right shows whether the group is open.
		name.setCompoundDrawablesWithIntrinsicBounds(0, 0, isExpanded ? R.drawable.circle_up : R.drawable.circle_down, 0);
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.circle_member_select_item, null);
		}
		WebImageView avatar = (WebImageView) convertView.findViewById(R.id.avatar);
		TextView username = (TextView) convertView.findViewById(R.id.username);
		UserItem user = getChild(groupPosition, childPosition);
		username.setText(user.getName());
		username.setCompoundDrawablesWithIntrinsicBounds(0, 0,
				selectedUsers.containsKey(String.valueOf(user.getMimier())) ? R.drawable.init_check_selected
						: R.drawable.init_check_not_selected, 0);
		// Reset before loading so a recycled row drops the last member's avatar; an empty head
		// keeps the default.
		avatar.setImageResource(R.drawable.default_head_small);
		if (!TextUtils.isEmpty(user.getHead())) {
			avatar.setImageUrl(SpaceUtils.getOriginalUrl(user.getHead()), SpaceUtils.getCachePortraitFile(user.getHead()),
					R.drawable.default_head_small);
		}
		return convertView;
	}
}
