/*
 * Hosts three child activities as swipeable ViewPager pages and opens a hot-content dialog or the
 * recommended-topic screen from title-bar buttons. onCreate fetches the LocalActivityManager. Then
 * setupViews wires the buttons, and initelizeScrollViews starts VoiceLabelActivity,
 * SquarePicWallActivity and DailyMasterActivity under fixed keys, storing their decor views in
 * mListViews in page order. Selecting a page rewrites the left, middle and right titles. Selecting
 * the last page also asks DailyMasterActivity to load its data. The ACTIVITY_ID values must match
 * the order in which views are added to mListViews.
 */
package com.obdato.mblog.square;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.LocalActivityManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obdato.mblog.R;
import com.obdato.mblog.radio.WeiYuBlogListActivity;
import com.obdato.mblog.utils.LogUtil;
import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;

public class SquareMainActivity extends ActivityGroup implements View.OnClickListener{
	
	/**
	 * Each KEY names a child in the LocalActivityManager, and the matching ID is that child's
	 * index in mListViews and in the pager.
	 */
	private static final String ACTIVITY_KEY_RECOMMEND = "recommend";
	
	private static final int ACTIVITY_ID_RECOMMEND = 0;
	
	private static final String ACTIVITY_KEY_PICWALL = "picture_wall";
	
	private static final int ACTIVITY_ID_PICWALL = 1;
	
	private static final String ACTIVITY_KEY_MASTER = "master";
	
	private static final int ACTIVITY_ID_MASTER = 2;
	
	private static final int DIALOG_ID_HOT = 11;
	
	/**
	 * The HOT values are the `which` indexes delivered by the dialog, so they must follow the item
	 * order of R.array.square_dialog_items.
	 */
	private static final int HOT_PLACE = 0;
	
	private static final int HOT_VOICE = 1;
	
	private static final int HOT_BLOG = 2;
	
	private static final int HOT_USER = 3;
	
	private static final int HOT_TOPIC = 4;
	
	private ViewPager mViewPager;
	
	private Button mHotLabel, mVoiceTagBtn;
	
	private TextView mLeftTitle, mRightTitle, mMiddleTitle, mTitle;
	
	private ArrayList<View> mListViews;
	
	/**
	 * LocalActivityManager --> to maintain the local activity
	 */
	private LocalActivityManager mLocalActivityManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.square_main_layout);

		// Must be fetched before setupViews, because initelizeScrollViews starts the children
		// through it.
		mLocalActivityManager = getLocalActivityManager();
		setupViews();
		
		// error reporting
		MobclickAgent.onError(this);
	}

	private void setupViews() {
		mViewPager = (ViewPager) findViewById(R.id.view_pager);
		mHotLabel = (Button) findViewById(R.id.hot_tag);
		mVoiceTagBtn = (Button) findViewById(R.id.label);
		mLeftTitle = (TextView) findViewById(R.id.left_title);
		mRightTitle = (TextView) findViewById(R.id.right_title);
		mMiddleTitle = (TextView) findViewById(R.id.middle_title);
		mTitle = (TextView) findViewById(R.id.title);
		
		mHotLabel.setOnClickListener(this);
		mVoiceTagBtn.setOnClickListener(this);
		
		initelizeScrollViews();
	}

	/**
	 * <p>
	 * Initialize the scroll Views. Including
	 * {@link VoiceLabelActivity},{@link SquarePicWallActivity},{@link DailyMasterActivity}
	 * </p>
	 */
	private void initelizeScrollViews() {
		mListViews = new ArrayList<View>();
		
		Intent recommendIntent = new Intent(this, VoiceLabelActivity.class);
		// startActivity returns the child's Window, and its decor view becomes the page. Each key
		// is started once here.
		View scrollContent = mLocalActivityManager.startActivity(ACTIVITY_KEY_RECOMMEND, recommendIntent).getDecorView();
		mListViews.add(scrollContent);
		Intent picWallIntent = new Intent(this, SquarePicWallActivity.class);
		scrollContent = mLocalActivityManager.startActivity(ACTIVITY_KEY_PICWALL, picWallIntent).getDecorView();
		mListViews.add(scrollContent);
		Intent masterIntent = new Intent(this, DailyMasterActivity.class);
		scrollContent = mLocalActivityManager.startActivity(ACTIVITY_KEY_MASTER, masterIntent).getDecorView();
		mListViews.add(scrollContent);
		
		mViewPager.setAdapter(new ViewPagerAdapter());
		// The listener is registered after this call, so this opening selection does not run
		// afterViewPageChanged.
		mViewPager.setCurrentItem(ACTIVITY_ID_PICWALL);
		
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener(){
			@Override
		    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		        super.onPageScrolled(position, positionOffset, positionOffsetPixels);
		    }
			
			@Override
		    public void onPageSelected(int pageNumber) {
				afterViewPageChanged(pageNumber);
		    }
		});
	}
	
	/**
	 * Each case sets text and drawables on the side titles because the previous page's state stays
	 * otherwise. For example, moving from page 2 back to page 1 restores the right title text and
	 * arrow that page 2 cleared.
	 */
	private void afterViewPageChanged(int pageNumber) {
		switch (pageNumber) {
		case ACTIVITY_ID_RECOMMEND:
			mLeftTitle.setCompoundDrawables(null, null, null, null);
			mLeftTitle.setText("");
			
			mMiddleTitle.setText(R.string.voice_category);
			mRightTitle.setText(R.string.view_listening_wall);
			mRightTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.side_tag_right, 0);
			
			mTitle.setText(R.string.voice_category);
			
			break;
		case ACTIVITY_ID_PICWALL:
			mLeftTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.side_tag_left, 0, 0, 0);
			mLeftTitle.setText(R.string.voice_category);
			
			mMiddleTitle.setText(R.string.view_listening_wall);
			mTitle.setText(R.string.view_listening_wall);
			
			mRightTitle.setText(R.string.daily_master);
			mRightTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.side_tag_right, 0);

			break;
		case ACTIVITY_ID_MASTER:
			mLeftTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.side_tag_left, 0, 0, 0);
			mMiddleTitle.setText(R.string.daily_master);
			mTitle.setText(R.string.daily_master);
			
			mLeftTitle.setText(R.string.view_listening_wall);
			
			mRightTitle.setText("");
			mRightTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			
			// getActivity returns the child started under this key in initelizeScrollViews.
			// loadData runs each time this page is selected.
			DailyMasterActivity masterActivity = (DailyMasterActivity)mLocalActivityManager.getActivity(ACTIVITY_KEY_MASTER);
			if (masterActivity != null) {
				masterActivity.loadData();
			}
			
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.hot_tag:
			// The dialog is built by onCreateDialog the first time and reused on later calls.
			showDialog(DIALOG_ID_HOT);
			
			break;
		case R.id.label:
			Intent intent = new Intent(this, RecommendTopicActivity.class);
			startActivity(intent);
			
			break;

		default:
			break;
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		// Ids other than DIALOG_ID_HOT fall through to the default handling.
		if (id == DIALOG_ID_HOT) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.hot);
			builder.setItems(R.array.square_dialog_items, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent;
					switch (which) {
					
					case HOT_PLACE:
						intent = new Intent(SquareMainActivity.this, PopularitySiteActivity.class);
						startActivity(intent);
						
						break;
					case HOT_VOICE:
						intent = new Intent(SquareMainActivity.this, WeiYuBlogListActivity.class);
						// The type extra tells WeiYuBlogListActivity which list to load.
						// RecommendTopicActivity passes 259 the same way.
						intent.putExtra("type", 258);
						intent.putExtra("title", getString(R.string.hot_voice));
						startActivity(intent);
						
						break;
					case HOT_BLOG:
						intent = new Intent(SquareMainActivity.this, WeiYuBlogListActivity.class);
						intent.putExtra("type", 256);
						intent.putExtra("title", getString(R.string.hot_blog));
						startActivity(intent);
						
						break;
					case HOT_USER:
						intent = new Intent(SquareMainActivity.this, GrassRootActivity.class);
						startActivity(intent);
						
						break;
					case HOT_TOPIC:
						startActivity(new Intent(SquareMainActivity.this, HotTopicActivity.class));
						break;
					default:
						break;
					}
				}
			});
			dialog = builder.create();
		}else {
			dialog = super.onCreateDialog(id);
		}
		
		return dialog;
	}

	private class ViewPagerAdapter extends PagerAdapter{

		/**
		 * Only detaches the view. The child activity is not destroyed here, so the same view keeps
		 * its state when instantiateItem adds it again.
		 */
		@Override
		public void destroyItem(View collection, int position, Object object) {
			((ViewPager)collection).removeView(mListViews.get(position));
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public int getCount() {
			return mListViews.size();
		}

		@Override
		public Object instantiateItem(View container, int position) {
			ViewPager viewPager = ((ViewPager) container);
			viewPager.addView(mListViews.get(position), 0);
			LogUtil.debug("the container's child count : " + viewPager.getChildCount());
			// The page View itself serves as the key object, which isViewFromObject matches by
			// identity.
			return mListViews.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == ((View) object);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			// No pager state is saved; pages are always rebuilt from mListViews.
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// When this activity is nested inside a parent, it returns false so the key counts as
		// unhandled here and this activity's default key handling is skipped.
		if (getParent() != null) {
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
}
