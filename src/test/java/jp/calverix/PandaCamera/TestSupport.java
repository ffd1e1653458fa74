package jp.calverix.PandaCamera;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** What the tests share: the launch, a camera picture, and waiting for the app's work. */
public class TestSupport {

	/** Home as the launcher starts it, through the manifest's MAIN/LAUNCHER entry. */
	static Activity launch() throws Exception {
		// AsyncTask work runs at once; its result still comes through the main looper.
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
		Media.rows.clear();
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<?> start = Class.forName(intent.getComponent().getClassName());
		return (Activity) Robolectric.buildActivity(start.asSubclass(Activity.class), intent).setup().get();
	}

	/** Plays the media provider: a scanned file, a gallery picture or an inserted one is a row with a file. */
	public static class Media extends ContentProvider {
		static final List<File> rows = new ArrayList<File>();

		public boolean onCreate() {
			return true;
		}

		public Bundle call(String method, String path, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new File(path)));
			return out;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return add(uri, new File(getContext().getCacheDir(), "media" + rows.size()));
		}

		static Uri add(Uri table, File file) {
			rows.add(file);
			return ContentUris.withAppendedId(table, rows.size() - 1);
		}

		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			File file = rows.get((int) ContentUris.parseId(uri));
			if (file == null) {
				throw new FileNotFoundException(uri + " has no file");
			}
			return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
		}

		public int update(Uri uri, ContentValues values, String where, String[] args) {
			return 1;
		}

		/** A row's DATA column: its file's path, if it has a file. */
		public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
			MatrixCursor row = new MatrixCursor(columns);
			File file = rows.get((int) ContentUris.parseId(uri));
			row.addRow(new Object[] { file == null ? null : file.getPath() });
			return row;
		}

		public String getType(Uri uri) {
			return null;
		}

		public int delete(Uri uri, String where, String[] args) {
			return 0;
		}
	}

	/** A JPEG as a camera takes it: left half red, right half blue, with an EXIF orientation. */
	static File picture(File file, int width, int height, int orientation) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		Canvas canvas = new Canvas(bitmap);
		canvas.clipRect(0, 0, width / 2, height);
		canvas.drawColor(Color.RED);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
		out.close();
		ExifInterface exif = new ExifInterface(file.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
		exif.saveAttributes();
		return file;
	}

	/** Runs the main looper until done holds; other threads get ten seconds. */
	static void idleUntil(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("the app did not finish its work");
	}
}
