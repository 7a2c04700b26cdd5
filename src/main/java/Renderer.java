/*
 * Owns an M3G scene world with lights and a perspective camera, and a separate overlay world, and
 * renders each onto a 2D Graphics target. The scene camera's pose is rebuilt from the OrbitCamera
 * on every render and on every projection query, so changes to its fields take effect on the next
 * call.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

public final class Renderer {

	public World scene;
	public Camera camera;
	public OrbitCamera orbit;
	private Graphics3D graphics3D;

	private World overlay;
	private float lightAngle = 135.0F;
	private Light light;

	public Renderer(int width, int height) {
		viewWidth = width;
		viewHeight = height;
		this.scene = new World();
		Background background;
		(background = new Background()).setColor(-16755628);
		background.setColorClearEnable(false);
		this.scene.setBackground(background);
		this.light = new Light();
		this.light.setColor(16777215);
		this.light.setIntensity(0.5F);
		this.light.setMode(Light.AMBIENT);
		this.scene.addChild(this.light);
		// The light field is reused here, so after this only the directional light stays
		// referenced.
		this.light = new Light();
		this.light.setColor(16777215);
		this.light.setIntensity(0.5F);
		this.light.setMode(Light.DIRECTIONAL);
		this.scene.addChild(this.light);
		this.light.setOrientation(this.lightAngle, 0.0F,
				0.0F, -1.0F);
		this.camera = new Camera();
		// Field of view widens on tall screens: 240x320 gives 60 * sqrt(1.333), about 69.3
		// degrees.
		float fov = 60.0F * (float) Math.sqrt((float) height / width);
		this.camera.setPerspective(fov, (float) viewWidth
				/ (float) viewHeight, 0.1F, 10000.0F);
		this.scene.addChild(this.camera);
		this.scene.setActiveCamera(this.camera);
		this.orbit = new OrbitCamera();
		this.graphics3D = Graphics3D.getInstance();
		this.overlay = new World();
		Camera overlayCamera = new Camera();
		this.overlay.addChild(overlayCamera);
		this.overlay.setActiveCamera(overlayCamera);
		Background overlayBackground;
		(overlayBackground = new Background()).setColorClearEnable(false);
		this.overlay.setBackground(overlayBackground);
	}

	public final void render(Graphics g) {
		this.camera.setTransform(this.orbit.buildTransform());
		// Each bindTarget is paired with releaseTarget, because M3G throws when binding a
		// Graphics3D that is still bound.
		this.graphics3D.bindTarget(g);
		this.graphics3D.render(this.scene);
		this.graphics3D.releaseTarget();
	}

	public final void addNode(Node node) {
		this.scene.addChild(node);
	}

	/**
	 * Returns the normalised device x of world point (1,0,0), found by applying projection times
	 * world-to-camera and then dividing by w.
	 */
	public final float projectUnitX() {
		this.camera.setTransform(this.orbit.buildTransform());
		Transform worldToCamera = new Transform();
		Transform combined = new Transform();
		this.scene.getTransformTo(this.camera, worldToCamera);
		this.camera.getProjection(combined);
		combined.postMultiply(worldToCamera);
		float[] point = new float[] { 1.0F, 0.0F, 0.0F, 1.0F };
		combined.transform(point);
		return point[0] / point[3];
	}

	public final void renderOverlay(Graphics g) {
		this.graphics3D.bindTarget(g);
		this.graphics3D.render(this.overlay);
		this.graphics3D.releaseTarget();
	}

	private final int viewWidth;
	private final int viewHeight;

}
