/*
 * Lets the user pick who may add them as a contact, using the codes 0, 1 and 2 on three buttons.
 * The screen first draws the choice stored in SettingManager; a click redraws the new choice at
 * once, then handleSetting sends it to the server on a pool thread. Only a reply whose result is
 * "1" writes the code to SettingManager; a failed reply or a caught exception shows a toast and
 * redraws the stored choice, undoing the early redraw.
 */
package com.obdato.mblog.more;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.obdato.mblog.R;
import com.obdato.mblog.SettingManager;
import com.obdato.mblog.UserInfoManager;
import com.obdato.mblog.entity.Result;
import com.obdato.mblog.exception.HttpResponseException;
import com.obdato.mblog.factory.ObdatoFactory;
import com.obdato.mblog.utils.ThreadPoolUtil;
import com.mobclick.android.MobclickAgent;

import java.io.IOException;

import org.apache.http.ParseException;

/**
 * 隐私权设置
 * 
 */
public class PrivacyActivity extends Activity implements View.OnClickListener {

	private Button backBtn;
	private Button needVerifyBtn, noNeedVerifyBtn, refuseBtn;

	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_system_privacy);
		
		initComponent();
		//友盟统计，异常统计
		MobclickAgent.onError(this);
	}

	private void initComponent() {
		backBtn = (Button) findViewById(R.id.backBtn);
		needVerifyBtn = (Button) findViewById(R.id.needVerifyBtn);
		noNeedVerifyBtn = (Button) findViewById(R.id.noNeedVerifyBtn);
		refuseBtn = (Button) findViewById(R.id.refuseBtn);
		
		backBtn.setOnClickListener(this);
		needVerifyBtn.setOnClickListener(this);
		noNeedVerifyBtn.setOnClickListener(this);
		refuseBtn.setOnClickListener(this);
		
		// A stored value other than 0, 1 or 2 matches no case in switchSetting, leaving all three
		// buttons as the layout drew them.
		int setting = SettingManager.getPrivacy();
		switchSetting(setting);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backBtn:
			this.finish();
			break;
		// Codes used throughout: 1 refuses everyone, 2 needs verification, 0 allows anyone. The
		// buttons are redrawn before the request so the tap shows at once.
		case R.id.refuseBtn:
			switchSetting(1);
			handleSetting(1);
			break;
		case R.id.needVerifyBtn:
			switchSetting(2);
			handleSetting(2);
			break;
		case R.id.noNeedVerifyBtn:
			switchSetting(0);
			handleSetting(0);
			break;
		}
	}
	
	/**
	 * 禁止任何人加我,需要验证,允许任何人加我
	 * @param setting
	 */
	public void switchSetting(int setting) {
		// One button gets the more_choose icon on its right and the blue text color, while the
		// other two lose their icon and turn black.
		int chosenColor = getResources().getColor(R.color.blue_bg);
		switch(setting) {
		case 0:
			needVerifyBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			noNeedVerifyBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.more_choose, 0);
			refuseBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			needVerifyBtn.setTextColor(Color.BLACK);
			noNeedVerifyBtn.setTextColor(chosenColor);
			refuseBtn.setTextColor(Color.BLACK);
			break;
		case 1:
			needVerifyBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			noNeedVerifyBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			refuseBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.more_choose, 0);
			needVerifyBtn.setTextColor(Color.BLACK);
			noNeedVerifyBtn.setTextColor(Color.BLACK);
			refuseBtn.setTextColor(chosenColor);
			break;
		case 2:
			needVerifyBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.more_choose, 0);
			noNeedVerifyBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			refuseBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			needVerifyBtn.setTextColor(chosenColor);
			noNeedVerifyBtn.setTextColor(Color.BLACK);
			refuseBtn.setTextColor(Color.BLACK);
			break;
		}
	}

	/**
	 * The request goes to a pool thread so the UI thread is not held while it waits; the code is
	 * final so the Runnable can read it.
	 */
	private void handleSetting(final int newPrivacyType) {
		ThreadPoolUtil.execute(new Runnable() {
			@Override
			public void run() {
				postSetting(newPrivacyType);
			}
		});
	}

	/**
	 * synchronized on the activity, so two quick taps post one after the other rather than at the
	 * same time.
	 */
	private synchronized void postSetting(final int privacyType) {
		try {
			final Result result = ObdatoFactory.createUserInfoCenter().setAddContactPrivacy(
					UserInfoManager.getMimier(), privacyType);

			// The reply is handled on the UI thread because it touches views. For example,
			// choosing 2 while 0 is stored: success stores 2, a failure redraws 0.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (result != null && "1".equals(result.getResult())) {
						SettingManager.setPrivacy(privacyType);
					} else {
						Toast.makeText(PrivacyActivity.this,
								R.string.operation_failed, Toast.LENGTH_SHORT)
								.show();
						switchSetting(SettingManager.getPrivacy());
					}
				}
			});
		} catch (ParseException e) {
			showToast(R.string.request_parse_error, Toast.LENGTH_SHORT);
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			showToast(R.string.request_timeout_error, Toast.LENGTH_SHORT);
		} catch (HttpResponseException e) {
			showToast(R.string.request_server_error, Toast.LENGTH_SHORT);
			e.printStackTrace();
		}
	}

	/**
	 * Every exception path ends here, restoring the buttons from the stored code, which the failed
	 * request left unchanged.
	 */
	private void showToast(final int resId, final int duration) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(PrivacyActivity.this, resId, duration)
				.show();
				switchSetting(SettingManager.getPrivacy());
			}
		});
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
