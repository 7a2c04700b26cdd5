/*
 * Draws a centred 125 by 75 box holding three image buttons and maps key codes onto them.
 * setOrigin has to run before draw to place the box. selected is shared by draw and handleKey and
 * picks which button is highlighted.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuPanel
{
	public static int originX, originY;

	public static int selected = 0;

	public static void setOrigin(int width, int height)
	{
		// 62 and 37 are about half the box size, so a 240x320 screen puts the origin at 58,123.
		MenuPanel.originX = width / 2 - 62;
		MenuPanel.originY = height / 2 - 37;
	}

	public static void draw(final Graphics g)
	{
		g.setColor(0x0000aa);
		g.fillRect(originX, originY, 125, 75);
		g.setColor(0xCECECE);
		g.drawLine(originX, originY, originX + 125 - 1, originY);
		g.drawLine(originX + 125 - 1, originY, originX + 125 - 1, originY + 75 - 1);
		g.drawLine(originX + 125 - 1, originY + 75 - 1, originX, originY + 75 - 1);
		g.drawLine(originX, originY + 75 - 1, originX, originY);
		//shadow
		g.setColor(0x000000);
		g.drawLine(originX + 125, originY + 1, originX + 125, originY + 75);
		g.drawLine(originX + 125 + 1, originY + 1, originX + 125 + 1, originY + 75);
		g.drawLine(originX + 125, originY + 75, originX + 1, originY + 75);
		g.drawLine(originX + 125, originY + 75 + 1, originX + 1, originY + 75 + 1);

		// Button i uses image 2i, or 2i+1 when selected, at x offsets 12, 50 and 87 from
		// 25*(1+3i)/2.
		for (int i = -1; ++i < 3;)
			g.drawImage(ResourceStore.getImage(0 + 2 * i + (i == selected ? 1 : 0)), originX + 25 * (1 + 3 * i) / 2, originY + 25, 0);
	}

	// 2 and 5 move the selection, 8 and 185 activate it, 184 exits
	public static void handleKey(int key) throws Exception
	{
		switch (key)
		{
		case 2:
			// Adding 2 modulo 3 steps back with wraparound, so 0 becomes 2.
			selected = (selected + 2) % 3;
			break;
		case 5:
			selected = (selected + 1) % 3;
			break;
		case 8:
		case 185:
			switch (selected)
			{
			case 0:
				MainCanvas.restoreState();
				break;
			case 1:
				App.openUrl();
				break;
			case 2:
				App.exit();
			}
			break;
		case 184:
			App.exit();
			break;
		}
	}

	public static void selectLast()
	{
		selected = 2;
	}
}
