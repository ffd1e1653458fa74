/*
 * Wraps a Facebook SDK session for the share screen: loadAccessToken restores a saved token and
 * expiry from default shared preferences, opens the login dialog when the session is not valid,
 * and reports readiness, while postOnWall sends a photo with a message from a background thread.
 * Every outcome reaches the caller only as an empty message on the Handler given at construction.
 * ShareScreen calls postOnWall only after the logged-in message that loadAccessToken sends.
 */
package jp.calverix.PandaCamera.share;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import jp.calverix.PandaCamera.config.Config;

public class FBManager{

	/**
	 * Handler codes; they must differ from every other code the same handler switches on.
	 */
	public static final int POST_FACEBOOK_SUCCES = -10001;

	public static final int POST_FACEBOOK_ERROR = -10002;

	private static final String FB_EXPIRES = "fb_expires";
	private Facebook facebookApi;
	private static final String FB_ACCESS_TOKEN = "fb_access_token";

	public FBManager(Activity context, Handler mhandler) {
		super();
		this.context = context;
		this.mHandler = mhandler;
		facebookApi = new Facebook(Config.FACEBOOK_APP_ID);
	}

	private Activity context;
	private Handler mHandler;

	public String getAccessTokenFromApi() {
		return this.facebookApi.getAccessToken();
	}

	public void loadAccessToken() {
		String accessToken = restoreAccessToken();
		long expires = restoreExpires();
		// A missing token (null) or expiry (0) leaves the SDK's own value untouched.
		if (accessToken != null) {
			facebookApi.setAccessToken(accessToken);
		}
		if (expires != 0) {
			facebookApi.setAccessExpires(expires);
		}
		// A valid restored session skips the dialog and reports logged-in at once.
		if (!facebookApi.isSessionValid()) {			
			facebookApi.authorize(context, new String[] { "publish_stream" },
					Facebook.FORCE_DIALOG_AUTH,
					new Facebook.DialogListener() {
						
						@Override
						public void onFacebookError(FacebookError e) {		
							mHandler.sendEmptyMessage(ShareScreen.CONNECT_ERROR);
						}
						
						@Override
						public void onError(DialogError dialogError) {
							mHandler.sendEmptyMessage(ShareScreen.CONNECT_ERROR);
						}
						
						@Override
						public void onComplete(Bundle values) {							
							// Saving lets a later loadAccessToken skip the dialog while the token
							// stays valid.
							save(facebookApi.getAccessToken(), facebookApi.getAccessExpires());
							mHandler.sendEmptyMessage(ShareScreen.CHECK_AUTHEN_FACEBOOK_LOGGED);
						}
						
						// Cancel sends no message, so the screen stays as it was.
						@Override
						public void onCancel() {	
						}

					});
			
		} else {
			mHandler.sendEmptyMessage(ShareScreen.CHECK_AUTHEN_FACEBOOK_LOGGED);			
		}
	}

	/**
	 * Runs on its own thread. The handler receives the result on its own thread. An empty response
	 * sends no message. Any response text containing "error" counts as a failure, and so does an
	 * exception.
	 */
	public void postOnWall(final String msg, final byte[] bitmap) {
		new Thread() {
			@Override
			public void run() {
				try {
					Bundle parameters = new Bundle();
					parameters.putString("message", msg);
					// Without bytes the request carries only the message.
					if (bitmap!=null) {
						parameters.putByteArray("source", bitmap);
					}
					String response = facebookApi.request("me/photos", parameters, "POST");
					if (!response.equals("")) {
						if (!response.contains("error")) {
							mHandler.sendEmptyMessage(POST_FACEBOOK_SUCCES);
						}
						else{
							Log.e("Facebook error:", response);
							mHandler.sendEmptyMessage(POST_FACEBOOK_ERROR);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(POST_FACEBOOK_ERROR);
				}
			}
		}.start();
	}

	/**
	 * Token and expiry are written together; commit writes synchronously.
	 */
	public void save(String access_token, long expires) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Editor editor = prefs.edit();
		editor.putString(FB_ACCESS_TOKEN, access_token);
		editor.putLong(FB_EXPIRES, expires);
		editor.commit();
	}

	/**
	 * Returns null when no token was saved, which loadAccessToken then skips.
	 */
	public String restoreAccessToken() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString(FB_ACCESS_TOKEN, null);
	}

	/**
	 * Returns 0 when no expiry was saved.
	 */
	public long restoreExpires() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getLong(FB_EXPIRES, 0);
	}
}
