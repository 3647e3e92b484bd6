/*
 * Hosts two message lists, mentions and comments, as tabs on one screen. It starts the chosen
 * child activity through the LocalActivityManager and places that child's window view in
 * bodyLayout. Before each child starts, the child's static setHandler receives this screen's
 * handler, so the child can report when a load ends and the handler can reset the refresh button
 * and hide the spinner. The type field remembers the current tab, both for refresh and for
 * restoring the tab backgrounds in onResume.
 */
package com.obdato.mblog.info;

import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.obdato.mblog.R;
import com.mobclick.android.MobclickAgent;

public class CommentAtMeActivity extends ActivityGroup implements View.OnClickListener {

	public static final String KEY_LIST_TYPE = "list_type"; 
	
	public static final int TYPE_AT_ME = 5001;
	public static final int TYPE_COMMENT = 5002;
	/**
	 * Message codes for the handler below; the child lists send NOTIFY_FINISH_LOAD when a fetch
	 * ends.
	 */
	public static final int NOTIFY_FINISH_LOAD = 5003;
	public static final int NOTIFY_START_LOAD = 5004;
	
	
	private Button backBtn;
	//@我的消息列表按钮
	private Button atMeBtn;
	//评论列表按钮
	private Button commentBtn;
	private Button refreshBtn;
	/**
	 * The current tab; it starts as mentions and is updated by each tab click.
	 */
	private int type = TYPE_AT_ME;
	//显示消息列表的进度条
	private ProgressBar progressBar;
	private LinearLayout bodyLayout;
	private LocalActivityManager localActivityManager;

	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			
			case NOTIFY_FINISH_LOAD:{
				refreshBtn.setText(R.string.refresh);
				progressBar.setVisibility(View.GONE);
				break;
			}
			
			case NOTIFY_START_LOAD:{
				refreshBtn.setText("");
				progressBar.setVisibility(View.VISIBLE);
				break;
			}
			}
		}
		
	};;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localActivityManager = getLocalActivityManager();
		setContentView(R.layout.info_comment_at_me);
		initComponent();
		// A missing extra defaults to mentions; a value that matches neither type opens no tab.
		type = getIntent().getIntExtra(KEY_LIST_TYPE, TYPE_AT_ME);
		switch(type){
		case TYPE_AT_ME : onClick(atMeBtn); break;
		case TYPE_COMMENT : onClick(commentBtn); break;
		}
		//umeng反馈
		MobclickAgent.onError(this);
	}
	
	private void initComponent() {
		backBtn = (Button)findViewById(R.id.backBtn);
		backBtn.setOnClickListener(this);
		atMeBtn = (Button)findViewById(R.id.atMeBtn);
		atMeBtn.setOnClickListener(this);
		commentBtn = (Button)findViewById(R.id.commentBtn);
		commentBtn.setOnClickListener(this);
		bodyLayout = (LinearLayout)findViewById(R.id.body_layout);
		progressBar = (ProgressBar)findViewById(R.id.refresh_progress_bar);
		refreshBtn = (Button)findViewById(R.id.refresh_Btn);
		refreshBtn.setOnClickListener(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		
		// Only the button backgrounds are reapplied here; the child view is left as it is.
		switch(type){
		case TYPE_AT_ME : this.swtichButtonBackgroud(atMeBtn);break;
		case TYPE_COMMENT : this.swtichButtonBackgroud(commentBtn);break;
		}
	}
	public void showAtMe(){
		atMeBtn.performClick();
	}
	public void showComment(){
		commentBtn.performClick();
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.backBtn : this.finish();break;
		case R.id.atMeBtn : {
			// Installed before the child starts, so the child's first load in onCreate already has
			// a host to notify.
			AtMeListActivity.setHandler(handler);
			Intent intent = new Intent(this,AtMeListActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			showView(AtMeListActivity.class,intent,true);
			swtichButtonBackgroud(v);
			type = TYPE_AT_ME;
			break;
		}
		case R.id.commentBtn : {
			CommentListActivity.setHandler(handler);
			Intent intent = new Intent(this,CommentListActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			showView(CommentListActivity.class,intent,true);
			swtichButtonBackgroud(v);
			type = TYPE_COMMENT;
			break;
		}
		case R.id.refresh_Btn : {
			switch(type){
			// Refresh repeats the current tab's click, which restarts the child through showView
			// and so reloads from page 1.
			case TYPE_AT_ME : this.swtichButtonBackgroud(atMeBtn);this.onClick(atMeBtn);break;
			case TYPE_COMMENT : this.swtichButtonBackgroud(commentBtn);this.onClick(commentBtn);break;
			}
			// Set after the click so the spinner shows until the child's NOTIFY_FINISH_LOAD resets
			// it.
			refreshBtn.setText("");
			progressBar.setVisibility(View.VISIBLE);
			break;
		}
		}
		
	}
	
	private void swtichButtonBackgroud(View view){
		switch(view.getId()){
		case R.id.atMeBtn:{
			view.setBackgroundResource(R.drawable.button_left_pressed);
			commentBtn.setBackgroundResource(R.drawable.button_right);
			break;
		}
		case R.id.commentBtn:{
			view.setBackgroundResource(R.drawable.button_right_pressed);
			atMeBtn.setBackgroundResource(R.drawable.button_left);
			break;
		}
		}
	}
	
	public void showView(Class<?> cls, Intent intent,boolean closePrevious)   
    {   
        if(closePrevious)
      	  intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  
        // The class's simple name is the child id, so each tab has one slot in the manager.
        View view =localActivityManager.startActivity(cls.getSimpleName(), intent).getDecorView();   
        // The old views are removed first so the body holds only the current tab's content.
        bodyLayout.removeAllViews();   
        bodyLayout.addView(view);   
    }   
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// When this screen is nested inside another activity, Back is handed to that parent to
		// handle.
		if (keyCode == KeyEvent.KEYCODE_BACK && getParent() != null) {
			return getParent().onKeyDown(keyCode, event);
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
