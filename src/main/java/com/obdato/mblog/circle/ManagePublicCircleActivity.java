/*
 * Shows the management screen for a public circle, received as a parcelable under the "item"
 * extra, and sends each tapped row either to another screen or to deletion. The invite, rename and
 * private-invite rows start activities carrying the whole circle, its type or just its id, while
 * the join-request row carries none of these. Deleting asks for confirmation first, then runs
 * deleteCircleAsyncTask, which calls the server off the UI thread. On a "1" result it tears down
 * the chat room and local conversation, drops the cached copy, broadcasts the change and returns
 * to the main screen. The progress dialog opened before the request is dismissed after it on every
 * path.
 */
package com.obdato.mblog.circle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.obdato.mblog.MainActivity;
import com.obdato.mblog.R;
import com.obdato.mblog.UserInfoManager;
import com.obdato.mblog.circle.chat.entity.Threads;
import com.obdato.mblog.circle.entity.CircleItem;
import com.obdato.mblog.dao.ThreadsDao;
import com.obdato.mblog.db.util.RadioCacheHelper;
import com.obdato.mblog.entity.Result;
import com.obdato.mblog.exception.HttpResponseException;
import com.obdato.mblog.factory.ObdatoFactory;
import com.obdato.mblog.logic.XMPPCenter;
import com.obdato.mblog.utils.JabberUtil;
import com.obdato.mblog.utils.UIUtil;

import java.io.IOException;

import org.apache.http.ParseException;
import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * 公开圈管理
 */
public class ManagePublicCircleActivity extends Activity implements
		View.OnClickListener {

	/**
	 *  圈圈ID
	 */
	public static String CIRCLE_ID = "circle_id";
	/**
	 * Set once in initComponent and shared with deleteCircleAsyncTask; the invite, rename,
	 * private-invite and delete paths all read it, so a launch without the "item" extra leaves it
	 * null for them.
	 */
	private CircleItem circleItem;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.circle_public_manage);
		initComponent();
	}

	/**
	 * 初始化组件
	 */
	private void initComponent() {
		Intent intent = getIntent();
		// The circle arrives under the literal "item" key, the same key the rename row passes on
		// to CircleDetailActivity.
		circleItem = intent.getParcelableExtra("item");
		Button backBtn = (Button) findViewById(R.id.backBtn);
		backBtn.setOnClickListener(this);
		// 邀请成员
		TextView inviteFromMembers = (TextView) findViewById(R.id.invite_from_members);
		inviteFromMembers.setOnClickListener(this);
		// 从隐藏圈邀请
		TextView inviteFromPrivate = (TextView) findViewById(R.id.invite_from_private_circle);
		inviteFromPrivate.setOnClickListener(this);
		// 加圈申请列表
		TextView joinList = (TextView) findViewById(R.id.join_list);
		joinList.setOnClickListener(this);
		// 修改圈名
		TextView editCircleName = (TextView) findViewById(R.id.edit_circle_name);
		editCircleName.setOnClickListener(this);
		// 删除圈圈
		TextView deleteCircle = (TextView) findViewById(R.id.delete_circle);
		deleteCircle.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 返回
		case R.id.backBtn:
			finish();
			break;
		// 邀请成员
		case R.id.invite_from_members:
			Intent inviteIntent = new Intent(this, AddMemberFromAllActivity.class);
			inviteIntent.putExtra(AddMemberFromAllActivity.CIRCLE, circleItem);
			inviteIntent.putExtra(AddMemberFromAllActivity.FROM_PUBLIC_OR_PRIVATE,
					circleItem.getType());
			startActivity(inviteIntent);
			break;
		case R.id.edit_circle_name:
			Intent inviteIntent2 = new Intent(this, CircleDetailActivity.class);
			inviteIntent2.putExtra("item", circleItem);
			// The detail screen gets the same "item" key plus a fixed "is_primary_or_not" value of
			// "check_or_change"; that screen decides what the value means.
			inviteIntent2.putExtra("is_primary_or_not", "check_or_change");
			startActivity(inviteIntent2);
			break;
		// 删除圈圈
		case R.id.delete_circle:
			deleteCircleDialog();
			break;
		// 从隐藏圈邀请
		case R.id.invite_from_private_circle:
			Intent addPrivateIntent = new Intent(this,
					AddMemberFromPrivateActivity.class);
			// Unlike the member invite above, only the circle id is passed here, not the parcel or
			// its type.
			addPrivateIntent.putExtra(AddMemberFromPrivateActivity.CIRCLE_ID,
					circleItem.getId());
			startActivity(addPrivateIntent);
			break;
		// 加圈申请
		case R.id.join_list:
			Intent getApplicationIntent = new Intent(this,
					InviteJoinCircleMessageActivity.class);
			getApplicationIntent.putExtra(InviteJoinCircleMessageActivity.FROM,
					InviteJoinCircleMessageActivity.APPLY_JOIN);
			startActivity(getApplicationIntent);
			break;
		default:
			break;
		}
	}

	/**
	 * Only the positive button starts work; the negative listener is empty, so that button just
	 * closes the dialog. A new task object is built on each confirmation because an AsyncTask can
	 * be executed only once.
	 */
	public void deleteCircleDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.sure_delete_circle);
		builder.setPositiveButton(R.string.more_system_yes,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						new deleteCircleAsyncTask().execute();
					}
				});

		builder.setNegativeButton(R.string.more_system_no,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	class deleteCircleAsyncTask extends AsyncTask<Void, Void, Result> {
		/**
		 * String resource id of the error to show; set in doInBackground when an exception is
		 * caught and left at the default 0 otherwise, so onPostExecute treats any positive value
		 * as failure.
		 */
		int errMsg;

		@Override
		protected void onPostExecute(Result result) {
			// An error wins even when the server call had already returned a result, for example
			// when a RuntimeException is thrown while building the room id.
			if (errMsg > 0) {
				Toast.makeText(ManagePublicCircleActivity.this, errMsg, Toast.LENGTH_SHORT)
						.show();
			} else {
				// Result codes: "1" deleted, "0" failed (also produced locally when not logged
				// in), "2" the circle is not the user's. A null result or any other code shows no
				// toast, but the dialog is still dismissed below.
				if (null != result) {
					String res = result.getResult();
					if ("1".equals(res)) {
						Toast.makeText(ManagePublicCircleActivity.this,
								R.string.delete_circle_succeed, Toast.LENGTH_SHORT).show();
						Intent intent = new Intent(ManagePublicCircleActivity.this,
								MainActivity.class);
						// CLEAR_TOP brings an existing MainActivity forward and closes the
						// activities above it; "current_item" 1 is left for MainActivity to read.
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("current_item", 1);
						startActivity(intent);

						// 从离线中删除
						RadioCacheHelper.deleteACircle(getApplicationContext(),
								circleItem);
						// Receivers registered for this action get the removed circle under "data"
						// alongside the type, so other screens can drop it without reloading.
						Intent circleBroadIntent = new Intent(
								"com.obdato.mblog.circleChanged");
						/**
						 * type 2 表示删除
						 */
						circleBroadIntent.putExtra("type", 2);
						circleBroadIntent.putExtra("data", circleItem);
						sendBroadcast(circleBroadIntent);
						finish();
					} else if ("0".equals(res)) {
						Toast.makeText(ManagePublicCircleActivity.this, R.string.delete_circle_fail,
								Toast.LENGTH_SHORT).show();
					} else if("2".equals(res)) {
						Toast.makeText(ManagePublicCircleActivity.this, R.string.circle_isnot_belong_you_cannot_delete, Toast
								.LENGTH_SHORT).show();
					}
				}
			}
			UIUtil.dismissProgressDialog();
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			UIUtil.showProgressDialog(ManagePublicCircleActivity.this, R.string.is_deleting_now);
			super.onPreExecute();
		}

		@Override
		protected Result doInBackground(Void... params) {
			Result results = null;
			try {
				XMPPCenter xmppCenter = ObdatoFactory.createXmppCenter();
				// When not logged in, no request is made and a local "0" result is made instead,
				// so the user sees the delete-failed toast rather than a network error.
				if(xmppCenter.checkAccountIsLogined()) {
					results = ObdatoFactory.createCircleCenter()
									.deleteCircle(UserInfoManager.getMimier(), circleItem.getId());
					String roomId = circleItem.getRoomId();
					// The conference id serves both to open the chat room and as the partner key
					// for the stored conversation.
					String partner = JabberUtil.toRoomConferenceId(roomId);
					// Room and conversation cleanup runs only once the server has deleted the
					// circle. Any error here is just printed, so the server result is still
					// returned.
					if (results != null && "1".equals(results.getResult())) try {
						// The room is destroyed only if a chat object comes back for this id and
						// password; the stored conversation is deleted only if one exists for the
						// partner.
						MultiUserChat muc = xmppCenter.getMultiUserChat(partner,
								circleItem.getRoomPassword());
						//执行删除xmpp中的room
						if (muc != null) {
							xmppCenter.destroyRoom(muc);
						}

						//删除客户端数据库中的会话
						Threads th = ThreadsDao.queryThreadsByPartner(
								getApplicationContext(), partner);
						if(th != null) {
							ThreadsDao.deleteThreads(getApplicationContext(),
									th.getId());
							xmppCenter.leaveRoom(muc);
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					//未登录
					results = new Result();
					results.setResult("0");
				}
			} catch (ParseException e) {
				errMsg = R.string.request_parse_error;
				e.printStackTrace();
			} catch (IOException e) {
				errMsg = R.string.request_timeout_error;
				e.printStackTrace();
			} catch (HttpResponseException e) {
				errMsg = R.string.request_server_error;
				e.printStackTrace();
			} catch (RuntimeException e) {
				errMsg = R.string.delete_circle_fail;
				e.printStackTrace();
			}
			return results;
		}
	}
}
