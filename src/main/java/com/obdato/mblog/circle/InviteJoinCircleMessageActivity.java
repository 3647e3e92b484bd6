/*
 * Lists circle join messages page by page, either invitations sent to the current user or
 * applications to join the user's circles, chosen by the FROM extra, and lets the user accept or
 * refuse each one. onCreate reads the mode, builds the list with a "more" footer and loads page 1.
 * Clicking the footer loads the next page through the same loader. Accept and refuse buttons carry
 * their message as the view tag and open a confirmation dialog. After confirmation a background
 * request runs, which on success also joins or invites into the circle's chat room, and the
 * message is then dropped from the list.
 */
package com.obdato.mblog.circle;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obdato.mblog.MainActivity;
import com.obdato.mblog.R;
import com.obdato.mblog.UserInfoManager;
import com.obdato.mblog.circle.adapter.CircleInviteJoinAdapter;
import com.obdato.mblog.circle.chat.entity.Threads;
import com.obdato.mblog.circle.entity.CirclePublicApplication;
import com.obdato.mblog.circle.entity.CirclePublicApplicationItem;
import com.obdato.mblog.circle.entity.CirclePublicApplicationMessage;
import com.obdato.mblog.dao.ThreadsDao;
import com.obdato.mblog.entity.Result;
import com.obdato.mblog.exception.HttpResponseException;
import com.obdato.mblog.factory.ObdatoFactory;
import com.obdato.mblog.logic.XMPPCenter;
import com.obdato.mblog.utils.JabberUtil;
import com.obdato.mblog.utils.UIUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.ParseException;

/**
 * 邀请我加入的消息和申请加入的消息
 * 
 */
public class InviteJoinCircleMessageActivity extends ListActivity implements View.OnClickListener {
	public static String INVITE_JOIN = "invite_join";
	public static String APPLY_JOIN = "apply_join";
	public static String FROM = "from";
	/**
	 * Either INVITE_JOIN or APPLY_JOIN; it picks the title, the page request and the accept/refuse
	 * request.
	 */
	private String form_Invite_Or_Apply;
	private List<CirclePublicApplicationMessage> list;
	CircleInviteJoinAdapter mCircleInviteJoinAdapter;
	private View footerView;
	private TextView footerText;
	private ProgressBar footerProogressBar;
	/**
	 * Next page to request, starting at 1; it only advances after a page arrives, so a failed load
	 * retries the same page.
	 */
	private int mCurrentPage = 1;
	/**
	 * Set when a load starts and cleared at the end of its background work; loadData starts no
	 * task while it is true, so repeated footer clicks do not fetch overlapping pages.
	 */
	private boolean isRefresh = false;
	/**
	 * Passed through showDialog into AgreeUserInviteTask as the flag sent to the server; the task
	 * compares it with agree to decide on the chat room follow-up.
	 */
	private int agree = 1;// 同意加入圈子
	private int refuse = 0;// 不同意加入圈子

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.circle_public_application);

		initComponent();
		loadData(mCurrentPage, 0);
	}

	private void initComponent() {
		form_Invite_Or_Apply = getIntent().getStringExtra(FROM);
		TextView textView = (TextView) findViewById(R.id.invite_or_apply_title);
		// The mode extra is dereferenced here, so FROM must be set; only the invitation mode
		// changes the title, and the apply mode keeps the layout's default.
		if (form_Invite_Or_Apply.equals(INVITE_JOIN)) {
			textView.setText(R.string.invite_title);
		}
		generateFooterView();
		list = new ArrayList<CirclePublicApplicationMessage>();
		// The adapter is bound to the list field itself, so changing list and then calling
		// notifyDataSetChanged is how the screen updates.
		mCircleInviteJoinAdapter = new CircleInviteJoinAdapter(list, this, form_Invite_Or_Apply, this);
		getListView().setAdapter(mCircleInviteJoinAdapter);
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

	class InviteJoinCircleMessageAsyncTask extends
			AsyncTask<Integer, Void, CirclePublicApplication> {
		int errArg = 0;
		boolean isClear = false;

		@Override
		protected void onPostExecute(CirclePublicApplication result) {
			footerText.setText(R.string.more);
			footerProogressBar.setVisibility(View.GONE);
			// On failure errArg holds a string resource id and result may be null; the list and
			// page stay unchanged and the footer just returns to "more".
			if (result != null && errArg == 0) {
				int totalpage = 0;
				// Pages hold 20 items, the size requested in doInBackground, and the page count
				// rounds up: total 45 gives quotient 2, remainder 5, so 3 pages; total 40 gives 2;
				// total 0 gives 0.
				int mod = result.getTotal() % 20;
				int quotient = result.getTotal() / 20;
				if (result.getTotal() > 0) {
					if (mod == 0) {
						totalpage = quotient;
					} else {
						totalpage = (quotient + 1);
					}
				}

				if (isClear) {
					list.clear();
				}
				list.addAll(result.getMessages());
				mCircleInviteJoinAdapter.notifyDataSetChanged();
				int tempPage = mCurrentPage;
				mCurrentPage++;// 从1开始

				// Compares the page just shown, not the incremented counter: with 3 pages, page 3
				// makes tempPage 3 and disables the footer; with total 0 the first load already
				// reports everything loaded.
				if (tempPage >= totalpage) {
					footerText
							.setText(R.string.load_all_completed);
					footerView.setClickable(false);
				} else {// 尚有更多数据
					footerText
							.setText(R.string.more);
				}
			}
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			footerText.setText(R.string.waiting_text);
			footerProogressBar.setVisibility(View.VISIBLE);
			isRefresh = true;
			super.onPreExecute();
		}

		@Override
		protected CirclePublicApplication doInBackground(Integer... params) {
			CirclePublicApplication mApplicationList = null;
			// Shadows the field, so the background thread reads only the page passed to execute.
			int mCurrentPage = params[0];
			// A second argument above zero replaces the list instead of appending; both callers
			// here pass 0.
			isClear = (params[1] > 0);
			try {
				if (form_Invite_Or_Apply.equals(INVITE_JOIN)) {// 邀请加入请求
					mApplicationList = ObdatoFactory
							.createUserInfoCenter()
							.getCirclePublicApplicationList(
									UserInfoManager.getMimier(),
									mCurrentPage, 20);
				} else if (form_Invite_Or_Apply.equals(APPLY_JOIN)) {// 申请加入请求
					mApplicationList = ObdatoFactory
							.createUserInfoCenter()
							.getCirclePublicApplyList(
									UserInfoManager.getMimier(),
									mCurrentPage, 20);
				}
			} catch (ParseException e) {
				errArg = R.string.request_parse_error;
			} catch (IOException e) {
				errArg = R.string.request_timeout_error;
			} catch (HttpResponseException e) {
				errArg = R.string.request_server_error;
			}
			isRefresh = false;
			return mApplicationList;
		}

	}

	private void loadData(int mCurrentPage, int isClear) {
		if (!isRefresh)
			new InviteJoinCircleMessageAsyncTask().execute(mCurrentPage,
					isClear);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backBtn:
			if (form_Invite_Or_Apply.equals(INVITE_JOIN)) {// 是邀请加入的消息
				Intent intent = new Intent(this, MainActivity.class);//第二个页面
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("current_item", 1);
				startActivity(intent);
			}
			finish();
			break;
		case R.id.agreeBtn:
			// The cast relies on the adapter storing the row's message as the button's tag.
			CirclePublicApplicationMessage message = (CirclePublicApplicationMessage) v.getTag();
			showDialog(agree, message);
			break;
		case R.id.refuseBtn:
			CirclePublicApplicationMessage message2 = (CirclePublicApplicationMessage) v.getTag();
			showDialog(refuse, message2);
			break;
		case R.id.more_layout:
			loadData(mCurrentPage, 0);
			break;
		default:
			break;
		}

	}
	
	private void showDialog(int refuseOrAgree, CirclePublicApplicationMessage message){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if (refuseOrAgree == agree) {
			builder.setTitle(R.string.sure_agree);
		} else {
			builder.setTitle(R.string.sure_refuse);
		}
		
		builder.setPositiveButton(R.string.alert_dialog_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The captured message and flag travel as Object varargs and are unpacked
						// by position in doInBackground.
						new AgreeUserInviteTask().execute(message, refuseOrAgree);
					}
				});

		builder.setNegativeButton(R.string.alert_dialog_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					
					}
				});
		builder.create().show();
	}

	class AgreeUserInviteTask extends AsyncTask<Object, Void, Result> {
		int errMsg;
		CirclePublicApplicationMessage message;

		@Override
		protected void onPostExecute(Result result) {
			// String resource ids are positive, so errMsg above zero means a request threw;
			// otherwise a reply of "0" is reported as a failed action.
			if (errMsg > 0) {
				Toast.makeText(InviteJoinCircleMessageActivity.this, errMsg, 0).show();
			} else {
				if (result != null) {
					String res = result.getResult();
					if ("0".equals(res)) {
						Toast.makeText(InviteJoinCircleMessageActivity.this,
								R.string.do_failed, 0).show();
					}
				}
			}
			list.remove(message);
			mCircleInviteJoinAdapter.notifyDataSetChanged();
			UIUtil.dismissProgressDialog();
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			UIUtil.showProgressDialog(InviteJoinCircleMessageActivity.this, R.string.processing);
			super.onPreExecute();
		}

		@Override
		protected Result doInBackground(Object... params) {

			message = (CirclePublicApplicationMessage) params[0];
			// The flag arrives boxed as an Object, so it is parsed from its text form.
			int agreeOrRefuse = Integer.parseInt(params[1].toString());
			Result results = null;
			
			try {
				CirclePublicApplicationItem item = message.getContent();
				if (form_Invite_Or_Apply.equals(INVITE_JOIN)) {// 邀请加入请求
					//agreeOrRefuse == 1同意了
					results = ObdatoFactory.createCircleCenter().doUserInvite(
								UserInfoManager.getMimier(), 
								item.getMimier(),
						item.getFid(),
								item.getId(),
						message.getIndex(),
						agreeOrRefuse);
					//邀请加入，我回复了
					if (agree == agreeOrRefuse) {
						// Only an accepted invitation confirmed with "1" creates or reuses the
						// local thread for the circle's room and joins that chat, so the user
						// enters the room at once.
						if (results != null && "1".equals(results.getResult())) {
							//连接圈子进入成功，自动加入这个聊天室
							String roomId = item.getRoomId();
							Threads t = ThreadsDao.getOrCreateThreads(getApplicationContext(), JabberUtil.toRoomConferenceId(roomId), 
									item.getCircleName(), item.getName(), item.getMimier(), item.getRoomPassword(), item.getCircleType(), 0);
							ObdatoFactory.createXmppCenter().addMultiUserChat(t);
						}
					}
				} else if (form_Invite_Or_Apply.equals(APPLY_JOIN)) {//申请加入请求
					results = ObdatoFactory.createCircleCenter().doUserApplyJoin(
							UserInfoManager.getMimier(),
							item.getMimier(),
									item.getFid(),
									item.getId(),
									message.getIndex(),
									agreeOrRefuse);
					//同意了别人的加入请求，邀请其进入聊天室
					if (agree == agreeOrRefuse) {
						// When an application is accepted and confirmed, the applicant's JID is
						// built from their id and they are invited into the circle's room with its
						// password.
						if (results != null && "1".equals(results.getResult())) {
							String roomId = item.getRoomId();
							XMPPCenter xm = ObdatoFactory.createXmppCenter();
							xm.inviteJoinRoom(JabberUtil.toRoomConferenceId(roomId), item.getRoomPassword(), JabberUtil.toJID(item.getMimier() + ""), 
									item.getCircleName(), item.getName(), item.getCircleType());
						}
					}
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
			}
			
			return results;
		}

	}

}
