package com.obdato.mblog.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.obdato.mblog.R;

/**
 * A vertical picker wheel showing five items of its WheelAdapter, the current one in the middle on
 * the wheel_val band over the wheel_bg background. Dragging turns it item by item; on release it
 * settles on the item in the middle. Every change of the current item goes to the
 * OnWheelChangedListener, and each drag is framed by the OnWheelScrollListener callbacks.
 */
public class WheelView extends View {
	private static final int VISIBLE_ITEMS = 5;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Drawable mBackground;
	private final Drawable mCenterBand;
	private WheelAdapter mAdapter;
	private int mCurrentItem;
	/** How far the items are dragged from their resting place, in pixels. */
	private float mOffset;
	private float mLastY;
	private boolean mScrolling;
	private OnWheelChangedListener mChangedListener;
	private OnWheelScrollListener mScrollListener;

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mBackground = getResources().getDrawable(R.drawable.wheel_bg);
		mCenterBand = getResources().getDrawable(R.drawable.wheel_val);
		mPaint.setTextSize(20 * getResources().getDisplayMetrics().scaledDensity);
		mPaint.setColor(Color.BLACK);
		mPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setAdapter(WheelAdapter adapter) {
		mAdapter = adapter;
		mCurrentItem = 0;
		requestLayout();
		invalidate();
	}

	public int getCurrentItem() {
		return mCurrentItem;
	}

	public void setCurrentItem(int index) {
		if (mAdapter == null || index < 0 || index >= mAdapter.getItemsCount() || index == mCurrentItem) {
			return;
		}
		int old = mCurrentItem;
		mCurrentItem = index;
		invalidate();
		if (mChangedListener != null) {
			mChangedListener.onChanged(this, old, index);
		}
	}

	public void setOnWheelChangedListener(OnWheelChangedListener listener) {
		mChangedListener = listener;
	}

	public void setOnWheelScrollListener(OnWheelScrollListener listener) {
		mScrollListener = listener;
	}

	private int itemHeight() {
		return getHeight() / VISIBLE_ITEMS;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Wide enough for the adapter's longest item, or for 10 characters when it gives none.
		int maxLength = mAdapter == null || mAdapter.getMaximumLength() < 0 ? 10 : mAdapter.getMaximumLength();
		int width = (int) (mPaint.measureText("0") * (maxLength + 2)) + getPaddingLeft() + getPaddingRight();
		int height = (int) (mPaint.getTextSize() * 2 * VISIBLE_ITEMS);
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int h = itemHeight();
		int middle = getHeight() / 2;
		mBackground.setBounds(0, 0, getWidth(), getHeight());
		mBackground.draw(canvas);
		mCenterBand.setBounds(0, middle - h / 2, getWidth(), middle + h / 2);
		mCenterBand.draw(canvas);
		if (mAdapter == null) {
			return;
		}
		float textMiddle = (mPaint.descent() + mPaint.ascent()) / 2;
		for (int i = -VISIBLE_ITEMS / 2 - 1; i <= VISIBLE_ITEMS / 2 + 1; i++) {
			int index = mCurrentItem + i;
			if (index >= 0 && index < mAdapter.getItemsCount() && mAdapter.getItem(index) != null) {
				canvas.drawText(mAdapter.getItem(index), getWidth() / 2f, middle + i * h + mOffset - textMiddle, mPaint);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mAdapter == null || mAdapter.getItemsCount() == 0) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mScrolling) {
				mScrolling = true;
				if (mScrollListener != null) {
					mScrollListener.onScrollingStarted(this);
				}
			}
			mOffset += event.getY() - mLastY;
			mLastY = event.getY();
			int h = itemHeight();
			// Dragging down by more than half an item brings the previous item to the middle.
			while (mOffset > h / 2f && mCurrentItem > 0) {
				mOffset -= h;
				setCurrentItem(mCurrentItem - 1);
			}
			while (mOffset < -h / 2f && mCurrentItem < mAdapter.getItemsCount() - 1) {
				mOffset += h;
				setCurrentItem(mCurrentItem + 1);
			}
			// The first and last items cannot be dragged past the middle.
			mOffset = Math.max(Math.min(mOffset, h / 2f), -h / 2f);
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mOffset = 0;
			invalidate();
			if (mScrolling) {
				mScrolling = false;
				if (mScrollListener != null) {
					mScrollListener.onScrollingFinished(this);
				}
			}
			break;
		}
		return true;
	}
}
