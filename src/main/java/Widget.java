import javax.microedition.lcdui.Graphics;

/**
 * A message shown on the map for a while: its text, an optional title and icon (logo), the unit
 * it speaks of (owner) and its colour.
 */
public class Widget
{
	public String title;

	public String text;

	public Sprite logo;

	public Unit owner;

	public int color = 0xffffff;

	public int y;

	/** Milliseconds left on screen. */
	public int timeLeft;

	public Widget(String title, String text, int y, int duration)
	{
		this.title = title;
		this.text = text;
		this.y = y;
		this.timeLeft = duration;
	}

	/**
	 * Draws a panel: a rounded box filled with fillColor, an edge of border pixels in edgeColor,
	 * a shadow line under it in shadowColor and an inner light line inset by (insetX, insetY).
	 * Style 14 puts the light line at the bottom instead of the top.
	 */
	public static void drawFrame(Graphics g, int x, int y, int w, int h, int style, int fillColor, int edgeColor, int shadowColor, int arc, int border, int lightColor, int insetX)
	{
		g.setColor(shadowColor);
		g.fillRoundRect(x + 1, y + 1, w, h, arc, arc);
		g.setColor(edgeColor);
		g.fillRoundRect(x, y, w, h, arc, arc);
		g.setColor(fillColor);
		g.fillRoundRect(x + border, y + border, w - 2 * border, h - 2 * border, arc, arc);
		g.setColor(lightColor);
		int lineY = style == 14 ? y + h - border - 2 : y + border + 1;
		g.drawLine(x + insetX, lineY, x + w - insetX, lineY);
	}
}
