import java.util.Vector;

import javax.microedition.m3g.Group;

/**
 * Lays out particles in a row of ChargeMeter.segments slots, each shown by a scene-graph clone of
 * its ModelSprite's group. updateAll sets the shared row offset and fade, then each visible entry
 * moves its target toward its slot and eases its drawn position there. Entries stay in the static
 * particles vector in creation order.
 */
public final class Particle implements Preloader
{
	private Group parent;
	private Group node;
	public int paletteIndex;
	public float baseScale;
	public float lastScale = -1.0f;

	public int kind;

	public float posX;
	public float posY;
	public float posZ;

	public float drawX;
	public float drawY;

	private int index;

	private static int fadeLevel = 0;
	private static float fadeAmount = 0.0f;
	private static float baseOffset;

	public static Vector particles = new Vector();

	public Particle(ModelSprite parent, Renderer renderer, int color)
	{
		this.parent = parent.group;
		this.kind = parent.type;
		this.paletteIndex = color;
		this.baseScale = 10.0f / ChargeMeter.segments;
		this.drawX = this.drawY = this.posY = this.posZ = 0.0f;

		// index is this entry's position in particles when added; update places it (size - index -
		// 1) slots left of the newest.
		this.index = particles.size();
		particles.addElement(this);

		build(renderer);
	}

	public Particle(ModelSprite parent, Renderer renderer)
	{
		this.parent = parent.group;
		this.kind = parent.type;
		this.paletteIndex = parent.paletteIndex;
		this.baseScale = 10.0f / ChargeMeter.segments;
		this.drawX = this.drawY = this.posY = this.posZ = 0.0f;

		this.index = particles.size();
		particles.addElement(this);

		build(renderer);
	}

	private void build(Renderer renderer)
	{
		// A node is built only once; remove clears node so that update can rebuild it.
		if(node != null)
			return;

		node = SceneUtil.cloneGroup(parent);
		renderer.addNode(node);

		SceneUtil.setColor(node, MainCanvas.palette[paletteIndex]);
		node.setTranslation(posX, posY, posZ);
		if(kind == 16)
			node.setOrientation(90.0f, 1.0f, 0.0f, 0.0f);
		if(kind == 14)
			node.setOrientation(-45.0f, 0.0f, 0.0f, 1.0f);
		if(kind == 15)
			node.setOrientation(-45.0f, 1.0f, 0.0f, 0.0f);
		if(kind == 17)
			node.setOrientation(-45.0f, 0.0f, 0.0f, 1.0f);
		if(kind == 19)
			node.setOrientation(15.0f, 0.0f, 0.0f, 1.0f);
	}

	public final void remove()
	{
		if(node == null)
			return;

		((Group)node.getParent()).removeChild(node);
		node = null;
	}

	private void update(int elapsed)
	{
		posX = baseOffset + -MainCanvas.scale * 2.0f * (particles.size() - index - 1) / ChargeMeter.segments;

		if(posY > -ChargeMeter.offsetY)
		{
			// Drops posY toward -ChargeMeter.offsetY at a rate proportional to elapsed, clamping
			// it there.
			posY -= elapsed * ChargeMeter.offsetY * 10.0f * 11.0f / 6000.0f;

			if(posY < -ChargeMeter.offsetY)
				posY = -ChargeMeter.offsetY;
		}

		int i = elapsed;
		while(i-- > 0)
		{
			// Each elapsed unit moves drawX and drawY 1/16 of the remaining gap to the target, so
			// a gap of 16 shrinks to 15 after one step.
			drawY = (posY + 15 * drawY) / 16.0f;
			drawX = (posX + 15 * drawX) / 16.0f;
		}

		if(node == null)
		{
			drawX = posX;
			drawY = posY = -ChargeMeter.offsetY;
			build(MainCanvas.renderer);
		}

		float scale = fadeAmount * baseScale;
		// lastScale starts at -1 so a first non-negative scale is applied; after that setScale
		// runs only when fadeAmount has changed the value.
		if(lastScale != scale)
			node.setScale(lastScale = scale, scale, scale);

		node.setTranslation(drawX, posY, posZ);
		node.setRenderingEnable(drawX > -MainCanvas.scale);
	}

	public static void updateAll(int elapsed, boolean enable)
	{
		int count = particles.size();
		int n = count;

		ChargeMeter.blink = count > ChargeMeter.segments;

		if(count > ChargeMeter.segments)
			count = ChargeMeter.segments;

		// Packs up to segments entries from the left: with scale 1 and 10 segments a full row puts
		// the newest at 0.9 and the tenth at -0.9, while 3 entries put the newest at -0.5.
		baseOffset = MainCanvas.scale / ChargeMeter.segments + MainCanvas.scale * 2.0f * (count - 1) / ChargeMeter.segments - MainCanvas.scale;

		if(enable)
		{
			if(fadeLevel < 250)
			{
				// fadeLevel moves 10 per elapsed unit within 0 to 250, so a full fade takes 25
				// units; fadeAmount is its fraction from 0 to 1.
				fadeLevel += 10 * elapsed;
				if(fadeLevel > 250)
					fadeLevel = 250;

				fadeAmount = fadeLevel / 250.0f;
			}
		}else
		{
			if(fadeLevel > 0)
			{
				fadeLevel -= 10 * elapsed;
				if(fadeLevel < 0)
					fadeLevel = 0;

				fadeAmount = fadeLevel / 250.0f;
			}else
			{
				fadeLevel = 0;
				fadeAmount = 0.0f;
			}
		}

		// the newest entries up to the capacity are updated, plus one older entry;
		// the entry before that one is detached from the scene
		while(--count >= 0)
			((Particle)particles.elementAt(--n)).update(elapsed);

		if(--n >= 0)
			((Particle)particles.elementAt(n)).update(elapsed);

		if(--n >= 0 && ((Particle)particles.elementAt(n)).node != null)
			((Particle)particles.elementAt(n)).remove();
	}
}
