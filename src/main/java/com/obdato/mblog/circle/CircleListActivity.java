/*
 * Lists the user's circles in a paged ListView that has two fixed header rows (all members and
 * unhandled invites) and a "more" footer. LoadCircleTask fetches 20 circles per call and appends
 * them, or replaces the list when asked to clear. It also updates the header counts, works out the
 * page total and advances mCurrentPage. isRefresh stops a second load from starting while one is
 * running. Opening a circle starts the member screen for a result, and a rename comes back either
 * through onActivityResult or through the static fields that CircleDetailActivity sets; both paths
 * apply it to the row at clickListPosition.
 */
package com.obdato.mblog.circle;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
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

public class CircleListActivity extends ListActivity implements View.OnClickListener {
	private TextView allMemberTxt,inviteMessageTxt;
	private TextView footerText;
	private View footerView;
	private ProgressBar footerProogressBar;
	private static final int CHANGE_TITLE=8;
	public static final String IS_CHANGE_TITLE="change_title";
	public CircleAdapter adapter;
	/**
	 * Index in list of the last circle opened, which is the list position minus the two header
	 * rows; it is static so other screens' changes land on the same row.
	 */
	public static int clickListPosition;
	/**
	 * CircleDetailActivity sets this after a successful edit and each circle click clears it;
	 * while it is true, onResume renames the row.
	 */
	public static boolean CIRCLE_NAME_IS_CHANGE=false;
	public static String CIRCLE_NAME_CHANGE,CIRCLE_INTRODUCE_CHANGE;
	/**
	 * Next page to request, counting from 1; it advances only when a page with a non-null circle
	 * list arrives.
	 */
	public int mCurrentPage = 1;
	public List<CircleItem> list;
	/**
	 * True from a task's start until its network call returns; while it is true, loadData ignores
	 * new requests.
	 */
	private boolean isRefresh = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.circles);
		initComponent();
		loadData(mCurrentPage, 0);
		MobclickAgent.onError(this);
	}
	
	private void initComponent() {
		// Keeps any existing list so the adapter is built over the same instance the task fills
		// later.
		list = list == null ? new ArrayList<CircleItem>() : list;
		adapter = new CircleAdapter(list, this);
		addHeaderView();
		generateFooterView();	
		getListView().setAdapter(adapter);
	}
	
	/**
	 * A clear value above 0 makes the task empty the list before adding the page; onCreate and the
	 * footer both pass 0.
	 */
	public void loadData(int mPage, int clear) {
		if (!isRefresh) {
			new LoadCircleTask().execute(mPage, clear);
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		HeaderViewListAdapter listAdapter = (HeaderViewListAdapter) l.getAdapter();
		// Positions 0 and 1 are the header rows, and the last position is the footer, which the
		// upper bound excludes; with 3 circles the count is 6, so positions 2 to 4 are circles and
		// 5 is the footer.
		if(position==0){
			Intent allMember_intent = new Intent(this, CircleMemberActivity.class);
			allMember_intent.putExtra("title", allMemberTxt.getText());
			allMember_intent.putExtra("from", 88);
			startActivity(allMember_intent);
		}else if (position==1) {
			Intent intent = new Intent(this, MessageMainActivity.class);
			startActivity(intent);
		}else if (position < listAdapter.getCount()-1) {
			// the two header rows come before the circles
			clickListPosition=position-2;
			
			CircleItem item = adapter.getCircleItem(position-2);
			// Clearing the flag stops an earlier edit from renaming this row when the user
			// returns.
			CIRCLE_NAME_IS_CHANGE=false;
			String title = getString(R.string.string_and_count, item.getName(), item.getCount());
			Intent oneCircleMember_intent = new Intent(this, CircleMemberActivity.class);
			oneCircleMember_intent.putExtra("title", title);
			oneCircleMember_intent.putExtra("from", 96);
			oneCircleMember_intent.putExtra("item", item);
			// CHANGE_TITLE lets onActivityResult pick up a new name sent back under
			// IS_CHANGE_TITLE.
			startActivityForResult(oneCircleMember_intent, CHANGE_TITLE);
		}
	}
	
	@Override
	protected void onResume() {
		if(CIRCLE_NAME_IS_CHANGE){
			list.get(clickListPosition).setName(CIRCLE_NAME_CHANGE);
			adapter.notifyDataSetChanged();
		}
		super.onResume();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode==RESULT_OK&&requestCode==CHANGE_TITLE){
			String newTitle=data.getStringExtra(IS_CHANGE_TITLE);
			list.get(clickListPosition).setName(newTitle);
			adapter.notifyDataSetChanged();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	private void addHeaderView() {
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout allMemberLayout = (RelativeLayout) layoutInflater.inflate(R.layout.circles_item, null);
		allMemberTxt = (TextView) allMemberLayout.findViewById(R.id.circle_name);
		allMemberTxt.setCompoundDrawablesWithIntrinsicBounds(R.drawable.circle_all_member, 0, 0, 0);
		allMemberTxt.setTextColor(getResources().getColor(R.color.black));
		// Both counts show 0 until the first page supplies the real counts.
		allMemberTxt.setText(getString(R.string.string_and_count, getString(R.string.all_member),0));
		getListView().addHeaderView(allMemberLayout);

		RelativeLayout inviteMessageLayout = (RelativeLayout) layoutInflater.inflate(R.layout.circles_item, null);
		inviteMessageTxt = (TextView) inviteMessageLayout.findViewById(R.id.circle_name);
		inviteMessageTxt.setCompoundDrawablesWithIntrinsicBounds(R.drawable.circle_invite, 0, 0, 0);
		inviteMessageTxt.setTextColor(getResources().getColor(R.color.vivid_cyan_color));
		inviteMessageTxt.setText(getString(R.string.string_and_count, getString(R.string.unhandle_invite_message),0));
		getListView().addHeaderView(inviteMessageLayout);
	}
	
	private void generateFooterView() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.list_more_footer, null);
		footerView = view.findViewById(R.id.more_layout);
		footerProogressBar = (ProgressBar) view.findViewById(R.id.footer_progress);
		footerText = (TextView) view.findViewById(R.id.footer_txt);
		// A footer click loads the next page; after the last page the footer is made unclickable.
		footerView.setOnClickListener(this);
		getListView().addFooterView(footerView);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.more_layout:
			loadData(mCurrentPage, 0);
			break;
		}
	}

	class LoadCircleTask extends AsyncTask<Integer, Void, Circle> {
		int errMsg = 0;
		boolean isClear = false;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			footerText.setText(R.string.waiting_text);
			footerProogressBar.setVisibility(View.VISIBLE);
			isRefresh = true;
		}

		@Override
		protected Circle doInBackground(Integer... params) {
			Circle result = null;
			int page = params[0];
			// params[1] is the clear value passed to loadData.
			isClear = params[1]>0;
			try {
				// The page size of 20 must match the 20 used to work out totalPage.
				result = ObdatoFactory
						.createCircleCenter()
						.getUserCircles(
								UserInfoManager.getMimier(),
								UserInfoManager.getMimier(), page,
								20);
			} catch (ParseException e) {
				e.printStackTrace();
				errMsg = R.string.request_parse_error;
			} catch (IOException e) {
				errMsg = R.string.request_timeout_error;
				e.printStackTrace();
			} catch (HttpResponseException e) {
				errMsg = R.string.request_server_error;
				e.printStackTrace();
			}
			// Cleared here, on failure as well as success, so the next load is allowed even before
			// onPostExecute runs.
			isRefresh = false;
			return result;
		}

		@Override
		protected void onPostExecute(Circle result) {
			super.onPostExecute(result);
			footerText.setText(R.string.more);
			footerProogressBar.setVisibility(View.GONE);
			if (errMsg > 0) {
				Toast.makeText(CircleListActivity.this, errMsg, Toast.LENGTH_SHORT).show();
			} else if (result != null) {
				allMemberTxt.setText(getString(R.string.string_and_count, getString(R.string.all_member), result.getMemberCount()));
				inviteMessageTxt.setText(getString(R.string.string_and_count, getString(R.string.unhandle_invite_message),result.getMessageCount()));

				if (result.getCircles() != null) {
					int totalPage = 0;
					// This rounds total / 20 up: a total of 45 gives n = 2 and m = 5, so 3 pages;
					// 40 gives 2 pages; and 0 gives 0 pages.
					int m = result.getTotal() % 20;
					int n = result.getTotal() / 20;
					if(result.getTotal() > 0){
						if (m == 0) {
							totalPage = n;
						} else {
							totalPage = n+1;
						}
					}
					if(isClear){
						list.clear();
					}
					list.addAll(result.getCircles());
					adapter.notifyDataSetChanged();
					// mCurrentPage is still the page just loaded, so loading page 3 of 3 shows
					// "all loaded" and disables the footer.
					if(mCurrentPage >= totalPage) {
						footerText.setText(R.string.load_all_completed);
						footerView.setClickable(false);
					} else {
						footerView.setClickable(true);
						footerText.setText(R.string.more);
					}
					mCurrentPage++;
				}
			}
		}

	}

	@Override
	protected void onStop() {

		super.onStop();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// When the activity is hosted in a parent activity, the back key goes to the parent
		// instead.
		if (keyCode == KeyEvent.KEYCODE_BACK && getParent() != null) {
			return getParent().onKeyDown(keyCode, event);
		}
		return super.onKeyDown(keyCode, event);
	}
}
