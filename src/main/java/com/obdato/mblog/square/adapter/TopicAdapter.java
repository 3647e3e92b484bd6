/*
 * Binds TopicItem entries to list rows with the same view-holder flow as the site list. Each row
 * view is inflated from square_topic_list_item once, and its child views are cached in a
 * TopicHolder stored as the tag. On every bind, the topic name, latest post, picture and voice
 * markers, and post count are refilled from the item at that position.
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
import com.obdato.mblog.info.entity.TopicItem;
import com.obdato.mblog.utils.Util;

import java.util.List;

/**
 * 话题
 */
public class TopicAdapter extends BaseAdapter {

	private Context context;
	private List<TopicItem> list;

	public TopicAdapter(Context context, List<TopicItem> list) {
		super();
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		// Treating a null list as empty keeps getView, which reads the list without a null check,
		// from being called.
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list == null ? null : list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, not stable item ids.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TopicHolder holder;
		// A recycled row brings its TopicHolder in the tag, so inflation and lookups only happen
		// for new row views.
		if (convertView == null) {

			convertView = ((LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.square_topic_list_item, null);

			holder = new TopicHolder();

			holder.topicName = (TextView) convertView
					.findViewById(R.id.topicNameTxt);
			holder.blogCount = (TextView) convertView
					.findViewById(R.id.blogCount);
			holder.typePic = (ImageView) convertView
					.findViewById(R.id.tagImage);
			holder.typeVoice = (ImageView) convertView
					.findViewById(R.id.tagVoice);
			holder.lastBlog = (TextView) convertView
					.findViewById(R.id.lastBlogTxt);
			convertView.setTag(holder);
		} else {
			holder = (TopicHolder) convertView.getTag();
		}
		TopicItem item = list.get(position);
		// The raw name is first placed into the topic_string format, and Util.replaceBlank is then
		// applied to the formatted result.
		holder.topicName.setText(Util.replaceBlank(context.getString(
				R.string.topic_string, item.getName())));
		holder.lastBlog.setText(Util.replaceBlank(item.getNewDynamic()));

		// Visibility is set in both branches so that markers left over from the row's earlier item
		// are cleared; a null or any non-"1" value hides the marker.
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

		// The post count shown is the blog_count format string filled with Util.getString of the
		// item's count.
		holder.blogCount.setText(context
				.getString(R.string.blog_count, Util.getString(item.getCount())));
		return convertView;
	}

	static class TopicHolder {
		private TextView topicName;
		private TextView blogCount;
		private ImageView typePic;
		private ImageView typeVoice;
		private TextView lastBlog;
	}
}
