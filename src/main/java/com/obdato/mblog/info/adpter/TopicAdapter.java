/*
 * Binds a list of TopicItem entries to rows of a list widget and reuses inflated rows through
 * TopicHolder. getCount and getItem treat a null list as empty, but getView reads the list
 * directly, so the widget only calls it for positions below getCount. Each bound row shows the
 * topic name and blog count through formatted string resources, plus the latest dynamic text.
 * Picture and voice icons are shown or hidden according to string flags on the item.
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
import com.obdato.mblog.info.entity.TopicItem;

import java.util.List;

public class TopicAdapter extends BaseAdapter {
	private Context context;
	private List<TopicItem> list;

	public TopicAdapter(List<TopicItem> list, Context context) {
		this.list = list;
		this.context = context;
	}

	@Override
	public int getCount() {
		// A null list counts as zero rows, so the widget draws nothing and never calls getView.
		return (list == null) ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return (list == null) ? null : list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is just the position, so ids shift whenever items are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TopicHolder holder;
		if (convertView == null) {
			holder = new TopicHolder();
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.info_topic_item, null);
			holder.topicName = (TextView) convertView.findViewById(R.id.topicNameTxt);
			holder.blogCount = (TextView) convertView.findViewById(R.id.blogCount);
			holder.typeVoice = (ImageView) convertView.findViewById(R.id.tagVoice);
			holder.typePic = (ImageView) convertView.findViewById(R.id.tagImage);
			holder.lastBlog = (TextView) convertView.findViewById(R.id.lastBlogTxt);
			// Storing the holder on the row lets a recycled view skip the findViewById lookups on
			// later binds.
			convertView.setTag(holder);
		} else {
			holder = (TopicHolder) convertView.getTag();
		}

		TopicItem item = list.get(position);
		holder.topicName.setText(context.getString(R.string.topic_string, item.getName()));
		holder.blogCount.setText(context.getString(R.string.blog_count, item.getCount()));
		holder.lastBlog.setText(item.getNewDynamic());
		// Only the exact string "1" shows the icon, and null or any other value hides it. The else
		// branch is needed because a recycled row may still show the icon from its previous item.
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

	static class TopicHolder {
		private TextView topicName;
		private TextView blogCount;
		private ImageView typeVoice;
		private ImageView typePic;
		private TextView lastBlog;
	}
}
