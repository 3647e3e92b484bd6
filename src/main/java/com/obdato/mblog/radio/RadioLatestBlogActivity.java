/*
 * Shows a paged blog feed with pull-to-refresh and a "more" footer, and plays voice clips from the
 * rows. Each load runs in LatestBlogsTimeLineTask, which fetches 20 blogs for the adapter's
 * curPage, anchored at mRefreshTime. onStartRequestTask keeps at most one task running. onCreate
 * starts no load; initializeBlogs or the blank refresh button does, until a non-empty page
 * arrives. Opening a blog remembers its index so a delete or praise result can update that row.
 */
package com.obdato.mblog.radio;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.obdato.mblog.R;
import com.obdato.mblog.UserInfoManager;
import com.obdato.mblog.exception.HttpResponseException;
import com.obdato.mblog.factory.ObdatoFactory;
import com.obdato.mblog.radio.adapter.RadioListAdapter;
import com.obdato.mblog.radio.entry.Blog;
import com.obdato.mblog.radio.entry.RadioBlogInfo;
import com.obdato.mblog.radio.util.RadioVoicePlayControler;
import com.obdato.mblog.utils.DateUtils;
import com.obdato.mblog.widget.PullToRefreshListView;

import java.io.IOException;

import org.apache.http.ParseException;

public class RadioLatestBlogActivity extends ListActivity {

	/**
	 * Used whether the detail screen is started here or through the parent activity.
	 */
	private static final int REQUEST_FOR_RESULT = 0x100;
	private static final String RESULT_DEL_BLOG = "delBlog";
	private static final String RESULT_PRAISE_BLOG = "praiseBlog";
	/**
	 * Adapter index (list position minus the header) of the last opened blog, used when its result
	 * comes back.
	 */
	private int mPosition;
	
	private PullToRefreshListView mBlogListView;
	private RadioListAdapter mBlogAdapter;
	private LatestBlogsTimeLineTask mLatestBlogsTask;
	private boolean mIsInited;
	private ViewSwitcher mBlankSwitcher;
	/**
	 * Sent with every request; reset on pull refresh and first load, and kept unchanged while
	 * paging through the footer.
	 */
	private long mRefreshTime;
	private ViewGroup mWaitingLayout;
	private RadioVoicePlayControler mVoicePlayer;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.latest_blogs);
		setupViews();
	}

	private View mFooterView;
	private TextView mFooterText;
	private ProgressBar mFooterProgressBar;
	
	private void setupViews() {
		mBlogListView = (PullToRefreshListView) getListView();
		mWaitingLayout = (ViewGroup) findViewById(R.id.waiting_layout);
		// The footer is added before setAdapter, which older ListView versions require.
		generateFooterView();
		mVoicePlayer = new RadioVoicePlayControler();
		mVoicePlayer.setPlayListener(mVoicePlayListener);
		mBlogAdapter = new RadioListAdapter(this, mBlogListView, mVoicePlayer);
		mBlogListView.setAdapter(mBlogAdapter);
		
		mBlogListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// Pull refresh restarts at page 1 with a new time anchor.
				mBlogAdapter.curPage = 1;
				mRefreshTime = System.currentTimeMillis();
				onStartRequestTask();
			}
		});
		
		mBlankSwitcher = (ViewSwitcher) findViewById(R.id.blank);
		findViewById(R.id.blank_refresh).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				initializeBlogs();
			}
		});
	}
	
	private void generateFooterView(){
		LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = layoutInflater.inflate(R.layout.list_more_footer, null);
		mFooterView = view.findViewById(R.id.more_layout);
		mFooterProgressBar = (ProgressBar)view.findViewById(R.id.footer_progress);
		mFooterText = (TextView)view.findViewById(R.id.footer_txt);
		mBlogListView.addFooterView(mFooterView);
	}
	
	/**
	 * No-op once a non-empty page has loaded.
	 */
	void initializeBlogs() {
		if (!mIsInited) {
			mRefreshTime = System.currentTimeMillis();
			onStartRequestTask();
		}
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		int headers = l.getHeaderViewsCount();
		RadioListAdapter blogAdapter = mBlogAdapter;

		// The last position is the footer; tapping it loads the next page only if the adapter
		// allows more.
		if (position == l.getCount() - 1) {
			if (blogAdapter.canGetMore()) {
				onStartRequestTask();
			}
		} else if (position > headers - 1) {
			Intent intent = new Intent(this, RadioBlogDetailActivity.class);
			Bundle extra = new Bundle();
			Blog blogExtra = (Blog) blogAdapter.getItem(position - 1);
			extra.putParcelable("blogInfo", blogExtra);
			mPosition = position - 1;
			intent.putExtras(extra);
			// When hosted in a parent activity, the request goes through the parent, tagged with
			// req_id.
			Activity parentActivity = getParent();
			if (parentActivity == null) {
				startActivityForResult(intent, REQUEST_FOR_RESULT);
			} else {
				intent.putExtra("req_id", "latest_blogs");
				parentActivity.startActivityForResult(intent, REQUEST_FOR_RESULT);
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_FOR_RESULT:
				if (data != null) {
					String result = data.getStringExtra("result");
					// The detail screen's "result" extra selects removing or marking praise on the
					// remembered row.
					if (RESULT_DEL_BLOG.equals(result)) {
						mBlogAdapter.removeBlogAtSpecifiedPos(mPosition);
					} else if (RESULT_PRAISE_BLOG.equals(result)) {
						mBlogAdapter.setPraiseTag(mPosition);
					}
				}
				break;

			default:
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private class LatestBlogsTimeLineTask extends AsyncTask<Void, Void, RadioBlogInfo> {

		/**
		 * 0 on success, otherwise a string resource id; set on the worker thread and read in
		 * onPostExecute.
		 */
		int errArg;
		
		@Override
		protected void onPreExecute() {
			// While the blank view is showing, its first child is displayed during loading; the
			// error path switches it to the second.
			if (mBlankSwitcher.getVisibility() == View.VISIBLE) {
				mBlankSwitcher.setDisplayedChild(0);
			}
			mFooterProgressBar.setVisibility(View.VISIBLE);
		}
		@Override
		protected RadioBlogInfo doInBackground(Void... params) {
			long obdato = UserInfoManager.getMimier();
			RadioBlogInfo results = null;
			try {
				results = ObdatoFactory.createBlogCenter().getRandomBlogs(obdato, mRefreshTime, mBlogAdapter.curPage, 20);
			} catch (ParseException e) {
				e.printStackTrace();
				errArg = R.string.request_parse_error;
			} catch (IOException e) {
				e.printStackTrace();
				errArg = R.string.request_timeout_error;
			} catch (HttpResponseException e) {
				e.printStackTrace();
				errArg = R.string.request_server_error;
			}
			return results;
		}

		@Override
		protected void onPostExecute(RadioBlogInfo result) {
			if (result != null) {
				mBlogAdapter.setData(result);
				// An empty page keeps the blank view and leaves mIsInited false, so
				// initializeBlogs can retry; only the waiting text and spinner change.
				if (result.getBlogList().isEmpty()) {
					((TextView) mWaitingLayout.findViewById(R.id.waiting_text)).setText(R.string.no_content);
					mWaitingLayout.findViewById(R.id.waiting_progress).setVisibility(View.GONE);
				} else {
					mBlankSwitcher.setVisibility(View.GONE);
					mIsInited = true;
				} 
				// Touched only while curPage is at most 2, so footer paging leaves the pull
				// header's timestamp alone.
				if (mBlogAdapter.curPage <= 2) {
					mBlogListView.setLastUpdated(
							getString(
								R.string.last_update_time, 
								DateUtils.format(System.currentTimeMillis(), "yyyy-MM-dd HH:mm")));
				}
				
			} else if (errArg != 0) {
				// Before anything has loaded, errors go to the blank view's error child; after
				// that, a toast keeps the existing list visible.
				if (mBlankSwitcher.getVisibility() == View.VISIBLE) {
					mBlankSwitcher.setDisplayedChild(1);
				} else {
					Toast.makeText(getApplicationContext(), errArg, Toast.LENGTH_SHORT).show();
				}
			}

			// Footer text follows canGetMore after every load, success or failure.
			if (!mBlogAdapter.canGetMore()) {
				mFooterText.setText(R.string.load_all_completed);
			} else {
				mFooterText.setText(R.string.more);
			}
			if (mBlogAdapter.curPage <= 2) {
				mBlogListView.onRefreshComplete();
			}
			mFooterProgressBar.setVisibility(View.GONE);
		}
		
	}

	private void onStartRequestTask() {
		// A finished AsyncTask cannot be executed again, so a new one is created; a running one
		// blocks new requests.
		if (mLatestBlogsTask == null || mLatestBlogsTask.getStatus() == AsyncTask.Status.FINISHED) {
			mLatestBlogsTask = (LatestBlogsTimeLineTask) new LatestBlogsTimeLineTask().execute();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	private RadioVoicePlayControler.SimpleVoicePlayListener mVoicePlayListener = new RadioVoicePlayControler.SimpleVoicePlayListener() {
		
		@Override
		public void onStartSpecified(int position) {
			// voicePlayPosition marks the row being played, with -1 meaning none;
			// notifyDataSetChanged redraws the rows to match.
			mBlogAdapter.voicePlayPosition = position;
			mBlogAdapter.notifyDataSetChanged();
		}
		     
		@Override
		public void onAllCompleted(int position) {
			mBlogAdapter.voicePlayPosition = -1;
			mBlogAdapter.notifyDataSetChanged();
		}
	};
	
	protected void stopVoice() {
		mVoicePlayer.stopPlay();
		mBlogAdapter.voicePlayPosition = -1;
		mBlogAdapter.notifyDataSetChanged();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// When hosted in a parent, the back key is handed to the parent instead of finishing this
		// activity.
		return keyCode == KeyEvent.KEYCODE_BACK && getParent() != null ? getParent().onKeyDown(keyCode, event)
				: super.onKeyDown(keyCode, event);
	}
}
