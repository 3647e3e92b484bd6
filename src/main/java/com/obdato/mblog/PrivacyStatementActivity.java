package com.obdato.mblog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;

/**
 * Shows the privacy statement, a page of the mobile site (where AboutActivity's help page is too),
 * in a WebView. Back closes it.
 */
public class PrivacyStatementActivity extends Activity {

	private static final String STATEMENT_URL = "http://mobile.sample-blog.example/privacy.html";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.privacy_statement);

		((WebView) findViewById(R.id.webkitWebView)).loadUrl(STATEMENT_URL);
		((Button) findViewById(R.id.btn_back)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
