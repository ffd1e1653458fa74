package HaoRan.ImageFilter;

/**
 * Stand-in for the HaoRan ImageFilter library's mosaic filter: square blocks, a fortieth of the
 * shorter side (at least 2 pixels), each filled with its average colour.
 */
public class MosaicFilter implements IImageFilter {

	public Image process(Image image) {
		int[] pixels = image.colorArray;
		int w = image.width, h = image.height;
		int size = Math.max(2, Math.min(w, h) / 40);
		for (int top = 0; top < h; top += size) {
			for (int left = 0; left < w; left += size) {
				int bottom = Math.min(top + size, h), right = Math.min(left + size, w);
				long a = 0, r = 0, g = 0, b = 0;
				for (int y = top; y < bottom; y++) {
					for (int x = left; x < right; x++) {
						int c = pixels[y * w + x];
						a += c >>> 24;
						r += (c >> 16) & 0xFF;
						g += (c >> 8) & 0xFF;
						b += c & 0xFF;
					}
				}
				int n = (bottom - top) * (right - left);
				int average = (int) ((a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n));
				for (int y = top; y < bottom; y++) {
					for (int x = left; x < right; x++) {
						pixels[y * w + x] = average;
					}
				}
			}
		}
		return image;
	}
}
