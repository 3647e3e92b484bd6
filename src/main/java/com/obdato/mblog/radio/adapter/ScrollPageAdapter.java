/*
 * Pages through a fixed list of views in a ViewPager, using each View itself as its page key.
 */
package com.obdato.mblog.radio.adapter;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.obdato.mblog.utils.LogUtil;

import java.util.ArrayList;

public class ScrollPageAdapter extends PagerAdapter{
	
	ArrayList<View> mViewLists;
	
	public ScrollPageAdapter(ArrayList<View> viewLists) {
		this.mViewLists = viewLists;
	}
	
	/**
	 * Removes the view at the same list position that was added when the page was instantiated.
	 */
	@Override
	public void destroyItem(View container, int position, Object object) {
		LogUtil.debug("destroyItem");
		((ViewPager)container).removeView(mViewLists.get(position));
	}

	@Override
	public void finishUpdate(View container) {
	}

	@Override
	public int getCount() {
		return this.mViewLists.size();
	}

	/**
	 * Each page is added at child index 0 of the pager, and the same view is returned as the key
	 * that destroyItem and isViewFromObject rely on.
	 */
	@Override
	public Object instantiateItem(View container, int position) {
		((ViewPager)container).addView(mViewLists.get(position), 0);
		LogUtil.debug("the container's child count : " + ((ViewPager)container).getChildCount());
		return mViewLists.get(position);
	}

	@Override
	public boolean isViewFromObject(View view, Object objec) {
		// Keys are the views themselves, so an identity comparison matches a page to its object.
		return view == (View)objec;
	}

	/**
	 * restoreState ignores its input and saveState returns null, so this adapter keeps no page
	 * state.
	 */
	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
	}

	@Override
	public Parcelable saveState() {
		return null;
	}

	@Override
	public void startUpdate(View container) {
	}
}
