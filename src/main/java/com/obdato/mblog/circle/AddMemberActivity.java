/*
 * Lets the user choose how to find people to add. A keyword search opens WeiYuUserListActivity
 * with the keyword and _type 521. A condition search opens SearchByConditionActivity. The
 * recommended list opens WeiYuUserListActivity with _type 520 and no keyword. Nothing is loaded
 * here; each choice only builds an Intent for another screen.
 */
package com.obdato.mblog.circle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obdato.mblog.R;
import com.obdato.mblog.radio.SearchByConditionActivity;
import com.obdato.mblog.radio.WeiYuUserListActivity;
import com.mobclick.android.MobclickAgent;

public class AddMemberActivity extends Activity implements View.OnClickListener{
	private EditText conditionEdt;
	private LinearLayout addTypeLayout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.circle_add_member);
		initComponent();
		
		MobclickAgent.onError(this);
	}

	private void initComponent() {
		Button backButton=(Button) findViewById(R.id.backBtn);
		backButton.setOnClickListener(this);
		Button searchButton=(Button) findViewById(R.id.searchBtn);
		searchButton.setOnClickListener(this);
		conditionEdt=(EditText) findViewById(R.id.search_condition);
		addTypeLayout=(LinearLayout) findViewById(R.id.add_type_layout);
		TextView search=(TextView) findViewById(R.id.condition_search);
		search.setOnClickListener(this);
		TextView recommend=(TextView) findViewById(R.id.recommend_users);
		recommend.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent intent=null;
		switch (v.getId()) {
		case R.id.backBtn:
			finish();
			break;
		case R.id.searchBtn:
			// Empty input shows a toast and starts nothing. Text made only of spaces is not empty
			// for TextUtils.isEmpty, so it is sent as the keyword.
			String keyWords=conditionEdt.getEditableText().toString();
			if(TextUtils.isEmpty(keyWords)){
				Toast.makeText(this, R.string.search_empt_tip, Toast.LENGTH_SHORT).show();
			}else{
				intent=new Intent(this, WeiYuUserListActivity.class);
				intent.putExtra("search", keyWords);
				intent.putExtra("_type", 521);
				startActivity(intent);
			}
			break;
		case R.id.condition_search:
			intent=new Intent(this, SearchByConditionActivity.class);
			
			startActivity(intent);
			break;
		case R.id.recommend_users:
			// Opens the same list screen as the keyword search, but the _type decides what it
			// shows.
			intent=new Intent(this, WeiYuUserListActivity.class);
			intent.putExtra("_type", 520);
			startActivity(intent);
			break;

		default:
			break;
		}
	}
}
