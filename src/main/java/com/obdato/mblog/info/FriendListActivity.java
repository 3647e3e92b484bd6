/*
 * Hosts a UserListActivity as an embedded child and places its window's decor view inside
 * body_layout through the LocalActivityManager. It reads the friend type, an optional title, a
 * user id and a show_search flag from the launching intent. It sets the header text from these
 * values and forwards them to the child's intent. Back closes the group, while home returns to
 * MainActivity with everything above it cleared. Analytics hooks run on resume and pause, and the
 * shared drawable cache is cleared on destroy.
 */
package com.obdato.mblog.info;

import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdato.mblog.MainActivity;
import com.obdato.mblog.R;
import com.obdato.mblog.UserInfoManager;
import com.obdato.mblog.utils.ImageManager;
import com.mobclick.android.MobclickAgent;

public class FriendListActivity extends ActivityGroup  implements View.OnClickListener{
	
	public static final String KEY_FRIEND_TYPE = "friend_type";
	 public static final String KEY_OBDATO = "obdato";
	 public static final String KEY_TITLE = "title";
	
	/**
	 * The three type codes are forwarded to the child under KEY_FRIEND_TYPE and also pick the
	 * default header text.
	 */
	public static final int TYPE_LISTENER = 3001;  // 听众
	public static final int TYPE_CLOSE_FRIEND = 3002;  //密友
	public static final int TYPE_CONTACT = 3003;  // 联系人 
	
	/**
	 * Used when the intent has no friend_type extra.
	 */
	private int type = TYPE_LISTENER;
	
	private Button backBtn;
	private Button homeBtn;
	
	private TextView friendTypeTxt;
	
	private LinearLayout bodyLayout;
	
	private LocalActivityManager localActivityManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// 去该界面的标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.info_friend_list);
        
        localActivityManager = getLocalActivityManager();
		
		Intent mIntent = getIntent();
		
		// 查找控件
		initComponent();
		
		type = mIntent.getIntExtra(KEY_FRIEND_TYPE, TYPE_LISTENER);
		String title = mIntent.getStringExtra(KEY_TITLE);
		
		// An explicit title wins; otherwise the type picks a string, and an unknown type such as
		// 9999 falls back to the listener text.
		if(TextUtils.isEmpty(title)){
			int resId = R.string.listener;
			switch (type) {
				case TYPE_LISTENER:
					resId = R.string.listener;
					break;
				case TYPE_CLOSE_FRIEND:
					resId = R.string.listen_friend;
					break;
				case TYPE_CONTACT:
					resId = R.string.contact;
					break;
				default:
					break;
			}
			friendTypeTxt.setText(resId);
		} else {
			friendTypeTxt.setText(title);
		}
		
		Intent intent = new Intent(FriendListActivity.this,UserListActivity.class);
		intent.putExtra(KEY_FRIEND_TYPE, type);
		// The "from" value 2 and show_search (default true) are passed through for the child to
		// interpret.
		intent.putExtra("from", 2);
		intent.putExtra("show_search", mIntent.getBooleanExtra("show_search", true));
		// Without a obdato extra, the list is for UserInfoManager.getMimier().
		intent.putExtra(KEY_OBDATO, mIntent.getLongExtra(KEY_OBDATO, UserInfoManager.getMimier()));
		
		// isClearTop is false here, so the child intent keeps its flags as built above.
		showView(UserListActivity.class, intent, false);
		MobclickAgent.onError(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	private void initComponent() {
		backBtn = (Button)findViewById(R.id.backBtn);
		backBtn.setOnClickListener(this);
		
		homeBtn = (Button)findViewById(R.id.homeBtn);
		homeBtn.setOnClickListener(this);
		
		bodyLayout = (LinearLayout) findViewById(R.id.body_layout);
		friendTypeTxt = (TextView) findViewById(R.id.friend_type);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.backBtn:
			finish();
			break;
		case R.id.homeBtn:
			Intent intent = new Intent(this, MainActivity.class);
			// CLEAR_TOP finishes any activities above an existing MainActivity instead of stacking
			// a new copy on top.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("lauch_tag", 0);
			
			startActivity(intent);
			
			// Closes this group as well, so it does not stay on the back stack.
			finish();
			break;
		default:
			break;
		}
	}
	
	/**
	 * The class's simple name is the embedded activity's id, so repeated calls for the same class
	 * address the same child slot.
	 */
	public void showView(Class<?> cls, Intent intent, boolean isClearTop) {
		if (isClearTop) {
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}

		View view = localActivityManager.startActivity(cls.getSimpleName(),
				intent).getDecorView();
		
		// The old content is cleared first so only the current child's decor view is shown inside
		// bodyLayout.
		bodyLayout.removeAllViews();
		bodyLayout.addView(view);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onDestroy() {
		// Clears the shared drawable cache before the group and its child are torn down.
		ImageManager.getInstance().clearDrawableCache();
		super.onDestroy();
	}
}
