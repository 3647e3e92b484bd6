/*
 * Registration screen: it collects nickname, password, sex and agreement to the privacy statement,
 * validates them, then runs a background task that registers with the device ID and app channel.
 * On success it stores the new identity in UserInfoManager, marks task 1 as finished and
 * collected, and opens the avatar step. On failure it shows a toast. The back button and back key
 * both return to login, and destroying the screen cancels any registration still running.
 */
package com.obdato.mblog.regist;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obdato.mblog.BlogApplication;
import com.obdato.mblog.LoginActivity;
import com.obdato.mblog.PrivacyStatementActivity;
import com.obdato.mblog.R;
import com.obdato.mblog.UserInfoManager;
import com.obdato.mblog.entity.RegistResult;
import com.obdato.mblog.entity.Task;
import com.obdato.mblog.exception.HttpResponseException;
import com.obdato.mblog.factory.ObdatoFactory;
import com.obdato.mblog.utils.PatternUtil;
import com.obdato.mblog.utils.Util;
import com.mobclick.android.MobclickAgent;

import java.io.IOException;

public class RegistActivity extends Activity implements View.OnClickListener{

	/**
	 * Sex codes kept in mSex and passed to the server as they are; mSex starts as female and the
	 * two switch buttons flip it.
	 */
	private static final int SEX_FEMALE = 0;
	private static final int SEX_MALE = 1;
	private EditText nicknameEdt;
	private EditText passwordEdt;
	private TextView agreeTxt;
	private TextView statementTxt;
	private Button nextBtn;
	private Button backBtn;
	private Button mMaleBtn;
	private Button mFemaleBtn;
	private ProgressDialog progressDialog;
	/**
	 * Starts as true; tapping agreeTxt toggles it along with its check icon, and checkRegist
	 * refuses to register while it is false.
	 */
	private boolean isAgree = true;
	private boolean isRegist = false;
	private int mSex = SEX_FEMALE;
	/**
	 * Saved when the task starts so onRegistResult stores exactly what was sent, even if the
	 * fields change meanwhile.
	 */
	private String mNickName;
	private String mPassword;
	/**
	 * Only one registration runs at a time: a new one starts only when this is null or finished.
	 */
	private RegistTask mRegistTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.regist);
		initComponent();
		MobclickAgent.onError(this);
	}

	private TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

		}

	};

	private void initComponent() {
		backBtn = (Button)findViewById(R.id.backBtn);
		backBtn.setOnClickListener(this);
		nextBtn = (Button)findViewById(R.id.next_step);
		nextBtn.setOnClickListener(this);
		nicknameEdt = (EditText)findViewById(R.id.regist_nickname);
		nicknameEdt.addTextChangedListener(textWatcher);
		passwordEdt = (EditText)findViewById(R.id.regist_password);
		passwordEdt.addTextChangedListener(textWatcher);
		agreeTxt = (TextView)findViewById(R.id.agree_txt);
		agreeTxt.setOnClickListener(this);
		statementTxt = (TextView)findViewById(R.id.private_statement);
		statementTxt.setOnClickListener(this);
		// The dialog is cancelable, so back can dismiss it while the task keeps running; dismissal
		// resets isRegist.
		progressDialog = new ProgressDialog(this);
		progressDialog.setOwnerActivity(this);
		progressDialog.setMessage(getString(R.string.init_registing));
		progressDialog.setCancelable(true);
		progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				isRegist = false;
			}
		});

		mFemaleBtn = (Button) findViewById(R.id.btn_girl);
		mMaleBtn = (Button) findViewById(R.id.btn_man);

		mFemaleBtn.setOnClickListener(this);
		mMaleBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.backBtn:
			Intent lIntent = new Intent(RegistActivity.this, LoginActivity.class);
			// NEW_TASK with CLEAR_TOP reuses an existing login screen and drops the activities
			// above it; this screen then finishes.
			lIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(lIntent);
			RegistActivity.this.finish();
			break;
		case R.id.next_step:
			onRegist();
			break;
		case R.id.agree_txt:
			if (isAgree) {
				agreeTxt.setCompoundDrawablesWithIntrinsicBounds(R.drawable.init_check_not_selected, 0, 0, 0);
			} else {
				agreeTxt.setCompoundDrawablesWithIntrinsicBounds(R.drawable.init_check_selected, 0, 0, 0);
			}
			isAgree = isAgree ? false : true;
			break;
		case R.id.private_statement:
			Intent intent = new Intent(RegistActivity.this, PrivacyStatementActivity.class);
			startActivity(intent);
			break;
		case R.id.btn_girl:
			// Does nothing when female is already chosen; otherwise swaps the backgrounds and text
			// colours of both buttons.
			if (mSex == SEX_MALE) {
				v.setBackgroundResource(R.drawable.button_switch_right_selected);
				mFemaleBtn.setTextColor(getResources().getColor(R.color.white));
				mMaleBtn.setTextColor(getResources().getColor(R.color.default_text_color));
				mMaleBtn.setBackgroundResource(R.drawable.button_switch_left);
				mSex = SEX_FEMALE;
			}
			break;
		case R.id.btn_man:
			if (mSex == SEX_FEMALE) {
				v.setBackgroundResource(R.drawable.button_switch_left_selected);
				mMaleBtn.setTextColor(getResources().getColor(R.color.white));
				mFemaleBtn.setTextColor(getResources().getColor(R.color.default_text_color));
				mFemaleBtn.setBackgroundResource(R.drawable.button_switch_right);
				mSex = SEX_MALE;
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	/**
	 * Both dialog helpers post to the UI thread, so they can be called from task callbacks; the
	 * dismiss helper only dismisses a dialog that is showing.
	 */
	private void showProgressDialog() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (progressDialog != null) {
					progressDialog.show();
				}
			}
		});
	}
	private void dismissProgressDialog() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (progressDialog != null && progressDialog.isShowing()) {
					 progressDialog.dismiss();
				 }
			}
		});

	}
	/**
	 * Checks the nickname pattern, then the password pattern, then agreement, and shows a toast
	 * only for the first failure; the patterns come from string resources.
	 */
	private boolean checkRegist() {
		String nickname = nicknameEdt.getText().toString();
		String password = passwordEdt.getText().toString();
		if (!PatternUtil.isMatch(getString(R.string.regex_nickname), nickname)) {
			Toast.makeText(this, R.string.nickname_format_error, Toast.LENGTH_SHORT).show();
		} else if (!PatternUtil.isMatch(getString(R.string.regex_password), password)) {
			Toast.makeText(this, R.string.password_format_error, Toast.LENGTH_SHORT).show();
		} else if (!isAgree) {
			Toast.makeText(this, R.string.uncheck_private_statement_error, Toast.LENGTH_SHORT).show();
		} else {
			return true;
		}
		return false;
	}

	private void onRegist() {
		if (!checkRegist()) {
			return;
		}
		// A tap while a task is pending or running is ignored, so duplicate registrations are not
		// sent.
		if (mRegistTask == null || mRegistTask.getStatus() == AsyncTask.Status.FINISHED) {
			String nickname = nicknameEdt.getText().toString();
			String password = passwordEdt.getText().toString();
			mNickName = nickname;
			mPassword = password;
			TelephonyManager phoneMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			String deviceId = phoneMgr.getDeviceId();
			String channel = BlogApplication.getChannel();
			// Parameters keep a fixed order (nickname, password, device ID, channel), and
			// doInBackground reads them by index.
			mRegistTask = (RegistTask)new RegistTask().execute(nickname, password,deviceId,channel);
		}
	}

	/**
	 * Interrupts an unfinished task and drops the reference, so onRegist can start a new one.
	 */
	private void onCancelRegist() {
		if (mRegistTask != null && mRegistTask.getStatus() != AsyncTask.Status.FINISHED) {
			mRegistTask.cancel(true);
			mRegistTask = null;
		}
	}

	/**
	 * A mimier above 10 is taken as the new user ID. A value such as 10 or -1 is cast to int and
	 * passed to getRegistErrorTip, and a null gives the generic failure toast.
	 */
	private void onRegistResult(RegistResult result) {
		Long mimier = result.getMimier();
		if (mimier != null
				&& mimier > 10) {
			UserInfoManager.setMimier(mimier);
			UserInfoManager.setName(mNickName);
			UserInfoManager.setPassword(mPassword);
			UserInfoManager.setSex(Util.getString(mSex));
			UserInfoManager.setTask(result.getTaskInfo());
			// Experience starts at zero and then gains task 1's exp, so a task worth 5 leaves the
			// user at 5.
			UserInfoManager.setEmpiricValue(0);
			//设置第一个任务为已完成,已领取
			Task task = UserInfoManager.getTaskById(1);
			if (task != null) {
				UserInfoManager.addEmpiricValue(task.getExp());
				task.setFinishedCount(task.getFinishedCount()+1);
				task.setIsGet(1);
				UserInfoManager.updateTask(task);
			}
			Intent intent = new Intent(RegistActivity.this, RegistAvatarActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			RegistActivity.this.finish();

		} else if (mimier != null) {
			Toast.makeText(this, result.getRegistErrorTip((int)mimier.longValue()), Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, R.string.regist_failed, Toast.LENGTH_SHORT).show();
		}
	}

	private class RegistTask extends AsyncTask<String, Void, RegistResult> {
		/**
		 * String resource ID for the failure toast, set only in the catch blocks; 0 means nothing
		 * was caught, so a null result then gives the generic message.
		 */
		int mErrArg;

		@Override
		protected void onPreExecute() {
			showProgressDialog();
		}

		@Override
		protected RegistResult doInBackground(String... params) {
			String nickname = params[0];
			String password = params[1];
			String deviceId=params[2];
			String channel=params[3];

			RegistResult regResult = null;
			try {
				// mSex is read from the activity field at call time, on the background thread.
				regResult = ObdatoFactory.createUserInfoCenter().registNew(
						nickname, password, mSex,deviceId,channel);
			} catch (HttpResponseException e) {
				e.printStackTrace();
				mErrArg = R.string.request_server_error;
			} catch (IOException e) {
				e.printStackTrace();
				mErrArg = R.string.request_timeout_error;
			}
			return regResult;
		}

		@Override
		protected void onPostExecute(RegistResult result) {
			if (result != null) {
				onRegistResult(result);
			} else {
				if (mErrArg > 0) {
					Toast.makeText(getApplicationContext(), mErrArg,
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getApplicationContext(),
							R.string.regist_failed, Toast.LENGTH_SHORT).show();
				}
			}
			// Runs after either branch, so the dialog closes whether registration succeeded or
			// not.
			dismissProgressDialog();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key mirrors the back button and consumes the event; other keys get default
		// handling.
		if(event.getKeyCode()==KeyEvent.KEYCODE_BACK){
			Intent intent=new Intent(RegistActivity.this,LoginActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			return true;
		}else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onPause(){
		super.onPause();
		MobclickAgent.onPause(this);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A cancelled AsyncTask skips onPostExecute, so no result is handled after the activity is
		// gone.
		onCancelRegist();
	}
}
