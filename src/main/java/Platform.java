import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The game's Canvas and its loop: one tick (50 ms) updates the World and repaints it. While
 * SaveDialog is busy, paint and keys go to the dialog instead.
 */
public class Platform extends Canvas implements Runnable
{
	public static int screenWidth;

	public static int screenRight;

	public static int screenBottom;

	/**
	 * Stats of item kinds 101 and 102 by ordinal: might, hit, evade, min and max range, weight.
	 */
	public static int[] specialItemStats = { 8, 85, 5, 1, 1, 2, 30, 0 };

	public static Sprite[] digitSprites;

	private static Random rand = new Random();

	private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	private static int ticks;

	private GameMIDlet midlet;

	public World world;

	private volatile Thread thread;

	public Platform(GameMIDlet midlet)
	{
		this.midlet = midlet;
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenRight = screenWidth;
		screenBottom = getHeight();
		ScreenBase.screenInfo = this;
		ScreenBase.initSinTable();
		SaveDialog.init(-6, -7, screenWidth, screenBottom, font);
		setTables();
		digitSprites = new SpriteActor("digits").frames;
		try
		{
			ScreenBase.loadStrings("/strings.dat");
			world = new World();
		}
		catch (IOException e)
		{
			throw new RuntimeException("game data: " + e);
		}
		Display.getDisplay(midlet).setCurrent(this);
		showNotify();
	}

	/**
	 * Fills Unit's stat tables; the values follow Unit's comments (e.g. ordinals 3 and 4 are the
	 * ranges, ordinal 6 the uses, ordinal 7 of a base row is the move).
	 */
	private static void setTables()
	{
		// [kind - 1]: might, hit, crit, min range, max range, weight, uses
		Unit.statTable = new byte[][] {
			{5, 90, 0, 1, 1, 3, 40}, {5, 88, 1, 1, 1, 4, 39}, {6, 86, 2, 1, 1, 5, 38},
			{6, 84, 3, 1, 1, 6, 37}, {7, 82, 0, 1, 1, 7, 36}, {7, 80, 1, 1, 1, 3, 35},
			{8, 78, 2, 1, 1, 4, 34}, {8, 76, 3, 1, 1, 5, 33}, {12, 100, 0, 1, 1, 6, 32},
			{9, 72, 1, 1, 2, 7, 31}, {10, 70, 2, 1, 1, 3, 30}, {10, 68, 3, 1, 1, 4, 29},
			{11, 66, 0, 1, 3, 5, 28}, {11, 64, 1, 1, 1, 6, 27}, {7, 80, 0, 1, 3, 6, 35},
			{7, 78, 1, 1, 1, 7, 34}, {8, 76, 2, 1, 1, 8, 33}, {8, 74, 0, 1, 1, 9, 32},
			{9, 72, 1, 1, 1, 6, 31}, {9, 70, 2, 1, 1, 7, 30}, {10, 68, 0, 1, 1, 8, 29},
			{11, 100, 1, 1, 1, 9, 28}, {11, 64, 2, 1, 2, 6, 27}, {11, 62, 0, 1, 1, 7, 26},
			{8, 70, 0, 1, 1, 9, 35}, {8, 68, 1, 1, 1, 10, 34}, {9, 66, 2, 1, 1, 11, 33},
			{9, 64, 0, 1, 1, 12, 32}, {10, 62, 1, 1, 1, 13, 31}, {12, 100, 2, 1, 1, 9, 30},
			{11, 58, 0, 1, 2, 10, 29}, {11, 56, 1, 1, 1, 11, 28}, {12, 54, 2, 1, 1, 12, 27},
			{12, 52, 0, 1, 1, 13, 26}, {13, 50, 1, 1, 1, 9, 25}, {13, 48, 2, 1, 1, 10, 24},
			{14, 46, 0, 1, 1, 11, 23}, {6, 85, 0, 2, 2, 3, 30}, {6, 83, 1, 2, 2, 4, 29},
			{7, 81, 2, 2, 2, 5, 28}, {7, 79, 0, 2, 2, 6, 27}, {8, 77, 1, 2, 2, 3, 26},
			{8, 75, 2, 2, 2, 4, 25}, {9, 73, 0, 2, 2, 5, 24}, {9, 71, 1, 2, 2, 6, 23},
			{14, 100, 2, 1, 1, 3, 22}, {10, 67, 0, 2, 3, 4, 21}, {11, 65, 1, 2, 2, 5, 20},
			{5, 90, 0, 1, 2, 2, 30}, {5, 88, 0, 1, 2, 3, 29}, {6, 86, 0, 1, 2, 4, 28},
			{6, 84, 0, 1, 2, 5, 27}, {7, 82, 0, 1, 2, 2, 26}, {7, 80, 0, 1, 2, 3, 25},
			{8, 78, 0, 1, 2, 4, 24}, {8, 76, 0, 1, 2, 5, 23}, {9, 74, 0, 1, 2, 2, 22},
			{9, 72, 0, 1, 2, 3, 21}, {10, 70, 0, 1, 2, 4, 20}, {10, 68, 0, 1, 2, 5, 19},
			{11, 66, 0, 1, 2, 2, 18}, {11, 64, 0, 1, 2, 3, 17}, {10, 100, 0, 1, 1, 0, 15},
			{12, 100, 0, 1, 1, 0, 14}, {14, 100, 0, 1, 1, 0, 13}, {16, 100, 0, 1, 1, 0, 12},
			{18, 100, 0, 1, 1, 0, 11}, {20, 100, 0, 1, 1, 0, 10}, {22, 100, 0, 1, 1, 0, 9},
		};
		// price by [kind - 1]
		Unit.powerTable = new short[] {
			500, 500, 560, 560, 620, 620, 680, 680, 920, 740, 800, 800, 860, 860, 620, 620, 680, 680, 740, 740,
			800, 860, 860, 860, 680, 680, 740, 740, 800, 920, 860, 860, 920, 920, 980, 980, 1040, 560, 560, 620,
			620, 680, 680, 740, 740, 1040, 800, 860, 500, 500, 560, 560, 620, 620, 680, 680, 740, 740, 800, 800,
			860, 860, 800, 920, 1040, 1160, 1280, 1400, 1520, 300, 800, 2000, 0, 1000, 700, 1200, 1500, 500, 2500, 2500,
			2500, 2500, 2500, 2500, 2500, 2500, 5000, 5000, 5000, 8000, 3000, 3000, 3000, 3000, 3000, 3000, 3000, 3000, 3000, 3000,
		};
		// growth per 100 levels: rows 0..9 by faction, 10 + category for applyBaseStats
		Unit.colorRows = new byte[][] {
			{40, 40, 40, 30, 30, 40, 70, 0}, {30, 30, 30, 20, 20, 30, 60, 0},
			{30, 30, 30, 30, 20, 20, 70, 0}, {20, 20, 20, 20, 20, 20, 40, 0},
			{20, 20, 20, 20, 20, 20, 40, 0}, {20, 20, 20, 20, 20, 20, 40, 0},
			{20, 20, 20, 20, 20, 20, 40, 0}, {20, 20, 20, 20, 20, 20, 40, 0},
			{20, 20, 20, 20, 20, 20, 40, 0}, {20, 20, 20, 20, 20, 20, 40, 0},
			{50, 50, 50, 30, 10, 40, 80, 0}, {20, 40, 50, 20, 60, 40, 60, 0},
			{50, 40, 40, 40, 0, 30, 80, 0}, {20, 40, 40, 20, 60, 30, 60, 0},
			{40, 50, 60, 30, 20, 40, 70, 0}, {40, 60, 40, 30, 0, 30, 70, 0},
			{30, 40, 60, 20, 0, 50, 60, 0}, {60, 30, 40, 30, 0, 20, 90, 0},
			{40, 50, 40, 20, 0, 30, 70, 0}, {20, 40, 40, 20, 60, 30, 60, 0},
			{60, 40, 40, 60, 30, 20, 90, 0}, {70, 50, 40, 70, 50, 20, 100, 0},
		};
		byte[][] base = {
			{5, 6, 7, 5, 1, 5, 18, 5},
			{1, 4, 6, 2, 6, 4, 15, 5},
			{6, 5, 6, 7, 0, 3, 20, 7},
			{2, 4, 5, 3, 7, 3, 17, 5},
			{5, 6, 9, 5, 2, 6, 17, 7},
			{5, 7, 6, 4, 0, 3, 18, 5},
			{4, 5, 9, 3, 0, 6, 16, 6},
			{7, 3, 5, 4, 0, 1, 22, 5},
			{5, 6, 5, 3, 0, 2, 18, 5},
			{1, 4, 5, 2, 6, 3, 16, 5},
			{9, 5, 6, 9, 5, 2, 30, 7},
			{13, 7, 5, 12, 8, 2, 40, 5},
		};
		// base stats by 10 + tier: attack, skill, speed, defence, magic, luck, max HP, move
		Unit.offsetRows = new byte[58][];
		for (int tier = 0; tier < 48; tier++)
		{
			byte[] row = new byte[8];
			System.arraycopy(base[tier / 4], 0, row, 0, 8);
			for (int i = 0; i < 6; i++)
			{
				row[i] += 2 * (tier % 4);
			}
			row[6] += 3 * (tier % 4);
			Unit.offsetRows[10 + tier] = row;
		}
		// promotion gains by category * 3 + rank - 1
		Unit.frameRows = new byte[36][];
		for (int i = 0; i < 36; i++)
		{
			int gain = i % 3 + 1;
			Unit.frameRows[i] = new byte[] { (byte) gain, (byte) gain, (byte) gain, (byte) gain, (byte) gain, (byte) gain, (byte) (2 * gain), 0 };
		}
	}

	protected void showNotify()
	{
		if (thread == null)
		{
			thread = new Thread(this);
			thread.start();
		}
	}

	protected void hideNotify()
	{
		thread = null;
	}

	public void run()
	{
		Thread me = Thread.currentThread();
		while (thread == me)
		{
			long start = System.currentTimeMillis();
			if (!SaveDialog.busy)
			{
				ticks++;
				try
				{
					world.update();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			repaint();
			serviceRepaints();
			long left = 50 - (System.currentTimeMillis() - start);
			try
			{
				Thread.sleep(left > 5 ? left : 5);
			}
			catch (InterruptedException e)
			{
			}
		}
	}

	protected void paint(Graphics g)
	{
		g.setFont(font);
		if (SaveDialog.busy && SaveDialog.instance != null)
		{
			SaveDialog.instance.paint(g);
			return;
		}
		world.paint(g);
	}

	protected void keyPressed(int keyCode)
	{
		if (SaveDialog.busy && SaveDialog.instance != null)
		{
			SaveDialog.instance.handleKey(keyCode);
			return;
		}
		int action = 0;
		try
		{
			action = getGameAction(keyCode);
		}
		catch (IllegalArgumentException e)
		{
		}
		world.keyPressed(keyCode, action);
	}

	protected void keyReleased(int keyCode)
	{
		if (SaveDialog.busy)
		{
			SaveDialog.resetScroll();
		}
	}

	/**
	 * Names the phone key behind one of the game's key masks: 1 up, 2 down, 4 left, 8 right, 16
	 * fire, 32 key 0, 256 key 7 and 512 key 9.
	 */
	public String getKeyName(int mask)
	{
		int keyCode;
		switch (mask)
		{
		case 1: keyCode = getKeyCode(UP); break;
		case 2: keyCode = getKeyCode(DOWN); break;
		case 4: keyCode = getKeyCode(LEFT); break;
		case 8: keyCode = getKeyCode(RIGHT); break;
		case 16: keyCode = getKeyCode(FIRE); break;
		case 32: keyCode = KEY_NUM0; break;
		case 256: keyCode = KEY_NUM7; break;
		case 512: keyCode = KEY_NUM9; break;
		default: keyCode = mask;
		}
		return super.getKeyName(keyCode);
	}

	/** 0..n, both ends included. */
	public static int random(int n)
	{
		return random(0, n);
	}

	/** lo..hi, both ends included. */
	public static int random(int lo, int hi)
	{
		return lo + rand.nextInt(hi - lo + 1);
	}

	public static int randomRange(int lo, int hi)
	{
		return random(lo, hi);
	}

	/** 0..n-1. */
	public static int nextInt(int n)
	{
		return rand.nextInt(n);
	}

	/** Any int, negative ones included. */
	public static int nextRandom()
	{
		return rand.nextInt();
	}

	/**
	 * Draws text at an anchor that drawString may not take (VCENTER); a width above 0 wraps the
	 * text to that width, one line under the other.
	 */
	public static void drawText(Graphics g, String s, int x, int y, int width, int anchor)
	{
		String[] lines = width > 0 ? ScreenBase.wrapText(s, width, font) : new String[] { s };
		int h = font.getHeight() * lines.length;
		if ((anchor & Graphics.VCENTER) != 0)
		{
			y -= h >> 1;
		}
		else if ((anchor & Graphics.BOTTOM) != 0)
		{
			y -= h;
		}
		int horizontal = anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT);
		g.setFont(font);
		for (int i = 0; i < lines.length; i++)
		{
			g.drawString(lines[i], x, y + i * font.getHeight(), Graphics.TOP | (horizontal == 0 ? Graphics.LEFT : horizontal));
		}
	}

	public static int measure(byte fontId, String s)
	{
		return font.stringWidth(s);
	}

	public static int fontSize(byte fontId)
	{
		return font.getHeight();
	}

	/** Alternates every 300 ms of game time. */
	public static boolean shouldBlink()
	{
		return (ticks / 6 & 1) == 0;
	}

	/** The first record of the record store of that name, or null when there is none. */
	public static byte[] readBytes(String name)
	{
		try
		{
			RecordStore rs = RecordStore.openRecordStore(name, false);
			try
			{
				return rs.getRecord(1);
			}
			finally
			{
				rs.closeRecordStore();
			}
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/** The bytes of the image resource name.png, or null. */
	public static byte[] readResourceBytes(String name)
	{
		try
		{
			InputStream in = getResourceStream(name + ".png");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			for (int n; (n = in.read(buf)) > 0;)
			{
				out.write(buf, 0, n);
			}
			in.close();
			return out.toByteArray();
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public static InputStream getResourceStream(String name)
	{
		return Platform.class.getResourceAsStream("/" + name);
	}
}
