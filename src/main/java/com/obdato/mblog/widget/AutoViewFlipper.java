/*
 * ViewFlipper that reports the newly displayed child index to one registered listener after each
 * showNext or showPrevious call.
 */
package com.obdato.mblog.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

public class AutoViewFlipper extends ViewFlipper{
	
	public AutoViewFlipper(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AutoViewFlipper(Context context) {
		super(context);
	}
	@Override
	public void showNext() {
		super.showNext();
		if(mShowNextListener != null){
			mShowNextListener.onShowNext(getDisplayedChild());
		}
	}
	
	/**
	 * Backward moves use the same onShowNext callback, so the listener gets the index but not the
	 * direction.
	 */
	@Override
	public void showPrevious() {
		super.showPrevious();
		if(mShowNextListener != null){
			mShowNextListener.onShowNext(getDisplayedChild());
		}
	}
	
	OnShowNextListener mShowNextListener;
	public void setListener(OnShowNextListener l){
		mShowNextListener = l;
	}
	public interface OnShowNextListener{
		void onShowNext(int index);
	}
}
