package com.obdato.mblog.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

public class FileUtils {

	/** 外部存储是否可用 */
	public static boolean isSDCardAvailible() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * True when the MIME type of uri is image/*: the provider's type for content://, else the one
	 * the file name implies.
	 */
	public static boolean isImage(Context context, Uri uri) {
		String type = context.getContentResolver().getType(uri);
		if (type == null) {
			type = URLConnection.guessContentTypeFromName(uri.getPath());
		}
		return type != null && type.startsWith("image/");
	}

	/**
	 * Writes bitmap as PNG to path (its folder is created if missing) and returns the file's Uri, or
	 * null if it cannot be written.
	 */
	public static Uri storeBitmapToFile(Context context, Bitmap bitmap, String path) {
		File file = new File(path);
		file.getParentFile().mkdirs();
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
				return null;
			}
			return Uri.fromFile(file);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			closeQuietly(out);
		}
	}

	/**
	 * Stores bitmap under Constants.TMP_DIR and returns the file's Uri as a string.
	 */
	public static String storeBitmapToFile(Context context, Bitmap bitmap) {
		Uri uri = storeBitmapToFile(context, bitmap, Constants.TMP_DIR + System.currentTimeMillis() + ".png");
		return uri == null ? null : uri.toString();
	}

	/**
	 * Path of the file behind uri: the path of a file:// Uri, or the MediaStore DATA column of a
	 * content:// one (null when the provider has none).
	 */
	public static String queryFileAbsolutePath(Context context, Uri uri) {
		if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
			return uri.getPath();
		}
		Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA },
				null, null, null);
		if (cursor == null) {
			return null;
		}
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Copies source over target. Returns false if anything could not be read or written.
	 */
	public static boolean copyFile(File source, File target) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(source);
			out = new FileOutputStream(target);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			closeQuietly(in);
			closeQuietly(out);
		}
	}

	/**
	 * Deletes everything inside dir (the folder itself stays, so caches can be written again) and
	 * returns the number of bytes freed.
	 */
	public static long deleteFile(File dir) {
		long freed = 0;
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory()) {
					freed += deleteFile(f);
					f.delete();
				} else {
					long length = f.length();
					if (f.delete()) {
						freed += length;
					}
				}
			}
		}
		return freed;
	}

	/**
	 * Decodes the image at path, halving its size until it has at most maxPixels pixels.
	 */
	public static Bitmap loadBitmapFromExternalStorage(String path, int maxPixels) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sampleSize = 1;
		while ((long) (options.outWidth / sampleSize) * (options.outHeight / sampleSize) > maxPixels) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(path, options);
	}

	static void closeQuietly(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				// nothing left to do
			}
		}
	}
}
