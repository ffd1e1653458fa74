package jp.calverix.PandaCamera.ultility;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface.OnClickListener;

public class AlertObject {

	/**
	 * An empty title shows none. A null listener makes its button only close the alert, and the
	 * Cancel button shows only withCancel.
	 */
	public static void showAlert(Context context, String title, String message,
			OnClickListener ok, OnClickListener cancel, boolean withCancel) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (title.length() > 0) {
			builder.setTitle(title);
		}
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, ok);
		if (withCancel) {
			builder.setNegativeButton(android.R.string.cancel, cancel);
		}
		builder.create().show();
	}
}
