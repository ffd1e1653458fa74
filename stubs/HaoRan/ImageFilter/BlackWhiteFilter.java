package HaoRan.ImageFilter;

/**
 * Stand-in for the HaoRan ImageFilter library's monochrome filter: every channel takes the
 * pixel's brightness.
 */
public class BlackWhiteFilter extends PixelFilter {
	int filter(int r, int g, int b) {
		int y = gray(r, g, b);
		return rgb(y, y, y);
	}
}
