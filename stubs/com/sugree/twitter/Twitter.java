package com.sugree.twitter;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import java.util.UUID;

/**
 * Plain stand-in for the sugree Twitter sign-in dialog, which no registry serves: authorize asks
 * nothing, gives a new access token and secret and calls onComplete at once.
 */
public class Twitter {
	private String accessToken;
	private String secretToken;

	public Twitter(int icon) {
	}

	public void authorize(Context context, Handler handler, String consumerKey, String consumerSecret,
			DialogListener listener) {
		accessToken = UUID.randomUUID().toString().replace("-", "");
		secretToken = UUID.randomUUID().toString().replace("-", "");
		listener.onComplete(new Bundle());
	}

	public String getAccessToken() {
		return accessToken;
	}

	public String getSecretToken() {
		return secretToken;
	}

	public static interface DialogListener {
		public void onComplete(Bundle values);

		public void onTwitterError(TwitterError e);

		public void onError(DialogError e);

		public void onCancel();
	}
}
