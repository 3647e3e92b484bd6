/*
 * Shows a paged grid of blog pictures from the square picture wall, fetches the next page when
 * scrolling stops at the end of the grid, and opens a blog's detail screen when a cell is tapped.
 * onCreate starts the first RequestPictureWallTask, and each successful result is appended to
 * PicWallGridAdapter. The adapter's mPage counter both picks the page the task requests and tells
 * onPreExecute whether this is a first load or a "load more". onScroll records whether the last
 * cell is visible, and onScrollStateChanged starts a new task on idle only when no task is still
 * pending or running. The blank switcher covers the grid until the first page arrives, and its
 * refresh button retries through onLoadPicWall.
 */
package com.obdato.mblog.square;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.obdato.mblog.R;
import com.obdato.mblog.UserInfoManager;
import com.obdato.mblog.exception.HttpResponseException;
import com.obdato.mblog.factory.ObdatoFactory;
import com.obdato.mblog.radio.RadioBlogDetailActivity;
import com.obdato.mblog.radio.entry.Blog;
import com.obdato.mblog.radio.entry.BlogContent;
import com.obdato.mblog.radio.entry.RadioBlogInfo;
import com.obdato.mblog.utils.ImageManager;
import com.obdato.mblog.utils.LogUtil;

import java.io.IOException;
import java.util.List;

import org.apache.http.ParseException;

public class SquarePicWallActivity extends Activity implements AdapterView.OnItemClickListener,
		AbsListView.OnScrollListener, View.OnClickListener {
	/**
	 * Number of blogs requested per page, passed to each task as params[0].
	 */
	private static final int PIC_NUM = 15;
	private GridView mPicGridView;
	private PicWallGridAdapter mPicWallAdapter;
	private TextView mLoaddingStatus;
	private ViewSwitcher mBlankSwitcher;
	private RequestPictureWallTask mPictureWallTask;
	/**
	 * Taken once in onCreate and sent unchanged with every page request.
	 */
	private long mRefreshTime;
	/**
	 * True while the last grid cell is visible; set by onScroll, cleared when a touch scroll or
	 * fling starts, and read when scrolling goes idle.
	 */
	private boolean mNeedRefresh;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.square_picture_grid);

		mPicGridView = (GridView) findViewById(R.id.picture_grid);
		mLoaddingStatus = (TextView) findViewById(R.id.grid_footer);
		mBlankSwitcher = (ViewSwitcher) findViewById(R.id.blank);
		findViewById(R.id.blank_refresh).setOnClickListener(this);
		mPicWallAdapter = new PicWallGridAdapter();
		mPicGridView.setAdapter(mPicWallAdapter);
		mPicGridView.setOnItemClickListener(this);
		mPicGridView.setOnScrollListener(this);
		mRefreshTime = System.currentTimeMillis();
		// The reference is kept so later loads can check the task's status before starting
		// another.
		mPictureWallTask = (RequestPictureWallTask) new RequestPictureWallTask().execute(PIC_NUM);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// getItem returns null while no blogs are loaded, so the null check skips the launch in
		// that case.
		Blog blog = (Blog) parent.getItemAtPosition(position);
		if (blog != null) {
			Intent i = new Intent(this, RadioBlogDetailActivity.class);
			// putExtra accepts the Blog directly, so Blog is Serializable or Parcelable.
			i.putExtra("blogInfo", blog);
			startActivity(i);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private class PicWallGridAdapter extends BaseAdapter {
		private List<Blog> mBlogs;
		/**
		 * Page to request next, starting at 1 and raised only by setData after a non-null
		 * response; any value above 1 means at least one page has been shown.
		 */
		int mPage = 1;
		private ImageManager mAsyncImageLoader;
		private MyDataSetObserver mObserver;

		public PicWallGridAdapter() {
			mAsyncImageLoader = ImageManager.getInstance();
			mObserver = new MyDataSetObserver();
			// Forwards change and invalidation notices from the shared ImageManager to this
			// adapter's own observers, so the grid rebinds and getView asks loadDrawable again.
			mAsyncImageLoader.addObserver(mObserver);
		}

		private class MyDataSetObserver extends DataSetObserver {
			@Override
			public void onChanged() {
				notifyDataSetChanged();
			}

			@Override
			public void onInvalidated() {
				notifyDataSetInvalidated();
			}
		}

		public void setData(RadioBlogInfo picWallInfo) {
			if (picWallInfo == null || picWallInfo.getBlogList() == null) {
				return;
			}
			// The first response's list is adopted as is and later pages are appended to it; two
			// pages of 15 give 30 cells, with mPage going 1 to 2 to 3.
			if (mBlogs == null) {
				mBlogs = picWallInfo.getBlogList();
			} else {
				mBlogs.addAll(picWallInfo.getBlogList());
			}
			mPage++;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mBlogs == null ? 0 : mBlogs.size();
		}

		@Override
		public Object getItem(int position) {
			return (mBlogs == null || mBlogs.isEmpty()) ? null : mBlogs.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			if (convertView == null) {
				view = LayoutInflater.from(SquarePicWallActivity.this).inflate(R.layout.square_pic_wall_item, null);
			} else {
				view = convertView;
			}
			Blog blog = mBlogs.get(position);
			BlogContent blogContent = blog.getContent();
			ImageView iv = (ImageView) view.findViewById(R.id.pic_item);
			ImageView voiceImg = (ImageView) view.findViewById(R.id.tag_voice);
			if (TextUtils.isEmpty(blogContent.getVoice())) {
				voiceImg.setVisibility(View.GONE);
			} else {
				voiceImg.setVisibility(View.VISIBLE);
			}
			String imageUrl = blogContent.getPicture();
			if (imageUrl == null) {
				LogUtil.error("imageUrl is null");
			}
			// A null drawable gets the default_pic_96 placeholder, which also clears an image left
			// on a recycled cell.
			Drawable drawable = mAsyncImageLoader.loadDrawable(imageUrl, false, false);
			if (drawable != null) {
				iv.setImageDrawable(drawable);
			} else {
				iv.setImageResource(R.drawable.default_pic_96);
			}
			return view;
		}

	}

	private class RequestPictureWallTask extends AsyncTask<Integer, Void, RadioBlogInfo> {
		/**
		 * String resource for the last caught error, set only in the catch blocks below; a null reply
		 * without an exception shows loading_error.
		 */
		int errArg = R.string.loading_error;

		@Override
		protected void onPreExecute() {
			// mPage above 1 shows the "loading more" footer; on a first load or retry with the
			// blank view up, it switches back to that view's first child.
			if (mPicWallAdapter.mPage > 1) {
				mLoaddingStatus.setVisibility(View.VISIBLE);
				mLoaddingStatus.setText(R.string.loading_more);
			} else if (mBlankSwitcher.getVisibility() == View.VISIBLE) {
				mBlankSwitcher.setDisplayedChild(0);
			}
		}

		@Override
		protected RadioBlogInfo doInBackground(Integer... params) {
			RadioBlogInfo picWallInfo = null;
			// mPage is read on the worker thread; it changes only in setData, which runs after
			// this task finishes.
			int page = mPicWallAdapter.mPage;
			try {
				picWallInfo = ObdatoFactory.createBlogCenter().getSquarePicWall(UserInfoManager.getMimier(),
						params[0], page, mRefreshTime);
			} catch (ParseException e) {
				errArg = R.string.request_parse_error;
				e.printStackTrace();
			} catch (IOException e) {
				errArg = R.string.request_timeout_error;
				e.printStackTrace();
			} catch (HttpResponseException e) {
				errArg = R.string.request_server_error;
				e.printStackTrace();
			}
			// Null either when the service returns null or when one of the three caught exceptions
			// occurred.
			return picWallInfo;
		}

		@Override
		protected void onPostExecute(RadioBlogInfo result) {
			// On success the blank view is hidden for good; on failure it shows its second child
			// if nothing has loaded yet, otherwise a toast with errArg.
			if (result != null) {
				mPicWallAdapter.setData(result);
				mBlankSwitcher.setVisibility(View.GONE);
			} else {
				if (mBlankSwitcher.getVisibility() == View.VISIBLE) {
					mBlankSwitcher.setDisplayedChild(1);
				} else {
					Toast.makeText(getApplicationContext(), errArg, Toast.LENGTH_SHORT).show();
				}
			}
			// The footer is hidden whether the request succeeded or not.
			mLoaddingStatus.setVisibility(View.GONE);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
			// Scrolling stopped at the end of the grid: load the next page
			if (mNeedRefresh) {
				// A pending or running task blocks a second request for the same page.
				if (mPictureWallTask == null || mPictureWallTask.getStatus() == AsyncTask.Status.FINISHED) {
					mPictureWallTask = (RequestPictureWallTask) new RequestPictureWallTask().execute(PIC_NUM);
				}
			}
			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			mNeedRefresh = false;
			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
			mNeedRefresh = false;
			break;
		default:
			break;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// With 30 cells, 12 visible starting at 18 gives 30 >= 30, so true; starting at 0 gives
		// 12, so false. An empty grid gives 0 >= 0, also true.
		if (firstVisibleItem + visibleItemCount >= totalItemCount) {
			mNeedRefresh = true;
		} else {
			mNeedRefresh = false;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// When hosted inside a parent activity, the back key is handed to that parent.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (getParent() != null)) {
			return getParent().onKeyDown(keyCode, event);
		}
		return super.onKeyDown(keyCode, event);
	}

	private void onLoadPicWall() {
		// Same one-task-at-a-time check as the idle scroll path, used by the refresh button.
		if (mPictureWallTask == null || mPictureWallTask.getStatus() == AsyncTask.Status.FINISHED) {
			mPictureWallTask = (RequestPictureWallTask) new RequestPictureWallTask().execute(PIC_NUM);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.blank_refresh:
			onLoadPicWall();
			break;

		default:
			break;
		}
	}

}
