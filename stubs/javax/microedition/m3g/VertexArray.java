// Stand-in for JSR-184 (Mobile 3D Graphics), javax.microedition.m3g.VertexArray: per-vertex components of 1 or 2 bytes.
package javax.microedition.m3g;

public class VertexArray extends Object3D {
	int componentCount;
	int componentSize;
	short[] values;

	VertexArray() {
	}

	public VertexArray(int numVertices, int numComponents, int componentSize) {
		componentCount = numComponents;
		this.componentSize = componentSize;
		values = new short[numVertices * numComponents];
	}

	/**
	 * Both set methods accept any component size; JSR-184 throws IllegalStateException on a type
	 * mismatch.
	 */
	public void set(int firstVertex, int numVertices, short[] values) {
		System.arraycopy(values, 0, this.values, firstVertex * componentCount, numVertices * componentCount);
	}

	public void set(int firstVertex, int numVertices, byte[] values) {
		for (int i = numVertices * componentCount; i-- > 0; )
			this.values[firstVertex * componentCount + i] = values[i];
	}
}
