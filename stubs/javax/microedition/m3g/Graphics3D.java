// Stand-in for JSR-184 (Mobile 3D Graphics), javax.microedition.m3g.Graphics3D: a renderer that draws nothing.
package javax.microedition.m3g;

public class Graphics3D {
	private static final Graphics3D instance = new Graphics3D();

	public static Graphics3D getInstance() {
		return instance;
	}

	public void bindTarget(Object target) {
	}

	public void render(World world) {
	}

	public void releaseTarget() {
	}
}
