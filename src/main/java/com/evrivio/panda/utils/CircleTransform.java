/*
 * Glide bitmap transformation for round images: it takes the centred square of the source, whose
 * side is the shorter edge, and paints it as an anti-aliased circle through a shader.
 */
package com.evrivio.panda.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

/**
 * Glide transformation that crops the centre square of an image into a circle.
 */
public class CircleTransform extends BitmapTransformation {

	public CircleTransform(Context context) {
		super(context);
	}

	@Override
	protected Bitmap transform(BitmapPool pool, Bitmap source, int outWidth, int outHeight) {
		// The requested outWidth and outHeight are not used; a 300x200 source always gives a
		// 200x200 result.
		int size = Math.min(source.getWidth(), source.getHeight());
		// A pooled bitmap of the right size is reused when Glide has one, otherwise a new one is
		// allocated.
		Bitmap result = pool.get(size, size, Bitmap.Config.ARGB_8888);
		if (result == null) {
			result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		}
		BitmapShader shader = new BitmapShader(source, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP);
		Matrix matrix = new Matrix();
		// Moves the shader so the square sits centred on the result: for 300x200 the shift is
		// (-50, 0), cutting 50 px from each side.
		matrix.setTranslate(-(source.getWidth() - size) / 2f, -(source.getHeight() - size) / 2f);
		shader.setLocalMatrix(matrix);
		Paint paint = new Paint();
		paint.setShader(shader);
		paint.setAntiAlias(true);
		float r = size / 2f;
		new Canvas(result).drawCircle(r, r, r, paint);
		return result;
	}

	@Override
	public String getId() {
		// Glide keys cached results on this id, so it must change whenever the drawing changes.
		return "com.evrivio.panda.utils.CircleTransform";
	}
}
