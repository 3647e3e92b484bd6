/*
 * Starts either an automatic login from the stored mimier and password, or waits for the form.
 * Both paths run the same LoginTask with three strings: mimier, phone number and password, with
 * one of the first two left empty. While the task runs, a non-cancelable progress dialog covers
 * the screen. A mimier above 10 in the result stores the session through saveSession and replaces
 * this screen with MainActivity; anything else leaves the form with a toast. The
 * forgotten-password dialog is separate: it sends its SMS request on ThreadPoolUtil and posts the
 * toast back to the UI thread.
 */
package com.obdato.mblog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obdato.mblog.entity.LoginResult;
import com.obdato.mblog.entity.Result;
import com.obdato.mblog.exception.HttpResponseException;
import com.obdato.mblog.factory.ObdatoFactory;
import com.obdato.mblog.logic.UserInfoCenter;
import com.obdato.mblog.regist.RegistActivity;
import com.obdato.mblog.utils.PatternUtil;
import com.obdato.mblog.utils.ThreadPoolUtil;

import java.io.IOException;

/**
 * The launcher. With a stored session it logs in again, as the form does, and then opens
 * MainActivity; otherwise, or when that fails, it shows the login form (mimier or phone number,
 * and password).
 */
public class LoginActivity extends Activity implements View.OnClickListener {

	private EditText usernameEdt;
	private EditText passwordEdt;
	private ProgressDialog progressDialog;
	/**
	 * The last login started, kept so onLogin can tell whether one is still running.
	 */
	private LoginTask mLoginTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		usernameEdt = (EditText) findViewById(R.id.login_username);
		passwordEdt = (EditText) findViewById(R.id.login_password);
		((CheckBox) findViewById(R.id.show_password)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// A null transformation method shows the password as plain text; unchecking the
				// box brings the dots back.
				passwordEdt.setTransformationMethod(isChecked ? null : PasswordTransformationMethod.getInstance());
			}
		});
		((Button) findViewById(R.id.login_btn)).setOnClickListener(this);
		((Button) findViewById(R.id.regist_btn)).setOnClickListener(this);
		((TextView) findViewById(R.id.forget_password)).setOnClickListener(this);
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.init_logining));
		// Not cancelable, so the form cannot be used again until onPostExecute dismisses it.
		progressDialog.setCancelable(false);
		// Auto login runs only when a mimier above 0 and a non-empty password are both stored; the
		// phone slot is empty, as when a mimier is typed into the form.
		if (UserInfoManager.getMimier() > 0 && !TextUtils.isEmpty(UserInfoManager.getPassword())) {
			mLoginTask = (LoginTask) new LoginTask().execute(String.valueOf(UserInfoManager.getMimier()), "",
					UserInfoManager.getPassword());
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_btn:
			onLogin();
			break;
		case R.id.regist_btn:
			// RegistActivity brings the login screen back itself (back button and back key).
			startActivity(new Intent(this, RegistActivity.class));
			// Finishing keeps this screen out of the back stack.
			finish();
			break;
		case R.id.forget_password:
			showFindPasswordDialog();
			break;
		}
	}

	private void startMain() {
		startActivity(new Intent(this, MainActivity.class));
		// Finished so that Back in MainActivity does not return to the login form.
		finish();
	}

	private boolean isTelephone(String text) {
		return PatternUtil.isMatch(getString(R.string.regex_telephone), text);
	}

	private void onLogin() {
		String username = usernameEdt.getText().toString().trim();
		String password = passwordEdt.getText().toString();
		// The username is trimmed but the password is not, so spaces in the password count.
		if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
			Toast.makeText(this, R.string.input_username, Toast.LENGTH_SHORT).show();
			return;
		}
		// A tap while a login is still running starts nothing; a finished task is replaced by a
		// new one.
		if (mLoginTask == null || mLoginTask.getStatus() == AsyncTask.Status.FINISHED) {
			// The one field takes a mimier or a phone number; login wants them as separate params.
			boolean isPhone = isTelephone(username);
			mLoginTask = (LoginTask) new LoginTask().execute(isPhone ? "" : username, isPhone ? username : "", password);
		}
	}

	/**
	 * Stores the session. setMimier comes first: the password is encrypted with the mimier as key.
	 */
	private void saveSession(LoginResult result, String password) {
		UserInfoManager.setMimier(result.getMimier());
		UserInfoManager.setPassword(password);
		UserInfoManager.setName(result.getName());
		UserInfoManager.setHeadPortrait(result.getHead());
		UserInfoManager.setSex(result.getSex());
		UserInfoManager.setAge(result.getAge());
		UserInfoManager.setProvince(result.getProvince());
		UserInfoManager.setCity(result.getCity());
		UserInfoManager.setSchool(result.getSchool());
		UserInfoManager.setHobby(result.getFond());
		UserInfoManager.setEmail(result.getEmail());
		UserInfoManager.setCountry(result.getCountry());
		UserInfoManager.setTelephone(result.getTelephone());
		// An account whose result has no telephone is stored as not activated.
		UserInfoManager.setActivatingStatus(TextUtils.isEmpty(result.getTelephone())
				? UserInfoManager.UserActivatingStatus.UNACTIVATING : UserInfoManager.UserActivatingStatus.ACTIVATING);
		UserInfoManager.setEmpiricValue(result.getExp());
		UserInfoManager.setTask(result.getTaskInfo());
	}

	/**
	 * Params are mimier, phone number and password, in that order; the result is null when the
	 * request threw.
	 */
	private class LoginTask extends AsyncTask<String, Void, LoginResult> {
		/**
		 * String resource of the failure message. It stays 0 when the request itself returned,
		 * which selects the generic login-failure toast.
		 */
		int mErrArg;
		/**
		 * Kept from the params so that saveSession in onPostExecute can store the password that
		 * was sent.
		 */
		String mPassword;

		@Override
		protected void onPreExecute() {
			progressDialog.show();
		}

		@Override
		protected LoginResult doInBackground(String... params) {
			mPassword = params[2];
			try {
				return ObdatoFactory.createUserInfoCenter().login(params[0], params[1], params[2]);
			} catch (HttpResponseException e) {
				e.printStackTrace();
				mErrArg = R.string.request_server_error;
			} catch (IOException e) {
				e.printStackTrace();
				mErrArg = R.string.request_timeout_error;
			}
			// Reached only after an exception, so a null result from here always comes with
			// mErrArg set.
			return null;
		}

		@Override
		protected void onPostExecute(LoginResult result) {
			progressDialog.dismiss();
			// Like registration, only a mimier above 10 is an account; smaller values are error codes.
			if (result != null && result.getMimier() > 10) {
				saveSession(result, mPassword);
				startMain();
			} else {
				// Example: a timeout shows request_timeout_error, while a result with mimier 5
				// shows init_login_failed because mErrArg is still 0.
				Toast.makeText(LoginActivity.this, mErrArg > 0 ? mErrArg : R.string.init_login_failed,
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Asks for the bound phone number; the server sends the password there by SMS.
	 */
	private void showFindPasswordDialog() {
		final EditText telEdt = new EditText(this);
		telEdt.setHint(R.string.input_your_telephone);
		telEdt.setInputType(InputType.TYPE_CLASS_PHONE);
		new AlertDialog.Builder(this).setTitle(R.string.find_password).setMessage(R.string.find_password_tip)
				.setView(telEdt)
				.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						findPassword(telEdt.getText().toString().trim());
					}
				}).setNegativeButton(R.string.alert_dialog_cancel, null).show();
	}

	private void findPassword(final String telephone) {
		// Checked against the same phone regex as the login field, before any request is sent.
		if (!isTelephone(telephone)) {
			Toast.makeText(this, R.string.telephone_format_error, Toast.LENGTH_SHORT).show();
			return;
		}
		ThreadPoolUtil.execute(new Runnable() {

			@Override
			public void run() {
				// Any exception, a null result or a result other than "0" keeps this failure
				// message.
				int msg = R.string.operation_failed;
				try {
					Result result = ObdatoFactory.createUserInfoCenter().sendSms(telephone, UserInfoCenter.FIND_PASSWORD);
					// For sendSms, "0" means sent.
					if (result != null && "0".equals(result.getResult())) {
						msg = R.string.password_sent;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// A final copy, because the inner Runnable cannot capture msg, which is reassigned
				// above.
				final int toast = msg;
				// This code runs on a ThreadPoolUtil worker, so the toast is handed to the UI
				// thread.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(LoginActivity.this, toast, Toast.LENGTH_SHORT).show();
					}
				});
			}
		});
	}
}
