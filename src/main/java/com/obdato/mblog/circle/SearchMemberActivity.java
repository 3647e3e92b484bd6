/*
 * Shows users matching a keyword passed in the launching Intent, 20 per page, and lets the user
 * toggle which ones are selected. initComponent reads the keyword, wraps a shared list in the
 * adapter, takes the adapter's selection map, adds a "more" footer and loads page 1. Each load
 * runs searchMemberAsynctask, whose result goes to disposeResult, which appends rows, advances
 * mCurrentPage and sets the footer state. Tapping the footer loads the next page, tapping a row
 * toggles its selection, and the complete button turns the selected keys into Long ids.
 */
package com.obdato.mblog.circle;

import android.app.ListActivity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obdato.mblog.R;
import com.obdato.mblog.circle.adapter.AddMemberFromAllAdapter;
import com.obdato.mblog.exception.HttpResponseException;
import com.obdato.mblog.factory.ObdatoFactory;
import com.obdato.mblog.info.entity.UserItem;
import com.obdato.mblog.square.entity.BloggerList;
import com.obdato.mblog.utils.Util;
import com.mobclick.android.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.ParseException;

/**
 *  搜索并邀请加入圈子
 */
public class SearchMemberActivity extends ListActivity implements View.OnClickListener {

	private View footerView;

	private ProgressBar footerProogressBar;

	/**
	 * Next page to request, 1-based; only disposeResult advances it, after a successful page, so a
	 * failed page is asked for again on the next footer tap.
	 */
	private int mCurrentPage = 1;

	private TextView footerText;

	private List<UserItem> list;

	/**
	 * Set in onPreExecute and cleared at the end of doInBackground; while it is true, loadData
	 * starts no new task.
	 */
	private boolean isRefresh = false;

	AddMemberFromAllAdapter maddMemberFromAllAdapter;

	/**
	 * The same map the adapter returns from getSelectedUsers, so selections toggled through the
	 * adapter are seen here by addMember.
	 */
	private Map<String, String> selectedUsers;
    
    /**
     * 关键字
     */
    private  String keyWords;
    
    /**
     * Intent extra key under which the launching screen passes the search keyword.
     */
    public static String SEARCH_CONDITION = "search_condition";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.circle_add_member_from_all);
		initComponent();
		MobclickAgent.onError(this);
	}

	private void initComponent() {
		keyWords = getIntent().getStringExtra(SearchMemberActivity.SEARCH_CONDITION);
		Button backBtn = (Button) findViewById(R.id.backBtn);
		backBtn.setOnClickListener(this);
		Button completeBtn = (Button) findViewById(R.id.complete);
		completeBtn.setOnClickListener(this);
		TextView circleName = (TextView) findViewById(R.id.circle_name);
		circleName.setText("搜索与\"" + keyWords + "\"相关的用户");
		list = new ArrayList<UserItem>();
		maddMemberFromAllAdapter = new AddMemberFromAllAdapter(this, list);
		selectedUsers = maddMemberFromAllAdapter.getSelectedUsers();
		// Runs before setAdapter below, because on older Android versions ListView accepts footer
		// views only before an adapter is set.
		generateFooterView();
		getListView().setAdapter(maddMemberFromAllAdapter);
		loadData(mCurrentPage, 0);
	}

	private void generateFooterView() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.list_more_footer, null);
		View.OnClickListener onClickListener = this;
		this.footerView = view.findViewById(R.id.more_layout);
		this.footerProogressBar = ((ProgressBar) view.findViewById(R.id.footer_progress));
		this.footerText = ((TextView) view.findViewById(R.id.footer_txt));
		this.footerView.setOnClickListener(onClickListener);
		getListView().addFooterView(this.footerView);
	}


	private void loadData(int mPage, int clear) {
		if (!isRefresh) {
			// The two integers are the page number and a clear flag; a flag above 0 empties the
			// list before the new rows are appended.
			new searchMemberAsynctask().execute(new Integer[] { mPage, clear });
		}
	}

	class searchMemberAsynctask extends AsyncTask<Integer, Void, BloggerList> {
		/**
		 * Resource id of the error message, 0 when the request succeeded; disposeResult ignores
		 * the result unless it is 0.
		 */
		int errArg = 0;
		boolean isClear = false;

		@Override
		protected void onPostExecute(BloggerList result) {
			footerText.setText(R.string.more);
			footerProogressBar.setVisibility(ProgressBar.GONE);
			disposeResult(result, errArg, isClear);
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			footerText.setText(R.string.waiting_text);
			footerProogressBar.setVisibility(ProgressBar.VISIBLE);
			isRefresh = true;
			super.onPreExecute();
		}

		@Override
		protected BloggerList doInBackground(Integer... params) {
			BloggerList results = null;
			int page = params[0];
			isClear = params[1] > 0;
			try {
                // Asks for 20 users per page, the same size disposeResult uses to count pages.
                results = ObdatoFactory.createUserInfoCenter().searchUser(keyWords, page, 20);
			} catch (ParseException e) {
				errArg = R.string.request_parse_error;
			} catch (IOException e) {
				errArg = R.string.request_timeout_error;
			} catch (HttpResponseException e) {
				errArg = R.string.request_server_error;
			}
			isRefresh = false;
			return results;
		}
	}

	private void disposeResult(BloggerList result, int errArg, boolean isClear) {
		if (result != null && errArg == 0 && result.getBloggers() != null) {
			// Page count is total divided by 20, rounded up: total 45 gives remainder 5, so
			// 45/20+1 = 3 pages; total 40 gives 2; total 0 leaves 0.
			int p = result.getTotal() % 20;
			int totalPage = 0;
			if (result.getTotal() > 0) {
				if (p == 0) {
					totalPage = result.getTotal() / 20;
				} else {
					totalPage = result.getTotal() / 20 + 1;
				}
			}
			if (isClear) {
				list.clear();
			}
			list.addAll(result.getBloggers());
			maddMemberFromAllAdapter.notifyDataSetChanged();
			int tempPage = mCurrentPage;
			mCurrentPage++;
			// Compares the page just loaded with the page count: after page 3 of 3 the footer
			// shows that everything is loaded and stops taking clicks; with a page count of 0,
			// page 1 also counts as the last.
			if (tempPage >= totalPage) {
				footerText.setText(R.string.load_all_completed);
				footerView.setClickable(false);
			} else {
				footerText.setText(R.string.more);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backBtn:
			finish();
			break;
		case R.id.more_layout:
			loadData(mCurrentPage, 0);
			break;
		case R.id.complete:
			addMember();
			break;
		default:
			break;
		}

	}

	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Positions at or past the adapter count are the footer row, so tapping the footer does
		// not toggle a selection.
		if (position < maddMemberFromAllAdapter.getCount()) {
			maddMemberFromAllAdapter.removeOrAddSelectedUser(position);
			super.onListItemClick(l, v, position, id);
		}
	}


	private void addMember() {
		if (selectedUsers == null || selectedUsers.isEmpty()) {
			return;
		}
		// One slot per selected key, filled in the map's key iteration order, with each String key
		// converted through Util.getLong with 0L as its second argument.
		Long[] targetMimiers = new Long[selectedUsers.size()];
		int i = 0;
		for (Iterator<String> it = selectedUsers.keySet().iterator(); it.hasNext();) {
			targetMimiers[i] = Util.getLong(it.next(), 0L);
			i++;
		}
	}

	
	
}
