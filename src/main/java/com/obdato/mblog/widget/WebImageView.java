/*
 * ImageView that shows a remote image through a file cache. setImageUrl shows an existing cache
 * file at once. Otherwise, a task given to ThreadPoolUtil.submit downloads the URL into that file
 * and posts the result back through the handler. A successful download shows the cached bitmap if
 * the URL is still the latest requested, and a failed one shows a fallback drawable. currentUrl is
 * shared between the calling thread and those posted runnables.
 */
package com.obdato.mblog.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.obdato.mblog.R;
import com.obdato.mblog.http.HttpUtil;
import com.obdato.mblog.utils.LogUtil;
import com.obdato.mblog.utils.ThreadPoolUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class WebImageView extends ImageView {
	public WebImageView(Context context) {
		super(context);
	}
	public WebImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public WebImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setImageUrl(String url, File cacheFile) {
		setImageUrl(url, cacheFile, 0);
	}
	
	/**
	 * url and cacheFile must be non-empty and non-null, or IllegalArgumentException is thrown. A
	 * resourceId of 0 or less selects the default failure drawable, and a cache hit is decoded on
	 * the calling thread.
	 */
	public void setImageUrl(final String url, final File cacheFile, final int resourceId) {
		if (url == null || url.length() == 0 || cacheFile == null) {
			throw new IllegalArgumentException("url or cacheFile is NULL.");
		}
		LogUtil.verbose("load iamge,url:" + url + ", cacheFile:" + cacheFile.getAbsolutePath() + ", resourceId:" + resourceId);
		// Set before any work, so a success posted by an older download is ignored once the view
		// has been given a newer URL.
		currentUrl = url;
		File dir = cacheFile.getParentFile();
		if (!dir.exists()) {
			dir.mkdirs();
		}
		if (cacheFile.exists()) {
			initImageBitmap(cacheFile);
		} else {
			ThreadPoolUtil.submit(new Runnable() {
				@Override
				public void run() {
					boolean success = false;
					HttpEntity entity = null;
					InputStream is = null;
					OutputStream os = null;
					HttpClient client = new DefaultHttpClient();
					try {
						HttpGet get = new HttpGet(url);
						HttpUtil.checkProxy(get);
						HttpResponse res = client.execute(get);
						// Any status other than 200 leaves success false, so no body is written
						// and the fallback image is posted.
						if (res.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
							entity = res.getEntity();
							is = entity.getContent();
							os = new FileOutputStream(cacheFile);
							
							// Copies the body in 1 KB chunks until read returns -1.
							byte[] bs = new byte[1024];
							int len = -1;
							while ((len = is.read(bs)) != -1) {
								os.write(bs, 0, len);
							}
							os.flush();
							success = true;
						}
					} catch (ClientProtocolException e) {
						LogUtil.warn(e.getMessage(), e);
					} catch (IOException e) {
						LogUtil.warn(e.getMessage(), e);
					} finally {
						if (entity != null) {
							try {
								entity.consumeContent();
							} catch (IOException e1) {
							}
						}
						if (is != null) {
							try {
								is.close();
							} catch (IOException e1) {
							}
						}
						if (os != null) {
							try {
								os.close();
							} catch (IOException e1) {
							}
						}
						// The client is created for this one download, so its connection manager
						// is shut down here on every path.
						client.getConnectionManager().shutdown();
						LogUtil.verbose(cacheFile.getPath() +"===" + cacheFile.getName());
						if (success) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									if (url.equals(currentUrl)) {
										initImageBitmap(cacheFile);
									}
								}
							});
						} else {
							if(resourceId > 0){
								handler.post(new Runnable() {
									@Override
									public void run() {
										setImageResource(resourceId);
									}
								});
							}
							else{
								handler.post(new Runnable() {
									@Override
									public void run() {
										setImageResource(R.drawable.default_pic_96_failure);
									}
								});
							}
						}
						// An empty or partial file would be taken as cached on the next call, so deleting it
						// makes that call download again.
						if (cacheFile != null && cacheFile.exists()) {
							if (!success || cacheFile.length() == 0) {
								cacheFile.delete();
							}
						}
					}
				}
			});
		}
	}
	
	/**
	 * A file that does not decode to a bitmap leaves the current drawable unchanged.
	 */
	private void initImageBitmap(File cacheFile) {
		Bitmap bitmap = BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
		if (bitmap != null) {
			setImageBitmap(bitmap);
		}
	}
	
	/**
	 * Created with the view, so it posts onto the looper of the thread that built the view.
	 */
	private final Handler handler = new Handler();

	private String currentUrl;
}
