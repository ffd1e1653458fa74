/*
 * Handles Twitter login and photo posts for the share screen: a com.sugree.twitter object runs the
 * login dialog, and a twitter4j client, given the consumer keys at construction, holds the access
 * token and sends each status update. Access and secret tokens saved in default shared preferences
 * let loadAccessToken skip the dialog. Results reach the Handler given at construction only as
 * empty messages.
 */
package jp.calverix.PandaCamera.share;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.sugree.twitter.DialogError;
import com.sugree.twitter.TwitterError;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import jp.calverix.PandaCamera.R;
import jp.calverix.PandaCamera.config.Config;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class TwitterManager{

	/**
	 * Handler codes that must differ from FBManager's and ShareScreen's codes in the same switch.
	 */
	public static final int POST_TWITTER_SUCCES = -10003;

	public static final int POST_TWITTER_ERROR = -10004;
	
	public static final int TWITTER_LOGIN_CODE = -10005;

	static final String CALLBACK_URL = "oauth://t4jsample";
	public RequestToken requestToken;
	public Twitter twitterApi;
	private Activity context;
	private Handler mHandler;
	private com.sugree.twitter.Twitter twitterAuthen;
	private static final String TWITTER_ACCESS_TOKEN = "twitter_access_token";
	private static final String TWITTER_SECRET_TOKEN = "twitter_secret_token";
	
	
	public TwitterManager(Activity context, Handler mhandler) {
		super();
		twitterApi = new TwitterFactory().getInstance();
		twitterApi.setOAuthConsumer(Config.TWITTER_CONSUMER_KEY, Config.TWITTER_CONSUMER_SECRET_KEY);
		this.context = context;
		this.mHandler = mhandler;
		twitterAuthen = new com.sugree.twitter.Twitter(R.drawable.icon);
	}
	
	/**
	 * Returns null instead of throwing when twitter4j holds no token or fails; ShareScreen then
	 * skips the upload.
	 */
	public AccessToken getAccessTokenFromApi() {
		AccessToken accessToken = null;
		try {
			accessToken = twitterApi.getOAuthAccessToken();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return accessToken;
	}
	
	
	public void loadAccessToken() {
		String accessTokenSave = restoreAccessToken();
		String secretTokenSave = restoreSecretToken();
		// Both tokens must be stored; with only one, the login dialog runs again.
		if (accessTokenSave != null && secretTokenSave != null) {
			AccessToken accesstoken = new AccessToken(accessTokenSave, secretTokenSave);
			twitterApi.setOAuthAccessToken(accesstoken);
			mHandler.sendEmptyMessage(ShareScreen.CHECK_AUTHEN_TWITTER_LOGGED);
		} else {
			twitterAuthen.authorize(context, mHandler, Config.TWITTER_CONSUMER_KEY, Config.TWITTER_CONSUMER_SECRET_KEY,
					new com.sugree.twitter.Twitter.DialogListener() {

						@Override
						public void onComplete(Bundle values) {
							// The new tokens are stored and also set on twitter4j, so this post
							// and later loads both use them.
							save(twitterAuthen.getAccessToken(), twitterAuthen.getSecretToken());
							twitterApi.setOAuthAccessToken(new AccessToken(twitterAuthen.getAccessToken(), twitterAuthen.getSecretToken()));
							mHandler.sendEmptyMessage(ShareScreen.CHECK_AUTHEN_TWITTER_LOGGED);
						}

						// Errors and cancel send no message, so the screen shows neither progress
						// nor an alert.
						@Override
						public void onTwitterError(TwitterError e) {
							
						}

						@Override
						public void onError(DialogError e) {
							
						}

						@Override
						public void onCancel() {
							
						}
					});
		}
	}
	
	
	
	public void postOnWall(final String text,final byte[] bitmap) {
		new Thread() {
			public void run() {
				ByteArrayInputStream bais = null;
				try {
					// A null bitmap makes this constructor throw, which ends in
					// POST_TWITTER_ERROR.
					bais = new ByteArrayInputStream(bitmap);
					StatusUpdate st = new StatusUpdate(text);
					st.setMedia("image", bais);
					twitterApi.updateStatus(st);
					bais.close();
					// Success is sent only after updateStatus returns without throwing.
					mHandler.sendEmptyMessage(POST_TWITTER_SUCCES);
				} catch (Exception e) {
					if (bais != null) {
						// The stream is closed on failure too; a failed close is ignored.
						try {
							bais.close();
						} catch (IOException e1) {
							
						}
					}
					mHandler.sendEmptyMessage(POST_TWITTER_ERROR);
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	/**
	 * Both tokens are written together and commit writes synchronously.
	 */
	public void save(String access_token, String secret_token) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Editor editor = prefs.edit();
		editor.putString(TWITTER_ACCESS_TOKEN, access_token);
		editor.putString(TWITTER_SECRET_TOKEN, secret_token);
		editor.commit();
	}
	
	/**
	 * Returns null when no token was saved.
	 */
	public String restoreAccessToken() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString(TWITTER_ACCESS_TOKEN, null);
	}
	
	public String restoreSecretToken() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString(TWITTER_SECRET_TOKEN, null);
	}
}
