/*
 * Checks a server for a newer app version, offers it in a dialog, downloads the package while
 * showing progress in a status-bar notification and on the dialog's positive button, then lets the
 * user install it. checkUpdate starts CheckUpdateTask, which fetches version data off the UI
 * thread; when a newer version exists, onPostExecute builds the dialog, and its confirm button
 * starts DownloadFileTask. The download task prepares the file and notification, calls
 * downloadUpdateFile, and posts results to mHandler, which updates the notification and button
 * text. The static isDownload flag and the fields updateFile, updateNotification,
 * updatePendingIntent and downloadComplete carry state between these steps.
 */
package com.obdato.mblog.update;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.obdato.mblog.BlogApplication;
import com.obdato.mblog.MainActivity;
import com.obdato.mblog.R;
import com.obdato.mblog.SettingManager;
import com.obdato.mblog.http.HttpUtil;
import com.obdato.mblog.utils.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class AutoUpdate {
	
	/**
	 * Message codes for mHandler: progress messages carry the percentage in arg1, while complete
	 * and fail are sent as empty messages from DownloadFileTask.doInBackground.
	 */
	public static final int DOWNLOAD_PROGRESS_UPDATE = 2;
	private static final int DOWNLOAD_COMPLETE = 0;
	private static final int DOWNLOAD_FAIL = 1;
	
	/** 客户端标识 */
	private static final int CLIENT_TYPE = 1;

    /**
     * 文件的下载目录
     */
    private File updateDir = null;
    /** 下载的文件 */
    private File updateFile = null;
    /** 通知管理器 */
    private NotificationManager updateNotificationManager = null;
    /** 状态栏通知 */
    private Notification  updateNotification = null;
    /** 状态栏通知的意图 */
    private Intent   updateIntent            = null;
    /**
     * Opens MainActivity while the download runs; the completion handler replaces it with an
     * install intent, and the failure notification reuses whichever one is current.
     */
    private PendingIntent  updatePendingIntent     = null;
    /** 更新应用程序对话框 */
    private AlertDialog updateDialog;
    /** 检查更新对话框 */
    private ProgressDialog checkUpdateDialog;

    /** 下载是否成功 */
    private boolean downloadComplete = false;
    private Context mContext;
    private CheckUpdateTask checkUpdateTask;
    /** 正在下载 */
    public static boolean isDownload = false;

    private DownloadFileTask downloadFileTask;
    /**
     * 初始化构造器
     * @param context 上下文对象
     */
    public AutoUpdate(Context context) {
        mContext = context;
    }

    /**
     * 进行检测更新
     * @param showProgress true，进行检测时显示进度条
     * false，进行检测时不显示进度条（一般后台更新时使用）
     */
    public void checkUpdate(boolean showProgress) {
    	// Without a progress dialog, checkUpdateDialog keeps its earlier value, normally null, and
    	// onPostExecute uses that null to skip the result toasts in background checks.
    	if(showProgress) {
    		checkUpdateDialog = new ProgressDialog(mContext);
            checkUpdateDialog.setMessage(mContext.getString(R.string.more_update_now));
            checkUpdateDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
    			@Override
    			public void onDismiss(DialogInterface dialog) {
    				// Dismissing the progress dialog, e.g. with the back key, cancels a running
    				// check; a cancelled AsyncTask skips onPostExecute, so no update dialog
    				// appears.
    				if(checkUpdateTask != null && checkUpdateTask.getStatus() != AsyncTask.Status.FINISHED) {
    					checkUpdateTask.cancel(true);
    				}
    			}
    		});
            checkUpdateDialog.show();
    	}
        
        // 版本检测、下载文件都需要用异步处理
        checkUpdateTask = new CheckUpdateTask();
        checkUpdateTask.execute();
    }
    
    /**
     * 下载文件 ,可建立 HTTP 连接的 URL。
     * @param downloadUrl 文件下载地址 
     * @param saveFile 下载后保存到本地的文件
     * @return a long ,downloaded size 已经下载的大小
     * @throws Exception
     */
    private synchronized long downloadUpdateFile(String downloadUrl, File saveFile) throws Exception {

        // Percentage threshold already reported, raised by 2 on each notification.
        int downloadCount = 0; // 已通知的下载百分比
        int currentSize = 0;
        long totalSize = 0;
        int updateTotalSize = 0; // 要下载的文件的大小

        HttpURLConnection httpConnection = null;
        InputStream is = null;
        FileOutputStream fos = null;

        try {
            URL url = new URL(downloadUrl);
            httpConnection = (HttpURLConnection) url.openConnection();
            httpConnection.setRequestProperty("User-Agent", "PacificHttpClient");
            
            if (currentSize > 0) {
                httpConnection.setRequestProperty("RANGE", "bytes=" + currentSize + "-");
            }
            
            httpConnection.setConnectTimeout(10000);
            httpConnection.setReadTimeout(20000);
            // Returns -1 when the server sends no Content-Length, which turns off progress
            // reporting below.
            updateTotalSize = httpConnection.getContentLength();
            // Only a 404 is rejected explicitly here; the thrown exception ends the download as a
            // failure in the caller.
            if (httpConnection.getResponseCode() == 404) {
                throw new Exception("fail!");
            }
            is = httpConnection.getInputStream();
            // Opened without append, so any earlier partial file is truncated and each download
            // starts from byte zero.
            fos = new FileOutputStream(saveFile, false);
            
            
            byte[] buffer = new byte[1024 * 4];
            int readsize = 0;

            while ((readsize = is.read(buffer)) > 0) {
                fos.write(buffer, 0, readsize);
                totalSize += readsize;
                // 为了防止频繁的通知导致应用吃紧，百分比增加2才通知一次
            	// Without a Content-Length (-1) the percentage is unknown: no progress is shown.
            	if (updateTotalSize > 0 && (downloadCount == 0
            			|| (int) (totalSize * 100 / updateTotalSize) - 2 > downloadCount)) {
            		// Example with a 1,000,000-byte file and 4096-byte reads: the first read is 0%
            		// and notifies because downloadCount is 0, which then becomes 2; the next
            		// notification needs percent - 2 > 2, i.e. 5%, which is reached after 50,000
            		// bytes.
            		downloadCount += 2;
            		// totalSize is a long, so totalSize * 100 is computed in long arithmetic and
            		// cannot overflow int for large files.
            		int downloadPercent = (int)(totalSize * 100 / updateTotalSize);

            		updateNotification.setLatestEventInfo(mContext, BlogApplication.getContext().getString(R.string.downloading),
            				downloadPercent + "%", updatePendingIntent);
            		updateNotificationManager.notify(0, updateNotification);
            		// The same percentage also goes to the handler so the dialog's positive button
            		// can show it.
            		if(mHandler != null) {
            			Message message = mHandler.obtainMessage(DOWNLOAD_PROGRESS_UPDATE);
        				message.arg1 = downloadPercent;
        				mHandler.sendMessage(message);
        			}
            	}
            }
        } finally {
            // Resources are released in finally so a read or write exception still disconnects and
            // closes; an exception from close itself propagates to the caller.
            if (httpConnection != null) {
                httpConnection.disconnect();
            }
            if (is != null) {
                is.close();
            }
            if (fos != null) {
                fos.close();
            }
        }

        // Number of bytes written; an empty body returns 0, which DownloadFileTask treats as a
        // failure.
        return totalSize;
    }
    
    /**
     * 检查服务器端版本，是否需要强制更新。<br>
     * 
     * 注：网络异常不弹出对话框，但是在“设置->关于”界面中点击检测更新按钮提示
     *
     */
	class CheckUpdateTask extends AsyncTask<Void, Void, Integer> {
		/**
		 * Written in doInBackground and read in onPostExecute on the UI thread.
		 */
		boolean isForceUpdate = false;
		String versionName = "";
		String updateContent = "";
		/**
		 * Result code: 0 = request or parse error, 1 = no newer version, 2 = newer version
		 * available.
		 */
		int flag = 0 ;
		
		
		@Override
		protected Integer doInBackground(Void... params) {
			
			try {
				Map<String, String> parm = new HashMap<String, String>();
				parm.put("type", String.valueOf(CLIENT_TYPE));

				Map<String, Object> result = new HashMap<String, Object>();
				// A missing "version" key makes result.get return null and toString throw, and a
				// non-numeric value makes parseInt throw; both land in the catch with flag 0.
				result = HttpUtil.getJSON(Constants.Interface.UPDATE_VERSION_URL, parm);
				
				int newVersion = Integer.parseInt(result.get("version").toString());
				versionName = String.valueOf(result.get("name"));
				updateContent = String.valueOf(result.get("updateContent"));
				// String.valueOf(null) yields "null", so an absent forceUpdate key counts as not
				// forced.
				String forceUpdate = String.valueOf(result.get("forceUpdate"));
				// 判断强制更新
				if(!TextUtils.isEmpty(forceUpdate) && "1".equals(forceUpdate)) {
					isForceUpdate = true;
				} else {
					isForceUpdate = false;
				}
				
				// An equal version code counts as no update.
				if(newVersion > BlogApplication.getVersionCode()) {
					flag = 2;
				} else {
					flag = 1;
                    // 没有更新文件就会删除文件，否则，一直不能更新了
					cheanUpdateFile();
				}
			} catch (Exception e) {
				flag = 0;
				e.printStackTrace();
			}
			return flag;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// Switches on the field flag, which holds the same value as result.
			switch (flag) {
			case 1: // 无新版本
				if(checkUpdateDialog != null) {
					Toast.makeText(mContext, R.string.toast_no_new_version, Toast.LENGTH_SHORT).show();
				}
                // The last-update time is recorded only when the check succeeded and found nothing
                // newer.
                SettingManager.setLastUpdateTime(System.currentTimeMillis());
				break;
			case 2: // 有新版本
				// The dialog is reused across checks on this instance; the setButton calls below
				// replace earlier listeners.
				if(updateDialog == null) {
					AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					updateDialog = builder.create();
				}
				updateDialog.setIcon(R.drawable.icon);
				updateDialog.setTitle(R.string.dialog_title_app_update);
				updateDialog.setMessage(updateContent);
				updateDialog.setButton(AlertDialog.BUTTON_POSITIVE, mContext.getString(R.string.dialog_btn_confirm_update), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						try {
							// 获取私有类变量mShowing，便于控制界面的关闭和显示
							Field field = updateDialog.getClass().getSuperclass().getDeclaredField( "mShowing" );  
							field.setAccessible( true );
							
							// During a download the button only keeps the dialog open; it does not
							// start another download.
							if(isDownload) { //正在下载
								field.set(dialog, false);
								dialog.dismiss();
							} else {
								// After a completed download, pressing the button installs
								// updateFile directly instead of downloading again.
								if(downloadComplete) { //已经下载完成，直接进行安装
									field.set(dialog, true);
									dialog.dismiss();
									Uri uri = Uri.fromFile(updateFile);
									Intent installIntent = new Intent(Intent.ACTION_VIEW); 
									installIntent.setDataAndType(uri, "application/vnd.android.package-archive"); 
									mContext.startActivity(installIntent); 
									updateNotificationManager.cancel(0);
								} else {
									// A forced update keeps the dialog open so the positive button
									// can show download progress and the user cannot leave without
									// updating.
									if(isForceUpdate) {
										Button button = updateDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
										if(button != null && button.getVisibility() == View.VISIBLE) {
											button.setVisibility(View.GONE);
										}
										button = updateDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
										if(button != null) {
											button.setText(R.string.update_getting_updatepack);
										}
										field.set(dialog, false);
										dialog.dismiss();
									} else {
										field.set(dialog, true);
										dialog.dismiss();
									}
									
        							// 开始异步下载
        							downloadFileTask = new DownloadFileTask();
        							downloadFileTask.execute();
								}
								
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						
					}
				});
				
				if(isForceUpdate) {
					// Closing a forced-update dialog stops the download and clears isDownload, so
					// the next press starts a fresh download.
					updateDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						
						@Override
						public void onDismiss(DialogInterface dialog) {
							if(downloadFileTask != null && downloadFileTask.getStatus() != Status.FINISHED) {
								downloadFileTask.cancel(true);
								isDownload = false;
							}
						}
					});
				} else {
					// Only optional updates get a cancel button.
					updateDialog.setButton(AlertDialog.BUTTON_NEGATIVE, mContext.getString(R.string.dialog_btn_cancel_update), new DialogInterface.OnClickListener() {
    					
    					@Override
    					public void onClick(DialogInterface dialog, int whichButton) {
    						dialog.dismiss();
    					}
    				});
				}
				updateDialog.show();
				break;
			// Check errors are reported only when the user started the check with a progress
			// dialog.
			case 0:
				if(checkUpdateDialog != null) {
					Toast.makeText(mContext, R.string.toast_check_error, Toast.LENGTH_SHORT).show();
				}
				break;
			}
			
			// 关闭进度对话框
			if(checkUpdateDialog != null) {
				if(checkUpdateDialog.isShowing()) {
					checkUpdateDialog.dismiss();
				}
			}
		}
	}
	
	/**
     * 异步下载更新包
     *
     */
	class DownloadFileTask extends AsyncTask<Void, Void, Void> {
		
		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground, so isDownload is already true when the
			// dialog's next press reads it.
			isDownload = true;
			downloadComplete = false;
			super.onPreExecute();
			// 获取下载目录
			if ("mounted".equals(Environment.getExternalStorageState())) {
	            updateDir = new File(Constants.TMP_DIR);
	            // Same path that cheanUpdateFile deletes when no update is available.
	            updateFile = new File(updateDir.getPath(), "2131361792.apk");
	        }
            // 显示下载进度通知信息
	        updateNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
	        updateNotification = new Notification();
	        updateIntent = new Intent(mContext, MainActivity.class);
	        updatePendingIntent = PendingIntent.getActivity(mContext, 0, updateIntent, 0);
            // 下载过程中通知常驻通知栏
	        updateNotification.icon = R.drawable.icon;
	        // Ongoing, so the notification can't be swiped away during the download; the failure
	        // path switches it to auto-cancel.
	        updateNotification.flags = Notification.FLAG_ONGOING_EVENT;
	        updateNotification.tickerText = BlogApplication.getContext().getString(R.string.start_download);
            //设置通知标题
	        updateNotification.setLatestEventInfo(mContext, BlogApplication.getContext().getString(R.string.app_name), "0%", updatePendingIntent);
            //发出通知
	        updateNotificationManager.notify(0, updateNotification);
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			int what;
			try {
				if (!updateDir.exists()) {
					updateDir.mkdirs();
				}
				if (!updateFile.exists()) {
					updateFile.createNewFile();
				}
				long downloadSize = downloadUpdateFile(Constants.Interface.DEFAULT_DOWNLOAD_URL ,updateFile);
				// A zero-byte result is a failure even though no exception was thrown.
				if (downloadSize > 0) {
					// 下载成功
					what = DOWNLOAD_COMPLETE;
					downloadComplete = true;
				} else {
					what = DOWNLOAD_FAIL;
				}
			} catch (Exception e) {
				e.printStackTrace();
				what = DOWNLOAD_FAIL;
			}
			// Sent from the background thread; the handler runs the UI changes on the thread it
			// was created on.
			mHandler.sendEmptyMessage(what);// 通知handler去更新视图组件
			
			// Cleared only after the result message is queued, so a press that arrives before the
			// handler runs is still treated as "downloading".
			isDownload = false;
			return null;
		}
	}
	
	/**
	 * Created during field initialization, so it is bound to the Looper of the thread that
	 * constructs AutoUpdate, normally the main thread.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
		    if(msg != null) {
		    	if(msg.what == DOWNLOAD_COMPLETE) {
		            //点击安装PendingIntent
		            Uri uri = Uri.fromFile(updateFile);
		            updateNotification.defaults = Notification.DEFAULT_SOUND;
		            Intent installIntent = new Intent(Intent.ACTION_VIEW);
		            installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
		            // From here on, tapping the notification opens the package installer instead
		            // of MainActivity.
		            updatePendingIntent = PendingIntent.getActivity(mContext, 0, installIntent, 0);

		            updateNotification.setLatestEventInfo(mContext, BlogApplication.getContext().getString(R.string.app_download_finished, BlogApplication.getContext().getString(R.string.app_name)),
							BlogApplication.getContext().getString(R.string.click_to_install), updatePendingIntent);
		            updateNotificationManager.notify(0, updateNotification);
		            
		            // 下载完成后弹窗提示安装
		            if(updateDialog != null) {
			            // downloadComplete is already true, so the next press on this relabelled
			            // button goes to the install branch.
			            Button button = updateDialog.getButton(AlertDialog.BUTTON_POSITIVE);
				        if(button != null) {
				        	button.setText(mContext.getText(R.string.click_to_install));
				        }
		            }
		            
				}else if (msg.what == DOWNLOAD_FAIL) {
		            //下载失败
		            updateNotification.defaults = Notification.DEFAULT_SOUND;
		            updateNotification.setLatestEventInfo(mContext, BlogApplication.getContext().getString(R.string.app_download_failed, BlogApplication.getContext().getString(R.string.app_name)), BlogApplication.getContext().getString(R.string.please_retry), updatePendingIntent);
		            // Auto-cancel replaces the ongoing flag so the failed notification can be
		            // dismissed; a later button press starts a new download because isDownload and
		            // downloadComplete are both false.
		            updateNotification.flags = Notification.FLAG_AUTO_CANCEL;
		            updateNotificationManager.notify(0, updateNotification);
		            
		            // 弹窗提示重新下载
		            if(updateDialog != null) {
			            Button button = updateDialog.getButton(AlertDialog.BUTTON_POSITIVE);
				        if(button != null) {
				        	button.setText(mContext.getText(R.string.please_retry));
				        }
		            }
		          
				}else if (msg.what == DOWNLOAD_PROGRESS_UPDATE ) {
					if(updateDialog != null) {
						Button button = updateDialog.getButton(AlertDialog.BUTTON_POSITIVE);
						if(button != null) {
							// Example: with arg1 = 42 the button shows the update-pack label
							// followed by "42%".
							button.setText(mContext.getText(R.string.update_getting_updatepack).toString() + msg.arg1 + "%");
						}
					}
				}
			}
		};
	};
	
	/**
     * 清理更新文件
     */
    public void cheanUpdateFile() {
        // A local variable that shadows the field, so the field keeps its value; this runs on the
        // background thread from CheckUpdateTask.
        File updateFile = new File(Constants.TMP_DIR, "2131361792.apk");
        if(updateFile.exists()) {
            updateFile.delete();
        }
	}
}
