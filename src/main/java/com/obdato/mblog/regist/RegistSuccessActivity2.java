/*
 * Shows the new account's name, password and number, all read from UserInfoManager, with an OK
 * button that opens the user guide.
 */
package com.obdato.mblog.regist;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obdato.mblog.R;
import com.obdato.mblog.UserInfoManager;
import com.obdato.mblog.utils.Util;
import com.mobclick.android.MobclickAgent;

/**
 * 注册成功界面
 */
public class RegistSuccessActivity2 extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.regist_success2);
		setupViews();

		MobclickAgent.onError(this);
	}

	private void setupViews() {
		findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Finishing drops this screen, so it is not returned to after the guide opens.
				Intent i = new Intent(RegistSuccessActivity2.this, RegistUserGuideActivity.class);
				startActivity(i);
				finish();
			}
		});

		TextView name = (TextView) findViewById(R.id.regist_nickname);
		TextView pwd = (TextView) findViewById(R.id.regist_password);
		TextView obdato = (TextView) findViewById(R.id.obdato);

		name.setText(UserInfoManager.getName());
		pwd.setText(UserInfoManager.getPassword());
		// The id is boxed to a Long before Util.getString formats it for the text view.
		obdato.setText(Util.getString(Long.valueOf(UserInfoManager.getMimier())));
	}
}
