/*
 * Shows another user's profile: sex, country, id, age, region, school, name, portrait, level and
 * interests. A UserDetail passed in the launching intent is shown at once. Without one, an
 * AsyncTask fetches the detail by id and name in the background, and onPostExecute fills the views
 * on the UI thread. initComponnent must run before initData, because initData writes into the view
 * fields it sets up. A user whose getMimier() is zero or less counts as nonexistent, and only a
 * toast is shown.
 */
package com.obdato.mblog.info;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obdato.mblog.R;
import com.obdato.mblog.exception.HttpResponseException;
import com.obdato.mblog.factory.ObdatoFactory;
import com.obdato.mblog.info.entity.UserDetail;
import com.obdato.mblog.utils.SpaceUtils;
import com.obdato.mblog.utils.UIUtil;
import com.obdato.mblog.utils.Util;
import com.obdato.mblog.widget.WebImageView;

import java.io.IOException;

/**
 * 用户非个人信息区域
 *
 */
public class FriendDetailedInfoActivity extends Activity implements View.OnClickListener {
	
	/**
	 * EXTRA_DETAIL takes precedence. Only when it is absent are EXTRA_OBDATO and EXTRA_NAME used
	 * to fetch the user in the background.
	 */
	public static final String EXTRA_OBDATO = "obdato";
	public static final String EXTRA_NAME = "name";
	public static final String EXTRA_DETAIL = "user_detail";
	
	private TextView mTxtSex;
	private TextView mTxtAge;
	private TextView mTxtAddress;
	private TextView mTxtSchool;
	private TextView mTxtInterest;
	private TextView mTxtUserName;
	private TextView mTxtUserId;
	private TextView mTxtCountry;
	private ImageView mImgUserLevel; 
	private WebImageView mUserHead;
	private Button mBtnBack;
	private UserDetail mUserDetail;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friend_info);
		
		// getParcelableExtra returns null when the extra is absent, and that null picks the fetch
		// branch below.
		mUserDetail = getIntent().getParcelableExtra(EXTRA_DETAIL);
		
		// Done before either branch, so the view fields exist when initData runs, whether it runs
		// now or later from onPostExecute.
		initComponnent();
		
		if(mUserDetail == null){
			getData();
		} else {
			initData(mUserDetail);
		}
	}
	
	private void initComponnent(){
		
		mTxtSex = (TextView) findViewById(R.id.sex);
		mTxtAge = (TextView) findViewById(R.id.age);
		mTxtAddress = (TextView) findViewById(R.id.address);
		mTxtSchool = (TextView) findViewById(R.id.school);
		mTxtInterest = (TextView) findViewById(R.id.interest);
		mTxtUserName = (TextView) findViewById(R.id.name);
		mTxtUserId = (TextView) findViewById(R.id.mimier);
		mTxtCountry = (TextView) findViewById(R.id.country);
		mBtnBack = (Button)findViewById(R.id.btn_back);
		mBtnBack.setOnClickListener(this);
		mImgUserLevel = (ImageView) findViewById(R.id.userLevel);
		mUserHead = (WebImageView) findViewById(R.id.user_head);
	}
	
	private void initData(final UserDetail user){
		
		// A non-positive id means no such user; the views keep their layout defaults and a short
		// toast is shown (duration 0 is Toast.LENGTH_SHORT).
		if(user.getMimier() <= 0) {
			
			Toast.makeText(getApplicationContext(), R.string.user_didnot_exists, 0).show();
		} else {
			
			// 用户性别
			if(user.getSex() == 0){
				mTxtSex.setText(R.string.btn_girl_txt);
			} else {
				mTxtSex.setText(R.string.btn_man_txt);
			}
			
			// 用户国籍要是不存在则显示未知
			if(!TextUtils.isEmpty(user.getCountry())){
				mTxtCountry.setText(user.getCountry());
			} else {
				mTxtCountry.setText(R.string.unknow);
			}
			
			mTxtUserId.setText(getString(R.string.mimier,Util.getString(user.getMimier())));// 用户米米号
			mTxtAge.setText(String.valueOf(user.getAge()));// 用户年龄
			
			// Region is written only when both parts are present, e.g. "P,C"; if either is empty
			// the layout's text stays.
			if(!TextUtils.isEmpty(user.getProvince()) && !TextUtils.isEmpty(user.getCity())){
				mTxtAddress.setText(user.getProvince() + "," +user.getCity());  // 用户所在地区
			}
			
			mTxtSchool.setText(user.getSchool());// 用户学校
			mTxtUserName.setText(user.getName());// 用户名称
			
			// Without a head path the layout's own image stays; with one, default_head_big is the
			// fallback while loading.
			if (!TextUtils.isEmpty(user.getHead())) {
				mUserHead.setImageUrl(SpaceUtils.getOriginalUrl(user.getHead()), SpaceUtils.getCachePortraitFile(user.getHead()), R.drawable.default_head_big);
			}
			
			// Level is derived from experience points, then drawn as a layered drawable.
			mImgUserLevel.setImageDrawable(UIUtil.createLayerDrawable(Util.computeLevel(user.getExp())));//用户等级
			
			if(!TextUtils.isEmpty(user.getFond())){
				mTxtInterest.setText(user.getFond()); // 兴趣列表
			}
		}
	}
	
	/**
	 * 根据传入的用户ID和名称查询用户详情
	 */
	private void getData(){
		
		Intent intent = getIntent();
		// A missing id extra becomes 0, and a missing name becomes null; both go to the request
		// unchanged.
		final long id = intent.getLongExtra(EXTRA_OBDATO, 0);
		final String name = intent.getStringExtra(EXTRA_NAME);
		AsyncTask<Void, Void, UserDetail> detailUserTask = new AsyncTask<Void, Void, UserDetail>() {

			@Override
			protected void onPostExecute(UserDetail result) {
				// A null result reaches here when the request throws, because mUserDetail was
				// already null when getData was called.
				if(result != null) {
					initData(result);
				} else {
					Toast.makeText(getApplicationContext(), R.string.access_user_info_faiure, 0).show();
				}
				super.onPostExecute(result);
			}

			@Override
			protected UserDetail doInBackground(Void... params) {
				try {
					// Runs off the UI thread and also stores the result in mUserDetail; the same
					// id is passed as both of the first two arguments.
					mUserDetail = ObdatoFactory.createUserInfoCenter().getUserDetail(id, id, name);
				} catch (HttpResponseException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				return mUserDetail;
			}
		};
		
		detailUserTask.execute();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The back button only closes this screen.
		case R.id.btn_back:
			finish();
			break;

		default:
			break;
		}
	}
}
