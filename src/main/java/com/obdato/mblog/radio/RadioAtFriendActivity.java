/*
 * Shows a filterable list of friend names for picking one to mention, and returns the chosen name
 * to the caller as the activity result. On create it fills the list from the idol content
 * provider. Only when that yields no row does LoadFriendsTask fetch the list from the server,
 * cache it through RadioCacheHelper and append the names. Typing in the search box narrows the
 * adapter through its filter, and tapping a row ends the activity with RESULT_OK.
 */
package com.obdato.mblog.radio;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.obdato.mblog.R;
import com.obdato.mblog.UserInfoManager;
import com.obdato.mblog.db.DBIdolColumns;
import com.obdato.mblog.db.util.RadioCacheHelper;
import com.obdato.mblog.exception.HttpResponseException;
import com.obdato.mblog.factory.ObdatoFactory;
import com.obdato.mblog.info.entity.UserItem;

import java.io.IOException;
import java.util.List;

import org.apache.http.ParseException;

/**
 * @-friend picker. It lists the cached idols (the users I listen to and my contacts), or fetches
 * them when the cache is empty. The search box filters by name. The result is the picked name,
 * without "@", under "name".
 */
public class RadioAtFriendActivity extends Activity {

	/**
	 * Shared by onCreate, the click listener, the search watcher and LoadFriendsTask; it holds
	 * plain names, so the picked item is returned as it is shown.
	 */
	private ArrayAdapter<String> mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.radio_at_friends);

		mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView friendsList = (ListView) findViewById(R.id.friends_list);
		friendsList.setAdapter(mAdapter);
		friendsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent data = new Intent();
				// ArrayAdapter.getItem reads from the filtered entries, so while a search is
				// active the tapped position still maps to the name on screen.
				data.putExtra("name", mAdapter.getItem(position));
				setResult(RESULT_OK, data);
				finish();
			}
		});
		((EditText) findViewById(R.id.search_edt)).addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// ArrayAdapter filters asynchronously and keeps entries whose text, or any word in
				// it, starts with the typed prefix.
				mAdapter.getFilter().filter(s);
			}
		});
		((Button) findViewById(R.id.square_search_back)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Only the NAME column is requested, so c.getString(0) below is the name.
		Cursor c = getContentResolver().query(DBIdolColumns.IDOL_CONTENT_URI, new String[] { DBIdolColumns.NAME },
				null, null, null);
		if (c != null) {
			while (c.moveToNext()) {
				mAdapter.add(c.getString(0));
			}
			c.close();
		}
		// An empty idol table, or a null cursor, triggers the network fetch; otherwise the cached
		// names are shown without contacting the server.
		if (mAdapter.getCount() == 0) {
			new LoadFriendsTask().execute();
		}
	}

	/**
	 * Fetches the friends and refills the idol cache, so the next open reads them locally.
	 */
	private class LoadFriendsTask extends AsyncTask<Void, Void, List<UserItem>> {
		/**
		 * Set in doInBackground to a string resource id when a request fails, and read by
		 * onPostExecute on the main thread; 0 means no error.
		 */
		int mErrArg;

		@Override
		protected List<UserItem> doInBackground(Void... params) {
			try {
				List<UserItem> friends = ObdatoFactory.createBlogCenter().getAtFriendList(UserInfoManager.getMimier());
				// The cache is written before returning, so a later open finds rows in the idol
				// table and skips this fetch.
				RadioCacheHelper.saveIdols(RadioAtFriendActivity.this, friends);
				return friends;
			} catch (ParseException e) {
				e.printStackTrace();
				mErrArg = R.string.request_parse_error;
			} catch (IOException e) {
				e.printStackTrace();
				mErrArg = R.string.request_timeout_error;
			} catch (HttpResponseException e) {
				e.printStackTrace();
				mErrArg = R.string.request_server_error;
			}
			return null;
		}

		@Override
		protected void onPostExecute(List<UserItem> result) {
			// The error toast takes precedence; otherwise each fetched name is appended after any
			// names already in the adapter.
			if (mErrArg > 0) {
				Toast.makeText(RadioAtFriendActivity.this, mErrArg, Toast.LENGTH_SHORT).show();
			} else if (result != null) {
				for (UserItem friend : result) {
					mAdapter.add(friend.getName());
				}
			}
		}
	}
}
