package com.evrivio.panda.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {
	/**
	 * Longest side, in pixels, that a decoded image is scaled down to at most.
	 */
	private static final int MAX_SIZE = 1024;

	private BitmapUtils() {
	}

	/**
	 * Decodes the image at path, or from the Uri when path is null, halving it until it fits
	 * MAX_SIZE. Returns null when the data is not an image.
	 */
	public static Bitmap getBitmap(Uri uri, Context context, String path) throws IOException {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// The first pass only reads the size and allocates no pixels. For data that is not an
		// image both sizes stay -1, so sample stays 1 and the second decode returns null.
		opts.inJustDecodeBounds = true;
		decode(uri, context, path, opts);
		int sample = 1;
		// Example: a 3000x2000 image gives 1500, then 750 at sample 4, so it decodes at 750x500.
		while (Math.max(opts.outWidth, opts.outHeight) / sample > MAX_SIZE) {
			sample *= 2;
		}
		// New options, so the second pass decodes pixels and does not only read the bounds again.
		opts = new BitmapFactory.Options();
		opts.inSampleSize = sample;
		return decode(uri, context, path, opts);
	}

	private static Bitmap decode(Uri uri, Context context, String path, BitmapFactory.Options opts)
			throws IOException {
		if (path != null) {
			return BitmapFactory.decodeFile(path, opts);
		}
		// Each pass opens the Uri again, since the first read used up its stream.
		InputStream in = context.getContentResolver().openInputStream(uri);
		try {
			return BitmapFactory.decodeStream(in, null, opts);
		} finally {
			in.close();
		}
	}
}
