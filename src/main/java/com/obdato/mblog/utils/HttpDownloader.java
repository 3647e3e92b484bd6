/*
 * Downloads a URL into a local file over an HttpURLConnection obtained from HttpUtil, then either
 * returns the File or decodes it into a Drawable. Both download paths copy the body in 8 KB chunks
 * only on HTTP 200. Afterwards they delete any result of at most one byte, so an empty download
 * leaves no file. Both release the streams and the connection through closeQuietly in finally.
 * downloadFile can announce completion with a broadcast, which uses the Context given to the
 * constructor.
 */
package com.obdato.mblog.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.obdato.mblog.http.HttpUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;

public class HttpDownloader {

	private static final String TAG = "HttpDownloader";

	/**
	 * Action of the broadcast sent by downloadFile when isNeedBroadCast is true; receivers must
	 * register for this exact string.
	 */
	public static final String ACTION_DOWNLOAD_FINISHED = "com.mimier.action.DOWNLOAD";

	private Context context;

	public HttpDownloader() {
		super();
	}

	public HttpDownloader(Context context) {
		super();
		this.context = context;
	}

	/**
	 * 下载指定url的文件到指定的文件位置
	 * 
	 * @param urlstr
	 *            指定的文件url地址
	 * @param filePath
	 *            保存文件的路径
	 * @param fileName
	 *            保存文件的文件名
	 * @return 下载后文件路径
	 */
	public File downloadFile(String urlstr, String filePath, String fileName) {
		return downloadFile(urlstr, filePath, fileName, false);
	}

	/**
	 * 下载指定url的文件到指定的文件位置
	 * 
	 * @param urlstr
	 *            指定的文件url地址
	 * @param filePath
	 *            保存文件的路径
	 * @param fileName
	 *            保存文件的文件名
	 * @return 下载后文件路径
	 */
	public File downloadFile(String urlstr, String filePath, String fileName, boolean isNeedBroadCast) {
		InputStream inStream = null;
		FileOutputStream fileOutputStream = null;
		HttpURLConnection urlConn = null;
		File file = null;
		try {
			// The path and name are joined with no separator added, so filePath must end with one,
			// e.g. "/sdcard/a/" + "b.apk".
			String filepath = filePath + fileName;
			file = new File(filepath);

			// Any old copy is deleted and an empty file is created first. After a non-200 response
			// the file is therefore zero bytes, and the length check below removes it.
			if (file.exists())
				file.delete();

			File rootFile = file.getParentFile();
			if (!rootFile.exists()) {
				rootFile.mkdirs();
			}
			file.createNewFile();

			urlConn = HttpUtil.getURLConnection(urlstr);
			urlConn.setDoInput(true);
			urlConn.connect();

			if (urlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				inStream = urlConn.getInputStream();
				fileOutputStream = new FileOutputStream(file);
				byte[] buffer = new byte[1024 * 8];
				int len = 0;
				while ((len = inStream.read(buffer)) > 0) {
					fileOutputStream.write(buffer, 0, len);
				}

				fileOutputStream.flush();
				fileOutputStream.close();
				inStream.close();
			}
			urlConn.disconnect();

			// The broadcast is sent whatever the response code was, and before the empty-file
			// check, so a receiver cannot assume the file exists.
			if (isNeedBroadCast) {
				Intent intent = new Intent();
				intent.setAction(ACTION_DOWNLOAD_FINISHED);
				context.sendBroadcast(intent);
			}

			if (file.exists() && file.isFile() && file.length() <= 1)// 下载失败的文件干掉
				file.delete();
		} catch (Exception e) {
			// Any failure, including directory creation or connecting, returns null. The length
			// check is skipped on this path, so a partly written file can remain on disk.
			e.printStackTrace();
			return null;
		} finally {
			closeQuietly(inStream, fileOutputStream, urlConn);
		}
		return file;
	}

	/**
	 * 下载指定url的图片到指定文件去
	 * 
	 * @param urlstr
	 *            指定的文件url地址
	 * @param filePath
	 *            保存文件的路径
	 * @return Drawable 下载下来的Drawable
	 */
	public Drawable downloadDrawable(String urlstr, File filePath) {
		if (TextUtils.isEmpty(urlstr) || filePath == null)
			return null;

		InputStream inStream = null;
		FileOutputStream fileOutputStream = null;
		HttpURLConnection urlConn = null;

		Drawable drawable = null;
		try {
			// An existing file counts as a cached copy and is decoded without any network access.
			if (!filePath.exists()) {
				File file = filePath.getParentFile();
				if (!file.exists()) {
					if (!file.mkdirs()) {
						LogUtil.error("创建缓存文件夹失败!");
					}
				}
				filePath.createNewFile();
				urlConn = HttpUtil.getURLConnection(urlstr);
				urlConn.setDoInput(true);
				urlConn.connect();

				if (urlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					inStream = urlConn.getInputStream();
					fileOutputStream = new FileOutputStream(filePath);
					byte[] buffer = new byte[1024 * 8];
					int len = 0;
					while ((len = inStream.read(buffer)) > 0) {
						fileOutputStream.write(buffer, 0, len);
					}

					fileOutputStream.flush();
					fileOutputStream.close();
					inStream.close();
				}
				urlConn.disconnect();
			}
			// Decoding runs on both the cached file and the freshly downloaded one.
			drawable = Drawable.createFromPath(filePath.getAbsolutePath());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeQuietly(inStream, fileOutputStream, urlConn);
		}

		// Runs even after an exception, so a zero- or one-byte file is never left to be taken as a
		// cache hit on the next call.
		if (filePath.exists() && filePath.isFile() && filePath.length() <= 1)// 下载失败的文件干掉
			filePath.delete();
		return drawable;
	}

	/**
	 * Closes the output before the input, then disconnects. It is called from finally, so on the
	 * success path the streams have already been closed once.
	 */
	private static void closeQuietly(InputStream in, FileOutputStream out, HttpURLConnection conn) {
		FileUtils.closeQuietly(out);
		FileUtils.closeQuietly(in);
		if (conn != null)
			conn.disconnect();
	}

	/**
	 * 取得inputstream
	 * 
	 * @param urlString
	 *            url地址
	 * @return InputStream 文件流
	 * @throws IOException
	 * @throws MalformedURLException
	 */
	public InputStream getInputStreamFromUrl(String urlString)
			throws MalformedURLException, IOException {
		// getInputStream opens the connection on demand. The caller must close the returned
		// stream, and the connection is never disconnected here.
		HttpURLConnection urlConn = HttpUtil.getURLConnection(urlString);
		InputStream inputStream = urlConn.getInputStream();
		return inputStream;
	}

}
