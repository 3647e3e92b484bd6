/*
 * Search hub screen whose bindClickViews routes each tapped view by its id: back finishes the
 * activity, the search button runs a keyword user search, and the other ids open user, circle,
 * topic or site search screens. Extras tell each target screen which mode to use.
 */
package com.obdato.mblog.radio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.obdato.mblog.R;
import com.obdato.mblog.circle.HotCircleActivity;
import com.obdato.mblog.circle.SearchPublicCircleActivity;
import com.mobclick.android.MobclickAgent;

public class WeiYuSearchActivity extends Activity {

	
	private EditText mSearchText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_layout);
		mSearchText  = (EditText) findViewById(R.id.search_edt);
		// Registers MobclickAgent error reporting for this activity.
		MobclickAgent.onError(this);
	}

	public void bindClickViews(View view)
	{
		Intent intent = null;
		switch (view.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.search:
			String text = mSearchText.getEditableText().toString();
			// Only null or zero-length text is rejected, so a query of just spaces is still sent.
			if(TextUtils.isEmpty(text))
			{
				Toast.makeText(this, R.string.search_empt_tip, Toast.LENGTH_SHORT).show();
				return;
			}
			intent = new Intent(this, WeiYuUserListActivity.class);
			intent.putExtra("search", text);
			// The same user-list screen also serves the recommend button, which passes 520 in this
			// extra instead.
			intent.putExtra("_type", 521);
			startActivity(intent);
			break;
		case R.id.seach_conditions:
			intent = new Intent(this, SearchByConditionActivity.class);
			startActivity(intent);
			break;
		case R.id.seach_open_circle:
			intent = new Intent(this, SearchPublicCircleActivity.class);
			startActivity(intent);
			break;
		case R.id.view_recommend_circle:
			intent = new Intent(this, HotCircleActivity.class);
			startActivity(intent);
			break;
		case R.id.search_topic:
			intent = new Intent(this, SearchTopicPlaceActivity.class);
			// Topic and site searches open the same screen and differ only in the _request value,
			// 1109 here and 1110 below.
			intent.putExtra("_request", 1109);
			startActivity(intent);
			break;
		case R.id.search_site:
			intent = new Intent(this, SearchTopicPlaceActivity.class);
			intent.putExtra("_request", 1110);
			startActivity(intent);
			break;
		case R.id.search_recommend:
			intent = new Intent(this, WeiYuUserListActivity.class);
			intent.putExtra("_type", 520);
			startActivity(intent);
			break;
		default:
			break;
		}
	}
}
