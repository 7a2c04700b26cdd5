// Stand-in for JSR-184 (Mobile 3D Graphics), javax.microedition.m3g.IndexBuffer: the vertex indices of a submesh.
package javax.microedition.m3g;

public abstract class IndexBuffer extends Object3D {
	int[] indices;
}
