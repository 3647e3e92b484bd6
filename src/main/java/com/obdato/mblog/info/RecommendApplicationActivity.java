/*
 * Shows a fixed web page of recommended applications in a WebView with JavaScript enabled, reusing
 * the privacy_statement layout with its title changed; the back button just finishes. Lifecycle
 * calls are passed to MobclickAgent for error and usage reporting.
 */
package com.obdato.mblog.info;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.obdato.mblog.R;
import com.mobclick.android.MobclickAgent;

public class RecommendApplicationActivity extends Activity {

	private static final String FILE_PATH_CHINESE = "http://www.microblog.example/playground.jsp";

	private WebView mWebView = null;
	private Button mBtnBack = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be called before setContentView, or the window feature request fails.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.privacy_statement);

		mWebView = (WebView) findViewById(R.id.webkitWebView);
		mBtnBack = (Button) findViewById(R.id.btn_back);

		mWebView.getSettings().setJavaScriptEnabled(true);

		mWebView.loadUrl(FILE_PATH_CHINESE);

		((TextView) findViewById(R.id.title))
				.setText(R.string.recommend_application);
		mBtnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		MobclickAgent.onError(this);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
