// Stand-in for JSR-184 (Mobile 3D Graphics), javax.microedition.m3g.CompositingMode: blending and depth settings.
package javax.microedition.m3g;

public class CompositingMode extends Object3D {
	public static final int REPLACE = 68;

	int blending = REPLACE;
	float alphaThreshold;
	float depthOffsetFactor;
	float depthOffsetUnits;
	boolean alphaWrite = true;
	boolean colorWrite = true;
	boolean depthTest = true;
	boolean depthWrite = true;

	public float getAlphaThreshold() {
		return alphaThreshold;
	}

	/**
	 * Any threshold is kept; JSR-184 throws IllegalArgumentException outside 0 to 1.
	 */
	public void setAlphaThreshold(float threshold) {
		alphaThreshold = threshold;
	}

	public int getBlending() {
		return blending;
	}

	/**
	 * Any int is kept; JSR-184 accepts only its five blending constants and throws
	 * IllegalArgumentException otherwise.
	 */
	public void setBlending(int mode) {
		blending = mode;
	}

	public float getDepthOffsetFactor() {
		return depthOffsetFactor;
	}

	public float getDepthOffsetUnits() {
		return depthOffsetUnits;
	}

	public void setDepthOffset(float factor, float units) {
		depthOffsetFactor = factor;
		depthOffsetUnits = units;
	}

	public boolean isAlphaWriteEnabled() {
		return alphaWrite;
	}

	public void setAlphaWriteEnable(boolean enable) {
		alphaWrite = enable;
	}

	public boolean isColorWriteEnabled() {
		return colorWrite;
	}

	public void setColorWriteEnable(boolean enable) {
		colorWrite = enable;
	}

	public boolean isDepthTestEnabled() {
		return depthTest;
	}

	public void setDepthTestEnable(boolean enable) {
		depthTest = enable;
	}

	public boolean isDepthWriteEnabled() {
		return depthWrite;
	}

	public void setDepthWriteEnable(boolean enable) {
		depthWrite = enable;
	}
}
