/*
 * Shows the current user's private circles in an expandable list, fetches the members of a circle
 * when its group is opened, and sends a circle invitation to the chosen users. The circle list and
 * the member map are created once, handed to the adapter, and then filled in place by the
 * background tasks, each of which calls notifyDataSetChanged on the UI thread. Clicking a member
 * toggles it in the adapter's selection. The done button reads the selected user keys, turns them
 * into longs and posts the invite for the circle id taken from the intent. Only result code "1"
 * closes the screen.
 */
package com.obdato.mblog.circle;

import android.app.ExpandableListActivity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.obdato.mblog.R;
import com.obdato.mblog.UserInfoManager;
import com.obdato.mblog.circle.adapter.AddMemberFromPrivateAdapter;
import com.obdato.mblog.circle.entity.Circle;
import com.obdato.mblog.circle.entity.CircleItem;
import com.obdato.mblog.circle.entity.CircleMember;
import com.obdato.mblog.entity.Result;
import com.obdato.mblog.exception.HttpResponseException;
import com.obdato.mblog.factory.ObdatoFactory;
import com.obdato.mblog.info.entity.UserItem;
import com.obdato.mblog.utils.UIUtil;
import com.obdato.mblog.utils.Util;
import com.mobclick.android.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.ParseException;

public class AddMemberFromPrivateActivity extends ExpandableListActivity
		implements View.OnClickListener {

	/**
	 * Intent extra key for the id of the circle that receives the invitations. initComponent reads
	 * it once into circleId, and AddMemberTask uses it.
	 */
	public static String CIRCLE_ID = "circle_id";
	private AddMemberFromPrivateAdapter mAddMemberFromPrivateAdapter;
	private List<CircleItem> parent_PrivateCircle; // 父列表
	/**
	 * Selected users, obtained from the adapter. Its keys are user ids as strings, which addMember
	 * parses into the invite array.
	 */
	private Map<String, String> selectedUsers;
	/**
	 * Keyed by the group position written as a string, not by circle id, because that is the key
	 * SearchMemberTask stores under.
	 */
	private Map<String, List<UserItem>> child_UserList; // 子列表
	private String circleId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.circle_add_member_from_private);
		initComponent();
	}

	/**
	 * 初始化控件
	 */
	private void initComponent() {
		Intent intent = getIntent();
		circleId = intent.getStringExtra(CIRCLE_ID);
		// 后退按钮
		Button backBtn = (Button) findViewById(R.id.backBtn);
		backBtn.setOnClickListener(this);
		Button doneBtn = (Button) findViewById(R.id.doneBtn);
		doneBtn.setOnClickListener(this);
		// These instances are passed to the adapter below, so later updates must change them in
		// place (addAll, put) rather than replace them, or the adapter would keep the old objects.
		child_UserList = new HashMap<String, List<UserItem>>();
		parent_PrivateCircle = new ArrayList<CircleItem>();
		mAddMemberFromPrivateAdapter = new AddMemberFromPrivateAdapter(child_UserList,
				parent_PrivateCircle, this);
		selectedUsers = mAddMemberFromPrivateAdapter.getSelectedUsers();
		getExpandableListView().setAdapter(mAddMemberFromPrivateAdapter);
		// The list stays empty until this task's onPostExecute appends the circles.
		new SearchPrivateCircleAsyncTask().execute();
		MobclickAgent.onError(this);
	}

	/**
	 * 邀请加入圈子
	 */
	private void addMember() {
		// With nothing selected, no request is sent and no message is shown.
		if (selectedUsers == null || selectedUsers.isEmpty())
			return;
		Long[] targetMimiers = new Long[selectedUsers.size()];
		int i = 0;
		for (String mimier : selectedUsers.keySet()) {
			targetMimiers[i] = Util.getLong(mimier, 0L);
			i++;
		}
		new AddMemberTask().execute(targetMimiers);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backBtn:
			finish();
			break;
		case R.id.doneBtn:
			addMember();
			break;
		default:
			break;
		}
	}

	@Override
	public void onGroupCollapse(int groupPosition) {
		super.onGroupCollapse(groupPosition);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.widget.ExpandableListView.OnGroupExpandListener#onGroupExpand(int
	 * )
	 */
	@Override
	public void onGroupExpand(int groupPosition) {
		CircleItem c = parent_PrivateCircle.get(groupPosition);
		// Every expansion starts a fresh fetch. The position travels as the map key, so expanding
		// group 2 fills child_UserList under "2".
		new SearchMemberTask().execute(parent_PrivateCircle.get(groupPosition)
				.getId(), String.valueOf(groupPosition));
		super.onGroupExpand(groupPosition);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.ExpandableListActivity#setSelectedChild(int, int,
	 * boolean)
	 */
	@Override
	public boolean setSelectedChild(int groupPosition, int childPosition,
			boolean shouldExpandGroup) {
		return super.setSelectedChild(groupPosition, childPosition,
				shouldExpandGroup);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.ExpandableListActivity#setSelectedGroup(int)
	 */
	@Override
	public void setSelectedGroup(int groupPosition) {
		super.setSelectedGroup(groupPosition);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.widget.ExpandableListView.OnChildClickListener#onChildClick(android
	 * .widget.ExpandableListView, android.view.View, int, int, long)
	 */
	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		// Toggles the selection before the default child-click handling.
		mAddMemberFromPrivateAdapter.removeOrAddSelectedUser(groupPosition,
				childPosition);
		return super.onChildClick(parent, v, groupPosition, childPosition, id);
	}

	/**
	 * 搜索私有圈子
	 */
	class SearchPrivateCircleAsyncTask extends AsyncTask<Void, Void, Circle> {
		/**
		 * Holds a string resource id for the toast. 0 means no failure, and each caught exception
		 * sets a non-zero id.
		 */
		int errMsg = 0;

		@Override
		protected void onPostExecute(Circle result) {
			super.onPostExecute(result);
			if (errMsg > 0) {
				// Duration 0 is Toast.LENGTH_SHORT.
				Toast.makeText(AddMemberFromPrivateActivity.this, errMsg, 0)
						.show();
				// 网络访问错误或返回错误结果
			} else if (result != null && result.getCircles() != null) {
				parent_PrivateCircle.addAll(result.getCircles());
				mAddMemberFromPrivateAdapter.notifyDataSetChanged();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Circle doInBackground(Void... params) {
			Circle result = null;
			try {
				// Page 1 with a page size of Integer.MAX_VALUE asks for every circle in one
				// request. The current user id is passed for both user arguments.
				result = ObdatoFactory.createCircleCenter().getPrivate(
						UserInfoManager.getMimier(),
						UserInfoManager.getMimier(), 1, Integer.MAX_VALUE);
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
			return result;
		}
	}

	/**
	 * 搜索圈子成员
	 */
	class SearchMemberTask extends
			AsyncTask<String, Void, CircleMember> {
		int errArg = 0;
		/**
		 * Written in doInBackground and read in onPostExecute. AsyncTask makes the background
		 * write visible on the UI thread.
		 */
		String mapKey;

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected CircleMember doInBackground(String... params) {
			String circleId = params[0];
			mapKey = params[1];
			CircleMember result = null;
			try {
				result = ObdatoFactory.createCircleCenter().getCircleMembers(
						UserInfoManager.getMimier(), circleId, 1,
						Integer.MAX_VALUE);
			} catch (org.apache.http.ParseException e) {
				errArg = R.string.request_parse_error;
			} catch (IOException e) {
				errArg = R.string.request_timeout_error;
			} catch (HttpResponseException e) {
				errArg = R.string.request_server_error;
			}
			return result;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(CircleMember result) {
			// When a request fails, errArg is set but never shown. The result stays null, so the
			// group simply gets no children.
			if (result != null) {
				// put replaces any earlier list for this group, so expanding it again refreshes
				// its members.
				child_UserList.put(mapKey, result.getFriendInfos());
				mAddMemberFromPrivateAdapter.notifyDataSetChanged();
			}
			super.onPostExecute(result);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.AsyncTask#onPreExecute()
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}

	/**
	 * 向选中的用户发出圈子邀请
	 */
	class AddMemberTask extends AsyncTask<Long, Void, Result> {
		int errMsg;

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected Result doInBackground(Long... params) {
			Long[] target_Mimiers = params;
			Result result = null;
			try {
				result = ObdatoFactory.createCircleCenter()
						.circleInviteUserJoin(UserInfoManager.getMimier(),
								target_Mimiers, circleId);
			} catch (ParseException e) {
				errMsg = R.string.request_parse_error;
			} catch (IOException e) {
				errMsg = R.string.request_timeout_error;
			} catch (HttpResponseException e) {
				errMsg = R.string.request_server_error;
			}
			return result;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(Result result) {
			// A network or parse error takes priority. If there was no error and the result is
			// null, nothing is shown.
			if (errMsg > 0) {
				Toast.makeText(AddMemberFromPrivateActivity.this, errMsg, 0)
						.show();
			} else if (result != null) {
				String resultCode = result.getResult();
				// Result codes: "1" closes the screen, "0" shows a failure message, "2" shows the
				// member-not-in-circle message, and any other code shows the unknown-error
				// message.
				if ("1".equals(resultCode)) {
					finish();
				} else if ("0".equals(resultCode)) {
					Toast.makeText(AddMemberFromPrivateActivity.this,
							R.string.failed, 0).show();
				} else if ("2".equals(resultCode)) {
					Toast.makeText(AddMemberFromPrivateActivity.this,
							R.string.member_not_in_circle, 0).show();
				} else {
					Toast.makeText(AddMemberFromPrivateActivity.this,
							R.string.unkown_error, 0).show();
				}
			}
			// The dialog opened in onPreExecute is dismissed on every path, including the error
			// paths.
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
			UIUtil.showProgressDialog(AddMemberFromPrivateActivity.this,
					R.string.sending_invite_now);
			super.onPreExecute();
		}
	}
}
