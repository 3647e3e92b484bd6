/*
 * Binds the user's telephone number to the account using an SMS verify code. The send button
 * starts a 30 second countdown driven by handler and countDownRunnable. The finish button submits
 * number and code from a pool thread, and helper methods move toasts, button text and dialog
 * dismissal back to the UI thread. The activity stays bound to SynchronizeContactService from
 * onCreate to onDestroy so a successful binding can start contact sync at once.
 */
package com.obdato.mblog.info;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.obdato.mblog.R;
import com.obdato.mblog.UserInfoManager;
import com.obdato.mblog.entity.Result;
import com.obdato.mblog.exception.HttpResponseException;
import com.obdato.mblog.factory.ObdatoFactory;
import com.obdato.mblog.service.SynchronizeContactService;
import com.obdato.mblog.utils.PatternUtil;
import com.obdato.mblog.utils.ThreadPoolUtil;
import com.obdato.mblog.utils.Util;

import java.io.IOException;

import org.apache.http.ParseException;

public class ActiveTelephoneActivity extends Activity implements View.OnClickListener {
	private Button sendCodeBtn;
	private EditText phoneEdt;
	private EditText codeEdt;
	private ProgressDialog progressDialog;
	
	private static final int REFRESH_COUNT_DOWN = 29001;
	private static final long RESEND_VERIFY_CODE_PERIOD = 30 * 1000;// 30s
	/**
	 * Wall-clock start in ms of the current countdown, set once a code is sent; handler measures
	 * elapsed time against it rather than counting ticks.
	 */
	private long countDownTime = 0;
	
	/**
	 * Set and cleared by sychContactConnection; it stays null until the bind completes and again
	 * after a disconnect, which is why active() checks it.
	 */
	private SynchronizeContactService synchronizeContactService;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info_activcation_telephone);
		initComponent();
		Intent intent = new Intent();
		intent.setClass(this, SynchronizeContactService.class);
		// BIND_AUTO_CREATE creates the service if needed; the bind is undone in onDestroy.
		bindService(intent, sychContactConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		unbindService(sychContactConnection);
		super.onDestroy();
	}
	
	private void initComponent() {
		Button backBtn = (Button) findViewById(R.id.backBtn);
		backBtn.setOnClickListener(this);
		Button okBtn = (Button) findViewById(R.id.finish_btn);
		okBtn.setOnClickListener(this);
		sendCodeBtn = (Button) findViewById(R.id.sms_resend_count_down);
		sendCodeBtn.setOnClickListener(this);
		phoneEdt = (EditText) findViewById(R.id.telephone);
		// Prefilled with the stored number, which a successful activation overwrites.
		phoneEdt.setText(UserInfoManager.getTelephone());
		codeEdt = (EditText) findViewById(R.id.verify_code);
		progressDialog = new ProgressDialog(this);
		// Cancelable, so it may already be gone when dismissProgressDialog runs; that method
		// checks isShowing first.
		progressDialog.setCancelable(true);
		progressDialog.setMessage(getString(R.string.activiting));
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.backBtn:
			finish();
			break;
		case R.id.sms_resend_count_down:
			resendVerifyCode();
			break;
		case R.id.finish_btn:
			active();
			break;
		}
	}

	private void dismissProgressDialog() {
		runOnUiThread(new Runnable(){

			@Override
			public void run() {
				if(progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
		});
	}
	
	/**
	 * Checks the number format and a non-empty code on the UI thread before any request is made.
	 * The server result code picks the message: 0 number bound by others, 1 wrong code, 2 already
	 * bound by this user, 3 error, 4 success.
	 */
	private void active() {
		final String telephone = phoneEdt.getText().toString();
		final String code = codeEdt.getText().toString();
		if(!PatternUtil.isMatch(getString(R.string.regex_telephone), telephone)) {
			Toast.makeText(this, R.string.telephone_format_error, Toast.LENGTH_SHORT).show();
		}else if(TextUtils.isEmpty(code)) {
			Toast.makeText(this, R.string.input_varify_code, Toast.LENGTH_SHORT).show();
		} else {
			progressDialog.show();
			ThreadPoolUtil.execute(new Runnable() {

				@Override
				public void run() {
					try {
						Result result = ObdatoFactory.createUserInfoCenter().activeTelephone(UserInfoManager.getMimier(), telephone, code);
						if (result != null) {
							String toastMsg = "";
							if ("0".equals(result.getResult())) {
								toastMsg = getString(R.string.active_telephone_already_bind_by_others);
							} else if ("1".equals(result.getResult())) {
								toastMsg = getString(R.string.active_verify_code_error);
							} else if ("2".equals(result.getResult())) {
								toastMsg = getString(R.string.active_telephone_already_bind_by_yourself);
							} else if ("3".equals(result.getResult())) {
								toastMsg = getString(R.string.active_error);
							} else if("4".equals(result.getResult())) {
								toastMsg = getString(R.string.active_success);
								// Activating status 1 is the value AchievementActivity reads to
								// mark the bind-telephone task complete.
								UserInfoManager.setActivatingStatus(1);
								UserInfoManager.setTelephone(telephone);
								if (synchronizeContactService != null) {
									synchronizeContactService
											.startSynchronizeContact();
								}
								finish();
							}
							showToast(toastMsg, Toast.LENGTH_SHORT);
						} else {
							showToast(getString(R.string.active_error), Toast.LENGTH_SHORT);
						}
					}catch(ParseException e) {
						showToast(getString(R.string.request_parse_error),
								Toast.LENGTH_SHORT);
						e.printStackTrace();
					}catch (IOException e) {
						showToast(getString(R.string.request_timeout_error),
								Toast.LENGTH_SHORT);
						e.printStackTrace();
					} catch (HttpResponseException e) {
						showToast(getString(R.string.request_server_error),
								Toast.LENGTH_SHORT);
						e.printStackTrace();
					}finally {
						dismissProgressDialog();
					}
				}
			});
		}
	
	}

	private void resendVerifyCode() {
		final String phone = phoneEdt.getText().toString();
		if(!PatternUtil.isMatch(getString(R.string.regex_telephone), phone)) {
			Toast.makeText(this, R.string.telephone_format_error, Toast.LENGTH_SHORT).show();
		} else {
			// Disabled at once so another tap cannot send a second SMS while the request is
			// pending; it is enabled again on failure or when the countdown ends.
			sendCodeBtn.setClickable(false);
			ThreadPoolUtil.execute(new Runnable() {

				@Override
				public void run() {
					try {
						Result result = ObdatoFactory.createUserInfoCenter()
								.sendSms(phone, "codeCheck");
						if (result != null && "0".equals(result.getResult())) {
							showToast(getString(R.string.verify_code_send),
									Toast.LENGTH_SHORT);

							// Shows the full 30 seconds straight away, before the first tick
							// arrives 500 ms later.
							long seconds = RESEND_VERIFY_CODE_PERIOD / 1000;
							setCountDownText(
									getString(
											R.string.resend_verify_code_count_down,
											Util.getString(seconds)), false);
							ActiveTelephoneActivity.this.countDownTime = System
									.currentTimeMillis();
							// handler belongs to the UI thread, so the tick chain runs there even
							// though it starts from this pool thread.
							handler.post(countDownRunnable);
						} else {
							throw new Exception();
						}
					} catch (Exception e) {
						e.printStackTrace();
						showToast(getString(R.string.operation_failed),
								Toast.LENGTH_SHORT);
						setCountDownText(getString(R.string.get_veriry_code),
								true);
					}
				}
			});
		}
	}
	
	/**
	 * Each REFRESH_COUNT_DOWN tick recomputes the time left from countDownTime and posts
	 * countDownRunnable for the next tick. E.g. 12,400 ms elapsed gives (30000 - 12400) / 1000 =
	 * 17 seconds. At 30 s or more the button is restored and the chain stops.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what) {
			case REFRESH_COUNT_DOWN:
				long countDown = System.currentTimeMillis() - countDownTime;
				if(countDown < RESEND_VERIFY_CODE_PERIOD) {
					long leftTime = (RESEND_VERIFY_CODE_PERIOD - countDown) / 1000;
					sendCodeBtn.setText(getString(R.string.resend_verify_code_count_down, Util.getString(leftTime)));
					sendCodeBtn.setClickable(false);
					sendCodeBtn.setBackgroundResource(R.drawable.button_disabled);
					handler.post(countDownRunnable);
				} else {
					sendCodeBtn.setText(getString(R.string.get_veriry_code));
					sendCodeBtn.setClickable(true);
					sendCodeBtn.setBackgroundResource(R.drawable.button_blue);
				}
				break;
			}
		}
		
	};
	
	/**
	 * Schedules one REFRESH_COUNT_DOWN message 500 ms ahead; the half-second step keeps the
	 * whole-second display current.
	 */
	private Runnable countDownRunnable = new Runnable(){
		
		@Override
		public void run() {
			handler.sendEmptyMessageDelayed(REFRESH_COUNT_DOWN, 500);
		}
	};
	
	private ServiceConnection sychContactConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			synchronizeContactService = null;
		}

		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder binder) {
			synchronizeContactService = ((SynchronizeContactService.SychContactBinder) binder)
					.getService();
		}
	};

	/**
	 * Called from pool threads, so the button change is posted to the UI thread.
	 */
	private void setCountDownText(final String text, final boolean clickable) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				sendCodeBtn.setText(text);
				sendCodeBtn.setClickable(clickable);
			}
		});
	}
	
	/**
	 * Called from pool threads; a Toast has to be shown from the UI thread, so it is posted there.
	 */
	private void showToast(final String text, final int duration) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(ActiveTelephoneActivity.this, 
						text, duration).show();
			}
		});
	}
}
