/*
 * Lets the user pick one circle from those stored in the local content provider and returns its
 * name and id to the caller. onCreate inflates the list layout and builds the adapter in
 * setupViews. It then queries every circle row and hands the cursor to the adapter, which copies
 * each row into a CircleItem and closes the cursor. Tapping a row sets RESULT_OK with "name" and
 * "circleId" extras and finishes. The back button finishes without setting a result.
 */
package com.obdato.mblog.radio;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obdato.mblog.R;
import com.obdato.mblog.circle.entity.CircleItem;
import com.obdato.mblog.db.DBCircleColumns;
import com.obdato.mblog.utils.Util;

import java.util.ArrayList;
import java.util.List;

public class RadioSelectCircleActivity extends ListActivity {
	private TextView mTitleDescription;
	private ListView mCircleListView;
	private ViewGroup mEmptyView;
	private CircleAdapter mCircleAdapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.user_list_layout);
		// setupViews must run before setData, because it is what creates mCircleAdapter.
		setupViews();
		// Sorting by "_id desc" lists the circle with the highest id first.
		Cursor c = getContentResolver().query(DBCircleColumns.CIRCLE_URI, null, null, null, "_id desc");
		mCircleAdapter.setData(c);
	}
	
	private void setupViews() {
		mCircleListView = (ListView) findViewById(android.R.id.list);
		mTitleDescription = (TextView) findViewById(R.id.title_describe);
		mEmptyView = (ViewGroup) findViewById(android.R.id.empty);
		// The list shows this view whenever the adapter's getCount is 0, which also covers a null
		// cursor that leaves mCircles unset.
		mCircleListView.setEmptyView(mEmptyView);
		mCircleAdapter = new CircleAdapter(this);
		mCircleListView.setAdapter(mCircleAdapter);
		mTitleDescription.setText(R.string.circle_tips);
		TextView useTitle = (TextView)findViewById(R.id.title);
		useTitle.setText(R.string.circle_tips);
	}

	public void back(View btn) {
        if (btn.getId() == R.id.back) {
            finish();
        }
    }

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Object obj =l.getItemAtPosition(position);
		if (obj != null) {
			CircleItem circle = (CircleItem) obj;
			String name = circle.getName();
			String cicleId = circle.getId();
			Intent data = new Intent();
			data.putExtra("name", name);
			data.putExtra("circleId", cicleId);
			// The caller reads these two extras; the id is the string the adapter built from the
			// "_id" column.
			setResult(RESULT_OK, data);
		}
		// finish runs even when no item was found, and then no result has been set for the caller.
		finish();
	}


	private class CircleAdapter extends BaseAdapter {
		Context mContext;
		List<CircleItem> mCircles;
		public CircleAdapter(Context context) {
			mContext = context;
		}

		/**
		 * Takes ownership of the cursor: it reads every row into a new list and then closes the
		 * cursor. A null cursor leaves the current list and display unchanged.
		 */
		public void setData(Cursor c) {
			if (c != null) {
				mCircles = new ArrayList<CircleItem>();
				int count = c.getCount();
				c.moveToFirst();

				for (int i = 0; i < count; i++) {
					CircleItem item = new CircleItem();
					// The integer "_id" and "type" columns are both turned into strings with
					// Util.getString, so getView compares the type as the text "1".
					String id = Util.getString(c.getInt(c.getColumnIndex("_id")));
					item.setId(id);
					String n = c.getString(c.getColumnIndex("name"));
					item.setName(n);
					String creater = c.getString(c.getColumnIndex("creator"));
					item.setCreater(creater);
					int type = c.getInt(c.getColumnIndex("type"));
					String typeStr = Util.getString(type);
					item.setType(typeStr);
					// Advancing before the add is harmless because the item is already filled from
					// the current row.
					c.moveToNext();
					mCircles.add(item);
				}
				c.close();
				notifyDataSetChanged();
			}
		}
		
		@Override
		public int getCount() {
			return mCircles == null ? 0 : mCircles.size();
		}

		@Override
		public Object getItem(int position) {
			return mCircles == null ? null : mCircles.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Converts the stored string id back with Util.getLong, passing 0 as the fallback
			// argument; with no data the id is 0.
			CircleItem item = (CircleItem) (mCircles == null ? null : mCircles.get(position));
			return item == null ? 0 : Util.getLong(item.getId(), 0);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView circle;
			if (convertView == null) {
				Resources resources = getResources();
				final float density = resources.getDisplayMetrics().density;
				// Converts 12 dp to pixels and rounds to the nearest whole pixel: at density 1.5
				// this gives 12 * 1.5 + 0.5 = 18.5, which is cast to 18.
				int padding =(int) (12 * density +0.5f);
				circle = new TextView(mContext);
				circle.setPadding(padding, padding, padding, padding);
				Resources r = mContext.getResources();
				circle.setTextColor(r.getColor(R.color.default_text_color));
			} else {
				circle = (TextView) convertView;
			}
			CircleItem item = mCircles.get(position);
			String type = item.getType();
			// Only the type "1" gets the private icon; any other value, including null, gets the
			// public icon.
			if ("1".equals(type)) {
				circle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.circle_private_gray_big, 0, 0, 0);
			} else {
				circle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.circle_public_gray_big, 0, 0, 0);
			}
			circle.setText(item.getName());
			return circle;
		}
	}
}
