import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Attack an enemy after a move; the battle plays every logged strike and writes HP back. */
public class BattleTest extends GameTest
{
	/** Runs ticks until the battle has played out; returns the damage logged against each side. */
	static int[] fight() throws Exception
	{
		int[] damage = new int[2];
		for (int i = 0; i < World.eventLog.size(); i++)
		{
			byte[] strike = (byte[]) World.eventLog.elementAt(i);
			damage[strike[0] == 0 ? 1 : 0] += strike[5];
		}
		assertTrue(World.eventLog.size() > 0);
		for (int i = 0; i < 3000 && World.eventLog.size() > 0; i++)
		{
			ticks(1);
		}
		assertEquals(0, World.eventLog.size());
		return damage;
	}

	@Test
	public void attackAfterAMovePlaysTheLoggedStrikes() throws Exception
	{
		freshGame();
		Unit hero = world.getUnitBySlot((byte) 0);
		Unit enemy = world.getUnitBySlot((byte) 20);
		int heroHp = hero.currentHp, enemyHp = enemy.currentHp;
		press(code(Canvas.FIRE));
		press(code(Canvas.RIGHT));
		press(code(Canvas.RIGHT));
		press(code(Canvas.UP));
		press(code(Canvas.UP));
		press(code(Canvas.FIRE));
		ticks(20);
		press(code(Canvas.FIRE)); // 攻击
		press(code(Canvas.FIRE)); // the enemy above
		assertSame(World.rightUnit, World.leftUnit.opponent);
		assertSame(World.leftUnit, World.rightUnit.opponent);
		int[] damage = fight();
		assertEquals(Math.max(0, enemyHp - damage[1]), enemy.currentHp);
		assertEquals(Math.max(0, heroHp - damage[0]), hero.currentHp);
		assertEquals(enemy.currentHp > 0, world.units.contains(enemy));
		assertEquals(4, hero.tileX);
		assertEquals(6, hero.tileY);
	}

	/** A ranged hit on a living stage 90 boss after round 5 leaves the finale to the killing hit. */
	@Test
	public void bossFinalePlaysOnTheKillAfterAnEarlierRangedHit() throws Exception
	{
		freshGame();
		world.round = 6;
		Unit boss = world.getUnitBySlot((byte) 20);
		boss.unitKind = 90;
		World.leftUnit = new BattleUnit(world, world.getUnitBySlot((byte) 3), null, false);
		World.rightUnit = new BattleUnit(world, boss, World.leftUnit, false);
		World.leftUnit.opponent = World.rightUnit;
		World.leftUnit.computeSpan();
		World.rightUnit.computeSpan();
		BattleUnit.resetRound();
		World.eventLog.addElement(new byte[] { 0, 0, 1, 1, 0, 1, 0 });
		World.eventLog.addElement(new byte[] { 0, 0, 1, 1, 0, 100, 0 });
		boolean finale = false;
		while (BattleUnit.beginTurn())
		{
			World.eventIndex++;
			for (int i = 0; i < 600 && !BattleUnit.roundOver; i++)
			{
				world.update();
				World.leftUnit.update();
				World.rightUnit.update();
				// the finale's flash at phase 8
				finale |= BattleUnit.flashColor == 14417960;
			}
			assertTrue(BattleUnit.roundOver);
		}
		assertTrue(finale);
	}
}
