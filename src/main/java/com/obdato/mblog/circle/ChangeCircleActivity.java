/*
 * Lets the user choose which of their private circles a target user belongs to, then sends the
 * change to the server. The selection bundle from the intent maps circle ids to strings. A copy of
 * it and its key array serve as the "before" state, while the original bundle is shared with the
 * adapter, which toggles entries in it. Circles load in pages of 20, and the list footer requests
 * the next page. On Complete, getCircleId rebuilds the new selection, circleIsChange compares it
 * with the old one, and CircleMoveUserTask posts the move. After a successful move, the task sends
 * room invitations for the selected circles and returns the new selection to the caller as "data".
 */
package com.obdato.mblog.circle;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obdato.mblog.R;
import com.obdato.mblog.UserInfoManager;
import com.obdato.mblog.circle.adapter.ChangeCircleAdapter;
import com.obdato.mblog.circle.entity.Circle;
import com.obdato.mblog.circle.entity.CircleItem;
import com.obdato.mblog.entity.Result;
import com.obdato.mblog.exception.HttpResponseException;
import com.obdato.mblog.factory.ObdatoFactory;
import com.obdato.mblog.logic.XMPPCenter;
import com.obdato.mblog.utils.JabberUtil;
import com.obdato.mblog.utils.UIUtil;
import com.obdato.mblog.utils.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.ParseException;
import org.jivesoftware.smackx.muc.MultiUserChat;

public class ChangeCircleActivity extends ListActivity implements
		View.OnClickListener {
	public static String MIMIER = "mimier";
	public static String BUNDLE_CIRCLE = "bundle_circle";
	/**
	 * Blocks overlapping page loads. It is set in onPreExecute and cleared at the end of
	 * doInBackground.
	 */
	private boolean isRefresh = false;
	/**
	 * 1-based number of the next page to fetch. It is incremented after each successful load.
	 */
	private int mCurrentPage = 1;
	private TextView footerText;
	private ProgressBar footerProogressBar;
	private View footerView;
	/**
	 * Every circle loaded so far, never cleared. getCircleId uses it to turn selected ids into
	 * CircleItems.
	 */
	private List<CircleItem> circles = new ArrayList<CircleItem>();
	private List<CircleItem> circles_Selected = new ArrayList<CircleItem>();
	Bundle selectedCircle, oldSelectedCircle, newSelectedCircle;
	ChangeCircleAdapter mChangeCircleAdapter;
	List<CircleItem> list;
	/**
	 * Ids selected when the screen opened, sent as the old ids in the move request.
	 */
	private String[] oldId;
	private long targetMimier;

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.circle_add_member_from_all);
		initComponent();
		list = new ArrayList<CircleItem>();
		Intent intent = getIntent();
		selectedCircle = intent.getBundleExtra(BUNDLE_CIRCLE);
		// A missing extra becomes an empty bundle, so the size and keySet calls below always have
		// a bundle to work on.
		selectedCircle = selectedCircle == null ? new Bundle() : selectedCircle;
		oldSelectedCircle = new Bundle();
		// Copied before the adapter receives selectedCircle, so later toggles do not change the
		// baseline used by circleIsChange.
		oldSelectedCircle.putAll(selectedCircle);
		int i = 0;
		oldId = new String[selectedCircle.size()];
		for (String key : selectedCircle.keySet()) {
			oldId[i] = key;
			i++;
		}
		// When no target user is passed, the current user is the target.
		targetMimier = intent.getLongExtra(MIMIER,
				UserInfoManager.getMimier());
		mChangeCircleAdapter = new ChangeCircleAdapter(list, this,
				selectedCircle);
		// The footer is added before setAdapter on the next lines. Older ListView versions accept
		// addFooterView only before an adapter is set.
		generateFooterView();
		getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		getListView().setAdapter(mChangeCircleAdapter);
		loadData(mCurrentPage, 0);
	}

	/**
	 * 初始化控件
	 */
	private void initComponent() {
		// 设置Title
		TextView titleName = (TextView) findViewById(R.id.circle_name);
		titleName.setText(R.string.all_circle);
		// 后退按钮
		Button backBtn = (Button) findViewById(R.id.backBtn);
		backBtn.setOnClickListener(this);
		// 完成按钮
		Button completeMove = (Button) findViewById(R.id.complete);
		completeMove.setOnClickListener(this);
	}

	private void generateFooterView() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.list_more_footer, null);
		footerView = view.findViewById(R.id.more_layout);
		footerProogressBar = (ProgressBar) view.findViewById(R.id.footer_progress);
		footerText = (TextView) view.findViewById(R.id.footer_txt);
		footerView.setOnClickListener(this);
		getListView().addFooterView(footerView);
	}

	/**
	 * 加载数据
	 */
	public void loadData(int mPage, int clear) {
		// A request made while a load is running is dropped, not queued.
		if (isRefresh)
			return;
		new LoadCircleTask().execute(mPage, clear);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backBtn:
			finish();
			break;
		case R.id.complete:

			// Must run before circleIsChange, because it builds newSelectedCircle, which that
			// check reads.
			String newSelected[] = getCircleId();
			if (!circleIsChange()) {
				Toast.makeText(ChangeCircleActivity.this, R.string.circle_is_not_changed, 0).show();
				break;
			}
			new CircleMoveUserTask().execute(newSelected);
			break;
		case R.id.more_layout:
			loadData(mCurrentPage, 0);
			break;
		}
	}

	private String[] getCircleId() {
		// Sized from the current selection. An empty selection yields a zero-length array, and the
		// move is still sent if the old selection was not empty.
		String circleId[] = new String[selectedCircle.size()];
		newSelectedCircle = new Bundle();
		circles_Selected.clear();
		if (selectedCircle != null && !selectedCircle.isEmpty() && circles != null) {
			int i = 0;
			for (String string : selectedCircle.keySet()) {
				newSelectedCircle.putString(string, selectedCircle.getString(string));
				circleId[i] = string;
				// Only circles already loaded can match, so a selected id on a page not yet
				// fetched goes into circleId but gets no entry in circles_Selected.
				for (CircleItem c : circles) {
					if (c.getId().equals(string)) {
						circles_Selected.add(c);
					}
				}
				i++;
			}
		}
		return circleId;
	}
	private boolean circleIsChange() {
		// Two selections count as the same only if they have the same size and every old key is
		// present. For example, old {a,b} and new {a,c} have equal size, but b is missing, so the
		// result is "changed".
		if (newSelectedCircle.size() == oldSelectedCircle.size()) {
			for (String string : oldSelectedCircle.keySet()) {
				if (newSelectedCircle.containsKey(string)) {
				} else {
					return true;
				}
			}
		} else {
			return true;
		}
		return false;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The footer sits at position getCount(), so clicks on it skip the toggle. The footer has
		// its own click listener.
		if (position < mChangeCircleAdapter.getCount()) {
			// 讲元素从选中列表中删除或增加
			mChangeCircleAdapter.removeOrAddSelectedUser(position);
			super.onListItemClick(l, v, position, id);
		}
	}

	/**
	 * 加载圈子列表
	 */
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
			int p = params[0];
			Circle circle = null;
			// A second parameter greater than 0 clears the displayed list before the new page is
			// added.
			isClear = params[1] > 0 ? true : false;
			try {
				// The page size 20 must match the divisor used in onPostExecute.
				circle = ObdatoFactory.createCircleCenter().getPrivate(
						UserInfoManager.getMimier(),
						UserInfoManager.getMimier(), p, 20);
			} catch (org.apache.http.ParseException e) {
				e.printStackTrace();
				errMsg = R.string.request_parse_error;
			} catch (IOException e) {
				errMsg = R.string.request_timeout_error;
				e.printStackTrace();
			} catch (HttpResponseException e) {
				errMsg = R.string.request_server_error;
				e.printStackTrace();
			}
			isRefresh = false;
			return circle;
		}

		@Override
		protected void onPostExecute(Circle result) {
			super.onPostExecute(result);

			footerText.setText(R.string.more);
			footerProogressBar.setVisibility(View.GONE);
			if (errMsg > 0) {
				Toast.makeText(ChangeCircleActivity.this, errMsg, 0).show();
				// 网络访问错误或返回错误结果
			} else if (result != null && result.getCircles() != null) {
				circles.addAll(result.getCircles());
				// For example, total 45 gives pages 2 and remainder 5, so totalPage is 3. Total 40
				// gives totalPage 2, and total 0 leaves it at 0.
				int remainder = result.getTotal() % 20;
				int pages = result.getTotal() / 20;
				int totalPage = 0;
				if (result.getTotal() > 0) {
					if (remainder == 0)
						totalPage = pages;
					else
						totalPage = pages + 1;
				}

				if (isClear)
					list.clear();
				list.addAll(result.getCircles());
				mChangeCircleAdapter.notifyDataSetChanged();
				// The post-increment compares the page just loaded. After page 3 of 3, the footer
				// is disabled and mCurrentPage becomes 4.
				if (mCurrentPage++ >= totalPage) {
					footerText.setText(R.string.load_all_completed);
					footerView.setClickable(false);
				} else
					footerText.setText(R.string.more);
			}
		}
	}

	/**
	 * 移动圈子列表
	 */
	class CircleMoveUserTask extends AsyncTask<String, Void, Result> {
		int errMsg;

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected Result doInBackground(String... params) {
			String[] newId = params;
			Result results = null;
			try {
				results = ObdatoFactory.createCircleCenter()
						.circleMoveUser(UserInfoManager.getMimier(), targetMimier, newId, oldId);
				// Room invitations are sent only after the server reports "1".
				if (results != null && "1".equals(results.getResult())) {
					XMPPCenter xmppCenter = ObdatoFactory.createXmppCenter();
					String targetJID = JabberUtil.toJIDWithoutSource(targetMimier + "");
					try {
						for (int p = 0; p < circles_Selected.size(); p++) {
							CircleItem c = circles_Selected.get(p);
							String roomConferenceId = JabberUtil.toRoomConferenceId(c.getRoomId());
							MultiUserChat muc = xmppCenter.getMultiUserChat(roomConferenceId, c.getRoomPassword());
							// Only rooms this client has already joined get an invitation. Any
							// XMPP exception is caught here, so it never changes the returned
							// result.
							if (null != muc && muc.isJoined()) {
								xmppCenter.inviteJoinRoom(roomConferenceId, c.getRoomPassword(), targetJID, c.getName(), c.getCreater(), Util.getInteger(c.getType(), 1));
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (ParseException e) {
				errMsg = R.string.request_parse_error;
			} catch (IOException e) {
				errMsg = R.string.request_timeout_error;
			} catch (HttpResponseException e) {
				errMsg = R.string.request_server_error;
			}
			return results;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(Result result) {
			if (errMsg > 0) {
				Toast.makeText(ChangeCircleActivity.this, errMsg, 0).show();
			} else if (result != null) {
				String resultCode = result.getResult();
				if ("1".equals(resultCode)) {
					Toast.makeText(ChangeCircleActivity.this,
							R.string.circle_is_changed_done, 0).show();
					Intent intent = new Intent();
					// The caller receives the rebuilt selection bundle under the key "data".
					intent.putExtra("data", newSelectedCircle);
					setResult(RESULT_OK, intent);
					finish();
				} else if ("0".equals(resultCode))
					Toast.makeText(ChangeCircleActivity.this, R.string.failed,
							0).show();
				else
					Toast.makeText(ChangeCircleActivity.this,
							R.string.unkown_error, 0).show();
			}
			// The dialog is dismissed on every path.
			UIUtil.dismissProgressDialog();
			super.onPostExecute(result);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.AsyncTask#onPreExecute()
		 */
		@Override
		protected void onPreExecute() {
			UIUtil.showProgressDialog(ChangeCircleActivity.this,
					R.string.circle_is_changed);

			super.onPreExecute();
		}
	}
}
