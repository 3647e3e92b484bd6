/*
 * Searches public circles by the text typed into a search box and lists them 20 per page, with a
 * "more" footer that stays hidden until results arrive. The search button goes through
 * showPublicCircleList, which clears the list, resets to page 1 and starts SearchPublicCircleTask
 * unless the text is empty; the footer asks for the next page with the same text. disposeResult
 * appends the rows, counts the pages and sets the footer, or clears the list and shows a toast
 * when the response has no circle list. Tapping a row opens CircleDetailActivity with that circle,
 * marked "check_or_change" if it belongs to the current user and "check" otherwise.
 */
package com.obdato.mblog.circle;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obdato.mblog.R;
import com.obdato.mblog.UserInfoManager;
import com.obdato.mblog.circle.adapter.CircleAdapter;
import com.obdato.mblog.circle.entity.Circle;
import com.obdato.mblog.circle.entity.CircleItem;
import com.obdato.mblog.exception.HttpResponseException;
import com.obdato.mblog.factory.ObdatoFactory;
import com.mobclick.android.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.ParseException;

/**
 * 搜索公开的圈子
 */
public class SearchPublicCircleActivity extends ListActivity implements View.OnClickListener {

	private View footerView;

	private ProgressBar footerProogressBar;

	/**
	 * Next page to request, 1-based; each new search resets it to 1 and disposeResult advances it
	 * after each page it receives.
	 */
	private int mCurrentPage = 1;

	private TextView footerText;

	private List<CircleItem> list;

	/**
	 * Set in onPreExecute; loadData starts no task while it is true.
	 */
	private boolean isRefresh = false;

	private ListView mListView;

	CircleAdapter mCircleAdapter;

	private EditText searchConditionEdt;

	/**
	 * Text captured when the search button is pressed; later footer taps reuse this value, not
	 * whatever the box holds now.
	 */
	public String mSearchWords;

	/**
	 * Holds the most recently started search task.
	 */
	SearchPublicCircleTask mSearchPublicCircleTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.circle_public_search);
		initComponent();
        MobclickAgent.onError(this);
	}

	/** 初始化 */
	private void initComponent() {
		Button backBtn = (Button) findViewById(R.id.backBtn);
		backBtn.setOnClickListener(this);
		Button searchBtn = (Button) findViewById(R.id.searchBtn);
		searchBtn.setOnClickListener(this);
		mListView = (ListView) findViewById(android.R.id.list);
		generateFooterView();
		// Footer divider stays off while the footer is hidden; disposeResult turns it back on when
		// it shows the footer.
		getListView().setFooterDividersEnabled(false);
		list = new ArrayList<CircleItem>();
		mCircleAdapter = new CircleAdapter(list, this);
		getListView().setAdapter(mCircleAdapter);
		searchConditionEdt = (EditText) findViewById(R.id.search_condition);
	}

	
	private void generateFooterView() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.list_more_footer, null);
		View.OnClickListener onClickListener = this;
		this.footerView = view.findViewById(R.id.more_layout);
		this.footerProogressBar = ((ProgressBar) view.findViewById(R.id.footer_progress));
		this.footerText = ((TextView) view.findViewById(R.id.footer_txt));
		this.footerView.setOnClickListener(onClickListener);
		// Hidden until the first response with a circle list, so an empty screen shows no "more"
		// row.
		this.footerView.setVisibility(View.GONE);
		// Added inside initComponent before setAdapter, because older ListView versions take
		// footer views only before an adapter is set.
		getListView().addFooterView(this.footerView);
	}

	private void loadData(int mPage, int clear) {
		if (!isRefresh) {
			mSearchPublicCircleTask = new SearchPublicCircleTask();
			mSearchPublicCircleTask.execute(new Integer[] { mPage, clear });
		}
	}

	/** 搜索公开的圈子 AsyncTask */
	private class SearchPublicCircleTask extends AsyncTask<Integer, Void, Circle> {
		/**
		 * Resource id of the error message, 0 on success; disposeResult acts only when it is 0.
		 */
		int errArg = 0;
		boolean isClear = false;

		@Override
		protected void onPostExecute(Circle result) {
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
		protected Circle doInBackground(Integer... params) {
			Circle circle = null;
			int page = params[0];
			isClear = (params[1] > 0);
			// With empty search text no request is made and null is returned, which disposeResult
			// ignores; isRefresh is cleared only inside this branch.
			if (!TextUtils.isEmpty(mSearchWords)) {
				try {
					// Sends the search text, the current user's mimier, the page number and a page
					// size of 20, the size disposeResult divides by.
					circle = ObdatoFactory.createCircleCenter().searchPublicCircle(mSearchWords, UserInfoManager.getMimier(), page,
							20);
				} catch (ParseException e) {
					errArg = R.string.request_parse_error;
				} catch (IOException e) {
					errArg = R.string.request_timeout_error;
				} catch (HttpResponseException e) {
					errArg = R.string.request_server_error;
				}
				isRefresh = false;
			}
			return circle;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backBtn:
			finish();
			break;
		case R.id.searchBtn:
			showPublicCircleList();
			break;
		case R.id.more_layout:
			loadData(mCurrentPage, 0);
			break;
		default:
			break;
		}
	}

	private void showPublicCircleList() {
		// A new search always restarts from page 1 with an empty list. The adapter is notified
		// of the cleared list at once.
		list.clear();
		mCircleAdapter.notifyDataSetChanged();
		mCurrentPage = 1;
		// Empty text clears the list and shows a toast without starting a request.
		mSearchWords = searchConditionEdt.getText().toString();
		if (TextUtils.isEmpty(mSearchWords)) {
			Toast.makeText(SearchPublicCircleActivity.this, R.string.please_input_check_condition, Toast.LENGTH_SHORT).show();
		} else {
			loadData(mCurrentPage, 0);
		}
	}

	/*** 处理结果 ***/
	private void disposeResult(Circle circle, int errArg, boolean isClear) {
		// On an error or a null result nothing changes apart from the footer text and progress bar
		// that onPostExecute has already reset.
		if (circle != null && errArg == 0) {
			if (circle.getCircles() != null) {
				footerView.setVisibility(View.VISIBLE);
				getListView().setFooterDividersEnabled(true);
				// Page count is total over 20, rounded up: total 21 leaves remainder 1, so 21/20+1
				// = 2 pages; total 0 leaves 0.
				int p = circle.getTotal() % 20;
				int totalPage = 0;
				if (circle.getTotal() > 0) {
					if (p == 0) {
						totalPage = circle.getTotal() / 20;
					} else {
						totalPage = circle.getTotal() / 20 + 1;
					}
				}
				if (isClear) {
					list.clear();
				}
				list.addAll(circle.getCircles());
				mCircleAdapter.notifyDataSetChanged();
				int tempPage = mCurrentPage;
				mCurrentPage++;
				// After the last page, such as page 2 of 2, the footer stops taking clicks;
				// otherwise it says "more".
				if (tempPage >= totalPage) {
					footerText.setText(R.string.load_all_completed);
					footerView.setClickable(false);
				} else {
					footerText.setText(R.string.more);
					// Clickability is restored here because an earlier search may have turned it
					// off.
					footerView.setClickable(true);
				}
			} else {
				// A response without a circle list empties the list and turns off the footer.
				list.clear();
				mCircleAdapter.notifyDataSetChanged();
				footerText.setText(R.string.load_all_completed);
				footerView.setClickable(false);
				Toast.makeText(SearchPublicCircleActivity.this, R.string.there_is_not_circle, Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Positions at or past the adapter count are the footer row and open nothing.
		if (position < mCircleAdapter.getCount()) {
			Intent intent = new Intent(SearchPublicCircleActivity.this, CircleDetailActivity.class);
			intent.putExtra("item", list.get(position));
			// When the circle's mimier equals the current user's, the detail screen gets
			// "check_or_change"; for any other circle it gets "check".
			if (list.get(position).getMimier() == UserInfoManager.getMimier()) {
				intent.putExtra("is_primary_or_not", "check_or_change");
			} else {
				intent.putExtra("is_primary_or_not", "check");
			}
			startActivity(intent);
			super.onListItemClick(l, v, position, id);
		}
	}

}
