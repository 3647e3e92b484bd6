package com.obdato.mblog.circle.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obdato.mblog.R;
import com.obdato.mblog.circle.entity.CircleItem;

import java.util.List;

/**
 * Lists the user's circles with a check mark on those in the selection Bundle (circle id to
 * name). The Bundle is the caller's own: toggling a row changes it in place.
 */
public class ChangeCircleAdapter extends BaseAdapter {
	private List<CircleItem> list;
	private Context context;
	private Bundle selected;

	public ChangeCircleAdapter(List<CircleItem> list, Context context, Bundle selected) {
		this.list = list;
		this.context = context;
		this.selected = selected;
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

	/**
	 * Adds the circle at position to the selection, or removes it if it is already there.
	 */
	public void removeOrAddSelectedUser(int position) {
		CircleItem circle = list.get(position);
		if (selected.containsKey(circle.getId())) {
			selected.remove(circle.getId());
		} else {
			selected.putString(circle.getId(), circle.getName());
		}
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.circle_change_cricle, null);
		}
		TextView name = (TextView) convertView.findViewById(R.id.username);
		CircleItem circle = list.get(position);
		name.setText(circle.getName());
		name.setCompoundDrawablesWithIntrinsicBounds(0, 0, selected.containsKey(circle.getId())
				? R.drawable.check_btn_checked : R.drawable.check_btn_unchecked, 0);
		return convertView;
	}
}
