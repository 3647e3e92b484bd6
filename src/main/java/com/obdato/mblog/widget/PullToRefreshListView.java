package com.obdato.mblog.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obdato.mblog.R;

/**
 * A ListView with exactly one header row, the pull_to_refresh_header layout, so callers subtract
 * one from the position. The header is hidden behind a negative top padding until the list is
 * pulled down from its top; releasing it past its own height starts a refresh, and
 * onRefreshComplete hides it again.
 */
public class PullToRefreshListView extends ListView {
	private static final int PULL_TO_REFRESH = 1;
	private static final int RELEASE_TO_REFRESH = 2;
	private static final int REFRESHING = 3;

	private OnRefreshListener mOnRefreshListener;
	private View mHeader;
	private ImageView mArrow;
	private ProgressBar mProgress;
	private TextView mText;
	private TextView mUpdatedAt;
	private int mHeaderHeight;
	/** 0 until init sets the first state, so that call fills the header. */
	private int mState;
	/** Finger y where the pull began; -1 while the list is not pulled from its top. */
	private float mStartY = -1;

	public PullToRefreshListView(Context context) {
		super(context);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mHeader = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, this, false);
		mArrow = (ImageView) mHeader.findViewById(R.id.pull_to_refresh_image);
		mProgress = (ProgressBar) mHeader.findViewById(R.id.pull_to_refresh_progress);
		mText = (TextView) mHeader.findViewById(R.id.pull_to_refresh_text);
		mUpdatedAt = (TextView) mHeader.findViewById(R.id.pull_to_refresh_updated_at);
		mHeader.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		mHeaderHeight = mHeader.getMeasuredHeight();
		// Not selectable, so a tap on the header never reaches the item click listeners.
		addHeaderView(mHeader, null, false);
		resetHeader();
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		mOnRefreshListener = onRefreshListener;
	}

	/**
	 * A null text hides the line.
	 */
	public void setLastUpdated(CharSequence lastUpdated) {
		mUpdatedAt.setText(lastUpdated);
		mUpdatedAt.setVisibility(lastUpdated == null ? View.GONE : View.VISIBLE);
	}

	/**
	 * Hides the header again. Callers also call it after loads that no pull started.
	 */
	public void onRefreshComplete() {
		resetHeader();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mState != REFRESHING) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mStartY = atTop() ? ev.getY() : -1;
				break;
			case MotionEvent.ACTION_MOVE:
				// A pull only counts from the moment the list rests at its top.
				if (!atTop()) {
					mStartY = -1;
				} else if (mStartY < 0) {
					mStartY = ev.getY();
				}
				if (mStartY >= 0) {
					// Half the finger distance, so the header follows with some resistance.
					int pulled = (int) (ev.getY() - mStartY) / 2;
					mHeader.setPadding(0, Math.max(pulled, 0) - mHeaderHeight, 0, 0);
					setState(pulled > mHeaderHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mStartY = -1;
				if (mState == RELEASE_TO_REFRESH && ev.getAction() == MotionEvent.ACTION_UP) {
					mHeader.setPadding(0, 0, 0, 0);
					setState(REFRESHING);
					if (mOnRefreshListener != null) {
						mOnRefreshListener.onRefresh();
					}
				} else {
					resetHeader();
				}
				break;
			}
		}
		return super.onTouchEvent(ev);
	}

	private boolean atTop() {
		return getFirstVisiblePosition() == 0
				&& (getChildCount() == 0 || getChildAt(0).getTop() >= 0);
	}

	private void resetHeader() {
		mStartY = -1;
		mHeader.setPadding(0, -mHeaderHeight, 0, 0);
		setState(PULL_TO_REFRESH);
	}

	private void setState(int state) {
		if (state == mState) {
			return;
		}
		mArrow.clearAnimation();
		// The arrow turns up on reaching the release point and back down when pulled below it.
		if (state == RELEASE_TO_REFRESH || (mState == RELEASE_TO_REFRESH && state == PULL_TO_REFRESH)) {
			boolean up = state == RELEASE_TO_REFRESH;
			RotateAnimation flip = new RotateAnimation(up ? 0 : -180, up ? -180 : 0,
					Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			flip.setDuration(250);
			flip.setFillAfter(true);
			mArrow.startAnimation(flip);
		}
		mState = state;
		mProgress.setVisibility(state == REFRESHING ? View.VISIBLE : View.GONE);
		mArrow.setVisibility(state == REFRESHING ? View.GONE : View.VISIBLE);
		mText.setText(state == REFRESHING ? R.string.pull_to_refresh_refreshing_label
				: state == RELEASE_TO_REFRESH ? R.string.pull_to_refresh_release_label
						: R.string.pull_to_refresh_pull_label);
	}

	public interface OnRefreshListener {
		void onRefresh();
	}
}
