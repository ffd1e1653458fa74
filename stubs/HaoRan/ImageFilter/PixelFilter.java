package HaoRan.ImageFilter;

/**
 * Part of the HaoRan ImageFilter stand-in: the filters that give each pixel a new colour from
 * its own red, green and blue alone. Alpha is kept.
 */
abstract class PixelFilter implements IImageFilter {

	public Image process(Image image) {
		int[] pixels = image.colorArray;
		for (int i = 0; i < pixels.length; i++) {
			int c = pixels[i];
			pixels[i] = (c & 0xFF000000) | filter((c >> 16) & 0xFF, (c >> 8) & 0xFF, c & 0xFF);
		}
		return image;
	}

	/** The new colour as 0xRRGGBB. */
	abstract int filter(int r, int g, int b);

	static int rgb(int r, int g, int b) {
		return (Math.min(r, 255) << 16) | (Math.min(g, 255) << 8) | Math.min(b, 255);
	}

	static int gray(int r, int g, int b) {
		return (r * 30 + g * 59 + b * 11) / 100;
	}
}
