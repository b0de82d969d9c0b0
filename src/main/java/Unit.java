/*
 * Represents a battle unit on a 24-pixel tile grid, with static helpers for stats, combat numbers,
 * spawning, reachability and path walking. Units are built through spawn, which needs world and
 * the stat tables set first; registered units join world.units, and player-faction units also get
 * a unitGrid slot. Inventory entries are byte[2] pairs of {kind, count}, and entry 0 matches
 * currentAction after equipItem or selectNextItem. For movement, markMovement floods a cost
 * matrix, moveTo or moveToWithPath stores a path of tile pairs and sets moveState 1, and each
 * update call advances the sprite along it. The tables, gold, pendingEvents, teamAverages and the
 * pending pair are static and shared by every unit.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Unit extends SpriteActor
{
	public static byte mode;
	/**
	 * Reference unit for getBonusFor and getExpBonus, which raise faction-1 non-trainer units
	 * toward its stats and experience.
	 */
	public static Unit playerUnit;
	/**
	 * Level cutoffs indexed by tier % 4; isCompatible and isFullyEquipped use them for class
	 * items, and pickSpawnType uses them to choose a rank within a category.
	 */
	private static byte[] levelThresholds =
	{
		9, 24, 34, 40
	};
	/**
	 * Upper limits per stat ordinal used by computeStat: six stats up to 60, ordinal 6 (maxHp) up
	 * to 80, ordinal 7 (shieldStat) up to 10; applyItemEffect clamps its boosts to the same
	 * values.
	 */
	public static final byte[] maxStats =
	{
		60, 60, 60, 60, 60, 60, 80, 10
	};
	/**
	 * Indexed [item - 1][stat ordinal] for item kinds below 70; getStatValue reads it for ordinals
	 * 0 to 6.
	 */
	public static byte[][] statTable;
	/**
	 * Indexed by item - 1; getStatValue returns it for stat ordinal 7.
	 */
	public static short[] powerTable;
	public static World world;
	/**
	 * world.timeNow when the animation frame last advanced; update steps the frame once 300 time
	 * units have passed.
	 */
	public long lastMoveTick;
	public static byte frameDelay = 12;
	/**
	 * Counts update calls since the last trail sprite was added while walking.
	 */
	private int stepCounter;
	/**
	 * Pixels moved per update; update only finishes a path step when x and y land exactly on a
	 * multiple of 24, so the value must divide 24 (12 gives two updates per tile).
	 */
	public static byte moveSpeed = 12;
	/**
	 * Flipped on every update while dazed; paintEffect turns it into a 2-pixel left or right
	 * shake.
	 */
	private boolean facingLeft ;
	private boolean dazed;
	/**
	 * Update calls left in the daze; update decrements it and clears dazed when it reaches 0.
	 */
	private byte dazeTimer;
	public int teamId;
	/**
	 * Event byte arrays queued by addEvent, at most 40 at a time.
	 */
	public static Vector pendingEvents = new Vector();
	/**
	 * Shared money total; addGold keeps it between 0 and 999999 (0xf423f).
	 */
	public static int gold = 5000;
	/**
	 * Rows picked by getLevelMap, three per category.
	 */
	public static byte[][] frameRows;
	/**
	 * Rows picked by faction (below 10) or tier + 10 in getSpriteFrames, and by 10 + category in
	 * applyBaseStats.
	 */
	public static byte[][] colorRows;
	/**
	 * Per-tier rows that applyBaseStats combines with a colorRows row to build stats.
	 */
	public static byte[][] offsetRows;
	/**
	 * Inventory of byte[2] {kind, count}; addItem allows at most 6 entries except for kinds 101
	 * and 102.
	 */
	public Vector items;
	public String classLabel;
	public String titleLabel;
	/**
	 * Also stores the free slot index chosen by findFreeSlot in spawnEnemy and cloneUnit; values
	 * below 10 pick a fixed name and menu icon.
	 */
	public byte unitKind;
	public byte slot;
	public byte menuIcon;
	/**
	 * One bit per 1-based flag number (flag n is bit n - 1); flag 1 freezes update and hides the
	 * unit in paintEffect.
	 */
	public byte statusFlags;
	public byte faction;
	public byte tileX;
	public byte tileY;
	/**
	 * Equipped item kind; getStat, getTypeBit and the combat formulas all key off it, and 0 means
	 * nothing equipped.
	 */
	public byte currentAction;
	public byte specialAbility;
	public byte classRank;
	public byte attackStat;
	public byte defenseStat;
	public byte speedStat;
	public byte magicStat;
	public byte luckStat;
	public byte maxHp;
	public byte shieldStat;
	public byte critStat;
	public byte currentHp;
	public byte unitCategory;
	/**
	 * Category is tier / 4 and the rank inside the category is tier % 4.
	 */
	public byte tier;
	public byte level;
	public short goldValue;
	/**
	 * Divided by 10 to give getExpBonus; useFirstItem adds 1 per use and applyAuraBonus caps it at
	 * 800.
	 */
	public short experience;
	/**
	 * Both bonuses are recomputed by updateBonuses from flags 4 and 6 whenever a flag is set or
	 * cleared.
	 */
	public byte shieldBonus;
	public byte evasionBonus;
	public byte tempTag;
	public static boolean paused;
	/**
	 * Reset by spawnRandomUnit to 2350 plus the new unit's power.
	 */
	public static int nextTurnDelay = 2350;
	/**
	 * pendingTarget and pendingSource are set together by spawnRandomUnit and cleared together by
	 * clearPending.
	 */
	public static Unit pendingTarget;
	public static Unit pendingSource;
	/**
	 * Candidate tiers for spawnEnemy; 37 appears three times, so it is three times as likely as
	 * the others.
	 */
	private static byte[] spawnTypes =
	{
		28, 29, 30, 31, 32, 33, 34, 35, 37, 37, 37, 
		38
	};
	/**
	 * Once true, spawnRandomUnit no longer rolls for a special ability until something resets it.
	 */
	public static boolean bonusSpawned;
	/**
	 * Base tiers for spawnRandomUnit, indexed by the same pick that sets unitKind to 101 + pick.
	 */
	private static byte[] levelBaseTypes =
	{
		10, 14, 18, 22
	};
	/**
	 * Eleven entries in the buildStatArray layout; computeTeamAverages stores maxima in most slots
	 * and the mean level in slot 9.
	 */
	public static byte[] teamAverages;
	/**
	 * Vector of short[2] tile coordinates, with entry 0 being the start tile; pathIndex is the
	 * next entry to walk to.
	 */
	private Vector path;
	public byte targetX;
	public byte targetY;
	private short pathIndex;
	/**
	 * 0 is idle, 1 is walking the path, 2 is targeting (drawn from targetSprites), and 4 marks
	 * placeholders made by collectTargets, which paintEffect skips.
	 */
	public byte moveState;
	public static boolean flagC;
	/**
	 * Item kind lists that createItemList turns into shop entries; groupLookup or row 0 selects
	 * the row.
	 */
	private static byte[][] classGroups =
	{
		{
			78, 79, 80, 81, 82, 83, 84, 85, 89, 9, 13, 
			14, 15, 16, 32, 67, 68, 69, 37, 39, 58, 
			59, 46, 60
		}, {
			1, 17, 25, 40, 49, 51, 53, 63, 75, 70
		}, {
			2, 19, 26, 27, 41, 42, 43, 70
		}, {
			4, 5, 11, 20, 23, 24, 28, 71
		}, {
			52, 50, 54, 64, 76
		}, {
			3, 18, 29, 65, 71
		}, {
			31, 38, 45, 47, 48, 72
		}, {
			4, 5, 3, 21, 24, 66
		}, {
			64, 10, 23, 31, 77, 75, 72, 71, 63, 64
		}, {
			56, 63, 75, 20, 11, 9, 22, 30, 46, 57
		}, {
			41, 43, 49, 67
		}, {
			45, 50, 51, 66
		}, {
			5, 10, 11, 65
		}, {
			53, 54, 59, 50, 65
		}
	};
	/**
	 * Maps a tier to a classGroups row; it has only 20 entries, so createItemList with category
	 * false needs a tier below 20.
	 */
	private static byte[] groupLookup =
	{
		1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 4, 5, 6, 7, 
		8, 9, 10, 1, 1, 1
	};
	/**
	 * Item kinds listed by createDefaultItems.
	 */
	private static byte[] defaultPalette =
	{
		90, 91, 92, 93, 94, 95, 99, 100
	};

	/**
	 * The sprite image comes from the faction and the category derived from the tier, so world
	 * must be set before any unit is built.
	 */
	private Unit(byte tier, byte faction, int tx, int ty, boolean register)
	{
		super(world.getTileImage(faction, getCategory(tier), tier));
		items = new Vector();
		// Stays -1 until updateRank finds a matching icon.
		menuIcon = -1;
		facingLeft = true;
		this.tier = tier;
		this.faction = faction;
		tileX = (byte)tx;
		tileY = (byte)ty;
		// Pixel position is tile times 24, matching the tile size used everywhere else in the
		// class.
		setOffset(tileX * 24, tileY * 24);
		if(register)
			world.units.addElement(this);
	}

	/**
	 * Shortcut that always registers the unit with the world.
	 */
	public static Unit spawn(byte tier, byte faction, int tx, int ty)
	{
		return spawn(tier, faction, tx, ty, true);
	}

	/**
	 * Only registered player-faction units get a slot; other units keep slot 0, which refreshUnit
	 * reads as a slot below 10.
	 */
	public static Unit spawn(byte tier, byte faction, int tx, int ty, boolean register)
	{
		Unit unit = new Unit(tier, faction, tx, ty, register);
		// The slot is the faction's counter in world.nextSlot, and the unit is stored at that
		// index of unitGrid.
		if(register && faction == 0)
		{
			unit.slot = world.nextSlot[faction];
			world.unitGrid[faction][unit.slot] = unit;
			// The counter stops at 127 so the byte cannot wrap, which means later spawns share
			// slot 127; remove does not decrement it.
			if(world.nextSlot[faction] < 127)
				world.nextSlot[faction]++;
		}
		return unit;
	}

	/**
	 * Runs once per tick: skipped for flag-1 units, otherwise it shakes dazed units, walks the
	 * path when moveState is 1, and advances the animation frame.
	 */
	public final void update()
	{
		// Flag 1 (set on clones) freezes the unit entirely, including the daze countdown.
		if(hasFlag((byte)1))
			return;
		if(dazed)
		{
			if(--dazeTimer <= 0)
				dazed = false;
			else
				facingLeft = !facingLeft;
		}
		// Walking moves one axis at a time, horizontal first, by moveSpeed pixels toward the tile
		// in path[pathIndex].
		if(moveState == 1)
		{
			// End of path: the tile is recomputed from pixel coordinates and the path is dropped,
			// returning the unit to idle.
			if(pathIndex >= path.size())
			{
				moveState = 0;
				// Integer division snaps to the tile under the top-left corner, e.g. x 96 gives
				// tile 4.
				tileX = (byte)(x / 24);
				tileY = (byte)(y / 24);
				path = null;
				pathIndex = 0;
			} else
			{
				// Each path entry is a short[2] of tile coordinates; moveToWithPath starts
				// pathIndex at 1, so the start tile in entry 0 is never walked to.
				short shortpair[] = (short[])path.elementAt(pathIndex);
				int goalX = shortpair[0] * 24;
				int goalY = shortpair[1] * 24;
				SpriteActor fx = null;
				stepCounter++;
				// With moveSpeed 12 the threshold is (24 / 12) / 2 = 1, so a trail sprite is added
				// on every step.
				if(stepCounter >= (24 / moveSpeed) / 2)
				{
					fx = world.addSprite(world.dustSprite, x, y, 0, 0, 1, Platform.randomRange(1, 4) * 50);
					stepCounter = 0;
				}
				// The trail sprite is placed on the side the unit is leaving: right edge when
				// moving left, left edge when moving right, below when moving up, above when
				// moving down.
				if(goalX < x)
				{
					x -= moveSpeed;
					if (fx != null)fx.setOffset(x + width, y + height - fx.height);
				} else
				if(goalX > x)
				{
					x += moveSpeed;
					if (fx != null)fx.setOffset(x - fx.width, y + height - fx.height);
				} else
				if(goalY < y)
				{
					y -= moveSpeed;
					if (fx != null)fx.setOffset(x + (width - fx.width) / 2, y + height);
				} else
				if(goalY > y)
				{
					y += moveSpeed;
					if (fx != null)fx.setOffset(x + (width - fx.width) / 2, y - fx.height);
				}
				// A step only finishes on an exact pixel match, which is why moveSpeed has to
				// divide 24; the tile fields are updated here, mid-path.
				if(x == goalX && y == goalY)
				{
					tileX = (byte)shortpair[0];
					tileY = (byte)shortpair[1];
					pathIndex++;
				}
			}
			// Pushes the new pixel position to the sprite base after x and y were changed
			// directly.
			super.setOffset(x, y);
			// Frames advance every 300 time units in both the walking and the idle state.
			if(world.timeNow - lastMoveTick >= 300L)
			{
				nextFrame();
				lastMoveTick = world.timeNow;
			}
		} else
		if(moveState == 0)
			if(world.timeNow - lastMoveTick >= 300L)
			{
				nextFrame();
				lastMoveTick = world.timeNow;
			}
	}

	/**
	 * Teleports the unit without touching path or moveState, unlike moveTo.
	 */
	public final void setTile(int tx, int ty)
	{
		tileX = (byte)tx;
		tileY = (byte)ty;
		x = (short)(tx * 24);
		y = (short)(ty * 24);
	}

	/**
	 * Takes the unit off the world list and clears every unitGrid entry that points to it, but
	 * leaves the slot counter in world.nextSlot unchanged.
	 */
	public final void remove()
	{
		world.units.removeElement(this);
		// The null checks allow removal before unitGrid has been allocated.
		if(faction == 0 && world.unitGrid != null && world.unitGrid[faction] != null)
		{
			for(int i = 0; i < world.unitGrid[faction].length; i++)
				if(world.unitGrid[faction][i] == this)
					world.unitGrid[faction][i] = null;

		}
	}


	/**
	 * Returns whether this unit may act on the unit at (gx, gy); aggressor is the action checked
	 * for walls and obstacles, while range always comes from currentAction.
	 */
	public final boolean canReach(byte aggressor, Unit unit, int gx, int gy, boolean nomove) {
		// nomove bypasses every other rule.
		if (nomove)
			return true;

		// Same side
		if (world.sides[unit.faction] == world.sides[faction]) return false;

		// Action 55 is refused whether it is the attacker's action or the target's.
		if (isWall(aggressor) || isWall(unit.currentAction))
			return false;

		// Action 61 is only allowed when isNightTurn holds, i.e. when difficulty is divisible by
		// 3.
		if (aggressor == 61 && !isNightTurn()) return false;

		if (isObstacle(unit.currentAction))
			return false;

		// Actions 13 and 15 pass here because getFacing gives them line-shaped areas instead.
		if (isObstacle(aggressor) && aggressor != 13 && aggressor != 15)
			return false;

		// Range check
		int mnr = getStat((byte)3);
		int mxr = getStat((byte)4);
		// Manhattan distance; e.g. a unit at (3,3) with range 1..2 rejects a goal at (4,5), whose
		// distance is 3.
		int dist = Math.abs(tileX - gx) + Math.abs(tileY - gy);
		if (dist < mnr || dist > mxr )
			return false;

		return true;
	}

	/**
	 * Chooses the markReachable mode for an action from the relative position of two units; 0
	 * means the default Manhattan ring.
	 */
	public static byte getFacing(int aggressor, Unit unit, Unit unit2) {
		// Action 13 gives mode 1 or 2 depending on whether the columns match; action 15 gives 3 to
		// 6 by adjacency; actions 58, 60 and an unmatched 15 give 7, which marks the whole square.
		switch (aggressor) {
			case 13:
				if (unit.tileX == unit2.tileX)
					return 1;
				return 2;
			case 15:
				if (unit.tileX == unit2.tileX - 1)
					return 6;
				if (unit.tileX == unit2.tileX + 1)
					return 5;
				if (unit.tileY == unit2.tileY - 1)
					return 4;
				if (unit.tileY == unit2.tileY + 1)
					return 3;
				// Action 15 with no orthogonal adjacency falls out of the switch to mode 7.
				break;
			case 58:
			case 60:
				break;
			default:
				// Every other action uses the distance ring.
				return 0;
		}
		return 7;
	}


	/**
	 * Sets every cell within the chosen shape to 127 in marks, indexed [row][column], and never
	 * overwrites a cell that is already positive.
	 */
	public final void markReachable(byte marks[][], int gx, int gy, int minRange, int maxRange, byte mode) {

		int mnr = getStat((byte)3);
		int mxr = getStat((byte)4);
		// -1 for minRange or maxRange means keep the value from the current action's stats.
		if (minRange != -1)
			mnr = minRange;
		if (maxRange != -1)
			mxr = maxRange;

		// The scan is the square of half-width mxr around (gx, gy), clipped to the map; the modes
		// below only filter inside it.
		int xmin = gx - mxr;
		if (xmin < 0)
			xmin = 0;
		int ymin = gy - mxr;
		if (ymin < 0)
			ymin = 0;
		int xmax = gx + mxr;
		if (xmax >= world.mapCols)
			xmax = world.mapCols - 1;
		int ymax = gy + mxr;
		if (ymax >= world.mapRows)
			ymax = world.mapRows - 1;

		for (int ax = xmin; ax <= xmax; ax++) {
			for (int ay = ymin; ay <= ymax; ay++) {
				// Mode 1 is row gy, mode 2 column gx, modes 3 and 4 the column above or below
				// including gy, and modes 5 and 6 the row left or right including gx.
				if (mode == 1) {
					if (marks[ay][ax] > 0)
						continue;
					if (ay != gy)
						continue;
					marks[ay][ax] = 127;
				} else if (mode == 2) {
					if (marks[ay][ax] > 0)
						continue;
					if (ax != gx)
						continue;
					marks[ay][ax] = 127;
				}
				else if (mode == 3) {
					if (marks[ay][ax] > 0)
						continue;
					if (ax != gx || ay > gy)
						continue;
					marks[ay][ax] = 127;
				}
				else if (mode == 4) {
					if (marks[ay][ax] > 0)
						continue;
					if (ax != gx || ay < gy)
						continue;
					marks[ay][ax] = 127;
				}
				else if (mode == 5) {
					if (marks[ay][ax] > 0)
						continue;
					if (ay != gy || ax > gx)
						continue;
					marks[ay][ax] = 127;
				}
				else if (mode == 6) {
					if (marks[ay][ax] > 0)
						continue;
					if (ay != gy || ax < gx)
						continue;
					marks[ay][ax] = 127;
				}else if (mode == 7) {
					if (marks[ay][ax] > 0)
						continue;
					marks[ay][ax] = 127;
				} else {
					// Default ring: e.g. with mnr 1 and mxr 2 around (5,5), cell (6,6) at distance
					// 2 is marked while (5,5) at distance 0 is not.
					int dist = Math.abs(ax - gx) + Math.abs(ay - gy);
					if (dist < mnr || dist > mxr)
						continue;
					// Positive cells are kept, so values written earlier, such as movement counts,
					// survive.
					if (marks[ay][ax] > 0)
						continue;
					marks[ay][ax] = 127;
				}
			}

		}

	}

	/**
	 * turns counts update calls, not game turns; each call decrements it once.
	 */
	public final void startDaze(int turns)
	{
		dazed = true;
		dazeTimer = (byte)turns;
	}

	/**
	 * Adds i, which may be negative, then clamps the total to the range 0..999999.
	 */
	public static void addGold(int i)
	{
		gold += i;
		if(gold < 0)
			gold = 0;
		if(gold >= 0xf423f)
			gold = 0xf423f;
	}

	/**
	 * State 2 makes paintEffect draw the unit from world.targetSprites.
	 */
	public final void startTargeting()
	{
		moveState = 2;
		world.targetingUnit = this;
	}

	/**
	 * Restores full HP and clears every status flag; it writes statusFlags directly instead of
	 * calling clearFlag.
	 */
	public static void resetTurn(Unit unit)
	{
		unit.currentHp = unit.maxHp;
		unit.statusFlags = 0;
		unit.moveState = 0;
	}

	/**
	 * The flag number is 1-based because - binds tighter than <<; e.g. flag 4 tests mask 1 << 3 =
	 * 8.
	 */
	public final boolean hasFlag(byte flag)
	{
		if((statusFlags & 1 << flag - 1) != 0)
			return true;
		else
			return false;
	}

	/**
	 * Each change recomputes the derived bonuses through updateBonuses.
	 */
	public final void setFlag(byte flag)
	{
		statusFlags |= 1 << flag - 1;
		updateBonuses();
	}

	public final void clearFlag(byte flag)
	{
		statusFlags &= ~(1 << flag - 1);
		updateBonuses();
	}

	/**
	 * Flag 4 gives +5 shieldBonus, which getBonusFor adds to stat 0; flag 6 gives +5 evasionBonus,
	 * which it adds to stat 4.
	 */
	private final void updateBonuses()
	{
		shieldBonus = 0;
		evasionBonus = 0;
		if(hasFlag((byte)4))
			shieldBonus += 5;
		if(hasFlag((byte)6))
			evasionBonus += 5;
	}

	/**
	 * Stat ordinals 3 and 4 are the minimum and maximum range used by canReach, markReachable and
	 * findTargets.
	 */
	public final int getStat(byte stat)
	{
		return getStatValue(stat, currentAction);
	}

	/**
	 * Looks up stat ordinal stat for an item kind: 0 for kinds of 0 or less and kinds of 103 or
	 * more; fixed rules for 101 and 102; otherwise powerTable for ordinal 7, and statTable or
	 * getUnitCost for ordinal 6.
	 */
	public static int getStatValue(byte stat, byte item)
	{
		// Kind 0 means an empty slot, so no stat applies.
		if(item <= 0)
			return 0;
		// Kinds 101 and 102 take ordinal 6 from getUnitCost (30) and other ordinals from
		// Platform.specialItemStats.
		if(item == 101 || item == 102)
		{
			if(stat == 7)
				return 19999998;
			else
			if(stat == 6)
				return getUnitCost(item);
			else
				return Platform.specialItemStats[stat];
		}
		// Kinds from 103 up have no stats.
		if(item >= 101)
			return 0;
		if(stat == 7)
			return powerTable[item - 1];
		// Ordinal 6 is the default stack size that addItem uses for count -1; e.g. kind 75 gives
		// getUnitCost(75) = 4.
		if(stat == 6)
		{
			if(item == 69)
				return 6;
			if(item < 70)
				return statTable[item - 1][stat];
			else
				return getUnitCost(item);
		}
		if(item < 70)
			return statTable[item - 1][stat];
		else
			return 0;
	}

	/**
	 * Default stack size for kinds that statTable does not cover: 30, 3 or 4 for the listed kinds,
	 * 1 up to 91 and 0 from 92 up.
	 */
	public static int getUnitCost(byte unitKind)
	{
		if(unitKind == 101 || unitKind == 102)
			return 30;
		if(unitKind == 70 || unitKind == 71 || unitKind == 72 || unitKind == 78 || unitKind == 77)
			return 3;
		if(unitKind == 75 || unitKind == 76)
			return 4;
		// Kinds 92 and above default to 0; for kinds 92 to 100, addItem then stores a count of 0.
		return unitKind >= 92 ? 0 : 1;
	}

	/**
	 * Queues the event and returns true only when fewer than 40 are pending and the first byte is
	 * positive.
	 */
	public static boolean addEvent(byte event[])
	{
		if(pendingEvents.size() < 40 && event[0] > 0)
		{
			pendingEvents.addElement(event);
			return true;
		} else
		{
			return false;
		}
	}

	/**
	 * Appends a {kind, count} pair; a count of -1 means use the default stack from stat ordinal 6.
	 */
	public final boolean addItem(byte unitKind, byte stack)
	{
		// The six-entry limit and the positive-kind check are both skipped for kinds 101 and 102.
		if(unitKind != 101 && unitKind != 102 && (items.size() >= 6 || unitKind <= 0))
			return false;
		byte unit[] = new byte[2];
		unit[0] = unitKind;
		unit[1] = stack;
		// E.g. kind 75 with count -1 is stored as {75, 4}.
		if(stack == -1)
			unit[1] = (byte) getStatValue((byte)6, unitKind);

		// Outside round 0, kinds 101 and 102 replace entry 0 instead of appending, which needs the
		// list to have an element 0 already.
		if((unitKind == 101 || unitKind == 102) && world.round != 0)
			items.setElementAt(unit, 0);
		else
			items.addElement(unit);
		return true;
	}

	/**
	 * Equips item and moves it to the front of the list; accepts any kind below 63, and 101 or 102
	 * only when unitKind is 0.
	 */
	public final boolean equipItem(byte item[])
	{
		if(item == null)
			return false;
		if(items.size() > 6 || item[0] <= 0)
			return false;
		// Because && binds tighter than ||, the check reads (unitKind is 0 and kind is 101 or 102)
		// or kind is below 63.
		if(unitKind == 0 && (item[0] == 101 || item[0] == 102) || item[0] < 63)
		{
			currentAction = item[0];
			items.removeElement(item);
			items.insertElementAt(item, 0);
			return true;
		} else
		{
			return false;
		}
	}

	/**
	 * Equips the first item the unit can use and moves it to the front; returns false when nothing
	 * is usable.
	 */
	public final boolean selectNextItem()
	{
		// Clearing first means a false result leaves the unit with nothing equipped.
		currentAction = 0;
		if(items.size() <= 0)
			return false;
		for(int i = 0; i < items.size(); i++)
		{
			byte item[] = (byte[])items.elementAt(i);
			byte kind = item[0];
			// Usability comes from canUseSkill on the kind's type bit, so classRank has to be set
			// before this runs.
			if (unitKind == 0 && (item[0] == 101 || item[0] == 102) || canUseSkill(getTypeBit(kind))) {
				currentAction = kind;
				items.removeElement(item);
				items.insertElementAt(item, 0);
				return true;
			}
		}

		return false;
	}

	/**
	 * select picks a new current item afterwards; notify posts a removal message built from a
	 * per-kind string followed by string 86, with the kind's item icon.
	 */
	public final void removeItem(byte item[], boolean select, boolean notify)
	{
		items.removeElement(item);
		if(select)
			selectNextItem();
		// Kinds 101 and 102 use fixed strings, and every other kind uses 309 + kind - 1.
		if(notify)
			if(item[0] == 101)
				world.addMenuEntry(null, (new StringBuffer()).append(ScreenBase.getString(165)).append(ScreenBase.getString(86)).toString(), this, world.itemSprite.frames[getTypeIndex(item[0])], -1, -1);
			else
			if(item[0] == 102)
				world.addMenuEntry(null, (new StringBuffer()).append(ScreenBase.getString(167)).append(ScreenBase.getString(86)).toString(), this, world.itemSprite.frames[getTypeIndex(item[0])], -1, -1);
			else
			 world.addMenuEntry(null, (new StringBuffer()).append(ScreenBase.getString(309 + item[0]-1)).append(ScreenBase.getString(86)).toString(), this, world.itemSprite.frames[getTypeIndex(item[0])], -1, -1);
	}

	/**
	 * Linear scan over the item kinds in the inventory.
	 */
	public static boolean hasItem(Unit actor, byte unitKind)
	{
		for(int i = 0; i < actor.items.size(); i++)
		{
			byte item[] = (byte[])actor.items.elementAt(i);
			if(item[0] == unitKind)
				return true;
		}

		return false;
	}

	/**
	 * Decrements every entry of the kind and removes entries that reach 0; no_message is passed on
	 * as removeItem's notify flag.
	 */
	public static void useItem(Unit actor, byte unitKind, boolean no_message)
	{
		for(int i = 0; i < actor.items.size(); i++)
		{
			byte item[] = (byte[])actor.items.elementAt(i);
			if(item[0] == unitKind)
			{
				// The count is a byte, so it stays in the pair array shared with the inventory.
				item[1]--;
				if(item[1] <= 0)
				{
					actor.removeItem(item, false, no_message);
					// the next entry has moved into this index
					i--;
				}
			}
		}

	}

	/**
	 * Spends one use of the equipped item at index 0, so items must not be empty; difficulty is
	 * not read.
	 */
	public final void useFirstItem(int difficulty, boolean randomize)
	{
		byte item[] = (byte[])items.elementAt(0);

		// Each use adds 1 experience, i.e. 0.1 of the exp bonus computed by getExpBonus.
		experience++;

		// While holding item 98, a roll below critStat keeps the use free; experience has already
		// been added.
		if(hasItem(this, (byte)98) && Platform.nextInt(100) < critStat)
			return;
		item[1]--;
		// An empty stack always unequips the item, but it is removed and a new one chosen only
		// when randomize is true.
		if(item[1] <= 0)
		{
			currentAction = 0;
			if(randomize)
				removeItem(item, randomize, false);
		}
	}

	/**
	 * Maps a tier to the classRank bitmask that canUseSkill tests against getTypeBit; e.g. tier 1
	 * gives 5 = 1 | 4, allowing type bits 1 and 4.
	 */
	public static byte getSpriteIndex(byte unitKind)
	{
		switch(unitKind)
		{
		case 0: // '\0'
		case 3: // '\003'
		case 24: // '\030'
		case 25: // '\031'
		case 26: // '\032'
		case 27: // '\033'
			return 1;

		case 1: // '\001'
		case 2: // '\002'
		case 8: // '\b'
		case 9: // '\t'
			return 5;

		case 4: // '\004'
			return 32;

		case 12: // '\f'
			return 16;

		case 5: // '\005'
		case 6: // '\006'
		case 7: // '\007'
		case 13: // '\r'
		case 14: // '\016'
		case 15: // '\017'
			return 48;

		case 10: // '\n'
		case 28: // '\034'
		case 29: // '\035'
		case 30: // '\036'
		case 31: // '\037'
			return 7;

		case 11: // '\013'
			return 6;

		case 16: // '\020'
			return 3;

		case 17: // '\021'
			return 7;

		case 18: // '\022'
		case 19: // '\023'
			return 2;

		case 20: // '\024'
		case 21: // '\025'
		case 22: // '\026'
		case 23: // '\027'
			return 8;

		case 32: // ' '
		case 33: // '!'
		case 34: // '"'
		case 35: // '#'
			return 8;

		case 36: // '$'
		case 37: // '%'
		case 38: // '&'
		case 39: // '\''
			return 16;
		}
		return 21;
	}

	/**
	 * Returns whether classRank contains classbit; bit 32 is always refused, so a mask like 48
	 * from getSpriteIndex only grants bit 16.
	 */
	public final boolean canUseSkill(int classbit)
	{
		// Type bit 32 covers kinds 63 to 69.
		if(classbit == 32) return false;

			// While 101 or 102 is equipped, only a unit with unitKind 0 passes.
			if(currentAction == 101 || currentAction == 102)
				if(unitKind != 0)
					return false;

		// Plain mask test; e.g. classRank 7 accepts bits 1, 2 and 4.
		if((classRank & classbit) != 0)
			return true;
		else
			return false;
	}

	public static boolean isSpecial(byte currentAction) {
		  return currentAction == 69;
	}


	/**
	 * Ranged units get a 1.3 multiplier in getAttackValue.
	 */
	public final boolean isRanged()
	{
		return currentAction == 10 || currentAction == 23 || currentAction == 31 || currentAction == 47;
	}

	public static boolean isWall(byte currentAction)
	{
		return currentAction == 55;
	}

	/**
	 * Actions 58, 60 and 62 count as closed only when difficulty is odd.
	 */
	public static boolean isOpen(byte currentAction)
	{
		return (currentAction != 58 && currentAction != 62 && currentAction != 60) || world.difficulty % 2 == 0;
	}

	/**
	 * canReach refuses these as the target's action and, apart from 13 and 15, as the attacker's.
	 */
	public static boolean isObstacle(byte currentAction)
	{
		return currentAction == 58 || currentAction == 59 || currentAction == 13 || currentAction == 14 || currentAction == 15 || currentAction == 16 || currentAction == 37 || currentAction == 62 || currentAction == 60;
	}

	/**
	 * Actions 62 and 15 give 2; every other action gives 1.
	 */
	public static final byte getTargetKind(byte currentAction) {
	if (currentAction == 62 || currentAction == 15) return 2;
	return 1;
	}

	/**
	 * True when difficulty is 0, 3, 6 and so on.
	 */
	public static boolean isNightTurn()
	{
		return world.difficulty % 3 == 0;
	}

	/**
	 * Healing kinds; applyItemEffect heals by their stat ordinal 0, and getAttackValue weights
	 * them by 1.5.
	 */
	public static boolean isHealer(byte unitKind)
	{
		return unitKind == 9 || unitKind == 22 || unitKind == 30 || unitKind == 46;
	}

	/**
	 * True when an item kind is paired with the defender's category: healers against trainer
	 * categories, 11 or 20 against category 2, 24 or 28 against category 4 below tier 18, and 48
	 * against categories 1 or 3.
	 */
	private static boolean canEquip(byte unitKind, Unit unit)
	{
		if(unit == null)
			return false;
		byte category = unit.unitCategory;
		if(isHealer(unitKind) && isTrainer(category))
			return true;
		if((unitKind == 11 || unitKind == 20) && category == 2)
			return true;
		if((unitKind == 24 || unitKind == 28) && category == 4 && unit.tier < 18)
			return true;
		return unitKind == 48 && (category == 1 || category == 3);
	}

	/**
	 * Gives 87, 88 or 89 for tiers with tier % 4 of 0, 1 or 2, and -1 otherwise; e.g. tier 5 gives
	 * 88 and tier 3 gives 90, so -1.
	 */
	private static int getClassIndex(int rank)
	{
		rank = 87 + rank % 4;
		if(rank < 87 || rank > 89)
			rank = -1;
		return rank;
	}

	/**
	 * Decides whether an item kind may be used on the unit; the first test excludes 74 to 78
	 * before the 70 to 86 range is accepted.
	 */
	public static boolean isCompatible(byte unitKind, Unit unit)
	{
		// These kinds are refused even though they lie inside the 70 to 86 range checked below.
		if(unitKind == 74 || unitKind == 75 || unitKind == 76 || unitKind == 78 || unitKind == 77)
		return false;
		if(isHealer(unitKind))
			return true;
		if(unitKind >= 70 && unitKind <= 86)
			return true;
		// Class items need a matching tier and enough level; e.g. tier 5 needs kind 88 and level
		// at least levelThresholds[1] = 24.
		if(unitKind >= 87 && unitKind <= 89)
			return unitKind == getClassIndex(unit.tier) && unit.level >= levelThresholds[unit.tier % 4];
		else
			return unitKind == 90;
	}

	/**
	 * Applies item p1 to unit and consumes one count; returns false only for a heal on a unit
	 * already at full HP, and nothing is consumed then.
	 */
	public static boolean applyItemEffect(Unit unit, byte p1[])
	{
		byte unitKind = p1[0];
		// Kind 73 adds a random 1000..3000 gold directly to gold and shows the amount.
		if(unitKind == 73) {
			int incr = Platform.randomRange(1000, 3000);
			gold += incr;
			int color = 0xffff00;
			world.addMenuEntry(ScreenBase.getString(55), (new StringBuffer()).append(incr).append(ScreenBase.getString(56)).toString(), unit, null, color, -1);
		}
		else if (unitKind == 90) {
			unit.level -= 10;
			if (unit.level <= 0) unit.level = 0;
			unit.attackStat -= unit.attackStat * 30 / 100;
			unit.defenseStat -= unit.defenseStat * 30 / 100;
			unit.speedStat -= unit.speedStat * 30 / 100;
			unit.magicStat -= unit.magicStat * 30 / 100;
			unit.luckStat -= unit.luckStat * 30 / 100;
			unit.critStat -= unit.critStat * 30 / 100;
			unit.maxHp -= unit.maxHp * 20 / 100;
			unit.currentHp = unit.maxHp;
			world.addMenuEntry(null, (new StringBuffer()).append(ScreenBase.getString(308 + unitKind)).append(ScreenBase.getString(17)).toString(), unit, world.itemSprite.frames[12], 0xffff00, -1);

		}
		else if(isHealer(unitKind) || unitKind == 70 || unitKind == 71 || unitKind == 72)
		{
			// Full-HP units get message 53 and keep the item.
			if(unit.currentHp == unit.maxHp){

					world.addMenuEntry(null, ScreenBase.getString(53), unit, null, -1, -1);
					return false;
			}
			// The heal is not applied here: the target HP goes into world.healTarget and the unit
			// into world.healingUnit.
			int healAmount = 0;
			if(isHealer(unitKind))
				healAmount = getStatValue((byte)0, unitKind);
			if(unitKind == 70)
				healAmount = 10;
			else
			if(unitKind == 71)
				healAmount = 20;
			else
			if(unitKind == 72)
				healAmount = unit.maxHp - unit.currentHp;

			// E.g. 30/40 HP with kind 71 gives 50, capped at 40 by the next check.
			world.healTarget = (byte) (unit.currentHp + healAmount);
			if(world.healTarget > unit.maxHp)
				world.healTarget = unit.maxHp;
			world.healingUnit = unit;
		} else
		if(unitKind >= 79 && unitKind <= 86)
		{
			switch(unitKind)
			{
			case 79: // 'O'
				unit.attackStat += 2;
				// +2 then clamp, so 59 becomes 60 rather than 61.
				unit.attackStat = unit.attackStat >= 60 ? 60 : unit.attackStat;
				break;

			case 80: // 'P'
				unit.defenseStat += 2;
				unit.defenseStat = unit.defenseStat >= 60 ? 60 : unit.defenseStat;
				break;

			case 81: // 'Q'
				unit.speedStat += 2;
				unit.speedStat = unit.speedStat >= 60 ? 60 : unit.speedStat;
				break;

			case 82: // 'R'
				unit.critStat += 2;
				unit.critStat = unit.critStat >= 60 ? 60 : unit.critStat;
				break;

			case 83: // 'S'
				unit.magicStat += 2;
				unit.magicStat = unit.magicStat >= 60 ? 60 : unit.magicStat;
				break;

			case 84: // 'T'
				unit.luckStat += 2;
				unit.luckStat = unit.luckStat >= 60 ? 60 : unit.luckStat;
				break;

			case 85: // 'U'
				unit.maxHp += 3;
				unit.maxHp = unit.maxHp >= 80 ? 80 : unit.maxHp;
				break;

			case 86: // 'V'
				unit.shieldStat++;
				unit.shieldStat = unit.shieldStat >= 10 ? 10 : unit.shieldStat;
				break;
			}
			world.addMenuEntry(null, (new StringBuffer()).append(ScreenBase.getString(308 + unitKind)).append(ScreenBase.getString(17)).toString(), unit, world.itemSprite.frames[10], 0xffff00, -1);
		} else
		if(unitKind >= 87 && unitKind <= 89)
		{
			Unit target = unit;
			int ppreRank = unit.classRank;
			// Tier feeds getSpriteIndex, getCategory, the labels and the tile image, so it has to
			// change before any of them are recomputed.
			target.tier++;
			target.classRank = getSpriteIndex(target.tier);
			target.unitCategory = getCategory(target.tier);
			target.updateName();
			target.updateTitle();
			target.frames = world.getTileImage(target.faction, target.unitCategory, target.tier).frames;
			// An action the new classRank rejects is dropped, leaving the unit unequipped.
			if(!target.canUseSkill(getTypeBit(target.currentAction)))
				target.currentAction = 0;
			world.addUnitEntry(target, true);
			Sprite flameSprite = null;
			// The icon shows the newly gained rank bits, tested in the order 1, 2, 4, 8, 32, 16;
			// e.g. tier 16 to 17 goes from rank 3 to 7, a difference of 4, which picks sprites[3].
			if(target.classRank - ppreRank >= 0){
				if ( (target.classRank - ppreRank & 1) != 0)	 {
					flameSprite = world.itemSprite.frames[0];
				} else if ((target.classRank - ppreRank & 2) != 0) {
					flameSprite = world.itemSprite.frames[1];
				} else if ((target.classRank - ppreRank & 0x04) != 0) {
					flameSprite = world.itemSprite.frames[3];
				} else if ((target.classRank - ppreRank & 0x08) != 0) {
					flameSprite = world.itemSprite.frames[4];
				} else if ((target.classRank - ppreRank & 0x20) != 0) {
					flameSprite = world.itemSprite.frames[2];
				} else if ((target.classRank - ppreRank & 0x10) != 0) {
					flameSprite = world.itemSprite.frames[5];
				}
				if (flameSprite != null) {
					Widget la = world.createWidget(null, ScreenBase.getString(96), world.areaHeight, 1200);
					la.logo = flameSprite;
					la.owner = target;
					la.color = 0xffff00;
					world.effects.addElement(la);
				}
			}

		}
		// Items whose default stack is more than 1 show the removal message when used up; kind 74
		// never does.
		boolean no_message = getStatValue(((byte)6), unitKind) > 1;
		if (unitKind == 74)
			no_message = false;
		// Consumption happens for every kind that reaches this point, including kinds with no
		// effect branch above.
		p1[1]--;
		if(p1[1] <= 0)
			unit.removeItem(p1, false, no_message);
		return true;
	}

	/**
	 * Applies the first kind-74 item, which only spends one count because applyItemEffect has no
	 * effect branch for 74; returns whether one was found.
	 */
	public static boolean useStatusItem(Unit unit)
	{
		for(int i = 0; i < unit.items.size(); i++)
		{
			byte item[] = (byte[])unit.items.elementAt(i);
			if(item[0] == 74)
			{
				applyItemEffect(unit, item);
				return true;
			}
		}

		return false;
	}

	/**
	 * True only when the unit holds its class item and its level exactly equals the tier's
	 * threshold; temp is not read.
	 */
	public static boolean isFullyEquipped(Unit unit, boolean temp)
	{
		if(findItemSlot(unit) == -1)
			return false;
		if(unit.level == levelThresholds[unit.tier % 4])
			return true;
		else
			return false;
	}

	/**
	 * Returns the inventory index of the class item for the unit's tier, or -1.
	 */
	public static int findItemSlot(Unit unit)
	{
		for(int i = 0; i < unit.items.size(); i++)
		{
			byte item[] = (byte[])unit.items.elementAt(i);
			byte kind = item[0];
			// For tiers with tier % 4 of 3 the class index is -1, a kind addItem never stores, so
			// the result is -1.
			if(kind == getClassIndex(unit.tier))
				return i;
		}

		return -1;
	}

	/**
	 * Picks the row for a tier from three rows per category, for tier % 4 of 1 to 3; e.g. tier 6
	 * gives 1 * 3 + 1 = 4.
	 */
	public static byte[] getLevelMap(int tier)
	{
		int location = tier / 4 * 3 + (tier % 4 - 1);
		return frameRows[location];
	}

	/**
	 * Factions below 10 use their own colorRows row, others use row tier + 10; player units then
	 * get +10 on entries per item 96 or 97 held.
	 */
	public static byte[] getSpriteFrames(Unit unit, int faction, int tier)
	{
		byte frames[];
		if(faction < 10)
			frames = colorRows[faction];
		else
			frames = colorRows[tier + 10];
		// The bonuses go into a copy, so the shared row stays as it is.
		byte row[] = frames;
		frames = new byte[row.length];
		System.arraycopy(row, 0, frames, 0, row.length);
		// Each held copy adds another 10, so two copies of item 96 add 20 to entries 0 to 3.
		if (unit.faction == 0) {
			for (int i = 0; i < unit.items.size(); i++) {
				byte item[] = (byte[])unit.items.elementAt(i);
				byte unitKind = item[0];
				if (unitKind == 96) {
					frames[0] += 10;
					frames[1] += 10;
					frames[2] += 10;
					frames[3] += 10;
				}
				if (unitKind == 97) {
					frames[4] += 10;
					frames[5] += 10;
					frames[6] += 10;
				}
			}
		}
		return frames;
	}

	/**
	 * Builds a 0/1 array as long as flags; entry i is 1 when a percentage roll falls below
	 * flags[i] or when World.rollChance(3) succeeds, and entry 7 stays 0.
	 */
	public static byte[] randomizeFlags(byte flags[])
	{
		byte traits[] = new byte[flags.length];
		for(int i = 0; i < flags.length; i++)
		{
			// Index 7 is skipped entirely, so neither roll can set it.
			if(i == 7)
				continue;
			int roll = Platform.nextInt(100);
			if(roll < flags[i])
				traits[i] = 1;
			if(World.rollChance(3) && i != 7)
				traits[i] = 1;
		}

		return traits;
	}

	/**
	 * Classifies an item for the damage formulas: 0 for type bits 1, 2 and 4, 1 for type bit 8, 2
	 * for type bit 32, a specific value for most type-16 kinds, and fixed values for 5, 14, 16 and
	 * 37.
	 */
	public static byte getIconIndex(byte unitKind)
	{
		if(unitKind == 5)
			return 7;
		if(unitKind == 14)
			return 14;
		if(unitKind == 16)
			return 13;
		if(unitKind == 37)
			return 15;
		// The explicit kinds above are checked first, so they override their type bit.
		byte typeBit = getTypeBit(unitKind);
		if(typeBit == 8)
			return 1;
		if(typeBit == 32)
			return 2;
		if(typeBit == 16)
			switch(unitKind)
			{
			default:
				break;

			case 49: // '1'
				return 3;

			case 50: // '2'
				return 4;

			case 51: // '3'
				return 5;

			case 52: // '4'
				return 6;

			case 53: // '5'
				return 7;

			case 54: // '6'
				return 8;

			case 55: // '7'
				return 9;

			case 56: // '8'
				return 11;

			case 57: // '9'
				return 12;

			case 58: // ':'
				return 13;

			case 59: // ';'
				return 14;

			case 60: // '<'
				return 15;

			case 61: // '='
				return 10;

			case 62: // '>'
				return 16;
			}
		return 0;
	}

	/**
	 * Returns the first slot in start..end with no unit, or whose unit is a dead flag-1 unit,
	 * which is removed to free the slot; -1 when none qualifies.
	 */
	private static final int findFreeSlot(byte start, byte end)
	{
	for(int i = start; i <= end; i++)
		{
			Unit unit = world.getUnitBySlot((byte)i);
			if(unit == null)
				return i;
			// Flag-1 units at 0 HP are treated as free; remove takes them off the world list.
			if (unit.hasFlag((byte)1) && unit.currentHp <= 0) {
				unit.remove();
				return i;
			}
		}

		return -1;
	}

	/**
	 * Creates a frozen faction-2 copy of origin in a slot from 105 to 127; returns null when
	 * origin is null or no slot is free.
	 */
	public static Unit cloneUnit(Unit origin)
	{
		if(origin == null)
			return null;
		int index;
		// The loop variable is an int, so an end of 127 cannot wrap the byte counter.
		if((index = findFreeSlot((byte)105, (byte)(127))) == -1) return null;
		// Registered, but faction 2 gets no unitGrid slot, so slot stays 0 and refreshUnit applies
		// the aura bonus.
		Unit copy = spawn(origin.tier, ((byte)2), origin.tileX, origin.tileY, true);
		copy.unitKind = (byte)index;
		// Flag 1 stops update for the copy and lets findFreeSlot reclaim its slot once HP reaches
		// 0.
		copy.setFlag((byte)1);
		copy.level = origin.level;
			copy.attackStat = origin.attackStat;
			copy.speedStat = origin.speedStat;
			copy.magicStat = origin.magicStat;
			copy.luckStat = origin.luckStat;
			copy.maxHp = origin.maxHp;
			copy.critStat = origin.critStat;
			copy.shieldStat = origin.shieldStat;

		// Items are re-added with default counts, and the special ability is skipped here because
		// refreshUnit adds it.
		for(int i = 0; i < origin.items.size(); i++)
		{
			byte item[] = (byte[])origin.items.elementAt(i);
			if(item[0] != origin.specialAbility)
				copy.addItem(item[0], (byte) -1);
		}

		// currentAction is not copied and stays 0, so refreshUnit's addItem for it is rejected and
		// selectNextItem chooses the equipped item.
		copy.specialAbility = origin.specialAbility;
		copy.defenseStat = origin.defenseStat;

		// Refresh fills HP from maxHp, so the stat copies have to come first.
		refreshUnit(copy);
		return copy;
	}

	/**
	 * Clears the pair set by spawnRandomUnit and sets world.paused to false.
	 */
	public static void clearPending() {
		Unit.pendingTarget = null;
		Unit.pendingSource = null;
		world.paused =false;
	}

	/**
	 * Spawns a unit next to unit and returns null when no slot is free; with play false it only
	 * probes for a free neighbouring tile using an unregistered unit.
	 */
	public static Unit spawnEnemy(Unit unit, boolean play)
	{
		int type_start = ((byte)20);
		int type_end = ((byte)29);
		// Faction-2 sources use slots 70 to 79, every other source uses 20 to 29.
		if (unit.faction == 2) {
			type_start = ((byte)70);
			type_end = ((byte)79);
		}
		int slot = findFreeSlot((byte)type_start, (byte)type_end);
		if (slot  == -1) return null;


		// The probe unit is not registered and gets no slot; moveToWithPath with doNotClip moves
		// its target to a free neighbour when the source tile is occupied.
		if (!play){
			Unit ally = spawn(((byte)28), ((byte)2), unit.tileX, unit.tileY, play);
			ally.moveToWithPath(ally.tileX, ally.tileY, false, true);
			// Target still equal to the start means no neighbour was chosen.
			if(ally.targetX == ally.tileX && ally.targetY == ally.tileY)
				return null;
			return ally;
		}

		// Level within two of the source level, floored at 0; e.g. level 1 gives -1..3, and
		// negatives become 0.
		byte lvl = randomClamped(unit.level - 2, unit.level + 2);
		byte instance = spawnTypes[Platform.nextInt(spawnTypes.length)];
		// From level 9 up the tier is re-ranked within its category by pickSpawnType.
		if(lvl >= levelThresholds[0])
			instance = pickSpawnType(lvl, instance);
		// Player-side sources spawn faction 1, and other factions spawn their own faction.
		Unit ally = spawn(instance, unit.faction == 0 ? ((byte)1) : unit.faction, unit.tileX, unit.tileY, play);

		ally.moveToWithPath(ally.tileX, ally.tileY, false, true);
		ally.unitCategory = getCategory(ally.tier);
		ally.level = lvl;
		ally.unitKind = (byte)slot;
		// The action has to be set before applyBaseStats, because the attack stat's random spread
		// depends on its type bit.
		if (ally.unitCategory == 7) {
			int roll2 = Platform.randomRange(1, 3);
			switch (roll2) {
				case 1:
					ally.currentAction = 2;
					break;
				case 2:
					ally.currentAction = 21;
					break;
				case 3:
					ally.currentAction = 26;
					break;
			}
		}
		else if (ally.unitCategory == 8)
			ally.currentAction = 41;
		else {
			ally.currentAction = ((byte)Platform.randomRange(49, 54));
		}

		// Stats come from offsetRows[10 + tier] and colorRows[10 + category].
		applyBaseStats(ally, 10 + ally.tier, 10 + ally.unitCategory);

		refreshUnit(ally);
		return ally;
	}

	/**
	 * Builds an unregistered faction-2 unit near origin's level, scaled toward origin's stats, and
	 * records it with origin as the pending pair.
	 */
	public static Unit spawnRandomUnit(Unit origin) {
		int maxTries = 2;
		byte lvl = randomClamped(origin.level - 1, origin.level + 2);

		// pick indexes levelBaseTypes, so it must stay within 0..3.
		int pick = Platform.randomRange(0, 3);
		byte unitKind = (byte)(pick + 101);
		byte tier = pickSpawnType(lvl, levelBaseTypes[pick]);
		// The re-ranked tier is kept only from level 26 up; below that the base tier is used.
		if (lvl < 26) tier = levelBaseTypes[pick];

		// register false keeps it out of world.units and unitGrid.
		Unit copy = spawn(tier, (byte)2, origin.tileX, origin.tileY, false);

		copy.level = lvl;
		copy.unitKind = unitKind;
		copy.unitCategory = getCategory(copy.tier);

		// classRank is needed before getRandomWorkingAction, which filters actions through
		// canUseSkill.
		copy.classRank = getSpriteIndex(copy.tier);

		byte action = getRandomWorkingAction(copy, maxTries);
		copy.currentAction = action;

		// At most one bonus per bonusSpawned cycle, with a chance of 8 - rareDropCount percent;
		// e.g. 3 drops leave 5%.
		if (!(bonusSpawned || world.rareDropCount >= 8)) {
			// The excluded item ids still use up the chance, because bonusSpawned is set either
			// way.
			int chance = 8 - world.rareDropCount;
			int roll = Platform.nextInt(100);
			if(roll < chance){
				int itemId = Platform.randomRange(01, 87);
				if(itemId != 29 && itemId != 30 && itemId != 52 && itemId != 77 && itemId != 78)
					copy.specialAbility = (byte)itemId;
				bonusSpawned = true;
			}
		}

		// The action chosen above affects the attack stat's spread, so base stats come after it.
		applyBaseStats(copy, 10 + copy.tier, 10 + copy.unitCategory);


		// The gap is measured against origin rather than team averages.
		applyAuraBonus(copy, 1, false, origin);

		refreshUnit(copy);
		// getPower reads the finished stats and equipped item, so it runs after refreshUnit.
		nextTurnDelay = 2350 + getPower(copy);
		pendingSource = origin;
		pendingTarget = copy;
		return copy;
	}

	/**
	 * Picks one action uniformly among kinds 1 to 54 that are not excluded and that the unit can
	 * use; 0 when none fit. maxTries is not read.
	 */
	private static byte getRandomWorkingAction(Unit unit, int maxTries) {
		int count = 0;

		for (int i = 1; i < 55; i++) {
			if (i == 8 || i == 9 || i == 13 ||
					i == 14 || i == 15 || i == 16 ||
					i == 22 || i == 30 || i == 33 ||
					i == 34 || i == 35 || i == 36 ||
					i == 37 || i == 39 || i == 46
					) continue;
			if (unit.canUseSkill(getTypeBit((byte) i))) {
				count++;
			}
		}
		// count usable kinds in the first pass, then walk to the chosen one in the second; both
		// exclusion lists must match or the second pass can miss the choice.
		if (count == 0) return 0;

		// Pick a random valid item
		int choice = Platform.nextInt(count);
		int index = 0;

		// Same filter as the first pass, in the same order, so index values line up with choice.
		for (int i = 1; i < 55; i++) {
			if (i == 8 || i == 9 || i == 13 ||
					i == 14 || i == 15 || i == 16 ||
					i == 22 || i == 30 || i == 33 ||
					i == 34 || i == 35 || i == 36 ||
					i == 37 || i == 39 ||i == 46
					) continue;
			if (unit.canUseSkill(getTypeBit((byte) i))) {
				if (index == choice) {
					return (byte) i;
				}
				index++;
			}
		}


		return 0;

	}


	/**
	 * Returns the tier in instance's category for the first threshold lvl is below; e.g. lvl 30
	 * with instance 29 (category 7) gives 28 + 2 = 30. Levels of 40 and above return instance
	 * unchanged.
	 */
	private static byte pickSpawnType(byte lvl, byte instance)
	{
		byte category = getCategory(instance);
		// Rank i is the first threshold above lvl, and category << 2 is the category's first tier.
		for(int i = 0; i < levelThresholds.length; i++)
			if(lvl < levelThresholds[i])
				return (byte)((category << 2) + i);

		return instance;
	}

	/**
	 * Rebuilds all eight stats from two table rows and the unit's level; the colorRows row goes in
	 * as computeStat's key argument and the offsetRows row as its frames argument.
	 */
	public static void applyBaseStats(Unit unit, int tier, int power_offset)
	{
		byte frames[] = colorRows[power_offset];
		byte key[] = offsetRows[tier];
			// Non-player spread is 0 for type-16 actions and up to 3 otherwise, so currentAction
			// must already be set.
			unit.attackStat = computeStat(unit, ((byte)0), key, frames, getTypeBit(unit.currentAction) == 16 ? 0 : 3);
			unit.defenseStat = computeStat(unit, ((byte)1), key, frames, 2);
			unit.speedStat = computeStat(unit, ((byte)2), key, frames, 2);
			unit.magicStat = computeStat(unit, ((byte)3), key, frames, 2);
			unit.luckStat = computeStat(unit, ((byte)4), key, frames, 2);
			unit.critStat = computeStat(unit, ((byte)5), key, frames, 5);
			unit.maxHp = computeStat(unit, ((byte)6), key, frames, 2);
			unit.shieldStat = computeStat(unit, ((byte)7), key, frames, 0);

	}

	/**
	 * Returns frames[ordinal] + key[ordinal] * (level + 1) / 100, plus random spread for
	 * non-player factions; e.g. 12 + 150 * 10 / 100 = 27 at level 9.
	 */
	private static final byte computeStat(Unit t, byte ordinal, byte frames[], byte key[], int maxIncrement)
	{
		if(t == null || frames == null || key == null)
			return 0;
		// Integer division truncates, so growth below 100 per level only shows after several
		// levels.
		int multiplier = frames[ordinal] + (key[ordinal] * (t.level + 1)) / 100;
		// Only non-player factions get the random spread.
		if(t.faction != 0)
			multiplier += Platform.randomRange(0, maxIncrement);
		// Boss units get +20 on ordinal 6 (max HP) before the cap.
		if(t.isBossUnit() && ordinal == 6)
			multiplier += 20;
		// Values over the cap and negative values both become the cap, e.g. 65 for ordinal 0
		// becomes 60.
		if(multiplier > maxStats[ordinal] || multiplier < 0)
			multiplier = maxStats[ordinal];
		return (byte)multiplier;
	}

	/**
	 * Stat array layout shared with teamAverages: ordinals 0 to 7 as stats, level in 8 and 9, exp
	 * bonus in 10.
	 */
	private static final byte[] buildStatArray(Unit unit2)
	{
		byte info[] = new byte[11];
		info[0] = unit2.attackStat;
		info[1] = unit2.defenseStat;
		info[2] = unit2.speedStat;
		info[3] = unit2.magicStat;
		info[4] = unit2.luckStat;
		info[5] = unit2.critStat;
		info[6] = unit2.maxHp;
		info[7] = unit2.shieldStat;
		info[8] = unit2.level;
		info[9] = unit2.level;
		info[10] = (byte)getExpBonus(unit2);
		return info;
	}

	/**
	 * Raises entries 0 to 6, 8 and 10 to the highest value among player units and stores the mean
	 * level in entry 9.
	 */
	public static void computeTeamAverages()
	{
		// Entries are only raised and never cleared, so maxima from earlier calls remain.
		if(teamAverages == null)
			teamAverages = new byte[11];
		int avgLev = 0;
		int numPlayers = 0;
		int count = world.units.size();
		// Player faction only; other units are ignored.
		for(int i = 0; i < count; i++)
		{
			Unit unit = (Unit)world.units.elementAt(i);
			if(unit.faction != 0)
				continue;
			avgLev += unit.level;
			numPlayers++;
			if(unit.attackStat > teamAverages[0])
				teamAverages[0] = unit.attackStat;
			if(unit.defenseStat > teamAverages[1])
				teamAverages[1] = unit.defenseStat;
			if(unit.speedStat > teamAverages[2])
				teamAverages[2] = unit.speedStat;
			if(unit.magicStat > teamAverages[3])
				teamAverages[3] = unit.magicStat;
			if(unit.luckStat > teamAverages[4])
				teamAverages[4] = unit.luckStat;
			if(unit.critStat > teamAverages[5])
				teamAverages[5] = unit.critStat;
			if(unit.maxHp > teamAverages[6])
				teamAverages[6] = unit.maxHp;
			if(unit.level > teamAverages[8])
				teamAverages[8] = unit.level;
			int expBonus = getExpBonus(unit);
			if(expBonus > teamAverages[10])
				teamAverages[10] = (byte)expBonus;
		}

		// With no player units, entry 9 keeps its previous value.
		if(numPlayers != 0)
			teamAverages[9] = (byte)(avgLev / numPlayers);
	}

	/**
	 * Raises non-player stats by a third of their gap to a reference, capped at 99; encounters is
	 * not read and the result is always 0.
	 */
	private static int applyAuraBonus(Unit unit, int encounters, boolean forUnit, Unit aggressor)
	{
		// Player-faction units are never boosted.
		if(unit.faction == 0)
			return 0;
		unit.attackStat += getBonusFor(unit, (byte)0, forUnit, aggressor);
		if(unit.attackStat > 99)
			unit.attackStat = 99;
		unit.defenseStat += getBonusFor(unit, (byte)1, forUnit, aggressor);
		if(unit.defenseStat > 99)
			unit.defenseStat = 99;
		unit.speedStat += getBonusFor(unit, (byte)2, forUnit, aggressor);
		if(unit.speedStat > 99)
			unit.speedStat = 99;
		unit.magicStat += getBonusFor(unit, (byte)3, forUnit, aggressor);
		if(unit.magicStat > 99)
			unit.magicStat = 99;
		unit.luckStat += getBonusFor(unit, (byte)4, forUnit, aggressor);
		if(unit.luckStat > 99)
			unit.luckStat = 99;
		unit.critStat += getBonusFor(unit, (byte)5, forUnit, aggressor);
		if(unit.critStat > 99)
			unit.critStat = 99;
		unit.maxHp += getBonusFor(unit, (byte)6, forUnit, aggressor);
		if(unit.maxHp > 99)
			unit.maxHp = 99;
		// Experience rises by ten times the exp-bonus gap, up to 800.
		unit.experience += getBonusFor(unit, (byte)10, forUnit, aggressor) * 10;
		if(unit.experience > 800)
			unit.experience = 800;
		return 0;
	}

	/**
	 * Returns the flag or action bonus for stat plus a third of the gap to the reference value
	 * when the reference is higher; e.g. attack 30 against a reference of 45 adds 5.
	 */
	private static int getBonusFor(Unit ref, byte stat, boolean useAverage, Unit absoluteUnit)
	{
		if(ref == null)
			return 0;
		int bonus = 0;
		byte myStat[] = buildStatArray(ref);
		byte teamStat[] = null;
		// Stat 0 takes shieldBonus (flag 4), stat 3 takes 5 when action 101 is equipped, and stat
		// 4 takes evasionBonus (flag 6).
		if(stat == 0)
			bonus = ref.shieldBonus;
		if(stat == 3)
			bonus = ref.currentAction != 101 ? 0 : 5;
		if(stat == 4)
			bonus = ref.evasionBonus;
		// Reference order: team averages when useAverage is set, then absoluteUnit, then
		// playerUnit for faction-1 non-trainers; with none of them only the base bonus is
		// returned.
		if(useAverage)
			teamStat = teamAverages;
		else
		if (absoluteUnit != null)
			teamStat = buildStatArray(absoluteUnit);
		else
		if(playerUnit != null && ref.faction == 1 && !isTrainer(ref.unitCategory))
			teamStat = buildStatArray(playerUnit);
		if(teamStat == null)
			return bonus;
		// Integer division, so gaps below 3 add nothing.
		if(teamStat[stat] > myStat[stat])
			bonus += (teamStat[stat] - myStat[stat]) / 3;
		return bonus;
	}

	/**
	 * side is used as the stat ordinal; kind and force are not read.
	 */
	public static int getStatBonus(Unit ref, byte side, int kind, boolean force)
	{
		return getBonusFor(ref, side, false, null);
	}

	/**
	 * Random level between lo and hi, floored at 0.
	 */
	private static byte randomClamped(int lo, int hi)
	{
		byte val;
		if((val = (byte)Platform.randomRange(lo, hi)) <= 0)
			val = 0;
		return val;
	}

	/**
	 * Recomputes derived fields in dependency order, refills HP, and equips the first usable item.
	 */
	public static void refreshUnit(Unit unit)
	{
		// Non-player units outside unitGrid keep slot 0, so every faction-2 unit here also gets
		// the aura bonus against team averages.
		if((unit.isBossUnit()) || (unit.slot < 10 && unit.faction == 2)) {
			applyAuraBonus(unit, 1, true, null);
		}
		// HP refills after the aura, so a max-HP bonus is included.
		unit.currentHp = unit.maxHp;
		unit.unitCategory = getCategory(unit.tier);
		unit.updateName();
		unit.updateTitle();
		unit.updateRank();
		// classRank must be current before selectNextItem calls canUseSkill.
		unit.classRank = getSpriteIndex(unit.tier);
		// Both additions use default counts, and addItem rejects kind 0.
		unit.addItem(unit.currentAction, (byte) -1);
		unit.addItem(unit.specialAbility, (byte) -1);
		// selectNextItem clears currentAction and then picks the first usable entry, which may
		// differ from the one just added.
		unit.selectNextItem();
	}

	/**
	 * -1 passes through for the placeholders from collectTargets; otherwise four tiers share a
	 * category.
	 */
	public static byte getCategory(byte tier)
	{
		if(tier == -1) return -1;
		return (byte)(tier / 4);
	}

	/**
	 * Faction 2 with unitKind in 80..94.
	 */
	public final boolean isBossUnit()
	{
		return faction == 2 && unitKind >= 80 && unitKind <= 94;
	}

	/**
	 * Categories 7 to 10; these units are skipped by the playerUnit comparisons in getBonusFor and
	 * getExpBonus.
	 */
	public static boolean isTrainer(byte category)
	{
		return category == 7 || category == 8 || category == 10 || category == 9;
	}

	/**
	 * Sets classLabel from the first matching rule, so the order of the tests decides the result.
	 */
	public final void updateName()
	{
		if(unitKind == 90 || unitKind == 91)
			classLabel = ScreenBase.getString(227);
		else
		if(unitKind == 92)
			classLabel = ScreenBase.getString(228);
		else
		if(isTrainer(unitCategory) && !isBossUnit())
			classLabel = ScreenBase.getString(237);
		else
		if(unitKind < 10)
			classLabel = ScreenBase.getString(unitKind + 206);
		else
		if(unitKind == 83)
			classLabel = ScreenBase.getString(221);
		else
		if(unitKind == 89)
			classLabel = ScreenBase.getString(222);
		else
		if(unitCategory == 6)
			classLabel = ScreenBase.getString(205);
		else if (unitKind >= 105 && unitKind <= 127 && world.round == 5)
			classLabel = ScreenBase.getString(205);
		else if (faction != 2)
			classLabel = ScreenBase.getString(216);
		else if (((faction == 2) && (world.mode == 1) &&
				world.round != 8 && world.round != 9 && world.round != 17 && world.round != 18 && (world.round > 2))) {
			classLabel = ScreenBase.getString(216);
		}
		else if(unitKind >= 80)
		{
			if(unitKind <= 100)
				classLabel = ScreenBase.getString(unitKind + 218 - 80);
			else
			if(unitKind <= 104)
				classLabel = ScreenBase.getString(233 + (unitKind - 101));
			else
				classLabel = ScreenBase.getString(217);
		} else
		{
			classLabel = ScreenBase.getString(217);
		}
	}

	/**
	 * Sets titleLabel from faction, category, mode and round, with the final test for unitKind 82
	 * overriding all of them.
	 */
	public final void updateTitle() {
		if(unitKind == 90 || unitKind == 91)
			titleLabel = ScreenBase.getString(227);
		else
		if(unitKind == 92)
			titleLabel = ScreenBase.getString(228);
		else
		if(unitCategory == 6)
			titleLabel = ScreenBase.getString(tier + 238);
		else
		if((faction == 2) && (unitCategory >= 1) && unitCategory <= 6)
		{
			titleLabel = ScreenBase.getString((tier + 285) - 4);
			if((unitKind < 10) && (world.mode == 0))
				titleLabel = ScreenBase.getString((tier + 285) - 4);
			else
				if((world.mode == 1) && (world.round == 3 || world.round == 5
						|| world.round == 4 || world.round == 6
						|| world.round == 7))
				titleLabel = ScreenBase.getString(tier + 238);
		}
		else
		{
			titleLabel = ScreenBase.getString(tier + 238);
			if(isTrainer(unitCategory))
				titleLabel = ScreenBase.getString(tier + 238);
			else
			if((unitKind < 10) && (world.mode == 0))
				titleLabel = ScreenBase.getString(tier + 238);
			else
			if(world.mode == 1)
			{
				titleLabel = ScreenBase.getString((tier + 285) - 4);
				if (unitKind == 0) {
					if (tier == 3) {
						titleLabel = ScreenBase.getString(283);
					}
					if (tier == 2) {
						titleLabel = ScreenBase.getString(240);
					}
				}
			}
		}
		if (unitKind == 82)
			titleLabel = ScreenBase.getString(283);

	}

	/**
	 * Sets menuIcon from unitKind or tier and leaves it unchanged when nothing matches.
	 */
	public final void updateRank()
	{
		if(unitKind < 10)
			menuIcon = unitKind;
		else
		if(tier == 44)
			menuIcon = 21;
		else
		if(unitKind >= 80 && unitKind <= 92)
			menuIcon = (byte)(11 + (unitKind - 80));
	}

	/**
	 * Groups item kinds by range into bits: 1..14 gives 1, 15..24 gives 2, 25..37 gives 4, 38..48
	 * gives 8, 49..62 gives 16, 63..69 gives 32, 70..100 gives 64, 101 and 102 give 1, and
	 * anything else gives -1.
	 */
	public static byte getTypeBit(byte type)
	{
		if(type <= 0)
			return -1;
		if(type == 101 || type == 102)
			return 1;
		if(type < 15)
			return 1;
		if(type < 25)
			return 2;
		if(type < 38)
			return 4;
		if(type < 49)
			return 8;
		if(type < 63)
			return 16;
		if(type < 70)
			return 32;
		return (byte)(type >= 101 ? -1 : 64);
	}

	/**
	 * Whether BattleUnit draws a weapon with its alternate images (1, 4 and 7 become 2, 5 and 8):
	 * the heavier weapons, with a might (stat ordinal 0) of 10 or more, swap.
	 */
	public static boolean hasPoseSwap(byte item)
	{
		return getStatValue((byte)0, item) >= 10;
	}

	/**
	 * Index into world.itemSprite.sprites for an item kind, by the same ranges as getTypeBit with
	 * finer splits from 70 to 100; -1 when nothing matches.
	 */
	public static byte getTypeIndex(byte unitKind)
	{
		if(unitKind <= 0)
			return -1;
		if(unitKind == 101 || unitKind == 102)
			return 0;
		if(unitKind < 15)
			return 0;
		if(unitKind < 25)
			return 1;
		if(unitKind < 38)
			return 3;
		if(unitKind < 49)
			return 4;
		if(unitKind < 63)
			return 5;
		if(unitKind < 70)
			return 2;
		if(unitKind < 101)
		{
			if(unitKind <= 72)
				return 6;
			if(unitKind <= 73)
				return 7;
			if(unitKind <= 74)
				return 8;
			if(unitKind <= 78)
				return 9;
			if(unitKind <= 86)
				return 10;
			if(unitKind <= 89)
				return 11;
			if(unitKind <= 100)
				return 12;
		}
		return -1;
	}

	/**
	 * Moves without the neighbour substitution.
	 */
	public final void moveTo(int gx, int gy, boolean noClip)
	{
		moveToWithPath(gx, gy, noClip, false);
	}

	/**
	 * noClip follows world.mapData back from the goal through findPath; otherwise it builds an
	 * L-shaped path, horizontal first, without checking anything along the way.
	 */
	public final void moveToWithPath(int gx, int gy, boolean noClip, boolean doNotClip)
	{
		 // findPath returns a list that starts at the current tile, like the L-shaped path below.
		 if(noClip)
			path = findPath(tileX, tileY, gx, gy);
		else
		{
			// Occupied goal: step to a free neighbour first
			if(doNotClip && world.tileAt(gx, gy) != null)
			{
				// Takes the first empty orthogonal neighbour inside the map, scanning columns left
				// to right and rows top to bottom; if none is found the occupied goal is kept.
				boolean done = false;
				for(int ax = gx - 1; ax <= gx + 1; ax++)
				{
					for(int ay = gy - 1; ay <= gy + 1; ay++)
					{
						if(((ax != gx || ay != gy) && ax == gx || ay == gy) && world.tileAt(ax, ay) == null
								&& ax >= 0 && ax < world.mapCols && ay >= 0 && ay < world.mapRows)
						{
							gx = ax;
							gy = ay;
							done = true;
							break;
						}
					}

					if(done)
						break;
				}

			}
			// Entry 0 is the current tile, which is why pathIndex starts at 1.
			path = new Vector();
			short start[] = new short[2];
			start[0] = tileX;
			start[1] = tileY;
			path.addElement(start);
			short nx = tileX;
			// E.g. from (2,3) to (4,1) the path is (2,3), (3,3), (4,3), (4,2), (4,1).
			int dx = Math.abs(gx - tileX);
			if(dx > 0)
			{
				int dir = (gx - tileX) / dx;
				for(int i = 0; i < dx; i++)
				{
					nx = (short)(nx + dir);
					short step[] = new short[2];
					step[0] = nx;
					step[1] = tileY;
					path.addElement(step);
				}

			}
			short ny = tileY;
			int dy = Math.abs(gy - tileY);
			if(dy > 0)
			{
				int dir = (gy - tileY) / dy;
				for(int i = 0; i < dy; i++)
				{
					ny = (short)(ny + dir);
					short step[] = new short[2];
					step[0] = nx;
					step[1] = ny;
					path.addElement(step);
				}

			}
		}
		// The target is the goal after any neighbour substitution, which spawnEnemy compares with
		// the start tile.
		targetX = (byte)gx;
		targetY = (byte)gy;
		// Setting moveState 1 hands the walk to update.
		pathIndex = 1;
		moveState = 1;
	}

	/**
	 * Recursively walks back from (tx, ty) to the neighbour with the highest world.mapData value
	 * until it reaches (sx, sy); the returned list runs from start to target.
	 */
	public final Vector findPath(int sx, int sy, int tx, int ty)
	{
		Vector path = null;
		short step[] = new short[2];
		step[0] = (short)tx;
		step[1] = (short)ty;

		// At the source the list holds just the source tile, and each level of recursion appends
		// its own tile after returning.
		if(sx == tx && sy == ty)
		{
			Vector vec = new Vector();
			vec.addElement(step);
			return vec;
		}

		byte up = 0;
		byte down = 0;
		byte left = 0;
		byte right = 0;

		if(ty > 0)
			up = world.mapData[ty - 1][tx];
		if(ty < world.mapRows - 1)
			down = world.mapData[ty + 1][tx];
		if(tx > 0)
			left = world.mapData[ty][tx - 1];
		if(tx < world.mapCols - 1)
			right = world.mapData[ty][tx + 1];

		// Walk back along the highest neighbouring value
		int max;
		// Ties favour up, then down, then left, then right; the values have to rise toward the
		// source for the recursion to end.
		if((max = Math.max(Math.max(up, down), Math.max(left, right))) == up)
			path = findPath(sx, sy, tx, ty - 1);
		else if(max == down)
			path = findPath(sx, sy, tx, ty + 1);
		else if(max == left)
			path = findPath(sx, sy, tx - 1, ty);
		else if(max == right)
			path = findPath(sx, sy, tx + 1, ty);

		// Appending after the recursive call keeps the list in forward order.
		path.addElement(step);

		return path;
	}

	/**
	 * Uses the equipped action's range ordinals 3 and 4.
	 */
	public final Unit[] findTargets(int sx, int sy, byte perpetrator)
	{
		return collectTargets(sx, sy, getStat((byte)3), getStat((byte)4), perpetrator);
	}

	/**
	 * Collects units within Manhattan distance minRange..maxRange of (sx, sy); perpetrator 0
	 * returns enemies plus placeholders, 2 returns allies, and any other value returns an empty
	 * array.
	 */
	public final Unit[] collectTargets(int sx, int sy, int minRange, int maxRange, byte perpetrator)
	{
		Vector targets = new Vector();

		int xmin = sx - maxRange;
		if(xmin < 0)
			xmin = 0;
		int ymin = sy - maxRange;
		if(ymin < 0)
			ymin = 0;
		int xmax = sx + maxRange;
		if(xmax >= world.mapCols)
			xmax = world.mapCols - 1;
		int ymax = sy + maxRange;
		if(ymax >= world.mapRows)
			ymax = world.mapRows - 1;

		for(int ax = xmin; ax <= xmax; ax++)
		{
			for(int ay = ymin; ay <= ymax; ay++)
			{
				int dist = Math.abs(ax - sx) + Math.abs(ay - sy);
				if(dist < minRange || dist > maxRange)
					continue;
				// Sides are compared through world.sides, as in canReach.
				if(perpetrator == 0)
				{
					Unit unit;
					if((unit = world.tileAt(ax, ay)) != null)
					{
						if(world.sides[unit.faction] != world.sides[faction])
							targets.addElement(unit);
					} else
					if(world.tileTypeAt(ax, ay) == 9)
					{
						// Empty tiles of terrain 9 yield an unregistered placeholder with tier and
						// faction -1; moveState 4 keeps it from being drawn.
						Unit crux = spawn((byte)-1, (byte)-1, ax, ay, false);
						crux.moveState = 4;
						targets.addElement(crux);
					}
					continue;
				}
				// Allies include this unit itself when minRange is 0.
				if(perpetrator == 2)
				{
					Unit unit;
					if((unit = world.tileAt(ax, ay)) != null && world.sides[unit.faction] == world.sides[faction])
						targets.addElement(unit);
				}
			}

		}

		// Copied into an array so callers get a fixed snapshot.
		Unit targetArray[] = new Unit[targets.size()];
		targets.copyInto(targetArray);
		return targetArray;
	}

	/**
	 * The movement budget is shieldStat + 1 and is written at the unit's own tile.
	 */
	public final void markMovement(byte matrix[][])
	{
		floodFill(matrix, tileX, tileY, shieldStat + 1, -1, unitCategory, faction, false, tier);
	}

	/**
	 * Marks each reachable cell with the best remaining budget and stops an expansion when the
	 * remaining budget is not above the cell's stored value; noClip turns it into a search that
	 * returns true at the first empty tile.
	 */
	public static boolean floodFill(byte matrix[][], int gx, int gy, int moveRange, int entrySide, byte category, byte faction, boolean noClip, byte tier)
	{
		// Only a strictly higher remaining budget passes, so revisits are pruned; with a zeroed
		// matrix a step that leaves exactly 0 is dropped. E.g. budget 3 over cost-1 tiles reaches
		// two tiles.
		if(moveRange <= matrix[gy][gx])
			return false;
		matrix[gy][gx] = (byte)moveRange;
		// The start tile counts as well, so an empty start returns true at once.
		if(noClip && world.tileAt(gx, gy) == null)
			return true;
		int remaining;
		// entrySide is the side just entered from (1 up, 2 down, 4 left, 8 right); going up passes
		// 2, which stops the next call from stepping straight back down.
		if(entrySide != 1 && (remaining = moveRange - getTileCost(gx, gy - 1, category, faction, tier)) >= 0)
			if(floodFill(matrix, gx, gy - 1, remaining, 2, category, faction, noClip, tier))
				if(noClip)
					return true;
		if(entrySide != 2 && (remaining = moveRange - getTileCost(gx, gy + 1, category, faction, tier)) >= 0)
			if(floodFill(matrix, gx, gy + 1, remaining, 1, category, faction, noClip, tier))
				if(noClip)
					return true;
		if(entrySide != 4 && (remaining = moveRange - getTileCost(gx - 1, gy, category, faction, tier)) >= 0)
			if(floodFill(matrix, gx - 1, gy, remaining, 8, category, faction, noClip, tier))
				if(noClip)
					return true;
		if(entrySide != 8 && (remaining = moveRange - getTileCost(gx + 1, gy, category, faction, tier)) >= 0)
			if(floodFill(matrix, gx + 1, gy, remaining, 4, category, faction, noClip, tier))
				if(noClip)
					return true;
		return false;
	}

	/**
	 * Cost of entering a tile: 10000 off the map and 1000 for an enemy-occupied tile, which blocks
	 * normal budgets; allies cost nothing extra.
	 */
	private static int getTileCost(int gx, int gy, byte category, byte faction, byte tier)
	{
		// Off-map coordinates return before any map array is indexed.
		if(gx < 0 || gy < 0 || gx >= world.mapCols || gy >= world.mapRows) {
			return 10000;
		}
		Unit unitAt;
		if((unitAt = world.tileAt(gx, gy)) != null && world.sides[unitAt.faction] != world.sides[faction])
			return 1000;
		byte terrain = world.tileTypeAt(gx, gy);
		boolean water = false;
		// Category 10, category 4 from tier 18, and category 0 from tier 3 use the flat water
		// costs.
		if(category == 10 || category == 4 && tier >= 18 || category == 0 && tier >= 3)
			water = true;
		if(water)
		{
			if(terrain == 6 || terrain == 5)
				return 2;
			return 1;
		} else
		{
			if(category == 2 && terrain == 0)
				return 2;
			if(category == 4 && terrain == 3)
				return 3;
			if(terrain == 4)
			{
				if(category == 4)
					return 3;
				if(category == 6 || category == 9)
					return 2;
			}
		}
		// All other cases use the shared cost table indexed by terrain type.
		return World.terrainMoveCost[terrain];
	}

	/**
	 * Computes damage for attacker using withItem against defender, or base damage when defender
	 * is null; the result is at least 1, except for withItem 0, which gives 0.
	 */
	public static int calcDamage(Unit attacker, byte withItem, Unit defender, boolean ignoreCounter)
	{
		// No item means no attack at all.
		if(withItem == 0)
			return 0;
		int damage;
		// Icons 0 and 1 use attack plus the item's power (doubled when canEquip pairs it with the
		// defender), icon 2 uses luck + 10, and the rest use luck plus the item's power.
		switch(getIconIndex(withItem))
		{
		case 0: // '\0'
		case 1: // '\001'
			int attackShare = getStatValue((byte)0, withItem);
			if(canEquip(withItem, defender))
				attackShare <<= 1;
			damage = attacker.attackStat + getBonusFor(attacker, (byte)0, false, null) + attackShare;
			break;

		case 2: // '\002'
			damage = attacker.luckStat + 10;
			break;

		default:
			damage = attacker.luckStat + getBonusFor(attacker, (byte)4, false, null) + getStatValue((byte)0, withItem);
			break;
		}
		// Item 99 adds the attacker's missing HP.
		if (hasItem(attacker, (byte) 99)) {
			damage += attacker.maxHp - attacker.currentHp;
		}
		// Advantage shifts damage by 1 either way.
		if (defender != null) {
			if (hasAdvantage(attacker, defender))
				damage += 1;
			else if (hasAdvantage(defender, attacker))
				damage -= 1;
		}
		if (defender != null) {
			// Items 32 and 102 add missing HP again, on top of item 99.
			if (withItem == 32 || withItem == 102)
				damage += attacker.maxHp - attacker.currentHp;
				// Runs for every defender, not only under the line above; items 62, 102 and 12
				// skip the defence reduction.
				if (withItem != 62 && withItem != 102 && withItem != 12) {
					int defense;
					// Defence type comes from the attacker's equipped action, not withItem.
					switch (getIconIndex(attacker.currentAction)) {
						case 0: // '\0'
						case 1: // '\001'
							defense = calcCounter(defender);
							break;
						case 2: // '\002'
							defense = 0;
							break;
						default:
							defense = calcRetaliation(defender);
							break;
					}
					if (defense < 0)
						defense = 0;
					damage -= defense;
				}
			// E.g. 25 base minus defence 10 gives 15, doubled to 30 by ignoreCounter, then halved
			// to 15 if the defender uses action 44 or holds item 94.
			if(ignoreCounter)
				damage <<= 1;
			// Halving is the last step before the minimum.
			if(defender.currentAction == 44 || hasItem(defender, (byte)94))
				damage >>= 1;
		}
		// Any non-positive result becomes 1.
		if(damage <= 0) {
			damage = 1;
		}
		return damage;
	}

	/**
	 * Returns whether source's action beats target's; actions 33, 34 and 35 on either side, or a
	 * canEquip pairing in either direction, cancel it.
	 */
	public static boolean hasAdvantage(Unit source, Unit target) {
		if(source.currentAction  == 33 || target.currentAction  == 33)
			return false;
		if(source.currentAction  == 34 || target.currentAction  == 34)
			return false;
		if(source.currentAction  == 35 || target.currentAction  == 35)
			return false;
		if(canEquip(source.currentAction, target))
			return false;
		if(canEquip(target.currentAction, source))
			return false;



		// Type triangle
		byte ele1 = getTypeBit(source.currentAction);
		byte ele2 = getTypeBit(target.currentAction);
		// 1 beats 4, 4 beats 2, and 2 beats 1.
		if(ele1 == 1 && ele2 == 4)
			return true;
		if(ele1 == 4 && ele2 == 2)
			return true;
		if(ele1 == 2 && ele2 == 1)
			return true;

		// Cycle among actions 49-54
		if(source.currentAction == 51 || source.currentAction == 52)
		{
			if(target.currentAction == 49 || target.currentAction == 50)
				return true;
		}
		if(source.currentAction == 53 || source.currentAction == 54)
		{
			if(target.currentAction == 51 || target.currentAction == 52)
				return true;
		}
		if(source.currentAction == 49 || source.currentAction == 50)
		{
			if(target.currentAction == 53 || target.currentAction == 54)
				return true;
		}

		return false;
	}

	/**
	 * Hit chance: three times defence plus bonus, plus the item's ordinal 1 and the exp bonus,
	 * adjusted by advantage and item 100; clamped to 0..200, then reduced by the target's crit
	 * rate and clamped to 0..100.
	 */
	public static int calcHitChance(Unit actor, byte item, Unit target)
	{
		// E.g. defence 10 gives 30; with item value 70 and exp bonus 5 the total is 105, and a
		// target crit rate of 30 leaves 75.
		int accuracy = (actor.defenseStat + getBonusFor(actor, (byte)1, false, null)) * 3;
		accuracy += getStatValue((byte)1, item);
		accuracy += getExpBonus(actor);
		if(target != null)
		{
			if(hasAdvantage(actor, target))
				accuracy += 15;
			else if(hasAdvantage(target, actor))
				accuracy -= 15;
		}

		if (hasItem(actor, (byte)100))
			accuracy += 20;

		if (accuracy < 0)
			accuracy = 0;
		// Without a target the value can stay up to 200.
		if (accuracy > 200)
			accuracy = 200;

		// Only with a target is the result brought into a 0..100 percentage.
		if(target != null)
		{
				accuracy -= calcCritRate(target, target.currentAction);
			if (accuracy < 0)
				accuracy = 0;
			if (accuracy > 100)
				accuracy = 100;
		}
		return accuracy;
	}
	/**
	 * Evade is defence plus its bonus plus the item's ordinal 2 plus the exp bonus, with missing
	 * HP added for item 93; capped at 99 with no lower bound.
	 */
	public static int calcEvade(Unit actor, byte item, Unit lc)
	{
		int evade = (actor.defenseStat + getBonusFor(actor, (byte)1, false, null)) + getStatValue((byte)2, item) + getExpBonus(actor);
		if(hasItem(actor, (byte)93))
			evade += (actor.maxHp - actor.currentHp);
		// Item 95 on either unit sets evade to 0.
		if(lc != null && (hasItem(lc, (byte)95) || hasItem(actor, (byte)95)))
			evade = 0;
		if(evade > 99)
			evade = 99;
		return evade;
	}

	/**
	 * Magic-based defence: magic plus bonus plus the terrain defence at the unit's tile, plus at
	 * most one armour item.
	 */
	private static final int calcCounter(Unit unit)
	{
		int counter = unit.magicStat;
			counter += getBonusFor(unit, ((byte)3), false, null);
			counter += (World.terrainDefense[world.tileTypeAt(unit.tileX, unit.tileY)]);

		// Only the first held item in the order 75, 76, 101 counts.
		if (hasItem(unit, (byte)75))
			counter += 4;
		else if (hasItem(unit, (byte)76))
			counter += 8;
		else if(hasItem (unit, (byte)101) )
			counter += 5;

		return counter;
	}

	/**
	 * Half of luck plus bonus, plus 4 for item 77; e.g. luck 15 gives 7, or 11 with the item.
	 */
	private static final int calcRetaliation(Unit unit)
	{
		int retaliation = unit.luckStat + getBonusFor(unit, ((byte)4), false, null);
		retaliation >>= 1;
		if(hasItem(unit, (byte)77))
			retaliation += 4;
		return retaliation;
	}

	/**
	 * Twice the speed score plus crit, its bonus and the terrain avoid at the unit's tile, clamped
	 * to 0..200.
	 */
	public static int calcCritRate(Unit actor, byte item)
	{
		int crit = actor.getSpeedScore(item) * 2;
		crit += actor.critStat;
		crit += getBonusFor(actor, (byte)5, false, null);
		crit += (World.terrainAvoid[world.tileTypeAt(actor.tileX, actor.tileY)]);
		if(crit > 200)
			crit = 200;
		if(crit <= 0)
			crit = 0;
		return crit;
	}

	/**
	 * True when the actor's speed score exceeds the target's by 5 or more.
	 */
	public static boolean hasSpeedEdge(Unit actor, Unit target)
	{
		return actor.getSpeedScore(actor.currentAction) - target.getSpeedScore(target.currentAction) >= 5;
	}

	/**
	 * Speed plus bonus minus the item's ordinal 5, so heavier items lower the score.
	 */
	private int getSpeedScore(byte item)
	{
		int score = speedStat;
			score += getBonusFor(this, ((byte)2), false, null);
			score -= getStatValue((byte)5, item);
		return score;
	}

	/**
	 * Returns a range value: 1 or 2 at random for non-players; otherwise it is derived from the
	 * power gap when chasing, or from level, then doubled for action 7, randomly doubled, and
	 * capped at 100.
	 */
	public final int getMoveRange(Unit target, boolean chase, boolean isPlayer, boolean seeking)
	{
		int range;
		// Non-player results skip every later adjustment, including the cap.
		if(!isPlayer)
		{
			if(World.rollChance(2))
				return 2;
			else
				return 1;
		}
		// When chasing, the power gap moves the base of 30, or 40 for bosses, by a third of the
		// difference.
		if(chase && target != null)
		{
			if(target.isBossUnit())
			{
				// Bosses get at least 30 and at most 100.
				range = Math.max(40 + (getPower(target) - getPower(this)) / 3, 30);
				if(range > 100)
					range = 100;
			} else
			{
				range = Math.max(30 + (getPower(target) - getPower(this)) / 3, 10);
				int diff;
				// A level lead of two or more divides the range; e.g. levels 12 against 9 give a
				// diff of 2, halving it.
				if((diff = (level - target.level) - 1) > 0)
					range /= diff;
				if(range > 100)
					range = 100;
			}
			// Seeking halves the result after the caps.
			if(seeking)
				range /= 2;
		} else
		{
			// The table is keyed by level + 1: level 10 gives 12, falling to 2 at level 27, and
			// level 28 or above gives 1.
			switch(level + 1) {
				case 11:
					range = 12;
					break;
				case 12:
					range = 11;
					break;
				case 13:
					range = 11;
					break;
				case 14:
					range = 10;
					break;
				case 15:
					range = 10;
					break;
				case 16:
					range = 9;
					break;
				case 17:
					range = 9;
					break;
				case 18:
					range = 8;
					break;
				case 19:
					range = 8;
					break;
				case 20:
					range = 7;
					break;
				case 21:
					range = 7;
					break;
				case 22:
					range = 6;
					break;
				case 23:
					range = 6;
					break;
				case 24:
					range = 5;
					break;
				case 25:
					range = 4;
					break;
				case 26:
					range = 3;
					break;
				case 27:
					range = 2;
					break;
				case 28:
					range = 2;
					break;
				default:
					range = 1;
					break;
			};
			// Levels below 10 also get 12.
			if (level < 10) range = 12;
		}
		Unit lc = this;
		// Action 7 doubles the range before the floor and the random doubling.
		if(lc.currentAction == 7)
			range <<= 1;
		if(range <= 0)
			range = 1;
		// A second random doubling can push it past 100, which the next check caps.
		if(World.rollChance(2))
			range <<= 1;
		if(range > 100)
			range = 100;
		return range;
	}

	/**
	 * Experience / 10, plus half of playerUnit's experience / 10 for faction-1 non-trainers,
	 * capped at 99; e.g. 120 and 200 give 12 + 10 = 22.
	 */
	private static int getExpBonus(Unit unit)
	{
		int bonus = unit.experience / 10;
		// Trainer categories and non-faction-1 units get no share of playerUnit's experience.
		if(playerUnit != null && !isTrainer(unit.unitCategory) && unit.faction == 1)
			bonus += (playerUnit.experience / 10) >> 1;

		if(bonus >= 99)
			bonus = 99;
		return bonus;
	}

	/**
	 * Shop entries for a tier's classGroups row, or row 0 when category is true, each with the
	 * default count from ordinal 6.
	 */
	public static Vector createItemList(byte tier, boolean category)
	{
		byte classOffset = 0;
		// groupLookup has 20 entries, so the tier must be below 20 here.
		if(!category)
			classOffset = groupLookup[tier];
		byte shopping[] = null;
		if(classOffset != -1)
			shopping = classGroups[classOffset];
		if(shopping == null)
			return new Vector();
		// Each entry is a fresh byte[2], so buying from it does not alter the table.
		Vector catalogue = new Vector(shopping.length);
		for(int i = 0; i < shopping.length; i++)
		{
			byte item[] = new byte[2];
			item[0] = shopping[i];
			item[1] = (byte) getStatValue((byte)6, shopping[i]);
			catalogue.addElement(item);
		}

		return catalogue;
	}

	/**
	 * Like createItemList, but over the fixed defaultPalette kinds.
	 */
	public static Vector createDefaultItems()
	{
		Vector bonusItems = new Vector(defaultPalette.length);
		for(int i = 0; i < defaultPalette.length; i++)
		{
			byte item[] = new byte[2];
			item[0] = defaultPalette[i];
			item[1] = (byte) getStatValue((byte)6, defaultPalette[i]);
			bonusItems.addElement(item);
		}

		return bonusItems;
	}

	/**
	 * The unit's power, plus 15 when (gx, gy) is terrain 6; lb is not read.
	 */
	public static int getTerrainBonus(Unit actor, int gx, int gy, Unit lb)
	{
		if(actor == null)
			return 0;
		int evasion = getPower(actor);
		byte terrain;
		if((terrain = world.tileTypeAt(gx, gy)) == 6)
			evasion += 15;
		return evasion;
	}

	/**
	 * Rates a unit as maxHp plus attack value plus scaled magic and luck defences plus shieldStat;
	 * category 11 adds 1000.
	 */
	public static int getPower(Unit actor)
	{
		int mechanical = 0;
		// getAttackValue calls calcDamage, calcHitChance and calcEvade without a target.
		mechanical += actor.maxHp + getAttackValue(actor);
		int offensive = 0;
		// E.g. counter 10 gives 30; crit 40 scales it to 30 * 120 / 100 = 36, and speed 20 to 36 *
		// 120 / 100 = 43.
		offensive += calcCounter(actor) * 3;
		offensive *= (calcCritRate(actor, actor.currentAction) / 2 + 100);
		offensive /= 100;
		offensive *= ((actor.getSpeedScore(actor.currentAction) + 100));
		offensive /= 100;
		int defensive = 0;
		// Same scaling as offensive, applied to calcRetaliation.
		defensive += calcRetaliation(actor) * 3;
		defensive *= (calcCritRate(actor, actor.currentAction) / 2 + 100);
		defensive /= 100;
		defensive *= (actor.getSpeedScore(actor.currentAction) + 100);
		defensive /= 100;

		// Category 11 units rate far above any stat-based total.
		if(actor.unitCategory == 11)
			mechanical += 1000;
		return mechanical + offensive + defensive + actor.shieldStat;
	}
	/**
	 * Sum of getPower over player-faction units in world.units.
	 */
	public static int getTotalPlayerPower() {
		int power = 0;
		for(int i = 0; i < world.units.size(); i++)
		{
			Unit unit = (Unit)world.units.elementAt(i);
			if(unit.faction != 0)
				continue;
			power += getPower(unit);
		}
		return power;
	}


	/**
	 * Expected offensive value of the equipped item with no target: damage times 3, scaled by hit
	 * chance, speed, type, healer, ranged and evade factors, truncating at each step.
	 */
	public static int getAttackValue(Unit actor)
	{
		byte item = actor.currentAction;
		int power = calcDamage(actor, item, null, false);
		byte iconType;
		// Sprite 2 items are rated 0 after their damage has been computed.
		if((iconType = getIconIndex(actor.currentAction)) == 2)
			return 0;
		// E.g. damage 20 gives 60; hit chance 100 keeps it at 60 * 100 / 100 = 60, and speed 20
		// raises it to 72.
		power *= 3;
		power *= (calcHitChance(actor, item, null) / 2 + 50);
		power /= 100;
		power = (power * (actor.getSpeedScore(actor.currentAction) + 100)) / 100;
		if(iconType >= 3 && iconType <= 15)
			power = power * 12 / 10;
		if(isHealer(item))
			power = power * 15 / 10;
		if(actor.isRanged())
			power = power * 13 / 10;
		// Higher evade raises the value, e.g. evade 50 multiplies it by 1.5.
		power = (power * (calcEvade(actor, item, null) + 100)) / 100;
		return power;
	}

	/**
	 * Draws the unit unless it is a placeholder (moveState 4) or has flag 1; units off screen are
	 * culled except category 11, which is drawn offset by -12 and -24.
	 */
	public final void paintEffect(Graphics g, int ax, int ay)
	{
		// Culling uses a 24-pixel box, which does not cover the larger category-11 sprites.
		if(unitCategory != 11)
		{
			if(x + ax >= world.areaWidth)
				return;
			if(x + ax + 24 <= 0)
				return;
			if(y + ay >= world.areaHeight)
				return;
			if(y + ay + 24 <= 0)
				return;
		}

		// Placeholders and flag-1 units draw nothing.
		if(moveState != 4)
		if(!hasFlag((byte)1))
		{
			// Dazed units are drawn 2 pixels left or right according to facingLeft, which update
			// flips each call.
			if(dazed)
			{
				int exx = facingLeft ? -2 : 2;
				Platform.shouldBlink();
				if(unitCategory != 11)
				{
					super.paintEffect(g, ax + exx, ay);
					return;
				} else
				{
					super.paintEffect(g, ax - 12 + exx, ay - 24);
				}
			} else
			if(unitCategory == 11)
			{
				super.paintEffect(g, ax - 12, ay - 24);
			} else
			if(moveState == 2)
			{
				// Targeting units draw from targetSprites row 0, or row 1 for faction 2, at an index
				// derived from category and tier.
				int palIdx = World.getTerrainIndex(unitCategory, tier);
				if(faction != 2)
				{
					world.targetSprites[0][palIdx].draw(g, x + ax, y + ay);
				} else
				{
					world.targetSprites[1][palIdx].draw(g, x + ax, y + ay);
				}
			} else
			{
				super.paintEffect(g, ax, ay);
			}
		}
	}

	/**
	 * Draws "maxValue/maxHp" with an optional arrow before it and an optional health bar 15 pixels
	 * below, and returns the width used, at least minWidth.
	 */
	public final int drawInfo(Graphics g, int ax, int ay, int barValue, byte maxValue, int minWidth, boolean drawArrow, boolean drawBar, boolean showLevel)
	{
		int x = ax;
		int y = ay;
		if(drawArrow)
		{
			world.drawArrow(g, 0, ax, ay, barValue);
			x += 28;
		}
		// The first number shown is the maxValue argument, not currentHp.
		String infoStr = (new StringBuffer()).append(maxValue).append("/").append(maxHp).toString();
		int xPos = Platform.measure((byte)0, infoStr);
		Platform.drawText(g, infoStr, x, y + 6, 0, 6);
		x += xPos;
		int nw;
		// The width is measured from ax and includes the 28-pixel arrow space.
		if((nw = x - ax) < minWidth)
			nw = minWidth;
		// The bar row starts back at ax and shares the returned width.
		y += 15;
		x = ax;
		if(drawBar)
			World.drawHealthBar(g, this, maxValue, x, y, nw);
		return nw;
	}

}
