import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The command list's 道具 uses a healing item on a hurt unit. */
public class ItemTest extends GameTest
{
	@Test
	public void healingItemFromTheCommandListRaisesHpAndSpendsAUse() throws Exception
	{
		freshGame();
		Unit hero = world.getUnitBySlot((byte) 0);
		hero.currentHp -= 12;
		int hp = hero.currentHp;
		byte[] potion = (byte[]) hero.items.elementAt(1);
		assertEquals(70, potion[0]);
		int count = potion[1];
		press(code(Canvas.FIRE));
		press(code(Canvas.FIRE)); // stay on the same tile
		ticks(2);
		press(code(Canvas.FIRE)); // 道具
		press(code(Canvas.DOWN));
		press(code(Canvas.FIRE)); // 伤药
		assertEquals(count - 1, potion[1]);
		assertSame(hero, world.healingUnit);
		ticks(20);
		// 伤药 heals 10
		assertEquals(hp + 10, hero.currentHp);
		assertNull(world.healingUnit);
	}
}
