/*
 * Tests Unit's static spawn helpers against a fresh World from freshGame, so slot lookups and unit
 * counts start from the chapter's layout. Because the game is started once per JVM and these
 * helpers keep static state, a test resets what it depends on, such as teamAverages, before the
 * call it checks. spawnEnemy only adds its unit to world.units when asked to; cloneUnit numbers
 * its copies from kind 105 and reuses the slot of a dead copy; spawnRandomUnit records a pending
 * source and target that clearPending releases.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Spawning and slots: spawnEnemy, cloneUnit, spawnRandomUnit on the chapter's World. */
public class SpawnRulesTest extends GameTest
{
	@Test
	public void spawnEnemyTakesTheFirstFreeSlotBesideItsSource() throws Exception
	{
		freshGame();
		Unit hero = world.getUnitBySlot((byte) 0);
		int count = world.units.size();
		// With false, spawnEnemy still returns a unit but adds nothing to world.units.
		Unit probe = Unit.spawnEnemy(hero, false);
		assertNotNull(probe);
		assertEquals(count, world.units.size());

		Unit spawned = Unit.spawnEnemy(hero, true);
		assertTrue(world.units.contains(spawned));
		assertEquals(24, spawned.unitKind);
		assertEquals(1, spawned.faction);
		assertTrue(spawned.level >= hero.level - 2 && spawned.level <= hero.level + 2);
		// (2,8) is the hero's: the first free orthogonal neighbour is (1,8)
		assertEquals(1, spawned.targetX);
		assertEquals(8, spawned.targetY);
		assertTrue(spawned.currentAction != 0);
		assertTrue(Unit.hasItem(spawned, spawned.currentAction));
		assertEquals(spawned.maxHp, spawned.currentHp);
		// Ten ticks let the spawned unit walk from its spawn point onto its target tile.
		ticks(10);
		assertEquals(1, spawned.tileX);

		// With units of kinds 25 to 29 added beside the spawned kind 24, spawnEnemy(hero, true)
		// finds no kind left and returns null.
		for (int kind = 25; kind <= 29; kind++)
		{
			Unit.spawn((byte) 28, (byte) 1, 0, 0).unitKind = (byte) kind;
		}
		assertNull(Unit.spawnEnemy(hero, true));
	}

	@Test
	public void cloneUnitCopiesIntoSlot105AndReclaimsDeadClones() throws Exception
	{
		freshGame();
		// Cleared so cloneUnit does not see averages cached by an earlier test in the same JVM.
		Unit.teamAverages = null;
		Unit hero = world.getUnitBySlot((byte) 0);
		Unit copy = Unit.cloneUnit(hero);
		assertEquals(105, copy.unitKind);
		assertEquals(2, copy.faction);
		assertTrue(copy.hasFlag((byte) 1));
		assertEquals(hero.attackStat, copy.attackStat);
		assertEquals(hero.maxHp, copy.currentHp);
		assertEquals(hero.items.size(), copy.items.size());
		assertEquals(1, copy.currentAction);
		assertEquals(106, Unit.cloneUnit(hero).unitKind);
		// Killing the first copy lets the next clone reclaim kind 105 and drop the dead copy from
		// world.units.
		copy.currentHp = 0;
		Unit again = Unit.cloneUnit(hero);
		assertEquals(105, again.unitKind);
		assertFalse(world.units.contains(copy));
		assertNull(Unit.cloneUnit(null));
	}

	@Test
	public void spawnRandomUnitBuildsAPendingFoeNearTheOriginsLevel() throws Exception
	{
		freshGame();
		Unit hero = world.getUnitBySlot((byte) 0);
		world.rareDropCount = 8;
		int count = world.units.size();
		Unit foe = Unit.spawnRandomUnit(hero);
		assertEquals(count, world.units.size());
		assertEquals(2, foe.faction);
		assertTrue(foe.unitKind >= 101 && foe.unitKind <= 104);
		byte[] bases = { 10, 14, 18, 22 };
		// The tier follows the kind: kind 103, for example, gives bases[2], tier 18.
		assertEquals(bases[foe.unitKind - 101], foe.tier);
		assertTrue(foe.level >= hero.level - 1 && foe.level <= hero.level + 2);
		assertEquals(0, foe.specialAbility);
		assertEquals(ScreenBase.getString(233 + foe.unitKind - 101), foe.classLabel);
		assertEquals(ScreenBase.getString(foe.tier + 281), foe.titleLabel);
		assertSame(foe, Unit.pendingTarget);
		assertSame(hero, Unit.pendingSource);
		assertEquals(2350 + Unit.getPower(foe), Unit.nextTurnDelay);
		// clearPending empties the pending pair and leaves the world unpaused.
		Unit.clearPending();
		assertNull(Unit.pendingTarget);
		assertFalse(world.paused);
	}
}
