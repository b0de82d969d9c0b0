/*
 * Covers adding items, picking the next usable weapon, spending uses, status items, the shop lists
 * and gold limits, each test on a fresh World. The inventory is a Vector of byte pairs read as
 * kind then count, and a count of -1 passed to addItem stands for the kind's default count.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

/** Inventory: addItem, selectNextItem, useItem, useFirstItem, useStatusItem, lists, gold. */
public class InventoryRulesTest extends GameTest
{
	@Test
	public void addingSelectingAndUsingItems() throws Exception
	{
		freshGame();
		Unit hero = world.getUnitBySlot((byte) 0);
		// Kind 0 is refused, while kind 75 with -1 is stored with its default count of 4.
		assertFalse(hero.addItem((byte) 0, (byte) 1));
		assertTrue(hero.addItem((byte) 75, (byte) -1));
		assertEquals(4, ((byte[]) hero.items.lastElement())[1]);
		assertTrue(hero.addItem((byte) 49, (byte) -1));
		assertTrue(hero.addItem((byte) 74, (byte) 2));
		// Kind 2 is refused here yet is accepted after one entry is removed below, so the refusal
		// depends on how full the inventory is, not on the kind.
		assertFalse(hero.addItem((byte) 2, (byte) -1));

		// a tier 0 unit can use swords only: the spell is passed over
		hero.items.removeElementAt(0);
		hero.addItem((byte) 2, (byte) -1);
		assertTrue(hero.selectNextItem());
		assertEquals(2, hero.currentAction);
		// The chosen weapon ends up as the first entry, which is the one useFirstItem spends.
		assertEquals(2, ((byte[]) hero.items.elementAt(0))[0]);

		// useFirstItem spends the equipped weapon and adds experience; the last use removes it
		((byte[]) hero.items.elementAt(0))[1] = 1;
		int experience = hero.experience;
		hero.useFirstItem(world.difficulty, true);
		assertEquals(experience + 1, hero.experience);
		assertFalse(Unit.hasItem(hero, (byte) 2));
		assertEquals(0, hero.currentAction);

		// useItem spends every entry of a kind; used up, it leaves with its message
		world.effects.removeAllElements();
		// The hero holds three uses of kind 70 in all at this point, so the third call empties it.
		Unit.useItem(hero, (byte) 70, true);
		Unit.useItem(hero, (byte) 70, true);
		assertTrue(Unit.hasItem(hero, (byte) 70));
		Unit.useItem(hero, (byte) 70, true);
		assertFalse(Unit.hasItem(hero, (byte) 70));
		// The message joins the item name, string 309 + kind - 1 (string 378 for kind 70), with
		// string 86.
		assertEquals(ScreenBase.getString(309 + 70 - 1) + ScreenBase.getString(86), ((Widget) world.effects.lastElement()).text);

		// useStatusItem succeeds twice and then reports false once nothing is left for it.
		assertTrue(Unit.useStatusItem(hero));
		assertTrue(Unit.useStatusItem(hero));
		assertFalse(Unit.useStatusItem(hero));
	}

	@Test
	public void shopListsAndGold() throws Exception
	{
		freshGame();
		Vector list = Unit.createItemList((byte) 0, false);
		assertEquals(10, list.size());
		byte[] first = (byte[]) list.elementAt(0);
		assertEquals(1, first[0]);
		// Each list entry takes its count from statTable; entry 8 instead holds a fixed 4.
		assertEquals(Unit.statTable[0][6], first[1]);
		assertEquals(4, ((byte[]) list.elementAt(8))[1]);
		assertEquals(24, Unit.createItemList((byte) 30, true).size());
		// The default set has eight entries, the first with count 1 and the last with count 0.
		Vector defaults = Unit.createDefaultItems();
		assertEquals(8, defaults.size());
		assertEquals(1, ((byte[]) defaults.elementAt(0))[1]);
		assertEquals(0, ((byte[]) defaults.elementAt(7))[1]);

		Unit.gold = 100;
		// addGold clamps: 100 - 500 gives 0, and 0 + 2000000 stops at 999999.
		Unit.addGold(-500);
		assertEquals(0, Unit.gold);
		Unit.addGold(2000000);
		assertEquals(999999, Unit.gold);
		// Unit.gold is static and outlives freshGame, so it is set back to a known amount for
		// later tests.
		Unit.gold = 5000;
	}
}
