package jp.calverix.PandaCamera.ultility;

import android.content.Context;
import android.os.Environment;

import java.io.File;

import jp.calverix.PandaCamera.Home;
import jp.calverix.PandaCamera.config.Config;

public class Ultility {

	/**
	 * The app's folder on the external storage when it is mounted, else the context's own cache
	 * dir.
	 */
	public static String getCacheDir(Context context) {
		if (Home.isSdPresent()) {
			return Environment.getExternalStorageDirectory().getPath() + Config.CACHE_DIR;
		}
		return context.getCacheDir().getPath();
	}

	public static String getPreviewPath(Context context) {
		return getCacheDir(context) + File.separator + Config.PREVIEW_FILE_NAME;
	}

	/**
	 * Rounds to the nearest pixel, e.g. 40 dp at density 1.5 gives 60.
	 */
	public static int dpToPixel(Context context, int dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
