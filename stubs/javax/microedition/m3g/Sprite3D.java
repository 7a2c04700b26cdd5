// Stand-in for JSR-184 (Mobile 3D Graphics), javax.microedition.m3g.Sprite3D: a textured rectangle node.
package javax.microedition.m3g;

public class Sprite3D extends Node {
	private final boolean scaled;
	private final Image2D image;
	private final Appearance appearance;

	public Sprite3D(boolean scaled, Image2D image, Appearance appearance) {
		this.scaled = scaled;
		this.image = image;
		this.appearance = appearance;
	}

	public boolean isScaled() {
		return scaled;
	}

	public Image2D getImage() {
		return image;
	}

	public Appearance getAppearance() {
		return appearance;
	}
}
