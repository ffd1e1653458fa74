/*
 * Robolectric tests that open ImageEditorScreen the way Home does after a crop, then check the
 * bitmap shown in the image view. Before each test, a 400x400 PNG is written to the cache dir, and
 * a fresh editor is opened on its file URI. From there, the tests tap filter thumbnails, run the
 * stamp and frame pickers, and send touches to the image. The helper open builds the editor, and
 * click clicks a view and then drains the main looper. The helper pick starts a picker from the
 * editor's own request, taps a thumbnail and hands the picker's result back to the editor. The
 * helper touch turns points in bitmap space into multi-finger MotionEvents for the view.
 */
package jp.calverix.PandaCamera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;

import jp.calverix.PandaCamera.image.ImageEditorScreen;
import jp.calverix.PandaCamera.image.SelectFrameActivity;
import jp.calverix.PandaCamera.image.SelectStampActivity;
import jp.calverix.PandaCamera.share.ShareScreen;
import jp.calverix.PandaCamera.ultility.Ultility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorTest {
	/**
	 * Home's context decides the cache dir the test picture is written to.
	 */
	Activity home;
	/** 400x400: the left half (10,20,30), the right half a red ramp 0..199 beside green 100, blue 200. */
	Bitmap original = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
	File file;
	ImageEditorScreen editor;

	@Before
	public void openEditor() throws Exception {
		// Home has to be running first, because the picture's folder comes from
		// Ultility.getCacheDir on its context.
		home = TestSupport.launch();
		for (int x = 0; x < 400; x++) {
			for (int y = 0; y < 400; y++) {
				// For example, x = 300 gives rgb(100, 100, 200) on the right half, while every x
				// below 200 gives the flat (10, 20, 30).
				original.setPixel(x, y, x < 200 ? Color.rgb(10, 20, 30) : Color.rgb(x - 200, 100, 200));
			}
		}
		file = new File(Ultility.getCacheDir(home), "cropped.png");
		FileOutputStream out = new FileOutputStream(file);
		// PNG is lossless, so the tests can compare the shown bitmap with sameAs exactly.
		original.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		editor = open(Uri.fromFile(file));
	}

	/** The editor as Home opens it after the crop. */
	ImageEditorScreen open(Uri uri) {
		Intent intent = new Intent(home, ImageEditorScreen.class).putExtra("uri", uri);
		// setup() runs create, start and resume, so the picture is already loaded when a test
		// reads the view.
		return Robolectric.buildActivity(ImageEditorScreen.class, intent).setup().get();
	}

	/** A click, and the work it starts through to its end on the main looper. */
	static void click(View view) {
		view.performClick();
		// Any work the click posts to the main looper runs before the test looks at the result.
		shadowOf(view.getContext().getMainLooper()).idle();
	}

	Bitmap shown() {
		// This cast assumes the image view holds a BitmapDrawable.
		return ((BitmapDrawable) ((ImageView) editor.findViewById(R.id.image)).getDrawable()).getBitmap();
	}

	@Test
	public void opensThePictureAndDeletesItsFile() {
		assertTrue(shown().sameAs(original));
		assertFalse(file.exists());
	}

	@Test
	public void unreadablePictureGivesToastAndGoesHome() {
		ImageEditorScreen failed = open(Uri.fromFile(new File("/nowhere/none.png")));
		assertEquals(failed.getString(R.string.fail_when_load_image), ShadowToast.getTextOfLatestToast());
		assertTrue(failed.isFinishing());
		assertEquals(Home.class.getName(), shadowOf(failed).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void eachThumbnailAppliesItsFilterToTheOriginal() {
		ViewGroup thumbs = (ViewGroup) editor.findViewById(R.id.filter_list_group);
		// There are seven thumbnails, and index 0 gives back the unfiltered picture.
		assertEquals(7, thumbs.getChildCount());
		click(thumbs.getChildAt(3));
		// Index 3 inverts each channel: 255 - 10, 255 - 20 and 255 - 30 give (245, 235, 225).
		assertEquals(Color.rgb(245, 235, 225), shown().getPixel(100, 100));
		// a second tap on the current filter changes nothing
		Bitmap negative = shown();
		click(thumbs.getChildAt(3));
		// assertSame shows that the very same Bitmap object is still shown.
		assertSame(negative, shown());

		click(thumbs.getChildAt(1));
		int mono = shown().getPixel(300, 100);
		// At (300, 100) the source is rgb(100, 100, 200), which has colour, so equal channels
		// prove the grey conversion happened.
		assertTrue(Color.red(mono) == Color.green(mono) && Color.green(mono) == Color.blue(mono));
		click(thumbs.getChildAt(2));
		int sepia = shown().getPixel(100, 100);
		// The sepia result must have red above green and green above blue, even on the flat left
		// half.
		assertTrue(Color.red(sepia) > Color.green(sepia) && Color.green(sepia) > Color.blue(sepia));
		click(thumbs.getChildAt(4));
		// Index 4 turns the dark left half black and the right edge, rgb(199, 100, 200), white.
		assertEquals(Color.BLACK, shown().getPixel(100, 100));
		assertEquals(Color.WHITE, shown().getPixel(399, 100));
		click(thumbs.getChildAt(5));
		assertEquals(Color.rgb(0, 0, 0), shown().getPixel(100, 100));
		// Index 5 keeps the left half at black, but the right edge becomes (255, 0, 255).
		assertEquals(Color.rgb(255, 0, 255), shown().getPixel(399, 100));
		click(thumbs.getChildAt(6));
		// Index 6 makes two points that lie 9 px apart on both axes come out the same.
		assertEquals(shown().getPixel(200, 50), shown().getPixel(209, 59));
		// In the source these two points differ, rgb(0, 100, 200) against rgb(9, 100, 200), so the
		// equality above comes from the filter.
		assertNotEquals(original.getPixel(200, 50), original.getPixel(209, 59));
		click(thumbs.getChildAt(0));
		assertTrue(shown().sameAs(original));
	}

	/** The picker as the editor starts it, with a tap on the thumbnail at index in its first page. */
	Activity pick(int button, Class<? extends Activity> picker, int index) {
		click(editor.findViewById(button));
		// The shadow records the editor's request instead of launching it, so the test can build
		// the picker from that same intent.
		Intent request = shadowOf(editor).getNextStartedActivityForResult().intent;
		assertEquals(picker.getName(), request.getComponent().getClassName());
		// Building the picker from the editor's own request means it receives the "thumbs" extra
		// the editor sent.
		Activity screen = Robolectric.buildActivity(picker, request).setup().get();
		ViewPager pager = (ViewPager) screen.findViewById(R.id.pager);
		ViewGroup page = (ViewGroup) pager.getChildAt(0);
		// The index maps to a row and column three across: index 4 gives row 1, column 1.
		click(((ViewGroup) page.getChildAt(index / 3)).getChildAt(index % 3));
		assertTrue(screen.isFinishing());
		// The picker's result code and intent are handed to the editor, as the system would
		// deliver them.
		shadowOf(editor).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		shadowOf(editor.getMainLooper()).idle();
		return screen;
	}

	int colourOf(int drawable, int x, int y) {
		// This is the colour the drawable itself has at that point, used to spot the stamp or
		// frame in the output.
		return BitmapFactory.decodeResource(editor.getResources(), drawable).getPixel(x, y);
	}

	@Test
	public void chosenStampLiesCentredWithHandlesAndAnEleventhIsRefused() {
		// Index 4 picks stamp_005, since the names count from 001.
		Activity picker = pick(R.id.sticker, SelectStampActivity.class, 4);
		// 113 stamps, three rows of three a page on a 320x470 display
		assertEquals(13, ((ViewPager) picker.findViewById(R.id.pager)).getAdapter().getCount());
		assertEquals(4, shadowOf(picker).getResultIntent().getIntExtra("position", -1));
		// Row 1, cell 1 of the first page is the thumbnail tapped for index 4.
		ViewGroup row = (ViewGroup) ((ViewGroup) ((ViewGroup) picker.findViewById(R.id.pager)).getChildAt(0)).getChildAt(1);
		Bitmap thumb = ((BitmapDrawable) ((ImageView) row.getChildAt(1)).getDrawable()).getBitmap();
		assertEquals(colourOf(R.drawable.stamp_005, 80, 80), thumb.getPixel(80, 80));
		// 400 px at density 1 gives the default scale 0.25: the 160 px stamp is 40 px at 180..220
		assertEquals(colourOf(R.drawable.stamp_005, 80, 80), shown().getPixel(200, 200));
		// Point (178, 178) lies just outside the stamp's 180..220 box, where a red handle is
		// drawn.
		assertEquals(Color.RED, shown().getPixel(178, 178));
		assertEquals(original.getPixel(170, 200), shown().getPixel(170, 200));
		// Nine more stamps bring the count to ten.
		for (int i = 0; i < 9; i++) {
			pick(R.id.sticker, SelectStampActivity.class, i);
		}
		click(editor.findViewById(R.id.sticker));
		assertEquals("You can only add 10 stamps", ShadowToast.getTextOfLatestToast());
		// The refused tap starts no picker.
		assertNull(shadowOf(editor).getNextStartedActivityForResult());
	}

	/** Fingers at bitmap points, turned into the square view's coordinates. */
	void touch(int action, float... xy) {
		View image = editor.findViewById(R.id.image);
		// The ratio converts bitmap pixels to view pixels. For example, a view 320 px wide gives
		// 1.25, so bitmap x 260 becomes view x 208.
		float ratio = 400f / image.getLayoutParams().width;
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			ids[i] = new MotionEvent.PointerProperties();
			// Each pointer id equals its index, so finger i keeps the same id from event to event.
			ids[i].id = i;
			at[i] = new MotionEvent.PointerCoords();
			at[i].x = xy[2 * i] / ratio;
			at[i].y = xy[2 * i + 1] / ratio;
		}
		// Both times are 0 and the precision is 1. The event goes straight to the image view, not
		// through the window.
		image.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	@Test
	public void touchesMoveZoomTurnAndDeleteAStamp() {
		pick(R.id.sticker, SelectStampActivity.class, 0);
		int stamp = colourOf(R.drawable.stamp_001, 80, 80);
		// drag from the middle 60 px to the right
		touch(MotionEvent.ACTION_DOWN, 200, 200);
		touch(MotionEvent.ACTION_MOVE, 260, 200);
		touch(MotionEvent.ACTION_UP, 260, 200);
		assertEquals(stamp, shown().getPixel(260, 200));
		assertEquals(original.getPixel(195, 200), shown().getPixel(195, 200));

		// two fingers twice as far apart and turned by 45 degrees: 80 px, a corner handle below
		touch(MotionEvent.ACTION_DOWN, 260, 200);
		// The second finger's index, 1, is packed into the action bits. The two fingers start 40
		// px apart, centred on the stamp at 260.
		touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 240, 200, 280, 200);
		// Both fingers are offset by 28.3 on each axis, which puts them 80 px apart at 45 degrees.
		// The centre stays at (260, 200).
		touch(MotionEvent.ACTION_MOVE, 231.7f, 171.7f, 288.3f, 228.3f);
		touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 231.7f, 171.7f, 288.3f, 228.3f);
		touch(MotionEvent.ACTION_UP, 231.7f, 171.7f);
		assertEquals(stamp, shown().getPixel(290, 200));
		// The stamp is now 80 px and turned 45 degrees, so one corner lies 40 times the square
		// root of 2, about 56.6 px, straight below the centre at y 256.
		assertEquals(Color.BLUE, shown().getPixel(260, 256));

		// a tap on the close icon at the unturned top-left corner asks first
		touch(MotionEvent.ACTION_DOWN, 220, 160);
		touch(MotionEvent.ACTION_UP, 220, 160);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(editor.getMainLooper()).idle();
		assertTrue(shown().sameAs(original));
	}

	@Test
	public void aTapTakesTheTopmostStamp() {
		pick(R.id.sticker, SelectStampActivity.class, 0);
		pick(R.id.sticker, SelectStampActivity.class, 1);
		// With no ACTION_UP, the move drags the stamp under the finger, and that is the later
		// stamp, stamp_002. Stamp_001 stays behind at the centre.
		touch(MotionEvent.ACTION_DOWN, 200, 200);
		touch(MotionEvent.ACTION_MOVE, 200, 300);
		assertEquals(colourOf(R.drawable.stamp_002, 80, 80), shown().getPixel(200, 300));
		assertEquals(colourOf(R.drawable.stamp_001, 80, 80), shown().getPixel(200, 200));
	}

	@Test
	public void chosenFrameIsStretchedOverThePictureAndPositionZeroTakesItAway() {
		// Index 0 means no frame, so index 3 is frame_03.
		pick(R.id.frame, SelectFrameActivity.class, 3);
		// the 256 px frame's 20 px border is 31 px on the 400 px picture
		assertEquals(colourOf(R.drawable.frame_03, 0, 0), shown().getPixel(2, 397));
		// A y of 28 is still inside the 31 px border.
		assertEquals(colourOf(R.drawable.frame_03, 0, 0), shown().getPixel(397, 28));
		assertEquals(original.getPixel(100, 100), shown().getPixel(100, 100));
		pick(R.id.frame, SelectFrameActivity.class, 0);
		assertTrue(shown().sameAs(original));
	}

	@Test
	public void shareWritesThePreviewWithoutHandlesAndOpensTheShareScreen() {
		pick(R.id.sticker, SelectStampActivity.class, 0);
		click(editor.findViewById(R.id.share));
		Bitmap preview = BitmapFactory.decodeFile(Ultility.getPreviewPath(editor));
		assertEquals(colourOf(R.drawable.stamp_001, 80, 80), preview.getPixel(200, 200));
		// In the editor this point shows the red handle, but in the preview it holds the picture,
		// so handles are left out of the preview.
		assertEquals(original.getPixel(178, 178), preview.getPixel(178, 178));
		assertEquals(ShareScreen.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void backButtonOrKeyGoesHome() {
		click(editor.findViewById(R.id.back));
		// onKeyUp is called directly with a BACK key event.
		editor.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(editor.isFinishing());
		// The back button and the key each start Home once. Each intent carries exactly
		// FLAG_ACTIVITY_CLEAR_TOP, and they are read off in turn.
		for (int i = 0; i < 2; i++) {
			Intent home = shadowOf(editor).getNextStartedActivity();
			assertEquals(Home.class.getName(), home.getComponent().getClassName());
			assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags());
		}
	}
}
