// Stand-in for JSR-184 (Mobile 3D Graphics), javax.microedition.m3g.Mesh: a vertex buffer with submeshes.
package javax.microedition.m3g;

public class Mesh extends Node {
	VertexBuffer vertexBuffer;
	IndexBuffer[] indexBuffers;
	Appearance[] appearances;

	Mesh() {
	}

	public Mesh(VertexBuffer vertices, IndexBuffer submesh, Appearance appearance) {
		this(vertices, new IndexBuffer[] { submesh }, new Appearance[] { appearance });
	}

	public Mesh(VertexBuffer vertices, IndexBuffer[] submeshes, Appearance[] appearances) {
		vertexBuffer = vertices;
		indexBuffers = (IndexBuffer[]) submeshes.clone();
		this.appearances = new Appearance[submeshes.length];
		// A shorter appearances array leaves trailing null entries; JSR-184 throws
		// IllegalArgumentException when it is shorter than submeshes.
		System.arraycopy(appearances, 0, this.appearances, 0, Math.min(appearances.length, submeshes.length));
	}

	public int getSubmeshCount() {
		return indexBuffers.length;
	}

	public IndexBuffer getIndexBuffer(int index) {
		return indexBuffers[index];
	}

	public Appearance getAppearance(int index) {
		return appearances[index];
	}

	public void setAppearance(int index, Appearance appearance) {
		appearances[index] = appearance;
	}

	public VertexBuffer getVertexBuffer() {
		return vertexBuffer;
	}

	public Object3D duplicate() {
		Mesh copy = (Mesh) super.duplicate();
		copy.appearances = (Appearance[]) appearances.clone();
		return copy;
	}
}
