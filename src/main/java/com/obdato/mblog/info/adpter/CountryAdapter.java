/*
 * Fills a list with country names read from the all_countrys XML resource through ReadCountry. The
 * constructor loads the whole list once and passes on any resource or parse exception. Each row is
 * a TextView built in code rather than inflated from a layout.
 */
package com.obdato.mblog.info.adpter;

import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obdato.mblog.BlogApplication;
import com.obdato.mblog.R;
import com.obdato.mblog.radio.util.ReadCountry;

import java.io.IOException;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class CountryAdapter extends BaseAdapter {
	
	List<String> country = null;
	/**
	 * Needs the application context to be available, since the resource is read through
	 * BlogApplication.getContext().
	 */
	public CountryAdapter () throws Resources.NotFoundException, XmlPullParserException, IOException{
		ReadCountry read = new ReadCountry(BlogApplication.getContext().getResources().getXml(R.xml.all_countrys));
		 country = read.getCountry();
	}
	@Override
	public int getCount() {
		return country.size();
	}

	@Override
	public Object getItem(int position) {
		
		return country.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView	childText;
		
		if(convertView == null){
			childText = new TextView(BlogApplication.getContext());
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
					AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.FILL_PARENT);
			//set the padding left,top,right,bottom of item.
			childText.setPadding(10, 15, 10, 15);
			childText.setTextColor(Color.BLACK);
			//center text vertically
			childText.setGravity(Gravity.CENTER_VERTICAL);
			childText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			childText.setLayoutParams(lp);
		}else{
			childText = (TextView)convertView;
		}
		
		childText.setText(country.get(position));
		
		return childText;
	}
}
