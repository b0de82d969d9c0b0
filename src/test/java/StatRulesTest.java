/*
 * Covers how Unit derives stats: applyBaseStats adds growth scaled by level to a base row, with a
 * small spread only for non-player units; computeTeamAverages fills the static teamAverages array;
 * getStatBonus gives bonuses from flags and from the gap to the player's lead unit. It also checks
 * that getSpriteFrames leaves the shared colorRows untouched, that flag 1 freezes a unit's
 * animation and that a daze ends after its set number of updates.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Stats, flags and daze: applyBaseStats, team averages, bonuses, flag 1 and startDaze. */
public class StatRulesTest extends GameTest
{
	@Test
	public void baseStatsAndBonuses() throws Exception
	{
		freshGame();
		Unit hero = world.getUnitBySlot((byte) 0);
		// Level 9 makes the growth factor level + 1 = 10, so attack is 5 + 50 * 10 / 100 = 10.
		hero.level = 9;
		Unit.applyBaseStats(hero, 10 + hero.tier, 10 + hero.unitCategory);
		// base row + growth * (level + 1) / 100, no spread for the player
		assertEquals(5 + 50 * 10 / 100, hero.attackStat);
		assertEquals(18 + 80 * 10 / 100, hero.maxHp);
		assertEquals(5, hero.shieldStat);
		Unit boss = world.getUnitBySlot((byte) 80);
		Unit.applyBaseStats(boss, 10 + boss.tier, 10 + boss.unitCategory);
		// A non-player unit gets a spread of up to 2 above the computed value, hence the range.
		int hp = Unit.offsetRows[10 + boss.tier][6] + Unit.colorRows[12][6] * (boss.level + 1) / 100 + 20;
		assertTrue(boss.maxHp >= hp && boss.maxHp <= hp + 2);

		Unit.teamAverages = null;
		Unit.computeTeamAverages();
		int best = 0;
		for (int i = 0; i < world.units.size(); i++)
		{
			Unit unit = (Unit) world.units.elementAt(i);
			best = unit.faction == 0 ? Math.max(best, unit.attackStat) : best;
		}
		assertEquals(best, Unit.teamAverages[0]);
		// Integer division: (9 + 2 + 2 + 2) / 4 = 15 / 4 = 3.
		assertEquals((9 + 2 + 2 + 2) / 4, Unit.teamAverages[9]);

		assertEquals(0, Unit.getStatBonus(hero, (byte) 0, 0, false));
		hero.setFlag((byte) 4);
		hero.setFlag((byte) 6);
		// Flags 4 and 6 together give 5; clearing flag 4 drops the bonus to 0 although flag 6
		// stays set.
		assertEquals(5, Unit.getStatBonus(hero, (byte) 0, 0, false));
		assertEquals(5, Unit.getStatBonus(hero, (byte) 4, 0, false));
		hero.clearFlag((byte) 4);
		assertEquals(0, Unit.getStatBonus(hero, (byte) 0, 0, false));
		assertTrue(hero.hasFlag((byte) 6));

		// an ally gains a third of its gap to the player's lead unit
		Unit ally = world.getUnitBySlot((byte) 10);
		hero.attackStat = 40;
		ally.attackStat = 10;
		// The gap is 40 - 10 = 30, and a third of it is 10.
		assertEquals(10, Unit.getStatBonus(ally, (byte) 0, 0, false));
	}

	/** getSpriteFrames adds the bonus of item 96 to a copy, so asking twice gives the same row. */
	@Test
	public void spriteFrameBonusStaysOutOfTheSharedRow() throws Exception
	{
		freshGame();
		Unit hero = world.getUnitBySlot((byte) 0);
		hero.items.addElement(new byte[] { 96, 1 });
		byte base = Unit.colorRows[0][0];
		assertEquals((byte) (base + 10), Unit.getSpriteFrames(hero, 0, hero.tier)[0]);
		assertEquals((byte) (base + 10), Unit.getSpriteFrames(hero, 0, hero.tier)[0]);
		// The shared row still holds its base value after two calls.
		assertEquals(base, Unit.colorRows[0][0]);
	}

	@Test
	public void flagOneFreezesAndDazeWearsOff() throws Exception
	{
		freshGame();
		Unit hero = world.getUnitBySlot((byte) 0);
		hero.setFlag((byte) 1);
		int frame = hero.frameIndex;
		ticks(12);
		assertEquals(frame, hero.frameIndex);
		hero.clearFlag((byte) 1);
		ticks(1);
		assertTrue(hero.frameIndex != frame);

		// dazed is private, so it is read through reflection.
		java.lang.reflect.Field dazed = Unit.class.getDeclaredField("dazed");
		dazed.setAccessible(true);
		// A daze of 3 holds through two updates and ends on the third.
		hero.startDaze(3);
		hero.update();
		hero.update();
		assertTrue(dazed.getBoolean(hero));
		hero.update();
		assertFalse(dazed.getBoolean(hero));
	}
}
