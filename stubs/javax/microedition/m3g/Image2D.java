// Stand-in for JSR-184 (Mobile 3D Graphics), javax.microedition.m3g.Image2D: the size and format of an image.
package javax.microedition.m3g;

import javax.microedition.lcdui.Image;

public class Image2D extends Object3D {
	public static final int RGB = 99;
	public static final int RGBA = 100;

	final int format;
	final int width;
	final int height;

	public Image2D(int format, Object image) {
		// Only the size is kept: the pixels are dropped and the format goes unchecked, unlike
		// JSR-184.
		this.format = format;
		width = ((Image) image).getWidth();
		height = ((Image) image).getHeight();
	}
}
