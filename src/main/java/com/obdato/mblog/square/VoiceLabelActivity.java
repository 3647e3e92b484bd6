/*
 * Lists voice labels built from three parallel resource arrays of names, icon drawables and ids,
 * and on a tap opens WeiYuBlogListActivity for the chosen label. The adapter reads the same
 * position from each array, so the id array sets the row count. getView stores each label's id on
 * its name view, and onListItemClick reads it back from the tapped row. The icon TypedArray stays
 * open for the activity's lifetime because every bind reads it, and it is recycled in onDestroy.
 */
package com.obdato.mblog.square;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obdato.mblog.R;
import com.obdato.mblog.radio.WeiYuBlogListActivity;
import com.obdato.mblog.utils.Util;

public class VoiceLabelActivity extends ListActivity {

	private int[] mVoiceLabelIds;
	/**
	 * Must stay unrecycled until onDestroy, since getLabelResourceId reads it on every bind.
	 */
	private TypedArray mVoiceLabelIcons;
	private String[] mVoiceLabelText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mVoiceLabelText = getResources().getStringArray(R.array.voice_label_names);
		mVoiceLabelIcons = getResources().obtainTypedArray(R.array.voice_label_icons);
		mVoiceLabelIds = getResources().getIntArray(R.array.voice_label_ids);
		initComponent();
		ListView list = getListView();
		// A cache color hint of 0 (transparent) keeps the list background visible while scrolling.
		list.setCacheColorHint(0);
		list.setDivider(getResources().getDrawable(R.drawable.list_diliver));
		list.setVerticalFadingEdgeEnabled(false);
	}
	
	private void initComponent() {
		VoiceLabelAdapter adapter = new VoiceLabelAdapter();
		setListAdapter(adapter);
	}

	class VoiceLabelAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// The name array must have at least this many entries, as getView indexes it with the
			// same position.
			return mVoiceLabelIds.length;
		}

		@Override
		public Object getItem(int position) {
			return mVoiceLabelIds[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			VoiceLabelHolder holder;
			if (convertView == null) {
				// The holder keeps the two child lookups, so recycled rows skip findViewById.
				holder = new VoiceLabelHolder();
				convertView = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
						R.layout.square_voice_label_item, null);
				holder.labelIcon = (ImageView) convertView.findViewById(R.id.label_icon);
				holder.lableName = (TextView) convertView.findViewById(R.id.label_name);
				convertView.setTag(holder);
			} else {
				holder = (VoiceLabelHolder) convertView.getTag();
			}
			holder.labelIcon.setImageResource(getLabelResourceId(position));
			holder.lableName.setText(mVoiceLabelText[position]);
			// The label id is kept on the name view for the click handler
			holder.lableName.setTag(mVoiceLabelIds[position]);
			return convertView;
		}

	}
	static class VoiceLabelHolder {
		private ImageView labelIcon;
		private TextView lableName;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		TextView labelName = (TextView) v.findViewById(R.id.label_name);
		// The id is the tag set in getView, with 1 passed as the second argument; the title sent
		// on is the name shown in the row.
		enterTagPage(Util.getInteger(labelName.getTag(), 1), labelName.getText().toString());
	}

	@Deprecated
	public void back(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		}
	}

	private void enterTagPage(int tagId, String tagName) {
		Intent intent = new Intent(this, WeiYuBlogListActivity.class);
		intent.putExtra("type", 262);
		intent.putExtra("title", tagName);
		intent.putExtra("id", tagId);
		startActivity(intent);
	}

	private int getLabelResourceId(int index) {
		// Falls back to R.drawable.icon when the entry at this index has no resource id.
		return mVoiceLabelIcons.getResourceId(index, R.drawable.icon);
	}
	
	@Override
	protected void onDestroy() {
		// Recycled before super; nothing may read the icons after this point.
		mVoiceLabelIcons.recycle();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// When hosted inside a parent activity, the back key is handed to that parent.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (getParent() != null)) {
			return getParent().onKeyDown(keyCode, event) ;
		}
		return super.onKeyDown(keyCode, event);
	}

}
