package HaoRan.ImageFilter;

/**
 * Stand-in for the HaoRan ImageFilter library's negative filter.
 */
public class InvertFilter extends PixelFilter {
	int filter(int r, int g, int b) {
		return rgb(255 - r, 255 - g, 255 - b);
	}
}
