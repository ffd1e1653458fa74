/*
 * Holds one sticker's placement (resource ids, original thumbnail size, rotation, zoom, bounding
 * rectangle) and decodes its thumbnail on first request, caching it until destroyThumb recycles
 * it.
 */
package jp.calverix.PandaCamera.image;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;

public class Sticker {
	public int thumbId;
	public int id;
	public int height; // original thumb
 	public int width; // original thumb
	public float zoom0;
	public float rotation0;
	public float rotation;
	public float zoom;
	public RectF rect;
	
	private Bitmap decodedThumb;


	public Sticker(int id, float rotation, int thumbId, float zoom, int width, int height)
	{
		this.id = id;
		this.rotation = rotation;
		this.thumbId = thumbId;
		this.zoom = zoom;
		this.width = width;
		this.height = height;
		// The rectangle starts at the origin, sized to the thumb times zoom: zoom 0.5 on 200 by
		// 100 gives 100 by 50.
		this.rect = new RectF(0,0,zoom*width, zoom*height);
	}
	
	public Bitmap decodeThumb(Resources res, final int refSize)
	{
		
		// Only the first call decodes; later calls return the cached bitmap whatever refSize they
		// pass.
		if (decodedThumb == null)
		{
			final BitmapFactory.Options options = new BitmapFactory.Options();
			
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeResource(res, thumbId, options);
			
			// get scale factor
			if (options.outWidth > refSize / 2)
			{
				// Sample size is width over half of refSize, rounded: width 600 with refSize 400
				// gives 600/200 = 3.
				float scalef = options.outWidth / (refSize / 2f);							
				int scalefi = Math.round(scalef);
				options.inSampleSize = scalefi<=0?1:scalefi; 
				
			}
			options.inJustDecodeBounds = false;
			options.inPurgeable = true;
			options.inDither = false;
			options.inScaled = false;
			options.inTempStorage = new byte[16 * 1024];
			options.inInputShareable = true;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			
			
			decodedThumb = BitmapFactory.decodeResource(res, thumbId, options);
			
		}
		return decodedThumb;
	}
	
	public void destroyThumb()
	{
		if(decodedThumb != null){
			decodedThumb.recycle();
			// Clearing the field lets the next decodeThumb call decode again.
			decodedThumb = null;
			System.gc();
		}
	}
	
}
