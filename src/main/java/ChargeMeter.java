/*
 * Draws a charge bar as one textured quad plus an indicator scene loaded from resources, both
 * added to the renderer by the constructor. The constructor derives a segment count and a vertical
 * offset from the screen size and keeps them in static fields. update moves the charge 10 units
 * per tick toward 250 while charging is set by start, and toward 0 after stop. The bar's Y scale
 * is that fraction of baseScale. The indicator is scaled to a quarter of it and is shown only
 * while blink is set, during the second half of each 500-unit elapsed-time cycle.
 */
import java.io.IOException;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transformable;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

// A charge meter
public final class ChargeMeter implements Preloader {
	private Mesh mesh;
	public boolean charging;
	public float baseScale;
	/**
	 * Ranges from 0 to 250, where 250 is a full bar.
	 */
	private int charge;
	/**
	 * Starts at -1 so the first update always pushes a scale to the mesh; after that, setScale
	 * runs only when the Y scale changes.
	 */
	public float appliedScale;
	public static int segments;
	private Group group;
	public static boolean blink;
	public static float offsetY;

	// Creates the charge meter mesh and its indicator group
	public ChargeMeter(Renderer renderer) throws IOException {
		this.appliedScale = -1f;
		int itemWidth = MainCanvas.height / 5 - ResourceStore.getImage(11).getHeight();
		segments = MainCanvas.width / itemWidth;
		offsetY = 1.4f * MainCanvas.scale / (float) Math.sqrt(segments);
		Appearance app = SceneUtil.createAppearance(ResourceStore.getImage(28), false);
		app.getPolygonMode().setPerspectiveCorrectionEnable(true);
		short x1 = (short) -(short) MainCanvas.scale;
		short x2 = (short) MainCanvas.scale;
		short y1 = (short) -(short) (MainCanvas.scale / (float) segments);
		short y2 = (short) (MainCanvas.scale / (float) segments);
		VertexArray vertices = new VertexArray(4, 3, 2);
		vertices.set(0, 4, new short[] { x1, y1, 0, x2, y1, 0, x2, y2, 0, x1, y2, 0 });
		VertexArray textures = new VertexArray(4, 2, 1);
		// U runs from 0 to segments across the quad, so the image repeats once per segment when
		// the texture wraps; segments has to fit in a byte.
		byte[] texture = new byte[] { 0, 1, (byte) segments, 1, (byte) segments, 0, 0, 0 };
		textures.set(0, 4, texture);
		VertexArray normals = new VertexArray(4, 3, 2);
		short[] normal = new short[16];
		for (int i = normal.length / 3; i-- > 0; ) {
			normal[i * 3 + 0] = 0;
			normal[i * 3 + 1] = 0;
			normal[i * 3 + 2] = -1;
		}
		normals.set(0, 4, normal);
		VertexBuffer buffer = new VertexBuffer();
		float[] bias = new float[] { 0.0f, 0.0f, 0.0f };
		buffer.setPositions(vertices, 1.0f, bias);
		buffer.setNormals(normals);
		buffer.setDefaultColor(0x0);
		buffer.setTexCoords(0, textures, 1.0f, bias);
		int[] stripLengths = new int[] { 4 };
		// The vertices are stored counterclockwise, so the strip visits 0, 1, 3, 2 to form the two
		// triangles that cover the quad.
		int[] stripStarts = new int[] { 0, 1, 3, 2 };
		TriangleStripArray indices = new TriangleStripArray(stripStarts, stripLengths);
		this.mesh = new Mesh(buffer, indices, app);
		renderer.addNode(mesh);
		this.baseScale = 4f;
		((Transformable) mesh).setTranslation(0, -offsetY - offsetY * (baseScale - 1f), -256 * (baseScale - 1f));
		this.charge = 0;
		this.group = SceneUtil.loadScene(ResourceStore.getBytes(26));
		renderer.addNode(group);
		group.setTranslation(-MainCanvas.scale + MainCanvas.scale / 8f, -offsetY + offsetY / 2.0f, 0);
	}

	// Updates charge and scaling
	public final void update(int tick) {
		float scaleXY = baseScale;
		if (charging) {
			if (charge < 250) {
				charge += tick * 10;
				if (charge > 250)
					charge = 250;
				// Example: from empty with tick 5, charge becomes 50 and the Y scale becomes
				// 4*50/250 = 0.8.
				scaleXY *= (float) charge / 250.0f;
			}
		}
		else if (charge > 0) {
			charge -= tick * 10;
			if (charge < 0)
				charge = 0;
			scaleXY *= (float) charge / 250.0f;
		}
		else {
			charge = 0;
			scaleXY = 0;
		}
		if (appliedScale != scaleXY) {
			((Transformable) mesh).setScale(baseScale, appliedScale = scaleXY, baseScale);
		}
		scaleXY = 0.25f * scaleXY;
		((Transformable) group).setScale(scaleXY, scaleXY, scaleXY);
		((Node) group).setRenderingEnable(blink && MainCanvas.elapsedTime % 500 > 250);
	}

	// Starts charging
	public final void start() {
		charging = true;
	}

	// Stops charging
	public final void stop() {
		charging = false;
	}
}
