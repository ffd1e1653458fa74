package com.facebook.android;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Plain stand-in for Facebook's Android SDK, its sign-in and its Graph server, none of which can
 * be had here. The sign-in asks nothing and grants a session at once; the "server" keeps each
 * post in {@link #posts}. Only the members the app calls are here.
 */
public class Facebook {
	public static final int FORCE_DIALOG_AUTH = -1;

	private static final long SESSION_LENGTH = 60L * 24 * 60 * 60 * 1000;

	/** What the stand-in server has taken: the parameters and the graph path, oldest first. */
	public static final List<Bundle> posts = Collections.synchronizedList(new ArrayList<Bundle>());

	private String accessToken;
	private long accessExpires;

	public Facebook(String appId) {
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	public void setAccessExpires(long time) {
		accessExpires = time;
	}

	/** A token that is not past its expiry; an expiry of 0 never ends. */
	public boolean isSessionValid() {
		return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	public void authorize(Activity activity, String[] permissions, int activityCode, DialogListener listener) {
		accessToken = UUID.randomUUID().toString();
		accessExpires = System.currentTimeMillis() + SESSION_LENGTH;
		listener.onComplete(new Bundle());
	}

	/** Answers the Graph server's JSON: the new object's id, or an error without a session or a photo. */
	public String request(String graphPath, Bundle parameters, String httpMethod) {
		if (!isSessionValid()) {
			return "{\"error\":{\"type\":\"OAuthException\",\"message\":\"An active access token is required\"}}";
		}
		if (graphPath.endsWith("photos") && !parameters.containsKey("source")) {
			return "{\"error\":{\"type\":\"OAuthException\",\"message\":\"(#324) Requires upload file\"}}";
		}
		Bundle post = new Bundle(parameters);
		post.putString("path", graphPath);
		posts.add(post);
		return "{\"id\":\"" + posts.size() + "\"}";
	}

	public static interface DialogListener {
		public void onComplete(Bundle values);

		public void onFacebookError(FacebookError e);

		public void onError(DialogError e);

		public void onCancel();
	}
}
