package com.obdato.mblog.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * An ImageView whose picture is first fitted inside the view and centred, then moved by one
 * finger, scaled by two (pinch), or scaled a step about the view centre by ZoomIn and ZoomOut.
 */
public class ZoomDragImageView extends ImageView {
	private static final float ZOOM_STEP = 1.25f;
	private final Matrix mMatrix = new Matrix();
	private float mLastX, mLastY;
	/** Distance between the two fingers at the last event; 0 while not pinching. */
	private float mLastDistance;

	public ZoomDragImageView(Context context) {
		super(context);
		setScaleType(ScaleType.MATRIX);
	}

	public ZoomDragImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
	}

	public ZoomDragImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setScaleType(ScaleType.MATRIX);
	}

	@Override
	public void setImageURI(Uri uri) {
		super.setImageURI(uri);
		fitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}

	/** Enlarges the picture one step. */
	public void ZoomIn() {
		zoom(ZOOM_STEP, getWidth() / 2f, getHeight() / 2f);
	}

	/** Shrinks the picture one step. */
	public void ZoomOut() {
		zoom(1 / ZOOM_STEP, getWidth() / 2f, getHeight() / 2f);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			mLastX = event.getX();
			mLastY = event.getY();
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			mLastDistance = distance(event);
			break;
		case MotionEvent.ACTION_MOVE:
			if (event.getPointerCount() >= 2) {
				float d = distance(event);
				if (mLastDistance > 0 && d > 0) {
					zoom(d / mLastDistance, (event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
				}
				mLastDistance = d;
			} else if (mLastDistance > 0) {
				// One finger left after a pinch: start dragging from where it is now.
				mLastDistance = 0;
				mLastX = event.getX();
				mLastY = event.getY();
			} else {
				mMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
				setImageMatrix(mMatrix);
				mLastX = event.getX();
				mLastY = event.getY();
			}
			break;
		}
		return true;
	}

	private float distance(MotionEvent event) {
		float dx = event.getX(0) - event.getX(1);
		float dy = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(dx * dx + dy * dy);
	}

	private void zoom(float factor, float px, float py) {
		mMatrix.postScale(factor, factor, px, py);
		setImageMatrix(mMatrix);
	}

	private void fitImage() {
		Drawable d = getDrawable();
		if (d == null || getWidth() == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
			return;
		}
		float scale = Math.min((float) getWidth() / d.getIntrinsicWidth(), (float) getHeight() / d.getIntrinsicHeight());
		mMatrix.setScale(scale, scale);
		mMatrix.postTranslate((getWidth() - d.getIntrinsicWidth() * scale) / 2,
				(getHeight() - d.getIntrinsicHeight() * scale) / 2);
		setImageMatrix(mMatrix);
	}
}
