/*
 * Gathers shared constants in one interface: the app identifier and consumer keys read by the
 * share managers, OAuth extra keys, an image size, preview and cache file locations, and stamp and
 * frame counts.
 */
package jp.calverix.PandaCamera.config;

public interface Config {
	public static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";
	
	public static final String IEXTRA_OAUTH_TOKEN = "oauth_token";
	public static final String IEXTRA_OAUTH_VERIFIER = "oauth_verifier";
	public static final String IEXTRA_AUTH_URL = "auth_url";
	
	public static final String TWITTER_CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
	public static final String TWITTER_CONSUMER_SECRET_KEY = "YOUR_TWITTER_CONSUMER_SECRET";

	public static final int MIN_IMAGE_SIZE =512;
	public static final String PREVIEW_FILE_NAME = "preview.png";
	public static final String CACHE_DIR =  "/Android/data/com.pandafulworld.pandacamera/cache";
	public static final int NUMBER_OF_STAMPS = 113;
	public static final int NUMBER_OF_FRAMES = 19;

}
