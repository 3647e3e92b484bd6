/*
 * Shows a paged list of popular bloggers, 20 per request. A search box switches the same list to
 * user-search results, and a footer row loads the next page. loadData runs each request on a
 * thread pool and posts the outcome to the main-thread handler, tagged with a sequence number so
 * that only the newest request's reply changes the list. The handler merges the page into
 * userList, advances currentPage and hides the footer after the last page, while failures show a
 * toast and reset the footer. Tapping a user opens RadioUserMainActivity with that user's id and
 * name.
 */
package com.obdato.mblog.square;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obdato.mblog.R;
import com.obdato.mblog.exception.HttpResponseException;
import com.obdato.mblog.factory.ObdatoFactory;
import com.obdato.mblog.info.entity.UserItem;
import com.obdato.mblog.radio.RadioUserMainActivity;
import com.obdato.mblog.square.adapter.UserAdapter;
import com.obdato.mblog.square.entity.BloggerList;
import com.obdato.mblog.utils.ThreadPoolUtil;
import com.obdato.mblog.utils.Util;
import com.mobclick.android.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.ParseException;

/**
 * 草根排行
 */
public class GrassRootActivity extends ListActivity implements View.OnClickListener {
	/**
	 * Handler message codes. For LOAD_DATA_COMPLETED, arg1 is the request sequence and arg2 the
	 * clear flag; for SHOW_TOAST, arg1 is a string resource id.
	 */
	private static final int LOAD_DATA_COMPLETED = 20000;
	private static final int SHOW_TOAST = 20001;
	/**
	 * MODE_SEARCH makes loadData call searchUser with searchText instead of getPopularityBlogger.
	 */
	private final static int MODE_NORMAL = 1;
	private final static int MODE_SEARCH = 2;

	private UserAdapter adapter;
	/**
	 * Backing list shared with UserAdapter. Only the handler clears or appends to it, on the main
	 * thread, and then notifies the adapter.
	 */
	private List<UserItem> userList;
	private View footerView;
	private TextView footerText;
	private ProgressBar footerProogressBar;
	private EditText searchEdt;
	private Button backBtn, searchBtn;
	private ListView listView;

	/**
	 * Next page to fetch: starts at 1, a search resets it to 1, and it advances only when a page
	 * with a list arrives.
	 */
	private int currentPage = 1;
	private int mode = MODE_NORMAL;
	private String searchText;
	/**
	 * True while a fetch is in flight, and footer taps are ignored while it is set. Searches start
	 * a fetch regardless.
	 */
	private boolean isRefresh = false;
	/**
	 * Sequence number of the latest page request. Results of older requests are ignored.
	 */
	private int loadSeq = 0;

	/**
	 * Created on the main thread, so messages sent from worker threads are handled there and may
	 * touch views.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case LOAD_DATA_COMPLETED:
				// A newer request was made since, so this reply is dropped; for example, an old
				// popular-list page that arrives after a search.
				if (msg.arg1 != loadSeq) {
					break;
				}
				BloggerList userList = (BloggerList) msg.obj;
				boolean isClear = (msg.arg2 == 1) ? true : false;
				footerText.setText(R.string.more);
				footerProogressBar.setVisibility(View.GONE);
				// A null reply, or one without a list, resets the footer but keeps currentPage, so
				// tapping More retries the same page.
				if (userList == null || userList.getBloggers() == null) {
					isRefresh = false;
					break;
				}
				int total = userList.getTotal();
				// Ceiling division by 20. For example, total 45 gives 2 full pages plus 5 users,
				// so 3 pages, and a total of 0 or less gives 0 pages.
				int i = total % 20;
				int totalPage = 0;
				if (total > 0) {
					if (i == 0) {
						totalPage = total / 20;
					} else {
						totalPage = total / 20 + 1;
					}
				}
				// arg2 is 1 only for searches, so search results replace the list instead of being
				// appended.
				if (isClear) {
					GrassRootActivity.this.userList.clear();
				}
				GrassRootActivity.this.userList.addAll(userList.getBloggers());
				adapter.notifyDataSetChanged();

				// tempPage is the page just shown and currentPage now points at the next one. With
				// 3 pages, loading page 3 gives 3 >= 3, which hides the footer.
				int tempPage = currentPage++;
				if (tempPage >= totalPage) { // 没有更多
					footerProogressBar.setVisibility(View.GONE);
					footerText.setText("");
					footerView.setVisibility(View.GONE);
					listView.setFooterDividersEnabled(false);
				} else {
					footerView.setVisibility(View.VISIBLE);
					footerText.setText(R.string.more);
					listView.setFooterDividersEnabled(false);
				}
				isRefresh = false;
				break;
			case SHOW_TOAST: // 显示提示信息
				// A positive arg1 is a string resource id; otherwise the text is taken from obj.
				if (msg.arg1 > 0) {
					Toast.makeText(GrassRootActivity.this, msg.arg1,
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(GrassRootActivity.this,
							Util.getString(msg.obj), Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.square_user_list);
		initComponent();
		// The first page loads in normal mode and is appended to the empty list.
		loadData(currentPage, false);
		// 友盟
		MobclickAgent.onError(this);
	}

	private void initComponent() {
		listView = getListView();
		generateFooterView();
		backBtn = (Button) findViewById(R.id.backBtn);
		backBtn.setOnClickListener(this);
		
		userList = new ArrayList<UserItem>();
		adapter = new UserAdapter(this, userList);
		listView.setAdapter(adapter);

		searchEdt = (EditText) findViewById(R.id.searchEdt);
		searchBtn = (Button) findViewById(R.id.searchBtn);
		searchBtn.setOnClickListener(this);
	}

	private void loadData(final int currentPage, final boolean isClear) {
		isRefresh = true;
		// Each call takes a new sequence number, and both the reply and the error cleanup compare
		// it with loadSeq.
		final int seq = ++loadSeq;
		footerText.setText(R.string.waiting_text);
		footerProogressBar.setVisibility(View.VISIBLE);
		ThreadPoolUtil.execute(new Runnable() {
			@Override
			public void run() {
				int errMsg = 0;
				try {
					// mode and searchText are read when the task runs on the worker thread, not
					// when it is queued.
					BloggerList result = (mode == MODE_SEARCH) ? ObdatoFactory.createUserInfoCenter()
							.searchUser(searchText, currentPage, 20) : ObdatoFactory.createUserInfoCenter()
							.getPopularityBlogger(currentPage, 20);
					// A null result is still sent so the handler can reset the footer.
					Message message = handler.obtainMessage(LOAD_DATA_COMPLETED, result);
					message.arg2 = (isClear ? 1 : 0);
					message.arg1 = seq;
					handler.sendMessage(message);
				} catch (ParseException e1) {
					e1.printStackTrace();
					errMsg = R.string.request_parse_error;
				} catch (IOException e1) {
					e1.printStackTrace();
					errMsg = R.string.request_timeout_error;
				} catch (HttpResponseException e1) {
					errMsg = R.string.request_server_error;
					e1.printStackTrace();
				} finally {
					// The toast message is queued before the cleanup runnable on the same handler,
					// so the toast comes first. The cleanup resets the footer only if no newer
					// request has started.
					if (errMsg > 0) {
						Message msg = Message.obtain();
						msg.arg1 = errMsg;
						msg.what = SHOW_TOAST;
						handler.sendMessage(msg);
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (seq != loadSeq) {
									return;
								}
								footerText.setText(R.string.more);
								footerProogressBar.setVisibility(View.GONE);
								isRefresh = false;
							}
						});
					}
				}
			}
		});
	}

	private void generateFooterView() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.list_more_footer, null);
		footerView = view.findViewById(R.id.more_layout);
		footerProogressBar = (ProgressBar) view
				.findViewById(R.id.footer_progress);
		footerText = (TextView) view.findViewById(R.id.footer_txt);
		footerView.setOnClickListener(this);
		// Called from initComponent before setAdapter, which older Android ListView versions
		// require when adding a footer.
		listView.addFooterView(footerView);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backBtn:
			finish();
			break;
		case R.id.searchBtn:
			searchText = searchEdt.getText().toString().trim();
			// An empty box switches back to the popular list. Either way, results restart at page
			// 1 and replace the current list.
			mode = TextUtils.isEmpty(searchText) ? MODE_NORMAL : MODE_SEARCH;
			currentPage = 1;
			loadData(currentPage, true);
			break;
		case R.id.more_layout:
			if (!isRefresh) {
				loadData(currentPage, false);
			}
			break;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		HeaderViewListAdapter listAdapter = (HeaderViewListAdapter) l
				.getAdapter();
		// The footer is the adapter's last row even when hidden, so only the positions before it
		// map to users.
		if (position < (listAdapter.getCount() - 1)) { // 去除底部加载更多
			UserItem userInfo = (UserItem) adapter.getItem(position);
			Intent userInfoAty = new Intent(this, RadioUserMainActivity.class);
			userInfoAty.putExtra("user_info_obdato", userInfo.getMimier());
			userInfoAty.putExtra("user_info_name", userInfo.getName());
			startActivity(userInfoAty);
		}
	}
	
	/**
	 * Paired with onPause so the analytics agent records each period the screen is in the
	 * foreground.
	 */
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
