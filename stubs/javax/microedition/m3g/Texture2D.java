// Stand-in for JSR-184 (Mobile 3D Graphics), javax.microedition.m3g.Texture2D: an image with its filtering,
// wrapping and blending; as on a device, the image's sides must be powers of two.
package javax.microedition.m3g;

public class Texture2D extends Transformable {
	public static final int FILTER_NEAREST = 210;
	public static final int FUNC_REPLACE = 228;
	public static final int WRAP_CLAMP = 240;
	public static final int WRAP_REPEAT = 241;

	Image2D image;
	int levelFilter = 208, imageFilter = FILTER_NEAREST;
	int wrappingS = WRAP_REPEAT, wrappingT = WRAP_REPEAT;
	int blending = 227;

	public Texture2D(Image2D image) {
		// Only the power-of-two rule is checked, not JSR-184's maximum texture size.
		if ((image.width & (image.width - 1)) != 0 || (image.height & (image.height - 1)) != 0)
			throw new IllegalArgumentException("image sides are not powers of two");
		this.image = image;
	}

	public void setFiltering(int levelFilter, int imageFilter) {
		// Any value is kept; JSR-184 throws IllegalArgumentException on an unknown filter, wrap or
		// blend.
		this.levelFilter = levelFilter;
		this.imageFilter = imageFilter;
	}

	public void setWrapping(int wrapS, int wrapT) {
		wrappingS = wrapS;
		wrappingT = wrapT;
	}

	public void setBlending(int function) {
		blending = function;
	}
}
