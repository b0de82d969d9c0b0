/*
 * Checks applyItemEffect and isCompatible on the chapter's first unit. applyItemEffect reports
 * whether an item took effect; it posts a message Widget to world.effects, spends uses, drops
 * used-up entries and can raise a unit's tier.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The item rules: applyItemEffect and isCompatible. */
public class ItemRulesTest extends GameTest
{
	@Test
	public void applyItemEffectRefusesFullHpCapsBoostsAndPromotes() throws Exception
	{
		freshGame();
		Unit hero = world.getUnitBySlot((byte) 0);
		// In a fresh game the hero's second entry is a healing item and its third is kind 79.
		byte[] potion = (byte[]) hero.items.elementAt(1);
		int uses = potion[1];
		world.effects.removeAllElements();
		// The hero starts at full HP, so the potion is refused, its count stays, and message
		// string 53 is the newest effect.
		assertFalse(Unit.applyItemEffect(hero, potion));
		assertEquals(uses, potion[1]);
		assertEquals(ScreenBase.getString(53), ((Widget) world.effects.lastElement()).text);

		// a boost adds 2 and stops at 60; the used-up ring leaves the inventory
		hero.attackStat = 59;
		byte[] ring = (byte[]) hero.items.elementAt(2);
		assertEquals(79, ring[0]);
		// 59 + 2 stops at 60; the ring had one use, so the entry leaves the Vector.
		assertTrue(Unit.applyItemEffect(hero, ring));
		assertEquals(60, hero.attackStat);
		assertFalse(hero.items.contains(ring));
		hero.shieldStat = 10;
		// Kind 86 still returns true while shieldStat stays 10, so true does not promise a stat
		// change.
		assertTrue(Unit.applyItemEffect(hero, new byte[] { 86, 1 }));
		assertEquals(10, hero.shieldStat);

		// gold: 1000..3000 more
		int gold = Unit.gold;
		// The amount is random, so only the 1000 to 3000 range is checked.
		Unit.applyItemEffect(hero, new byte[] { 73, 1 });
		assertTrue(Unit.gold >= gold + 1000 && Unit.gold <= gold + 3000);

		// the class item of tier 0 (kind 87) needs level 9: then the tier goes up with its class
		hero.level = 9;
		hero.addItem((byte) 87, (byte) -1);
		byte[] badge = (byte[]) hero.items.lastElement();
		world.effects.removeAllElements();
		// Promotion sets tier 1, classRank 5, title string 239 and the frames of
		// world.getTileImage(0, 0, 1), then posts string 96 with itemSprite frame 3 as logo and
		// the hero as owner.
		assertTrue(Unit.applyItemEffect(hero, badge));
		assertEquals(1, hero.tier);
		assertEquals(5, hero.classRank);
		assertEquals(ScreenBase.getString(239), hero.titleLabel);
		assertSame(world.getTileImage(0, 0, 1).frames, hero.frames);
		Widget promoted = (Widget) world.effects.lastElement();
		assertEquals(ScreenBase.getString(96), promoted.text);
		assertSame(world.itemSprite.frames[3], promoted.logo);
		assertSame(hero, promoted.owner);
	}

	@Test
	public void isCompatibleByKindTierAndLevel() throws Exception
	{
		freshGame();
		Unit hero = world.getUnitBySlot((byte) 0);
		// For the tier 0 hero kinds 70, 9, 86 and 90 pass, while 75, 1 and 91 fail.
		assertTrue(Unit.isCompatible((byte) 70, hero));
		assertTrue(Unit.isCompatible((byte) 9, hero));
		assertTrue(Unit.isCompatible((byte) 86, hero));
		assertFalse(Unit.isCompatible((byte) 75, hero));
		assertFalse(Unit.isCompatible((byte) 1, hero));
		assertTrue(Unit.isCompatible((byte) 90, hero));
		assertFalse(Unit.isCompatible((byte) 91, hero));
		// Level 8 fails and 9 passes for kind 87, while 88 fails even at level 9.
		hero.level = 8;
		assertFalse(Unit.isCompatible((byte) 87, hero));
		hero.level = 9;
		assertTrue(Unit.isCompatible((byte) 87, hero));
		assertFalse(Unit.isCompatible((byte) 88, hero));
	}
}
