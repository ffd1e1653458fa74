/*
 * Robolectric tests of ShareScreen, opened the way the editor opens it: over a preview PNG written
 * to Ultility's preview path. Facebook posts are recorded in the static list Facebook.posts, which
 * is cleared before each test. Twitter calls go to a TwitterRestServer on the port of the
 * twitter4j.restBaseURL system property. Only tests that call startTwitter run that server, and it
 * is stopped after each test. The helpers follow a set order: comment opens the panel and types
 * the text, alert waits for the closing dialog and returns its message, and press clicks a button
 * and clears the dialog record so the next alert waits for a new one.
 */
package jp.calverix.PandaCamera;

import static jp.calverix.PandaCamera.EditorTest.click;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.android.Facebook;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.util.concurrent.Callable;

import jp.calverix.PandaCamera.share.ShareScreen;
import jp.calverix.PandaCamera.ultility.Ultility;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowToast;

import twitterapi.TwitterRestServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareTest {
	/**
	 * The preview is a solid 300x300 colour with one yellow pixel, so a copy that loses or moves
	 * that pixel fails sameAs.
	 */
	Bitmap preview = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
	ShareScreen share;
	TwitterRestServer twitter;

	/** The share screen as the editor opens it, over the preview the editor wrote. */
	@Before
	public void openShareScreen() throws Exception {
		Context home = TestSupport.launch();
		preview.eraseColor(0xFF336699);
		preview.setPixel(10, 10, 0xFFFFFF00);
		FileOutputStream out = new FileOutputStream(Ultility.getPreviewPath(home));
		// PNG ignores the quality argument and stays lossless, so decoded copies can be compared
		// exactly.
		preview.compress(Bitmap.CompressFormat.PNG, 0, out);
		out.close();
		// The screen is built only after the preview file exists, just as the editor writes the
		// file before opening it.
		share = Robolectric.buildActivity(ShareScreen.class, new Intent(home, ShareScreen.class)).setup().get();
		// Facebook.posts is static and would carry posts over from other tests.
		Facebook.posts.clear();
	}

	@After
	public void stopTwitter() {
		// twitter is set only by startTwitter, so tests that never start the server skip this
		// step.
		if (twitter != null) {
			twitter.stop();
		}
	}

	void startTwitter() throws Exception {
		// The server has to listen on the same port that twitter4j's REST base URL points to.
		twitter = new TwitterRestServer(URI.create(System.getProperty("twitter4j.restBaseURL")).getPort());
	}

	void comment(String text) {
		// One click shows the panel, and a second click would hide it, so each test calls comment
		// once.
		click(share.findViewById(R.id.share));
		((TextView) share.findViewById(R.id.comment)).setText(text);
	}

	/** Waits for the alert that ends the work (not the progress spinner) and gives its message. */
	String alert() throws Exception {
		// A ProgressDialog is itself an AlertDialog, so the condition skips it and waits for the
		// dialog that reports the result.
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null
						&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
			}
		});
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	void press(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Without the reset, the next alert() would find this old dialog and return its message at
		// once.
		ShadowAlertDialog.reset();
		shadowOf(share.getMainLooper()).idle();
	}

	void assertWentHome() {
		Intent home = shadowOf(share).getNextStartedActivity();
		assertEquals(Home.class.getName(), home.getComponent().getClassName());
		// The flags must be exactly CLEAR_TOP, with no other bits set.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags());
	}

	@Test
	public void showsThePreviewAndCountsTheComment() {
		Bitmap shown = ((BitmapDrawable) ((ImageView) share.findViewById(R.id.image)).getDrawable()).getBitmap();
		assertTrue(shown.sameAs(preview));
		comment("Hello panda");
		// The counter shows 11 for the 11-character "Hello panda".
		assertEquals("11", ((TextView) share.findViewById(R.id.remain_text_lenght)).getText().toString());
	}

	@Test
	public void saveAddsThePictureToTheGallery() throws Exception {
		click(share.findViewById(R.id.save));
		assertEquals(share.getString(R.string.saveSDCard), alert());
		// The saved picture is the first media row the test setup has recorded.
		Bitmap saved = BitmapFactory.decodeFile(TestSupport.Media.rows.get(0).getPath());
		assertEquals(300, saved.getWidth());
		// After a successful save, the save button is hidden and finish is enabled.
		assertEquals(View.GONE, share.findViewById(R.id.save).getVisibility());
		assertTrue(share.findViewById(R.id.finish).isEnabled());
		// saved: finish goes home without asking
		press(DialogInterface.BUTTON_POSITIVE);
		click(share.findViewById(R.id.finish));
		assertWentHome();
	}

	@Test
	public void withoutAPreviewSavingAndPostingFail() throws Exception {
		new File(Ultility.getPreviewPath(share)).delete();
		// The screen is rebuilt with no preview file behind it.
		share = Robolectric.buildActivity(ShareScreen.class).setup().get();
		click(share.findViewById(R.id.save));
		assertEquals(share.getString(R.string.save_error), alert());
		// A failed save leaves the save button showing.
		assertEquals(View.VISIBLE, share.findViewById(R.id.save).getVisibility());
		press(DialogInterface.BUTTON_POSITIVE);
		// no picture to post: each post fails
		comment("No photo");
		click(share.findViewById(R.id.facebook));
		assertTrue(alert().startsWith(share.getString(R.string.facebook_post_error)));
		press(DialogInterface.BUTTON_POSITIVE);
		click(share.findViewById(R.id.twitter));
		assertTrue(alert().startsWith(share.getString(R.string.twitter_post_error)));
		press(DialogInterface.BUTTON_POSITIVE);
		// nothing was saved, so finish asks
		click(share.findViewById(R.id.finish));
		assertEquals(share.getString(R.string.back_to_home_unsaved), alert());
	}

	@Test
	public void shareShowsAndHidesThePanel() {
		click(share.findViewById(R.id.share));
		assertEquals(View.VISIBLE, share.findViewById(R.id.share_group).getVisibility());
		// panda_status is enabled only while the panel is shown.
		assertTrue(share.findViewById(R.id.panda_status).isEnabled());
		click(share.findViewById(R.id.share));
		assertEquals(View.GONE, share.findViewById(R.id.share_group).getVisibility());
		assertFalse(share.findViewById(R.id.panda_status).isEnabled());
	}

	@Test
	public void facebookPostsThePngAndTheComment() throws Exception {
		comment("From the panda");
		click(share.findViewById(R.id.facebook));
		assertEquals(share.getString(R.string.facebook_post_success), alert());
		assertEquals(1, Facebook.posts.size());
		assertEquals("me/photos", Facebook.posts.get(0).getString("path"));
		assertEquals("From the panda", Facebook.posts.get(0).getString("message"));
		byte[] png = Facebook.posts.get(0).getByteArray("source");
		// The uploaded PNG bytes decode to exactly the preview.
		assertTrue(BitmapFactory.decodeByteArray(png, 0, png.length).sameAs(preview));
		assertTrue(share.findViewById(R.id.finish).isEnabled());
	}

	@Test
	public void facebookKeepsAStoredSessionUntilItExpires() throws Exception {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(share);
		// The stored token is set to expire 60 s from now.
		prefs.edit().putString("fb_access_token", "stored").putLong("fb_expires", System.currentTimeMillis() + 60000).commit();
		comment("Twice");
		for (int i = 0; i < 2; i++) {
			click(share.findViewById(R.id.facebook));
			assertEquals(share.getString(R.string.facebook_post_success), alert());
			press(DialogInterface.BUTTON_POSITIVE);
			// The first post keeps the token "stored". After it has expired, the second post puts
			// a different token in its place.
			assertEquals(i == 0, "stored".equals(prefs.getString("fb_access_token", null)));
			// Setting the expiry to the past makes the next pass find the stored session out of
			// date.
			prefs.edit().putLong("fb_expires", System.currentTimeMillis() - 1).commit();
		}
		assertEquals(2, Facebook.posts.size());
	}

	@Test
	public void twitterPostsThePngAndTheComment() throws Exception {
		startTwitter();
		comment("From the panda");
		click(share.findViewById(R.id.twitter));
		assertEquals(share.getString(R.string.twitter_post_success), alert());
		assertEquals("From the panda", twitter.posts.get(0).status);
		byte[] png = twitter.posts.get(0).media;
		assertTrue(BitmapFactory.decodeByteArray(png, 0, png.length).sameAs(preview));
	}

	@Test
	public void twitterCutsALongCommentOnlyAfterConfirmation() throws Exception {
		startTwitter();
		// The comment is 120 characters long, more than the 115 allowed.
		String text = "0123456789".repeat(12);
		comment(text);
		click(share.findViewById(R.id.twitter));
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The confirmation names the limit of 115 before anything is posted.
		assertTrue(shadowOf(confirm).getMessage().toString().contains("115"));
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(share.getString(R.string.twitter_post_success), alert());
		// Only the first 115 characters are sent.
		assertEquals(text.substring(0, 115), twitter.posts.get(0).status);
	}

	@Test
	public void aFailedPostOffersToContinueOrGoHome() throws Exception {
		// no Twitter server answers
		comment("Nobody hears");
		click(share.findViewById(R.id.twitter));
		assertTrue(alert().startsWith(share.getString(R.string.twitter_post_error)));
		// The negative button goes home instead of continuing.
		press(DialogInterface.BUTTON_NEGATIVE);
		assertWentHome();
	}

	@Test
	public void withoutNetworkNothingIsPosted() throws Exception {
		startTwitter();
		ShadowConnectivityManager network = shadowOf((ConnectivityManager) share.getSystemService(Context.CONNECTIVITY_SERVICE));
		network.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		// Clearing both mobile and wifi leaves the screen with no network.
		network.setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		comment("Offline");
		for (int button : new int[] { R.id.facebook, R.id.twitter }) {
			// Each button's toast is checked on its own.
			ShadowToast.reset();
			click(share.findViewById(button));
			assertEquals(share.getString(R.string.network_not_available), ShadowToast.getTextOfLatestToast());
		}
		// The wait and the drained looper give any background post time to arrive before the lists
		// are checked.
		Thread.sleep(300);
		shadowOf(share.getMainLooper()).idle();
		assertTrue(Facebook.posts.isEmpty());
		assertTrue(twitter.posts.isEmpty());
	}

	@Test
	public void finishAsksWhenUnsavedThenGoesHome() throws Exception {
		comment("Posted, not saved");
		click(share.findViewById(R.id.facebook));
		alert();
		press(DialogInterface.BUTTON_POSITIVE);
		click(share.findViewById(R.id.finish));
		assertEquals(share.getString(R.string.back_to_home_unsaved), alert());
		// Nothing is started until the question is answered.
		assertNull(shadowOf(share).getNextStartedActivity());
		press(DialogInterface.BUTTON_POSITIVE);
		assertWentHome();
		share.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(share.isFinishing());
	}
}
