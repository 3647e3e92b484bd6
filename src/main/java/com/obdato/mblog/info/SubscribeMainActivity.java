/*
 * Embeds either the site list or the topic list as a child activity inside body_layout, switched
 * by two tab buttons, with a back button that finishes. The tab shown on each resume comes from
 * the KEY_SUBSCRIBE_TYPE intent extra and defaults to SUBSCRIBE_SITE.
 */
package com.obdato.mblog.info;

import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import com.obdato.mblog.R;
import com.mobclick.android.MobclickAgent;

public class SubscribeMainActivity extends ActivityGroup implements View.OnClickListener{

	
	private LocalActivityManager localActivityManager;

	private LinearLayout bodyLayout;
	
	private Button backBtn;
	private Button siteBtn;
	private Button topicBtn;
	
	
	/**
	 * Set only from the intent in onCreate; tab taps do not change it, so every onResume reselects
	 * the tab the intent named.
	 */
	private int type= SUBSCRIBE_SITE;
	
	public static final int SUBSCRIBE_SITE=1000;
	public static final int SUBSCRIBE_TOPIC=1001;
	
	public static final String KEY_SUBSCRIBE_TYPE="subscribe_type";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		localActivityManager =getLocalActivityManager();
		setContentView(R.layout.info_subscribe);
		initComponent();
		type=getIntent().getIntExtra(KEY_SUBSCRIBE_TYPE, SUBSCRIBE_SITE);
		MobclickAgent.onError(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Reuses the click handler to embed the chosen child and highlight its button; any other
		// type shows neither child.
		switch(type){
		case SUBSCRIBE_SITE:
			onClick(siteBtn);
			break;
		case SUBSCRIBE_TOPIC:
			onClick(topicBtn);
			break;
		default:break;
		}
	}

	private void initComponent(){
		backBtn=(Button) findViewById(R.id.backBtn);
		backBtn.setOnClickListener(this);
		siteBtn=(Button) findViewById(R.id.siteBtn);
		siteBtn.setOnClickListener(this);
		topicBtn=(Button) findViewById(R.id.topicBtn);
		topicBtn.setOnClickListener(this);
		
		bodyLayout=(LinearLayout) this.findViewById(R.id.body_layout);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.backBtn:
			finish();
			break;
		case R.id.siteBtn:
			Intent siteIntent=new Intent(SubscribeMainActivity.this,SiteListActivity.class);
			showView(SiteListActivity.class,siteIntent,false);
			changeItemBackground(v);
			break;
		case R.id.topicBtn:
			Intent topicIntent=new Intent(SubscribeMainActivity.this,TopicListActivity.class);
			showView(TopicListActivity.class,topicIntent,false);
			changeItemBackground(v);
			break;
		default:break;
		}
		
	}
	
	
	/**
	 * Gives the tapped tab its pressed drawable and resets the other tab to its normal one, so
	 * exactly one tab looks selected.
	 */
	private void changeItemBackground(View v){
		switch(v.getId()){
		case R.id.siteBtn:
			v.setBackgroundResource(R.drawable.button_left_pressed);
			topicBtn.setBackgroundResource(R.drawable.button_right);
			break;
		case R.id.topicBtn:
			v.setBackgroundResource(R.drawable.button_right_pressed);
			siteBtn.setBackgroundResource(R.drawable.button_left);
			break;	
		default:break;
		}
	}
	
	
	/**
	 * Starts or resumes the child under its class's simple name as the id, then puts that window's
	 * decor view into bodyLayout in place of whatever was shown. clearTop adds
	 * FLAG_ACTIVITY_CLEAR_TOP; every caller here passes false.
	 */
	public void showView(Class<?> cls, Intent intent, boolean clearTop){
		if(clearTop){
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
		Window w = localActivityManager.startActivity(cls.getSimpleName(), intent);
		View v=w.getDecorView();
		bodyLayout.removeAllViews();
		bodyLayout.addView(v);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
