/*
 * Shows five guide images in a ViewFlipper that only advances on taps, with a left slide animation
 * between pages. A tap on the last image opens RadioSpeechActivity with a speech_type extra and
 * finishes the guide. Back does nothing here.
 */
package com.obdato.mblog.regist;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.obdato.mblog.R;
import com.obdato.mblog.radio.RadioSpeechActivity;
import com.mobclick.android.MobclickAgent;

/**
 * 用户引导
 */
public class RegistUserGuideActivity extends Activity {

	private ViewFlipper mViewFlipper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mViewFlipper = new ViewFlipper(this);
		setContentView(mViewFlipper);
		// Auto start is off and the flipper itself is the click target, so pages change only when
		// the user taps.
		mViewFlipper.setAutoStart(false);
		mViewFlipper.setClickable(true);
		mViewFlipper.setOnClickListener(mShowNextListener);
		mViewFlipper.setInAnimation(this, R.anim.push_left_in);
		mViewFlipper.setOutAnimation(this, R.anim.push_left_out);
		setupViewFlipper();

		MobclickAgent.onError(this);
	}

	private View.OnClickListener mShowNextListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The last index is the child count minus one, so with five images the fifth tap
			// leaves the guide instead of wrapping back to the first.
			if (mViewFlipper.getDisplayedChild() == mViewFlipper.getChildCount() - 1) {
				// 轮播到最后一个时，跳转到电台广播界面
				Intent intent = new Intent(RegistUserGuideActivity.this, RadioSpeechActivity.class);
				intent.putExtra("speech_type", 111);// 注册广播的类型为111
				startActivity(intent);
				finish();
				return;
			}
			mViewFlipper.showNext();
		}
	};

	private void setupViewFlipper() {
		// The page count follows this array; the click handler reads it from the flipper, so
		// adding or removing a drawable needs no other change.
		int[] resArray = { R.drawable.pic_guide_one, R.drawable.pic_guide_two, R.drawable.pic_guide_three,
				R.drawable.pic_guide_four, R.drawable.pic_guide_five };
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		int size = resArray.length;
		for (int i = 0; i < size; i++) {
			ImageView guideIv = new ImageView(this);
			guideIv.setLayoutParams(lp);
			// FIT_XY stretches each image to fill the screen, ignoring its aspect ratio.
			guideIv.setScaleType(ImageView.ScaleType.FIT_XY);
			guideIv.setImageResource(resArray[i]);
			mViewFlipper.addView(guideIv);
		}
	}

	// 禁用后退键
	@Override
	public void onBackPressed() {

	}

}
