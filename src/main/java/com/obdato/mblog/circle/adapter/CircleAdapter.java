package com.obdato.mblog.circle.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obdato.mblog.R;
import com.obdato.mblog.circle.entity.CircleItem;

import java.util.List;

/**
 * One circles_item row per circle: "name(count)" with the private or public circle icon. The list
 * is the caller's own, which it changes before calling notifyDataSetChanged.
 */
public class CircleAdapter extends BaseAdapter {
	private List<CircleItem> list;
	private Context context;

	public CircleAdapter(List<CircleItem> list, Context context) {
		this.list = list;
		this.context = context;
	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return getCircleItem(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * The position counts circles only, without the list's header rows.
	 */
	public CircleItem getCircleItem(int position) {
		return list == null ? null : list.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.circles_item, null);
		}
		TextView name = (TextView) convertView.findViewById(R.id.circle_name);
		CircleItem item = list.get(position);
		// Type "1" is a private circle; anything else shows the public icon.
		name.setCompoundDrawablesWithIntrinsicBounds("1".equals(item.getType()) ? R.drawable.circle_private_gray_big
				: R.drawable.circle_public_gray_big, 0, 0, 0);
		name.setText(context.getString(R.string.string_and_count, item.getName(), item.getCount()));
		return convertView;
	}
}
