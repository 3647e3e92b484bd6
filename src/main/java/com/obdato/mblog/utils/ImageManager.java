/*
 * Serves image Drawables keyed by URL. It looks first in an in-memory map, then in a disk cache
 * file, and finally downloads over HTTP inside a background UserTask. loadDrawable either returns
 * a cached Drawable at once or returns null and starts a load. A successful load enters the map
 * and every live DataSetObserver receives onChanged, so callers should ask again from there. mLock
 * guards mDownloadQueue, the set of URLs being fetched, so one task at a time downloads a given
 * URL.
 */
package com.obdato.mblog.utils;

import android.database.DataSetObserver;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;

import com.obdato.mblog.SettingManager;
import com.obdato.mblog.http.HttpUtil;
import com.obdato.mblog.widget.FastBitmapDrawable;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ImageManager {

	private static final String LOG_TAG = "ImageManager";

	private static ImageManager sInstance;

	/**
	 * 如果是wifi模式，图片加载略大一点
	 */
	public boolean isWifi = false;

	private ImageManager() {
		// isWifi is computed once, when the single instance is created. Later network or setting
		// changes do not change which image variant is requested.
		if (HttpUtil.isWifi() && SettingManager.isWifiMode()) {
			isWifi = true;
		}
	}

	public static ImageManager getInstance() {
		if (sInstance == null) {
			sInstance = new ImageManager();
		}
		return sInstance;
	}

	/**
	 * 加载图片，如果本地没有缓存图片则通过网络下载
	 * 
	 * @param imageUrl
	 *            图片地址
	 * @param isHead
	 *            是否是头像
	 * @param loadBigPic
	 *            wifi模式下是否加载大图
	 */
	public Drawable loadDrawable(final String imageUrl, final boolean isHead,
			final boolean loadBigPic) {
		if (TextUtils.isEmpty(imageUrl)) {
			return null;
		}

		// 首先从缓存取
		if (mImageCache.containsKey(imageUrl)) {
			// 缓存里是强引用
			Drawable drawable = mImageCache.get(imageUrl);
			// A stored null is removed so that the load below can refill the entry.
			if (drawable != null) {
				return drawable;
			} else {
				// 缓存中的值为空时移除
				mImageCache.remove(imageUrl);
				Log.d(LOG_TAG, "image cleared!");
			}
		}
		synchronized (mLock) {
			// A URL already being downloaded returns null at once; the running task notifies
			// observers when it finishes.
			if (mDownloadQueue.contains(imageUrl)) {
				return null;
			}
		}

		new UserTask<Void, Void, FastBitmapDrawable>() {

			private volatile boolean mQueued = false;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected FastBitmapDrawable doInBackground(Void... params) {
				Object object = null;
				File f = null;
				String loadingUrl = "";
				// Portraits use a cache file derived from the given URL and download from
				// SpaceUtils.getOriginalUrl of it. Other images are cached and fetched under the
				// converted URL, whose variant argument depends on isWifi and loadBigPic, so the
				// two variants land in separate files.
				if (isHead) {
					f = SpaceUtils.getCachePortraitFile(imageUrl);
					loadingUrl = SpaceUtils.getOriginalUrl(imageUrl);
				} else {
					if (isWifi && loadBigPic) {
						loadingUrl = SpaceUtils.getImageUrl(imageUrl, true,
								"sl2");
					} else {
						loadingUrl = SpaceUtils.getImageUrl(imageUrl, true,
								"sl1");
					}
					f = SpaceUtils.getCacheImageFile(loadingUrl);
				}

				File pf = f.getParentFile();
				if (!pf.exists()) {
					pf.mkdirs();
				}

				// A cache file that fails to decode, through OutOfMemoryError or a null bitmap, is
				// deleted and the image is downloaded again.
				if (f.exists()) {
					// 从缓存文件decode
					try {
						FastBitmapDrawable d = new FastBitmapDrawable(
								BitmapFactory.decodeFile(f.getAbsolutePath()));
						object = d;
					} catch (OutOfMemoryError e) {
						Log.e(LOG_TAG, "decodeFile failure. " + e.getMessage());
					}

					if (object != null && ((FastBitmapDrawable) object).getBitmap() != null) {
						return (FastBitmapDrawable) object;
					} else {
						// 如果图片解码失败删除图片文件
						Log.d(LOG_TAG,
								"decodeFile failure. delete it and download it from net");
						f.delete();
					}
				}
				// Checked again under the lock because another task may have queued the same URL
				// since the first check. mQueued records that this task added the entry, so only
				// this task removes it in onPostExecute.
				synchronized (mLock) {
					if (mDownloadQueue.contains(imageUrl)) {
						return null;
					}

					mDownloadQueue.add(imageUrl);
					mQueued = true;
				}
				object = loadImageFromUrl(loadingUrl, f);

				return (FastBitmapDrawable) object;
			}

			@Override
			protected void onPostExecute(FastBitmapDrawable result) {
				// Failed loads are not cached, so the next loadDrawable for the URL tries again.
				if (result != null && result.getBitmap() != null) {
					sInstance.addDrawable(imageUrl, result);
				}
				synchronized (mLock) {
					if (mQueued) {
						mDownloadQueue.remove(imageUrl);
					}
					Log.d(LOG_TAG, "imageLoaded-mDownloadQueue:"
							+ mDownloadQueue.size());
				}
			}
		}.execute();
		return null;
	}

	/**
	 * 从url(网络路径)中获取图片数据并用文件来保存这一图像数据
	 * 
	 * @param imageUrl
	 *            url(网络路径)
	 * @param targetFile
	 *            文件目标对象
	 * @return
	 */
	private FastBitmapDrawable loadImageFromUrl(String imageUrl, File targetFile) {
		Drawable drawable = null;
		InputStream i = null;
		OutputStream o = null;
		HttpEntity entity = null;
		HttpClient client = null;
		try {
			// URLs of zero or one character are skipped and give null.
			if (imageUrl != null && imageUrl.length() > 1) {
				LogUtil.debug("开始下载图片:" + imageUrl);

				client = new DefaultHttpClient();
				HttpGet request = new HttpGet(imageUrl);
				HttpUtil.checkProxy(request);
				HttpResponse response = client.execute(request);
				entity = response.getEntity();

				// A non-200 response writes nothing and returns null. With a null targetFile the
				// body is never read or decoded, which also gives null.
				if (response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
					i = entity.getContent();
					if (targetFile != null) {
						byte[] buffer = new byte[2048];
						int len = 0;
						o = new FileOutputStream(targetFile);
						while ((len = i.read(buffer)) != -1) {
							o.write(buffer, 0, len);
						}
						o.flush();
						try {
							// The image is decoded from the file just written rather than from the
							// stream, so the disk cache and the returned drawable hold the same
							// bytes.
							drawable = new FastBitmapDrawable(
									BitmapFactory.decodeFile(targetFile
											.getAbsolutePath()));
						} catch (OutOfMemoryError e) {
							drawable = null;
							Log.e(LOG_TAG, "cause a OOM error when decode files!");
						}

					}

					if (drawable == null) {
						LogUtil.debug("return null bitmap`");
					}
				}

			}
		} catch (ClientProtocolException e) {
			LogUtil.warn(e.getMessage(), e);
		} catch (IOException e) {
			LogUtil.warn(e.getMessage(), e);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// consumeContent releases the entity, and shutting down this call's own
			// DefaultHttpClient frees its connections. Both run on every path, including
			// exceptions.
			if (entity != null) {
				try {
					entity.consumeContent();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			closeStream(i);
			closeStream(o);
			if (client != null) {
				client.getConnectionManager().shutdown();
			}
		}
		return (FastBitmapDrawable) drawable;
	}

	private void notifyObservers() {
		ArrayList<WeakReference<DataSetObserver>> observers = mObservers;
		final int count = observers.size();
		// Walks backward so that removing a cleared reference does not shift entries still to be
		// visited. With three observers where the middle one was collected, indices 2, 1 (removed)
		// and 0 are each visited once.
		for (int i = count - 1; i >= 0; i--) {
			WeakReference<DataSetObserver> weak = observers.get(i);
			DataSetObserver obs = weak.get();
			if (obs != null) {
				obs.onChanged();
			} else {
				observers.remove(i);
			}
		}
	}

	/**
	 * Observers get notified every time the state of the {@link ImageManager}
	 * changes.
	 * 
	 * @param observer
	 *            An observer to notify.
	 */
	public void addObserver(DataSetObserver observer) {
		// Create a weak reference to avoid potential memory leaks
		// if the observer isn't properly unregistered
		WeakReference<DataSetObserver> obs = new WeakReference<DataSetObserver>(
				observer);
		// Observers are never removed explicitly; a collected one is dropped during the next
		// notifyObservers.
		mObservers.add(obs);
	}

	/**
	 * Stores the result under the URL passed to loadDrawable, not the converted download URL.
	 * Whichever variant loads first therefore stays in the map until it is cleared.
	 */
	private void addDrawable(String url, FastBitmapDrawable image) {
		// 缓存根据URL来的所以URL不同的图片个一份缓存，
		mImageCache.put(url, image);

		// Notify observers when a new thumbnail is loaded
		notifyObservers();
	}

	/**
	 * 清空界面显示缓存图片(重新刷新缓存图)
	 */
	public void clearDrawableCache() {
		// Emptying mDownloadQueue lets the next loadDrawable start new tasks for those URLs even
		// while earlier ones run. Tasks that finish afterwards still put their results into the
		// emptied map.
		if (mImageCache != null) {
			Log.i(LOG_TAG, "clear pic cache");
			synchronized (mLock) {
				mDownloadQueue.clear();
			}
			mImageCache.clear();
		}
	}

	private void closeStream(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	// 缓存数据和观察者
	private final static Object mLock = new Object();
	private ArrayList<WeakReference<DataSetObserver>> mObservers = new ArrayList<WeakReference<DataSetObserver>>();
	/**
	 * Holds strong references with no size limit until clearDrawableCache empties it.
	 */
	private HashMap<String, FastBitmapDrawable> mImageCache = new HashMap<String, FastBitmapDrawable>();
	/**
	 * URLs are added only under mLock in doInBackground. They are removed by the task that added
	 * them, in onPostExecute, or by clearDrawableCache.
	 */
	private HashSet<String> mDownloadQueue = new HashSet<String>();
}
