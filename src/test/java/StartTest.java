import static org.junit.Assert.*;

import org.junit.Test;

/** J1: the MIDlet starts on the chapter map with its units; pause and resume keep the game. */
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
		assertEquals(10, world.units2.size());

		GameMIDlet.instance.pauseApp();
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
}
