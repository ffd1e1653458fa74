package jp.calverix.PandaCamera;

import static jp.calverix.PandaCamera.TestSupport.launch;
import static jp.calverix.PandaCamera.TestSupport.picture;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import com.droid4you.util.cropimage.CropImage;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Timer;
import java.util.TimerTask;

import jp.calverix.PandaCamera.config.Config;
import jp.calverix.PandaCamera.image.ImageEditorScreen;
import jp.calverix.PandaCamera.ultility.Ultility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeTest {

	@Test
	public void launchPlaysSplashThenButtonsAnswer() throws Exception {
		long start = SystemClock.uptimeMillis();
		Activity home = launch();
		View load = home.findViewById(R.id.load);
		// the fade-in and fade-out took their four seconds, and both overlays are gone
		assertTrue(SystemClock.uptimeMillis() - start >= 4000);
		assertEquals(View.GONE, load.getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.cover).getVisibility());

		// a finger on the website button reaches it
		View button = home.findViewById(R.id.visit_website);
		int[] at = new int[2];
		button.getLocationInWindow(at);
		float x = at[0] + button.getWidth() / 2f, y = at[1] + button.getHeight() / 2f;
		View window = home.getWindow().getDecorView();
		window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		window.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(home.getMainLooper()).idle();
		assertEquals(Intent.ACTION_VIEW, shadowOf(home).getNextStartedActivity().getAction());
	}

	@Test
	public void otherStartHidesOverlaysAtOnce() {
		Home home = Robolectric.buildActivity(Home.class, new Intent()).create().get();
		assertEquals(View.GONE, home.findViewById(R.id.load).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.cover).getVisibility());
		assertNull(home.findViewById(R.id.load).getAnimation());
	}

	@Test
	public void linksOpenTheirPages() throws Exception {
		Activity home = launch();
		home.findViewById(R.id.home_hotnpod).performClick();
		assertEquals(Uri.parse(home.getString(R.string.more_app_page_link)), shadowOf(home).getNextStartedActivity().getData());
		home.findViewById(R.id.visit_website).performClick();
		Intent site = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		assertEquals(Uri.parse(home.getString(R.string.home_page_link)), site.getData());
	}

	@Test
	public void backEmptiesCacheDirThenLeaves() throws Exception {
		Activity home = launch();
		File left = picture(new File(Ultility.getCacheDir(home), "IMG_old.jpg"), 10, 10, 1);
		home.onBackPressed();
		assertFalse(left.exists());
		assertTrue(home.isFinishing());
	}

	@Test
	public void cameraPictureIsCroppedSquareAndTurnedIntoEditor() throws Exception {
		Activity home = launch();
		home.findViewById(R.id.capture_image).performClick();
		ShadowActivity.IntentForResult camera = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// the media provider has made the picture's file in the cache dir a row the camera writes to
		Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		File taken = TestSupport.Media.rows.get((int) ContentUris.parseId(output));
		assertEquals(Ultility.getCacheDir(home), taken.getParent());

		// a 1200x900 landscape that must be turned a quarter clockwise
		File shot = picture(new File(home.getFilesDir(), "shot.jpg"), 1200, 900, ExifInterface.ORIENTATION_ROTATE_90);
		OutputStream out = home.getContentResolver().openOutputStream(output);
		out.write(Files.readAllBytes(shot.toPath()));
		out.close();
		shadowOf(home).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
		Intent crop = shadowOf(home).getNextStartedActivityForResult().intent;
		assertEquals(CropImage.class.getName(), crop.getComponent().getClassName());
		// display 320x470 gives at least 512: scale round(900 / 512) = 2, so 450 square
		assertEquals(450, crop.getIntExtra("outputX", 0));
		assertEquals(90, crop.getIntExtra("rotate", 0));

		Intent editor = cropAndReturn(home, crop);
		Bitmap square = BitmapFactory.decodeFile(((Uri) editor.getParcelableExtra("uri")).getPath());
		assertEquals(450, square.getWidth());
		assertEquals(450, square.getHeight());
		// the red left half is now on top
		assertNear(Color.RED, square.getPixel(225, 40));
		assertNear(Color.BLUE, square.getPixel(225, 410));
	}

	@Test
	public void galleryPictureIsCopiedIntoCacheThenCropped() throws Exception {
		Activity home = launch();
		File picked = picture(new File(home.getFilesDir(), "DCIM/picked.jpg"), 300, 200, ExifInterface.ORIENTATION_ROTATE_270);
		Intent crop = pick(home, picked);
		// a picture under half the display size keeps its own short side
		assertEquals(200, crop.getIntExtra("outputY", 0));
		assertEquals(270, crop.getIntExtra("rotate", 0));
		String copy = crop.getStringExtra("image-path");
		assertTrue(copy.startsWith(Ultility.getCacheDir(home)));
		assertArrayEquals(Files.readAllBytes(picked.toPath()), Files.readAllBytes(new File(copy).toPath()));
		assertEquals(ImageEditorScreen.class.getName(), cropAndReturn(home, crop).getComponent().getClassName());
	}

	@Test
	public void galleryPickWhoseFileIsMissingCropsThePickedUri() throws Exception {
		Activity home = launch();
		Intent crop = pick(home, new File("/nowhere/gone.jpg"));
		assertEquals("/external/images/media/0", crop.getStringExtra("image-path"));
		// a row with no file at all is cropped by its URI too
		assertEquals("/external/images/media/1", pick(home, null).getStringExtra("image-path"));
		// that is no file the crop can read: it cancels, and the editor does not open
		CropImage cropper = Robolectric.buildActivity(CropImage.class, crop).setup().get();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cropper).getResultCode());
		shadowOf(home).clearNextStartedActivities();
		shadowOf(home).receiveResult(crop, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void cameraThatWritesNothingLeavesHomeAnswering() throws Exception {
		Activity home = launch();
		home.findViewById(R.id.capture_image).performClick();
		Intent camera = shadowOf(home).getNextStartedActivityForResult().intent;
		// older Android makes no empty file at the output before the camera runs
		final File output = TestSupport.Media.rows.get(0);
		assertTrue(output.delete());
		// something appears there after 20 s, so a Home that waits for it still ends
		Timer late = new Timer(true);
		late.schedule(new TimerTask() {
			public void run() {
				output.mkdir();
			}
		}, 20000);
		long start = System.currentTimeMillis();
		shadowOf(home).receiveResult(camera, Activity.RESULT_OK, new Intent());
		late.cancel();
		assertTrue(System.currentTimeMillis() - start < 10000);
		// the crop, finding no picture, cancels
		Intent crop = shadowOf(home).getNextStartedActivityForResult().intent;
		assertEquals(Activity.RESULT_CANCELED, shadowOf(Robolectric.buildActivity(CropImage.class, crop).setup().get()).getResultCode());
	}

	@Test
	public void picturesGoToTheCardWhenItIsMounted() throws Exception {
		Activity home = launch();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		home.findViewById(R.id.capture_image).performClick();
		File cache = new File(Environment.getExternalStorageDirectory(), Config.CACHE_DIR);
		assertEquals(cache, TestSupport.Media.rows.get(0).getParentFile());
		assertTrue(cache.isDirectory());
	}

	/** The gallery answers the pick with the media provider's row for the file. */
	private static Intent pick(Activity home, File file) {
		home.findViewById(R.id.select_image).performClick();
		Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		Uri row = TestSupport.Media.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, file);
		shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(row));
		return shadowOf(home).getNextStartedActivityForResult().intent;
	}

	/** Runs the crop screen on the intent and hands its result to Home: the editor's intent. */
	private static Intent cropAndReturn(Activity home, Intent crop) {
		CropImage cropper = Robolectric.buildActivity(CropImage.class, crop).setup().get();
		assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
		shadowOf(home).receiveResult(crop, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());
		Intent editor = shadowOf(home).getNextStartedActivity();
		assertEquals(shadowOf(cropper).getResultIntent().getData(), editor.getParcelableExtra("uri"));
		return editor;
	}

	/** JPEG keeps colours only near what they were. */
	private static void assertNear(int expected, int color) {
		for (int shift = 0; shift < 24; shift += 8) {
			assertEquals(Integer.toHexString(color), expected >> shift & 0xFF, color >> shift & 0xFF, 40);
		}
	}
}
