// Stand-in for JSR-184 (Mobile 3D Graphics), javax.microedition.m3g.PolygonMode: culling, shading and winding.
package javax.microedition.m3g;

public class PolygonMode extends Object3D {
	public static final int CULL_BACK = 160;
	public static final int SHADE_SMOOTH = 165;

	int culling = CULL_BACK;
	int shading = SHADE_SMOOTH;
	int winding = 168;
	boolean twoSidedLighting;
	boolean perspectiveCorrection;

	public int getCulling() {
		return culling;
	}

	/**
	 * The culling, shading and winding setters keep any int; JSR-184 throws
	 * IllegalArgumentException for a mode that is not one of its constants.
	 */
	public void setCulling(int mode) {
		culling = mode;
	}

	public int getShading() {
		return shading;
	}

	public void setShading(int mode) {
		shading = mode;
	}

	public int getWinding() {
		return winding;
	}

	public void setWinding(int mode) {
		winding = mode;
	}

	public void setPerspectiveCorrectionEnable(boolean enable) {
		perspectiveCorrection = enable;
	}

	public boolean isTwoSidedLightingEnabled() {
		return twoSidedLighting;
	}

	public void setTwoSidedLightingEnable(boolean enable) {
		twoSidedLighting = enable;
	}
}
