/*
 * Tests range marking, facing, reach and target gathering around the hero. markReachable writes
 * 127 into a row-major grid according to distance arguments and a shape code. getFacing picks a
 * direction value from an action and two positions, canReach checks one action against one target
 * tile, and findTargets and collectTargets return Unit arrays, walls included.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Ranges and targets: markReachable, getFacing, canReach, collectTargets. */
public class RangeRulesTest extends GameTest
{
	@Test
	public void markReachableShapes() throws Exception
	{
		freshGame();
		Unit hero = world.getUnitBySlot((byte) 0);
		byte[][] m = new byte[world.mapRows][world.mapCols];
		// With 1, 2 and shape 0, the centre stays 0, Manhattan distance 2 tiles such as (6,6) and
		// (5,3) get 127, and (6,3) at distance 3 does not.
		hero.markReachable(m, 5, 5, 1, 2, (byte) 0);
		assertEquals(0, m[5][5]);
		assertEquals(127, m[6][6]);
		assertEquals(127, m[3][5]);
		assertEquals(0, m[3][6]);
		m = new byte[world.mapRows][world.mapCols];
		// Shape 1 marks (3,5), two columns left, but not (5,4), one row up.
		hero.markReachable(m, 5, 5, -1, 2, (byte) 1);
		assertEquals(127, m[5][3]);
		assertEquals(0, m[4][5]);
		m = new byte[world.mapRows][world.mapCols];
		m[3][3] = 9;
		// Shape 7 reaches (7,3), two off on both axes, and leaves the preset 9 at (3,3) unchanged.
		hero.markReachable(m, 5, 5, -1, 2, (byte) 7);
		assertEquals(127, m[3][7]);
		assertEquals(9, m[3][3]);
		assertEquals(0, m[2][5]);
	}

	@Test
	public void facingAndReach() throws Exception
	{
		freshGame();
		Unit hero = world.getUnitBySlot((byte) 0);
		Unit enemy = world.getUnitBySlot((byte) 20);
		Unit ally = world.getUnitBySlot((byte) 10);
		hero.setTile(4, 6);
		// Action 13 gives 1 while the enemy is elsewhere and 2 once it stands right of the hero;
		// with the enemy adjacent, 15 gives 6, 58 gives 7 and 1 gives 0.
		assertEquals(1, Unit.getFacing(13, hero, enemy));
		assertEquals(4, Unit.getFacing(15, enemy, hero));
		enemy.setTile(5, 6);
		assertEquals(2, Unit.getFacing(13, hero, enemy));
		assertEquals(6, Unit.getFacing(15, hero, enemy));
		assertEquals(7, Unit.getFacing(58, hero, enemy));
		assertEquals(0, Unit.getFacing(1, hero, enemy));

		// the hero's sword reaches 1 tile
		assertTrue(hero.canReach(hero.currentAction, enemy, 5, 6, false));
		// Two tiles away is refused unless the last flag is true.
		assertFalse(hero.canReach(hero.currentAction, enemy, 6, 6, false));
		assertTrue(hero.canReach(hero.currentAction, enemy, 6, 6, true));
		assertFalse(hero.canReach(hero.currentAction, ally, 5, 6, false));
		assertFalse(hero.canReach((byte) 55, enemy, 5, 6, false));
		// Action 61 fails at difficulty 1 and passes at 3.
		world.difficulty = 1;
		assertFalse(hero.canReach((byte) 61, enemy, 5, 6, false));
		world.difficulty = 3;
		assertTrue(hero.canReach((byte) 61, enemy, 5, 6, false));
	}

	@Test
	public void collectTargetsFindsEnemiesWallsAndAllies() throws Exception
	{
		freshGame();
		Unit hero = world.getUnitBySlot((byte) 0);
		Unit enemy = world.getUnitBySlot((byte) 20);
		Unit ally = world.getUnitBySlot((byte) 10);
		// (9,8) and (8,9) are walls next to (9,9)
		hero.setTile(9, 9);
		enemy.setTile(10, 9);
		ally.setTile(9, 10);
		// Two walls and the enemy come back; each wall is a Unit with moveState 4 standing on tile
		// type 9.
		Unit[] found = hero.findTargets(9, 9, (byte) 0);
		assertEquals(3, found.length);
		int walls = 0;
		for (int i = 0; i < found.length; i++)
		{
			if (found[i].moveState == 4)
			{
				walls++;
				assertEquals(9, world.tileTypeAt(found[i].tileX, found[i].tileY));
			}
			else
			{
				assertSame(enemy, found[i]);
			}
		}
		assertEquals(2, walls);
		// At (9,9) code 2 yields two units and code 1 yields none.
		Unit[] allies = hero.collectTargets(9, 9, 0, 1, (byte) 2);
		assertEquals(2, allies.length);
		assertEquals(0, hero.collectTargets(9, 9, 0, 1, (byte) 1).length);
	}
}
