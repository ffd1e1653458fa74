package HaoRan.ImageFilter;

import android.graphics.Bitmap;

/**
 * Stand-in for the HaoRan ImageFilter library's Image. It works on an ARGB copy of the bitmap,
 * so the original is never changed: the filters change colorArray, and copyPixelsFromBuffer
 * writes it into the copy that getImage returns.
 */
public class Image {
	final int width;
	final int height;
	final int[] colorArray;
	private final Bitmap destImage;

	public Image(Bitmap bitmap) {
		destImage = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		width = destImage.getWidth();
		height = destImage.getHeight();
		colorArray = new int[width * height];
		destImage.getPixels(colorArray, 0, width, 0, 0, width, height);
	}

	public void copyPixelsFromBuffer() {
		destImage.setPixels(colorArray, 0, width, 0, 0, width, height);
	}

	public Bitmap getImage() {
		return destImage;
	}
}
