/*
 * Binds a list of SiteItem entries to rows of an adapter-backed list view using the view-holder
 * pattern. getView inflates square_site_list_item only when no recycled row is offered, caches its
 * child views in a SiteHolder kept as the row's tag, then fills them from the item at that
 * position. The list is stored as passed in, so a caller that changes it must call
 * notifyDataSetChanged to redraw.
 */
package com.obdato.mblog.square.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdato.mblog.R;
import com.obdato.mblog.info.entity.SiteItem;
import com.obdato.mblog.utils.Util;

import java.util.List;

/**
 * 本地
 */
public class SiteAdapter extends BaseAdapter {

	private Context context;
	private List<SiteItem> list;

	public SiteAdapter(Context context, List<SiteItem> list) {
		super();
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so no rows are requested and the unguarded list.get in
		// getView is not reached.
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list == null ? null : list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so an id does not stay with an item if the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SiteHolder holder;
		// A non-null convertView already carries the SiteHolder set below, so the findViewById
		// lookups run once per row view rather than once per bind.
		if (convertView == null) {

			convertView = ((LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.square_site_list_item, null);

			holder = new SiteHolder();

			holder.siteName = (TextView) convertView
					.findViewById(R.id.siteNameTxt);
			holder.sitePersionCount = (TextView) convertView
					.findViewById(R.id.sitePersonCount);
			holder.typePic = (ImageView) convertView
					.findViewById(R.id.tagImage);
			holder.typeVoice = (ImageView) convertView
					.findViewById(R.id.tagVoice);
			holder.lastBlog = (TextView) convertView
					.findViewById(R.id.lastBlogTxt);
			convertView.setTag(holder);
		} else {
			holder = (SiteHolder) convertView.getTag();
		}
		// Every holder field is set again on each bind, because a recycled row still shows
		// whatever item it held before.
		SiteItem item = list.get(position);
		holder.siteName.setText(Util.replaceBlank(item.getAddressName()));
		holder.lastBlog.setText(Util.replaceBlank(item.getNewDynamic()));

		// Only the exact string "1" shows the marker; any other value, null included, hides it,
		// and both branches are needed so a reused row does not keep an old marker.
		if ("1".equals(item.getPicture())) {
			holder.typePic.setVisibility(View.VISIBLE);
		} else {
			holder.typePic.setVisibility(View.GONE);
		}
		if ("1".equals(item.getVoice())) {
			holder.typeVoice.setVisibility(View.VISIBLE);
		} else {
			holder.typeVoice.setVisibility(View.GONE);
		}

		// Fills the user_online_count format string with Util.getString applied to the item's
		// count.
		holder.sitePersionCount.setText(context.getString(
				R.string.user_online_count, Util.getString(item.getCount())));
		return convertView;
	}

	static class SiteHolder {
		private TextView siteName;
		private TextView sitePersionCount;
		private ImageView typePic;
		private ImageView typeVoice;
		private TextView lastBlog;
	}
}
