package HaoRan.ImageFilter;

/**
 * Stand-in for the HaoRan ImageFilter library's two-colour filter: pixels at least half bright
 * turn white, the others black.
 */
public class ThresholdFilter extends PixelFilter {
	int filter(int r, int g, int b) {
		return gray(r, g, b) >= 128 ? 0xFFFFFF : 0;
	}
}
