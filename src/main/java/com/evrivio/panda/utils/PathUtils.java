package com.evrivio.panda.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class PathUtils {

	private PathUtils() {
	}

	/**
	 * The local file path of a file or content Uri, or null when the provider names none. An
	 * image from Google Photos gives "FOTOS" unless acceptGoogle is set.
	 */
	public static String getPath(Context context, Uri uri, boolean acceptGoogle) {
		// A file Uri already carries its path.
		if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		// The authority may be null, hence the check before startsWith.
		if (!acceptGoogle && uri.getAuthority() != null
				&& uri.getAuthority().startsWith("com.google.android.apps.photos")) {
			return "FOTOS";
		}
		String path = null;
		Cursor cursor = context.getContentResolver().query(uri,
				new String[]{MediaStore.Images.Media.DATA}, null, null, null);
		if (cursor != null) {
			try {
				// A null or empty cursor leaves the path null.
				if (cursor.moveToFirst()) {
					// This throws if the provider has no DATA column.
					path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
				}
			} finally {
				cursor.close();
			}
		}
		return path;
	}
}
