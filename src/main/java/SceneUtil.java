import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Material;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.m3g.World;

public final class SceneUtil
{
	private static float[] scratch = new float[4];

	/**
	 * Children are visited last to first, so copies are added in reverse order. Child types other
	 * than Mesh, Group, Light and Sprite3D are dropped. The group's own transform is not copied.
	 */
	public static Group cloneGroup(Group source)
	{
		Group copy = new Group();
		int index = source.getChildCount();

		while (true)
		{
			Node child;
			// Each continue jumps to the while test. A handled Mesh, Group or Light is not a
			// Sprite3D, so the loop moves to the next child.
			do
			{
				if (index-- <= 0)
				{
					return copy;
				}

				child = source.getChild(index);
				if (child instanceof Mesh)
				{
					copy.addChild(cloneMesh((Mesh) child));
					continue;
				}

				if (child instanceof Group)
				{
					copy.addChild(cloneGroup((Group) child));
					continue;
				}

				if (child instanceof Light)
				{
					copy.addChild(cloneLight((Light) child));
					continue;
				}
			}
			while (!(child instanceof Sprite3D));

			copy.addChild(cloneSprite((Sprite3D) child));
		}
	}

	/**
	 * The copy uses the same vertex buffer, index buffers and animation track objects as the
	 * source. Only the appearances are new.
	 */
	private static Mesh cloneMesh(Mesh source)
	{
		int submeshCount = source.getSubmeshCount();
		Appearance[] appearances = new Appearance[submeshCount];
		IndexBuffer[] buffers = new IndexBuffer[submeshCount];

		for (int i = submeshCount; i-- > 0; buffers[i] = source.getIndexBuffer(i))
		{
			appearances[i] = cloneAppearance(source.getAppearance(i));
		}

		VertexBuffer vertexBuffer = source.getVertexBuffer();
		Mesh copy;
		if (submeshCount == 1)
		{
			copy = new Mesh(vertexBuffer, buffers[0], appearances[0]);
		} 
		else
		{
			copy = new Mesh(vertexBuffer, buffers, appearances);
		}

		copy.setUserID(source.getUserID());

		// scratch is a shared static array. It holds 3 translation values, then 4 orientation
		// values (angle and axis).
		source.getTranslation(scratch);
		copy.setTranslation(scratch[0], scratch[1], scratch[2]);
		source.getOrientation(scratch);
		copy.setOrientation(scratch[0], scratch[1], scratch[2], scratch[3]);

		int trackCount = source.getAnimationTrackCount();

		// Tracks are added in reverse index order.
		while (trackCount-- > 0)
		{
			copy.addAnimationTrack(source.getAnimationTrack(trackCount));
		}

		return copy;
	}

	/**
	 * The copy always gets its own CompositingMode, Material and PolygonMode, with defaults when
	 * the source has none. Only texture unit 0 is carried over, and it is the same object.
	 */
	private static Appearance cloneAppearance(Appearance source)
	{
		Appearance copy = new Appearance();
 		CompositingMode compositingMode = new CompositingMode();
		CompositingMode sourceCompositing = source.getCompositingMode();

		// with none in the source, the copy keeps the defaults
		if (sourceCompositing != null)
		{
			compositingMode.setAlphaThreshold(sourceCompositing.getAlphaThreshold());
			compositingMode.setBlending(sourceCompositing.getBlending());
			compositingMode.setDepthOffset(sourceCompositing.getDepthOffsetFactor(), sourceCompositing.getDepthOffsetUnits());
			compositingMode.setAlphaWriteEnable(sourceCompositing.isAlphaWriteEnabled());
			compositingMode.setColorWriteEnable(sourceCompositing.isColorWriteEnabled());
			compositingMode.setDepthTestEnable(sourceCompositing.isDepthTestEnabled());
			compositingMode.setDepthWriteEnable(sourceCompositing.isDepthWriteEnabled());
		}
		copy.setCompositingMode(compositingMode);
 
		copy.setLayer(source.getLayer());
 		Material material = new Material();
		Material sourceMaterial = source.getMaterial();

		if (sourceMaterial != null)
		{
			material.setColor(Material.AMBIENT, sourceMaterial.getColor(Material.AMBIENT));
			material.setColor(Material.DIFFUSE, sourceMaterial.getColor(Material.DIFFUSE));
			material.setColor(Material.EMISSIVE, sourceMaterial.getColor(Material.EMISSIVE));
			material.setColor(Material.SPECULAR, sourceMaterial.getColor(Material.SPECULAR));
			material.setShininess(sourceMaterial.getShininess());
			material.setVertexColorTrackingEnable(sourceMaterial.isVertexColorTrackingEnabled());
		}
		copy.setMaterial(material);

		PolygonMode sourcePolygonMode = source.getPolygonMode();
		PolygonMode polygonMode = new PolygonMode();

		if (sourcePolygonMode != null)
		{
			polygonMode.setCulling(sourcePolygonMode.getCulling());
			polygonMode.setShading(sourcePolygonMode.getShading());
			polygonMode.setWinding(sourcePolygonMode.getWinding());
			polygonMode.setTwoSidedLightingEnable(sourcePolygonMode.isTwoSidedLightingEnabled());
		}
		// Always on, whatever the source had.
		polygonMode.setPerspectiveCorrectionEnable(true);
 		copy.setPolygonMode(polygonMode);

		Texture2D texture = source.getTexture(0);
 		copy.setTexture(0, texture);

		return copy;
	}

	private static Sprite3D cloneSprite(Sprite3D sprite)
	{
		// The image and appearance are the same objects as the source's. The sprite's transform is
		// not copied.
		return new Sprite3D(sprite.isScaled(), sprite.getImage(), sprite.getAppearance());
	}

	private static Light cloneLight(Light light)
	{
		return (Light) light.duplicate();
	}

	/**
	 * Returns null if loading yields nothing or no World. Otherwise returns the World's first
	 * child Group, or its first Mesh wrapped in a new Group, or null if there is neither.
	 */
	public static Group loadScene(byte[] data)
		throws IOException
	{
		Object3D[] objects;
		if ((objects = Loader.load(data, 0)) == null)
		{
			return null;
		}

		World world = null;
		int index = objects.length;

		while (index-- > 0)
		{
			// Exact class match, so a subclass of World is not taken. The class is looked up once
			// and cached in worldClass.
			if (objects[index].getClass() == (worldClass == null ? worldClass = loadClass("javax.microedition.m3g.World") : worldClass))
			{
				world = (World) objects[index];
				break;
			}
		}

		if (world == null)
		{
			return null;
		}
		else
		{
			Group root = null;

			for (int i = 0; i < world.getChildCount(); i++)
			{
				Node child;
				if ((child = world.getChild(i)) instanceof Group)
				{
					root = (Group) child;
					// Detached so the root can be added to another parent, since an M3G node has
					// at most one parent.
					world.removeChild(root);
					break;
				}

				if (child instanceof Mesh)
				{
					world.removeChild(child);
					root = new Group();
					root.addChild(child);
					break;
				}
			}

			return root;
		}
	}

	/**
	 * Only submesh 0 of each mesh is changed, and every mesh shares this one Appearance object.
	 */
	public static void setAppearance(Group scene, Appearance appearance)
	{
		for (int k = 0; k < scene.getChildCount(); k++)
		{
			Node child;

			if ((child = scene.getChild(k)) instanceof Mesh)
			{
				((Mesh) child).setAppearance(0, appearance);
			}

			if (child instanceof Group)
			{
				setAppearance((Group) child, appearance);
			}
		}

	}

	public static void copyDiffuseToAmbient(Group group)
	{
		for (int k = 0; k < group.getChildCount(); k++)
		{
			Node child;

			if ((child = group.getChild(k)) instanceof Mesh)
			{
				Mesh mesh;
				(mesh = (Mesh) child).getAppearance(0).getMaterial().setColor(Material.AMBIENT, mesh.getAppearance(0).getMaterial().getColor(Material.DIFFUSE));
			}

			if (child instanceof Group)
			{
				copyDiffuseToAmbient((Group) child);
			}
		}

	}

	public static void setColor(Group scene, int color)
	{
		int k = 0;
		Node child;
		Mesh mesh;

		while (k < scene.getChildCount())
		{
			if ((child = scene.getChild(k)) instanceof Mesh)
			{
				(mesh = (Mesh) child).getAppearance(0).getMaterial().setColor(Material.AMBIENT, color);
				mesh.getAppearance(0).getMaterial().setColor(Material.DIFFUSE, color);
			}

			if (child instanceof Group)
			{
				setColor((Group) child, color);
			}

			++k;
		}

	}

	public static Appearance createAppearance(Image image)
	{
		return createAppearance(image, true);
	}

	public static Appearance createAppearance(Image image, boolean alpha)
	{
		Appearance appearance = new Appearance();
		PolygonMode polygonMode = new PolygonMode();
		polygonMode.setCulling(PolygonMode.CULL_BACK);
		polygonMode.setShading(PolygonMode.SHADE_SMOOTH);
		appearance.setPolygonMode(polygonMode);
		appearance.setTexture(0, createTexture(image, alpha));
		CompositingMode compositingMode = new CompositingMode();
		// REPLACE writes fragments over the frame with no alpha blending.
		compositingMode.setBlending(CompositingMode.REPLACE);
		appearance.setCompositingMode(compositingMode);
		Material material = new Material();
		material.setColor(Material.AMBIENT, 16777215);
		// -1 is 0xFFFFFFFF: white with full alpha.
		material.setColor(Material.DIFFUSE, -1);
		appearance.setMaterial(material);
		
		return appearance;
	}

	private static Texture2D createTexture(Image image, boolean alpha)
	{
		Texture2D texture = new Texture2D(new Image2D(alpha ? Image2D.RGBA : Image2D.RGB, image));
		texture.setFiltering(Texture2D.FILTER_NEAREST, Texture2D.FILTER_NEAREST);
		// Texture coordinates repeat across S and clamp along T.
		texture.setWrapping(Texture2D.WRAP_REPEAT, Texture2D.WRAP_CLAMP);
		// The texture colour replaces the lit colour, so the material and lights above do not tint
		// it.
		texture.setBlending(Texture2D.FUNC_REPLACE);
		return texture;
	}

	private static Class loadClass(String name)
	{
		try
		{
			return Class.forName(name);
		}
		catch (ClassNotFoundException e)
		{
			// Turned into an Error so callers need no checked exception.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	public static Class worldClass;
}
