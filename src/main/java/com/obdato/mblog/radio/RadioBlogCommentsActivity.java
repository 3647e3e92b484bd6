/*
 * Shows the comments on one blog post, with a refresh header that reloads page 1 and a footer that
 * loads more. onCreate reads the blog id and target user from the intent that open builds, then
 * calls loadComments. loadComments fetches a page of 12 on a pool thread, using the adapter's
 * current page, and posts MSG_WAHT_COMMENT to mHandler. The message carries either an error string
 * resource in arg1 or the CommentInfo. Tapping a comment opens a dialog to reply or view the
 * commenter's profile, and a successful reply reloads from page 1.
 */
package com.obdato.mblog.radio;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obdato.mblog.R;
import com.obdato.mblog.UserInfoManager;
import com.obdato.mblog.exception.HttpResponseException;
import com.obdato.mblog.factory.ObdatoFactory;
import com.obdato.mblog.radio.adapter.CommentsListAdapter;
import com.obdato.mblog.radio.entry.Comment;
import com.obdato.mblog.radio.entry.CommentInfo;
import com.obdato.mblog.utils.ThreadPoolUtil;
import com.obdato.mblog.utils.UIUtil;
import com.mobclick.android.MobclickAgent;

import java.io.IOException;

import org.apache.http.ParseException;

public class RadioBlogCommentsActivity extends Activity implements View.OnClickListener{
	/**
	 * Intent extra keys written by open and read back in onCreate.
	 */
	public static final String KEY_BLOG_ID = "bsId";
	public static final String KEY_TARGET_MIMIER = "targetMimier";
	private static final int REQUEST_CODE = 11;
	private static final int DIALOG_ID = 18;
	/**
	 * True while a fetch is in flight: set in loadComments and cleared only in mHandler, so taps
	 * or results arriving during a load start no second request.
	 */
	private boolean isLoad;
	private String mBsId;
	private long targetObdato;
	ListView mCommentList;
	CommentsListAdapter mCommentAdaper;
	/**
	 * Header-inclusive list position of the tapped comment, read later when the dialog's profile
	 * option is chosen.
	 */
	private int mCurClickPostion;
	private ProgressBar mHeaderRefreshProgress, mFooterRefreshProgress;
	private TextView mHeaderRefreshText, mFooterRefreshText;
	public static final int MSG_WAHT_COMMENT = 1000;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stays up until mHandler handles the first result, success or error.
		UIUtil.showProgressDialog(this, R.string.getting_comments);
        setContentView(R.layout.blog_comments);
        setupViews();
        Intent intent = getIntent();
        mBsId = intent.getStringExtra(KEY_BLOG_ID);
        // Falls back to 0 when the extra is missing.
        targetObdato = intent.getLongExtra(KEY_TARGET_MIMIER, 0);
        // Must follow setupViews, since the worker reads mCommentAdaper's page.
        loadComments();
        MobclickAgent.onError(this);
	}
	
	private void setupViews() {
		findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.comment).setOnClickListener(this);
        
        mCommentList = (ListView) findViewById(R.id.comment_list);
        
        // Header and footer inflate the same layout; only their text and progress views differ.
        View headerRefresh = getLayoutInflater().inflate(R.layout.list_refresh_header, null);
        mHeaderRefreshText = (TextView) headerRefresh.findViewById(R.id.refresh_text);
        mHeaderRefreshProgress = (ProgressBar) headerRefresh.findViewById(R.id.refresh_progress);
        mHeaderRefreshText.setText(R.string.refresh);
        
        View footerView = getLayoutInflater().inflate(R.layout.list_refresh_header, null);
        mFooterRefreshText = (TextView) footerView.findViewById(R.id.refresh_text);
        mFooterRefreshProgress = (ProgressBar) footerView.findViewById(R.id.refresh_progress);
        
        // The header sits at position 0 and the footer at the last position, so comment rows are
        // shifted by one; the click listener below relies on this layout.
        mCommentList.addHeaderView(headerRefresh);
        mCommentList.addFooterView(footerView);
        mCommentAdaper = new CommentsListAdapter(this, null);
        mCommentList.setAdapter(mCommentAdaper);
        
        mCommentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Because header and footer were added, the list wraps mCommentAdaper in a
				// HeaderViewListAdapter whose count includes both, e.g. 12 comments give a count
				// of 14 with the footer at 13.
				HeaderViewListAdapter headerList = (HeaderViewListAdapter) parent.getAdapter();
				if (position == 0) {
					mCommentAdaper.setPage(1);
					mHeaderRefreshProgress.setVisibility(View.VISIBLE);
					mHeaderRefreshText.setText(R.string.getting_comments);
					loadComments();
				} else if (position == headerList.getCount() -1){
					// A footer tap only loads when the adapter reports more data.
					if (mCommentAdaper.hasData()) {
						mFooterRefreshProgress.setVisibility(View.VISIBLE);
						mFooterRefreshText.setText(R.string.getting_comments);
						loadComments();
					}
				} else {
					// The dialog is created once and reused; its listener reads mCurClickPostion
					// at click time, after this method has returned.
					showDialog(DIALOG_ID);
					mCurClickPostion = position;
				}
			}
		});
	}
	
	private void loadComments() {
		if (!isLoad) {
			isLoad = true;

			ThreadPoolUtil.execute(new Runnable() {

				@Override
				public void run() {
					CommentInfo result = null;
					long obdato = UserInfoManager.getMimier();
					// 0 means success; otherwise it holds the string resource shown as a toast.
					int errArg = 0;
					try {
						result = ObdatoFactory.createBlogCenter().getBlogComments(
								obdato, targetObdato, mBsId, 
								mCommentAdaper.getPage(), 12);
					} catch (ParseException e) {
						errArg = R.string.request_parse_error;
						e.printStackTrace();
					} catch (IOException e) {
						errArg = R.string.request_timeout_error;
						e.printStackTrace();
					} catch (HttpResponseException e) {
						errArg = R.string.request_server_error;
						e.printStackTrace();
					} finally {
						// Sending from finally makes the handler run after the caught exceptions
						// too, which is what clears isLoad.
						Message msg = Message.obtain();
						msg.what = MSG_WAHT_COMMENT;
						msg.arg1 = errArg;
						// The result is attached only when no error was recorded; the handler
						// reads it when arg1 is not positive.
						if (errArg == 0) {
							Bundle data = new Bundle();
							data.putParcelable("result", result);
							msg.setData(data);
						}
						mHandler.sendMessage(msg);
					}
				}
			});

		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.comment:
			enterCommentPage();
			break;
		default:
			break;
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		if (id == DIALOG_ID) {
			dialog = UIUtil
					.createCustomDialog(this, R.layout.dialog_text_switch_layout);
			View.OnClickListener dialogOnClickListener = new View.OnClickListener() {
				public void onClick(View v) {
					switch (v.getId()) {
					case R.id.dialog_close:
						dismissDialog(DIALOG_ID);
						break;
					case R.id.dialog_text1:
						enterCommentPage();
						dismissDialog(DIALOG_ID);
						break;
					case R.id.dialog_text2:
						// getItemAtPosition goes through the header wrapper, so the
						// header-inclusive position resolves to the correct comment.
						Comment comment = (Comment) mCommentList.getItemAtPosition(mCurClickPostion);
						Intent intent = new Intent(RadioBlogCommentsActivity.this, RadioUserMainActivity.class);
						intent.putExtra("user_info_obdato", comment.getMimier());
						intent.putExtra("user_info_name", comment.getName());
						startActivity(intent);
						dismissDialog(DIALOG_ID);
						break;
					default:
						break;
					}
				}
			};

			((TextView) dialog.findViewById(R.id.dialog_title))
					.setText(R.string.comment);
			TextView text1 = (TextView) dialog.findViewById(R.id.dialog_text1);
			text1.setText(R.string.reply_comment);
			text1.setOnClickListener(dialogOnClickListener);
			TextView text2 = (TextView) dialog.findViewById(R.id.dialog_text2);
			text2.setText(R.string.profile_overview);
			text2.setOnClickListener(dialogOnClickListener);
			dialog.findViewById(R.id.line2).setVisibility(View.GONE);

			Button close = (Button) dialog.findViewById(R.id.dialog_close);
			close.setOnClickListener(dialogOnClickListener);
		} else {
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}
	
	/**
	 * Opens the speech screen with the blog id and target user as string extras; REQUEST_CODE lets
	 * onActivityResult reload afterwards.
	 */
	private void enterCommentPage() {
		Bundle data = new Bundle();
		data.putString("blogId", mBsId);
		data.putString(
				"obdato", String.valueOf(targetObdato));
		Intent intent = new Intent(RadioBlogCommentsActivity.this, RadioSpeechActivity.class);
		intent.putExtras(data);
		intent.putExtra("speech_type", 103);
		startActivityForResult(intent, REQUEST_CODE);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result reloads; cancelling the reply leaves the list untouched.
		if (requestCode == REQUEST_CODE && resultCode == RESULT_OK) {
			mCommentAdaper.setPage(1);
			mHeaderRefreshProgress.setVisibility(View.VISIBLE);
			mHeaderRefreshText.setText(R.string.getting_comments);
			loadComments();
		}
	}
	
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_WAHT_COMMENT) {
				// Resource ids are positive, so arg1 > 0 marks an error; the current data is kept
				// and a toast is shown.
				if (msg.arg1 > 0) {
					Toast.makeText(getApplicationContext(), msg.arg1, Toast.LENGTH_SHORT).show();
				} else {
					CommentInfo result = (CommentInfo) msg.getData().getParcelable("result");
					mCommentAdaper.setData(result);
				}

				// A total of at most 12 fits on one page, so the footer text is hidden; otherwise
				// it says load more or completed, depending on hasData.
				if (mCommentAdaper.getTotal() <= 12) {
					mFooterRefreshText.setVisibility(View.GONE);
				} else {
					if (mCommentAdaper.hasData()) {
						mFooterRefreshText.setVisibility(View.VISIBLE);
						mFooterRefreshText.setText(R.string.load_more);
					} else {
						mFooterRefreshText.setVisibility(View.VISIBLE);
						mFooterRefreshText.setText(R.string.load_compeleted);
					}
				}
				// Cleared here so the next loadComments can run; both header and footer spinners
				// are reset, whichever one started the load.
				isLoad = false;
				mFooterRefreshProgress.setVisibility(View.GONE);
				mHeaderRefreshProgress.setVisibility(View.GONE);
				mHeaderRefreshText.setText(R.string.refresh);
				UIUtil.dismissProgressDialog();
			} 
		}
	};
	
	/**
	 * @param targetMimier 被评论者米米号
	 */
	public static void open(Context context, String blogId, long targetMimier) {
		Intent intent = new Intent(context, RadioBlogCommentsActivity.class);
		intent.putExtra(KEY_BLOG_ID, blogId);
		intent.putExtra(KEY_TARGET_MIMIER, targetMimier);
		context.startActivity(intent);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Paired with onPause for the analytics session.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
