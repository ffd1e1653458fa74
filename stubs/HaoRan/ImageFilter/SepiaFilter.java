package HaoRan.ImageFilter;

/**
 * Stand-in for the HaoRan ImageFilter library's sepia filter: the usual brown-toned mix of the
 * channels.
 */
public class SepiaFilter extends PixelFilter {
	int filter(int r, int g, int b) {
		return rgb((r * 393 + g * 769 + b * 189) / 1000,
				(r * 349 + g * 686 + b * 168) / 1000,
				(r * 272 + g * 534 + b * 131) / 1000);
	}
}
