/*
 * Shows a pull-to-refresh list of voice blogs, drawn either from all circles or from one circle,
 * by swapping two adapters on the same ListView. On create it fills the all-circles adapter from a
 * database cache when one exists, and otherwise starts a network load. loadData records the mode
 * and circle id in mFrom and mCircleId, picks the adapter and starts one of two AsyncTasks, whose
 * onPostExecute fills that adapter, sets the footer text and ends the refresh state. A shared
 * voice player reports when playback starts and finishes, and the current adapter's
 * voicePlayPosition mirrors that, while a tapped blog opens a detail screen whose result deletes
 * the remembered row or marks it praised.
 */
package com.obdato.mblog.radio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.obdato.mblog.MainActivity;
import com.obdato.mblog.R;
import com.obdato.mblog.SettingManager;
import com.obdato.mblog.UserInfoManager;
import com.obdato.mblog.db.util.RadioCacheHelper;
import com.obdato.mblog.exception.HttpResponseException;
import com.obdato.mblog.factory.ObdatoFactory;
import com.obdato.mblog.radio.adapter.RadioListAdapter;
import com.obdato.mblog.radio.entry.Blog;
import com.obdato.mblog.radio.entry.RadioBlogInfo;
import com.obdato.mblog.radio.util.RadioVoicePlayControler;
import com.obdato.mblog.utils.DateUtils;
import com.obdato.mblog.utils.Util;
import com.obdato.mblog.widget.PullToRefreshListView;

import java.io.IOException;

import org.apache.http.ParseException;

public class RadioListActivity extends Activity implements AdapterView.OnItemClickListener {
	/**
	 * Values compared against the "result" string extra returned by the detail screen in
	 * onActivityResult.
	 */
	public static final String RESULT_PRAISE_BLOG = "praiseBlog";
	public static final String RESULT_DEL_BLOG = "delBlog";
	/**
	 * Passed in place of a circle id to mean a full reload of the all-circles list from page 1,
	 * not a real circle.
	 */
	public static final String NEED_REFRESH = "all_circle_refresh";// 需要刷新全部

	/**
	 * Values of mFrom; they choose both the adapter shown and the task used to fetch.
	 */
	public static final int FROM_ALL_CIRCLE = 1;
	public static final int FROM_SPECIFIED_CIRCLE = 2;
	public static final int REQUEST_FOR_RESULT = 10;

	PullToRefreshListView mListView;

	/**
	 * Both adapters share the list view and voice player, but only one is attached to the list at
	 * a time.
	 */
	RadioListAdapter mListAdapter;
	RadioListAdapter mCircleAdapter;

	private RadioVoicePlayControler mVoicePlayer;
	OnListRefreshListener mRefreshListener;
	/**
	 * Time sent with each all-circles request; it is taken from the newest cached blog, reset to
	 * now on a full refresh, and saved through SettingManager after a successful load.
	 */
	private long mRefreshTime;
	ViewSwitcher mBlankSwitcher;
	View.OnClickListener mViewOnClickListener;

	/**
	 * Adapter index of the blog last opened, used when its detail result comes back; -1 until a
	 * blog is opened.
	 */
	private int mPosition = -1;
	private String mCircleId;
	/**
	 * At most one task of each kind is started at a time; loadData checks their status before
	 * creating another.
	 */
	GetCircleBlogsTask mCircleBlogsTask;
	GetListeningTask mListeningTask;

	private int mFrom = FROM_ALL_CIRCLE;
	LinearLayout mWaitingLayout;
	ViewGroup mListFooterView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.radio_list2);
		setupViews();
		loadFromCacheIfExists();

	}

	private void setupViews() {
		mVoicePlayer = new RadioVoicePlayControler();
		mListView = (PullToRefreshListView) findViewById(R.id.listen_pull_to_list_view);

		// Child 0 of this footer is the load-more TextView and child 1 the ProgressBar, as the
		// tasks rely on. It is added before setAdapter, so the list wraps its adapter in the
		// HeaderViewListAdapter that loadData and onItemClick cast to.
		mListFooterView = (ViewGroup) ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.list_more_footer, null);
		mListView.addFooterView(mListFooterView);

		mWaitingLayout = (LinearLayout) findViewById(R.id.waiting_layout);
		mBlankSwitcher = (ViewSwitcher) findViewById(R.id.blank);
		// Child 0 is the waiting state and child 1 the error state, whose blank_refresh button
		// returns to child 0 and retries.
		mBlankSwitcher.setDisplayedChild(0);

		mCircleAdapter = new RadioListAdapter(this, mListView, mVoicePlayer);
		mListAdapter = new RadioListAdapter(this, mListView, mVoicePlayer);

		mListView.setAdapter(mListAdapter);
		mListView.setOnItemClickListener(this);
		mListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

			public void onRefresh() {
				refreshBlogs();
			}
		});
		// Both callbacks pick the adapter from mFrom, so only the list on screen updates its
		// playing-row highlight; -1 clears it.
		mVoicePlayer.setPlayListener(new RadioVoicePlayControler.SimpleVoicePlayListener() {
			@Override
			public void onAllCompleted(int position) {
				if (mFrom == FROM_ALL_CIRCLE) {
					mListAdapter.voicePlayPosition = -1;
					mListAdapter.notifyDataSetChanged();
				} else {
					mCircleAdapter.voicePlayPosition = -1;
					mCircleAdapter.notifyDataSetChanged();
				}
			}

			@Override
			public void onStartSpecified(int position) {
				if (mFrom == FROM_ALL_CIRCLE) {
					mListAdapter.voicePlayPosition = position;
					mListAdapter.notifyDataSetChanged();
				} else {
					mCircleAdapter.voicePlayPosition = position;
					mCircleAdapter.notifyDataSetChanged();
				}
			}
		});

		mViewOnClickListener = new View.OnClickListener() {

			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.blank_refresh:
					mBlankSwitcher.setDisplayedChild(0);
					loadData(mFrom, mCircleId);
					break;
				default:
					break;
				}
			}
		};
		findViewById(R.id.blank_refresh).setOnClickListener(mViewOnClickListener);

	}

	private void loadFromCacheIfExists() {
		Cursor cursor = null;
		// The cursor is assigned inside the condition; it is closed in this branch on success, or
		// by the check at the end when it is non-null but empty.
		if (null != (cursor = RadioCacheHelper.checkDBCache(this)) && cursor.getCount() > 0) {
			final RadioBlogInfo blogInfo = RadioCacheHelper.convertData(cursor);
			mListAdapter.setData(blogInfo);
			mRefreshTime = mListAdapter.getFirstBlogTime();
			SharedPreferences preferences = getSharedPreferences("obdato_mblog_setting", Context.MODE_PRIVATE);
			// Falls back to the current time if no refresh was ever recorded.
			long lastUpdate = preferences.getLong("lastRefreshTime", System.currentTimeMillis());
			mListView.setLastUpdated(getString(R.string.last_update_time,
					DateUtils.format(lastUpdate, "yyyy-MM-dd HH:mm")));

			cursor.close();
			cursor = null;

			mWaitingLayout.setVisibility(View.GONE);
		} else {
			// No usable cache, so a full all-circles load from page 1 is started.
			loadData(FROM_ALL_CIRCLE, NEED_REFRESH);
		}
		if (cursor != null) {
			cursor.close();
		}
	}

	/**
	 * Pull-to-refresh reloads whichever mode is showing; because getMore is false, either path
	 * restarts at page 1.
	 */
	void refreshBlogs() {
		if (mFrom == FROM_ALL_CIRCLE) {
			loadData(FROM_ALL_CIRCLE, NEED_REFRESH);
		} else if (mFrom == FROM_SPECIFIED_CIRCLE) {
			loadData(FROM_SPECIFIED_CIRCLE, mCircleId);
		}
	}

	void loadData(int from, String specifiedCircleId) {
		loadData(from, specifiedCircleId, false);
	}

	/**
	 * With getMore false the chosen adapter is attached and reset to its first page; with getMore
	 * true the current adapter keeps its page and data. Because mFrom and mCircleId are
	 * overwritten on each call, later refresh, retry and load-more calls reuse them.
	 */
	private void loadData(int from, String specifiedCircleId, boolean getMore) {
		this.mFrom = from;
		this.mCircleId = specifiedCircleId;
		if (from == FROM_ALL_CIRCLE) {
			// Switching to all circles cancels a running circle fetch; once cancelled, its
			// onPostExecute does not run and its result cannot fill the circle adapter.
			onCancleGetCircle();
			RadioListAdapter adapter = mListAdapter;
			if (!getMore) {
				// setAdapter is called only when the all-circles adapter is not already attached,
				// which avoids resetting the list needlessly.
				HeaderViewListAdapter headerViewListAdapter = (HeaderViewListAdapter) mListView.getAdapter();
				if (headerViewListAdapter.getWrappedAdapter() == null
						|| !adapter.equals(headerViewListAdapter.getWrappedAdapter())) {
					mListView.setAdapter(adapter);
				}
			}
			// Returning to all circles with a real circle id and data already loaded only restores
			// the footer and makes no request. For example, loadData(FROM_ALL_CIRCLE, "7") with 20
			// rows loaded just hides the waiting layout.
			if (!NEED_REFRESH.equals(specifiedCircleId) && !getMore && !adapter.isEmpty()) {
				mWaitingLayout.setVisibility(View.GONE);
				if (!adapter.canGetMore()) {
					((TextView) mListFooterView.getChildAt(0)).setText(R.string.load_all_completed);
				} else {
					((TextView) mListFooterView.getChildAt(0)).setText(R.string.load_more);
					mListFooterView.setVisibility(View.VISIBLE);
				}
			} else {
				// A full refresh restarts at page 1 with the current time; a load-more keeps both
				// curPage and mRefreshTime.
				if (NEED_REFRESH.equals(specifiedCircleId) && getMore == false) {
					mListView.setFooterDividersEnabled(true);
					adapter.curPage = 1;
					mRefreshTime=System.currentTimeMillis();
				}
				// Skipped while a previous listening task is still pending or running, so repeated
				// pulls do not overlap.
				if (mListeningTask == null || mListeningTask.getStatus() == AsyncTask.Status.FINISHED) {
					mListeningTask = (GetListeningTask) new GetListeningTask().execute(UserInfoManager.getMimier());
				}
			}

		} else if (from == FROM_SPECIFIED_CIRCLE) {
			// A fresh circle load cancels any running circle fetch; a load-more leaves it, and the
			// status check below then skips starting another.
			if (!getMore) {
				onCancleGetCircle();
			}
			// A cancelled task counts as free here, so a fresh load can start right after the
			// cancel above.
			if (mCircleBlogsTask == null || mCircleBlogsTask.getStatus() == AsyncTask.Status.FINISHED
					|| mCircleBlogsTask.isCancelled()) {
				if (!getMore) {
					RadioListAdapter adapter = mCircleAdapter;
					mListView.setAdapter(adapter);
					adapter.curPage = 1;
				}
				// The circle id is parsed to a long, defaulting to 0, and converted back to a
				// string in doInBackground.
				mCircleBlogsTask = (GetCircleBlogsTask) new GetCircleBlogsTask(getMore).execute(
						UserInfoManager.getMimier(), Util.getLong(specifiedCircleId, 0L));
			}
		}
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long l) {
		HeaderViewListAdapter headerViewListAdapter = (HeaderViewListAdapter) parent.getAdapter();
		RadioListAdapter adapter = (RadioListAdapter) headerViewListAdapter.getWrappedAdapter();
		// The last row of the wrapped list is the footer; tapping it loads the next page only
		// while the adapter reports more.
		if (position == headerViewListAdapter.getCount() - 1) {
			if (adapter.canGetMore()) {
				loadData(mFrom, mCircleId, true);
			}
		} else {
			Intent intent = new Intent(this, RadioBlogDetailActivity.class);
			Bundle bundle = new Bundle();
			// The adapter index is the list position minus one, since the first list row is not an
			// adapter item.
			Blog info = (Blog) adapter.getItem(position - 1);
			bundle.putParcelable("blogInfo", info);
			mPosition = position - 1;
			intent.putExtras(bundle);
			// When hosted inside a parent activity the detail screen is started from the parent,
			// so its result arrives there, and req_id names this list to it.
			Activity p = getParent();
			// Without a parent the result returns to this activity's onActivityResult under
			// REQUEST_FOR_RESULT.
			if (p == null) {
				startActivityForResult(intent, REQUEST_FOR_RESULT);
			} else {
				intent.putExtra(RadioMainActivity.GLOBAL_REQUEST_ID, RadioMainActivity.KEY_ACTIVITY_LISTEN);
				p.startActivityForResult(intent, REQUEST_FOR_RESULT);
			}
		}
	}

	/**
	 * Only a task in the RUNNING state is cancelled; a PENDING one is left alone.
	 */
	private void onCancleGetCircle() {
		if (mCircleBlogsTask != null && mCircleBlogsTask.getStatus() == AsyncTask.Status.RUNNING) {
			mCircleBlogsTask.cancel(true);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case REQUEST_FOR_RESULT:
				if (data != null) {
					String result = data.getStringExtra("result");
					// mPosition indexes into whichever adapter the current mode selects.
					RadioListAdapter adapter = mFrom == FROM_SPECIFIED_CIRCLE ? mCircleAdapter : mListAdapter;
					if (RESULT_DEL_BLOG.equals(result)) {
						adapter.removeBlogAtSpecifiedPos(mPosition);
					} else if (RESULT_PRAISE_BLOG.equals(result)) {
						adapter.setPraiseTag(mPosition);
					}
				}
				break;

			default:
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The listener is told when each load starts and when it finishes, from both tasks.
	 */
	public void setRefreshListener(OnListRefreshListener listener) {
		mRefreshListener = listener;
	}

	private class GetListeningTask extends AsyncTask<Long, Void, RadioBlogInfo> {
		/**
		 * String resource id of the failure message; 0 means no exception was caught.
		 */
		int errArg = 0;

		@Override
		protected void onPreExecute() {
			((ProgressBar) mListFooterView.getChildAt(1)).setVisibility(View.VISIBLE);
			if (mRefreshListener != null) {
				mRefreshListener.onStartRefresh();
			}
		}

		@Override
		protected RadioBlogInfo doInBackground(Long... arg0) {
			// The single argument is the user id from UserInfoManager, passed twice to the
			// request, with a page size of 20.
			Long id = arg0[0];
			RadioBlogInfo result = null;
			RadioListAdapter adapter = mListAdapter;
			try {
				result = ObdatoFactory.createBlogCenter().getRadioList(id, id, adapter.curPage,
						20, mRefreshTime);
			} catch (ParseException e) {
				e.printStackTrace();
				errArg = R.string.request_parse_error;
			} catch (HttpResponseException e) {
				e.printStackTrace();
				errArg = R.string.request_server_error;
			} catch (IOException e) {
				e.printStackTrace();
				errArg = R.string.request_timeout_error;
			}
			return result;
		}

		@Override
		protected void onPostExecute(RadioBlogInfo result) {
			// On failure the error child is shown if the blank switcher is on screen; otherwise a
			// toast appears so the list already shown stays visible.
			if (errArg != 0) {
				if (mBlankSwitcher.isShown()) {
					mBlankSwitcher.setDisplayedChild(1);
				} else {
					Toast.makeText(getApplicationContext(), errArg, Toast.LENGTH_SHORT).show();
				}
			} else {
				if (result != null) {
					// Only a first-page result is written to the cache, and it also clears the
					// new-content tips in the main activity when that instance exists.
					if (mListAdapter.curPage == 1) {
						RadioCacheHelper.saveCache(result);

						MainActivity main = MainActivity.getInstance();
						if (main != null) {
							main.hideNewTips();
						}
					}
					mListAdapter.setData(result);
					SettingManager.setLastBlogTime(mRefreshTime);
					mListView.setLastUpdated(getString(R.string.last_update_time,
							DateUtils.format(System.currentTimeMillis(), "yyyy-MM-dd HH:mm")));
					// record last update time
					SharedPreferences prefs = getSharedPreferences("obdato_mblog_setting", Context.MODE_PRIVATE);
					// Saved under the key that loadFromCacheIfExists reads back for the
					// last-updated label.
					prefs.edit().putLong("lastRefreshTime", System.currentTimeMillis()).commit();
					if (!mListAdapter.canGetMore()) {
						((TextView) mListFooterView.getChildAt(0)).setText(R.string.load_all_completed);
					} else {
						((TextView) mListFooterView.getChildAt(0)).setText(R.string.load_more);
						mListFooterView.setVisibility(View.VISIBLE);
					}
				}
				// The blank switcher is hidden after any error-free result, even a null one.
				mBlankSwitcher.setVisibility(View.GONE);
			}
			((ProgressBar) mListFooterView.getChildAt(1)).setVisibility(View.GONE);
			if (mListAdapter.curPage <= 2) {
				mListView.onRefreshComplete();
			}
			if (mRefreshListener != null) {
				mRefreshListener.onRefreshCompleted();
			}
		}
	}

	private class GetCircleBlogsTask extends AsyncTask<Long, Void, RadioBlogInfo> {
		int errArg = 0;
		/**
		 * True when this fetch appends a further page; a fresh load instead shows the waiting
		 * child of the blank switcher.
		 */
		boolean getMore;

		public GetCircleBlogsTask(boolean getMore) {
			this.getMore = getMore;
		}

		@Override
		protected void onPreExecute() {
			((ProgressBar) mListFooterView.getChildAt(1)).setVisibility(View.VISIBLE);
			if (!getMore) {
				mBlankSwitcher.setVisibility(View.VISIBLE);
				mBlankSwitcher.setDisplayedChild(0);
			}
			if (mRefreshListener != null) {
				mRefreshListener.onStartRefresh();
			}
		}

		@Override
		protected RadioBlogInfo doInBackground(Long... arg0) {
			long id = arg0[0];
			// The second argument is the circle id as a long, turned back into a string for the
			// topic request.
			String circleId = Util.getString(arg0[1]);
			RadioBlogInfo result = null;
			RadioListAdapter adapter = mCircleAdapter;
			try {
				// "5" 为查看类型参数
				result = ObdatoFactory.createTopicCenter().getTopicOrPlaceShareInfo(id, circleId,
						"5", null, 20, adapter.curPage);
			} catch (ParseException e) {
				e.printStackTrace();
				errArg = R.string.request_parse_error;
			} catch (HttpResponseException e) {
				e.printStackTrace();
				errArg = R.string.request_server_error;
			} catch (IOException e) {
				e.printStackTrace();
				errArg = R.string.request_timeout_error;
			}
			return result;
		}

		@Override
		protected void onPostExecute(RadioBlogInfo result) {
			if (errArg != 0) {
				if (mBlankSwitcher.isShown()) {
					mBlankSwitcher.setDisplayedChild(1);
				} else {
					Toast.makeText(getApplicationContext(), errArg, Toast.LENGTH_SHORT).show();
				}
			} else {
				if (result != null) {
					mCircleAdapter.setData(result);
					mListView.setLastUpdated(getString(R.string.last_update_time,
							DateUtils.format(System.currentTimeMillis(), "yyyy-MM-dd HH:mm")));
					if (!mCircleAdapter.canGetMore()) {
						((TextView) mListFooterView.getChildAt(0)).setText(R.string.load_all_completed);
					} else {
						((TextView) mListFooterView.getChildAt(0)).setText(R.string.load_more);
						mListFooterView.setVisibility(View.VISIBLE);
					}
					// The waiting layout is hidden after the first successful circle load.
					if (mWaitingLayout.getVisibility() == View.VISIBLE) {
						mWaitingLayout.setVisibility(View.GONE);
					}
				} else {
					// A null result with no caught exception still counts as a failure, shown by a
					// toast and the error child.
					Toast.makeText(getApplicationContext(), R.string.loading_error, Toast.LENGTH_SHORT).show();
					mBlankSwitcher.setDisplayedChild(1);
				}
			}
			((ProgressBar) mListFooterView.getChildAt(1)).setVisibility(View.GONE);
			if (mCircleAdapter.curPage <= 2) {
				mListView.onRefreshComplete();
			}
			if (mRefreshListener != null) {
				mRefreshListener.onRefreshCompleted();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// When hosted in a parent activity, the back key goes to the parent so it can handle
		// navigation.
		if (keyCode == KeyEvent.KEYCODE_BACK && getParent() != null) {
			return getParent().onKeyDown(keyCode, event);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onStop() {
		super.onStop();
		stopVoice();
	}

	/**
	 * Both adapters are cleared because either may be on screen; playback is then stopped and both
	 * lists redraw without a highlight.
	 */
	void stopVoice() {
		mCircleAdapter.voicePlayPosition = -1;
		mListAdapter.voicePlayPosition = -1;
		mVoicePlayer.stopPlay();
		mCircleAdapter.notifyDataSetChanged();
		mListAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
