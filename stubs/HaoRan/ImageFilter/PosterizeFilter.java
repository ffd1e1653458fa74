package HaoRan.ImageFilter;

/**
 * Stand-in for the HaoRan ImageFilter library's posterize filter: each channel keeps level + 1
 * flat tones, so 1 gives two a channel (0 and 255).
 */
public class PosterizeFilter extends PixelFilter {
	private final int level;

	public PosterizeFilter(int level) {
		this.level = level;
	}

	int filter(int r, int g, int b) {
		return rgb(tone(r), tone(g), tone(b));
	}

	private int tone(int c) {
		return Math.round(c * level / 255f) * 255 / level;
	}
}
