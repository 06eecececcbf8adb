/*
 * Loads images from Firebase Storage into ImageViews. Profile and room images go through Glide
 * with FirebaseImageLoader, a circle transform and no disk cache, reading profile/<id>.jpg. img
 * uses a local folder as its cache instead: on a miss it shows a placeholder, downloads
 * images/<id>.jpg into that folder, decodes it and, for a positive size, saves a "-resize.jpg"
 * copy, which getFromCache reads on later calls.
 */
package com.evrivio.panda.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.util.Log;
import android.widget.ImageView;

import com.evrivio.panda.R;
import com.evrivio.panda.utils.CircleTransform;
import com.evrivio.panda.utils.Utils;
import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.firebase.ui.storage.images.FirebaseImageLoader;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageManager {

	/**
	 * Obtained once when the class loads and shared by every method.
	 */
	private static FirebaseStorage storage = FirebaseStorage.getInstance();

	private ImageManager() {
	}

	/**
	 * Same source as profileCircle, but with a different placeholder and with Glide's memory cache
	 * left at its default.
	 */
	public static void roomSmallCircle(Context ctx, String user, final ImageView view) {
		
		StorageReference storageRef = storage.getReference();

		StorageReference imagesRef = storageRef.child("profile/" + user + ".jpg");
		
		Glide.with(ctx)
			.using(new FirebaseImageLoader())
			.load(imagesRef)
			.diskCacheStrategy( DiskCacheStrategy.NONE)
			.placeholder(R.drawable.empty_category)
			.transform(new CircleTransform(ctx))
			.into(view);
	}
	
	public static void profileCircle(Context ctx, String id, final ImageView view) {
		profileCircle( ctx,  id,  view, false);
	}
	
	/**
	 * nocache only skips Glide's memory cache; the disk cache is always disabled, so each load
	 * without a memory hit fetches from storage.
	 */
	public static void profileCircle(Context ctx, String id, final ImageView view, boolean nocache) {
		
		StorageReference storageRef = storage.getReference();

		StorageReference imagesRef = storageRef.child("profile/" + id + ".jpg");
		
		DrawableTypeRequest<StorageReference> req = Glide.with(ctx)
			.using(new FirebaseImageLoader())
			.load(imagesRef);
		
		req.skipMemoryCache( nocache);
		req.diskCacheStrategy( DiskCacheStrategy.NONE);
		req.placeholder(R.drawable.no_profile_image);
		req.transform(new CircleTransform(ctx));
		req.into(view);
	}

	public static void img(Context ctx, final String id, final int size,
			final ImageView view) {

		File dir = Utils.getImageFolder();

		// With no image folder, the view is left untouched.
		if (dir == null)
			return;

		Bitmap bmp = getFromCache(dir, id, size);
		if (bmp != null) {
			view.setImageBitmap(bmp);
		} else {
			view.setImageResource(R.drawable.no_image);
			// The view keeps the placeholder until the download finishes and the listener sets the
			// bitmap.
			getFromFB(dir, id, view, size);
		}
	}

	private static void getFromFB(final File dir, final String id,
			final ImageView view, final int size) {

		try {
			String filename = id + ".jpg";

			final File file = new File(dir, filename);

			StorageReference storageRef = storage.getReference();

			StorageReference imagesRef = storageRef.child("images/" + id
					+ ".jpg");
			imagesRef.getFile(file)
					.addOnSuccessListener(
							new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
								@Override
								public void onSuccess(
										FileDownloadTask.TaskSnapshot taskSnapshot) {
									// Decodes the full downloaded file (size 0), since the resized
									// copy does not exist yet.
									Bitmap bmp = getFromCache(dir, id, 0);
									// Writing the resized copy means the next img call with a
									// positive size hits the cache.
									if (size > 0)
										bmp = resize(bmp, size, new File(dir, id
											+ "-resize.jpg"));
									view.setImageBitmap(bmp);
								}
							}).addOnFailureListener(new OnFailureListener() {

						@Override
						public void onFailure(@NonNull Exception exception) {
							exception.printStackTrace();
						}
					});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Reads id-resize.jpg when size is positive and id.jpg otherwise; e.g. id "abc" with size 100
	 * reads abc-resize.jpg. A missing or unreadable file returns null.
	 */
	private static Bitmap getFromCache(File dir, String id, int size) {
		String filename = id;
		if (size > 0)
			filename += "-resize.jpg";
		else
			filename += ".jpg";

		FileInputStream fileStream = null;
		Bitmap bitmap = null;
		try {
			fileStream = new FileInputStream(new File(dir, filename));
			bitmap = BitmapFactory.decodeStream(fileStream);
		} catch (Throwable e) {
			Log.e("TALK", "Erro ao ler do cache", e);
		} finally {
			if (fileStream != null) {
				try {
					fileStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return bitmap;
	}

	/**
	 * Scales to a width of maxSize while keeping the aspect ratio, in integer math: 800x600 with
	 * maxSize 200 gives 200x150. It also writes the result as a JPEG at quality 100; on any
	 * exception it returns whatever was created, possibly null.
	 */
	private static Bitmap resize(Bitmap bmp, int maxSize, File file) {

		Bitmap resizedBitmap = null;
		try {

			int width = bmp.getWidth();
			int height = bmp.getHeight();
			int newWidth = maxSize;
			int newHeight = maxSize * height / width;

			resizedBitmap = Bitmap.createScaledBitmap(bmp, newWidth, newHeight,
					false);

			FileOutputStream fos = new FileOutputStream(file);
			resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.close();

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return resizedBitmap;
	}

	private static final int CORE_POOL_SIZE = 5;
	private static final int MAXIMUM_POOL_SIZE = 128;
	private static final int KEEP_ALIVE = 1;

	private static final int HOURS_24 = 24 * 60 * 60 * 1000;
}
