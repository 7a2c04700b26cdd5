import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexBuffer;

import org.junit.jupiter.api.Test;

// SceneUtil.cloneGroup as a queued firework uses it: clone the model, then tint the copy
class SceneUtilTest {

	@Test
	void cloneOfAMeshWithADefaultAppearanceCanBeTinted() {
		Group model = new Group();
		// A new Appearance has no Material, yet the tinted copy must have one.
		model.addChild(new Mesh(new VertexBuffer(), new TriangleStripArray(new int[] { 0, 1, 2, 3 }, new int[] { 4 }), new Appearance()));
		Group copy = SceneUtil.cloneGroup(model);
		SceneUtil.setColor(copy, 0x123456);
		assertEquals(0x123456, ((Mesh) copy.getChild(0)).getAppearance(0).getMaterial().getColor(2048));
	}
}
