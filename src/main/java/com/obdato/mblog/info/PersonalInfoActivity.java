/*
 * Shows the logged-in user's profile screen (name with a sex icon, head portrait, level, phone
 * binding state and three counters) and routes taps on its rows to other screens. The counters are
 * first filled from UserInfoManager's cached values. A background fetch of the user detail then
 * refreshes the views and writes the fresh values back into UserInfoManager. Changing the portrait
 * is a chain of activity results: album pick or camera capture, then a crop request, then an
 * upload on a background task that reports through mHandler and the progress dialog. Logout clears
 * caches, settings and user info, stops two services, disconnects the messaging connection and
 * returns to the login screen.
 */
package com.obdato.mblog.info;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.feedback.UMFeedbackService;
import com.obdato.mblog.LoginActivity;
import com.obdato.mblog.R;
import com.obdato.mblog.SettingManager;
import com.obdato.mblog.UserInfoManager;
import com.obdato.mblog.circle.chat.BlackListActivity;
import com.obdato.mblog.db.util.RadioCacheHelper;
import com.obdato.mblog.entity.Task;
import com.obdato.mblog.exception.HttpResponseException;
import com.obdato.mblog.factory.ObdatoFactory;
import com.obdato.mblog.info.entity.EditUserInfoResult;
import com.obdato.mblog.info.entity.UserDetail;
import com.obdato.mblog.more.AboutActivity;
import com.obdato.mblog.more.FriendsActivity;
import com.obdato.mblog.more.SystemActivity;
import com.obdato.mblog.radio.ManageSubscibeActivity;
import com.obdato.mblog.radio.RadioUserMainActivity;
import com.obdato.mblog.radio.WeiYuBlogListActivity;
import com.obdato.mblog.service.PullClientService;
import com.obdato.mblog.service.SynchronizeContactService;
import com.obdato.mblog.update.AutoUpdate;
import com.obdato.mblog.utils.Constants;
import com.obdato.mblog.utils.FileUtils;
import com.obdato.mblog.utils.LogUtil;
import com.obdato.mblog.utils.MD5Util;
import com.obdato.mblog.utils.SpaceUtils;
import com.obdato.mblog.utils.UIUtil;
import com.obdato.mblog.utils.Util;
import com.obdato.mblog.widget.WebImageView;
import com.mobclick.android.MobclickAgent;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for every clickable view wired in initComponnent, and onClick
 * dispatches on the view id.
 */
public class PersonalInfoActivity extends Activity implements View.OnClickListener {
	private static final String MIME_TYPE_IMAGE = "image/*";

	/**
	 * The three request codes (2000 album, 2001 capture, 2002 crop) tell the results apart in
	 * onActivityResult.
	 */
	private static final int REQUEST_CODE_ALBUM = 2000;

	private static final int REQUEST_CODE_CAPTURE = 2001;

	private static final int REQUEST_CODE_PROCESS_PHOTO = 2002;

	/**
	 * Dialog id passed to showDialog and matched in onCreateDialog.
	 */
	private static final int LOGOUT = 28000;

	/**
	 * Item ids of the portrait context menu, handled in onContextItemSelected.
	 */
	private static final int MENU_ALBUM = 2003;

	private static final int MENU_CAPTURE = 2004;

	/**
	 * Message codes for mHandler. For SHOW_PROGRESS_DIALOG, arg1 equal to 1 shows the dialog and
	 * any other value dismisses it. For SHOW_TOAST_MSG, arg1 holds a string resource id.
	 */
	public static final int SHOW_PROGRESS_DIALOG = 2005;

	public static final int SHOW_TOAST_MSG = 2006;

	public final int SHOW_INTEREST = 1024;

	public final int SHOW_COUNTRY = 2048;

	// 为1时onResume不刷新头像
	public int PAGE_TAG = 0;

	/**
	 * Request code for the edit-info screen, whose result carries the new name in the "name"
	 * extra.
	 */
	public final int SHOW_EDIT_INFO = 4096;

	private ProgressDialog progressDialog;

	private TextView nameTxt;

	private TextView editInfo;

	private TextView editLogo;

	private TextView manageTopic;

	private TextView manageSite;

	private TextView myBolg;

	private TextView myAchievement;

	private ImageView userLevel;

	private TextView fansNum;

	private TextView listenNum;

	private TextView weiboNum;

	private TextView bindTxt;

	private TextView telephoneTxt;

	private TextView blackListTxt;

	private TextView recommendAppTxt;

	private RelativeLayout phoneLayout;

	private WebImageView headportraitImg;

	/**
	 * File the camera is asked to write the full image into. It is read back in onActivityResult
	 * when the camera returns no bitmap in its "data" extra.
	 */
	private Uri capturePhotoUri;

	/**
	 * Built when editLogo is long-pressed; the ids of its two items go to onContextItemSelected.
	 */
	private android.view.View.OnCreateContextMenuListener contextMenuListener = new View.OnCreateContextMenuListener() {

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			menu.setHeaderIcon(R.drawable.prompt);
			menu.setHeaderTitle(" ");
			menu.add(0, MENU_ALBUM, 0, R.string.album);
			menu.add(0, MENU_CAPTURE, 0, R.string.capture);
		}

	};

	/**
	 * Created with the activity on the main thread, so the background upload can post messages
	 * here to change the UI.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_PROGRESS_DIALOG:
				int show = msg.arg1;
				if (show == 1) {
					progressDialog.show();
				} else {
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				}
				break;
			case SHOW_TOAST_MSG:
				// getString needs arg1 to be a valid string resource id; every sender here passes
				// one.
				Toast.makeText(PersonalInfoActivity.this, getString(msg.arg1), Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info_main);
		initComponnent();
		// getUserInfo returns at once and its result arrives later. So the lines below fill the
		// name from cached values now, and updateInfo overwrites the counters when the fetch
		// finishes.
		getUserInfo();

		nameTxt.setText(UserInfoManager.getName() + "(" + UserInfoManager.getMimier() + ")");
		String sex = UserInfoManager.getSex();
		// Sex "0" shows the female icon and "1" the male icon; any other value leaves no icon.
		// getSex must not return null here, since equals is called on it.
		if (sex.equals("0")) {
			nameTxt.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sex_female, 0, 0, 0);
		} else if (sex.equals("1")) {
			nameTxt.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sex_male, 0, 0, 0);
		}
		MobclickAgent.onError(this);
	}

	/**
	 * Finds the views, registers this activity as their click listener, builds the upload progress
	 * dialog and fills the counters from cache. It must run before onResume, which uses bindTxt,
	 * telephoneTxt and the counters.
	 */
	private void initComponnent() {
		nameTxt = (TextView) findViewById(R.id.user_name);
		((TextView) findViewById(R.id.contact)).setText(R.string.contact);

		Button moreSystemBtn = (Button) findViewById(R.id.more_system);
		moreSystemBtn.setOnClickListener(this);
		Button moreFeedbackBtn = (Button) findViewById(R.id.more_feedback);
		moreFeedbackBtn.setOnClickListener(this);
		Button moreFriendsBtn = (Button) findViewById(R.id.more_friends);
		moreFriendsBtn.setOnClickListener(this);
		Button moreUpdateBtn = (Button) findViewById(R.id.more_update);
		moreUpdateBtn.setOnClickListener(this);
		Button moreWeBtn = (Button) findViewById(R.id.more_we);
		moreWeBtn.setOnClickListener(this);
		Button logoutBtn = (Button) findViewById(R.id.logout);
		logoutBtn.setOnClickListener(this);
		Button blackListBtn = (Button) findViewById(R.id.black_list);
		blackListBtn.setOnClickListener(this);
		Button homePageBtn = (Button) findViewById(R.id.btn_home_page);
		homePageBtn.setOnClickListener(this);
		myAchievement = (TextView) findViewById(R.id.txt_my_achievement);
		myAchievement.setOnClickListener(this);
		userLevel = (ImageView) findViewById(R.id.user_level);

		editInfo = (TextView) findViewById(R.id.edit_info);
		editInfo.setOnClickListener(this);

		editLogo = (TextView) findViewById(R.id.edit_logo);
		editLogo.setOnClickListener(this);
		// With this listener registered, performLongClick on editLogo opens the album/camera menu;
		// the user_head and edit_logo clicks both rely on it.
		editLogo.setOnCreateContextMenuListener(contextMenuListener);
		manageTopic = ((TextView) findViewById(R.id.manage_topic));
		manageTopic.setOnClickListener(this);
		manageSite = ((TextView) findViewById(R.id.manage_site));
		manageSite.setOnClickListener(this);
		myBolg = ((TextView) findViewById(R.id.my_blog));
		myBolg.setOnClickListener(this);

		headportraitImg = (WebImageView) findViewById(R.id.user_head);
		headportraitImg.setOnClickListener(this);
		// Not cancelable, so the user cannot dismiss it during the upload; the background task
		// dismisses it through dismissProgressDiaglog.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.submit_data));
		progressDialog.setCancelable(false);

		blackListTxt = (TextView) findViewById(R.id.black_list);
		blackListTxt.setOnClickListener(this);
		recommendAppTxt = (TextView) findViewById(R.id.recommend_app);
		recommendAppTxt.setOnClickListener(this);
		fansNum = (TextView) findViewById(R.id.follower_num);
		findViewById(R.id.follower_count).setOnClickListener(this);
		listenNum = (TextView) findViewById(R.id.listner_num);
		findViewById(R.id.listen_count).setOnClickListener(this);
		weiboNum = (TextView) findViewById(R.id.blog_num);
		findViewById(R.id.blog_count).setOnClickListener(this);

		// The same pairing appears in updateInfo, where trackNumber goes both into fansNum and
		// into setListenCount, so cached and fresh values land in the same views.
		fansNum.setText(UserInfoManager.getListenCount() + "");
		listenNum.setText(UserInfoManager.getListenerCount() + "");
		weiboNum.setText(UserInfoManager.getContactCount() + "");
		bindTxt = (TextView) findViewById(R.id.bindTxt);
		bindTxt.setOnClickListener(this);
		telephoneTxt = (TextView) findViewById(R.id.telephoneTxt);
		phoneLayout = (RelativeLayout) findViewById(R.id.bund_phone);
		phoneLayout.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// PAGE_TAG acts as a one-shot flag. A value of 1 skips the portrait reload once and resets
		// to 0, so the following resume reloads again. It keeps a locally shown picture from being
		// replaced by the remote one.
		if (PAGE_TAG == 1) {
			PAGE_TAG = 0;
		} else {
			resetHeadProtrait();
		}
		// Activating status 1 means a bound phone: bindTxt shows the bound state, is disabled, and
		// the stored number is shown. Any other value shows the unbound state, enabled, with an
		// empty number, and the bindTxt click check relies on that empty text.
		if (UserInfoManager.getActivatingStatus() == 1) {
			bindTxt.setText(R.string.bind);
			bindTxt.setTextColor(getResources().getColor(R.color.gray));
			bindTxt.setCompoundDrawablesWithIntrinsicBounds(R.drawable.telephone_bind, 0, 0, 0);
			telephoneTxt.setText(UserInfoManager.getTelephone());
			bindTxt.setEnabled(false);
		} else {
			bindTxt.setText(R.string.unbind);
			bindTxt.setTextColor(getResources().getColor(R.color.telephone_unbind_color));
			bindTxt.setCompoundDrawablesWithIntrinsicBounds(R.drawable.telephone_unbind, 0, 0, 0);
			bindTxt.setEnabled(true);
			telephoneTxt.setText("");
		}
		// Read from cache again on every resume, so values written by updateInfo or by other
		// screens show up when the user returns.
		fansNum.setText(UserInfoManager.getListenCount() + "");
		listenNum.setText(UserInfoManager.getListenerCount() + "");
		weiboNum.setText(UserInfoManager.getContactCount() + "");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.user_head:
			// Tapping the portrait opens the same context menu as the edit-logo text.
			editLogo.performLongClick();
			break;
		// The three counters all open FriendListActivity for the current user. Only friend_type
		// (3003 here, 3001 and 3002 below) and the optional title differ.
		case R.id.blog_count: {
			Intent intent = new Intent(this, FriendListActivity.class);
			intent.putExtra("friend_type", 3003);
			intent.putExtra("show_search", true);
			intent.putExtra("title", getString(R.string.contact, UserInfoManager.getName()));
			intent.putExtra("obdato", UserInfoManager.getMimier());
			startActivity(intent);
		}
			break;
		case R.id.logout:
			showDialog(LOGOUT);
			break;
		case R.id.btn_home_page:
			// When embedded in a parent activity, this opens the user's main page; standalone, it
			// simply finishes back to the caller.
			if (getParent() != null) {
				Intent intent = new Intent(this, RadioUserMainActivity.class);
				intent.putExtra("user_info_obdato", UserInfoManager.getMimier());
				startActivity(intent);
			} else {
				finish();
			}
			break;
		case R.id.edit_logo:
			// The long click opens the context menu, and PAGE_TAG = 1 keeps the next onResume from
			// reloading the portrait.
			v.performLongClick();
			PAGE_TAG = 1;
			break;

		case R.id.edit_info:
			Intent intent = new Intent(this, EditPersionInfoActivity.class);
			startActivityForResult(intent, SHOW_EDIT_INFO);
			break;
		case R.id.bund_phone:
			if (UserInfoManager.getActivatingStatus() != 1) {
				Intent bindIntent = new Intent(this, ActiveTelephoneActivity.class);
				startActivity(bindIntent);
			}
			break;
		case R.id.bindTxt:
			// Opens the binding screen only when unbound and no number is shown; onResume keeps
			// these two conditions in step.
			if (UserInfoManager.getActivatingStatus() != 1 && TextUtils.isEmpty(telephoneTxt.getText())) {
				Intent bindPhoneIntent = new Intent(this, ActiveTelephoneActivity.class);
				startActivity(bindPhoneIntent);
			}
			break;
		case R.id.my_blog:
			Intent showBlogIntent = new Intent(this, WeiYuBlogListActivity.class);
			showBlogIntent.putExtra("type", 264);
			showBlogIntent.putExtra("title", UserInfoManager.getName());
			showBlogIntent.putExtra("targetMimier", UserInfoManager.getMimier());
			startActivity(showBlogIntent);
			break;
		case R.id.manage_topic:
			Intent topicIntent = new Intent(this, ManageSubscibeActivity.class);
			topicIntent.putExtra("tag", 0);
			startActivity(topicIntent);
			break;
		case R.id.manage_site:
			Intent siteIntent = new Intent(this, ManageSubscibeActivity.class);
			siteIntent.putExtra("tag", 1);
			startActivity(siteIntent);
			break;

		case R.id.black_list:
			Intent blackListIntent = new Intent(this, BlackListActivity.class);
			startActivity(blackListIntent);
			break;
		case R.id.txt_my_achievement:
			Intent achievementIntent = new Intent(this, AchievementActivity.class);
			startActivity(achievementIntent);
			break;
		case R.id.recommend_app:
			Intent recommentIntent = new Intent(this, RecommendApplicationActivity.class);
			startActivity(recommentIntent);
			break;
		case R.id.more_friends:
			Intent friendIntent = new Intent(this, FriendsActivity.class);
			startActivity(friendIntent);
			break;
		case R.id.more_system:
			Intent systemIntent = new Intent(this, SystemActivity.class);
			startActivity(systemIntent);
			break;
		case R.id.more_feedback:
			UMFeedbackService.openUmengFeedbackSDK(this);
			break;
		case R.id.more_update: {
			AutoUpdate update = new AutoUpdate(this);
			update.checkUpdate(true);
		}
			break;
		case R.id.more_we:
			Intent aboutIntent = new Intent(this, AboutActivity.class);
			startActivity(aboutIntent);
			break;
		case R.id.follower_count: {
			Intent fansIntent = new Intent(this, FriendListActivity.class);
			fansIntent.putExtra("friend_type", 3001);
			fansIntent.putExtra("show_search", true);
			fansIntent.putExtra("obdato", UserInfoManager.getMimier());
			startActivity(fansIntent);
		}
			break;
		case R.id.listen_count: {
			Intent listenIntent = new Intent(this, FriendListActivity.class);
			listenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			listenIntent.putExtra("friend_type", 3002);
			listenIntent.putExtra("show_search", true);
			listenIntent.putExtra("obdato", UserInfoManager.getMimier());
			startActivity(listenIntent);
		}
			break;
		default:
			break;
		}
	}

	/**
	 * Only LOGOUT is built here; other ids fall back to the default implementation.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case LOGOUT:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.prompt);
			builder.setMessage(R.string.logout_prompt);
			builder.setCancelable(false);
			builder.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}

			});
			builder.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Cache, settings and user info are cleared first. The service stops are
					// wrapped in a try block so that a failure there still lets the disconnect and
					// the navigation run.
					RadioCacheHelper.clearBlogCache(PersonalInfoActivity.this);
					// 清除setting配置信息
					SettingManager.clear();
					// 清除用户信息
					UserInfoManager.clear();
					try {
						Intent postionIntent = new Intent(PersonalInfoActivity.this, PullClientService.class);
						stopService(postionIntent);

						Intent contactIntent = new Intent(PersonalInfoActivity.this, SynchronizeContactService.class);
						stopService(contactIntent);
					} catch (Exception e) {
						e.printStackTrace();
					}
					ObdatoFactory.createXmppCenter().disconnect();

					Intent intent = new Intent(PersonalInfoActivity.this, LoginActivity.class);
					// CLEAR_TOP removes activities above an existing LoginActivity in the task.
					// Then the parent, if any, or this activity finishes so back does not return
					// to the profile.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					if (getParent() != null) {
						getParent().finish();
					} else {
						finish();
					}
				}

			});
			dialog = builder.create();
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Inside a parent, key presses return false here and are left to the parent to handle.
		if (getParent() != null) {
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_ALBUM:
			// Both choices need external storage, because the picked or captured image is later
			// written under Constants.TMP_DIR. Returning true consumes the item without starting
			// anything.
			if (!FileUtils.isSDCardAvailible()) {
				Toast.makeText(this, R.string.install_sdcard, Toast.LENGTH_SHORT).show();
				return true;
			}
			Intent getAlbum = new Intent(Intent.ACTION_GET_CONTENT);
			getAlbum.addCategory(Intent.CATEGORY_OPENABLE);
			getAlbum.setType(MIME_TYPE_IMAGE);
			startActivityForResult(getAlbum, REQUEST_CODE_ALBUM);
			break;
		case MENU_CAPTURE:
			if (!FileUtils.isSDCardAvailible()) {
				Toast.makeText(this, R.string.install_sdcard, Toast.LENGTH_SHORT).show();
				return true;
			}
			Intent getImageByCamera = new Intent("android.media.action.IMAGE_CAPTURE");
			// A millisecond timestamp names the file, so each capture gets a fresh png under
			// TMP_DIR.
			File outFile = new File(Constants.TMP_DIR + System.currentTimeMillis() + ".png");
			capturePhotoUri = Uri.fromFile(outFile);

			getImageByCamera.putExtra(MediaStore.EXTRA_OUTPUT, capturePhotoUri);
			getImageByCamera.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 86);
			startActivityForResult(getImageByCamera, REQUEST_CODE_CAPTURE);
			break;
		default:
			break;
		}
		return false;
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are ignored, so a cancelled crop leaves the shown portrait
		// unchanged.
		if (resultCode == RESULT_OK) {
			Uri uri = null;
			switch (requestCode) {
			case REQUEST_CODE_ALBUM: {
				Uri uriByAlbum = data.getData();
				if (uriByAlbum == null) {
					return;
				}
				if (!FileUtils.isImage(this, uriByAlbum)) {
					Toast.makeText(this, R.string.image_type_choose_error, Toast.LENGTH_SHORT).show();
					break;
				}

				// A URI whose scheme is not "content" (for example a file path) is inserted into
				// the media store by storeImageFile, so the crop activity gets a content URI.
				// Content URIs pass through unchanged.
				if (!"content".equals(uriByAlbum.getScheme())) {
					uri = storeImageFile(uriByAlbum);
				} else {
					uri = uriByAlbum;
				}
				requestProcessPhoto(uri);
			}
				break;
			case REQUEST_CODE_CAPTURE:
				Bitmap bitmap = null;
				// If the camera returned a bitmap in the "data" extra, it is saved to a new png
				// and recycled. Otherwise the full image is expected at capturePhotoUri, set
				// before the capture started.
				if (data != null && data.getExtras() != null && data.getExtras().get("data") != null) {
					bitmap = (Bitmap) data.getExtras().get("data");
					uri = FileUtils.storeBitmapToFile(this, bitmap, Constants.TMP_DIR + System.currentTimeMillis()
							+ ".png");
					bitmap.recycle();
				} else {
					uri = capturePhotoUri;
				}
				requestProcessPhoto(uri);
				break;
			case REQUEST_CODE_PROCESS_PHOTO:
				// The crop was asked for return-data, so the cropped bitmap arrives in the "data"
				// extra. It is saved without a file extension, shown at once and uploaded.
				// PAGE_TAG = 1 keeps onResume from replacing this preview with the old remote
				// portrait.
				bitmap = (Bitmap) data.getParcelableExtra("data");
				Uri headPortraitUri = FileUtils.storeBitmapToFile(this, bitmap, Constants.TMP_DIR
						+ System.currentTimeMillis());
				headportraitImg.setImageURI(headPortraitUri);
				postHeadPortrait(headPortraitUri);
				PAGE_TAG = 1;
				break;
			case SHOW_EDIT_INFO:
				// Sex is read from UserInfoManager rather than from the result, so the edit screen
				// is expected to have stored it there already.
				String name = data.getStringExtra("name");
				nameTxt.setText(name + "(" + UserInfoManager.getMimier() + ")");
				String sex = UserInfoManager.getSex();
				if (sex.equals("0")) {
					nameTxt.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sex_female, 0, 0, 0);
				} else if (sex.equals("1")) {
					nameTxt.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sex_male, 0, 0, 0);
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Registers an image given by a file path in the external images table and returns the new
	 * content URI; a null input returns null. The DATA column points at the existing file path.
	 * The MIME type is always set to image/png, and the title is "image" followed by the file
	 * name.
	 */
	private Uri storeImageFile(Uri imageUri) {
		Uri mediaImageUri = null;
		if (imageUri == null) {
			return null;
		}
		File imageFile = new File(imageUri.getPath());
		ContentValues values = new ContentValues(4);
		long current = System.currentTimeMillis();
		values.put(MediaStore.Images.Media.TITLE, "image" + imageFile.getName());
		// DATE_ADDED is stored in seconds: for example, 1,500,000 ms divided by 1000 gives 1500,
		// cast to int.
		values.put(MediaStore.Images.Media.DATE_ADDED, (int) (current / 1000));
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
		values.put(MediaStore.MediaColumns.DATA, imageFile.getAbsolutePath());
		ContentResolver contentResolver = getContentResolver();
		mediaImageUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		return mediaImageUri;
	}

	/**
	 * Loads the portrait named in UserInfoManager from the server, with a local cache file and a
	 * default drawable. It posts through runOnUiThread so the upload's background thread can call
	 * it.
	 */
	private void resetHeadProtrait() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				String headPortrait = UserInfoManager.getHeadPortrait();
				headportraitImg.setImageUrl("http://files.sample.example/" + headPortrait,
						SpaceUtils.getCachePortraitFile(headPortrait), R.drawable.default_head_small);
			}
		});
	}

	private void requestProcessPhoto(Uri uri) {
		// Asks for a square 1:1 crop scaled to 96x96 pixels, with the bitmap returned in the
		// "data" extra. If no activity handles the crop action, the error is only logged and the
		// portrait change stops there.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, MIME_TYPE_IMAGE);
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 96);
		intent.putExtra("outputY", 96);
		intent.putExtra("scale", true);
		intent.putExtra("return-data", true);
		try {
			startActivityForResult(intent, REQUEST_CODE_PROCESS_PHOTO);
		} catch (ActivityNotFoundException e) {
			LogUtil.error(e.getMessage());
		}
	}

	/**
	 * Uploads the picture at uri as the new portrait, sending every other profile field from
	 * UserInfoManager along with the file.
	 */
	public void postHeadPortrait(final Uri uri) {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected void onPreExecute() {
				showProgressDialog(progressDialog);
			};

			@Override
			protected Void doInBackground(Void... params) {
				// Resolves the URI to a filesystem path. If the file is missing, the server
				// portrait is reloaded so the local preview is replaced.
				String filePath = FileUtils.queryFileAbsolutePath(PersonalInfoActivity.this, uri);
				File headPortraitFile = new File(filePath);
				if (headPortraitFile.exists()) {
					try {
						EditUserInfoResult result = ObdatoFactory.createUserInfoCenter().updateUserInfo(
								UserInfoManager.getMimier(), UserInfoManager.getName(),
								UserInfoManager.getPassword(), headPortraitFile, UserInfoManager.getSex(),
								UserInfoManager.getAge(), UserInfoManager.getProvince(), UserInfoManager.getCity(),
								UserInfoManager.getSchool(), UserInfoManager.getHobby(), UserInfoManager.getEmail(),
								UserInfoManager.getCountry());
						// Only a result of "1" counts as success; a null result or any other value
						// shows the failure toast and restores the previous portrait.
						if (result == null || !result.getResult().equals("1")) {
							Message msg = Message.obtain();
							msg.what = SHOW_TOAST_MSG;
							msg.arg1 = R.string.upload_user_info_failure;
							mHandler.sendMessage(msg);
							resetHeadProtrait();
						} else {
							// On success, the returned head name is stored and the uploaded file
							// is copied into CACHE_HEAD_DIR under the MD5 of that name.
							UserInfoManager.setHeadPortrait(result.getHead());
							File storeFile = new File(Constants.CACHE_HEAD_DIR + MD5Util.encoder(result.getHead()));
							FileUtils.copyFile(headPortraitFile, storeFile);
							Message msg = Message.obtain();
							msg.what = SHOW_TOAST_MSG;
							msg.arg1 = R.string.upload_user_info_success;
							mHandler.sendMessage(msg);
							// 修改头像同步为一次完成情况
							Task updateHeadProtrait = UserInfoManager.getTaskById(9);
							if (updateHeadProtrait != null) {
								updateHeadProtrait.setFinishedCount(updateHeadProtrait.getFinishedCount() + 1);
								UserInfoManager.updateTask(updateHeadProtrait);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						Message msg = Message.obtain();
						msg.what = SHOW_TOAST_MSG;
						msg.arg1 = R.string.upload_user_info_failure;
						mHandler.sendMessage(msg);
						resetHeadProtrait();
					}
				} else {
					resetHeadProtrait();
				}
				// Reached on every path, including failures, so the dialog shown in onPreExecute
				// is always dismissed. It goes through runOnUiThread because doInBackground runs
				// off the UI thread.
				dismissProgressDiaglog(progressDialog);

				return null;
			}
		}.execute();
	}

	/**
	 * This helper and dismissProgressDiaglog both post to the UI thread and ignore a null dialog;
	 * dismissing acts only when the dialog is showing.
	 */
	private void showProgressDialog(final ProgressDialog dialog) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (dialog != null) {
					dialog.show();
				}
			}
		});
	}

	private void dismissProgressDiaglog(final ProgressDialog dialog) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
			}
		});
	}

	/**
	 * Fetches the user's detail in the background. HTTP and IO errors are printed and yield null,
	 * and a null result leaves the views as they were.
	 */
	private void getUserInfo() {
		AsyncTask<Void, Void, UserDetail> task = new AsyncTask<Void, Void, UserDetail>() {

			@Override
			protected UserDetail doInBackground(Void... params) {
				UserDetail userDetail = null;
				try {
					userDetail = ObdatoFactory.createUserInfoCenter().getUserDetail(UserInfoManager.getMimier(),
							UserInfoManager.getLoginMimier(), null);
				} catch (HttpResponseException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return userDetail;
			}

			@Override
			protected void onPostExecute(UserDetail result) {
				if (result != null) {
					updateInfo(result);
				}
				super.onPostExecute(result);
			}

		};
		task.execute();
	}

	@SuppressWarnings("deprecation")
	private void updateInfo(final UserDetail detail) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (detail != null && detail.getMimier() == -1) {
					// mimier为-1时不更新界面
				} else {
					telephoneTxt.setText(UserInfoManager.getTelephone());
					fansNum.setText(detail.getTrackNumber() + "");
					listenNum.setText(detail.getFansNumber() + "");
					weiboNum.setText(detail.getContactCount() + "");
					
					// The level is computed from the cached empiric value in UserInfoManager, not
					// from the fetched detail.
					userLevel.setImageDrawable(UIUtil.createLayerDrawable(Util.computeLevel(UserInfoManager.getEmpiricValue())));

					UserInfoManager.setContactCount(detail.getContactCount());
					UserInfoManager.setListenerCount(detail.getFansNumber());
					UserInfoManager.setListenCount(detail.getTrackNumber());
					UserInfoManager.setName(detail.getName());
					UserInfoManager.setAge(String.valueOf(detail.getAge()));
					UserInfoManager.setSex(String.valueOf(detail.getSex()));

				}
			}
		});
	}
}
