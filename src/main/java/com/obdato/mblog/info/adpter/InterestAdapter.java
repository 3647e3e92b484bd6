/*
 * Shows the fixed interest_types string array as checkable cells, inflating interest_select_cell
 * through the given Activity's inflater. Positions index straight into the array, which is also
 * the item and its id.
 */
package com.obdato.mblog.info.adpter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.obdato.mblog.BlogApplication;
import com.obdato.mblog.R;

public class InterestAdapter extends BaseAdapter {

	String[] interest;
	
	Activity base;
	
	public InterestAdapter(Activity ac){
		interest = BlogApplication.getContext().getResources().getStringArray(R.array.interest_types);
		base = ac;
	}
	
	@Override
	public int getCount() {
		return interest.length;
	}

	@Override
	public Object getItem(int position) {
		return interest[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CheckedTextView text;
		if(convertView != null){
			// A recycled view is cast back to CheckedTextView. That only works because this
			// getView hands the CheckedTextView itself back to the list, not the inflated root.
			text = (CheckedTextView) convertView;
		}else{
			LayoutInflater inflater = base.getLayoutInflater();
			View view = inflater.inflate(R.layout.interest_select_cell, null);
			text = (CheckedTextView) view.findViewById(R.id.interest_select_cell_item);
		}
		text.setText(interest[position]);
		return text;
	}

	
	
}
