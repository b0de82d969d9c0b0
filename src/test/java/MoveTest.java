/*
 * Drives the hero by key presses on the canvas. The first FIRE marks the reachable tiles in
 * mapData, the arrows move the cursor, and a second FIRE starts the walk or is refused. The walk
 * is then compared tile by tile with findPath's route, and the right soft key cancels the range.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Select a player unit, see its range, walk it to a marked tile along findPath's route. */
public class MoveTest extends GameTest
{
	@Test
	public void walksTheSelectedUnitAlongTheFindPathRoute() throws Exception
	{
		freshGame();
		Unit hero = world.getUnitBySlot((byte) 0);
		press(code(Canvas.FIRE));
		// mapData is indexed row then column, so [8][2] is the hero's own tile (2,8); (12,1) is
		// out of range.
		assertTrue(world.mapData[8][2] > 0);
		assertEquals(0, world.mapData[1][12]);
		press(code(Canvas.RIGHT));
		press(code(Canvas.RIGHT));
		press(code(Canvas.UP));
		press(code(Canvas.UP));
		assertTrue(world.mapData[6][4] > 0);
		// The route is taken before confirming, while the marks it follows are still in mapData.
		Vector route = hero.findPath(2, 8, 4, 6);
		press(code(Canvas.FIRE));
		Vector walked = new Vector();
		walked.addElement(new short[] { 2, 8 });
		// Each new tile is recorded once; the cap of 40 ticks ends the loop if moveState never
		// returns to 0.
		for (int i = 0; i < 40 && hero.moveState != 0; i++)
		{
			ticks(1);
			short[] last = (short[]) walked.lastElement();
			if (hero.tileX != last[0] || hero.tileY != last[1])
			{
				walked.addElement(new short[] { hero.tileX, hero.tileY });
			}
		}
		assertEquals(4, hero.tileX);
		assertEquals(6, hero.tileY);
		assertEquals(route.size(), walked.size());
		for (int i = 0; i < route.size(); i++)
		{
			assertArrayEquals((short[]) route.elementAt(i), (short[]) walked.elementAt(i));
		}
	}

	@Test
	public void rightSoftKeyCancelsTheRangeAndUnmarkedTilesAreRefused() throws Exception
	{
		freshGame();
		Unit hero = world.getUnitBySlot((byte) 0);
		press(code(Canvas.FIRE));
		// Seven UP presses move the cursor from row 8 to row 1, which is not marked.
		for (int i = 0; i < 7; i++)
		{
			press(code(Canvas.UP));
		}
		assertEquals(0, world.mapData[1][2]);
		press(code(Canvas.FIRE));
		ticks(5);
		assertEquals(0, hero.moveState);
		assertEquals(8, hero.tileY);
		// -7 is a raw key code, sent directly rather than through getKeyCode.
		press(-7);
		for (int i = 0; i < 6; i++)
		{
			press(code(Canvas.DOWN));
		}
		press(code(Canvas.FIRE));
		ticks(5);
		// With the range cancelled, moving down and pressing FIRE still leaves the hero on row 8.
		assertEquals(8, hero.tileY);
	}
}
