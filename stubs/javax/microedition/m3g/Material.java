// Stand-in for JSR-184 (Mobile 3D Graphics), javax.microedition.m3g.Material: colours keyed by AMBIENT (1024),
// DIFFUSE (2048), EMISSIVE (4096) and SPECULAR (8192); setColor takes several of them or-ed together.
package javax.microedition.m3g;

public class Material extends Object3D {
	public static final int AMBIENT = 1024;
	public static final int DIFFUSE = 2048;
	public static final int EMISSIVE = 4096;
	public static final int SPECULAR = 8192;

	int[] colors = { 0x00333333, 0xFFCCCCCC, 0, 0 };
	float shininess;
	boolean vertexColorTracking;

	public void setColor(int target, int argb) {
		// A target without a known bit changes nothing here; JSR-184 throws
		// IllegalArgumentException.
		for (int i = 0; i < 4; i++)
			if ((target & (AMBIENT << i)) != 0)
				colors[i] = argb;
	}

	public int getColor(int target) {
		for (int i = 0; i < 4; i++)
			if (target == AMBIENT << i)
				return colors[i];
		throw new IllegalArgumentException("not a single color target: " + target);
	}

	public float getShininess() {
		return shininess;
	}

	public void setShininess(float shininess) {
		// No range check; JSR-184 throws outside 0 to 128.
		this.shininess = shininess;
	}

	public boolean isVertexColorTrackingEnabled() {
		return vertexColorTracking;
	}

	public void setVertexColorTrackingEnable(boolean enable) {
		vertexColorTracking = enable;
	}
}
