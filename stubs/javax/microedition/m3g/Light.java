// Stand-in for JSR-184 (Mobile 3D Graphics), javax.microedition.m3g.Light: its settings are kept, nothing is lit.
package javax.microedition.m3g;

public class Light extends Node {
	public static final int AMBIENT = 128;
	public static final int DIRECTIONAL = 129;

	int color = 0xFFFFFF;
	float intensity = 1;
	int mode = DIRECTIONAL;

	public void setColor(int rgb) {
		color = rgb;
	}

	public void setIntensity(float intensity) {
		this.intensity = intensity;
	}

	public void setMode(int mode) {
		// Any mode is kept; JSR-184 throws IllegalArgumentException on an unknown one.
		this.mode = mode;
	}
}
