/*
 * Lets the user pick a school or an address from a two-level expandable list and returns the
 * choice to the caller. The caller's START_ACTIVITY_TYPE extra picks the mode, which sets the
 * title and builds SchoolOrAddressAdapter with 0 or 1. Tapping a child row sends the row's tag
 * back through setResult and closes the screen, adding the group's province for addresses.
 */
package com.obdato.mblog.info;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.obdato.mblog.R;
import com.obdato.mblog.info.adpter.SchoolOrAddressAdapter;

import java.io.IOException;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class SelectDetailActivity extends Activity implements View.OnClickListener{

	public static final String START_ACTIVITY_TYPE = "start_type";

	public static final int START_SCHOOL = 2;
	/**
	 * Same value as Activity.RESULT_OK, so callers can test either.
	 */
	public static final int RESULT_OK = -1;
	public static final int START_ADDRESS = 3;
	
	private TextView tvTitle;
	private Button btnBack;
	private Button btnOK;
	private ExpandableListView mDataList;	// 二级列表
	ExpandableListAdapter mAdapter;
	private SchoolOrAddressAdapter SchoolOrAddress;
	
	private List<String> mProvince = null;	//省份
	private List<List<String>> allItem = null;	// 学校或市区(所有)
	
	/**
	 * Mode read from the intent: START_SCHOOL or START_ADDRESS.
	 */
	private int PAGE_TAG = -1;	// 上一个页面
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_detail);
		
		// getExtras() must be non-null, so callers start this screen with START_ACTIVITY_TYPE set.
		PAGE_TAG = getIntent().getExtras().getInt(START_ACTIVITY_TYPE);
		
		// Failures while loading the list data are only printed; they stop init before the adapter
		// and click listener are set.
		try {
			init();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private void init() throws XmlPullParserException, IOException{
		btnBack = (Button)findViewById(R.id.btn_back);
		btnBack.setOnClickListener(this);
		
		tvTitle = (TextView)findViewById(R.id.tv_title);
		
		mDataList = (ExpandableListView) findViewById(R.id.subscibe_expandable);
		
		switch (PAGE_TAG){
		case START_SCHOOL:{
			// 学校
			tvTitle.setText(R.string.school_title);
			SchoolOrAddress = new SchoolOrAddressAdapter(0);
		}break;
		case START_ADDRESS:{
			// 地址
			tvTitle.setText(R.string.address_title);
			SchoolOrAddress = new SchoolOrAddressAdapter(1);
		}break;
		}
		
		// mProvince is kept because onChildClick maps groupPosition back to its province name.
		mProvince = SchoolOrAddress.getProvince();
		allItem = SchoolOrAddress.getAllItem();
		
		mAdapter = SchoolOrAddress.getAdater();
		mDataList.setAdapter(mAdapter);
		
		//点击二级列表的条目
		mDataList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,int groupPosition, int childPosition, long id) {
				// The chosen text comes from the child view's tag, set by the adapter, not from
				// the list data.
				String s = v.getTag().toString();
				Intent intent = new Intent();
				switch (PAGE_TAG) {
				case START_SCHOOL:{
					intent.putExtra("school", s);
					setResult(RESULT_OK, intent);
					finish();
					}
				break;
				case START_ADDRESS:{
					intent.putExtra("address", s);
					// The group index picks the province, so mProvince must be in the same order
					// as the adapter's groups.
					intent.putExtra("province", mProvince.get(groupPosition));
					setResult(RESULT_OK,intent);
					finish();
					}
				break;
				}
				// Returning true marks the click as handled.
				return true;
			}
		});
		 	
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		}
	}

	
}
