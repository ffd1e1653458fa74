/*
 * Application subclass whose startup only runs the platform's default onCreate.
 */
package jp.calverix.PandaCamera;

import android.app.Application;

public class CameraApp extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
	}
}
