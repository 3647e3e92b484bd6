/*
 * Shows a screen of eight notification switches, each a button whose right-hand icon reads checked
 * or unchecked. onCreate loads the layout and calls initComponent, which binds the buttons, copies
 * every switch from SettingManager into a boolean field and draws the matching icon. onClick then
 * flips one switch per click: it redraws the icon, writes the opposite value through
 * SettingManager and inverts the field. The boolean fields are the state both methods share, so
 * icon, field and stored setting stay in step only while changes go through onClick.
 */
package com.obdato.mblog.more;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.obdato.mblog.R;
import com.obdato.mblog.SettingManager;
import com.mobclick.android.MobclickAgent;

/**
 * 
 *类说明:系统通知
 */
public class NoticeActivity extends Activity implements View.OnClickListener {
	
	/**
	 * Each button is paired with the boolean field of the same topic below; the button only
	 * displays the state, while the boolean decides what a click does.
	 */
	private Button 
	friendChat,//好友私信
	friendActive,//好友动态
	footprint,//足迹
	atMe,//@我的通知
	newfans,//新粉丝
	comment,//评论和回复
	verifyBtn, //审核通过提醒
	friendShareBtn; //好友新分享
	
	
    //通知的布尔值
	private boolean 
	notifyComment,//评论
	notifyeAtMe,//@我
	notifyNewfans,//新粉丝
	notifyFootprint,//足迹
	notifyVerify,//审核
	notifyFriendShare,//好友新分享
	notifyFriendActive,//好友动态
	notifyFriendChat;//好友私信
	
	

    /**
     * setContentView must run before initComponent, since findViewById can only find the buttons
     * once this layout is inflated; without it the lookups return null and the first
     * setOnClickListener call fails.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.more_system_notice);
        
        initComponent();
        
        //友盟统计，异常统计
		MobclickAgent.onError(this);
    }


	private void initComponent() {
		// The back button is kept in a local, because onClick needs only its id and never touches
		// the button itself.
		Button back = (Button) findViewById(R.id.backBtn);
		back.setOnClickListener(this);
		
		friendChat = (Button) findViewById(R.id.friend_chat);
		friendChat.setOnClickListener(this);
		
		friendActive = (Button) findViewById(R.id.friend_active);
		friendActive.setOnClickListener(this);
		
		footprint = (Button) findViewById(R.id.footprint);
		footprint.setOnClickListener(this);
		
		
		atMe = (Button) findViewById(R.id.at_me);
		atMe.setOnClickListener(this);
		
		
		newfans = (Button) findViewById(R.id.newfans);
		newfans.setOnClickListener(this);
		
		comment = (Button) findViewById(R.id.comment);
		comment.setOnClickListener(this);
		
		verifyBtn = (Button) findViewById(R.id.verify);
		verifyBtn.setOnClickListener(this);
		
		friendShareBtn = (Button) findViewById(R.id.friend_share);
		friendShareBtn.setOnClickListener(this);
		
		
		// The stored values are copied once, when the screen is created; onClick later decides by
		// these copies, not by reading SettingManager again.
		notifyFriendActive = SettingManager.getFriendActive();
		notifyComment = SettingManager.getCommentNotice();
		notifyeAtMe = SettingManager.getAtMeNotice();
		notifyNewfans = SettingManager.getNewfansNotice();
		notifyFootprint = SettingManager.getFootprintNotice();
		notifyVerify = SettingManager.getVerifyNotice();
		notifyFriendShare = SettingManager.getFriendNewShareNotice();
		notifyFriendChat = SettingManager.getFriendChat();
		/**
		 * 下面要根据判断设置更多设置里的按钮状态
		 */
		if (notifyFriendChat) {
			// setCompoundDrawablesWithIntrinsicBounds takes left, top, right and bottom resource
			// ids, where 0 means no drawable, so only the right-hand side shows the mark; for
			// example a stored true for private messages puts check_btn_checked on the right of
			// friendChat.
			friendChat.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.check_btn_checked, 0);
		} else {
			friendChat.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.check_btn_unchecked, 0);
		}
		
		if (notifyFriendActive) {
			friendActive.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.check_btn_checked, 0);
		} else {
			friendActive.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.check_btn_unchecked, 0);
		}
		
		if (notifyComment) {
			comment.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.check_btn_checked, 0);
		} else {
			comment.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.check_btn_unchecked, 0);
		}
		
		if (notifyeAtMe) {
			atMe.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.check_btn_checked, 0);
		} else {
			atMe.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.check_btn_unchecked, 0);
		}
		
		
		if (notifyNewfans) {
			newfans.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.check_btn_checked, 0);
		} else {
			newfans.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.check_btn_unchecked, 0);
		}
		
		if (notifyFootprint) {
			footprint.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.check_btn_checked, 0);
		} else {
			footprint.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.check_btn_unchecked, 0);
		}
		
		if (notifyVerify) {
			verifyBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.check_btn_checked, 0);
		} else {
			verifyBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.check_btn_unchecked, 0);
		}
		
		if (notifyFriendShare) {
			friendShareBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.check_btn_checked, 0);
		} else {
			friendShareBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.check_btn_unchecked, 0);
		}
	}


	/**
	 * One listener serves all nine buttons and tells them apart by view id; an id not listed falls
	 * through the switch and does nothing.
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		//返回键
		case R.id.backBtn:
			this.finish();
			break;
		//好友私信的提醒
		case R.id.friend_chat:
			// The branch is chosen by the current field: true means the switch is on, so it is
			// turned off, the icon becomes unchecked and false is stored; false goes the other
			// way. The same pattern repeats for each switch below.
			if (notifyFriendChat) {
				friendChat.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.check_btn_unchecked, 0);
				SettingManager.setFriendChat(false);
			} else {
				friendChat.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.check_btn_checked, 0);
				SettingManager.setFriendChat(true);
			}
			// The field is inverted only after the icon and the store were updated from its old
			// value, so a second click undoes the first: true gives unchecked and stored false,
			// the field becomes false, and the next click checks it and stores true.
			notifyFriendChat = notifyFriendChat ? false : true;
			break;
			//好友动态的提醒  
		case R.id.friend_active:
			
			if (notifyFriendActive) {
				friendActive.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.check_btn_unchecked, 0);
				SettingManager.setFriendActive(false);
			} else {
				friendActive.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.check_btn_checked, 0);
				SettingManager.setFriendActive(true);
			}
			notifyFriendActive = notifyFriendActive ? false : true;
			break;
		case R.id.at_me:
			if (notifyeAtMe) {
				atMe.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.check_btn_unchecked, 0);
				SettingManager.setAtMeNotice(false);
			} else {
				atMe.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.check_btn_checked, 0);
				SettingManager.setAtMeNotice(true);
			}
			notifyeAtMe = notifyeAtMe ? false : true;
			break;
		case R.id.newfans:
			if (notifyNewfans) {
				newfans.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.check_btn_unchecked, 0);
				SettingManager.setNewfansNotice(false);
			} else {
				newfans.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.check_btn_checked, 0);
				SettingManager.setNewfansNotice(true);
			}
			notifyNewfans = notifyNewfans ? false : true;
			break;
		case R.id.footprint:
			if (notifyFootprint) {
				footprint.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.check_btn_unchecked, 0);
				SettingManager.setFootprintNotice(false);
			} else {
				footprint.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.check_btn_checked, 0);
				SettingManager.setFootprintNotice(true);
			}
			notifyFootprint = notifyFootprint ? false : true;
			break;
		case R.id.comment:
			if (notifyComment) {
				comment.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.check_btn_unchecked, 0);
				SettingManager.setCommentNotice(false);
			} else {
				comment.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.check_btn_checked, 0);
				SettingManager.setCommentNotice(true);
			}
			notifyComment = notifyComment ? false : true;
			break;
		case R.id.verify:
			if (notifyVerify) {
				verifyBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.check_btn_unchecked, 0);
				SettingManager.setVerifyNotice(false);
			} else {
				verifyBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.check_btn_checked, 0);
				SettingManager.setVerifyNotice(true);
			}
			notifyVerify = notifyVerify ? false : true;
			break;
		case R.id.friend_share:
			if (notifyFriendShare) {
				friendShareBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.check_btn_unchecked, 0);
				SettingManager.setFriendNewShareNotice(false);
			} else {
				friendShareBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.check_btn_checked, 0);
				SettingManager.setFriendNewShareNotice(true);
			}
			notifyFriendShare = notifyFriendShare ? false : true;
			break;
		}
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		//友盟统计
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause(){
		super.onPause();
		//友盟统计
		MobclickAgent.onPause(this);
	}

}
