/*
 * Loads a two-level list from an XML resource, either schools or cities selected by the
 * constructor argument, and builds an ExpandableListAdapter over it. ReadXmlUtil supplies the
 * ordered province names and a map from each province to its entries. The constructor copies that
 * map into allItem in province order, so index i of allItem holds the children of province i. The
 * data is fixed once constructed, and getAdater wraps it for an ExpandableListView.
 */
package com.obdato.mblog.info.adpter;

import android.content.res.XmlResourceParser;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListAdapter;
import android.widget.TextView;

import com.obdato.mblog.BlogApplication;
import com.obdato.mblog.R;
import com.obdato.mblog.radio.util.ReadXmlUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

/**
 * connect a xml file and expanalbleListview,and this class can return a 
 * ExpandableAdapter to show whole data in xml file.
 * 
 * 显示位置信息的指定类
 */
public class SchoolOrAddressAdapter {
	
	//istantiate school adapter
	public static final int  INITESCHOOL = 0x0;
	
	//instantiate address adapter
	public static final int INITEADDRESS = 0x1;
	
	//data from XML file
	List<String> province = null;
	
	/**
	 * Children per group, in the same order as province. A province missing from the parsed map
	 * leaves a null entry at its index.
	 */
	List<List<String>>  allItem = null;
	
	//adapter
	ExpandableListAdapter expan = null;
	
	/**
	 * what should be INITESCHOOL or INITEADDRESS, which pick all_schools or all_citys. Parse and
	 * IO errors from the resource reader reach the caller.
	 */
	public SchoolOrAddressAdapter(int what) throws XmlPullParserException, IOException{
		//read pull parser
		allItem = new ArrayList<List<String>>();
		XmlResourceParser xmlDoc = null;
		switch(what){
		case INITESCHOOL:
			xmlDoc = BlogApplication.getContext().getResources().getXml(R.xml.all_schools);
			break;
		case INITEADDRESS:
			xmlDoc = BlogApplication.getContext().getResources().getXml(R.xml.all_citys);
			break;
		}
		ReadXmlUtil docUtil = new ReadXmlUtil(xmlDoc);
		
		//get data from xml file and put them to the list
		Map<String, List<String>> allData = docUtil.getAllCitys();
		province = docUtil.getAllProvinces();
		
		for(int i=0;i<province.size();i++){
			allItem.add(allData.get(province.get(i)));
		}
	}
	
	public List<String> getProvince(){
		return this.province;
	}
	
	public List<List<String>> getAllItem(){
		return allItem;
	}
	
	/**
	 * @return return a expandable list adapter to show data
	 */
	public ExpandableListAdapter getAdater(){
		// Each call builds a new adapter instance over the same lists and overwrites expan.
		expan = new ExpandableListAdapter() {
			
			// Observers are neither stored nor notified, since the lists never change after
			// construction.
			@Override
			public void unregisterDataSetObserver(DataSetObserver observer) {
				
			}
			
			@Override
			public void registerDataSetObserver(DataSetObserver observer) {
				
			}
			
			@Override
			public void onGroupExpanded(int groupPosition) {
			}
			
			@Override
			public void onGroupCollapsed(int groupPosition) {
			}
			
			@Override
			public boolean isEmpty() {
				return false;
			}
			
			@Override
			public boolean isChildSelectable(int groupPosition, int childPosition) {
				return true;
			}
			
			@Override
			public boolean hasStableIds() {
				
				// Reporting stable ids is consistent only because ids are plain positions and the
				// data never changes.
				return true;
			}
			
			@Override
			public View getGroupView(int groupPosition, boolean isExpanded,
					View convertView, ViewGroup parent) {
				TextView	groupText;
				if(convertView == null){
					groupText = new TextView(BlogApplication.getContext());
					
					// Group and child indents come from separate dimen resources, so children sit
					// further in than their province.
					int left = BlogApplication.getContext().getResources().getDimensionPixelSize(R.dimen.expandable_start_position);
					//set the padding left,top,right,bottom of item.
					groupText.setPadding(left, 10, 10, 10);
					
					groupText.setTextColor(BlogApplication.getContext().getResources().getColor(R.color.default_text_color));
					groupText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
					
				}else{
					groupText = (TextView)convertView;
				}
				groupText.setText(province.get(groupPosition));
				return groupText;
			}
			
			@Override
			public long getGroupId(int groupPosition) {
				return groupPosition;
			}
			
			@Override
			public int getGroupCount() {
				return province.size();
			}
			
			@Override
			public Object getGroup(int groupPosition) {
				return province.get(groupPosition);
			}
			
			@Override
			public long getCombinedGroupId(long groupId) {
				// Group ids keep the top bit clear and move the group's low 31 bits into the upper
				// word. For example, group 2 becomes 0x0000000200000000.
				return (groupId & 0x7FFFFFFFL) << 32;
			}
			
			@Override
			public long getCombinedChildId(long groupId, long childId) {
				// Child ids set the top bit so they never collide with group ids. For example,
				// group 2, child 5 becomes 0x8000000200000005.
				return 0x8000000000000000L | ((groupId & 0x7FFFFFFFL) << 32) | (childId & 0xFFFFFFFFL);
			}
			
			@Override
			public int getChildrenCount(int groupPosition) {
				return allItem.get(groupPosition).size();
			}
			
			@Override
			public View getChildView(int groupPosition, int childPosition,
					boolean isLastChild, View convertView, ViewGroup parent) {
				TextView	childText;
				if(convertView == null){
					childText = new TextView(BlogApplication.getContext());
					
					int left = BlogApplication.getContext().getResources().getDimensionPixelSize(R.dimen.expandable_start_position_child);
					
					AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
							AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.FILL_PARENT);
					//set the padding left,top,right,bottom of item.
					
					childText.setPadding(left, 15, 10, 15);
					
					childText.setTextColor(Color.BLACK);
					//center text vertically
					childText.setGravity(Gravity.CENTER_VERTICAL);
					childText.setLayoutParams(lp);
				}else{
					childText = (TextView)convertView;
				}
				childText.setText(allItem.get(groupPosition).get(childPosition));
				// The chosen name is also kept as the view's tag, so a click handler can read it
				// straight from the clicked view.
				childText.setTag(allItem.get(groupPosition).get(childPosition));
				return childText;
			}
			
			@Override
			public long getChildId(int groupPosition, int childPosition) {
				return childPosition;
			}
			
			@Override
			public Object getChild(int groupPosition, int childPosition) {
				return allItem.get(groupPosition).get(childPosition);
			}
			
			@Override
			public boolean areAllItemsEnabled() {
				// False while isChildSelectable returns true for every child, so the list view
				// asks per item whether it is enabled.
				return false;
			}
		};
		
		return expan;
	}
}
