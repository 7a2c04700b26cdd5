// Stand-in for JSR-184 (Mobile 3D Graphics), javax.microedition.m3g.VertexBuffer: the vertex arrays of a mesh.
package javax.microedition.m3g;

public class VertexBuffer extends Object3D {
	VertexArray positions;
	float positionScale = 1;
	float[] positionBias = new float[3];
	VertexArray normals;
	VertexArray[] texCoords = new VertexArray[2];
	int defaultColor = 0xFFFFFFFF;

	public void setPositions(VertexArray positions, float scale, float[] bias) {
		this.positions = positions;
		positionScale = scale;
		positionBias = bias == null ? new float[3] : (float[]) bias.clone();
	}

	public void setNormals(VertexArray normals) {
		this.normals = normals;
	}

	/**
	 * Scale and bias are ignored here; JSR-184 stores and applies them.
	 */
	public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias) {
		this.texCoords[index] = texCoords;
	}

	public void setDefaultColor(int argb) {
		defaultColor = argb;
	}
}
