/*
 * Shows the picture decoded from the preview file and lets the user save it to the gallery, post
 * it with a comment to Facebook or Twitter, open a web page, or go back home. Clicks arrive in
 * onClick by view id; the two managers report only through messages to mHandler, which starts the
 * upload once login is confirmed and handles the progress dialog and result alerts. The bitmap in
 * drawingCache serves the display, the gallery save and both uploads, and onDestroy recycles it
 * and deletes the preview file.
 */
package jp.calverix.PandaCamera.share;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;

import jp.calverix.PandaCamera.Home;
import jp.calverix.PandaCamera.R;
import jp.calverix.PandaCamera.ultility.AlertObject;
import jp.calverix.PandaCamera.ultility.Ultility;

public class ShareScreen extends Activity  {

	ImageView image;
	TextView status;
	Button finishBtn;

	EditText comment;
	TextView remainCommentLenght;

	/**
	 * Message codes handled by mHandler; all its codes, the managers' post codes included, must
	 * stay distinct.
	 */
	public static final int CHECK_AUTHEN_FACEBOOK_LOGGED = -100001;

	public static final int CHECK_AUTHEN_TWITTER_LOGGED = -100002;

	public static final int CONNECT_ERROR = -505;

	Button pandaStatus;

	ProgressDialog progress;
	boolean oneTaskComplete = false;

	ViewGroup shareGroup;

	FBManager fbManager;
	
	Bitmap drawingCache;
	TwitterManager twManager;
	Activity mContext;
	
	/**
	 * Set only by a successful gallery save; while false, finish asks before leaving.
	 */
	boolean isSaved = false;
	
	/**
	 * Back finishes with the reverse slide; overridePendingTransition must follow finish to
	 * replace the exit animation. Returns false for every key.
	 */
	public boolean onKeyUp(int keycode, KeyEvent event) {
		if (keycode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.diagslide_enter_back, R.anim.diagslide_leave_back);
		}
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.share_screen);
		image = (ImageView) findViewById(R.id.image);
		status = (TextView) findViewById(R.id.status);
		shareGroup = (ViewGroup) findViewById(R.id.share_group);
		finishBtn = (Button) findViewById(R.id.finish);

		pandaStatus = (Button) findViewById(R.id.panda_status);
		comment = (EditText) findViewById(R.id.comment);
		remainCommentLenght = (TextView) findViewById(R.id.remain_text_lenght);
		this.mContext=this;

		// A missing or unreadable preview leaves drawingCache null, so the image stays blank and
		// previewPng returns null.
		drawingCache = BitmapFactory.decodeFile(Ultility.getPreviewPath(this));
		if (drawingCache!=null) {
			image.setImageBitmap(drawingCache);
		}
		setupContent();
		comment.setFocusable(true);
		comment.setFocusableInTouchMode(true);
		// Focus ends on the status view, overriding the image focus set in setupContent.
		status.requestFocus();
		
		comment.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Shows the comment's current character count after every edit.
				remainCommentLenght.setText(String.valueOf(comment.length()));
			}
		});
	}

	/**
	 * Both managers receive mHandler, so their results come back to handleMessage on the main
	 * thread.
	 */
	public void setupContent() {
		progress = new ProgressDialog(this);
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);				
		fbManager = new FBManager(this, mHandler);
		twManager = new TwitterManager(this, mHandler);
		image.setFocusable(true);
		image.setFocusableInTouchMode(true);
		image.requestFocus();
	}

	/**
	 * Broadcasts ACTION_MEDIA_MOUNTED for the external storage root after a gallery insert; the
	 * result is always true.
	 */
	public static boolean resetExternalStorageMedia(Context context) {
		Uri uri = Uri.parse("file://" + Environment.getExternalStorageDirectory());
		Intent intent = new Intent(Intent.ACTION_MEDIA_MOUNTED, uri);
		context.sendBroadcast(intent);
		return true;
	}
	
	
	/**
	 * True when the mobile or wifi network info exists and is CONNECTED; otherwise it shows a
	 * toast itself and returns false.
	 */
	public boolean isNetworkAvailable() {
		ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if ((conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null && conMgr.getNetworkInfo(
				ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.CONNECTED)
				|| (conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null && conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
						.getState() == NetworkInfo.State.CONNECTED))
			return true;
		else{
			Toast.makeText(mContext, getString(R.string.network_not_available), Toast.LENGTH_LONG).show();

			return false;
		}
	}
	
	/**
	 * Runs on the main thread, so each case may touch views and dialogs directly.
	 */
	public Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CHECK_AUTHEN_FACEBOOK_LOGGED:
				// Uploads only when the SDK now holds a token; otherwise the message is ignored.
				if (fbManager.getAccessTokenFromApi() != null) {
					progress.setMessage(getString(R.string.uploading_photo));
					progress.show();

					byte[] byteArray = previewPng();
					fbManager.postOnWall(comment.getText().toString(), byteArray);

				}
				break;
			case CHECK_AUTHEN_TWITTER_LOGGED:
				if (twManager.getAccessTokenFromApi() != null) {
					progress.setMessage(getString(R.string.uploading_photo));
					progress.show();
					byte[] byteArray = previewPng();
					String message;
					// Twitter text is cut to its first 115 characters: a 130-character comment
					// posts characters 0 to 114.
					if(comment.length()>115){
						message = comment.getText().subSequence(0, 115).toString();
					}else{
						message = comment.getText().toString();
					}					
					twManager.postOnWall(message, byteArray);
				}
				break;
			case FBManager.POST_FACEBOOK_SUCCES:
				progress.dismiss();
				// Finish is enabled after a successful post, as after a save.
				finishBtn.setEnabled(true);
				AlertObject.showAlert(mContext, "", getString(R.string.facebook_post_success), null, null, false);
				break;
			case FBManager.POST_FACEBOOK_ERROR:
				progress.dismiss();
				String message = "";
				message+=getString(R.string.facebook_post_error)+". ";
				message+=getString(R.string.confirm_continue);
				// alertClickListen, passed here, sends the user home when the dialog invokes it.
				AlertObject.showAlert(mContext, getString(R.string.confirm), message, null, alertClickListen, true);				
				break;
			case TwitterManager.POST_TWITTER_SUCCES:
				progress.dismiss();
				finishBtn.setEnabled(true);
				AlertObject.showAlert(mContext, "", getString(R.string.twitter_post_success), null, null, false);
				break;
			case TwitterManager.POST_TWITTER_ERROR:
				progress.dismiss();
				String messageErorTw = "";
				messageErorTw+=getString(R.string.twitter_post_error)+". ";
				messageErorTw+=getString(R.string.confirm_continue);
				AlertObject.showAlert(mContext, getString(R.string.confirm), messageErorTw, null, alertClickListen, true);				
				break;
			case CONNECT_ERROR:
				// Login failures from either manager end here as a long toast.
				Toast.makeText(mContext, getString(R.string.can_not_connect_server), Toast.LENGTH_LONG).show();
			default:
				break;
			}
			super.handleMessage(msg);
		};
	};

	/**
	 * The preview as PNG bytes for posting. Without a preview it is null: the managers then get
	 * no picture and report the post as failed.
	 */
	private byte[] previewPng() {
		if (drawingCache == null) {
			return null;
		}
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// PNG is lossless, so quality 100 does not change the output.
		drawingCache.compress(Bitmap.CompressFormat.PNG, 100, stream);
		return stream.toByteArray();
	}

	DialogInterface.OnClickListener alertClickListen  = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			backHome();
		}
	};


	@Override
	protected void onDestroy() {

		super.onDestroy();
		if(drawingCache!=null){
			drawingCache.recycle();
			drawingCache = null;
			System.gc();
		}
		// The preview file is removed so it does not outlive this screen.
		File p = new File(Ultility.getPreviewPath(this));
		if(p.exists()){
			p.delete();
		}
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			overridePendingTransition(R.anim.diagslide_enter_back, R.anim.diagslide_leave_back);	
			break;
		case R.id.save:
			// save the picture to the gallery
			if (shareGroup.isShown()) {
				shareGroup.setVisibility(View.GONE);
				pandaStatus.setEnabled(false);
			}
			progress.setMessage(getString(R.string.saving_photo));
			progress.show();
			// insertImage runs off the main thread; onPostExecute returns to it to update views.
			new AsyncTask<Void, Void, String>() {

				/** The new gallery row, or null when nothing was saved. */
				@Override
				protected String doInBackground(Void... params) {
					String url = null;
					try {
						// The title gets the current time in milliseconds so each save has its own
						// name.
						url = MediaStore.Images.Media.insertImage(getContentResolver(), drawingCache, "PandaCamera_" + System.currentTimeMillis() + ".jpg",
								"kamera app creator");
						resetExternalStorageMedia(mContext);
					} catch (Exception e) {
						e.printStackTrace();
					}
					return url;
				}

				protected void onPostExecute(String result) {
					progress.dismiss();
					// On failure the save button stays and isSaved stays false, so the user can
					// try again.
					if (result == null) {
						AlertObject.showAlert(mContext, "", getString(R.string.save_error), null, null, false);
						return;
					}
					// Hiding save keeps the same picture from being inserted twice.
					findViewById(R.id.save).setVisibility(View.GONE);
					finishBtn.setEnabled(true);
					isSaved = true;
					AlertObject.showAlert(mContext, "", getString(R.string.saveSDCard), null, null, false);
					super.onPostExecute(result);
				}
			}.execute();

			break;
		case R.id.share:
			// toggle the share panel
			if (shareGroup.isShown()) {
				shareGroup.setVisibility(View.GONE);
				pandaStatus.setEnabled(false);
			} else {
				shareGroup.setVisibility(View.VISIBLE);
				pandaStatus.setEnabled(true);
			}
			break;
		case R.id.finish:
			// Unsaved work gets a confirmation whose two listeners go home or just close the
			// dialog.
			if (!isSaved) {
				AlertObject.showAlert(mContext, "", getString(R.string.back_to_home_unsaved), new OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						backHome();
					}
				}, new OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}, true);
			}else{
				backHome();
			}
			break;
		case R.id.facebook:
			// use the fb API
			if(!isNetworkAvailable())return;
			// The upload continues in mHandler once the manager sends the logged-in message.
			fbManager.loadAccessToken();
			break;
		case R.id.twitter:
			if(!isNetworkAvailable())return;
			// Long comments ask first; the cut to 115 characters happens in mHandler during
			// upload.
			if(comment.length()>115){
				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(mContext);
				alertBuilder.setTitle("Confirmation");
				alertBuilder.setMessage("Characters exceeding 115 length limitation will be deleted\nContinue?");
				// OK proceeds to login; Cancel leaves the comment and state unchanged.
				alertBuilder.setPositiveButton("OK", new OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						twManager.loadAccessToken();
					}
				});
				alertBuilder.setNegativeButton("Cancel", new OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				alertBuilder.create().show();				
			}else{
				twManager.loadAccessToken();
			}
			break;
		case R.id.office:
			Intent i = new Intent(Intent.ACTION_VIEW);
			// Opens the link from a string resource in any app that handles ACTION_VIEW.
			i.setData(Uri.parse(getString(R.string.home_page_link)));
			startActivity(i);
			overridePendingTransition(R.anim.diagslide_enter, R.anim.diagslide_leave);
			break;
		default:
			break;
		}
	}
	
	
	/**
	 * With CLEAR_TOP, an existing Home in the task comes to the front and the activities above it,
	 * this one included, are finished.
	 */
	private void backHome(){
		Intent i = new Intent(this, Home.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		overridePendingTransition(R.anim.diagslide_enter_back, R.anim.diagslide_leave_back);
	}
}
