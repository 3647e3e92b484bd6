/*
 * Lets the user create a circle. The done button runs createCircle, which checks the name on the
 * UI thread and then calls the circle service on a pool thread. The worker reads the returned
 * item's mimier as either the new circle's value or a status code. On success it stores the new
 * circle's fields on the activity, caches the item and broadcasts the change. Every outcome
 * becomes a string resource id that is sent to the UI thread through mHandler and shown as a
 * toast. On success a posted task builds a CircleItem from the stored fields, opens the member
 * screen and finishes.
 */
package com.obdato.mblog.circle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obdato.mblog.R;
import com.obdato.mblog.UserInfoManager;
import com.obdato.mblog.circle.entity.CircleItem;
import com.obdato.mblog.db.util.RadioCacheHelper;
import com.obdato.mblog.exception.HttpResponseException;
import com.obdato.mblog.factory.ObdatoFactory;
import com.obdato.mblog.utils.ThreadPoolUtil;
import com.obdato.mblog.utils.Util;
import com.mobclick.android.MobclickAgent;

import java.io.IOException;

import org.apache.http.ParseException;

public class AddCircleActivity extends Activity implements View.OnClickListener {
	private EditText circleNameEdt;
	private EditText circleIntroduceEdt;
	private Button privateCircleBtn;
	private Button publicCircleBtn;
	/**
	 * Starts false and picks between public and private creation, and also the type "2" or "1" on
	 * the item built after success.
	 */
	private boolean isPublic=false;
	private TextView circleTypeIntroduce;
	private TextView circleIntroduceTitle;
	/**
	 * Message code whose arg1 carries a string resource id to show as a toast.
	 */
	private static final int WHAT_SHOW_TOAST = 350000;
	/**
	 * Created with the activity on the UI thread, so the pool thread can queue toasts here. arg1
	 * goes straight to makeText as a resource id.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case WHAT_SHOW_TOAST:
				
				Toast.makeText(getApplicationContext(), msg.arg1, Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Written by the pool thread on success and read later by the posted runnable when it builds
	 * the item for the member screen. mimier holds the returned value, which is always greater
	 * than 3 here.
	 */
	public long mimier;
	public String circleId;
	public int count;
	public String roomId;
	public String roomPassword;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.circle_add);
		initComponent();
		
		MobclickAgent.onError(this);
	}

	private void initComponent() {
		Button backBtn = (Button) findViewById(R.id.backBtn);
		backBtn.setOnClickListener(this);
		Button doneBtn=(Button) findViewById(R.id.doneBtn);
		doneBtn.setOnClickListener(this);
		circleNameEdt=(EditText) findViewById(R.id.circle_name);
		privateCircleBtn=(Button) findViewById(R.id.circle_private);
		privateCircleBtn.setOnClickListener(this);
		publicCircleBtn=(Button) findViewById(R.id.circle_public);
		publicCircleBtn.setOnClickListener(this);
		circleIntroduceTitle=(TextView) findViewById(R.id.circle_introduce_title);
		circleIntroduceEdt=(EditText) findViewById(R.id.circle_introduce);
		circleTypeIntroduce=(TextView) findViewById(R.id.circle_detail);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backBtn:
			this.finish();
			break;
		case R.id.doneBtn:
			createCircle();
			break;
		// Only shows a notice and leaves isPublic unchanged.
		case R.id.circle_public:
			Toast.makeText(this, R.string.not_open_add_public_circle, Toast.LENGTH_SHORT).show();
				break;
		default:
			break;
		}
	}

	/**
	 * Both texts are captured as finals for the worker. An empty name is rejected, and so is a
	 * name made only of digits, such as "123". A name like "a12" passes, because matches requires
	 * the whole string to be digits.
	 */
	private void createCircle() {
		final String circleName=circleNameEdt.getText().toString();
		final String circleIntroduce=circleIntroduceEdt.getText().toString();
		if(TextUtils.isEmpty(circleName)){
			Toast.makeText(this, R.string.circle_name_format_error, Toast.LENGTH_SHORT).show();
		}else if(circleName.matches("[0-9]+")){
			Toast.makeText(this, R.string.circle_name_can_not_number, Toast.LENGTH_SHORT).show();
		}else{
			
			ThreadPoolUtil.execute(new Runnable() {
				
				@Override
				public void run() {
					// 0 means nothing to report yet. Any positive value is a string resource id,
					// either for an error or for the success message.
					int errArg=0;
					CircleItem result=null;
					try {
						if(isPublic){
							result=ObdatoFactory.createCircleCenter()
								.addPublicCircle(UserInfoManager.getMimier(), circleName, circleIntroduce);
						}else {
							// The private path sends an empty string instead of the typed
							// introduction.
							result=ObdatoFactory.createCircleCenter()
								.addPrivateCircle(UserInfoManager.getMimier(), circleName, "");
						}
					} catch (ParseException e) {
						e.printStackTrace();
						errArg = R.string.request_parse_error;
					} catch (IOException e) {
						e.printStackTrace();
						errArg = R.string.request_timeout_error;
					} catch (HttpResponseException e) {
						e.printStackTrace();
						errArg = R.string.request_server_error;
					}
					
					// A request exception ends the work here with its toast, and no result is
					// examined.
					if(errArg>0){
						Message message=mHandler.obtainMessage(WHAT_SHOW_TOAST, errArg, 0);
						mHandler.sendMessage(message);
					}else{
						if(result!=null){
							
							//返回值大于3时为新圈子的mimier，否则为错误码
							int res = Util.getInteger(Long.valueOf(result.getMimier()),0);
							if(res>3){
								AddCircleActivity.this.mimier = res;
								AddCircleActivity.this.circleId = result.getId();
								AddCircleActivity.this.count = result.getCount();
								AddCircleActivity.this.roomId = result.getRoomId();
								AddCircleActivity.this.roomPassword = result.getRoomPassword();
								
								errArg = R.string.add_circle_success;
								
								
								// The item is cached first and then broadcast with type 0 and the
								// item as data, so listeners get the same object that was stored.
								RadioCacheHelper.insertACircle(getApplicationContext(), result);
								
								Intent circleBroadIntent = new Intent("com.obdato.mblog.circleChanged");
								
								circleBroadIntent.putExtra("type", 0);
								circleBroadIntent.putExtra("data", result);
								sendBroadcast(circleBroadIntent);
								
							}
							else {
								if(res == 0){
									errArg = R.string.add_circle_failed;
								}else if(res == -1){
									errArg = R.string.circle_name_exist_error;	//圈子名称已被占用
								}else if(res == 2){
									errArg = R.string.circle_mimier_equals_zero;
								}else if(res == 1){
									errArg = R.string.circle_equals_system_name;	//圈子名称等于系统命名
								}else if(res == 3){
									errArg = R.string.your_circle_is_all;	//圈子数量已满
								}
							}
							
							
							
						}else{
							// A null item from the service counts as a plain failure.
							errArg = R.string.add_circle_failed;
						}
						// The toast is sent for both success and failure, before any navigation.
						Message message=mHandler.obtainMessage(WHAT_SHOW_TOAST, errArg, 0);
						mHandler.sendMessage(message);
						
						// Success is recognised by the resource id. The navigation is posted to
						// the same handler, so it runs on the UI thread after the toast message
						// that is already queued.
						if(errArg == R.string.add_circle_success){
							mHandler.post(new Runnable() {
								
								@Override
								public void run() {
									
									setResult(RESULT_OK);
									
									// Server fields come from the activity fields set above, and
									// the name and introduction come from the form. The mimier set
									// here is the current user's, not the stored mimier field.
									CircleItem mCircleItem=new CircleItem();
									mCircleItem.setMimier( UserInfoManager.getMimier());
									mCircleItem.setId(circleId);
									mCircleItem.setName(circleName);
									mCircleItem.setCount(count);
									mCircleItem.setCreater( UserInfoManager.getName());
									if(isPublic){
										mCircleItem.setType("2");
									}else{
										mCircleItem.setType("1");
									}
									mCircleItem.setIntroduction(circleIntroduce);
									mCircleItem.setRoomId(roomId);
									mCircleItem.setRoomPassword(roomPassword);
									
									String title = getString(R.string.string_and_count, mCircleItem.getName(), mCircleItem.getCount());
									Intent oneCircleMember_intent = new Intent(AddCircleActivity.this, CircleMemberActivity.class);
									oneCircleMember_intent.putExtra("title", title);
									// Passes the same "from" value 96 that
									// AddMemberFromAllActivity uses when it returns to the member
									// screen.
									oneCircleMember_intent.putExtra("from", 96);
									oneCircleMember_intent.putExtra("item", mCircleItem);
									startActivity(oneCircleMember_intent);
									// Finishing removes the form, so Back from the member screen
									// does not return to it.
									AddCircleActivity.this.finish();
								}
							});
						}
					}
				}
			});
		}
	}
}
