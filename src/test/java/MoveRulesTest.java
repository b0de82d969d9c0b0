import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

/** The movement rules: floodFill costs, findPath and moveToWithPath. */
public class MoveRulesTest extends GameTest
{
	static byte[][] marks()
	{
		return new byte[world.mapRows][world.mapCols];
	}

	@Test
	public void enemiesBlockAlliesPassAndTerrainCostsByCategory() throws Exception
	{
		freshGame();
		Unit hero = world.getUnitBySlot((byte) 0);
		Unit ally = world.getUnitBySlot((byte) 10);
		Unit enemy = world.getUnitBySlot((byte) 20);
		// hero at (8,10) on the road, an ally right of it, an enemy left of it
		hero.setTile(8, 10);
		ally.setTile(9, 10);
		enemy.setTile(7, 10);
		byte[][] m = marks();
		Unit.floodFill(m, 8, 10, 3, -1, hero.unitCategory, hero.faction, false, hero.tier);
		assertEquals(3, m[10][8]);
		assertEquals(0, m[10][7]);
		assertEquals(2, m[10][9]);
		assertEquals(1, m[10][10]);
		// budget 3 over cost-1 tiles reaches two tiles, not three
		assertEquals(0, m[10][11]);

		// (1,1) and (2,1) are bush: 1 for the hero's category 0, 2 for category 2 (cavalry)
		hero.setTile(0, 1);
		m = marks();
		Unit.floodFill(m, 0, 1, 3, -1, (byte) 0, (byte) 0, false, (byte) 0);
		assertEquals(1, m[1][2]);
		m = marks();
		Unit.floodFill(m, 0, 1, 3, -1, (byte) 2, (byte) 0, false, (byte) 8);
		assertEquals(1, m[1][1]);
		assertEquals(0, m[1][2]);
		// the river at (5,4) costs 5 on foot and 2 for a flyer (category 4 from tier 18)
		m = marks();
		Unit.floodFill(m, 4, 4, 4, -1, (byte) 0, (byte) 0, false, (byte) 0);
		assertEquals(0, m[4][5]);
		m = marks();
		Unit.floodFill(m, 4, 4, 4, -1, (byte) 4, (byte) 0, false, (byte) 18);
		assertEquals(2, m[4][5]);

		// noClip searches for the first free tile and stops there
		hero.setTile(8, 10);
		m = marks();
		assertTrue(Unit.floodFill(m, 8, 10, 3, -1, (byte) 0, (byte) 0, true, (byte) 0));
		assertEquals(0, m[10][10]);
	}

	@Test
	public void findPathFollowsTheMarksAndMoveToWithPathGoesAcrossThenDown() throws Exception
	{
		freshGame();
		Unit hero = world.getUnitBySlot((byte) 0);
		byte[][] m = world.mapData;
		// a hand-made mark field: a corridor from (2,8) up to (2,6) then right to (4,6)
		m[8][2] = 9;
		m[7][2] = 8;
		m[6][2] = 7;
		m[6][3] = 6;
		m[6][4] = 5;
		Vector path = hero.findPath(2, 8, 4, 6);
		short[][] expected = { { 2, 8 }, { 2, 7 }, { 2, 6 }, { 3, 6 }, { 4, 6 } };
		assertEquals(expected.length, path.size());
		for (int i = 0; i < expected.length; i++)
		{
			assertArrayEquals(expected[i], (short[]) path.elementAt(i));
		}

		// without noClip: horizontal first, then vertical, nothing checked on the way
		hero.moveToWithPath(4, 6, false, false);
		ticks(20);
		assertEquals(4, hero.tileX);
		assertEquals(6, hero.tileY);
		assertEquals(4, hero.x / 24);

		// doNotClip swaps an occupied goal for its first free orthogonal neighbour
		Unit archer = world.getUnitBySlot((byte) 2);
		hero.moveToWithPath(archer.tileX, archer.tileY, false, true);
		assertEquals(archer.tileX - 1, hero.targetX);
		assertEquals(archer.tileY, hero.targetY);
	}
}
