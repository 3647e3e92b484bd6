/*
 * Returns a Uri's last path segment, e.g. "/blog/42" gives "42"; an empty path throws.
 */
package com.obdato.mblog.db.util;

import android.net.Uri;

import java.util.List;

public class UriUtil {
	
	public static String analyzeId(Uri uri){
		List<String> list = uri.getPathSegments();
		int size = list.size();
				
		return list.get(size-1);
	}
	
}
