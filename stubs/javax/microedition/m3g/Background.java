// Stand-in for JSR-184 (Mobile 3D Graphics), javax.microedition.m3g.Background: its settings are kept, nothing is drawn.
package javax.microedition.m3g;

public class Background extends Object3D {
	int color;
	boolean colorClear = true;

	public void setColor(int argb) {
		color = argb;
	}

	public void setColorClearEnable(boolean enable) {
		colorClear = enable;
	}
}
