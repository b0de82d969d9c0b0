import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

/**
 * The game screen: the chapter map with its units, the commands of a moved unit and, during a
 * fight, the side-view battle of BattleUnit. Map pixels are tile * 24, as in Unit.
 */
public class World extends ScreenBase implements CommandListener, Runnable
{
	// Terrain types: 0 bush, 1 forest, 2 road, 3 hill, 4 sand, 5 river, 6 fort, 7 village,
	// 8 bridge, 9 wall, 10 plain, 11 sea. Unit.getTileCost adds the costs of some categories.
	public static int[] terrainMoveCost = { 1, 2, 1, 2, 1, 5, 1, 1, 1, 99, 1, 99 };

	public static int[] terrainDefense = { 0, 1, 0, 1, 0, 0, 3, 1, 0, 0, 0, 0 };

	public static int[] terrainAvoid = { 10, 20, 0, 20, 5, 0, 20, 10, 0, 0, 0, 0 };

	private static final int[] TERRAIN_COLORS = { 0x5a9e3c, 0x2f7d32, 0xc8b47a, 0x9e8a4f, 0xe0d090, 0x3b7bd4, 0x8a8a8a, 0xd08040, 0xa07040, 0x505050, 0x7cc35a, 0x1c4fa0 };

	/** Background palette key of the battle strips by level: 1 keeps the day colours, 8 night. */
	public static byte[] levelPalettes = { 1, 8 };

	public static BattleUnit leftUnit;

	public static BattleUnit rightUnit;

	public static Vector eventLog = new Vector();

	public static int eventIndex;

	public int mapCols;

	public int mapRows;

	/** Movement marks of markMovement, [row][column]. */
	public byte[][] mapData;

	/** Terrain type per tile, [row][column]. */
	public byte[][] terrain;

	/** Side of each faction; factions on the same side are allies. */
	public byte[] sides;

	public Vector units = new Vector();

	public Unit[][] unitGrid = new Unit[3][128];

	/** Next unitGrid slot per faction. */
	public byte[] nextSlot = new byte[3];

	public int round;

	public int mode;

	public int level;

	public int difficulty;

	public long timeNow;

	public int areaWidth = width;

	public int areaHeight = height;

	public int originX = width >> 1;

	public SpriteActor dustSprite;

	public SpriteActor fireSprite;

	public SpriteActor thunderSprite;

	public SpriteActor windSprite;

	public SpriteActor smokeSprite;

	public SpriteActor burstSprite;

	public SpriteActor impactSprite;

	public SpriteActor itemSprite;

	public Sprite[] hpImages;

	public Sprite barImage;

	/** Targeting sprites, [0 player side or 1 faction 2][getTerrainIndex]. */
	public Sprite[][] targetSprites = new Sprite[2][12];

	/** Widgets (messages) shown on the map. */
	public Vector effects = new Vector();

	public Unit targetingUnit;

	public Unit healingUnit;

	public byte healTarget;

	public boolean paused;

	public int rareDropCount;

	private static final int SELECT = 0, RANGE = 1, WALK = 2, MENU = 3, TARGET = 4, BATTLE = 5, ITEMS = 6;

	private int state = SELECT;

	private int cursorX;

	private int cursorY;

	private int viewX;

	private int viewY;

	private Unit selected;

	private int selectedX;

	private int selectedY;

	private String[] menu;

	private int menuIndex;

	private Unit[] targets;

	private int targetIndex;

	/** HP of the attacker and the defender once every logged strike has played. */
	private int attackerHp;

	private int defenderHp;

	/** The game's code on the save server. */
	private static final String GAME_CODE = "tactics1";

	/** The last save downloaded through SaveDialog. */
	public byte[] download;

	Form saveForm;

	TextField saveId, user, password;

	Command ok = new Command("确定", Command.OK, 1);

	private Command back = new Command("返回", Command.BACK, 1);

	private Vector sprites = new Vector();

	private int shakeTime;

	private int shakeStrength;

	private int holdTicks;

	private int holdStep;

	private Hashtable templates = new Hashtable();

	public World() throws IOException
	{
		Unit.world = this;
		dustSprite = new SpriteActor("dust");
		fireSprite = new SpriteActor("fire");
		windSprite = new SpriteActor("wind");
		thunderSprite = new SpriteActor("thunder");
		smokeSprite = new SpriteActor("smoke");
		burstSprite = new SpriteActor("burst");
		impactSprite = new SpriteActor("glow");
		itemSprite = new SpriteActor("items");
		hpImages = new SpriteActor("hpcell").frames;
		barImage = new Sprite("hpbar", true);
		for (int c = 0; c < 12; c++)
		{
			targetSprites[0][c] = getTileImage(0, c, c * 4).frames[1];
			targetSprites[1][c] = getTileImage(2, c, c * 4).frames[1];
		}
		loadChapter("chapter1.dat");
	}

	/**
	 * Reads a chapter: size, round, mode, level, difficulty, the side of each faction, the terrain
	 * row by row, then the units (faction, tier, column, row, kind, level, item kinds).
	 */
	private void loadChapter(String name) throws IOException
	{
		DataInputStream in = new DataInputStream(Platform.getResourceStream(name));
		mapCols = in.readByte();
		mapRows = in.readByte();
		round = in.readByte();
		mode = in.readByte();
		level = in.readByte();
		difficulty = in.readByte();
		sides = new byte[3];
		in.readFully(sides);
		terrain = new byte[mapRows][mapCols];
		mapData = new byte[mapRows][mapCols];
		for (int row = 0; row < mapRows; row++)
		{
			in.readFully(terrain[row]);
		}
		for (int n = in.readByte(); n > 0; n--)
		{
			byte faction = in.readByte();
			byte tier = in.readByte();
			Unit unit = Unit.spawn(tier, faction, in.readByte(), in.readByte());
			unit.unitKind = in.readByte();
			unit.level = in.readByte();
			for (int i = in.readByte(); i > 0; i--)
			{
				unit.addItem(in.readByte(), (byte) -1);
			}
			Unit.applyBaseStats(unit, 10 + tier, 10 + Unit.getCategory(tier));
			Unit.refreshUnit(unit);
		}
		in.close();
		// the selection frame starts on the first player unit, the reference of Unit's bonuses
		Unit first = unitGrid[0][0];
		Unit.playerUnit = first;
		cursorX = first.tileX;
		cursorY = first.tileY;
	}

	/** The map sprite template of a faction and category, recoloured by faction. */
	public SpriteActor getTileImage(int faction, int category, int tier)
	{
		if (category < 0)
		{
			category = 0;
		}
		String key = faction + "/" + category;
		SpriteActor template = (SpriteActor) templates.get(key);
		if (template == null)
		{
			// Palette 1 keeps the blue of the art, 0 turns it green (allies), 2 red (enemies).
			byte palette = (byte) (faction == 2 ? 2 : faction == 1 ? 0 : 1);
			template = new SpriteActor("unit" + category, tier >= 44 ? "unit11" : "unit", palette);
			templates.put(key, template);
		}
		return template;
	}

	public static int getTerrainIndex(int category, int tier)
	{
		return category < 0 ? 0 : category;
	}

	/** True with a chance of one in n. */
	public static boolean rollChance(int n)
	{
		return Platform.nextInt(n) == 0;
	}

	public Unit tileAt(int x, int y)
	{
		for (int i = 0; i < units.size(); i++)
		{
			Unit unit = (Unit) units.elementAt(i);
			if (unit.tileX == x && unit.tileY == y)
			{
				return unit;
			}
		}
		return null;
	}

	public byte tileTypeAt(int x, int y)
	{
		return terrain[y][x];
	}

	public Unit getUnitBySlot(byte slot)
	{
		for (int i = 0; i < units.size(); i++)
		{
			Unit unit = (Unit) units.elementAt(i);
			if (unit.unitKind == slot)
			{
				return unit;
			}
		}
		return null;
	}

	/** Adds a one-off effect copied from template at (x, y); it dies after its repeats. */
	public SpriteActor addSprite(SpriteActor template, int x, int y, int step, int stepDelta, int repeats, int duration)
	{
		SpriteActor sprite = SpriteActor.create(template, step, stepDelta, 0, repeats, duration, (byte) 0);
		sprite.setOffset(x, y);
		addSprite(sprite);
		return sprite;
	}

	public void addSprite(SpriteActor sprite)
	{
		sprites.addElement(sprite);
	}

	public void removeSprite(SpriteActor sprite)
	{
		sprites.removeElement(sprite);
	}

	/** Shakes the battle view for ms milliseconds, by 4 pixels when strong, else 2. */
	public void startShake(int ms, boolean strong)
	{
		shakeTime = ms;
		shakeStrength = strong ? 4 : 2;
	}

	/**
	 * Holds the battle still for ticks ticks (a hit stop); the sprites move step ticks in each
	 * of them, so 0 freezes them.
	 */
	public void setProgress(int ticks, int step)
	{
		holdTicks = ticks;
		holdStep = step;
	}

	/** Shows a message on the map, with an optional icon; colour and duration -1 take defaults. */
	public void addMenuEntry(String title, String text, Unit unit, Sprite icon, int color, int duration)
	{
		Widget widget = createWidget(title, text, areaHeight, duration < 0 ? 1500 : duration);
		widget.owner = unit;
		widget.logo = icon;
		if (color != -1)
		{
			widget.color = color;
		}
		effects.addElement(widget);
	}

	/** A message whose bottom sits at y, shown for duration milliseconds once added to effects. */
	public Widget createWidget(String title, String text, int y, int duration)
	{
		return new Widget(title, text, y, duration);
	}

	/** Announces a unit's (new) class and title; highlight shows it in yellow. */
	public void addUnitEntry(Unit unit, boolean highlight)
	{
		addMenuEntry(unit.classLabel, unit.titleLabel, unit, null, highlight ? 0xffff00 : -1, -1);
	}

	public void update() throws IOException
	{
		timeNow += 50;
		if (state == BATTLE)
		{
			if (shakeTime > 0)
			{
				shakeTime -= 50;
			}
			// a hit stop runs holdStep ticks of the battle per tick, 0 freezes it
			int steps = 1;
			if (holdTicks > 0)
			{
				holdTicks--;
				steps = holdStep;
			}
			for (int i = 0; i < steps; i++)
			{
				updateBattle();
			}
			return;
		}
		if (!paused)
		{
			for (int i = 0; i < units.size(); i++)
			{
				((Unit) units.elementAt(i)).update();
			}
		}
		updateSprites();
		// an item heal counts HP up to healTarget, then both are cleared
		if (healingUnit != null)
		{
			if (healingUnit.currentHp < healTarget)
			{
				healingUnit.currentHp++;
			}
			else
			{
				healingUnit = null;
				healTarget = 0;
			}
		}
		for (int i = effects.size() - 1; i >= 0; i--)
		{
			Widget widget = (Widget) effects.elementAt(i);
			widget.timeLeft -= 50;
			if (widget.timeLeft <= 0)
			{
				effects.removeElementAt(i);
			}
		}
		if (state == WALK && selected.moveState == 0)
		{
			openMenu();
		}
	}

	private void updateSprites()
	{
		for (int i = sprites.size() - 1; i >= 0; i--)
		{
			SpriteActor sprite = (SpriteActor) sprites.elementAt(i);
			sprite.update();
			if (!sprite.alive)
			{
				sprites.removeElement(sprite);
			}
		}
	}

	private void updateBattle()
	{
		leftUnit.update();
		rightUnit.update();
		updateSprites();
		if (BattleUnit.roundOver)
		{
			nextTurn();
		}
	}

	/** Plays the next logged strike, or ends the battle when all have played. */
	private void nextTurn()
	{
		if (BattleUnit.beginTurn())
		{
			eventIndex++;
			return;
		}
		BattleUnit.resetRound();
		sprites.removeAllElements();
		Unit attacker = selected;
		Unit defender = targets[targetIndex];
		attacker.currentHp = (byte) Math.max(0, attackerHp);
		defender.currentHp = (byte) Math.max(0, defenderHp);
		if (attacker.currentHp == 0)
		{
			attacker.remove();
		}
		if (defender.currentHp == 0)
		{
			defender.remove();
		}
		closeMenu();
	}

	/**
	 * Switches to the battle of the selected unit against the picked target: builds both
	 * BattleUnits and logs the strikes that Unit's combat rules decide.
	 */
	private void startBattle()
	{
		Unit attacker = selected;
		Unit defender = targets[targetIndex];
		sprites.removeAllElements();
		leftUnit = new BattleUnit(this, attacker, null, false);
		rightUnit = new BattleUnit(this, defender, leftUnit, false);
		leftUnit.opponent = rightUnit;
		leftUnit.computeSpan();
		rightUnit.computeSpan();
		// BattleUnit builds the bodies hidden; the scene shows them once both stand
		for (int i = 0; i < sprites.size(); i++)
		{
			((SpriteActor) sprites.elementAt(i)).visible = true;
		}
		leftUnit.panelLabels = battleLabels(attacker, defender);
		rightUnit.panelLabels = battleLabels(defender, attacker);
		attackerHp = attacker.currentHp;
		defenderHp = defender.currentHp;
		BattleUnit.resetRound();
		boolean counters = defender.canReach(defender.currentAction, attacker, attacker.tileX, attacker.tileY, false);
		logStrike(attacker, defender, 0);
		if (counters)
		{
			logStrike(defender, attacker, 1);
		}
		if (Unit.hasSpeedEdge(attacker, defender))
		{
			logStrike(attacker, defender, 0);
		}
		else if (counters && Unit.hasSpeedEdge(defender, attacker))
		{
			logStrike(defender, attacker, 1);
		}
		state = BATTLE;
		nextTurn();
	}

	/** Name, weapon, hit chance and damage of a unit against its opponent. */
	private String[] battleLabels(Unit unit, Unit opponent)
	{
		byte weapon = unit.currentAction;
		return new String[] { unit.classLabel + " " + (weapon > 0 ? itemName(weapon) : "-"),
				"命中" + Unit.calcHitChance(unit, weapon, opponent) + " 威力" + Unit.calcDamage(unit, weapon, opponent, false) };
	}

	/**
	 * Logs one strike when both units still stand and the striker holds a weapon: the hit roll
	 * against calcHitChance, a critical roll against critStat (doubled by calcDamage's
	 * ignoreCounter), the damage, and one use of the weapon.
	 */
	private void logStrike(Unit striker, Unit target, int side)
	{
		if (attackerHp <= 0 || defenderHp <= 0 || striker.currentAction == 0)
		{
			return;
		}
		byte weapon = striker.currentAction;
		boolean hit = Platform.nextInt(100) < Unit.calcHitChance(striker, weapon, target);
		boolean critical = hit && Platform.nextInt(100) < striker.critStat;
		int damage = hit ? Math.min(127, Unit.calcDamage(striker, weapon, target, critical)) : 0;
		if (side == 0)
		{
			defenderHp -= damage;
		}
		else
		{
			attackerHp -= damage;
		}
		striker.useFirstItem(difficulty, true);
		eventLog.addElement(new byte[] { (byte) side, 0, (byte) (critical ? 0 : 1), (byte) (hit ? 1 : 0), 0, (byte) damage, 0 });
	}

	private void openMenu()
	{
		Vector found = new Vector();
		Unit[] inRange = selected.findTargets(selected.tileX, selected.tileY, (byte) 0);
		for (int i = 0; i < inRange.length; i++)
		{
			// placeholders of empty wall tiles are not fought
			if (inRange[i].moveState != 4)
			{
				found.addElement(inRange[i]);
			}
		}
		targets = new Unit[found.size()];
		found.copyInto(targets);
		Vector entries = new Vector();
		if (targets.length > 0)
		{
			entries.addElement("攻击");
		}
		if (selected.items.size() > 0)
		{
			entries.addElement("道具");
		}
		entries.addElement("待机");
		menu = new String[entries.size()];
		entries.copyInto(menu);
		menuIndex = 0;
		state = MENU;
	}

	/** The name of an item kind from the string table. */
	static String itemName(byte kind)
	{
		return getString(kind == 101 ? 165 : kind == 102 ? 167 : 308 + kind);
	}

	private void openItems()
	{
		menu = new String[selected.items.size()];
		for (int i = 0; i < menu.length; i++)
		{
			byte[] item = (byte[]) selected.items.elementAt(i);
			menu[i] = "     " + itemName(item[0]) + " " + item[1];
		}
		menuIndex = 0;
		state = ITEMS;
	}

	/**
	 * FIRE in the item list: an item that isCompatible allows is applied to the unit, any other
	 * is equipped if it is a weapon; then the command list comes back.
	 */
	private void useItem()
	{
		byte[] item = (byte[]) selected.items.elementAt(menuIndex);
		if (Unit.isCompatible(item[0], selected))
		{
			Unit.applyItemEffect(selected, item);
		}
		else
		{
			selected.equipItem(item);
		}
		openMenu();
	}

	private void closeMenu()
	{
		menu = null;
		selected = null;
		state = SELECT;
	}

	/** A key press; action is the key's game action (0 for the soft keys). */
	public void keyPressed(int keyCode, int action)
	{
		if (keyCode == -7)
		{
			cancel();
			return;
		}
		if (keyCode == -6 && state == SELECT)
		{
			openSaveForm();
			return;
		}
		if (state == MENU || state == ITEMS)
		{
			if (action == Canvas.UP || action == Canvas.DOWN)
			{
				menuIndex = (menuIndex + (action == Canvas.UP ? menu.length - 1 : 1)) % menu.length;
			}
			else if (action == Canvas.FIRE && state == ITEMS)
			{
				useItem();
			}
			else if (action == Canvas.FIRE)
			{
				if ("道具".equals(menu[menuIndex]))
				{
					openItems();
				}
				else if ("攻击".equals(menu[menuIndex]))
				{
					targetIndex = 0;
					state = TARGET;
					pointAtTarget();
				}
				else
				{
					closeMenu();
				}
			}
			return;
		}
		if (state == TARGET)
		{
			if (action == Canvas.FIRE)
			{
				startBattle();
			}
			else if (action != 0)
			{
				targetIndex = (targetIndex + (action == Canvas.UP || action == Canvas.LEFT ? targets.length - 1 : 1)) % targets.length;
				pointAtTarget();
			}
			return;
		}
		if (state == WALK || state == BATTLE)
		{
			return;
		}
		switch (action)
		{
		case Canvas.UP:
			moveCursor(0, -1);
			break;
		case Canvas.DOWN:
			moveCursor(0, 1);
			break;
		case Canvas.LEFT:
			moveCursor(-1, 0);
			break;
		case Canvas.RIGHT:
			moveCursor(1, 0);
			break;
		case Canvas.FIRE:
			select();
			break;
		}
	}

	private void pointAtTarget()
	{
		cursorX = targets[targetIndex].tileX;
		cursorY = targets[targetIndex].tileY;
	}

	private void moveCursor(int dx, int dy)
	{
		cursorX = Math.max(0, Math.min(mapCols - 1, cursorX + dx));
		cursorY = Math.max(0, Math.min(mapRows - 1, cursorY + dy));
	}

	private void select()
	{
		Unit unit = tileAt(cursorX, cursorY);
		if (state == SELECT)
		{
			if (unit != null && unit.faction == 0 && unit.moveState == 0)
			{
				for (int row = 0; row < mapRows; row++)
				{
					for (int col = 0; col < mapCols; col++)
					{
						mapData[row][col] = 0;
					}
				}
				selected = unit;
				selectedX = unit.tileX;
				selectedY = unit.tileY;
				unit.markMovement(mapData);
				state = RANGE;
			}
		}
		else if (mapData[cursorY][cursorX] > 0 && (unit == null || unit == selected))
		{
			selected.moveTo(cursorX, cursorY, true);
			state = WALK;
		}
	}

	/** The left soft key on the map: a form that asks which save to download. */
	private void openSaveForm()
	{
		if (saveForm == null)
		{
			saveForm = new Form("下载存档");
			saveId = new TextField("存档ID", "", 16, TextField.NUMERIC);
			user = new TextField("用户名", "", 32, TextField.ANY);
			password = new TextField("密码", "", 32, TextField.PASSWORD);
			saveForm.append(saveId);
			saveForm.append(user);
			saveForm.append(password);
			saveForm.addCommand(ok);
			saveForm.addCommand(back);
			saveForm.setCommandListener(this);
		}
		Display.getDisplay(GameMIDlet.instance).setCurrent(saveForm);
	}

	/** The form's commands: both go back to the map; OK starts the download off the UI thread. */
	public void commandAction(Command c, Displayable d)
	{
		Display.getDisplay(GameMIDlet.instance).setCurrent(screenInfo);
		if (c == ok)
		{
			new Thread(this).start();
		}
	}

	/**
	 * Runs SaveDialog until the player closes it; Platform hands it paint and keys meanwhile. Mode
	 * 0 POSTs the form, so the password goes in the request body and not in the URL.
	 */
	public void run()
	{
		String id = saveId.getString();
		download = SaveDialog.runSaveDialog(0, GameMIDlet.instance, screenInfo, "存档ID:" + id, GAME_CODE, 0, id, user.getString(), password.getString(), false);
	}

	/** The right soft key: leaves the range or the command list without acting. */
	private void cancel()
	{
		if (state == RANGE)
		{
			selected = null;
			state = SELECT;
		}
		else if (state == MENU)
		{
			closeMenu();
		}
		else if (state == ITEMS)
		{
			openMenu();
		}
		else if (state == TARGET)
		{
			state = MENU;
			cursorX = selected.tileX;
			cursorY = selected.tileY;
		}
	}

	public void paint(Graphics g)
	{
		g.setClip(0, 0, width, height);
		if (state == BATTLE)
		{
			paintBattle(g);
			return;
		}
		// keep the selection frame two tiles from the edges of the view
		int px = cursorX * 24, py = cursorY * 24;
		viewX = Math.max(Math.min(viewX, px - 48), px + 72 - areaWidth);
		viewY = Math.max(Math.min(viewY, py - 48), py + 72 - areaHeight);
		viewX = Math.max(0, Math.min(viewX, mapCols * 24 - areaWidth));
		viewY = Math.max(0, Math.min(viewY, mapRows * 24 - areaHeight));
		g.setColor(0);
		g.fillRect(0, 0, width, height);
		for (int row = 0; row < mapRows; row++)
		{
			for (int col = 0; col < mapCols; col++)
			{
				int x = col * 24 - viewX, y = row * 24 - viewY;
				g.setColor(TERRAIN_COLORS[terrain[row][col]]);
				g.fillRect(x, y, 24, 24);
				if (state == RANGE && mapData[row][col] > 0)
				{
					g.setColor(0x80a0ff);
					g.fillRect(x + 2, y + 2, 20, 20);
				}
			}
		}
		for (int i = 0; i < units.size(); i++)
		{
			((Unit) units.elementAt(i)).paintEffect(g, -viewX, -viewY);
		}
		for (int i = 0; i < sprites.size(); i++)
		{
			((SpriteActor) sprites.elementAt(i)).paintEffect(g, -viewX, -viewY);
		}
		g.setClip(0, 0, width, height);
		g.setColor(0xffff00);
		g.drawRect(px - viewX, py - viewY, 23, 23);
		g.drawRect(px - viewX + 1, py - viewY + 1, 21, 21);
		// the left soft key's label
		if (state == SELECT)
		{
			g.setColor(0xffffff);
			Platform.drawText(g, "下载存档", 2, height - 2, 0, Graphics.BOTTOM | Graphics.LEFT);
		}
		Unit unit = tileAt(cursorX, cursorY);
		if (unit != null && unit.moveState != 4)
		{
			int y = py - viewY < height / 2 ? height - 36 : 2;
			drawPanelAt(g, new String[] { unit.classLabel + " " + unit.titleLabel, "Lv" + unit.level }, 2, y);
			unit.drawInfo(g, 70, y + 16, unit.currentHp, unit.currentHp, 60, false, true, false);
		}
		paintEffects(g);
		if (menu != null && (state == MENU || state == ITEMS))
		{
			int w = widest(menu);
			drawPanelAt(g, menu, width - w - 14, 4);
			for (int i = 0; state == ITEMS && i < menu.length; i++)
			{
				byte[] item = (byte[]) selected.items.elementAt(i);
				itemSprite.frames[Unit.getTypeIndex(item[0])].draw(g, width - w - 9, 4 + i * Platform.fontSize((byte) 0));
			}
			g.setColor(0xffff00);
			g.drawRect(width - w - 12, 4 + menuIndex * Platform.fontSize((byte) 0), w + 6, Platform.fontSize((byte) 0) + 1);
		}
	}

	/**
	 * The messages, stacked up from their y, each with its icon and colour; in its last 300 ms a
	 * message slides down out of view.
	 */
	private void paintEffects(Graphics g)
	{
		int lineHeight = Platform.fontSize((byte) 0) + 8;
		int bottom = 0;
		for (int i = effects.size() - 1; i >= 0; i--)
		{
			Widget widget = (Widget) effects.elementAt(i);
			String text = widget.title == null ? widget.text : widget.title + " " + widget.text;
			int w = Platform.measure((byte) 0, text) + (widget.logo != null ? 28 : 10);
			int y = widget.y - lineHeight - bottom + Math.max(0, 300 - widget.timeLeft) / 10;
			bottom += lineHeight;
			Widget.drawFrame(g, (width - w) >> 1, y, w, lineHeight, 13, 0x102040, widget.color, 0, 5, 1, 0x4060a0, 4);
			int x = (width - w) >> 1;
			if (widget.logo != null)
			{
				widget.logo.draw(g, x + 5, y + 4);
				x += 18;
			}
			g.setColor(widget.color);
			Platform.drawText(g, text, x + 5, y + 4, 0, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * The battle: flash colour (the sky), the two background strips, the sprites (the acting
	 * side, drawn mirrored, on top), the health panels and the labels, all shaken by startShake.
	 */
	private void paintBattle(Graphics g)
	{
		int dx = 0, dy = 0;
		if (shakeTime > 0)
		{
			dx = Platform.random(-shakeStrength, shakeStrength);
			dy = Platform.random(-shakeStrength, shakeStrength);
		}
		g.setColor(BattleUnit.flashColor);
		g.fillRect(0, 0, width, height);
		if (!BattleUnit.flashing)
		{
			leftUnit.drawParts(g, dx, dy);
			rightUnit.drawParts(g, dx, dy);
		}
		for (int pass = 0; pass < 2; pass++)
		{
			for (int i = 0; i < sprites.size(); i++)
			{
				SpriteActor sprite = (SpriteActor) sprites.elementAt(i);
				if (sprite.mirrored == (pass == 1))
				{
					g.setClip(0, 0, width, height);
					sprite.paintEffect(g, dx, dy);
				}
			}
		}
		g.setClip(0, 0, width, height);
		// the numbers and bars stand right of the labels, which cover the left of the top panel
		leftUnit.drawHealthBar(g, width >> 1, 0);
		rightUnit.drawHealthBar(g, width >> 1, 0);
		leftUnit.drawLabel(g, 4, 0);
		rightUnit.drawLabel(g, 4, 0);
	}

	/** The width of the widest line. */
	private static int widest(String[] lines)
	{
		int w = 0;
		for (int i = 0; i < lines.length; i++)
		{
			w = Math.max(w, Platform.measure((byte) 0, lines[i]));
		}
		return w;
	}

	/** A framed panel with one line of text per entry, top-left at (x, y). */
	public void drawPanelAt(Graphics g, String[] lines, int x, int y)
	{
		int w = widest(lines);
		int lineHeight = Platform.fontSize((byte) 0);
		Widget.drawFrame(g, x, y, w + 10, lines.length * lineHeight + 8, 13, 0x203c78, 0xa0c0ff, 0, 5, 1, 0x4060a0, 4);
		g.setColor(0xffffff);
		for (int i = 0; i < lines.length; i++)
		{
			Platform.drawText(g, lines[i], x + 5, y + 4 + i * lineHeight, 0, Graphics.TOP | Graphics.LEFT);
		}
	}

	/** A health bar w pixels wide, filled to value of the unit's maximum. */
	public static void drawHealthBar(Graphics g, Unit unit, int value, int x, int y, int w)
	{
		g.setColor(0x400000);
		g.fillRect(x, y, w, 4);
		g.setColor(value * 3 > unit.maxHp ? 0x40e040 : 0xe04040);
		g.fillRect(x, y, unit.maxHp > 0 ? w * Math.max(0, value) / unit.maxHp : 0, 4);
	}

	/** Draws value followed by an arrow pointing right (direction 0) or left. */
	public void drawArrow(Graphics g, int direction, int x, int y, int value)
	{
		Platform.drawText(g, String.valueOf(value), x, y + 6, 0, Graphics.VCENTER | Graphics.LEFT);
		int ax = x + 16;
		g.setColor(0xffff00);
		if (direction == 0)
		{
			g.fillTriangle(ax, y + 2, ax, y + 10, ax + 8, y + 6);
		}
		else
		{
			g.fillTriangle(ax + 8, y + 2, ax + 8, y + 10, ax, y + 6);
		}
	}
}
