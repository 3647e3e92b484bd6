/*
 * Lets the user change their nickname: the field starts with the stored name, and Done checks the
 * text against the regex_nickname pattern before sending it. The update runs in an AsyncTask that
 * sends the user's other stored profile values together with the new nickname. It maps the
 * server's result code to a toast through mHandler, and on success it stores the new name and
 * closes the screen. The progress dialog is shown before the request and dismissed in a finally
 * block, so it closes on every outcome, including exceptions.
 */
package com.obdato.mblog.info;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.obdato.mblog.R;
import com.obdato.mblog.UserInfoManager;
import com.obdato.mblog.factory.ObdatoFactory;
import com.obdato.mblog.info.entity.EditUserInfoResult;
import com.obdato.mblog.utils.PatternUtil;
import com.mobclick.android.MobclickAgent;

public class EditNicknameActivity extends Activity implements android.view.View.OnClickListener
{
	private static final int SHOW_PROGRESS_DIALOG=4001;
	private static final int SHOW_TOAST_MSG=4002;
	private EditText inputEdt;
	private Button backBtn;
	private ImageView clearText;
	private Button doneBtn;
	private ProgressDialog progressDialog;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info_edit_nickname);
		initComponent();
		initData();
		MobclickAgent.onError(this);
	}
	
	private void initComponent()
	{
		backBtn = (Button)findViewById(R.id.backBtn);
		backBtn.setOnClickListener(this);
		doneBtn = (Button)findViewById(R.id.doneBtn);
		doneBtn.setOnClickListener(this);
		inputEdt = (EditText)findViewById(R.id.edit_nickname);
		clearText = (ImageView)findViewById(R.id.clearText);
		clearText.setOnClickListener(this);
		// Not cancelable, so the user cannot dismiss the dialog while the request is running.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.submit_data));
		progressDialog.setCancelable(false);
	}
	
	private void initData()
	{
		inputEdt.setText(UserInfoManager.getName());
	}
	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
			case R.id.backBtn:
				EditNicknameActivity.this.finish();
				break;
			case R.id.doneBtn:
				postNickname();
				break;
			case R.id.clearText:
				inputEdt.setText("");
				break;
		}
	}
	
	private void postNickname()
	{
		final String nickname = inputEdt.getText().toString();
		// A failed match only shows the length-error toast and sends nothing.
		boolean isNameAccord = PatternUtil.isMatch(getString(R.string.regex_nickname),nickname);
		
		if(!isNameAccord)
		{
			Toast.makeText(this, R.string.nickname_length_error, Toast.LENGTH_SHORT).show();
		}
		else
		{
			new AsyncTask<Void, Void, Void>()
			{
				@Override
				protected void onPreExecute()
				{
					showProgressDialog(progressDialog);
				};
				@Override
				protected Void doInBackground(Void...params)
				{
					try
					{
						// Every argument except the nickname comes from UserInfoManager, so the
						// other profile values are resent unchanged; the fourth argument is null.
						EditUserInfoResult resultUserInfo  = ObdatoFactory.createUserInfoCenter().updateUserInfo(
								UserInfoManager.getMimier(),
								nickname,
								UserInfoManager.getPassword(),
								null,
								UserInfoManager.getSex(),
								UserInfoManager.getAge(),
								UserInfoManager.getProvince(),
								UserInfoManager.getCity(),
								UserInfoManager.getSchool(),
								UserInfoManager.getHobby(),
								UserInfoManager.getEmail(),
								UserInfoManager.getCountry());
						if(resultUserInfo!=null)
						{
							Message msg = Message.obtain();
							msg.what=SHOW_TOAST_MSG;
							// arg1 defaults to the success message and is overwritten for the
							// failure codes.
							msg.arg1=R.string.upload_user_info_success;
							// "1" means success: the stored name is updated, the toast is queued
							// and the activity finishes. "0", "2" and "3" show the failure,
							// name-taken and sensitive-character messages; any other value shows
							// nothing.
							if("1".equals(resultUserInfo.getResult()))
							{
								UserInfoManager.setName(nickname);
								mHandler.sendMessage(msg);
								EditNicknameActivity.this.finish();
							}
							else if("0".equals(resultUserInfo.getResult()))
							{
								msg.arg1=R.string.upload_user_info_failure;
								mHandler.sendMessage(msg);
							}
							else if("2".equals(resultUserInfo.getResult()))
							{
								msg.arg1=R.string.upload_user_info_name_exist;
								mHandler.sendMessage(msg);
							}
							else if("3".equals(resultUserInfo.getResult()))
							{
								msg.arg1=R.string.nack_have_sensitive_character;
								mHandler.sendMessage(msg);
							}
						}
						else
						{
							// A null result is reported the same way as result "0".
							Message msg = Message.obtain();
							msg.what=SHOW_TOAST_MSG;
							msg.arg1=R.string.upload_user_info_failure;
							mHandler.sendMessage(msg);
						}
					}
					catch (Exception e)
					{
						// An exception is logged and a failure toast is shown. The finally still
						// dismisses the dialog.
						e.printStackTrace();
						Message msg = Message.obtain();
						msg.what=SHOW_TOAST_MSG;
						msg.arg1=R.string.upload_user_info_failure;
						mHandler.sendMessage(msg);
					}
					finally
					{
						dismissProgressDiaglog(progressDialog);
					}

					return null;
				}

			}.execute();
		}
	}
	
	/**
	 * Both dialog helpers post to the UI thread, so they can be called from doInBackground; the
	 * dismiss helper checks isShowing first.
	 */
	private void showProgressDialog(final ProgressDialog dialog)
	{

		runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (dialog != null)
				{
					dialog.show();
				}
			}
		});
	}

	private void dismissProgressDiaglog(final ProgressDialog dialog)
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				if ((dialog != null) && dialog.isShowing())
				{
					dialog.dismiss();
				}
			}
		});
	}
	
	/**
	 * Created with the activity, so it handles messages on the UI thread, which lets toasts queued
	 * from doInBackground show. SHOW_TOAST_MSG treats arg1 as a string resource id.
	 * SHOW_PROGRESS_DIALOG shows the dialog when arg1 is 1 and otherwise dismisses it if it is
	 * showing.
	 */
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(android.os.Message msg)
		{

			switch (msg.what)
			{
				case SHOW_PROGRESS_DIALOG:
					int arg1 = msg.arg1;
					if (arg1 == 1)
					{
						progressDialog.show();
					}
					else
					{
						if (progressDialog.isShowing())
						{
							progressDialog.dismiss();
						}
					}
					break;
				case SHOW_TOAST_MSG:
					Toast.makeText(EditNicknameActivity.this, getString(msg.arg1), Toast.LENGTH_LONG).show();
					break;
			}
		}
	};
	
	@Override
	protected void onResume()
	{
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
