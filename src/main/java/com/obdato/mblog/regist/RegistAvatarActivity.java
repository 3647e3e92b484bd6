/*
 * Lets a newly registered user pick an avatar and shows a grid of recommended accounts to follow.
 * On create it starts GetRecUserTask, whose result builds a ListenGridAdapter over the returned
 * users. An avatar comes from the gallery or the camera, and both paths end in
 * requestProcessPhoto, which launches a square crop. The cropped bitmap returned under
 * REQUEST_CODE_PROCESS_PHOTO is written to a file, shown in mAvatar and uploaded by
 * UploadAvatarTask. The complete button starts BatchListenUserTask with every user id in the grid,
 * then opens the success screen and finishes.
 */
package com.obdato.mblog.regist;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.obdato.mblog.R;
import com.obdato.mblog.UserInfoManager;
import com.obdato.mblog.entity.Result;
import com.obdato.mblog.exception.HttpResponseException;
import com.obdato.mblog.factory.ObdatoFactory;
import com.obdato.mblog.info.entity.EditUserInfoResult;
import com.obdato.mblog.info.entity.UserItem;
import com.obdato.mblog.square.entity.BloggerList;
import com.obdato.mblog.utils.Constants;
import com.obdato.mblog.utils.FileUtils;
import com.obdato.mblog.utils.ImageManager;
import com.obdato.mblog.utils.LogUtil;
import com.obdato.mblog.utils.UIUtil;
import com.mobclick.android.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.http.ParseException;

/**
 * 注册头像设置、推荐收听
 */
public class RegistAvatarActivity extends Activity {

	/** 网格视图 */
	private GridView mGridView;

	/** 头像视图 */
	private ImageView mAvatar;

	/** 网格适配器 */
	private ListenGridAdapter mGridAdapter;

	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult; they only
	 * need to differ from one another.
	 */
	private static final int REQUEST_CODE_ALBUM = 2000;

	private static final int REQUEST_CODE_CAPTURE = 2001;

	private static final int REQUEST_CODE_PROCESS_PHOTO = 2002;

	private static final String MIME_TYPE_IMAGE = "image/*";

	/**
	 * Bundle key that keeps mCapturePhotoUri across recreation, since the activity can be
	 * destroyed while the camera app is in front.
	 */
	private static final String KEY_CAPTURE_PHOTO_URI = "capture_photo_uri";

	/** 拍照图片的Uri */
	private Uri mCapturePhotoUri;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.regist_avatar);
		setupViews();
		// Restoring the URI matters when the camera returns no thumbnail: onActivityResult then
		// crops mCapturePhotoUri, which would otherwise be null after recreation.
		if (savedInstanceState != null) {
			mCapturePhotoUri = savedInstanceState.getParcelable(KEY_CAPTURE_PHOTO_URI);
		}

		// 获取推荐的收听用户
		new GetRecUserTask().execute();

		MobclickAgent.onError(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(KEY_CAPTURE_PHOTO_URI, mCapturePhotoUri);
	}

	private void setupViews() {
		mGridView = (GridView) findViewById(R.id.recomend_grid);
		mAvatar = (ImageView) findViewById(R.id.avatar);
	}

	/**
	 * 当点击布局的时候调用的方法
	 * 
	 * @param v
	 */
	public void action(View v) {
		// Click ids other than the three cases below are ignored.
		switch (v.getId()) {
		case R.id.compelete:
			// 一键收听
			if (mGridAdapter != null) {
				// The follow request runs in the background and is not awaited; the activity
				// finishes right after, and the task has no onPostExecute, so its Result is never
				// read. If the recommendations have not loaded yet, mGridAdapter is null and no
				// follow request is sent.
				new BatchListenUserTask(mGridAdapter.getTargets()).execute(UserInfoManager.getMimier());
			}
			// 跳转到成功页面
			Intent intent = new Intent(this, RegistSuccessActivity2.class);
			startActivity(intent);
			finish();
			break;
		case R.id.ac_choose:
			actionAlbum();
			break;
		case R.id.ac_take_photo:
			actionTakePhoto();
			break;
		}
	}

	/**
	 * 调用相册
	 */
	private void actionAlbum() {
		// Both picking paths refuse to start without external storage and show a toast instead.
		if (!FileUtils.isSDCardAvailible()) {
			Toast.makeText(this, R.string.install_sdcard, Toast.LENGTH_SHORT).show();
		} else {
			// The returned URI may use a content or a file scheme; onActivityResult handles both.
			Intent imageIntent = new Intent(Intent.ACTION_GET_CONTENT);
			imageIntent.addCategory(Intent.CATEGORY_OPENABLE);
			imageIntent.setType(MIME_TYPE_IMAGE);
			startActivityForResult(imageIntent, REQUEST_CODE_ALBUM);
		}
	}

	/**
	 * 调用相机拍摄
	 */
	private void actionTakePhoto() {
		if (!FileUtils.isSDCardAvailible()) {
			Toast.makeText(this, R.string.install_sdcard, Toast.LENGTH_SHORT).show();
		} else {
			// 调用摄像头拍摄照片
			Intent albumIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// The name is the current time in milliseconds, so each capture gets a new path; a
			// clock value of 12345 gives TMP_DIR + "12345.png".
			File storeFile = new File(Constants.TMP_DIR + System.currentTimeMillis() + ".png");
			// Kept in a field because the camera writes the full image to this URI, and
			// onActivityResult falls back to it when no thumbnail comes back.
			mCapturePhotoUri = Uri.fromFile(storeFile);
			albumIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturePhotoUri);
			albumIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);// 高清
			startActivityForResult(albumIntent, REQUEST_CODE_CAPTURE);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled or failed results from any of the three requests are ignored, leaving the
		// avatar unchanged.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CODE_ALBUM:
				if (resultCode == RESULT_OK) {
					// 与前面ACTION_GET_CONTENT配对
					Uri albumPhotoUri = data.getData();
					// 数据异常处理
					if (albumPhotoUri != null) {
						// 是否是图片的判断
						if (!FileUtils.isImage(this, albumPhotoUri)) {
							Toast.makeText(this, R.string.image_type_choose_error, Toast.LENGTH_SHORT).show();
							break;
						}
						// 如果是文件，先存入媒体库
						if (!ContentResolver.SCHEME_CONTENT.equals(albumPhotoUri.getScheme())) {
							albumPhotoUri = storeImageFile(albumPhotoUri);
						}
						requestProcessPhoto(albumPhotoUri);
					}
				}
				break;
			case REQUEST_CODE_CAPTURE:
				// 未返回数据时，使用自身传入的URI
				if (data == null || data.getExtras() == null || data.getExtras().get("data") == null) {
					requestProcessPhoto(mCapturePhotoUri);
					break;
				}
				Bitmap bitmap = (Bitmap) data.getExtras().get("data");
				String filePath = Constants.TMP_DIR + System.currentTimeMillis() + ".png";
				Uri captureUri = FileUtils.storeBitmapToFile(this, bitmap, filePath);
				requestProcessPhoto(captureUri);
				// Recycled only after storeBitmapToFile has written it, so the pixels are no
				// longer needed.
				bitmap.recycle();
				break;
			case REQUEST_CODE_PROCESS_PHOTO:
				// The crop was asked for return-data, so the 96 by 96 result arrives as a bitmap
				// extra rather than as a file. Unlike the other temp paths, the name built below
				// has no extension.
				Bitmap head_portrait_bitmap = data.getParcelableExtra("data");
				String filePath2 = Constants.TMP_DIR + System.currentTimeMillis();
				Uri head_portrait_uri = FileUtils.storeBitmapToFile(this, head_portrait_bitmap, filePath2);
				/*
				 * 调用裁剪后得到的ImageView去显示uri指向的图片
				 */
				mAvatar.setImageURI(head_portrait_uri);
				// 上传头像到服务器中
				new UploadAvatarTask().execute(head_portrait_uri);
				break;
			}
		}
	}

	/**
	 * 发送裁剪图片
	 * 
	 * @param uri
	 */
	private void requestProcessPhoto(Uri uri) {
		// 剪切图片
		// 创建"ACTION_CROP"的Intent
		Intent intent = new Intent("com.android.camera.action.CROP");
		// 设置裁剪URI位置
		intent.setDataAndType(uri, "image/*");
		// 开启裁剪
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 96);
		intent.putExtra("outputY", 96);
		// With scale, the crop app resizes the selection to the 96 by 96 output. With return-data,
		// it puts the cropped bitmap in the result intent, which onActivityResult reads.
		intent.putExtra("scale", true);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, REQUEST_CODE_PROCESS_PHOTO);
	}

	/**
	 * 将图片文件存入媒体库
	 * 
	 * @param uri
	 */
	private Uri storeImageFile(Uri uri) {
		// Returns null for a null input; otherwise returns whatever URI the resolver gives for the
		// new row.
		Uri photoUri = null;
		if (uri != null) {
			File f = new File(uri.getPath());
			ContentValues values = new ContentValues(4);
			long current = System.currentTimeMillis();
			// The title prefixes the file name, so a file a.png gets the title imagea.png.
			values.put(MediaStore.Images.Media.TITLE, "image" + f.getName());
			// DATE_ADDED is in seconds, so the millisecond clock is divided by 1000; 5000 ms is
			// stored as 5.
			values.put(MediaStore.Images.Media.DATE_ADDED, (int) (current / 1000));
			values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
			values.put(MediaStore.MediaColumns.DATA, f.getAbsolutePath());

			ContentResolver resolver = getContentResolver();
			photoUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		}
		return photoUri;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consuming Back keeps the user from returning to the previous registration step; every
		// other key goes to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 禁用后退键
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 批量收听
	 */
	private class BatchListenUserTask extends AsyncTask<Long, Void, Result> {

		/**
		 * Ids of the users to follow, fixed at construction; the execute parameter instead carries
		 * the current user's id.
		 */
		Long[] targets;

		public BatchListenUserTask(Long[] targets) {
			this.targets = targets;
		}

		@Override
		protected Result doInBackground(Long... params) {
			Result result = null;
			try {
				// A null or empty target array sends no request, and the task returns null.
				if (targets != null && targets.length > 0) {
					int i = 0;
					// 失败时最多请求3次
					do {
						// Up to three attempts are made. A null result or any code other than "1"
						// retries: after three failures i reaches 3, the loop stops and the last
						// result is kept. A thrown exception ends the loop at once, with no retry.
						result = ObdatoFactory.createUserInfoCenter().listenMultipleUser(params[0], targets);
					} while ((result == null || !"1".equals(result.getResult())) && ++i < 3);
				}
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (HttpResponseException e) {
				e.printStackTrace();
			}
			// Null when nothing was sent or a request threw; otherwise the result of the last
			// attempt.
			return result;
		}

	}

	/**
	 * 网络请求收听的人数据
	 */
	private class GetRecUserTask extends AsyncTask<Void, Void, BloggerList> {

		@Override
		protected BloggerList doInBackground(Void... params) {
			BloggerList bloggerList = null;
			// Any of the three caught exceptions leaves the list null, so onPostExecute builds no
			// adapter and the grid stays empty.
			try {
				bloggerList = ObdatoFactory.createUserInfoCenter().getRecommendListen(1, 20);
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (HttpResponseException e) {
				e.printStackTrace();
			}
			return bloggerList;
		}

		@Override
		protected void onPostExecute(BloggerList result) {
			// Runs on the UI thread; assigning mGridAdapter here is what later lets the complete
			// button send follow requests.
			if (result != null) {
				List<UserItem> users = result.getBloggers();
				if (users != null) {
					mGridAdapter = new ListenGridAdapter(users);
					mGridView.setAdapter(mGridAdapter);
				}
			}
		}
	}

	/**
	 * 网格适配器
	 */
	private class ListenGridAdapter extends BaseAdapter {
		ImageManager manager = ImageManager.getInstance();
		Observer observer = new Observer();
		List<UserItem> users;

		public ListenGridAdapter(List<UserItem> users) {
			manager.addObserver(observer);
			this.users = users;
		}

		/**
		 * 获取已经选择的对象
		 * 
		 * @return
		 */
		public Long[] getTargets() {
			// There is no selection state: every user in the list gives its id, in list order. A
			// null list yields null, and an empty list an empty array.
			Long[] targets = null;
			if (users != null) {
				targets = new Long[users.size()];
				int sub = 0;
				for (UserItem user : users) {
					targets[sub++] = user.getMimier();
				}
			}
			LogUtil.info("targets-: " + (targets != null ? targets.toString() : "null"));
			return targets;
		}

		@Override
		public int getCount() {
			return users == null ? 0 : users.size();
		}

		@Override
		public Object getItem(int position) {
			// Items are not exposed by position; getView reads users directly.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView image = null;
			// A new square ImageView sized by recommend_head_dimen is built only when no view is
			// offered for reuse. The cast on reused views holds because this adapter creates no
			// other view type.
			if (convertView == null) {
				image = new ImageView(getApplicationContext());
				int dimen = getResources().getDimensionPixelSize(R.dimen.recommend_head_dimen);
				AbsListView.LayoutParams allp = new AbsListView.LayoutParams(dimen, dimen);
				image.setAdjustViewBounds(false);
				image.setLayoutParams(allp);
				image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			} else {
				image = (ImageView) convertView;
			}

			UserItem user = users.get(position);
			String head = user.getHead();
			// The two flags are passed to ImageManager as is. A null drawable shows the default
			// head until the registered observer calls notifyDataSetChanged, which makes the grid
			// call getView again.
			Drawable avatar = manager.loadDrawable(head, true, false);
			if (avatar != null) {
				image.setImageDrawable(avatar);
			} else {
				image.setImageResource(R.drawable.default_head_middle);
			}

			return image;
		}

		/**
		 * 图片加载变化时刷新适配器
		 */
		private class Observer extends DataSetObserver {
			@Override
			public void onChanged() {
				notifyDataSetChanged();
			}

			@Override
			public void onInvalidated() {
				notifyDataSetInvalidated();
				super.onInvalidated();
			}
		}
	}

	/**
	 * Sends the cropped avatar together with the stored profile, then records the returned head on
	 * success.
	 */
	private class UploadAvatarTask extends AsyncTask<Uri, Void, EditUserInfoResult> {
		@Override
		protected void onPreExecute() {
			// The progress dialog opened here is closed in onPostExecute on every outcome,
			// including a null result.
			UIUtil.showProgressDialog(RegistAvatarActivity.this, getString(R.string.submit_data));
			super.onPreExecute();
		}

		@Override
		protected EditUserInfoResult doInBackground(Uri... params) {
			EditUserInfoResult result = null;
			// The content URI is turned back into a filesystem path so that the file itself can be
			// sent.
			String filePath = FileUtils.queryFileAbsolutePath(RegistAvatarActivity.this, params[0]);
			File headPortraitFile = new File(filePath);
			// A missing file returns null without any request. onPostExecute then shows the
			// failure toast and closes the dialog.
			if (!headPortraitFile.exists()) {
				return null;
			}
			try {
				// All the other profile fields are read from UserInfoManager and sent unchanged
				// alongside the new head file.
				result = ObdatoFactory.createUserInfoCenter().updateUserInfo(UserInfoManager.getMimier(),
						UserInfoManager.getName(), UserInfoManager.getPassword(), headPortraitFile,
						UserInfoManager.getSex(), UserInfoManager.getAge(), UserInfoManager.getProvince(),
						UserInfoManager.getCity(), UserInfoManager.getSchool(), UserInfoManager.getHobby(),
						UserInfoManager.getEmail(), UserInfoManager.getCountry());
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (HttpResponseException e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(EditUserInfoResult result) {
			if (result != null) {
				// Only the code "1" counts as success, and only then is the head returned by the
				// server stored in UserInfoManager.
				if (result.getResult().equals("1")) {
					UserInfoManager.setHeadPortrait(result.getHead());
					Toast.makeText(getApplicationContext(), R.string.avatar_modify_success, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getApplicationContext(), R.string.avatar_modify_failure, Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(getApplicationContext(), R.string.avatar_modify_failure, Toast.LENGTH_SHORT).show();
			}
			UIUtil.dismissProgressDialog();
		}

	}

}
