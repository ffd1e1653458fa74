package com.droid4you.util.cropimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for the droid4you crop library's CropImage screen, which no registry serves. It
 * offers no crop frame to drag: it turns the picture at "image-path" by "rotate" degrees, cuts
 * the centred "aspectX":"aspectY" part, scales it to "outputX" x "outputY", saves it over
 * "image-path" in "outputFormat" and finishes with RESULT_OK and that file's Uri. A picture it
 * can't read or write ends with RESULT_CANCELED.
 */
public class CropImage extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		String path = extras.getString("image-path");
		Bitmap picture = BitmapFactory.decodeFile(path);
		if (picture != null) {
			try {
				save(crop(picture, extras), path, extras.getString("outputFormat"));
				setResult(RESULT_OK, new Intent().setData(Uri.fromFile(new File(path))));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		finish();
	}

	private Bitmap crop(Bitmap picture, Bundle extras) {
		Matrix matrix = new Matrix();
		matrix.postRotate(extras.getInt("rotate"));
		Bitmap turned = Bitmap.createBitmap(picture, 0, 0, picture.getWidth(), picture.getHeight(), matrix, true);

		// the largest centred part of the asked aspect
		int aspectX = extras.getInt("aspectX", 1), aspectY = extras.getInt("aspectY", 1);
		int w = turned.getWidth(), h = turned.getHeight();
		int cutWidth = Math.min(w, h * aspectX / aspectY);
		int cutHeight = cutWidth * aspectY / aspectX;
		Bitmap cut = Bitmap.createBitmap(turned, (w - cutWidth) / 2, (h - cutHeight) / 2, cutWidth, cutHeight);
		return Bitmap.createScaledBitmap(cut, extras.getInt("outputX", cutWidth), extras.getInt("outputY", cutHeight), true);
	}

	private void save(Bitmap bitmap, String path, String format) throws IOException {
		FileOutputStream out = new FileOutputStream(path);
		try {
			bitmap.compress(Bitmap.CompressFormat.valueOf(format), 90, out);
		} finally {
			out.close();
		}
	}
}
