/*
 * Lets the user pick an image with the camera or from the gallery, optionally passes it through a
 * square crop activity, and returns it as an ImageFile with a bitmap and a path.
 * startSelectionImage opens the two-option dialog and starts the chosen activity. The caller then
 * forwards every activity result to getImageOnActivityResult on the same instance, because
 * newProfileImage and imageFile carry state between calls. When a crop is started, the first
 * result returns an empty ImageFile, and the cropped image arrives with a second result under a
 * crop request code.
 */
package com.evrivio.panda.images;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.evrivio.panda.R;
import com.evrivio.panda.beans.ImageFile;
import com.evrivio.panda.utils.BitmapUtils;
import com.evrivio.panda.utils.PathUtils;
import com.evrivio.panda.utils.Utils;

import java.io.File;
import java.util.List;

/**
 * Usado para selecionar a imagem de perfil do usuário, escolhendo entre galeria
 * ou camera
 */
public class ImageChooserManager {

	/**
	 * Request codes for every activity started here; getImageOnActivityResult dispatches on them,
	 * so the caller must forward the code unchanged.
	 */
	private static final int PICK_FROM_CAMERA = 1;
	private static final int PICK_FROM_FILE = 0;
	private static final int CROP_IMAGE_FROM_CAMERA = 2;
	private static final int CROP_IMAGE_FROM_GALLERY = 3;

	/**
	 * RESULT_OK matches Activity.RESULT_OK (-1); RESULT_ERROR is used only internally, as doCrop's
	 * return when no crop app exists.
	 */
	private static final int RESULT_OK = -1;
	private static final int RESULT_ERROR = -2;

	/**
	 * URI of the image being handled: set before the camera starts, or after a gallery result, and
	 * read later by the crop, no-crop and cancel paths.
	 */
	private Uri newProfileImage;
	/**
	 * Result handed back to the caller; replaced by an empty instance when a crop starts, so that
	 * the crop result fills it in.
	 */
	private ImageFile imageFile = new ImageFile();

	public void startSelectionImage(final Activity activity) {

		final CharSequence[] items = {
				getTextFromResources(activity,
						R.string.image_file_option_camera),
				getTextFromResources(activity,
						R.string.image_file_option_gallery) };

		final ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(
				activity, android.R.layout.select_dialog_item, items);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(getTextFromResources(activity,
				R.string.image_file_select_image));
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				// Item 0 is the camera entry, matching the order of items.
				if (item == 0) {
					Intent intent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
                    // The timestamp gives each capture its own file in the external storage root,
                    // e.g. tmp_avatar_1700000000000.jpg.
                    File imageFile = new File(Environment.getExternalStorageDirectory(),
                            "tmp_avatar_" + System.currentTimeMillis() + ".jpg");
                    newProfileImage = Uri.fromFile(imageFile);

					intent.putExtra(MediaStore.EXTRA_OUTPUT, newProfileImage);

					try {
						intent.putExtra("return-data", true);
						activity.startActivityForResult(intent,
								PICK_FROM_CAMERA);
					} catch (ActivityNotFoundException e) {
						// Only logged, so no result arrives and newProfileImage points at a file
						// that was never written.
						Log.e("TALK", "Activity nao encontrada.", e);
					}
				} else {
					Intent intent = new Intent();

					intent.setType("image/*");
					intent.setAction(Intent.ACTION_GET_CONTENT);

					activity.startActivityForResult(Intent.createChooser(
							intent,
							activity.getResources().getString(
									R.string.image_file_choose)),
							PICK_FROM_FILE);
				}
			}
		});

		final AlertDialog dialog = builder.create();
		dialog.show();
	}

	public ImageFile getImageOnActivityResult(Activity activity, int requestCode,
			int resultCode, Intent data, boolean doCrop, boolean acceptGoogle) {
		// Any result other than OK falls through to the clearing branch at the end.
		if (resultCode == RESULT_OK) {
			if (requestCode == PICK_FROM_CAMERA) {
				int resultCamera = RESULT_OK;
				// When a crop activity is started, an empty ImageFile is returned now and the
				// cropped image comes with CROP_IMAGE_FROM_CAMERA; if no crop app exists,
				// treatNoCrop decodes the capture directly.
				if (doCrop) {
					resultCamera = doCrop(activity, CROP_IMAGE_FROM_CAMERA);
					imageFile = new ImageFile();
				} else {
					imageFile = getImageFileWithoutCrop(activity, false);
				}

				treatNoCrop(activity, resultCamera, false);

			} else if (requestCode == PICK_FROM_FILE) {
				if (data != null) {

					try {
						// If resolving the path throws, including when path is null at the equals
						// call, the content URI itself is used instead of a file URI.
						String path = PathUtils.getPath(activity,
								data.getData(), acceptGoogle);

						// The marker "FOTOS" from the path helper stops handling with a toast and
						// returns the current imageFile unchanged.
						if (path.equals("FOTOS")) {
							Utils.toast(activity, R.string.image_error_google);
							return imageFile;
						}
						newProfileImage = Uri.fromFile(new File(path));
					} catch (Exception e) {
						newProfileImage = data.getData();
					}

					int resultGallery = RESULT_OK;

					if (doCrop) {
						resultGallery = doCrop(activity,
								CROP_IMAGE_FROM_GALLERY);
						imageFile = new ImageFile();
					} else {
						imageFile = getImageFileWithoutCrop(activity, true);
					}

					treatNoCrop(activity, resultGallery, true);
				}
			} else if (requestCode == CROP_IMAGE_FROM_CAMERA) {
				// The bitmap comes from the "data" extra because doCrop requested return-data; the
				// recorded path names the temporary capture, which is deleted just below.
				String path = newProfileImage.getPath();

				Bitmap photo = (Bitmap) data.getParcelableExtra("data");

				imageFile.setImage(photo);
				imageFile.setPath(path);

				File f = new File(newProfileImage.getPath());
				if (f.exists())
					f.delete();

			} else if (requestCode == CROP_IMAGE_FROM_GALLERY) {
				// The gallery original is never deleted; only its resolved path is stored next to
				// the cropped bitmap.
				String path = PathUtils.getPath(activity, newProfileImage,
						acceptGoogle);

				Bitmap photo = (Bitmap) data.getParcelableExtra("data");

				imageFile.setImage(photo);
				imageFile.setPath(path);
			}
		} else {
			// On cancel or failure the result is cleared and the temporary camera file is removed;
			// a gallery pick points at the user's own photo, which stays.
			imageFile.setImage(null);
			imageFile.setPath("");
            if (newProfileImage != null && (requestCode == PICK_FROM_CAMERA || requestCode == CROP_IMAGE_FROM_CAMERA)) {
                File fileFromCamera = new File(newProfileImage.getPath());
                if (fileFromCamera != null && fileFromCamera.exists())
                    fileFromCamera.delete();
            }
		}

		return imageFile;
	}

	/**
	 * Acts only when doCrop reported RESULT_ERROR; with doCrop false the value stays RESULT_OK, so
	 * the image is not decoded twice.
	 */
	private void treatNoCrop(Activity activity, int resultCamera, boolean gallery) {
		if (resultCamera == RESULT_ERROR)
			imageFile = getImageFileWithoutCrop(activity, gallery);
	}

	/**
	 * Builds a new ImageFile from newProfileImage; if an exception occurs, the partly filled
	 * instance is returned, possibly with no image and no path.
	 */
	private ImageFile getImageFileWithoutCrop(Activity activity, boolean gallery) {
		ImageFile imageFile = new ImageFile();

		try {
			if (gallery) {
				String path = PathUtils.getPath(activity, newProfileImage, true);
				Bitmap bitmap = BitmapUtils.getBitmap(newProfileImage, activity, path);
				// A gallery file that cannot be decoded still yields an ImageFile with its path
				// and a null image, after a toast.
				if (bitmap == null)
					Utils.toast(activity, R.string.image_error_invalid);
				imageFile.setImage(bitmap);
				imageFile.setPath(path);

			} else { // camera
				String path = newProfileImage.getPath();
				File file = new File(path);
				Bitmap bitmap = BitmapUtils.getBitmap(newProfileImage, activity, path);
				imageFile.setImage(bitmap);
				imageFile.setPath(path);
				// The temporary capture is removed once it has been decoded into memory.
				if (file.exists())
					file.delete();
			}
		} catch (Exception e) {
			Log.e("TALK", "Erro ao obter imagem.", e);
		}

		return imageFile;
	}

	/**
	 * Returns RESULT_ERROR with a toast when no activity handles the crop action; otherwise it
	 * starts the crop with typeOfCrop as the request code and returns RESULT_OK.
	 */
	private int doCrop(Activity activity, int typeOfCrop) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setType("image/*");
		List<ResolveInfo> list = activity.getPackageManager()
				.queryIntentActivities(intent, 0);
		int size = list.size();
		if (size == 0) {
			Toast.makeText(
					activity,
					getTextFromResources(activity, R.string.image_file_no_crop_app),
					Toast.LENGTH_SHORT).show();
			return RESULT_ERROR;
		} else {
			intent.setData(newProfileImage);

			// Square 1:1 crop scaled to 256x256 pixels, with the bitmap returned in the result's
			// "data" extra.
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("outputX", 256);
			intent.putExtra("outputY", 256);

			intent.putExtra("return-data", true);
			intent.putExtra("scale", true);

			// always uses the first crop app found
			Intent i = new Intent(intent);
			ResolveInfo res = list.get(0);

			i.setComponent(new ComponentName(res.activityInfo.packageName,
					res.activityInfo.name));

			activity.startActivityForResult(i, typeOfCrop);
		}

		return RESULT_OK;
	}

	private CharSequence getTextFromResources(Activity activity, int id) {
		return activity.getResources().getText(id);
	}
}
