/*
 * Shows a paged, pull-to-refresh list of blog posts whose source is chosen by an integer type read
 * from the launching Intent's extras, together with the title, id and other keys. onCreate sets
 * the title and settings popup through setTitleText, then requestData starts a RequestBlogsTask
 * that runs constructRequest off the UI thread and hands the result to the adapter. The adapter's
 * curPage is shared state: constructRequest reads it to pick the page, refresh resets it to 1, and
 * a page-1 result also updates the subscribe popup through setSate. The popup's second item label
 * decides whether a subscribe or cancel task runs, and those tasks relabel that item on success.
 */
package com.obdato.mblog.radio;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obdato.mblog.R;
import com.obdato.mblog.UserInfoManager;
import com.obdato.mblog.entity.Result;
import com.obdato.mblog.exception.HttpResponseException;
import com.obdato.mblog.factory.ObdatoFactory;
import com.obdato.mblog.info.entity.SiteItem;
import com.obdato.mblog.radio.adapter.RadioListAdapter;
import com.obdato.mblog.radio.entry.Blog;
import com.obdato.mblog.radio.entry.RadioBlogInfo;
import com.obdato.mblog.radio.util.PopupWindowBuilder;
import com.obdato.mblog.radio.util.RadioVoicePlayControler;
import com.obdato.mblog.utils.DateUtils;
import com.obdato.mblog.widget.MarqueTextView;
import com.obdato.mblog.widget.PullToRefreshListView;
import com.mobclick.android.MobclickAgent;

import java.io.IOException;

import org.apache.http.ParseException;

/**
 * Besides loading, it handles list taps: the footer row asks for more, and any other row opens the
 * detail screen for its Blog.
 */
public class WeiYuBlogListActivity extends Activity implements
		AdapterView.OnItemClickListener {

	/**
	 * The type codes run consecutively from 0x100, so TYPE_HOT_BLOGS is 256, TYPE_TOPIC_BLOGS is
	 * 259 and TYPE_USER_BLOGS is 264; callers pass one of them under KEY_TYPE.
	 */
	public static final int TYPE_HOT_BLOGS = 0x100;
	public static final int TYPE_LATEST_BLOGS = TYPE_HOT_BLOGS + 1;
	public static final int TYPE_HOT_VOICE_BLOGS = TYPE_LATEST_BLOGS + 1;
	public static final int TYPE_TOPIC_BLOGS = TYPE_HOT_VOICE_BLOGS + 1;
	public static final int TYPE_SITE_BLOGS = TYPE_TOPIC_BLOGS + 1;
	public static final int TYPE_NEARBY_BLOGS = TYPE_SITE_BLOGS + 1;
	public static final int TYPE_VOICE_TAG_BLOGS = TYPE_NEARBY_BLOGS + 1;
	/** 圈子微语 */
	public static final int TYPE_CIRCLE_BLOGS = TYPE_VOICE_TAG_BLOGS + 1;
	/** 个人中心里的微博列表 */
	public static final int TYPE_USER_BLOGS = TYPE_CIRCLE_BLOGS + 1;

	public static final String KEY_TYPE = "type";
	public static final String KEY_TITLE = "title";
	/**
	 * Key of the SiteItem parcelable that nearby lists need in order to load, and that site and
	 * nearby lists forward to the speech screen.
	 */
	public static final String EXTRA_KEY_SITE_ITEM = "siteItem";

	/**
	 * Shared with the adapter; its listener below pushes the playing row index into the adapter.
	 */
	private RadioVoicePlayControler mVoicePlayer;
	private PullToRefreshListView mListView;
	/**
	 * Footer child 0 is a text view that is switched to the all-loaded message, and child 1 is
	 * shown only while a load runs; the waiting layout's waiting_text view shows empty and error
	 * messages.
	 */
	private ViewGroup mListFooterView, mEmptyView;
	private RadioListAdapter mBlogAdapter;
	private TextView mTitle;
	private ImageButton mSettings;
	/**
	 * Kept after the popup is built so that setItemStr(1, ...) can relabel the subscribe item
	 * later; it is only built for topic, site and nearby lists.
	 */
	private PopupWindowBuilder mPopupWindowBuilder;

	private PopupWindow mPopupWindow;
	/**
	 * Starts as the "id" extra; setSate replaces it with the server's id for every type except
	 * nearby, and the subscribe actions prefer it over the extra.
	 */
	private String mId;

	/**
	 * Stays -1 when the extras lack a type, and then constructRequest matches no case and the load
	 * yields nothing.
	 */
	private int mCurrentType;
	private Bundle mParamData;// bundle key = {id:话题或场所id,title:标题}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.blog_list);
		setupViews();

		Intent intent = getIntent();
		mParamData = intent.getExtras();
		// With no extras, no title is set and no load starts.
		if (mParamData != null) {
			mCurrentType = mParamData.getInt(KEY_TYPE, -1);
			String title = mParamData.getString(KEY_TITLE);
			mId = mParamData.getString("id");
			setTitleText(title);
			requestData(mCurrentType, mParamData);
		}

		MobclickAgent.onError(this);
	}

	/**
	 * The player is created first because the adapter takes it in its constructor.
	 */
	private void setupViews() {
		mVoicePlayer = new RadioVoicePlayControler();

		mListView = (PullToRefreshListView) findViewById(R.id.pull_to_list_view);
		mEmptyView = (ViewGroup) findViewById(R.id.waiting_layout);

		mSettings = (ImageButton) findViewById(R.id.settings);
		mTitle = (MarqueTextView) findViewById(R.id.title);

		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		mListFooterView = (ViewGroup) inflater.inflate(
				R.layout.list_more_footer, null);
		// Adding the footer before setAdapter makes the list wrap the adapter in a
		// HeaderViewListAdapter, which onItemClick casts to.
		mListView.addFooterView(mListFooterView);

		mBlogAdapter = new RadioListAdapter(WeiYuBlogListActivity.this,
				mListView, mVoicePlayer);

		mListView.setAdapter(mBlogAdapter);
		mListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// A pull-to-refresh restarts from the first page, replacing any load still running.
				if (mRequestBlogsTask != null) {
					mRequestBlogsTask.cancel(true);
					mRequestBlogsTask = null;
				}
				// Page 1 makes constructRequest fetch the first page and makes onPostExecute end
				// the refresh animation and re-read the subscription state.
				mBlogAdapter.curPage = 1;
				requestData(mCurrentType, mParamData);
			}
		});
		mVoicePlayer
				.setPlayListener(new RadioVoicePlayControler.SimpleVoicePlayListener() {
					@Override
					public void onStartSpecified(int position) {
						// Marks the row now playing; -1 after all playback completes, so no row is
						// marked.
						mBlogAdapter.voicePlayPosition = position;
						mBlogAdapter.notifyDataSetChanged();
					}

					@Override
					public void onAllCompleted(int position) {
						mBlogAdapter.voicePlayPosition = -1;
						mBlogAdapter.notifyDataSetChanged();
					}
				});
		mListView.setOnItemClickListener(this);
	}

	/**
	 * Needs mCurrentType and mId set first. Topic titles are wrapped by the topic_string format,
	 * site and nearby titles are shown as given, and each of these three types also gets the popup
	 * whose item 0 posts and item 1 subscribes.
	 */
	private void setTitleText(String title) {
		switch (mCurrentType) {
		case TYPE_TOPIC_BLOGS:
			title = getString(R.string.topic_string, title);
			mSettings.setVisibility(View.VISIBLE);
			initSettingWindow(new String[] { getString(R.string.speak),
					getString(R.string.subscibe_topic) });
			break;
		case TYPE_SITE_BLOGS:
			mSettings.setVisibility(View.VISIBLE);
			initSettingWindow(new String[] {
					getString(R.string.subscribe_to_speesh),
					getString(R.string.subscibe_site) });
			break;
		case TYPE_NEARBY_BLOGS:
			mSettings.setVisibility(View.VISIBLE);
			// Without an id, a nearby list gets only the post item, so there is no item 1 to
			// subscribe with.
			if (mId == null) {
				initSettingWindow(new String[] { getString(R.string.subscribe_to_speesh), });
			} else {
				initSettingWindow(new String[] {
						getString(R.string.subscribe_to_speesh),
						getString(R.string.subscibe_site) });
			}
			break;
		case TYPE_USER_BLOGS:
			// 个人中心里的微博列表
			if (UserInfoManager.getMimier() == mParamData.getLong("targetMimier", 0)) {
				RelativeLayout.LayoutParams layoutParams =
						(RelativeLayout.LayoutParams) mTitle.getLayoutParams();
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				title = getString(R.string.my_share);
				break;
			}
			title = getString(R.string.whose_share, title);
			break;
		}
		mTitle.setText(title);
	}

	/**
	 * Items are matched by index in mPopOnItemClickListener, so the order of res matters.
	 */
	private void initSettingWindow(String[] res) {
		mPopupWindowBuilder = new PopupWindowBuilder(this);
		mPopupWindow = mPopupWindowBuilder.setItems(res,
				mPopOnItemClickListener).create();
	}

	private void requestData(int type, Bundle data) {
		// Only one load runs at a time. A "more" request made while a load is pending or running
		// is dropped; onRefresh cancels the running load before calling this.
		if (mRequestBlogsTask == null
				|| mRequestBlogsTask.getStatus() == AsyncTask.Status.FINISHED) {
			// The type travels as the execute argument and the extras through the constructor.
			mRequestBlogsTask = (RequestBlogsTask) new RequestBlogsTask(data)
					.execute(type);
		}
	}

	private RequestBlogsTask mRequestBlogsTask;

	/**
	 * doInBackground turns each failure into a string resource in errorArg; onPostExecute uses it
	 * on the UI thread.
	 */
	private class RequestBlogsTask extends
			AsyncTask<Integer, Void, RadioBlogInfo> {
		private int errorArg;
		private Bundle mParam;

		public RequestBlogsTask(Bundle extra) {
			mParam = extra;
		}

		@Override
		protected void onPreExecute() {
			// Shows the footer's loading indicator for the duration of the load.
			mListFooterView.getChildAt(1).setVisibility(View.VISIBLE);
		}

		@Override
		protected RadioBlogInfo doInBackground(Integer... params) {
			try {
				return constructRequest(params[0], mParam);
			} catch (ParseException e) {
				e.printStackTrace();
				// errorArg stays 0 when constructRequest returns null without throwing, as with an
				// unknown type or a nearby list lacking its SiteItem, so no message is shown then.
				errorArg = R.string.request_parse_error;
			} catch (IOException e) {
				e.printStackTrace();
				errorArg = R.string.request_timeout_error;
			} catch (HttpResponseException e) {
				errorArg = R.string.request_server_error;
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(RadioBlogInfo result) {

			// Refresh ends only for a first-page load, which both initial loads and
			// pull-to-refresh are.
			if (mBlogAdapter.curPage == 1) {
				mListView.onRefreshComplete();
			}

			if (result != null) {
				/**
				 * By processing data, determine whether you can
				 * 
				 * load more
				 */
				mListView.setLastUpdated(DateUtils.format(
						System.currentTimeMillis(), "yyyy-MM-dd HH:mm"));

				RadioListAdapter radioAdapter = mBlogAdapter;
				if (result.getBlogList() == null
						|| result.getBlogList().isEmpty()) {
					TextView view = (TextView) mEmptyView
							.findViewById(R.id.waiting_text);
					view.setText(R.string.have_no_share);
				} else {
					mEmptyView.setVisibility(View.GONE);
				}

				// Subscription state is taken from the first page only, and before setData.
				if (radioAdapter.curPage == 1) {
					setSate(result);
				}
				radioAdapter.setData(result);
				// Once the adapter reports no more pages, the footer text changes to the
				// all-loaded message; tapping it then does nothing.
				if (!radioAdapter.canGetMore()) {
					TextView view1 = (TextView) mListFooterView.getChildAt(0);
					view1.setText(R.string.load_all_completed);
				}
			} else {
				if (errorArg != 0) {
					// While the waiting view is still showing, the list has no data yet, so the
					// error goes in its text; over an existing list a toast is used instead.
					if (mEmptyView.getVisibility() == View.VISIBLE) {
						((TextView) mEmptyView.findViewById(R.id.waiting_text))
								.setText(errorArg);
					} else {
						Toast.makeText(getApplicationContext(), errorArg,
								Toast.LENGTH_SHORT).show();
					}

				}
			}

			// Runs on success and on failure, so the loading indicators never stay visible after a
			// load ends.
			mListFooterView.getChildAt(1).setVisibility(View.GONE);
			mEmptyView.getChildAt(0).setVisibility(View.GONE);
		}
	}

	/**
	 * hot blog list
	 * 
	 * @param type
	 *            {@link #TYPE_HOT_BLOGS}
	 * @param data
	 *            请求参数; TYPE_NEARBY_BLOGS类型时用于获取场所地点和经纬度
	 */
	private RadioBlogInfo constructRequest(int type, Bundle data)
			throws ParseException, IOException, HttpResponseException {
		// Runs on the background thread and reads mBlogAdapter.curPage directly; every type asks
		// for 20 items, so curPage 3 asks for the third page of 20. An unmatched type leaves
		// result null.
		RadioBlogInfo result = null;
		long obdato = UserInfoManager.getMimier();
		int page = mBlogAdapter.curPage;
		final int pageSize = 20;
		switch (type) {
		case TYPE_CIRCLE_BLOGS:
			String circleId = data.getString("id");
			// 查询圈微语同查询话题相同，type=5，直接用getTopicOrPlaceShareInfo()接口。
			result = ObdatoFactory.createTopicCenter().getTopicOrPlaceShareInfo(
					obdato, circleId, "5", null, pageSize, page);
			break;
		case TYPE_HOT_BLOGS:
			result = ObdatoFactory.createBlogCenter().getHotBlogs(obdato, page,
					pageSize);
			break;
		case TYPE_LATEST_BLOGS:
			// The current time is sent with every latest-blogs request, including later pages.
			long time = System.currentTimeMillis();
			result = ObdatoFactory.createBlogCenter().getRandomBlogs(obdato,
					time, page, pageSize);
			break;
		case TYPE_TOPIC_BLOGS: {
			String id = data.getString("id");
			String title = data.getString("title");
			result = ObdatoFactory.createTopicCenter().getTopicOrPlaceShareInfo(
					obdato, id, "2", title, pageSize, page);
			break;
		}
		case TYPE_SITE_BLOGS: {
			String title = data.getString("title");
			String id = data.getString("id");
			result = ObdatoFactory.createTopicCenter().getTopicOrPlaceShareInfo(
					obdato, id, "1", title, pageSize, page);
			break;
		}
		case TYPE_NEARBY_BLOGS:
			SiteItem siteInfo = data.getParcelable(EXTRA_KEY_SITE_ITEM);
			// A nearby list cannot load without its SiteItem and returns null, which onPostExecute
			// treats as a result with no error message.
			if (siteInfo == null) {
				return result;
			}
			result = ObdatoFactory.createLBSInfoCenter().getOnePlaceShare(obdato,
					siteInfo.getLatitude(), siteInfo.getLongitude(), page,
					pageSize, siteInfo.getAddressName(), null);

			break;
		case TYPE_VOICE_TAG_BLOGS:
			// The tag id is read as an int, so a missing key gives 0.
			int tagId = data.getInt("id");
			result = ObdatoFactory.createBlogCenter().getVoiceBlogByTag(obdato,
					tagId, page, pageSize);
			break;
		case TYPE_HOT_VOICE_BLOGS:
			result = ObdatoFactory.createBlogCenter().getVoiceBlogByHot(obdato,
					page, pageSize);
			break;
		case TYPE_USER_BLOGS:
			long tarObdato;
			// Without a targetMimier, the signed-in user's own list is requested.
			if (data != null) {
				tarObdato = data.getLong("targetMimier", obdato);
			} else {
				tarObdato = obdato;
			}
			result = ObdatoFactory.createBlogCenter().getMyBlogList(obdato,
					tarObdato, page, pageSize);
			break;

		}
		return result;
	}

	/**
	 * Back finishes the activity; settings opens the popup below the button unless it was never
	 * built or is already showing.
	 */
	public void bindViewClick(View view) {
		switch (view.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.settings:
			if (mPopupWindow == null || mPopupWindow.isShowing()) {
				return;
			}
			mPopupWindow.showAsDropDown(view);
			break;
		}
	}

	/**
	 * State 0 and circle lists leave the popup and mId untouched. State 2 sets item 1 to the
	 * subscribe label for the list's type; any other state sets it to the cancel label, and that
	 * label is what onPopItemClick later compares against.
	 */
	private void setSate(RadioBlogInfo result) {

		int state = result.getState();
		String id = result.getId();
		if (state == 0 || mCurrentType == TYPE_CIRCLE_BLOGS) {
			// 话题活动和圈微语不能订阅和取消订阅
			return;
		} else if (state == 2) {
			String title = mCurrentType == TYPE_TOPIC_BLOGS ? getString(R.string.subscibe_topic)
					: getString(R.string.subscibe_site);
			mPopupWindowBuilder.setItemStr(1, title);
		} else {
			mPopupWindowBuilder.setItemStr(1, getString(R.string.cancle_subscribe));
		}

		// A nearby list keeps the id from its extras, because setTitleText used that id to decide
		// whether item 1 exists.
		if (mCurrentType != TYPE_NEARBY_BLOGS) {
			mId = id;
		}
	}

	private PopupWindowBuilder.PopOnItemClickListener mPopOnItemClickListener = new PopupWindowBuilder.PopOnItemClickListener() {

		@Override
		public void onPopItemClick(PopupWindow popWindow, View v, int pos) {

			popWindow.dismiss();
			// Item 1's action is chosen by its shown text rather than by stored state, so the
			// labels written by setItemStr must match these resource strings exactly.
			String state = ((TextView) v).getText().toString();
			switch (pos) {
			// 添加话题，场所的微语
			case 0:
				Intent intent = new Intent(WeiYuBlogListActivity.this,
						RadioSpeechActivity.class);
				Bundle bundle = new Bundle();
				// Topic lists prefill the speech text with the formatted topic name; site and
				// nearby lists pass the SiteItem from the extras instead.
				if (mCurrentType == TYPE_TOPIC_BLOGS) {
					String tName = getString(R.string.topic_string, mParamData
							.getString("title"));
					SpannableString topicName = new SpannableString(tName);
					bundle.putCharSequence("text", topicName);
					intent.putExtra("speech_type", 101);
				} else if (mCurrentType == TYPE_NEARBY_BLOGS) {
					bundle.putParcelable(EXTRA_KEY_SITE_ITEM,
							mParamData.getParcelable(EXTRA_KEY_SITE_ITEM));
					intent.putExtra("speech_type", 105);
				} else if (mCurrentType == TYPE_SITE_BLOGS) {
					bundle.putParcelable(EXTRA_KEY_SITE_ITEM,
							mParamData.getParcelable(EXTRA_KEY_SITE_ITEM));
					intent.putExtra("speech_type", 106);
				}
				intent.putExtras(bundle);
				startActivity(intent);
				break;
			case 1:
				// 订阅或取消订阅
				if (state.equals(getString(R.string.subscibe_site))) {
					onSubscribeSite();
				} else if (state.equals(getString(R.string.subscibe_topic))) {
					onSubscribeTopic();
				} else if (state.equals(getString(R.string.cancle_subscribe))) {
					// The cancel label is shared by topics and sites, so the list type picks which
					// cancel request runs.
					if (mCurrentType == TYPE_TOPIC_BLOGS) {
						onCancelSubTopic();
					} else {
						onCancelSite();
					}
				}
				break;
			}
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Positions count the pull-to-refresh header row, so adapter item n sits at position n +
		// 1, and the last position is the footer.
		HeaderViewListAdapter headerViewListAdapter = (HeaderViewListAdapter) parent
				.getAdapter();
		RadioListAdapter radioListAdapter = (RadioListAdapter) headerViewListAdapter
				.getWrappedAdapter();
		if (position == headerViewListAdapter.getCount() - 1) {
			if (radioListAdapter.canGetMore()) {
				requestData(mCurrentType, mParamData);
			}
		} else {
			Intent intent = new Intent(this, RadioBlogDetailActivity.class);
			Bundle extra = new Bundle();
			Blog blogExtra = (Blog) radioListAdapter
					.getItem(position - 1);
			extra.putParcelable("blogInfo", blogExtra);
			intent.putExtras(extra);
			startActivity(intent);
		}
	}

	/**
	 * Takes the topic id and an optional name as the second argument; a request failure leaves the
	 * result null.
	 */
	private class SubcribeTopicTask extends
			AsyncTask<String, Void, Result> {

		@Override
		protected Result doInBackground(String... params) {
			String id = params[0];
			String name = null;
			if (params.length > 1) {
				name = params[1];
			}
			Result result = null;
			try {
				result = ObdatoFactory.createTopicCenter().subscribeTopic(
						UserInfoManager.getMimier(), id, name);

			} catch (ParseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (HttpResponseException e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(Result result) {
			if (result != null) {
				String state = result.getResult();
				// Only "1", in any case, counts as success; any other reply shows no message and
				// leaves the label unchanged.
				if ("1".equalsIgnoreCase(state)) {
					Toast.makeText(getApplicationContext(),
							R.string.subscribe_success, Toast.LENGTH_SHORT)
							.show();
					mPopupWindowBuilder.setItemStr(1,
							getString(R.string.cancle_subscribe));
					UserInfoManager.executeATask(4);
				}
			} else {
				// A null result means the request threw, so a failure toast is shown.
				Toast.makeText(getApplicationContext(),
						R.string.subscribe_failed, Toast.LENGTH_SHORT).show();
			}
		}
	}

	private SubcribeTopicTask mSubcribeTopicTask;

	/**
	 * At most one subscribe request runs at a time; taps while one is pending are ignored.
	 */
	private void onSubscribeTopic() {
		if (mSubcribeTopicTask == null
				|| mSubcribeTopicTask.getStatus() == AsyncTask.Status.FINISHED) {
			String id = mId == null ? mParamData.getString("id") : mId;
			mSubcribeTopicTask = (SubcribeTopicTask) new SubcribeTopicTask()
					.execute(id, mParamData.getString("title"));
		}
	}

	private class CancelSubcribeTopicTask extends
			AsyncTask<String, Void, Result> {

		@Override
		protected Result doInBackground(String... params) {
			String id = params[0];
			Result result = null;
			try {
				result = ObdatoFactory.createTopicCenter().cancleSubscribTopic(
						UserInfoManager.getMimier(), id);
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (HttpResponseException e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(Result result) {
			if (result != null) {
				String state = result.getResult();
				// Unlike subscribing, any reply other than "1" shows a failure toast; on success,
				// item 1 goes back to the subscribe-topic label.
				if ("1".equals(state)) {
					Toast.makeText(getApplicationContext(),
							R.string.cancle_subscribe_success, Toast.LENGTH_SHORT).show();
					mPopupWindowBuilder.setItemStr(1,
							getString(R.string.subscibe_topic));
				} else {
					Toast.makeText(getApplicationContext(),
							R.string.cancle_subscribe_failed,
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(getApplicationContext(),
						R.string.cancle_subscribe_failed,
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	private CancelSubcribeTopicTask mCancelTopicTask;

	private void onCancelSubTopic() {
		if (mCancelTopicTask == null
				|| mCancelTopicTask.getStatus() == AsyncTask.Status.FINISHED) {
			String id = mId == null ? mParamData.getString("id") : mId;
			mCancelTopicTask = (CancelSubcribeTopicTask) new CancelSubcribeTopicTask()
					.execute(id);
		}
	}

	/**
	 * Same flow as topic subscription, but for sites, and it sends only the id.
	 */
	private class SubscribeSiteTask extends
			AsyncTask<String, Void, Result> {

		@Override
		protected Result doInBackground(String... params) {

			String id = params[0];
			Result result = null;
			try {
				result = ObdatoFactory.createSiteCenter().subscribeSite(
						UserInfoManager.getMimier(), id);
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (HttpResponseException e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(Result result) {
			if (result != null) {
				String state = result.getResult();
				if ("1".equalsIgnoreCase(state)) {
					Toast.makeText(getApplicationContext(),
							R.string.subscribe_success, Toast.LENGTH_SHORT)
							.show();
					mPopupWindowBuilder.setItemStr(1,
							getString(R.string.cancle_subscribe));
					UserInfoManager.executeATask(5);
				}
			} else {
				Toast.makeText(getApplicationContext(),
						R.string.subscribe_failed, Toast.LENGTH_SHORT).show();
			}
		}
	}

	private SubscribeSiteTask mSubscribeSiteTask;

	/**
	 * The id is mId when known, otherwise the "id" extra.
	 */
	private void onSubscribeSite() {
		if (mSubscribeSiteTask == null
				|| mSubscribeSiteTask.getStatus() == AsyncTask.Status.FINISHED) {
			String id = mId == null ? mParamData.getString("id") : mId;
			mSubscribeSiteTask = (SubscribeSiteTask) new SubscribeSiteTask()
					.execute(id);
		}

	}

	private class CancelSubscribeSiteTask extends
			AsyncTask<String, Void, Result> {

		@Override
		protected Result doInBackground(String... params) {

			String id = params[0];
			Result result = null;
			try {
				result = ObdatoFactory.createSiteCenter().cancleSubscribSite(
						UserInfoManager.getMimier(), id);
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (HttpResponseException e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(Result result) {
			if (result != null) {
				String state = result.getResult();
				// On success, item 1 returns to the subscribe-site label so that the next tap
				// subscribes again.
				if ("1".equals(state)) {
					Toast.makeText(getApplicationContext(),
							R.string.cancle_subscribe_success, Toast.LENGTH_SHORT).show();
					mPopupWindowBuilder.setItemStr(1,
							getString(R.string.subscibe_site));
				} else {
					Toast.makeText(getApplicationContext(),
							R.string.cancle_subscribe_failed,
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(getApplicationContext(),
						R.string.cancle_subscribe_failed,
						Toast.LENGTH_SHORT).show();
			}
		}

	}

	private CancelSubscribeSiteTask mCancelSiteTask;

	/**
	 * Ignored while a previous site cancel request has not finished.
	 */
	private void onCancelSite() {
		if (mCancelSiteTask == null
				|| mCancelSiteTask.getStatus() == AsyncTask.Status.FINISHED) {
			String id = mId == null ? mParamData.getString("id") : mId;
			mCancelSiteTask = (CancelSubscribeSiteTask) new CancelSubscribeSiteTask()
					.execute(id);
		}
	}

	@Override
	protected void onStop() {
		if (mVoicePlayer != null) {
			// Stops voice playback when the screen is no longer visible; the player is created in
			// setupViews.
			mVoicePlayer.stopPlay();
		}
		super.onStop();
	}
}
