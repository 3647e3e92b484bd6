/*
 * A clickable text span that draws in the link colour without an underline. When tapped, it opens
 * RadioUserMainActivity with the stored name as the "user_info_name" extra.
 */
package com.obdato.mblog.radio.util;

import android.content.Context;
import android.content.Intent;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.obdato.mblog.radio.RadioUserMainActivity;

/**
 * 用户资料点击效果
 */
public class UserInfoSpan extends ClickableSpan {
	private final String mName;
	
	public UserInfoSpan(String name) {
		mName =name;
	}
	@Override
	public void updateDrawState(TextPaint ds) {
		ds.setUnderlineText(false);
		ds.setColor(ds.linkColor);
	}
	@Override
	public void onClick(View widget) {
		// The activity is started from the tapped view's own context.
		Context context = widget.getContext();
		
		Intent intent = new Intent(context, RadioUserMainActivity.class);
		intent.putExtra("user_info_name", mName);
		context.startActivity(intent);
	}

}
