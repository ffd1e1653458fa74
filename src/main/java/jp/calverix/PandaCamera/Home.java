/*
 * Home screen activity that starts either the camera or the gallery picker and stages the chosen
 * photo as a JPEG file in the app's cache directory. It then sends the photo to a square crop
 * screen and passes the cropped result to the image editor. Each step is a startActivityForResult
 * call whose request code routes the result back into onActivityResult, which launches the next
 * step. The static mImageCaptureUri carries the working image between these steps. A launcher
 * start plays a two-stage splash animation, and leaving with Back empties the cache directory.
 */
package jp.calverix.PandaCamera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.droid4you.util.cropimage.CropImage;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.calverix.PandaCamera.config.Config;
import jp.calverix.PandaCamera.image.ImageEditorScreen;
import jp.calverix.PandaCamera.ultility.Ultility;

public class Home extends Activity {
	/**
	 * Request codes handed to startActivityForResult; onActivityResult switches on them to pick
	 * the next step, and both crop codes lead to the editor.
	 */
	public final static int ACTIVITY_CAPTURE_IMAGE = 10001;
	public final static int ACTIVITY_SELECT_IMAGE = 10002;
	public final static int ACTIVITY_CROP_IMAGE_CAPTURE = 10003;
	public final static int ACTIVITY_CROP_IMAGE_GALARY = 10004;
	private String nameImage;
	/**
	 * Working image for the capture, crop and editor chain; it is static, so it outlives this
	 * instance, and it is also written to and read back from the instance state bundle under
	 * "uri".
	 */
	private static Uri mImageCaptureUri;

	ViewGroup load, cover, mainBtnGroupp;
	Animation loadAnimationIn, loadAnimationOut;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Save the user's current state
		super.onSaveInstanceState(outState);
		outState.putParcelable("uri", mImageCaptureUri);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Restore the saved image uri
		super.onRestoreInstanceState(savedInstanceState);
		mImageCaptureUri = (Uri) savedInstanceState.get("uri");
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.home);

		load = (ViewGroup) findViewById(R.id.load);
		// Making the overlays clickable lets them take touches while visible, so the buttons
		// underneath cannot be pressed during the splash.
		load.setClickable(true);
		cover = (ViewGroup) findViewById(R.id.cover);
		cover.setClickable(true);
		mainBtnGroupp = (ViewGroup) findViewById(R.id.main_btn_group);

		// Only a launch with ACTION_MAIN plays the splash; any other intent, or one without an
		// action, hides both overlays at once.
		if (getIntent().getAction() != null
				&& getIntent().getAction()
						.equalsIgnoreCase(Intent.ACTION_MAIN)) {
			load();
		} else {
			cover.setVisibility(View.GONE);
			load.setVisibility(View.GONE);
		}
	}

	// get the last path of image in gallery
	private String getLastImagePath() {
		// Sorting by _id descending makes the first row the most recently added image; its DATA
		// column holds a file path, and an empty result gives null.
		final String[] imageColumns = { MediaStore.Images.Media._ID,
				MediaStore.Images.Media.DATA };

		final String imageWhere = null;
		final String[] imageArguments = null;

		final Cursor imageCursor = managedQuery(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageColumns,
				imageWhere, imageArguments, "_id DESC");
		final int column_index_data = imageCursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

		if (imageCursor.moveToFirst()) {
			return imageCursor.getString(column_index_data);
		} else {
			return null;
		}
	}

	/** Create a File for saving an image */
	private Uri getOutputMediaUri() {
		// Returns null when the cache directory cannot be created; on success it also sets
		// nameImage and mImageCaptureUri as side effects.
		File mediaStorageDir = new File(Ultility.getCacheDir(this));
		// Create the storage directory if it does not exist
		if (!mediaStorageDir.exists()) {
			if (!mediaStorageDir.mkdirs()) {
				return null;
			}
		}
		// Create a media file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
				.format(new Date());
		// The name has one-second resolution, so two calls within the same second give the same
		// path and the later write replaces the earlier file.
		nameImage = "IMG_" + timeStamp + ".jpg";

		mImageCaptureUri = Uri.fromFile(new File(mediaStorageDir.getPath()
				+ File.separator + nameImage));
		return mImageCaptureUri;
	}

	public static boolean isSdPresent() {
		// Only MEDIA_MOUNTED counts; read-only or removed storage returns false.
		return android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED);
	}

	public void onClick(View v) {

		// Dispatches on the tapped view's id; unknown ids do nothing.
		switch (v.getId()) {
		case R.id.capture_image:

			Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			Uri path = getOutputMediaUri();

			ContentValues values = new ContentValues();

			values.put(MediaStore.Images.Media.TITLE, nameImage);

			// EXTRA_OUTPUT asks the camera app to write the full picture to the cache file, which
			// is the file the capture result handler waits for.
			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, path);
			cameraIntent.putExtra("return-data", false);
			startActivityForResult(cameraIntent, ACTIVITY_CAPTURE_IMAGE);
			// Zero animation ids suppress the transition between activities.
			overridePendingTransition(0, 0);

			break;
		case R.id.select_image:
			Intent i = new Intent(Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(i, ACTIVITY_SELECT_IMAGE);
			overridePendingTransition(0, 0);
			break;
		case R.id.home_hotnpod:
			Intent i2 = new Intent(Intent.ACTION_VIEW);
			// Both link buttons open a URL taken from string resources with ACTION_VIEW, leaving
			// the choice of app to the system.
			i2.setData(Uri.parse(getString(R.string.more_app_page_link)));
			startActivity(i2);
			overridePendingTransition(R.anim.diagslide_enter,
					R.anim.diagslide_leave);
			break;
		case R.id.visit_website:
			Intent i3 = new Intent(Intent.ACTION_VIEW);
			i3.setData(Uri.parse(getString(R.string.home_page_link)));
			startActivity(i3);
			overridePendingTransition(R.anim.diagslide_enter,
					R.anim.diagslide_leave);
			break;
		default:
			break;
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
		case ACTIVITY_CAPTURE_IMAGE:
			if (resultCode == RESULT_OK) {
				// With no result URI, polls every 100 ms, for 3 s at most, until the file at the
				// output path chosen in onClick exists.
				if (data != null && data.getData() == null) {
					File f = new File(mImageCaptureUri.getPath());
					for (int tries = 0; !f.exists() && tries < 30; tries++) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				// A URI returned by the camera replaces the prepared output path; otherwise the
				// file named through EXTRA_OUTPUT is cropped.
				if (data != null && data.getData() != null) {
					mImageCaptureUri = data.getData();
				}
				if (mImageCaptureUri != null) {
					doCrop(this, mImageCaptureUri, ACTIVITY_CROP_IMAGE_CAPTURE,
							-1);
				}
			}
			break;
		case ACTIVITY_SELECT_IMAGE:
			if (resultCode == RESULT_OK) {
				Uri selectedImage = data.getData();
				if (selectedImage != null) {
					String[] projection = { MediaStore.Images.Media.DATA };
					// Resolves the picked content URI to a file path through its DATA column, read
					// from the first row.
					Cursor cursor = managedQuery(selectedImage, projection,
							null, null, null);
					startManagingCursor(cursor);
					int column_index = cursor
							.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					cursor.moveToFirst();
					String imagePath = cursor.getString(column_index);

					stopManagingCursor(cursor);

					// copy the picked image into the cache dir; fall back to the original uri
					BufferedInputStream in = null;
					BufferedOutputStream out = null;
					try {
						// A fresh cache file receives the copy, so the crop and editor work on a
						// file in the directory that onBackPressed clears rather than on the
						// gallery original.
						mImageCaptureUri = getOutputMediaUri();

						in = new BufferedInputStream(
								new FileInputStream(imagePath));
						out = new BufferedOutputStream(new FileOutputStream(
								mImageCaptureUri.getPath()));

						byte[] buf = new byte[1024];
						// Copies in 1 KB blocks until read stops returning a positive count; a
						// 3,000-byte file takes reads of 1024, 1024 and 952 bytes.
						for (int len; (len = in.read(buf)) > 0;) {
							out.write(buf, 0, len);
						}

						// in is cleared after closing so the catch block does not close it again
						// if out.close then throws.
						in.close();
						in = null;
						out.close();
					} catch (Exception e) {
						try {
							if (in != null)
								in.close();
							if (out != null)
								out.close();
						} catch (IOException ioe) {
						}
						System.out
								.println("Cannot copy image from library. Use the image directly");
						// Any failure, such as an unreadable path, a cache directory that cannot
						// be made (null URI) or a write error, falls back to cropping the picked
						// content URI itself.
						mImageCaptureUri = selectedImage;
					}

					doCrop(this, mImageCaptureUri, ACTIVITY_CROP_IMAGE_GALARY,
							-1);
				}
			}
			break;
		case ACTIVITY_CROP_IMAGE_CAPTURE:
		case ACTIVITY_CROP_IMAGE_GALARY:
			if (resultCode == RESULT_OK) {
				// If the crop screen reports a URI it becomes the working image; otherwise the URI
				// handed to doCrop is kept.
				if (data != null && data.getData() != null) {
					mImageCaptureUri = data.getData();
				}
				Intent i = new Intent(Home.this, ImageEditorScreen.class);
				// The editor receives the image under the same "uri" key used for the saved state.
				i.putExtra("uri", mImageCaptureUri);
				startActivity(i);
				overridePendingTransition(0, 0);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Starts the crop screen for a square crop of the given image and returns that same URI; the
	 * result arrives in the caller's onActivityResult under request_code.
	 */
	public static Uri doCrop(Activity context, Uri mImageCaptureUri,
			int request_code, int camId) {
		final Intent intent = new Intent(context, CropImage.class);
		// Uri.getPath is a file system path only for file URIs; for a content URI it is just the
		// URI's path part.
		intent.putExtra("image-path", mImageCaptureUri.getPath());
		try {
			InputStream inputStream = context.getContentResolver()
					.openInputStream(mImageCaptureUri);
			BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
			// Decoding only the bounds yields the width and height without loading any pixels.
			bitmapOptions.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(inputStream, null, bitmapOptions);
			inputStream.close();
			int imageWidth = bitmapOptions.outWidth;
			int imageHeight = bitmapOptions.outHeight;

			int min = Math.min(imageWidth, imageHeight);
			final Display display = context.getWindowManager()
					.getDefaultDisplay();

			// The target for the image's shorter side is the screen's shorter side, raised to at
			// least Config.MIN_IMAGE_SIZE.
			int displaySize = Math.max(
					Math.min(display.getWidth(), display.getHeight()), Config.MIN_IMAGE_SIZE);
			// Example: a 3000 × 4000 image with displaySize 720 gives round(4.17) = 4; an image
			// whose shorter side is 300 gives round(0.42) = 0, which is raised to 1.
			int scale = Math.round((float) min / displaySize);
			if (scale <= 0) {
				scale = 1;
			}
			// Continuing the examples: ceil(3000 / 4) = 750 px and ceil(300 / 1) = 300 px, so
			// small images are never enlarged.
			final int imageSize = (int) Math.ceil((double) min / scale);
			intent.putExtra("outputX", imageSize);
			intent.putExtra("outputY", imageSize);

		} catch (IOException e2) {
			// If the stream cannot be opened or read, outputX and outputY are left unset.
			e2.printStackTrace();
		}

		ExifInterface exif;
		int rotate = 0;
		try {
			// EXIF is read from getPath, so the orientation is found only when that names a real
			// file; on IOException rotate stays 0.
			exif = new ExifInterface(mImageCaptureUri.getPath());

			int exifOrienation = exif
					.getAttributeInt(ExifInterface.TAG_ORIENTATION,
							ExifInterface.ORIENTATION_NORMAL);
			switch (exifOrienation) {
			case ExifInterface.ORIENTATION_NORMAL:
				rotate = 0;
				break;
			// The crop can only turn: flip and transpose codes get the turn that leaves
			// the picture upright, mirrored left to right.
			case ExifInterface.ORIENTATION_ROTATE_90:
			case ExifInterface.ORIENTATION_TRANSPOSE:
				rotate = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
			case ExifInterface.ORIENTATION_FLIP_VERTICAL:
				rotate = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
			case ExifInterface.ORIENTATION_TRANSVERSE:
				rotate = 270;
				break;
			default:
				rotate = 0;
				break;
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		intent.putExtra("rotate", rotate);
		// A 1:1 aspect with JPEG output and return-data false requests a square JPEG rather than a
		// bitmap in the result extras.
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("scale", true);
		intent.putExtra("return-data", false);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true); // no face detection

		context.startActivityForResult(intent, request_code);
		context.overridePendingTransition(0, 0);
		return mImageCaptureUri;
	}
	
	/**
	 * Return true if the screen size is large or bigger.
	 * @param context - An application context
	 * @return true if this is a tablet device
	 */
	public static boolean isTablet(Context context) {
		// The mask isolates the size bits; comparing with >= also counts xlarge screens, while an
		// undefined size (0) gives false.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
	
	public void load() {
		// setDuration overrides the duration in the animation resource, making each phase two
		// seconds.
		loadAnimationIn = AnimationUtils.loadAnimation(this, R.anim.load_in);
		loadAnimationIn.setDuration(2000);
		loadAnimationIn.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
	
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
	
			@Override
			public void onAnimationEnd(Animation animation) {
				// When the first phase ends the cover is removed and the loading view starts its
				// exit, so the splash lasts about four seconds in all.
				cover.setVisibility(View.GONE);
				load.startAnimation(loadAnimationOut);
			}
		});
	
		loadAnimationOut = AnimationUtils.loadAnimation(this, R.anim.load_out);
		loadAnimationOut.setDuration(2000);
		loadAnimationOut.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
	
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
	
			@Override
			public void onAnimationEnd(Animation animation) {
				// A view that keeps its (fill-after) animation still takes touches while gone.
				load.clearAnimation();
				load.setVisibility(View.GONE);
			}
		});
		load.startAnimation(loadAnimationIn);
	}
	
	@Override
	public void onBackPressed() {
		// Back clears the staged and copied images; only direct entries of the directory are
		// deleted, and listFiles returns null when it cannot be read.
		File dir = new File(Ultility.getCacheDir(this));
		if(dir.exists()) {
			File[] files = dir.listFiles();
			if(files != null) {
				for(File file : files) {
					file.delete();
				}
			}
		}
		super.onBackPressed();
	}
}
