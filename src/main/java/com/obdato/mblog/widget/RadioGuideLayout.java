/*
 * RelativeLayout that lets the user pull its content downward and reports a fast downward release.
 * onInterceptTouchEvent watches each gesture and takes it over from the children once vertical
 * travel exceeds the touch slop. onTouchEvent then scrolls the content with downward finger moves
 * only, tracks velocity, calls the OnFlipingListener when the release is fast enough downward, and
 * always snaps back to a fixed rest offset. The two handlers share mLastMotionY and mTouchState.
 */
package com.obdato.mblog.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import com.obdato.mblog.utils.LogUtil;

public class RadioGuideLayout extends RelativeLayout{
	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;  
	private static final int TOUCH_STATE_REST = 0;  
    private static final int TOUCH_STATE_SCROLLING = 1;  
    /**
     * Release speed threshold in pixels per second, since velocity is computed over 1000 ms.
     */
    private static final int SNAP_VELOCITY = 50;  
    private int mTouchSlop;  
    private int mTouchState = TOUCH_STATE_REST;  
    private float mLastMotionY;
    private OnFlipingListener flipingListener;
    
	public RadioGuideLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public RadioGuideLayout(Context context) {
		super(context);
		init(context);
	}
	private void init(Context context){
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mVelocityTracker == null) {  
            mVelocityTracker = VelocityTracker.obtain();  
        }  
        mVelocityTracker.addMovement(event);  
         
        final int action = event.getAction();  
        final float y = event.getY();  
        switch (action) {
			case MotionEvent.ACTION_DOWN:
				LogUtil.debug("MotionEvent.ACTION_DOWN");
				// If a Scroller animation is running, it is stopped so the new touch starts from
				// the current offset.
				if (!mScroller.isFinished()) {  
					mScroller.abortAnimation();  
				}  
				mLastMotionY = y;  
				break;
			case MotionEvent.ACTION_MOVE:
				// Moving from 100 to 130 px gives deltaY -30, and scrollBy(0, -30) moves the
				// content 30 px down with the finger. Upward moves are ignored but still update
				// mLastMotionY, so the next delta starts from here.
				int deltaY = (int)(mLastMotionY - y);  
				if(mLastMotionY < y){//向下滑动
					scrollBy(0, deltaY);  
				}
				mLastMotionY = y;  
				break;
			case MotionEvent.ACTION_UP:
				LogUtil.debug("MotionEvent.ACTION_UP");
				final VelocityTracker velocityTracker = mVelocityTracker;  
				velocityTracker.computeCurrentVelocity(1000);  
				
				int velocityY = (int) velocityTracker.getYVelocity();  
				LogUtil.debug("velocityY:"+velocityY);
				// Positive Y velocity is a downward fling. An upward one past the threshold only
				// logs, and in either case the content snaps back.
				if (velocityY > SNAP_VELOCITY) {  
					LogUtil.debug("call flipingListener.onFliping()");
					if(flipingListener != null){
						flipingListener.onFliping();
					}
				} else if(velocityY < -SNAP_VELOCITY) {  
					LogUtil.debug("snap up");
					
				}
				scrollToDestPosition();
				if (mVelocityTracker != null) {  
					mVelocityTracker.recycle();  
					mVelocityTracker = null;  
				}  
				mTouchState = TOUCH_STATE_REST; 
				break;
	
			case MotionEvent.ACTION_CANCEL:  
				scrollToDestPosition();
				mTouchState = TOUCH_STATE_REST;  
				break;

			default:
				break;
		}
		return true;
	}
	/**
	 * The rest offset is one twenty-first of the screen height, so 1920 px gives scrollY 91 with
	 * int division, and the content rests 91 px above its layout position.
	 */
	private void scrollToDestPosition() {
		int scrollY = this.getResources().getDisplayMetrics().heightPixels/21;
		scrollTo(0,scrollY);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean intercepted = false;  
		LogUtil.debug("onInterceptTouchEvent-slop:"+mTouchSlop);
		final int action = ev.getAction();  
		// Once scrolling, every further move is taken without checking the slop again.
		if ((action == MotionEvent.ACTION_MOVE) && (mTouchState != TOUCH_STATE_REST)) {  
			intercepted = true;  
			return intercepted;  
		}  
	     
		switch (action) {  
			case MotionEvent.ACTION_MOVE:
				final int yDiff = (int) Math.abs(mLastMotionY - ev.getY());  
				if (yDiff > mTouchSlop) {  
					mTouchState = TOUCH_STATE_SCROLLING;  
				}
				break;
			case MotionEvent.ACTION_DOWN:  
				mLastMotionY = ev.getY();  
				// A Scroller animation that is still running means a touch-down takes the gesture
				// at once.
				mTouchState = mScroller.isFinished() ? TOUCH_STATE_REST : TOUCH_STATE_SCROLLING;  
				break;  
			case MotionEvent.ACTION_CANCEL:  
			case MotionEvent.ACTION_UP:  
				mTouchState = TOUCH_STATE_REST;  
				break;  
		}
		// Returning true sends the rest of the gesture to onTouchEvent instead of the children.
		intercepted = mTouchState == TOUCH_STATE_REST ? false : true;  
		return intercepted;  
    }
	
	public void setOnFlipingListener(OnFlipingListener flipingListener) {
		this.flipingListener = flipingListener;
	}
	
	public interface OnFlipingListener{
		public void onFliping();
	}

}
