/*
 * Lets the user apply a color filter to a photo, place, drag, pinch-scale, rotate and delete stamp
 * stickers, pick a frame, and export the composite for sharing. The photo arrives either as a Uri,
 * decoded on a background thread, or as a Bitmap extra. Rendering has two layers: drawStickers
 * paints the current image, the frame and each sticker other than the selected one into
 * bitmapCache. Then drawActiveSticker copies bitmapCache into drawingCache and adds the selected
 * sticker with its outline, handles and close icon, so drawStickers must run whenever the lower
 * layer changes. Touches are scaled by ratioWithRealTouch from view pixels into bitmap pixels
 * before hit testing.
 */
package jp.calverix.PandaCamera.image;

import HaoRan.ImageFilter.BlackWhiteFilter;
import HaoRan.ImageFilter.IImageFilter;
import HaoRan.ImageFilter.Image;
import HaoRan.ImageFilter.InvertFilter;
import HaoRan.ImageFilter.MosaicFilter;
import HaoRan.ImageFilter.PosterizeFilter;
import HaoRan.ImageFilter.SepiaFilter;
import HaoRan.ImageFilter.ThresholdFilter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.FloatMath;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.Vector;

import jp.calverix.PandaCamera.Home;
import jp.calverix.PandaCamera.R;
import jp.calverix.PandaCamera.adapter.FilterListAdapter;
import jp.calverix.PandaCamera.config.Config;
import jp.calverix.PandaCamera.share.ShareScreen;
import jp.calverix.PandaCamera.ultility.AlertObject;
import jp.calverix.PandaCamera.ultility.Ultility;

public class ImageEditorScreen extends Activity implements View.OnClickListener{
	
	/**
	 * bitmapImage is the image on screen, possibly filtered; originBitmapImage is the unfiltered
	 * source that every filter starts from, which is why recycling code skips it.
	 */
	Bitmap bitmapImage;
	Bitmap originBitmapImage;
	
	ImageView image;
	ViewGroup  filterGroup;
	ViewGroup  stickerBorderGroup;
	HorizontalScrollView  filterList;
	
	ImageButton stickerClose;
	
	ProgressDialog progress;
	
	/**
	 * List order is drawing order, so later stickers are painted on top; stickerActived is the
	 * selected sticker, or null when none is selected.
	 */
	Vector<Sticker> listSticker;
	Sticker stickerActived = null;
	int zoomWidth;
	int padingStickerBoder;
	final int NOT_DEFINE = -10001;
	
	
	/**
	 * These values match indices into filterProcessList and the content descriptions given to the
	 * filter thumbnails.
	 */
	final int EFFECT_NONE = 0;
	final int EFFECT_MONO_CHROME = 1;
	final int EFFECT_SEPIA = 2;
	final int EFFECT_NEGATIVE = 3;
	final int EFFECT_TWO_COLOR = 4;
	final int EFFECT_POSTERIZE = 5;
	final int EFFECT_MOSAIC = 6;
	
	
	/**
	 * Request codes for startActivityForResult, dispatched in onActivityResult.
	 */
	final int STAMP_SELECT = 0;
	final int FRAME_SELECT = 1;
	
	/**
	 * Drawable ids resolved by reflection in onCreate; an entry stays 0 when its field is missing.
	 */
	int[] stickerListId;
	int[] frameListId;
	int frameId;
	int detechWidth = 60;
	
	AbsoluteLayout.LayoutParams stickerSelectedGroupParams;
	/**
	 * Side in screen pixels of the square image view, set by setLayoutParagram;
	 * createRatioWithTouch divides by it, so layout must run first.
	 */
	int imageSize = 0;
	/**
	 * Starting zoom for new stickers, computed as bitmap width / density / 1600; for example, a
	 * 1600-px bitmap at density 2.0 gives 0.5.
	 */
	float defaultRatioSticker = 1;
	
	final int BITMAP_STANDARD_SIZE = 1600;
	
	/**
	 * Set only when ACTION_DOWN hits a sticker and cleared on up or pointer-up, so after a pinch a
	 * single finger does not drag until a new press.
	 */
	boolean activedMoveSticker = false;
	
	Context mContext = this;
	
	boolean increate = false;
	
	int xLeftPosition = 0;
	
	// index matches the filter list position, position 0 means no filter
	IImageFilter[] filterProcessList = new IImageFilter[] {
			null,
			new BlackWhiteFilter(),
			new SepiaFilter(),
			new InvertFilter(),
			new ThresholdFilter(),
			new PosterizeFilter(1),
			new MosaicFilter()
	};
	
	/**
	 * setLayoutParagram must precede createRatioWithTouch because imageSize is 0 until then; when
	 * loading by Uri, bitmapImage is still null here, so loadImage computes the ratios once
	 * decoding ends.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.image_editor_screen);
		
		
		
		//get list sticker
		stickerListId = new int[Config.NUMBER_OF_STAMPS];
		// Stamp names are three-digit and 1-based, so i=0 gives "stamp_001".
		DecimalFormat nf = new DecimalFormat("000");
		 for (int i = 0; i<  Config.NUMBER_OF_STAMPS; i++) {
			 try {
				 // The field is static, so the argument to getInt is ignored; a missing name
				 // leaves the entry 0 and only prints the trace.
				 stickerListId[i] = R.drawable.class.getField("stamp_" + nf.format(i + 1)).getInt(0);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			}
		 }
		 
		//get list frame
		 frameListId = new int[Config.NUMBER_OF_FRAMES];
		 // Frame names reuse the formatter with two digits and are 0-based, so i=0 gives
		 // "frame_00"; position 0 later loads no frame bitmap.
		 nf.applyPattern("00");
		 for (int i = 0; i< frameListId.length; i++) {
			 try {
				 frameListId[i] = R.drawable.class.getField("frame_" + nf.format(i)).getInt(0);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			}
		 }
		 
		 
		
		image = (ImageView)findViewById(R.id.image);
		filterList = (HorizontalScrollView) findViewById(R.id.filter_list);
		filterGroup = (ViewGroup) findViewById(R.id.filter_list_group);
		
		stickerBorderGroup = (ViewGroup) findViewById(R.id.sticker_select_group);
		stickerClose = (ImageButton) findViewById(R.id.sticker_close);
		
		progress = new ProgressDialog(this);
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress.setMessage(getString(R.string.please_wait));
		
		
		// The intent must carry extras; a "uri" extra takes precedence over an "image" bitmap.
		Uri uri =  (Uri) getIntent().getExtras().get("uri");
		
		if (uri != null) {
			loadImage(uri);
		} else {
			bitmapImage = (Bitmap) getIntent().getExtras().get("image");
			// A bitmap passed directly is both current and original, so the "!= originBitmapImage"
			// checks never recycle it.
			originBitmapImage = bitmapImage;
		}
		
		setLayoutParagram();
		setupContent();
		
		if (bitmapImage != null) {
			image.setImageBitmap(bitmapImage);
			float density = getResources().getDisplayMetrics().density;
				defaultRatioSticker =  bitmapImage.getWidth()/density / BITMAP_STANDARD_SIZE;
			
			// drawingCache starts as an alias of the source; drawActiveSticker replaces it with a
			// mutable bitmap when this one is immutable.
			drawingCache = bitmapImage;
			createRatioWithTouch();
		}
		
		image.setOnTouchListener(imageTouchListener);
		image.setClickable(true);
		
		theClose = BitmapFactory.decodeResource(getResources(), R.drawable.close);
	}
	
	private float ratioWithRealTouch = 1;
	/**
	 * Converts view pixels to bitmap pixels: a 1200-px-wide bitmap in a 600-px view gives ratio 2,
	 * so a touch at x=100 maps to bitmap x=200. closeSize and cornerRadius scale with bitmap width
	 * using integer math; at 1024 px they are 72 and 16.
	 */
	public void createRatioWithTouch(){
		ratioWithRealTouch =  (float)bitmapImage.getWidth()/imageSize;
		detechWidth = (int) (Ultility.dpToPixel(this, 40) * ratioWithRealTouch);
		
		closeSize = (bitmapImage.getWidth() * 36) / 512;
		cornerRadius = (bitmapImage.getWidth() * 8) / 512;
	}
	
	float touchX;
	float touchY;
	
	float offsetX = 0;
	float offsetY = 0;
	
	float pivotX = 0;
	float pivotY = 0;

    MotionEvent lastEvent = null;
    /**
     * Angle in degrees of the line from pointer 1 to pointer 0, in the range returned by atan2
     * (-180 to 180); the event needs at least two pointers.
     */
    private float rotation(MotionEvent event) {
        double delta_x = (event.getX(0) - event.getX(1));
        double delta_y = (event.getY(0) - event.getY(1));
        double radians = Math.atan2(delta_y, delta_x);
        return (float) Math.toDegrees(radians);
    }
    /**
     * Distance between the first two pointers; only the ratio between two such distances is used,
     * so view-pixel units are fine.
     */
    private float spacing(MotionEvent event) {
	   float x = event.getX(0) - event.getX(1);
	   float y = event.getY(0) - event.getY(1);
	   return FloatMath.sqrt(x * x + y * y);
	}
    /**
     * Used for the four edge-midpoint handles of the selected sticker.
     */
    private PointF midPoint(PointF point1, PointF point2) {
    	PointF p = new PointF();
        float x = point1.x + point2.x;
        float y = point1.y + point2.y;
        p.set(x / 2, y / 2);
        return p;
    }
    
	/**
	 * Each thumbnail gets its index as content description, which onClick parses back to pick a
	 * filterProcessList entry, so adapter order must match array order. listSticker is also
	 * created here, before any touch or result handling can use it.
	 */
	private void setupContent() {
		listSticker = new Vector<Sticker>();
		// add image filter
		FilterListAdapter data = new FilterListAdapter(this);
		for (int i=0; i<data.mThumbIds.length; i++) {
			View tmp = data.getView(i, null, null);
			tmp.setContentDescription(String.valueOf(i));
			tmp.setOnClickListener(this);
			filterGroup.addView(tmp);
		}
	}


	/**
	 * Reserves an estimated 25dp status bar plus 225dp for other controls and makes the image
	 * square, with its side being the smaller of screen width and the remaining height. For
	 * example, 1080x1920 at density 3 reserves 75+675=750, leaving 1170, so the side is 1080.
	 */
	private void setLayoutParagram() {

		int statusBarHeight = (int) Math.ceil(25.0f * mContext.getResources().getDisplayMetrics().density);
		int subHeight = statusBarHeight/* status bar height*/ + Ultility.dpToPixel(this, 225);
		zoomWidth = Ultility.dpToPixel(this, 140);
		padingStickerBoder = Ultility.dpToPixel(this, 20);
		
		imageSize = 0;
		stickerSelectedGroupParams = (AbsoluteLayout.LayoutParams) stickerBorderGroup.getLayoutParams();
		if (getWindowManager().getDefaultDisplay().getWidth() >  getWindowManager().getDefaultDisplay().getHeight() - subHeight) {
			imageSize = getWindowManager().getDefaultDisplay().getHeight() - subHeight;
		} else {
			imageSize = getWindowManager().getDefaultDisplay().getWidth();
		}
	
		AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) image.getLayoutParams();
		params.width = imageSize;
		params.height = imageSize;
		image.setLayoutParams(params);
		
		ViewGroup image_group = (ViewGroup) findViewById(R.id.image_group);
		FrameLayout.LayoutParams params2 = (FrameLayout.LayoutParams) image_group.getLayoutParams();
		params2.width = imageSize;
		params2.height = imageSize;
		image_group.setLayoutParams(params2);
	}
	
	
	/**
	 * bitmapCache is created only when null; onClick recycles and nulls it so that a filter result
	 * gets a fresh buffer of matching size. The frame is stretched over the whole bitmap, and
	 * stickers are drawn in list order, each rotated about its rect center.
	 */
	public void drawStickers(){
   		if (bitmapCache == null) {
   			bitmapCache =  Bitmap.createBitmap(bitmapImage.getWidth(), bitmapImage.getHeight(), Bitmap.Config.ARGB_8888);
   		}
   		
   		
   		
   		if (bitmapCache != null) {
			Canvas canvas = new Canvas(bitmapCache);
			Paint paint = new Paint();
			paint.setColor(0xFF0000FF);
			paint.setAntiAlias(true);
	        paint.setFilterBitmap(true);
	        paint.setDither(true);
			// The base image goes first so the frame and stickers are painted over it.
			canvas.drawBitmap(bitmapImage, 0, 0, paint);
					
			if (bitmapFrame != null) {
				canvas.drawBitmap(bitmapFrame, null, new RectF(0, 0, bitmapImage.getWidth(),bitmapImage.getHeight()), paint);
			}
			
			
			for (int i = 0; i< listSticker.size(); i++) {
				Sticker sticker = listSticker.elementAt(i);
				// The selected sticker is left out here because drawActiveSticker paints it on top
				// with its handles.
				if (sticker != stickerActived) {
					Bitmap btm = sticker.decodeThumb(getResources(), bitmapImage.getWidth());

					canvas.save();
					canvas.rotate(sticker.rotation, sticker.rect.centerX(), sticker.rect.centerY());
					canvas.drawBitmap(btm, null, sticker.rect, paint);
					canvas.restore();
				}
			}		
			
			image.setImageBitmap(bitmapCache);
   		}
	}
	
	Bitmap bitmapFrame = null;
	
	Bitmap bitmapCache = null;
	
	/**
	 * Reads bitmapCache, so drawStickers must have built it since it was last recycled.
	 */
	public void drawActiveSticker() {
		// Canvas needs a mutable target, so an immutable decoded image that drawingCache still
		// aliases is replaced by a new ARGB bitmap.
		if (drawingCache == null || !drawingCache.isMutable()) {
			drawingCache = Bitmap.createBitmap(bitmapImage.getWidth(), bitmapImage.getHeight(), Bitmap.Config.ARGB_8888);
		}
		if (drawingCache != null) {
			Canvas canvas = new Canvas(drawingCache);
			Paint paint = new Paint();
			paint.setColor(0xFF0000FF);
			paint.setAntiAlias(true);
	        paint.setFilterBitmap(true);
	        paint.setDither(true);
			
			canvas.drawBitmap(bitmapCache, 0, 0, paint);
			
			
			if (stickerActived!= null) {
				Sticker sticker = stickerActived; 
				
				Bitmap btm = sticker.decodeThumb(getResources(), bitmapImage.getWidth()); 
				
				if (btm != null) {
					// The outline and handles are drawn inside the rotated canvas so they turn
					// with the sticker; the close icon is drawn after restore, so it stays upright
					// at the unrotated top-left corner, the same point ACTION_UP tests.
					canvas.save();
					canvas.rotate(sticker.rotation, sticker.rect.centerX(), sticker.rect.centerY());
					canvas.drawBitmap(btm, null, sticker.rect, paint);
				
					// Corners run top-left, bottom-left, bottom-right, top-right; the midpoints
					// below are those of the left, bottom, right and top edges.
					PointF p1 = new PointF(sticker.rect.left, sticker.rect.top);
					PointF p2 = new PointF(sticker.rect.left, sticker.rect.bottom);
					PointF p3 = new PointF(sticker.rect.right, sticker.rect.bottom);
					PointF p4 = new PointF(sticker.rect.right, sticker.rect.top);
					
					PointF m1 = midPoint(p1, p2);
					PointF m2 = midPoint(p2, p3);
					PointF m3 = midPoint(p3, p4);
					PointF m4 = midPoint(p4, p1);
					
					canvas.drawCircle(p1.x, p1.y, cornerRadius, paint);
					canvas.drawCircle(p2.x, p2.y, cornerRadius, paint);
					canvas.drawCircle(p3.x, p3.y, cornerRadius, paint);
					canvas.drawCircle(p4.x, p4.y, cornerRadius, paint);
					
					canvas.drawCircle(m1.x, m1.y, cornerRadius, paint);
					canvas.drawCircle(m2.x, m2.y, cornerRadius, paint);
					canvas.drawCircle(m3.x, m3.y, cornerRadius, paint);
					canvas.drawCircle(m4.x, m4.y, cornerRadius, paint);
					
					canvas.drawLine(p1.x, p1.y, p2.x, p2.y, paint);
					canvas.drawLine(p2.x, p2.y, p3.x, p3.y, paint);
					canvas.drawLine(p3.x, p3.y, p4.x, p4.y, paint);
					canvas.drawLine(p4.x,p4.y, p1.x , p1.y, paint);
					
					canvas.restore();
					
					canvas.drawBitmap(theClose, null, new RectF(p1.x - closeSize/2, p1.y - closeSize/2,
								  p1.x + closeSize/2, p1.y + closeSize/2), paint);
				}
			}
			
			
			image.setImageBitmap(drawingCache);
		}
	}
	
	
	/**
	 * Last applied filter position; -1 ensures the first tap always runs, and tapping the current
	 * thumbnail again does nothing.
	 */
	int filterPos = -1;
	@Override
	public void onClick(View v) {
		int position = Integer.valueOf(v.getContentDescription().toString());
		if (position != filterPos) {
			filterPos = position;
			// A non-cancelable dialog blocks input while the background thread swaps bitmaps.
			progress.setCancelable(false);
			progress.show();
			AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>(){
				@Override
				protected Void doInBackground(Void... params) {
					// For EFFECT_NONE this is null and is not used.
					IImageFilter filter = filterProcessList [filterPos];
					switch (filterPos) {
						case EFFECT_NONE: {
							// The original is never recycled here, since later filters start from
							// it.
							if (bitmapImage != null 
								&& bitmapImage != originBitmapImage) {
								bitmapImage.recycle();
								bitmapImage = null;
								System.gc();
							}
							bitmapImage = originBitmapImage;
							break;
						}
						default :
							// Both caches are freed before filtering to lower memory use;
							// onPostExecute rebuilds them through drawStickers and
							// drawActiveSticker.
							if (bitmapCache != null) {
								bitmapCache.recycle();
								bitmapCache = null;
							}
							
							if (drawingCache != null 
								&& drawingCache != originBitmapImage) {
								drawingCache.recycle();
								drawingCache = null;
							}
							
							System.gc();
							// Filters always run on the original, so they do not stack: choosing
							// sepia and then mosaic gives a mosaic of the original photo.
							Image img = new Image(originBitmapImage);
							img = filter.process(img);
							img.copyPixelsFromBuffer();
							
							if (bitmapImage != null && bitmapImage != originBitmapImage) {
								bitmapImage.recycle();
								bitmapImage = null;
								System.gc();
							}
							
							bitmapImage = img.getImage();
							break;
					}	
					return null;
				}
				
				@Override
				protected void onPostExecute(Void result) {
					super.onPostExecute(result);
					progress.dismiss();
					image.setImageBitmap(bitmapImage);
					
					stickerBorderGroup.setVisibility(View.GONE);
					stickerActived = null;
					
					createRatioWithTouch();
					drawStickers();
					drawActiveSticker();
				}
			};
			task.execute();
		}
		
	}
	Bitmap drawingCache;
	/**
	 * Decodes on a background thread; any exception is only printed, and if bitmapImage stays
	 * null, onPostExecute shows a toast and finishes.
	 */
	public void loadImage(Uri uri) {
		progress.show();
		AsyncTask<Uri, Void, Void> task = new AsyncTask<Uri, Void, Void>() {
			@Override
			protected Void doInBackground(Uri... params) {
				Uri uri = params[0];
				try {
					InputStream imageStream = getContentResolver().openInputStream(uri);
					Bitmap theImage = BitmapFactory.decodeStream(imageStream);
					imageStream.close();
					if (bitmapImage != null 
						&& bitmapImage != originBitmapImage) {
						bitmapImage.recycle();
						bitmapImage = null;
						System.gc();
					}
					
					bitmapImage = theImage;
					originBitmapImage = bitmapImage;
					// All three fields point to one bitmap until drawActiveSticker swaps in a
					// mutable copy for drawingCache.
					drawingCache = bitmapImage;
					
					// After decoding, a file at the Uri's path is deleted if it exists, and
					// ShareScreen.resetExternalStorageMedia is called.
					File f = new File(uri.getPath());
					if (f.exists()) {
						f.delete();
						ShareScreen.resetExternalStorageMedia(mContext);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}
			
			 @Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				progress.dismiss();
				
				if (bitmapImage != null) {
					image.setImageBitmap(bitmapImage);
					
					// These steps repeat the ones onCreate skipped while the bitmap was still
					// loading.
					float density = mContext.getResources().getDisplayMetrics().density;
					
					defaultRatioSticker =  bitmapImage.getWidth()/density / BITMAP_STANDARD_SIZE;
					
					createRatioWithTouch();
				} else {
					Toast.makeText(mContext, getString(R.string.fail_when_load_image), Toast.LENGTH_LONG).show();
					finish();
					overridePendingTransition(R.anim.diagslide_enter_back, R.anim.diagslide_leave_back);
				}
			}
		};
		task.execute(uri);
	}
	
	/**
	 * Dispatches on view id; the touch listener also calls it with stickerClose to reuse the
	 * delete confirmation.
	 */
	public void onClickGlobal(View v) {
		switch (v.getId()) {
			case R.id.back: {
				finish();
                overridePendingTransition(R.anim.diagslide_enter_back, R.anim.diagslide_leave_back);
                break;
			}
			case R.id.share: {
				
				// Deselecting before export keeps the outline, handles and close icon out of the
				// saved image.
				if (stickerActived!= null) {
					stickerActived = null;
					drawStickers();
					drawActiveSticker();
				}
				final String previewPath = Ultility.getPreviewPath(mContext);
				final File previewFile = new File(previewPath);
				
				progress.show();
				
				AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						try {
							// false overwrites any earlier preview; PNG is lossless, so the
							// quality argument of 0 has no effect.
							FileOutputStream fos = new FileOutputStream(previewFile, false);
							drawingCache.compress(Bitmap.CompressFormat.PNG, 0, fos);
							fos.close();
							
						} catch (FileNotFoundException e) {
							e.printStackTrace();
							previewFile.delete();
						} catch (IOException e) {
							e.printStackTrace();
							previewFile.delete();
						}
						
						return null;
					}
					
					@Override
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);
						progress.dismiss();
						// Success is judged only by the file existing: a failed write deletes it.
						if (!previewFile.exists()) {
							Toast.makeText(mContext, "Failed creating preview", Toast.LENGTH_SHORT).show();
							return;
						}
						Intent i = new Intent(mContext, ShareScreen.class);
						startActivity(i);
		            	overridePendingTransition(R.anim.diagslide_enter, R.anim.diagslide_leave);
		            	stickerBorderGroup.setVisibility(View.GONE) ;
					}
					
				};
				task.execute();
				
				break;
			}
			case R.id.sticker_close: {
				// The confirm button runs alertClickListen, which deletes the selected sticker.
				AlertObject.showAlert(mContext, getString(R.string.confirm), 
						   getString(R.string.confirm_delete_sticker), alertClickListen, null, true);
				break;
			}
			
			case R.id.sticker: {
				// Stickers are capped at 10; further adds only show a toast.
				if (listSticker.size() == 10 ) {
					Toast.makeText(this, "You can only add 10 stamps", Toast.LENGTH_SHORT).show();
					break;
				}
				Intent i = new Intent(this, SelectStampActivity.class);
				// The chooser gets the id array as "thumbs" and returns a "position" index into
				// that same array.
				i.putExtra("thumbs", stickerListId);
				startActivityForResult(i, STAMP_SELECT);
				overridePendingTransition(R.anim.diagslide_enter, R.anim.diagslide_leave);
				break;
			}
			case R.id.frame: {
				Intent i = new Intent(this, SelectFrameActivity.class);
				i.putExtra("thumbs", frameListId);
				startActivityForResult(i, FRAME_SELECT);
				overridePendingTransition(R.anim.diagslide_enter, R.anim.diagslide_leave);
				break;
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// data is read only after resultCode is checked.
		switch (requestCode) {
		case STAMP_SELECT: {
			if (resultCode == RESULT_OK) {
				int position = data.getExtras().getInt("position");
				InputStream inputStream = getResources().openRawResource(stickerListId[position]);
				BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();

				// Only the bounds are decoded here, to get the stamp's natural size without
				// allocating pixels.
				bitmapOptions.inJustDecodeBounds = true; // obtain the size of
				// the image, without
				// loading it in
				// memory
				BitmapFactory.decodeStream(inputStream, null, bitmapOptions);

				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

				int imageWidth = bitmapOptions.outWidth;
				int imageHeight = bitmapOptions.outHeight;
				
				// The new sticker is centered at the default zoom: a 400x400 stamp at zoom 0.5 on
				// a 1600x1200 bitmap gets a 200x200 rect at left 700, top 500.
				Sticker sticker = new Sticker(0, 0, stickerListId[position], defaultRatioSticker, imageWidth, imageHeight);
				
				sticker.zoom0 = defaultRatioSticker;
				sticker.zoom = sticker.zoom0;
				sticker.rect.left = (bitmapImage.getWidth() - sticker.width * sticker.zoom) /2;
				sticker.rect.top = (bitmapImage.getHeight() - sticker.height * sticker.zoom)/2;
				sticker.rect.right = sticker.rect.left + sticker.width * sticker.zoom;
				sticker.rect.bottom = sticker.rect.top + sticker.height * sticker.zoom;
				// Added last so it is topmost, and selected so it is drawn with handles.
				listSticker.add(sticker);
				stickerActived = sticker;
				drawStickers();
				drawActiveSticker();
			}
			break;
		}
		case FRAME_SELECT: {
			if (resultCode == RESULT_OK) {
				int position = data.getExtras().getInt("position");
				// Reselecting the current frame skips reloading and redrawing.
				if (frameListId[position] == frameId) {
					frameId = frameListId[position];
				} else {
					if (bitmapFrame != null) {
						bitmapFrame.recycle();
						bitmapFrame = null;
						System.gc();
					}
					
					frameId = frameListId[position];
					// Position 0 leaves bitmapFrame null after the old one is recycled, so
					// drawStickers paints no frame.
					if (position > 0) {
						frameId = frameListId[position];
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inJustDecodeBounds = true; // obtain the size of the image, without loading it in memory
						BitmapFactory.decodeResource(getResources(), frameListId[position], options);
						int w = options.outWidth;
						options.inJustDecodeBounds = false;
						options.inPurgeable = true;

						options.inDither = false;
						// inScaled false stops density scaling from changing the decoded size.
						options.inScaled = false;
				        options.inTempStorage = new byte[16 * 1024];

				        options.inInputShareable = true; 
				       
				        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				        
				        // Subsampling brings the frame near the image width: a 2048-px frame on a
				        // 1024-px image gives 2, and a frame under half the image width rounds to
				        // 0, which is clamped to 1.
				        options.inSampleSize = Math.round((float)w/bitmapImage.getWidth());
			        	
			        	options.inSampleSize = (options.inSampleSize <= 0)? 1: options.inSampleSize;
					
				        bitmapFrame = BitmapFactory.decodeResource(getResources(), frameListId[position], options);
					}
					
					drawStickers();
					drawActiveSticker();
				}
			}
			break;
		}
	}
		
	}
	
	
	/**
	 * The back key leaves through finish, which returns to Home; the method always returns false.
	 */
	@Override
	public boolean onKeyUp(int keycode, KeyEvent event) {
	    if (keycode == KeyEvent.KEYCODE_BACK) {
	    	finish();
	    	overridePendingTransition(R.anim.diagslide_enter_back, R.anim.diagslide_leave_back);
	    }
	    return false;
	}
	
	/**
	 * Any call to finish, whether from back, the back key or a failed load, also starts Home with
	 * CLEAR_TOP.
	 */
	@Override
	public void finish() {
		super.finish();
		// go to main screen
        Intent i = new Intent(this, Home.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
	}
	
	/**
	 * Releases every bitmap field, then requests a garbage collection.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (drawingCache != null) {
			drawingCache.recycle();
			drawingCache = null;
		}
		
		if (bitmapImage != null) {
			bitmapImage.recycle();
			bitmapImage = null;
		}
		
		
		if (bitmapFrame != null) {
			bitmapFrame.recycle();
			bitmapFrame = null;
		}
		
		if (originBitmapImage != null) {
			originBitmapImage.recycle();
			originBitmapImage = null;
		}
		
		if (bitmapCache != null) {
			bitmapCache.recycle();
			bitmapCache = null;
		}
		
		System.gc();
	}
	
	/**
	 * Frees the sticker's thumbnail, removes it from the list and redraws both layers so it
	 * disappears from the caches.
	 */
	DialogInterface.OnClickListener alertClickListen = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (stickerActived != null) {
			    	stickerActived.destroyThumb();
				   listSticker.remove(stickerActived);
				   stickerBorderGroup.setVisibility(View.GONE);
				   stickerActived = null;
				   drawStickers();
				   drawActiveSticker();
			   }
		}
	};
	
	 
	 private Bitmap theClose;
	 float closeSize = 0;
	 float cornerRadius = 0;
    /**
     * Touch coordinates are converted to bitmap pixels. Down selects a sticker and raises it; a
     * single-finger move drags it; a second finger starts a pinch that scales about the sticker's
     * center and rotates by the change in finger angle.
     */
    View.OnTouchListener imageTouchListener = new View.OnTouchListener() {
    	@Override
		public boolean onTouch(View v, MotionEvent event) {
			int action = event.getAction();
		
			switch (action & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN: {
					touchX = event.getX()* ratioWithRealTouch;
					touchY = event.getY()* ratioWithRealTouch;
					
					// A press that hits no sticker leaves nothing selected.
					stickerActived = null;
					
					// topmost sticker first; the hit area includes the close button margin
					for (int i = listSticker.size() - 1; i >= 0; i--) { 
						Sticker sticker = listSticker.elementAt(i);
						// The hit area is grown by half closeSize on each side, so the close icon
						// overhanging the corner still counts as a hit.
						RectF r = new RectF(sticker.rect.left - closeSize /2 , sticker.rect.top - closeSize /2, 
									  sticker.rect.right + closeSize /2, sticker.rect.bottom + closeSize /2);
							if (r.contains(touchX, touchY)) {
						   // Moving the hit sticker to the end makes it draw on top and be tested
						   // first next time.
						   listSticker.remove(sticker);
						   listSticker.add(sticker);
						   
						   stickerActived = sticker;
						   activedMoveSticker = true;
						   break;
						} 
				   }
					
					if (stickerActived != null) {
						// The grip offset keeps the touched point under the finger while dragging.
						offsetX = touchX - stickerActived.rect.left;
						offsetY = touchY - stickerActived.rect.top;
					}
					drawStickers();
					break;
				}
				case MotionEvent.ACTION_UP: {
					if (stickerActived == null) {
						return true;
					}
					
					// a tap on the close button at the top-left corner
					RectF r = new RectF(stickerActived.rect.left - closeSize/2, stickerActived.rect.top - closeSize/2,
							stickerActived.rect.left + closeSize/2, stickerActived.rect.top + closeSize/2);
					if (r.contains(event.getX()*ratioWithRealTouch, event.getY()*ratioWithRealTouch)) {
						// It only counts as a tap if the finger moved at most 3 bitmap pixels
						// since the press, so a drag that ends on the icon does not delete; at
						// ratio 2 that is 1.5 view pixels.
						if ((Math.abs(event.getX() * ratioWithRealTouch - touchX) <= 3 ) && (Math.abs(event.getY()* ratioWithRealTouch - touchY) <= 3 )) {
							onClickGlobal(stickerClose);
						}
					}
					
					activedMoveSticker = false;
					return true;
				}
				
				case MotionEvent.ACTION_POINTER_DOWN: {
					if (stickerActived == null) {
						return true;
					}
					final Sticker sticker = stickerActived;
					// The center at the moment the second finger lands is the fixed point for
					// scaling.
					pivotX = sticker.rect.centerX();
					pivotY = sticker.rect.centerY();
					// A copy is kept as the baseline for spacing and angle, because the system
					// reuses the event object.
					lastEvent = MotionEvent.obtain(event);
					
					break;
				}
				
				case MotionEvent.ACTION_POINTER_UP: {
					if (stickerActived == null) {
						return true;
					}
					
					final Sticker sticker = stickerActived;
					// Current zoom and rotation become the new baseline, so the next pinch
					// continues from them instead of jumping back.
					sticker.zoom0 = sticker.zoom;
					sticker.rotation0 = sticker.rotation;
					lastEvent.recycle();
					lastEvent = MotionEvent.obtain(event);
					activedMoveSticker = false;
					return true;
				}
				case MotionEvent.ACTION_MOVE: {
					if (stickerActived == null) {
						return true;
					}
					if ((event.getPointerCount() == 1) && activedMoveSticker) {
						final Sticker sticker = stickerActived;
						RectF r = sticker.rect;
						// The rect size is refreshed from zoom before it is moved to the finger
						// minus the grip offset.
						r.right = r.left + sticker.width*sticker.zoom;
						r.bottom = r.top + sticker.height*sticker.zoom;
						
						r.offsetTo( event.getX()*ratioWithRealTouch - offsetX, event.getY()*ratioWithRealTouch - offsetY);
						sticker.rect = r;
					} else if( event.getPointerCount() == 2) {
						float move1 = spacing(lastEvent);
						float move2 = spacing(event);
						
						// Zoom is the baseline zoom times the ratio of spacings: with zoom0 0.5
						// and fingers spreading from 200 to 300 px apart, zoom becomes 0.75.
						float delta = move2 / move1;
						stickerActived.zoom = stickerActived.zoom0 * delta;
						
						final Sticker sticker = stickerActived;
						RectF r = sticker.rect;
						r.right = r.left + sticker.width*sticker.zoom;
						r.bottom = r.top + sticker.height*sticker.zoom;
						
						// keep the sticker centered on the pivot while scaling
						float offsetX = pivotX - sticker.width*sticker.zoom/2;
						float offsetY = pivotY - sticker.height*sticker.zoom/2;
						r.offsetTo( offsetX, offsetY);
						sticker.rect = r;
						
						float ang1 = rotation(lastEvent);
				        float ang2 = rotation(event);
				        // Rotation adds the change in finger angle since the baseline to
				        // rotation0.
				        float angDelta = ang2 - ang1;
						sticker.rotation = sticker.rotation0 + angDelta;
					}
					break;
				}
			}
			
				// Each event that reaches here redraws only the top layer; the lower layer changes
				// only on press, when drawStickers already ran.
				drawActiveSticker();
			return true;
		}
	};
}
