/*
 * Lists places with their online user count and latest post. Each SiteItem is bound into a
 * recycled row through a SiteHolder. A small picture or voice icon is shown only when the matching
 * flag is the string "1".
 */
package com.obdato.mblog.info.adpter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdato.mblog.R;
import com.obdato.mblog.info.entity.SiteItem;

import java.util.List;

public class SiteAdapter extends BaseAdapter {
	private List<SiteItem> list;
	private Context context;

	public SiteAdapter(Context context, List<SiteItem> list) {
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

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SiteHolder holder = null;
		if (convertView == null) {
			final LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.info_site_item, null);

			holder = new SiteHolder();
			holder.siteName = (TextView) convertView
					.findViewById(R.id.siteNameTxt);// 地点名称
			holder.sitePersionCount = (TextView) convertView
					.findViewById(R.id.sitePersonCount);// 在线人数
			holder.typeVoice = (ImageView) convertView
					.findViewById(R.id.tagVoice);// 语音标识
			holder.typePic = (ImageView) convertView
					.findViewById(R.id.tagImage);// 图片标识
			holder.lastBlog = (TextView) convertView
					.findViewById(R.id.lastBlogTxt);// 最近广播

			convertView.setTag(holder);
		} else {
			holder = (SiteHolder) convertView.getTag();
		}

		SiteItem item = list.get(position);
		holder.siteName.setText(item.getAddressName());// 地点名称
		// user_online_count is a format string, and the item's count fills its placeholder.
		holder.sitePersionCount.setText(context.getString(R.string.user_online_count, item.getCount()));// 在线人数
		holder.lastBlog.setText(item.getNewDynamic());// 最近广播

		// 广播类型标识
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

		return convertView;
	}

	/**
	 * Caches the row's five views so they are looked up once per inflated row rather than on every
	 * bind.
	 */
	static class SiteHolder {
		private TextView siteName;// 地点名称
		private TextView sitePersionCount;// 在线人数
		private ImageView typeVoice;// 语音标识
		private ImageView typePic;// 图片标识
		private TextView lastBlog;// 最近广播
	}
}
