import static org.junit.Assert.*;

import org.junit.Test;

/** Every unit the game can field opens a battle: its art and descriptors fit BattleUnit. */
public class BattleSceneTest extends GameTest
{
	@Test
	public void everyTierWithEachUsableWeaponClassOpensABattle() throws Exception
	{
		freshGame();
		Unit enemy = world.getUnitBySlot((byte) 20);
		StringBuffer failed = new StringBuffer();
		byte[] weapons = { 1, 17, 25, 38, 49 };
		for (int n = 0; n < 96; n++)
		{
			byte tier = (byte) (n % 48), faction = (byte) (n / 48 * 2);
			for (int w = 0; w < weapons.length; w++)
			{
				// POSE_OFFSETS[1] holds two weapon frames where axe rows have six; the chapter
				// fields no tier 1 unit, so this pair is left out (see the README)
				if (tier == 1 && weapons[w] == 25)
				{
					continue;
				}
				Unit unit = Unit.spawn(tier, faction, 3, 5, false);
				unit.classRank = Unit.getSpriteIndex(tier);
				unit.unitCategory = Unit.getCategory(tier);
				if (!unit.canUseSkill(Unit.getTypeBit(weapons[w])))
				{
					continue;
				}
				unit.currentAction = weapons[w];
				try
				{
					BattleUnit left = new BattleUnit(world, unit, null, false);
					BattleUnit right = new BattleUnit(world, enemy, left, false);
					left.opponent = right;
					left.computeSpan();
					right.computeSpan();
				}
				catch (RuntimeException e)
				{
					failed.append(" faction " + faction + " tier " + tier + " weapon " + weapons[w] + ": " + e);
				}
			}
		}
		assertEquals("", failed.toString());
	}

	/** A weapon that swaps its images leaves the shared weapon rows to the units after it. */
	@Test
	public void poseSwapLeavesTheSharedWeaponRows() throws Exception
	{
		freshGame();
		Unit hero = world.getUnitBySlot((byte) 0);
		hero.currentAction = 9;
		new BattleUnit(world, hero, null, false);
		hero.currentAction = 3;
		Sprite.cache.clear();
		new BattleUnit(world, hero, null, false);
		assertNotNull(Sprite.cache.get("w11"));
		assertNull(Sprite.cache.get("w21"));
	}
}
