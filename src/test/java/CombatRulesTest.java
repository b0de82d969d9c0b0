import static org.junit.Assert.*;

import org.junit.Test;

/** The combat numbers a battle logs: calcDamage, calcHitChance and hasAdvantage. */
public class CombatRulesTest extends GameTest
{
	Unit attacker, defender;

	void setUp() throws Exception
	{
		freshGame();
		attacker = world.getUnitBySlot((byte) 0);
		defender = world.getUnitBySlot((byte) 20);
		// both on plain tiles (no terrain defence or avoid)
		attacker.setTile(0, 0);
		defender.setTile(1, 0);
		attacker.attackStat = 10;
		attacker.luckStat = 8;
		attacker.defenseStat = 5;
		defender.magicStat = 3;
		defender.luckStat = 6;
		defender.speedStat = 30;
		defender.critStat = 5;
		attacker.currentAction = 1; // sword, might 5, hit 90
		defender.currentAction = 25; // axe, weight 9
		attacker.currentHp = attacker.maxHp;
	}

	@Test
	public void damageBranches() throws Exception
	{
		setUp();
		assertEquals(0, Unit.calcDamage(attacker, (byte) 0, defender, false));
		// attack 10 + might 5 - defence 3, +1 for sword over axe
		assertEquals(13, Unit.calcDamage(attacker, (byte) 1, defender, false));
		assertEquals(26, Unit.calcDamage(attacker, (byte) 1, defender, true));
		defender.addItem((byte) 94, (byte) -1);
		assertEquals(13, Unit.calcDamage(attacker, (byte) 1, defender, true));
		defender.items.removeAllElements();
		// forest adds terrain defence 1
		defender.setTile(5, 1);
		assertEquals(12, Unit.calcDamage(attacker, (byte) 1, defender, false));
		defender.setTile(1, 0);
		// a spell: luck 8 + might 5 - half the defender's luck
		attacker.currentAction = 49;
		assertEquals(10, Unit.calcDamage(attacker, (byte) 49, defender, false));
		// never below 1
		attacker.currentAction = 1;
		attacker.attackStat = 0;
		defender.magicStat = 50;
		assertEquals(1, Unit.calcDamage(attacker, (byte) 1, defender, false));
	}

	@Test
	public void hitChanceBranches() throws Exception
	{
		setUp();
		// defence 5 * 3 + hit 90 + 15 advantage - (speed 30 - weight 9) * 2 - crit 5
		assertEquals(73, Unit.calcHitChance(attacker, (byte) 1, defender));
		attacker.addItem((byte) 100, (byte) -1);
		assertEquals(93, Unit.calcHitChance(attacker, (byte) 1, defender));
		attacker.items.removeAllElements();
		// a lance against the axe: hit 76, and the axe has the advantage
		attacker.currentAction = 17;
		assertEquals(15 + 76 - 15 - 47, Unit.calcHitChance(attacker, (byte) 17, defender));
		// without a target the value is not reduced, only capped at 200
		attacker.defenseStat = 60;
		assertEquals(200, Unit.calcHitChance(attacker, (byte) 1, null));
		assertEquals(100, Unit.calcHitChance(attacker, (byte) 1, defender));
		defender.speedStat = 99;
		defender.critStat = 99;
		attacker.defenseStat = 0;
		assertEquals(0, Unit.calcHitChance(attacker, (byte) 17, defender));
	}

	@Test
	public void advantageBranches() throws Exception
	{
		setUp();
		assertTrue(Unit.hasAdvantage(attacker, defender));
		assertFalse(Unit.hasAdvantage(defender, attacker));
		defender.currentAction = 17;
		assertFalse(Unit.hasAdvantage(attacker, defender));
		assertTrue(Unit.hasAdvantage(defender, attacker));
		// 33 on either side cancels the triangle
		attacker.currentAction = 33;
		assertFalse(Unit.hasAdvantage(defender, attacker));
		// a lance that pairs with its target's category (20 against category 2) cancels it
		attacker.currentAction = 1;
		defender.currentAction = 20;
		assertTrue(Unit.hasAdvantage(defender, attacker));
		attacker.unitCategory = 2;
		assertFalse(Unit.hasAdvantage(defender, attacker));
		// the spell cycle 51 > 49 > 53 > 51
		attacker.currentAction = 51;
		defender.currentAction = 49;
		assertTrue(Unit.hasAdvantage(attacker, defender));
		attacker.currentAction = 53;
		assertTrue(Unit.hasAdvantage(defender, attacker));
		defender.currentAction = 51;
		assertTrue(Unit.hasAdvantage(attacker, defender));
	}
}
