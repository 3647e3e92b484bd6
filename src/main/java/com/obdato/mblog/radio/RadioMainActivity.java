/*
 * Hosts three child activities (nearby posts, a listening list and latest posts) as swipeable
 * ViewPager pages, each started through the LocalActivityManager and shown by its decor view.
 * Selecting a page swaps the header titles and may prompt the child: a location lookup on the
 * first nearby visit, and a blog load on the latest page. A background task loads the user's
 * circles into a drop-down filter and rewrites the local circle table. A broadcast receiver then
 * keeps that filter in step with added, renamed or deleted circles. Header buttons and popups
 * forward actions to the children, and stop, result and back-key events go to the children or the
 * parent.
 */
package com.obdato.mblog.radio;

import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdato.mblog.MainActivity;
import com.obdato.mblog.R;
import com.obdato.mblog.SettingManager;
import com.obdato.mblog.UserInfoManager;
import com.obdato.mblog.circle.entity.Circle;
import com.obdato.mblog.circle.entity.CircleItem;
import com.obdato.mblog.db.DBCircleColumns;
import com.obdato.mblog.exception.HttpResponseException;
import com.obdato.mblog.factory.ObdatoFactory;
import com.obdato.mblog.info.entity.SiteItem;
import com.obdato.mblog.radio.adapter.ScrollPageAdapter;
import com.obdato.mblog.radio.util.PopupWindowBuilder;
import com.obdato.mblog.utils.ImageManager;
import com.obdato.mblog.utils.LogUtil;
import com.obdato.mblog.utils.UIUtil;
import com.obdato.mblog.utils.Util;
import com.mobclick.android.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.ParseException;

public class RadioMainActivity extends ActivityGroup implements View.OnClickListener {
	
	/**
	 * Keys under which the children are started and later fetched from mLocalActivityManager; the
	 * listen and latest keys are also the values compared with the GLOBAL_REQUEST_ID extra in
	 * onActivityResult.
	 */
	public static final String KEY_ACTIVITY_NEARBY = "nearby";
	public static final String KEY_ACTIVITY_LISTEN = "listen";
	public static final String KEY_ACTIVITY_LATEST_BLOG = "latest_blogs";
	
	public static final String GLOBAL_REQUEST_ID = "req_id";
	
	/**
	 * Page indices; they hold only because initializeViewLists adds the three decor views in this
	 * same order.
	 */
	private static final int PAGE_NEARBY = 0;
	private static final int PAGE_LISTENING = 1;
	private static final int PAGE_LATEST = 2;
	
	/**
	 * 仅有更新类型
	 */
	public static final int REC_TYPE_ADD = 0; 
	/**
	 * These values, with REC_TYPE_ADD, are matched against the broadcast's int extra "type";
	 * onReceive ignores any other value, including the -1 used when the extra is absent.
	 */
	public static final int REC_TYPE_UPDATE = 1; 
	public static final int REC_TYPE_DELETE = 2;
	
	private RelativeLayout mNearbyTitleLayout;
	private RelativeLayout mRadioListTitleLayout;
	private TextView mLeftTitle;
	private TextView mMiddleTitle;
	private TextView mRightTitle;
	private ImageButton mRefreshButton;
	private ProgressBar mRefreshProgress;
	private TextView mChooseCircle;
	private PopupWindow mCircleChoosePop;
	private TextView mLatestTitle;
	private ImageButton mSearch;
	private Button mSpeech;
	
	private ViewPager mViewPager;
	private ArrayList<View> mListViews;
	private LocalActivityManager mLocalActivityManager;
	private int mCurrentPage;
	private CircleFilterAdapter mCircleFilterAdapter;
	/**
	 * Set to true once the nearby child has been asked for the current location, so that happens
	 * on the first visit only; it stays false while the child can't be found, so a later visit
	 * retries.
	 */
	private boolean mInitNearbyState;
	
	/**进入nearby后从该界面发表新鲜事入口的操作栏*/
	private ImageButton mNearbyManipuility;
	private PopupWindow mNearbyPopSetting;
	
	/**用户广播，接收圈子变化时产生的消息*/
	BroadcastReceiver mCircleChangeReceiver;
	
	/**Nearby首次进入的引导栏*/
	private ViewStub mTipStub;
	/**
	 * Inflated first-run guide; it stays null once the guide has been seen, which turns the scroll
	 * and click checks on it into no-ops.
	 */
	ViewGroup tipGroup;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.radio_main);
		setupViews();
		// The receiver object is created inside setupViews, so this registration must come after
		// that call, or the field would still be null here.
		registerReceiver(mCircleChangeReceiver, new IntentFilter("com.obdato.mblog.circleChanged"));
		// mCircleChoosePop and mCircleFilterAdapter stay null until this task finishes; onClick
		// and the receiver both check for that.
		new GetCircleListTask().execute();
		MobclickAgent.onError(this);
	}
	
	private void setupViews() {
		mListViews = new ArrayList<View>();
		mLocalActivityManager = getLocalActivityManager();
		mViewPager = (ViewPager) findViewById(R.id.scroll_content);
		mNearbyTitleLayout = (RelativeLayout) findViewById(R.id.nearby_layout);
		mRadioListTitleLayout = (RelativeLayout) findViewById(R.id.radio_title_layout);
		mLeftTitle = (TextView) findViewById(R.id.left_title);
		mMiddleTitle = (TextView) findViewById(R.id.middle_title);
		mRightTitle = (TextView) findViewById(R.id.right_title);
		
		mRefreshButton = (ImageButton) findViewById(R.id.refresh);
		mRefreshButton.setOnClickListener(this);
		
		mRefreshProgress = (ProgressBar) findViewById(R.id.refresh_progress);
		
		mChooseCircle = (TextView) findViewById(R.id.choose_circle);
		mChooseCircle.setOnClickListener(this);
		
		mLatestTitle = (TextView) findViewById(R.id.new_blog_title);
		mSearch = (ImageButton) findViewById(R.id.search);
		mSearch.setOnClickListener(this);
		
		mSpeech = (Button) findViewById(R.id.send_nearby_speech);
		mNearbyManipuility = (ImageButton) findViewById(R.id.manipuility);
		
		mSpeech.setOnClickListener(this);
		mNearbyManipuility.setOnClickListener(this);
		
		// Fills mListViews before it is handed to ScrollPageAdapter below.
		initializeViewLists();
	
		mViewPager.setAdapter(new ScrollPageAdapter(mListViews));
		// The page listener is attached after this call, so this opening selection of the
		// listening page does not run onPageSelected.
		mViewPager.setCurrentItem(PAGE_LISTENING);
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			
			@Override
			public void onPageSelected(int index) {
				mCurrentPage = index;
				
				if(!mInitNearbyState && index == PAGE_NEARBY) {
					WeiYuNearbyActivity weiyuActivity
							= (WeiYuNearbyActivity) mLocalActivityManager.getActivity(KEY_ACTIVITY_NEARBY);
					
					if(weiyuActivity != null) {
						weiyuActivity.getCurrentLocation();
						mInitNearbyState = true;
					}
					
				}
				
				changeTitleLayout(index);
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// Dismisses the guide once a swipe moves more than 30% of a page (offset above
				// 0.3), and saves that it was seen so it isn't inflated next time.
				if(tipGroup != null && tipGroup.isShown() && positionOffset > 0.3) {
					UIUtil.animOnToggle(tipGroup);
					SettingManager.setRadioGuideStatus(true);
				}
				super.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}
		});
		
		// Builds mNearbyPopSetting, which onClick uses for the manipuility and send_nearby_speech
		// buttons.
		initializeNearbySettings();
		
		mCircleChangeReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				if("com.obdato.mblog.circleChanged".equals(intent.getAction())) {
					
					int type = intent.getIntExtra("type", -1);
					CircleItem circle = intent.getParcelableExtra("data");
					// Broadcasts that arrive before GetCircleListTask has built the adapter, or
					// that carry no "data" item, are dropped.
					if(circle != null && mCircleFilterAdapter != null) {
						
						LogUtil.debug("receiver: " + circle.toString());
						
						switch(type) {
						case REC_TYPE_ADD:
							mCircleFilterAdapter.addCircle(circle);
							break;
						
						case REC_TYPE_UPDATE:
							mCircleFilterAdapter.updateCircle(circle);
							break;
							
						case REC_TYPE_DELETE:
							mCircleFilterAdapter.removeACircle(circle);
							break;
						
						default:
							break;
						}
						
					}
				}
				
			}
		};
		
		// The guide is inflated only when the saved status says it hasn't been seen yet.
		if(!SettingManager.getRadioGuideStatus() && tipGroup == null) {
			mTipStub = (ViewStub) findViewById(R.id.tip_stub);
			tipGroup = (ViewGroup) mTipStub.inflate();
			
			tipGroup.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					tipGroup.setVisibility(View.VISIBLE);
					UIUtil.animOnToggle(tipGroup);
					SettingManager.setRadioGuideStatus(true);
				}
			});
		}
		
		
	}
	
	
	/**
	 * Starts each child under its key and uses its decor view as the page view; list positions 0,
	 * 1 and 2 become PAGE_NEARBY, PAGE_LISTENING and PAGE_LATEST.
	 */
	private void initializeViewLists() {
		Intent intent = new Intent(this, WeiYuNearbyActivity.class);
		Window scrollContent = mLocalActivityManager.startActivity(KEY_ACTIVITY_NEARBY, intent);
		mListViews.add(scrollContent.getDecorView());
		
		Intent intent1 = new Intent(this, RadioListActivity.class);
		Window scrollContent1 = mLocalActivityManager.startActivity(KEY_ACTIVITY_LISTEN, intent1);
		View radioListView = scrollContent1.getDecorView();
		mListViews.add(radioListView);
		
		Intent intent2 = new Intent(this, RadioLatestBlogActivity.class);
		Window scrollContent2 = mLocalActivityManager.startActivity(KEY_ACTIVITY_LATEST_BLOG, intent2);
		View gambitListView = scrollContent2.getDecorView();
		mListViews.add(gambitListView);
		
	}
	
	/**
	 * Shows one of three header layouts and sets the left, middle and right titles to the
	 * previous, current and next page names. Side arrows appear only where a neighbouring page
	 * exists, so the nearby page has no left arrow and the latest page has no right one.
	 */
	private void changeTitleLayout(int index) {
		
		switch (index) {
		case PAGE_NEARBY:
			
			mNearbyTitleLayout.setVisibility(View.VISIBLE);
			mRadioListTitleLayout.setVisibility(View.GONE);
			mLatestTitle.setVisibility(View.GONE);
			
			mLeftTitle.setCompoundDrawables(null, null, null, null);
			mLeftTitle.setText("");
			
			mMiddleTitle.setText(R.string.nearby_blogs);
			mRightTitle.setText(R.string.listen_friend);
			mRightTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.side_tag_right, 0);
			
			break;

		case PAGE_LISTENING:
			
			mNearbyTitleLayout.setVisibility(View.GONE);
			mRadioListTitleLayout.setVisibility(View.VISIBLE);
			mLatestTitle.setVisibility(View.GONE);
			
			mLeftTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.side_tag_left, 0, 0, 0);
			mLeftTitle.setText(R.string.nearby_blogs);
			
			mMiddleTitle.setText(R.string.listen_friend);
			mRightTitle.setText(R.string.latest_blogs);
			mRightTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.side_tag_right, 0);
			
			break;
			
		case PAGE_LATEST:
			
			mNearbyTitleLayout.setVisibility(View.GONE);
			mRadioListTitleLayout.setVisibility(View.GONE);
			mLatestTitle.setVisibility(View.VISIBLE);
			
			mLeftTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.side_tag_left, 0, 0, 0);
			mLeftTitle.setText(R.string.listen_friend);
			
			mMiddleTitle.setText(R.string.latest_blogs);
			mRightTitle.setText("");
			mRightTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			
			// This runs each time the latest page is selected, not only the first time.
			RadioLatestBlogActivity latestBlogActivity
					= (RadioLatestBlogActivity) mLocalActivityManager.getActivity(KEY_ACTIVITY_LATEST_BLOG);
			if(latestBlogActivity != null) {
				latestBlogActivity.initializeBlogs();
			}
			
			break;

		default:
			break;
		}
	}

	@Override
	public void onClick(View view) {
		
		Intent intent = null;
		
		switch (view.getId()) {
		case R.id.refresh:
			// getParent is the hosting activity, cast to MainActivity; it is null when this group
			// is not embedded.
			MainActivity mainActivity = (MainActivity) getParent();
			if(mainActivity != null) {
				mainActivity.showDailyDialog();
			}
			break;
			
		case R.id.manipuility:
			if(mNearbyPopSetting.isShowing()) {
				mNearbyPopSetting.dismiss();
			} else {
				mNearbyPopSetting.showAsDropDown(view);
			}
			break;

		case R.id.choose_circle:
			
			// The popup exists only after GetCircleListTask has found at least one circle.
			if(mCircleChoosePop == null) {
				break;
			} else if(mCircleChoosePop.isShowing()) {
				mCircleChoosePop.dismiss();
			} else {
				// Centres the popup under the label: with a 200 px label and a 160 px popup, xPos
				// = 100 - 80 = 20.
				int xPos = view.getWidth() / 2 - mCircleChoosePop.getWidth() / 2;  
				mCircleChoosePop.showAsDropDown(view, xPos, 0);
				// The arrow flips up here; the dismiss listener set in initializePopupWindow flips
				// it back down.
				mChooseCircle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.triangle_up, 0);
			}
			
			break;
			
		case R.id.search:
			intent = new Intent(this, WeiYuSearchActivity.class);
			startActivity(intent);
			break;

		case R.id.send_nearby_speech:
			// The same as the nearby popup's item 1, speak here.
			((ListView) mNearbyPopSetting.getContentView()).performItemClick(null, 1, 0);
			break;

		default:
			break;
		}
		
	}
	
	
	/**
	 * Builds the filter popup around the given circles; the adapter inserts its all-circles entry
	 * into this same list, so the caller passes a copy.
	 */
	private void initializePopupWindow(List<CircleItem> circles) {
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		View contentView = layoutInflater.inflate(R.layout.circle_category_popup, null);
		
		ListView popList = (ListView) contentView;
		mCircleFilterAdapter = new CircleFilterAdapter(this, circles);
		
		popList.setAdapter(mCircleFilterAdapter);
		
		mCircleChoosePop = new PopupWindow(contentView,
				getResources().getDimensionPixelSize(R.dimen.circle_popup_width),  
	             ViewGroup.LayoutParams.WRAP_CONTENT, true);
	 
        // 设置PopupWindow的背景  
		ColorDrawable dw = new ColorDrawable(android.graphics.Color.TRANSPARENT);
		mCircleChoosePop.setBackgroundDrawable(dw);
 
        // 设置PopupWindow的内容视图  
		mCircleChoosePop.setContentView(contentView);
        mCircleChoosePop.update();
        mCircleChoosePop.setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			@Override
			public void onDismiss() {
				mChooseCircle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.triangle_down, 0);
			}
		});
        
        popList.setOnItemClickListener(mCircleItemClickListener);
	}
	
	/**
	 * Position 0 is the all-circles entry and calls loadData(1, null). Any other position calls
	 * loadData(2, id), where id is read back through getItemId and turned into a string.
	 */
	private AdapterView.OnItemClickListener mCircleItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
			
			mCircleChoosePop.dismiss();
			
			mChooseCircle.setText(parent.getItemAtPosition(index).toString());
			
			RadioListActivity blogListActivity
					= (RadioListActivity) mLocalActivityManager.getActivity(KEY_ACTIVITY_LISTEN);
			
			if(blogListActivity != null) {
				if(index == 0) {
					blogListActivity.loadData(1, null);
				} else {
					String circleId = Util.getString(parent.getItemIdAtPosition(index));
					blogListActivity.loadData(2, circleId);
				}
				
			}
			
		}
		
	};
	
	/**
	 * Backs the filter popup. The constructor puts the all-circles entry at position 0 with id
	 * "0", and real circles follow it.
	 */
	private class CircleFilterAdapter extends BaseAdapter {
		List<CircleItem> mCircles;
		Context mContext;
		
		public CircleFilterAdapter(Context context, List<CircleItem> circles) {
			super();
			
			CircleItem allItem = new CircleItem();
			
			mCircles = circles;
			mContext = context;
			
			allItem.setName(mContext.getString(R.string.all_circle));
			allItem.setType("2");
			allItem.setId("0");
			
			// This changes the caller's list; onPostExecute passes a copy, so the circles it later
			// writes to the database leave this entry out.
			mCircles.add(0, allItem);
		}

		public void addCircle(CircleItem circle) {
			if(mCircles != null) {
				// Index 1 puts a new circle first among the real circles, just after the
				// all-circles entry.
				mCircles.add(1, circle);
				notifyDataSetChanged();
			}
		}
		
		/**
		 * 更新一个圈子项目的名称
		 * @param circle
		 */
		public void updateCircle(CircleItem circle) {
			if(mCircles != null) {
				
				String newId = circle.getId();
				// Only the first item with the same id is renamed; with no match nothing changes,
				// but the list is still refreshed.
				for (CircleItem c : mCircles) {
					if(c.getId().equals(newId)) {
						c.setName(circle.getName());
						break;
					}
				}
				
				notifyDataSetChanged();
			}
		}
		
		public void removeACircle(CircleItem circle) {
			if(mCircles != null) {
				// contains and remove rely on CircleItem's equals; when that finds nothing, the
				// first item with the same id is removed instead.
				if(mCircles.contains(circle)) {
					mCircles.remove(circle);
				} else {
					String id = circle.getId();
					for (CircleItem c : mCircles) {
						if(c.getId().equals(id)) {
							mCircles.remove(c);
							// Breaking right after the removal matters, because going on with the
							// for-each loop over a list that was just changed would throw
							// ConcurrentModificationException.
							break;
						}
					}
				}
				notifyDataSetChanged();
			}
		}
		
		@Override
		public int getCount() {
			
			return mCircles.size();
		}

		@Override
		public Object getItem(int index) {
			return mCircles.get(index).getName();
		}

		@Override
		public long getItemId(int index) {
			// Ids are held as strings; -1 is the fallback value passed to Util.getLong.
			long result = Util.getLong(mCircles.get(index).getId(), -1L);
			return result;
		}
		
		@Override
		public View getView(int index, View reusableView, ViewGroup parent) {
			TextView tv = null;
			
			if(reusableView == null) {
				tv = (TextView) LayoutInflater.from(mContext)
								.inflate(R.layout.list_one_line_text, null);
			} else {
				tv = (TextView) reusableView;
			}
			
			tv.setText(mCircles.get(index).getName());
			
			return tv;
		}
	}
	
	/**
	 * Fetches the user's circles off the UI thread, then builds the filter popup and replaces the
	 * local circle table on the UI thread.
	 */
	private class GetCircleListTask extends AsyncTask<Void, Void, Circle> {

		@Override
		protected Circle doInBackground(Void... params) {
			Circle circles = null;
			
			long mimier = UserInfoManager.getMimier();
			// Any of the three caught exceptions leaves circles null, which onPostExecute handles
			// like an empty result by making the chooser unclickable.
			try {
				circles = ObdatoFactory.createCircleCenter().getUserCircles(mimier, mimier, 1, 20);
				
			} catch (ParseException e1) {
				e1.printStackTrace();
				
			} catch (IOException e2) {
				e2.printStackTrace();
				
			} catch (HttpResponseException e3) {
				e3.printStackTrace();
				
			}
			
			return circles;
		}

		@Override
		protected void onPostExecute(Circle result) {
			
			if (result != null) {

				List<CircleItem> circles = result.getCircles();
				if(circles != null && !circles.isEmpty()) {
					// The copy keeps the adapter's all-circles entry out of the list used for the
					// database writes below.
					initializePopupWindow(new ArrayList<CircleItem>(circles));
					mChooseCircle.setText(R.string.choose_circle);
					mChooseCircle.setCompoundDrawablesWithIntrinsicBounds(0, 0,
							R.drawable.triangle_down, 0);
					mChooseCircle.setClickable(true);
					
					ContentValues values = new ContentValues();
					ContentResolver resolver = getContentResolver();
					
					// Deletes every stored circle first, so the table then holds just this fetched
					// list.
					resolver.delete(DBCircleColumns.CIRCLE_URI, null, null);
					for(CircleItem circle : circles) {
						// One ContentValues object is reused, so it is cleared for each circle.
						values.clear();
						String creator = circle.getCreater();
						// A missing creator is stored as an empty string.
						if(creator == null) {
							creator = "";
						}
						
						values.put("_id", circle.getId());
						values.put("name", circle.getName());
						values.put("type", circle.getType());
						values.put("creator", creator);
						
						
						resolver.insert(DBCircleColumns.CIRCLE_URI, values);
					}
				} else {
					mChooseCircle.setClickable(false);
				}
			} else {
				mChooseCircle.setClickable(false);
			}
			
			super.onPostExecute(result);
		}
		
	}
	
	/**
	 * Builds the nearby actions popup from the R.array.nearby items. Each choice goes to the
	 * nearby child, and nothing happens if that child can't be found.
	 */
	private void initializeNearbySettings() {
		PopupWindowBuilder builder = new PopupWindowBuilder(this);
		mNearbyPopSetting = builder.setItems(R.array.nearby, new PopupWindowBuilder.PopOnItemClickListener() {
					
					@Override
					public void onPopItemClick(PopupWindow popWindow, View view, int index) {
						popWindow.dismiss();
						
						WeiYuNearbyActivity activity
							= (WeiYuNearbyActivity) mLocalActivityManager.getActivity(KEY_ACTIVITY_NEARBY);
						
						if(activity != null) {
							switch (index) {
							case 0:
								activity.getCurrentLocation();
								break;
							case 1:
								// The speech screen opens only when the nearby child has site
								// info, which is passed as "siteItem" with request code 106.
								SiteItem site = activity.getSiteInfo();
								if(site != null) {
									Bundle data = new Bundle();
									data.putParcelable("siteItem", site);
									RadioSpeechActivity.open(RadioMainActivity.this, 
										106, data);
								}
								
								break;
								
							case 2:
								activity.viewNeabyBlogs(RadioMainActivity.this);
								
								break;

							default:
								break;
							}
						}
					}
				}).create();
	}
	
	@Override
	protected void onDestroy() {
		ImageManager.getInstance().clearDrawableCache();
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(mCircleChangeReceiver);
		super.onDestroy();
	}
	
	@Override
	protected void onStop() {
		// Stops voice playback in the listening and latest lists whenever this screen stops; the
		// nearby child is not asked.
		dispatchStopVoice();
		super.onStop();
	}
	
	private void dispatchStopVoice() {
		RadioListActivity radioList = (RadioListActivity) mLocalActivityManager.getActivity(KEY_ACTIVITY_LISTEN);
		RadioLatestBlogActivity radioLatest
			= (RadioLatestBlogActivity) mLocalActivityManager.getActivity(KEY_ACTIVITY_LATEST_BLOG);
		
		if(radioList != null) {
			radioList.stopVoice();
		}
		
		if(radioLatest != null) {
			radioLatest.stopVoice();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results are handed to the child list named by the returned GLOBAL_REQUEST_ID. All other
		// results are dropped here.
		if(data != null) {
			String acId = data.getStringExtra(GLOBAL_REQUEST_ID);
			if(KEY_ACTIVITY_LISTEN.equals(acId)) {
				RadioListActivity blogListActivity
						= (RadioListActivity) mLocalActivityManager.getActivity(KEY_ACTIVITY_LISTEN);
				if(blogListActivity != null) {
					blogListActivity.onActivityResult(requestCode, resultCode, data);
				}
			} else if(KEY_ACTIVITY_LATEST_BLOG.equals(acId)) {
				((RadioLatestBlogActivity) mLocalActivityManager.getActivity(KEY_ACTIVITY_LATEST_BLOG))
						.onActivityResult(requestCode, resultCode, data);
			}
		}
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// When embedded, the key is handed to the hosting activity, which decides what back does;
		// otherwise the default handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK && getParent() != null) {
			return getParent().onKeyDown(keyCode, event);
		}
		return super.onKeyDown(keyCode, event);
	}
	
}
