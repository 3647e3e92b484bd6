/*
 * Shows one circle, passed as the Parcelable "item" extra, and lets the user either edit its name
 * and introduction or ask to join it, depending on the IS_PRIMARY_OR_NOT extra. The done button
 * checks the name, then starts one of two AsyncTasks. Each task shows a progress dialog and calls
 * the circle center off the UI thread, turning exceptions into a string resource id in errMsg.
 * Back on the UI thread it shows a toast chosen by the server's result code. A successful edit is
 * written into CircleListActivity's static fields, the local cache, a broadcast and the chat
 * thread name before the screen closes.
 */
package com.obdato.mblog.circle;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obdato.mblog.R;
import com.obdato.mblog.UserInfoManager;
import com.obdato.mblog.circle.entity.CircleItem;
import com.obdato.mblog.dao.ThreadsDao;
import com.obdato.mblog.db.util.RadioCacheHelper;
import com.obdato.mblog.entity.Result;
import com.obdato.mblog.exception.HttpResponseException;
import com.obdato.mblog.factory.ObdatoFactory;
import com.obdato.mblog.utils.JabberUtil;
import com.obdato.mblog.utils.UIUtil;
import com.mobclick.android.MobclickAgent;

import java.io.IOException;

import org.apache.http.ParseException;

public class CircleDetailActivity extends Activity implements View.OnClickListener{
	/**
	 * Key of the intent extra that selects the mode; initComponent and onClick compare its value
	 * with IS_MEMBER_CHECK, CHECK and CHECK_OR_CHANGE.
	 */
	public static final String IS_PRIMARY_OR_NOT="is_primary_or_not";
	public static final String CHECK_OR_CHANGE="check_or_change";
	public static final String CHECK="check";
	public static final String IS_MEMBER_CHECK="is_member_check";
	private CircleItem circleItem;
	private TextView circleIdTxt, circleCreaterTxt,circleTypeTxt,circleLevelTxt;
	private EditText circleNameEdt;
	private EditText circleIntroduce;
	private TextView circleIntroduceTitle;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.circle_detail);
		// The item must be present, because initComponent reads it straight away.
		circleItem=(CircleItem) getIntent().getParcelableExtra("item");
		initComponent();	
		MobclickAgent.onError(this);
	}

	private void initComponent() {
		Button backButton = (Button) findViewById(R.id.backBtn);
		backButton.setOnClickListener(this);
		Button button=(Button) findViewById(R.id.doneBtn);
		button.setOnClickListener(this);
		TextView circle_creater=(TextView) findViewById(R.id.circle_creater);
		circle_creater.setText(circleItem.getCreater());
		TextView circle_type=(TextView) findViewById(R.id.circle_type);
		// Only type "1" sets a label here; any other type keeps the text the layout defines.
		if(circleItem.getType().equals("1")){
			circle_type.setText(R.string.c_private);
		}
		TextView circle_level=(TextView) findViewById(R.id.circle_level);
		circle_level.setText("1级");
		TextView circle_id=(TextView) findViewById(R.id.circle_id);
		circle_id.setText(circleItem.getId());
		circleNameEdt = (EditText) findViewById(R.id.circle_name);
		circleNameEdt.setText(circleItem.getName());
		
		circleIntroduce=(EditText) findViewById(R.id.circle_introduce);
		circleIntroduce.setText(circleItem.getIntroduction());
		// Once an earlier edit has succeeded, CircleListActivity's static flag is set, and the
		// stored name and introduction replace the item's values so a reopened screen shows the
		// latest edit; the flag is cleared when a circle row is clicked in the list.
		if(CircleListActivity.CIRCLE_NAME_IS_CHANGE ){
			circleNameEdt.setText(CircleListActivity.CIRCLE_NAME_CHANGE);
			circleIntroduce.setText(CircleListActivity.CIRCLE_INTRODUCE_CHANGE);
		}
		circleCreaterTxt = (TextView) findViewById(R.id.circle_creater);
		circleCreaterTxt.setText(circleItem.getCreater());
		circleTypeTxt = (TextView) findViewById(R.id.circle_type);
		circleLevelTxt = (TextView) findViewById(R.id.circle_level);
		circleIntroduceTitle = (TextView) findViewById(R.id.circle_introduce_title);
		// Member-check mode is read-only: the done button is hidden, so neither task can start
		// from this screen.
		if(getIntent().getStringExtra(IS_PRIMARY_OR_NOT).equals(IS_MEMBER_CHECK)){
			button.setVisibility(View.GONE);
			circleIntroduce.setFocusable(false);
			circleIntroduce.setFocusableInTouchMode(false);
			circleNameEdt.setFocusable(false);
			circleNameEdt.setFocusableInTouchMode(false);
		}
		// Check mode locks both fields and turns the done button into a join request; onClick then
		// runs ApplyJoinTask because the mode is not CHECK_OR_CHANGE.
		if(getIntent().getStringExtra(IS_PRIMARY_OR_NOT).equals(CHECK)){
			button.setBackgroundResource(R.drawable.button_blue);
			button.setText(R.string.circle_request);
			circleIntroduce.setFocusable(false);
			circleIntroduce.setFocusableInTouchMode(false);
			circleNameEdt.setFocusable(false);
			circleNameEdt.setFocusableInTouchMode(false);
		}
		if(getIntent().getStringExtra(IS_PRIMARY_OR_NOT).equals(CHECK_OR_CHANGE)){
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backBtn:
			finish();
			break;
		case R.id.doneBtn:
			String circleName=circleNameEdt.getText().toString();
			// The name check runs in every mode, including a join request where the field is
			// locked; for example "123" fails the digits-only regex, while "a1" passes.
			if(TextUtils.isEmpty(circleName)){
				Toast.makeText(this, R.string.circle_name_format_error, Toast.LENGTH_SHORT).show();
			}else if(circleName.matches("[0-9]+")){
				Toast.makeText(this, R.string.circle_name_can_not_number, Toast.LENGTH_SHORT).show();
			}else{
				 // Only CHECK_OR_CHANGE sends an edit; every other mode that reaches this point
				 // sends a join request.
				 if(getIntent().getStringExtra(IS_PRIMARY_OR_NOT).equals(CHECK_OR_CHANGE)){
				     new Chande_Circle_InformationTask().execute();
						}else{
							new ApplyJoinTask().execute();
						}
			}			
			break;
		default:
			break;
		}
	}
	
	class Chande_Circle_InformationTask extends AsyncTask<Void, Void, Result>{
		/**
		 * String resource id for a request failure; it stays 0 unless a catch block sets it, and
		 * onPostExecute tests it before the result.
		 */
		int errMsg;
		
		@Override
		protected void onPreExecute() {
			UIUtil.showProgressDialog(CircleDetailActivity.this, R.string.is_change_now);
			super.onPreExecute();
		}

		@Override
		protected Result doInBackground(Void... params) {
			Result result=null;
			try {
				// Sends the current user's id, the circle id and the current text of both fields.
				result=ObdatoFactory.createCircleCenter().modifyCircleInfo(UserInfoManager.getMimier(), circleItem.getId(), circleNameEdt.getText().toString(), circleIntroduce.getText().toString());
			} catch (ParseException e) {
				errMsg = R.string.request_parse_error;
				e.printStackTrace();
			} catch (IOException e) {
				errMsg = R.string.request_timeout_error;
				e.printStackTrace();
			} catch (HttpResponseException e) {
				errMsg = R.string.request_server_error;
				e.printStackTrace();
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(Result result) {
			if (errMsg > 0) {
				Toast.makeText(CircleDetailActivity.this, errMsg, Toast.LENGTH_SHORT).show();
			} else if (result != null) {
				String res = result.getResult();
				// Code "1" is success and codes "2" to "5" each map to a toast; any other code
				// shows nothing and only dismisses the dialog.
				if ("1".equals(res)) {
					// These static fields let CircleListActivity.onResume rename the clicked row,
					// and let this screen show the edit if it is opened again.
					CircleListActivity.CIRCLE_NAME_IS_CHANGE=true;
					CircleListActivity.CIRCLE_NAME_CHANGE=circleNameEdt.getText().toString();
					CircleListActivity.CIRCLE_INTRODUCE_CHANGE=circleIntroduce.getText().toString();
					circleItem.setName(circleNameEdt.getText().toString());
					RadioCacheHelper.updateACircle(getApplicationContext(), circleItem);
					// Receivers of this action get type 1 and the updated item.
					Intent circleBroadIntent=new Intent("com.obdato.mblog.circleChanged");
					circleBroadIntent.putExtra("type", 1);
					circleBroadIntent.putExtra("data", circleItem);
					sendBroadcast(circleBroadIntent);
					Intent circleMemberIntent = new Intent(CircleDetailActivity.this, CircleMemberActivity.class);
					// CLEAR_TOP brings an existing CircleMemberActivity forward and removes the
					// activities above it; "from" 96 is the value the list screen also sends for a
					// single circle.
					circleMemberIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);																				
					circleMemberIntent.putExtra("from", 96);
					circleMemberIntent.putExtra("item", circleItem);
					startActivity(circleMemberIntent);
					String threadId = circleItem.getRoomId();	
					// The chat thread is stored under the conference form of the room id, so the
					// id is converted before the trimmed new name is written.
					threadId	 = JabberUtil.toRoomConferenceId(threadId);
					ThreadsDao.updateThreadName(CircleDetailActivity.this.getApplicationContext(), threadId, circleNameEdt.getText().toString().trim());						
					finish();
			     }
				else
					if ("2".equals(res)) {
					Toast.makeText(CircleDetailActivity.this, R.string.circle_name_is_null, Toast.LENGTH_SHORT).show();
				} else if ("3".equals(res)) {
					Toast.makeText(CircleDetailActivity.this, R.string.circle_name_is_repeat, Toast.LENGTH_SHORT).show();
				} else if ("4".equals(res)) {
					Toast.makeText(CircleDetailActivity.this, R.string.circle_is_not_exist, Toast.LENGTH_SHORT).show();
				} else if ("5".equals(res)) {
					Toast.makeText(CircleDetailActivity.this, R.string.circle_is_not_belong_to_you, Toast.LENGTH_SHORT).show();
				} 
			}
			// Runs on every path, including failures and unrecognised codes, so the dialog never
			// stays open.
			UIUtil.dismissProgressDialog();
			super.onPostExecute(result);
		}
	}
	
	
	class ApplyJoinTask extends AsyncTask<Void, Void, Result> {
		int errMsg;

		@Override
		protected void onPreExecute() {
			UIUtil.showProgressDialog(CircleDetailActivity.this, R.string.send_apply);
			super.onPreExecute();
		}

		@Override
		protected Result doInBackground(Void... params) {
			Result result = null;
			try {
				// Sends the current user's id, the circle's getMimier value and the circle id.
				result = ObdatoFactory.createCircleCenter().applyJoin(
						UserInfoManager.getMimier(),
						circleItem.getMimier(),
						circleItem.getId());
			} catch (ParseException e) {
				errMsg = R.string.request_parse_error;
				e.printStackTrace();
			} catch (IOException e) {
				errMsg = R.string.request_timeout_error;
				e.printStackTrace();
			} catch (HttpResponseException e) {
				errMsg = R.string.request_server_error;
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(Result result) {
			if (errMsg > 0) {
				Toast.makeText(CircleDetailActivity.this, errMsg, Toast.LENGTH_SHORT).show();
			} else if (result != null) {
				String res = result.getResult();
				// Code "1" closes the screen, "0" and "2" show their own toasts, and any other
				// code shows nothing.
				if ("1".equals(res)) {
					Toast.makeText(CircleDetailActivity.this, R.string.apply_done, Toast.LENGTH_SHORT).show();
					finish();
				} else if ("0".equals(res)) {
					Toast.makeText(CircleDetailActivity.this, R.string.apply_failed, Toast.LENGTH_SHORT).show();
				} else if ("2".equals(res)) {
					Toast.makeText(CircleDetailActivity.this, R.string.you_is_in_the_circle, Toast.LENGTH_SHORT).show();
				} 
			}
			UIUtil.dismissProgressDialog();
			super.onPostExecute(result);
		}
	}

}
