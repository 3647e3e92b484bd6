package com.obdato.mblog.info;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obdato.mblog.R;
import com.obdato.mblog.UserInfoManager;
import com.obdato.mblog.entity.Result;
import com.obdato.mblog.exception.HttpResponseException;
import com.obdato.mblog.factory.ObdatoFactory;
import com.obdato.mblog.info.adpter.VerificationRequestAdapter;
import com.obdato.mblog.info.adpter.VerificationResponseAdapter;
import com.obdato.mblog.info.entity.ApplyContactDynamic;
import com.obdato.mblog.info.entity.ApplyContactDynamicMessage;
import com.obdato.mblog.utils.ThreadPoolUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.ParseException;

/**
 * Contact verification: mode 1 lists the requests to add me as a contact (agree / refuse), mode 2
 * the answers to my own requests (close). The mode comes from CURRENT_MODE (default 1) and the two
 * buttons switch it.
 */
public class VerificationActivity extends ListActivity implements View.OnClickListener {
	public static final String CURRENT_MODE = "current_mode";
	private static final int MODE_REQUEST = 1;
	private static final int MODE_RESPONSE = 2;
	private static final int PAGE_SIZE = 20;

	private int mMode;
	private int mCurrentPage;
	private List<ApplyContactDynamicMessage> list = new ArrayList<ApplyContactDynamicMessage>();
	private TextView titleTxt;
	private Button requestBtn;
	private Button responseBtn;
	private View footerView;
	private TextView footerText;
	private ProgressBar footerProgressBar;
	private BaseAdapter mAdapter;
	private LoadTask mLoadTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info_verification);
		titleTxt = (TextView) findViewById(R.id.getphone_or_response_title);
		requestBtn = (Button) findViewById(R.id.verify_request_btn);
		requestBtn.setOnClickListener(this);
		responseBtn = (Button) findViewById(R.id.verify_response_btn);
		responseBtn.setOnClickListener(this);

		View view = getLayoutInflater().inflate(R.layout.list_more_footer, null);
		footerView = view.findViewById(R.id.more_layout);
		footerText = (TextView) view.findViewById(R.id.footer_txt);
		footerProgressBar = (ProgressBar) view.findViewById(R.id.footer_progress);
		footerView.setOnClickListener(this);
		getListView().addFooterView(footerView);

		showMode(getIntent().getIntExtra(CURRENT_MODE, MODE_REQUEST));
	}

	private void showMode(int mode) {
		mMode = mode;
		titleTxt.setText(mode == MODE_REQUEST ? R.string.verification_message : R.string.verification_response);
		requestBtn.setEnabled(mode != MODE_REQUEST);
		responseBtn.setEnabled(mode == MODE_REQUEST);
		// A load still running for the other mode must not fill this list.
		if (mLoadTask != null) {
			mLoadTask.cancel(true);
			mLoadTask = null;
		}
		list.clear();
		mAdapter = mode == MODE_REQUEST ? new VerificationRequestAdapter(list, this, this)
				: new VerificationResponseAdapter(list, this, this);
		setListAdapter(mAdapter);
		mCurrentPage = 1;
		loadData();
	}

	private void loadData() {
		if (mLoadTask == null || mLoadTask.getStatus() == AsyncTask.Status.FINISHED) {
			mLoadTask = (LoadTask) new LoadTask().execute(mMode, mCurrentPage);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.verify_request_btn:
			showMode(MODE_REQUEST);
			break;
		case R.id.verify_response_btn:
			showMode(MODE_RESPONSE);
			break;
		case R.id.more_layout:
			loadData();
			break;
		case R.id.agreeBtn:
			confirmAnswer((ApplyContactDynamicMessage) v.getTag(), true);
			break;
		case R.id.refuseBtn:
			confirmAnswer((ApplyContactDynamicMessage) v.getTag(), false);
			break;
		case R.id.closeBtn:
			// A read answer is dropped here and deleted on the server, so it does not come back.
			final ApplyContactDynamicMessage message = (ApplyContactDynamicMessage) v.getTag();
			list.remove(message);
			mAdapter.notifyDataSetChanged();
			ThreadPoolUtil.execute(new Runnable() {

				@Override
				public void run() {
					try {
						ObdatoFactory.createBlogCenter().deleteMsg(UserInfoManager.getMimier(), message.getIndex());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			break;
		}
	}

	private void confirmAnswer(final ApplyContactDynamicMessage message, final boolean agree) {
		// Embedded in MessageMainActivity, the dialog needs the parent's window.
		new AlertDialog.Builder(getParent() == null ? this : getParent())
				.setMessage(agree ? R.string.alert_agree_add_contact_requestion : R.string.alert_refuse_add_contact_requestion)
				.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						new AnswerTask(message, agree).execute();
					}
				}).setNegativeButton(R.string.alert_dialog_cancel, null).show();
	}

	/**
	 * Loads one page of the list for the mode it was started with (params: mode, page).
	 */
	private class LoadTask extends AsyncTask<Integer, Void, ApplyContactDynamic> {
		int mErrArg;

		@Override
		protected void onPreExecute() {
			footerText.setText(R.string.waiting_text);
			footerProgressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected ApplyContactDynamic doInBackground(Integer... params) {
			long mimier = UserInfoManager.getMimier();
			try {
				if (params[0] == MODE_REQUEST) {
					return ObdatoFactory.createUserInfoCenter().getApplyContactDynamic(mimier, params[1], PAGE_SIZE);
				}
				return ObdatoFactory.createUserInfoCenter().getVerifyAddContactResponse(mimier, params[1], PAGE_SIZE);
			} catch (ParseException e) {
				e.printStackTrace();
				mErrArg = R.string.request_parse_error;
			} catch (IOException e) {
				e.printStackTrace();
				mErrArg = R.string.request_timeout_error;
			} catch (HttpResponseException e) {
				e.printStackTrace();
				mErrArg = R.string.request_server_error;
			}
			return null;
		}

		@Override
		protected void onPostExecute(ApplyContactDynamic result) {
			footerProgressBar.setVisibility(View.GONE);
			footerText.setText(R.string.more);
			footerView.setClickable(true);
			if (mErrArg > 0) {
				Toast.makeText(VerificationActivity.this, mErrArg, Toast.LENGTH_SHORT).show();
			} else if (result != null) {
				if (result.getMessages() != null) {
					list.addAll(result.getMessages());
				}
				mAdapter.notifyDataSetChanged();
				mCurrentPage++;
				if (list.size() >= result.getTotal()) {
					footerText.setText(R.string.load_all_completed);
					footerView.setClickable(false);
				}
			}
		}
	}

	/**
	 * Agrees to or refuses one request; on success the request leaves the list.
	 */
	private class AnswerTask extends AsyncTask<Void, Void, Result> {
		ApplyContactDynamicMessage mMessage;
		boolean mAgree;
		int mErrArg;

		AnswerTask(ApplyContactDynamicMessage message, boolean agree) {
			mMessage = message;
			mAgree = agree;
		}

		@Override
		protected Result doInBackground(Void... params) {
			long mimier = UserInfoManager.getMimier();
			long target = mMessage.getContent().getMimier();
			try {
				if (mAgree) {
					return ObdatoFactory.createUserInfoCenter().agreeAddContactRequestion(mimier, target);
				}
				return ObdatoFactory.createUserInfoCenter().refuseAddContactRequestion(mimier, target);
			} catch (ParseException e) {
				e.printStackTrace();
				mErrArg = R.string.request_parse_error;
			} catch (IOException e) {
				e.printStackTrace();
				mErrArg = R.string.request_timeout_error;
			} catch (HttpResponseException e) {
				e.printStackTrace();
				mErrArg = R.string.request_server_error;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Result result) {
			if (mErrArg > 0) {
				Toast.makeText(VerificationActivity.this, mErrArg, Toast.LENGTH_SHORT).show();
			} else if (result != null && "1".equals(result.getResult())) {
				list.remove(mMessage);
				mAdapter.notifyDataSetChanged();
				Toast.makeText(VerificationActivity.this, mAgree ? R.string.agree_add_contact_requestion_success
						: R.string.refuse_add_contact_requestion_success, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(VerificationActivity.this, R.string.operation_failed, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
