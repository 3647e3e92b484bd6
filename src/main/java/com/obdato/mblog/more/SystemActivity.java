/*
 * Shows the system settings screen, which has two toggle rows for the prompt sound and the Wi-Fi
 * image mode, links to the notice and privacy screens, and buttons that empty the voice and
 * picture caches. onCreate reads both toggle flags from SettingManager before initComponent runs,
 * so each button starts with the matching check drawable. Each click writes the new value back and
 * flips the flag. Cache clearing goes through a confirm dialog. deleteFile then runs the deletion
 * on a pool thread and reports back through the handler, which dismisses the progress dialog and
 * shows the toast on the UI thread.
 */
package com.obdato.mblog.more;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.obdato.mblog.R;
import com.obdato.mblog.SettingManager;
import com.obdato.mblog.http.HttpUtil;
import com.obdato.mblog.utils.Constants;
import com.obdato.mblog.utils.FileUtils;
import com.obdato.mblog.utils.ImageManager;
import com.obdato.mblog.utils.ThreadPoolUtil;
import com.obdato.mblog.utils.Util;
import com.mobclick.android.MobclickAgent;

import java.io.File;
import java.text.DecimalFormat;

public class SystemActivity extends Activity implements View.OnClickListener {

	private Button tip;

	private final static int SHOW_TOAST = 14000; // 显示提示Message
	private final static int DISMISS_DIALOG = 14001; // 关闭对话框Message
	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog.
	 */
	private final static int DIALOG_DELETE_VOICE = 14002; // 删除语音
	private final static int DIALOG_DELETE_PICTURE = 14003; // 删除图片

	private ProgressDialog progressDialog;
	/**
	 * Current on/off state of the prompt-sound and Wi-Fi mode toggles, mirroring SettingManager;
	 * onClick flips each one after updating its drawable and stored setting.
	 */
	private boolean iscclick;
	private boolean isWclick;

	/**
	 * Created while the activity is built on the UI thread, so its messages are handled there;
	 * deleteFile's worker posts here instead of touching views.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case SHOW_TOAST:

				Toast.makeText(SystemActivity.this,
						Util.getString(msg.obj), Toast.LENGTH_SHORT).show();

				break;
			case DISMISS_DIALOG:
				// The worker can send DISMISS_DIALOG twice, once after a successful delete and
				// again in finally, so the isShowing check makes the second one do nothing.
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_system);
		iscclick = SettingManager.getPromptSound();
		isWclick = SettingManager.isWifiMode();
		initComponent();
		// Assigned after initComponent, which only uses a local button; onClick reads this field,
		// and clicks can't arrive before onCreate returns.
		tip = (Button) findViewById(R.id.more_system_tip);

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.backBtn:
			finish();
			break;
		case R.id.more_system_notice:
			Intent intent = new Intent();
			intent.setClass(this, NoticeActivity.class);
			startActivity(intent);
			break;
		case R.id.more_system_privacy:
			Intent inte = new Intent();
			inte.setClass(this, PrivacyActivity.class);
			startActivity(inte);
			break;
		case R.id.clear_voice_btn:
			showDialog(DIALOG_DELETE_VOICE);
			break;
		case R.id.clear_picture_btn:
			showDialog(DIALOG_DELETE_PICTURE);
			break;
		case R.id.more_system_tip:
			// Example: with the sound on, a click shows the unchecked box, stores false, and then
			// flips iscclick to false.
			if (iscclick) {
				tip.setCompoundDrawablesWithIntrinsicBounds(0, 0,
						R.drawable.check_btn_unchecked, 0);
				SettingManager.setPromptSound(false);
			} else {
				tip.setCompoundDrawablesWithIntrinsicBounds(0, 0,
						R.drawable.check_btn_checked, 0);
				SettingManager.setPromptSound(true);
			}
			iscclick = iscclick ? false : true;
			break;
		case R.id.more_system_show:
			ImageManager imageManager = ImageManager.getInstance();

			// Turning the mode off always clears ImageManager.isWifi; turning it on sets it only
			// when HttpUtil reports a Wi-Fi connection, otherwise leaving it as it was.
			if (isWclick) {
				((Button) v).setCompoundDrawablesWithIntrinsicBounds(0, 0,
						R.drawable.check_btn_unchecked, 0);
				SettingManager.setWifiMode(false);
				imageManager.isWifi = false;
			} else {
				((Button) v).setCompoundDrawablesWithIntrinsicBounds(0, 0,
						R.drawable.check_btn_checked, 0);
				SettingManager.setWifiMode(true);
				if (HttpUtil.isWifi())
					imageManager.isWifi = true;

			}
			isWclick = isWclick ? false : true;
			break;
		}
	}

	/**
	 * Must be called on the UI thread because it shows progressDialog, which initComponent
	 * creates; if dir does not exist the worker returns at once.
	 */
	public void deleteFile(final File dir) {
		progressDialog.show();
		ThreadPoolUtil.execute(new Runnable() {

			@Override
			public void run() {
				long l = 0;
				String host = "";
				try {
					if (!dir.exists()) {
						return;
					}
					// The returned count is scaled as bytes below; zero or less shows no toast.
					l = FileUtils.deleteFile(dir);
					if (l > 0) {
						handler.sendEmptyMessage(DISMISS_DIALOG);
						// Below 1 MiB the size is shown in KB, otherwise in MB, with at most two
						// decimals: 1536 gives 1.5 KB and 3145728 gives 3 MB.
						if (l < 1024 * 1024) {
							DecimalFormat df = new DecimalFormat("####.##");
							host = df.format(l / 1024.0)
									+ getString(R.string.kb_string);
						} else {
							DecimalFormat df = new DecimalFormat("####.##");
							host = df.format(l / (1024.0 * 1024.0))
									+ getString(R.string.mb_string);
						}

						Message msgTemp = Message.obtain();
						msgTemp.obj = getString(R.string.save_storage_space,
								host);
						msgTemp.what = SHOW_TOAST;
						handler.sendMessage(msgTemp);

					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Runs on every path, whether early return, success or exception, so the
					// non-cancelable dialog is always closed.
					handler.sendEmptyMessage(DISMISS_DIALOG);
				}

			}
		});

	}

	private void initComponent() {
		Button back = (Button) findViewById(R.id.backBtn);
		Button notice = (Button) findViewById(R.id.more_system_notice);
		Button privacy = (Button) findViewById(R.id.more_system_privacy);
		Button voice = (Button) findViewById(R.id.clear_voice_btn);
		Button pic = (Button) findViewById(R.id.clear_picture_btn);
		Button tip = (Button) findViewById(R.id.more_system_tip);
		Button up = (Button) findViewById(R.id.more_system_show);
		up.setOnClickListener(this);
		if (isWclick) {
			up.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.check_btn_checked, 0);
		} else {
			up.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.check_btn_unchecked, 0);
		}
		back.setOnClickListener(this);
		notice.setOnClickListener(this);
		voice.setOnClickListener(this);
		pic.setOnClickListener(this);
		tip.setOnClickListener(this);
		privacy.setOnClickListener(this);

		if (iscclick) {
			tip.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.check_btn_checked, 0);
		} else {
			tip.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.check_btn_unchecked, 0);
		}

		// Not cancelable, so it stays up until the handler dismisses it after deletion.
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		progressDialog.setMessage(getString(R.string.clearing));

	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * showDialog caches the built dialog per id, so this runs once per id. Both dialogs are
	 * non-cancelable, so only OK or Cancel closes them, and OK starts deleteFile on the matching
	 * cache directory.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog mDialog;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		switch (id) {

		case DIALOG_DELETE_VOICE:
			builder.setCancelable(false);
			builder.setMessage(R.string.more_system_isvoi);
			builder.setTitle(R.string.more_tips);
			builder.setPositiveButton(R.string.alert_dialog_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							deleteFile(new File(Constants.CACHE_VOICE));
						}
					});
			builder.setNegativeButton(R.string.alert_dialog_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialog.dismiss();
						}
					});
			mDialog = builder.create();

			break;

		case DIALOG_DELETE_PICTURE:
			builder.setCancelable(false);
			builder.setMessage(R.string.more_system_ispic);
			builder.setTitle(R.string.more_tips);
			builder.setPositiveButton(R.string.alert_dialog_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							deleteFile(new File(Constants.CACHE_DIR));

						}
					});
			builder.setNegativeButton(R.string.alert_dialog_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialog.dismiss();
						}
					});
			mDialog = builder.create();
			break;
		default:
			mDialog = super.onCreateDialog(id);
			break;
		}
		return mDialog;
	}

}
