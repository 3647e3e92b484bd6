/*
 * Hosts three tab buttons and embeds one child activity at a time into the layout_body container
 * through the ActivityGroup's LocalActivityManager. onCreate embeds the invite-to-join message
 * list. Each tap clears the container, starts the matching child under a fixed id string and adds
 * that child's window. The two right-hand buttons open VerificationActivity, with CURRENT_MODE set
 * to 1 or 2. changeBackground keeps the pressed look on the button whose content is showing.
 */
package com.obdato.mblog.circle;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.obdato.mblog.R;
import com.obdato.mblog.info.VerificationActivity;
import com.mobclick.android.MobclickAgent;

public class MessageMainActivity extends ActivityGroup implements
		View.OnClickListener {

	private LinearLayout bodyView;
	Button button;
	Button getApplicationBtn;
	Button checkRespondBtn;
	Button getPhoneBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.circle_message_main);
		initComponent();

		// Uses the same intent and the same "getApplicationBtn" id as that button's click handler,
		// so the first content matches the tab marked pressed in initComponent.
		Intent intent = new Intent(MessageMainActivity.this, InviteJoinCircleMessageActivity.class);
		intent.putExtra(InviteJoinCircleMessageActivity.FROM, InviteJoinCircleMessageActivity.INVITE_JOIN);
		// With CLEAR_TOP, a later start under an id already in use discards that child and starts
		// a fresh one instead of reusing the old instance.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		bodyView.addView(getLocalActivityManager()
				.startActivity("getApplicationBtn", intent).getDecorView());

		MobclickAgent.onError(this);
	}

	private void initComponent() {
		bodyView = (LinearLayout) findViewById(R.id.layout_body);
		button = (Button) findViewById(R.id.backBtn);
		button.setOnClickListener(this);
		getApplicationBtn = (Button) findViewById(R.id.getApplicationBtn);
		getApplicationBtn.setOnClickListener(this);
		getApplicationBtn.setBackgroundResource(R.drawable.button_left_pressed);
		getPhoneBtn = (Button) findViewById(R.id.getPhoneBtn);
		getPhoneBtn.setOnClickListener(this);
		checkRespondBtn = (Button) findViewById(R.id.checkRespondBtn);
		checkRespondBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backBtn:
			finish();
			break;
		case R.id.getApplicationBtn:
			changeBackground(v);
			// The container is emptied first so that only the newly started child's window is
			// showing.
			bodyView.removeAllViews();
			Intent intent = new Intent(MessageMainActivity.this, InviteJoinCircleMessageActivity.class);
			intent.putExtra(InviteJoinCircleMessageActivity.FROM, InviteJoinCircleMessageActivity.INVITE_JOIN);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			bodyView.addView(getLocalActivityManager()
					.startActivity("getApplicationBtn", intent).getDecorView());
			break;
		case R.id.getPhoneBtn:
			changeBackground(v);
			bodyView.removeAllViews();
			intent = new Intent(MessageMainActivity.this, VerificationActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra(VerificationActivity.CURRENT_MODE, 1);
			bodyView.addView(getLocalActivityManager().startActivity(
					"getPhoneBtn", intent).getDecorView());
			break;
		case R.id.checkRespondBtn:
			changeBackground(v);
			bodyView.removeAllViews();
			intent = new Intent(MessageMainActivity.this, VerificationActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra(VerificationActivity.CURRENT_MODE, 2);
			bodyView.addView(getLocalActivityManager().startActivity(
					"checkRespondBtn", intent).getDecorView());
			break;
		default:
			break;
		}
	}

	/**
	 * Every case sets all three backgrounds, so exactly one button looks pressed; the left, center
	 * and right drawables follow the buttons' order.
	 */
	private void changeBackground(View v) {
		switch (v.getId()) {
		case R.id.getApplicationBtn:
			getApplicationBtn.setBackgroundResource(R.drawable.button_left_pressed);
			getPhoneBtn.setBackgroundResource(R.drawable.button_center);
			checkRespondBtn.setBackgroundResource(R.drawable.button_right);
			break;
		case R.id.getPhoneBtn:
			getApplicationBtn.setBackgroundResource(R.drawable.button_left);
			getPhoneBtn.setBackgroundResource(R.drawable.button_center_pressed);
			checkRespondBtn.setBackgroundResource(R.drawable.button_right);
			break;
		case R.id.checkRespondBtn:
			getApplicationBtn.setBackgroundResource(R.drawable.button_left);
			getPhoneBtn.setBackgroundResource(R.drawable.button_center);
			checkRespondBtn.setBackgroundResource(R.drawable.button_right_pressed);
			break;
		default:
			break;
		}

	}

}
