/*
 * Shows management actions for one private circle passed in as the "item" extra: inviting members,
 * opening the circle's details for editing, and deleting it. Deletion asks for confirmation, then
 * a background task asks the server to delete the circle, but only while the XMPP account is
 * logged in, and tears down the circle's chat room. On success the user returns to the main
 * screen's second page, the local cache entry is removed, a circleChanged broadcast notifies other
 * screens, and this screen closes.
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
import com.mobclick.android.MobclickAgent;

import java.io.IOException;

import org.apache.http.ParseException;
import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * 私密圈子管理页面
 * 
 */
public class ManagePrivateCircleActivity extends Activity implements
		View.OnClickListener {
	public static String CIRCLE_ID = "circle_id";
	/**
	 * Read once in initComponent and reused by every action; the delete task also needs its id,
	 * room id and room password.
	 */
	private CircleItem circleItem;// 当前显示的圈子实体

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.circle_private_manage);

		initComponent();
		MobclickAgent.onError(this);
	}

	private void initComponent() {
		circleItem = getIntent().getParcelableExtra("item");
		Button button = (Button) findViewById(R.id.backBtn);
		button.setOnClickListener(this);
		
		TextView textView = (TextView) findViewById(R.id.invite_from_members);
		textView.setOnClickListener(this);
		
		TextView editCircleNameView = (TextView) findViewById(R.id.edit_circle_name);
		editCircleNameView.setOnClickListener(this);
		
		TextView deleteCircleView = (TextView) findViewById(R.id.delete_circle);
		deleteCircleView.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backBtn:
			finish();
			break;
		case R.id.invite_from_members:
			Intent intent2 = new Intent(this, AddMemberFromAllActivity.class);
			intent2.putExtra(AddMemberFromAllActivity.CIRCLE, circleItem);
			intent2.putExtra(AddMemberFromAllActivity.FROM_PUBLIC_OR_PRIVATE, circleItem.getType());
			startActivity(intent2);
			break;
		case R.id.edit_circle_name:
			Intent intent3 = new Intent(this, CircleDetailActivity.class);
			intent3.putExtra("item", circleItem);
			intent3.putExtra("is_primary_or_not", "check_or_change");
			startActivity(intent3);
			break;
		case R.id.delete_circle:
			deleteCircleDialog();
			break;
		default:
			break;
		}
	}
	
	public void deleteCircleDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.sure_delete_circle);

		builder.setPositiveButton(R.string.more_system_yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						
						// Deletion starts only after confirmation; the negative button just closes
						// the dialog.
						new DeleteCircleAsyncTask().execute();
					}
				});

		builder.setNegativeButton(R.string.more_system_no,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		builder.create().show();
	}

	class DeleteCircleAsyncTask extends AsyncTask<Void, Void, Result> {
		int errMsg;

		@Override
		protected void onPostExecute(Result result) {
			// A positive errMsg means the background work threw; only otherwise is the server's
			// code examined, and a code other than 0, 1 or 2 shows no message.
			if (errMsg > 0) {
				Toast.makeText(ManagePrivateCircleActivity.this, errMsg, 0).show();
			} else {
				if (result != null) {
					String res = result.getResult();//1成功,2不是圈主,0失败
					if ("1".equals(res)) {
						// 1.提示删除成功
						Toast.makeText(ManagePrivateCircleActivity.this, R.string.delete_circle_succeed, Toast.LENGTH_SHORT).show();
						
						// 2.return到最外面的页面，MainActivity
						Intent intent = new Intent(ManagePrivateCircleActivity.this, MainActivity.class);
						// Clearing the top returns to an existing MainActivity instead of stacking
						// another; current_item 1 selects its second page, as the invitation
						// screen does.
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("current_item", 1);
						startActivity(intent);
						
						// 3.从本地删除该圈子缓存
						RadioCacheHelper.deleteACircle(getApplicationContext(), circleItem);
						// 4.广播给该消息，我的新建立的圈子里边的增加或者减少记录变化
						Intent intent1 = new Intent("com.obdato.mblog.circleChanged");
						intent1.putExtra("type", 2);
						intent1.putExtra("data", circleItem);
						sendBroadcast(intent1);   
						
						finish();
					} else if ("0".equals(res)) {
						Toast.makeText(ManagePrivateCircleActivity.this,
								R.string.delete_circle_fail, 0).show();
					} else if("2".equals(res)) {
						Toast.makeText(ManagePrivateCircleActivity.this,
								R.string.circle_isnot_belong_you_cannot_delete, 0).show();
					}
				}
			}
			UIUtil.dismissProgressDialog();
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			UIUtil.showProgressDialog(ManagePrivateCircleActivity.this, R.string.is_deleting_now);
			super.onPreExecute();
		}

		@Override
		protected Result doInBackground(Void... params) {

			Result results = null;
			try {
				XMPPCenter xm = ObdatoFactory.createXmppCenter();
				// Without a logged-in XMPP account the server is not asked; a synthetic "0" result
				// makes onPostExecute show the deletion-failed message.
				if (xm.checkAccountIsLogined()) {
					results = ObdatoFactory.createCircleCenter().deleteCircle(UserInfoManager.getMimier(), circleItem.getId());
					String roomId = circleItem.getRoomId();
					String partner = JabberUtil.toRoomConferenceId(roomId);
					// The room goes only once the server has deleted the circle. Room destruction
					// and local thread cleanup failures are only logged. They never change results
					// or errMsg, so the server's answer still decides what the user sees.
					if (results != null && "1".equals(results.getResult())) try {
						// 销毁该圈子的聊天室
						MultiUserChat muc = xm.getMultiUserChat(partner, circleItem.getRoomPassword());
						if (muc != null) {
							xm.destroyRoom(muc);
						}
						//删除本地聊天室
						Threads t = ThreadsDao.queryThreadsByPartner(getApplicationContext(),partner);
						if(t!=null){
							ThreadsDao.deleteThreads(getApplicationContext(), t.getId());
							xm.leaveRoom(muc);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				

				} else {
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
			} catch (Exception e) {
				e.printStackTrace();
				errMsg = R.string.unkown_error;
			}
			return results;
		}

	}

}
