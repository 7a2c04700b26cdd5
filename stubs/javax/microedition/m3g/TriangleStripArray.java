// Stand-in for JSR-184 (Mobile 3D Graphics), javax.microedition.m3g.TriangleStripArray: triangle strips by index.
package javax.microedition.m3g;

public class TriangleStripArray extends IndexBuffer {
	int[] stripLengths;

	TriangleStripArray() {
	}

	public TriangleStripArray(int[] indices, int[] stripLengths) {
		// Strip lengths go unchecked; JSR-184 requires each to be at least 3.
		this.indices = (int[]) indices.clone();
		this.stripLengths = (int[]) stripLengths.clone();
	}
}
