/*
 * Shows posts that mention the user and comments on the user's posts in one pull-to-refresh list,
 * swapping between an AtMeAdapter and a CommentAdapter. mType records which list is showing, and
 * the refresh listener, footer taps and item taps all branch on it. Each list loads pages through
 * its own AsyncTask, started only when no earlier task of that kind is still running. The page
 * number lives on the adapter: it is reset to 1 for a refresh and read in doInBackground. Both
 * tasks share the waiting panel and footer view, and onCreate shows the mentions list first.
 */
package com.obdato.mblog.circle;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obdato.mblog.R;
import com.obdato.mblog.UserInfoManager;
import com.obdato.mblog.exception.HttpResponseException;
import com.obdato.mblog.factory.ObdatoFactory;
import com.obdato.mblog.info.adpter.AtMeAdapter;
import com.obdato.mblog.info.adpter.CommentAdapter;
import com.obdato.mblog.info.entity.AtMeItem;
import com.obdato.mblog.info.entity.AtMeList;
import com.obdato.mblog.info.entity.CommentMeItem;
import com.obdato.mblog.info.entity.CommentMeList;
import com.obdato.mblog.radio.RadioBlogDetailActivity;
import com.obdato.mblog.widget.PullToRefreshListView;
import com.mobclick.android.MobclickAgent;

import java.io.IOException;

import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;

/**
 * 提及我的
 */
public class MentionsActivity extends ListActivity implements View.OnClickListener{
	/**
	 * The two values mType takes, set by showAtMessage and showCommentMessage respectively.
	 */
	private static final int MENTION_AT = 1;
	private static final int MENTION_COMMENT = 2;
	private AtMeAdapter mAtMeAdapter;
	private CommentAdapter mCommentAdapter;

	private ProgressBar footerProogressBar;
	private TextView footerText;
	private View footerView;
	private PullToRefreshListView mListView;
	/**
	 * Stays 0 only until onCreate calls showAtMessage, so taps and refreshes always see one of the
	 * two constants above.
	 */
	private int mType;


	private ViewGroup mWaitingLayout;
	private TextView mWaitingText;
	private ProgressBar mWaitingPb;
	/**
	 * Kept so their status can be checked before starting another request for the same list. A
	 * finished task is replaced rather than rerun, since an AsyncTask executes only once.
	 */
	private RequestAtTask mRequestAtTask;
	private RequestCommentTask mReqCommentTask;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mentions_layout);
		setupViews();
		showAtMessage();
		MobclickAgent.onError(this);
	}
	
	private void setupViews() {
		mWaitingLayout = (ViewGroup) findViewById(R.id.waiting_layout);
		mWaitingText = (TextView) findViewById(R.id.waiting_text);
		mWaitingPb = (ProgressBar) findViewById(R.id.waiting_progress);
		mListView = (PullToRefreshListView) this.getListView();
		mListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				switch (mType) {
				case MENTION_AT:
					// A pull while a request is still running starts nothing; the spinner then
					// stops when that running task calls onRefreshComplete.
					if(mRequestAtTask == null || mRequestAtTask.getStatus() == RequestAtTask.Status.FINISHED) {
						String obdato = UserInfoManager.getName();
						mAtMeAdapter.mPage=1;
						mRequestAtTask = (RequestAtTask) new RequestAtTask().execute(obdato);
					}
					break;
				case MENTION_COMMENT:
					if(mReqCommentTask == null || mReqCommentTask.getStatus() == RequestCommentTask.Status.FINISHED) {
						String obdato = UserInfoManager.getName();
						mCommentAdapter.page=1;
						mReqCommentTask = (RequestCommentTask) new RequestCommentTask().execute(obdato);
					}
					break;
				default:
					break;
				}
				
			}
		} );
		// Because a footer is added, ListView wraps any adapter set later in a
		// HeaderViewListAdapter, which ensureAdapter relies on. Older Android releases also
		// require footers to be added before setAdapter, which showAtMessage calls next.
		generateFooterView();
		mAtMeAdapter = new AtMeAdapter(MentionsActivity.this);
		mCommentAdapter = new CommentAdapter(null, MentionsActivity.this);
	}

	public void showAtMessage() {
		// Fetches only when the adapter is empty and idle, so switching back to a list already
		// loaded keeps its rows without a new request.
		if(mAtMeAdapter.isEmpty() && (mRequestAtTask == null || mRequestAtTask.getStatus() == RequestAtTask.Status.FINISHED)) {
			String obdato = UserInfoManager.getName();
			mAtMeAdapter.mPage = 1;
			mRequestAtTask = (RequestAtTask) new RequestAtTask().execute(obdato);
		}
		mType = MENTION_AT;
		AtMeAdapter adapter = mAtMeAdapter;
		ensureAdapter(adapter);
	}
	

	public void showCommentMessage() {
		if(mCommentAdapter.isEmpty() && (mReqCommentTask == null || mReqCommentTask.getStatus() == RequestCommentTask.Status.FINISHED)) {
			String obdato = UserInfoManager.getName();
			mCommentAdapter.page = 1;
			mReqCommentTask = (RequestCommentTask) new RequestCommentTask().execute(obdato);
		}
		mType = MENTION_COMMENT;
		BaseAdapter adapter = mCommentAdapter;
		ensureAdapter(adapter);
	}

	private void ensureAdapter(BaseAdapter adapter) {
		// getAdapter returns null before the first setAdapter and the header/footer wrapper
		// afterwards. setAdapter is skipped when the wrapped adapter is already the requested one,
		// so showing the current list again does not rebuild it.
		HeaderViewListAdapter headers = (HeaderViewListAdapter) mListView.getAdapter();
		if(headers == null) {
			mListView.setAdapter(adapter);
		}else {
			BaseAdapter tmpAdapter = (BaseAdapter)headers.getWrappedAdapter();
			if(tmpAdapter == null) {
				mListView.setAdapter(adapter);
			}else if(!tmpAdapter.equals(adapter)){
				mListView.setAdapter(adapter);
			}
		}
	}

	private void generateFooterView() {
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View moreLayout = inflater.inflate(R.layout.list_more_footer, null);
		footerView = moreLayout.findViewById(R.id.more_layout);
		footerProogressBar = (ProgressBar)moreLayout.findViewById(R.id.footer_progress);
		footerText = (TextView)moreLayout.findViewById(R.id.footer_txt);
        mListView.addFooterView(footerView);
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Positions count header rows, so the adapter index is shifted down by the header count.
		int headerCount =l.getHeaderViewsCount();
		int adapterPos = position-headerCount;
		
		int count = l.getAdapter().getCount();
		// With 1 header, 20 items and 1 footer, the wrapped count is 22 and the footer sits at
		// position 22 - 1 = 21, which this test matches; item 0 sits at position 1 and maps to
		// index 0.
		if(position == count-l.getFooterViewsCount()) {
			if(mType == MENTION_AT) {
				// A footer tap loads more without touching the page number; the request reads
				// whatever page the adapter holds at that moment.
				if(mAtMeAdapter.canGetMore() && (mRequestAtTask == null || mRequestAtTask.getStatus() == RequestAtTask.Status.FINISHED)) {
					mRequestAtTask = (RequestAtTask) new RequestAtTask().execute(UserInfoManager.getName());
				}
			}else if(mType == MENTION_COMMENT) {
				if(mCommentAdapter.hasMore() && (mReqCommentTask == null || mReqCommentTask.getStatus() == RequestCommentTask.Status.FINISHED)) {
					mReqCommentTask = (RequestCommentTask) new RequestCommentTask().execute(UserInfoManager.getName());
				}
			}
		}else {
			if(mType == MENTION_AT) {
				AtMeItem item = (AtMeItem) mAtMeAdapter.getItem(adapterPos);
				// Only the mention branch guards against a null item; the comment branch below
				// uses its item directly.
				if(null == item) {
					return;
				}
				Intent intent = new Intent(MentionsActivity.this, RadioBlogDetailActivity.class);
				intent.putExtra("blogId", item.getBsId());
				intent.putExtra("obdato", item.getMimier());
				startActivity(intent);
			}else if(mType == MENTION_COMMENT) {
				CommentMeItem cItem = (CommentMeItem) mCommentAdapter.getItem(adapterPos);
				Intent i = new Intent(MentionsActivity.this, RadioBlogDetailActivity.class);
				i.putExtra("blogId", cItem.getBsId());
				i.putExtra("commentId", cItem.getCommentId());
				i.putExtra("obdato", cItem.getMimier());
				startActivity(i);
			}
			
		}
	}
	
	@Override
	public void onClick(View v) {
	}
	

	private class RequestAtTask extends AsyncTask<String, Void, AtMeList> {

		@Override
		protected void onPreExecute() {
			// For the first page, the central spinner restarts only while the waiting panel is
			// still visible; later pages use the footer spinner instead.
			if(mAtMeAdapter.mPage <= 1) {
				if(mWaitingLayout.isShown()) {
					mWaitingPb.setVisibility(View.VISIBLE);
					mWaitingText.setText(R.string.loading);
				}
			}else {
				footerProogressBar.setVisibility(View.VISIBLE);
			}
		}
		
		@Override
		protected AtMeList doInBackground(String... params) {
			String obdato = params[0];
			AtMeList atMeList = null;
			try {
				// Pages are requested 20 entries at a time; any caught network or protocol error
				// leaves the result null.
				atMeList = ObdatoFactory.createBlogCenter().getAtMeList(obdato, mAtMeAdapter.mPage, 20);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (HttpResponseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return atMeList;
		}

		@Override
		protected void onPostExecute(AtMeList result) {
			// A successful response hides the waiting panel for good. After that, a failed later
			// page only stops the footer spinner, because the error text is set on a hidden panel.
			if(null != result) {
				mAtMeAdapter.setData(result);
				mWaitingLayout.setVisibility(View.GONE);
			}else {
				mWaitingPb.setVisibility(View.GONE);
				mWaitingText.setText(R.string.loading_error);
			}
			// The footer text is set from the adapter's own end-of-data check after every
			// response, successful or not.
			if(!mAtMeAdapter.canGetMore()) {
				footerText.setText(R.string.load_all_completed);
			}
			footerProogressBar.setVisibility(View.GONE);
			// Called after every response, including footer loads that no pull started.
			mListView.onRefreshComplete();
		}
		
	}
	
	private class RequestCommentTask extends AsyncTask<String, Void, CommentMeList> {

		@Override
		protected void onPreExecute() {
			// Unlike RequestAtTask, the footer spinner is shown for every page here, the first one
			// included.
			if(mCommentAdapter.page <= 1 && mWaitingLayout.isShown()) {
				mWaitingPb.setVisibility(View.VISIBLE);
				mWaitingText.setText(R.string.loading);
			}
			footerProogressBar.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected CommentMeList doInBackground(String... params) {
			String obdato = params[0];
			CommentMeList comments = null;
			try {
				comments = ObdatoFactory.createBlogCenter().getCommentMeList(obdato, mCommentAdapter.page, 20);
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (HttpResponseException e) {
				e.printStackTrace();
			}
			return comments;
		}

		@Override
		protected void onPostExecute(CommentMeList result) {
			if(null != result) {
				mCommentAdapter.setData(result);
				mWaitingLayout.setVisibility(View.GONE);
			}else {
				mWaitingPb.setVisibility(View.GONE);
				mWaitingText.setText(R.string.loading_error);
				// The toast makes failures visible even after the waiting panel has been hidden by
				// an earlier success.
				Toast.makeText(getApplicationContext(), R.string.load_data_error, 
						Toast.LENGTH_SHORT).show();
			}
			if(!mCommentAdapter.hasMore()) {
				footerText.setText(R.string.load_all_completed);
			}
			footerProogressBar.setVisibility(View.GONE);
			mListView.onRefreshComplete();
		}
		
	}

}
