/*
 * Shows UserItem entries as list rows with a head portrait, using view holders cached in each
 * row's tag. The constructor subscribes to the shared ImageManager, so any change it reports makes
 * the whole list rebind. getView asks ImageManager for the head drawable and falls back to a
 * bundled default image while none is returned. This way a row first drawn with the default can
 * pick up the real picture on a later pass.
 */
package com.obdato.mblog.square.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdato.mblog.R;
import com.obdato.mblog.info.entity.UserItem;
import com.obdato.mblog.utils.ImageManager;
import com.obdato.mblog.utils.Util;

import java.util.List;

/**
 * 用户
 */
public class UserAdapter extends BaseAdapter {

	private Context context;

	private List<UserItem> list;

	/**
	 * This is the shared instance from ImageManager.getInstance, used both to load head images and
	 * as the source of change notifications.
	 */
	private ImageManager mImageManager;

	private DataSetObserver mObserver;

	public UserAdapter(Context context, List<UserItem> list) {
		super();
		this.context = context;
		this.list = list;
		mImageManager = ImageManager.getInstance();
		// Redraws all rows whenever ImageManager reports a change, so a head that was not
		// available at bind time can be drawn on a later pass. A new observer is added for each
		// adapter instance and kept in a field, as ImageManager holds it only weakly.
		mImageManager.addObserver(mObserver = new DataSetObserver() {
			@Override
			public void onChanged() {
				UserAdapter.this.notifyDataSetChanged();
			}
		});
	}

	@Override
	public int getCount() {
		// A null list yields zero rows, which keeps getView's unguarded list.get from running.
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list == null ? null : list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids equal positions and do not follow items through reordering.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		UserHolder hold;
		// New row views are inflated and their children looked up once; reused ones return the
		// UserHolder stored in their tag.
		if (null == convertView) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater
					.inflate(R.layout.square_user_list_item, null);

			hold = new UserHolder();
			hold.headPortrait = (ImageView) convertView
					.findViewById(R.id.head_portrait);
			hold.nickname = (TextView) convertView
					.findViewById(R.id.nicknameTxt);
			hold.listenerCount = (TextView) convertView
					.findViewById(R.id.listener_count);
			hold.imageType = (ImageView) convertView
					.findViewById(R.id.tagImage);
			hold.voiceType = (ImageView) convertView
					.findViewById(R.id.tagVoice);
			hold.lastBlog = (TextView) convertView
					.findViewById(R.id.lastBlogTxt);
			convertView.setTag(hold);
		} else {
			hold = (UserHolder) convertView.getTag();
		}

		UserItem item = list.get(position);
		// Name and latest post are set as given, unlike the site and topic adapters, which pass
		// their text through Util.replaceBlank.
		hold.nickname.setText(item.getName());
		hold.lastBlog.setText(item.getNewDynamic());

		// Markers show only for the exact string "1". Setting GONE in the else branches clears
		// state left on a recycled row.
		if ("1".equals(item.getPicture())) {
			hold.imageType.setVisibility(View.VISIBLE);
		} else {
			hold.imageType.setVisibility(View.GONE);
		}

		if ("1".equals(item.getVoice())) {
			hold.voiceType.setVisibility(View.VISIBLE);
		} else {
			hold.voiceType.setVisibility(View.GONE);
		}
		// The listener line is the square_listener_count format string filled with Util.getString
		// of the item's track number.
		hold.listenerCount.setText(context.getString(
				R.string.square_listener_count,
				Util.getString(item.getTrackNumber())));
		// Each path sets the head image, so a reused row never keeps the previous user's picture.
		// If the head string is empty, or loadDrawable returns null, default_head_small is shown;
		// in the null case it stays until an ImageManager change triggers notifyDataSetChanged and
		// the row is bound again.
		if (!TextUtils.isEmpty(item.getHead())) {
			Drawable d = mImageManager.loadDrawable(item.getHead(), true, false);
			if (null != d) {
				hold.headPortrait.setImageDrawable(d);
			} else {
				hold.headPortrait.setImageResource(R.drawable.default_head_small);
			}
		} else {
			hold.headPortrait.setImageResource(R.drawable.default_head_small);
		}
		return convertView;
	}

	static class UserHolder {
		private ImageView headPortrait;
		private TextView nickname;
		private TextView listenerCount;
		private ImageView imageType;
		private ImageView voiceType;
		private TextView lastBlog;
	}
}
