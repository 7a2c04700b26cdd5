// Stand-in for JSR-184 (Mobile 3D Graphics), javax.microedition.m3g.Appearance: the rendering attributes of a submesh.
package javax.microedition.m3g;

public class Appearance extends Object3D {
	int layer;
	CompositingMode compositingMode;
	PolygonMode polygonMode;
	Material material;
	Texture2D[] textures = new Texture2D[2];

	public int getLayer() {
		return layer;
	}

	/**
	 * Any layer is kept; JSR-184 throws IllegalArgumentException for a layer outside -63 to 63.
	 */
	public void setLayer(int layer) {
		this.layer = layer;
	}

	public CompositingMode getCompositingMode() {
		return compositingMode;
	}

	public void setCompositingMode(CompositingMode compositingMode) {
		this.compositingMode = compositingMode;
	}

	public PolygonMode getPolygonMode() {
		return polygonMode;
	}

	public void setPolygonMode(PolygonMode polygonMode) {
		this.polygonMode = polygonMode;
	}

	public Material getMaterial() {
		return material;
	}

	public void setMaterial(Material material) {
		this.material = material;
	}

	public Texture2D getTexture(int index) {
		return textures[index];
	}

	public void setTexture(int index, Texture2D texture) {
		textures[index] = texture;
	}
}
