// Stand-in for JSR-184 (Mobile 3D Graphics), javax.microedition.m3g.World: the root group with camera and background.
package javax.microedition.m3g;

public class World extends Group {
	Camera activeCamera;
	Background background;

	public void setBackground(Background background) {
		this.background = background;
	}

	public void setActiveCamera(Camera camera) {
		activeCamera = camera;
	}
}
