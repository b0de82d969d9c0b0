/*
 * Checks that the MIDlet comes up on the chapter map with the expected units, that pauseApp stops
 * the clock and that startApp resumes the same canvas and World rather than building new ones. A
 * second test checks Sprite anchoring against the sprite's drawn size, both by computed position
 * and by the pixels that actually get painted.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The MIDlet starts on the chapter map with its units; pause and resume keep the game. */
public class StartTest extends GameTest
{
	@Test
	public void startsOnTheChapterMapAndResumesTheSameCanvas() throws Exception
	{
		Platform started = start();
		assertNotNull(started);
		Unit hero = world.getUnitBySlot((byte) 0);
		assertEquals(2, hero.tileX);
		assertEquals(8, hero.tileY);
		assertEquals(0, hero.faction);
		assertEquals(ScreenBase.getString(206), hero.classLabel);
		Unit boss = world.getUnitBySlot((byte) 80);
		assertEquals(12, boss.tileX);
		assertEquals(1, boss.tileY);
		assertEquals(2, boss.faction);
		assertEquals(10, world.units.size());

		GameMIDlet.instance.pauseApp();
		// timeNow stays put across the second sleep only if pauseApp really stopped the game loop.
		Thread.sleep(300);
		long paused = world.timeNow;
		Thread.sleep(300);
		assertEquals(paused, world.timeNow);
		GameMIDlet.instance.startApp();
		Thread.sleep(400);
		assertSame(started, GameMIDlet.gameCanvas);
		assertSame(world, GameMIDlet.gameCanvas.world);
		assertTrue(world.timeNow > paused);
	}

	/** Anchors place a sprite by the size it is drawn at: centred, flipped, turned by 270°. */
	@Test
	public void spriteAnchorsFollowTheDrawnSize() throws Exception
	{
		start();
		Sprite bar = new Sprite("hpbar", true);
		bar.setAnchor(Graphics.VCENTER | Graphics.LEFT, 100, 100);
		// VCENTER centres the sprite in the 100-pixel span: a bar 10 high would give y = 45.
		assertEquals((100 - bar.height) >> 1, bar.y);
		Sprite flipped = new Sprite(bar, 2);
		flipped.setAnchor(Graphics.TOP | Graphics.LEFT, 100, 100);
		assertEquals(100 - bar.height, flipped.y);

		Sprite turned = new Sprite(new Sprite("hpbar", true), 4);
		Image image = Image.createImage(60, 60);
		int[] pixels = new int[60 * 60];
		image.getRGB(pixels, 0, 60, 0, 0, 60, 60);
		// The colour of pixel 0, read before drawing, stands for the background.
		int blank = pixels[0];
		turned.drawAnchored(image.getGraphics(), 40, 45, Graphics.BOTTOM | Graphics.RIGHT);
		image.getRGB(pixels, 0, 60, 0, 0, 60, 60);
		int right = -1, bottom = -1;
		for (int i = 0; i < pixels.length; i++)
		{
			if (pixels[i] != blank)
			{
				right = Math.max(right, i % 60);
				bottom = Math.max(bottom, i / 60);
			}
		}
		// A BOTTOM | RIGHT anchor at (40,45) puts the last painted column at 39 and row at 44, so
		// the anchor point itself is outside the drawn area.
		assertEquals(39, right);
		assertEquals(44, bottom);
	}
}
