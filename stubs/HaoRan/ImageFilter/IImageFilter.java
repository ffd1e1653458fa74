package HaoRan.ImageFilter;

/**
 * Stand-in for the HaoRan ImageFilter library, which no registry serves: a filter changes the
 * pixels of an Image and returns it.
 */
public interface IImageFilter {
	public Image process(Image image);
}
