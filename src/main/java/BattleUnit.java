/*
 * Animates one side of a two-unit battle scene. The constructor reads a Unit's stats, computes the
 * shared screen layout and loads the ground strip, body, head overlay and weapon back layer, all
 * placed around game.originX. beginTurn() takes the next byte record from World.eventLog, sets the
 * acting unit's local and allied flags and both units' target health, and puts the actor in state
 * 1. update() is then called each tick: it steps a state machine that plays the move, spawns
 * effects through game.addSprite, and calls opponent.beginHurt() so the target's shown health
 * drains toward its target. When the move ends the actor returns to state 0 and sets the static
 * roundOver flag. The layout and flash fields are static and shared by both units, and
 * computeSpan() reads the opponent, so it must run after both units are built and linked.
 */
import javax.microedition.lcdui.Graphics;

public final class BattleUnit
{

    /**
     * World that owns the scene: it supplies screen sizes, the shared effect images, timeNow, the
     * sprite list, shaking and progress.
     */
    private World  game;

    /**
     * The other unit on screen. The constructor stores its battleUnit argument here, which may be
     * null for the first unit built. computeSpan, update and beginTurn all dereference it, so it
     * must be linked before any of them runs.
     */
    public BattleUnit     opponent;

    /**
     * Game unit this actor shows. Its tier, unitCategory, unitKind, faction, currentAction and hp
     * fields choose every image, offset and animation branch below.
     */
    private Unit          stage;

    /**
     * Position in the move state machine. 0 is idle and does nothing in update; beginTurn sets 1,
     * and update walks through the later states and back to 0 when the move ends.
     */
    private byte          state = 0;

    /**
     * Tick counter inside state 3 and states 7 to 10. Each branch resets it to 0 when its phase
     * ends, so the next phase starts counting from zero.
     */
    private int           timer;

    /**
     * Tick counter of the finishing sequence in state 5, used when the opponent's unitKind is 90
     * or 91 after round 5. Setting it to 30 makes the sequence end on that same tick.
     */
    private int           phase;

    /**
     * Index 0 is the image drawn for current health and index 1 the image drawn for the full
     * maximum underneath it. Both are copied from game.hpImages.
     */
    private Sprite    hpCells[] = new Sprite[2];

    public Sprite     bar;

    /**
     * X shift of the first ground piece. It is non-zero only when the strip was cut down to fit
     * and the unit faces 1. There it is originX minus the width of the whole pieces, so it is zero
     * or negative, and the strip ends exactly originX to the right of its left edge.
     */
    private int           clipOffset = 0;

    /**
     * Width of the ground strip: partCount times partWidth, or originX when the full strip would
     * be wider than that. The body is placed from this width.
     */
    private int           totalWidth;

    /**
     * Height of the battle lane below areaTop. It is static, so every constructor recomputes it,
     * and the last unit built sets it for both.
     */
    public static int     laneY;

    /**
     * Vertical gap above the top panel. drawLabel uses it as the top of the facing 0 label, and
     * areaTop adds barHeight and padding to it.
     */
    private static int    marginX;

    /**
     * Height of the label bar in each panel. It starts at 13 and grows with the same extra as
     * padding and laneY.
     */
    private static int    barHeight;

    /**
     * Panel padding, twice the font height plus 5. It shrinks to 18 when the screen is too short
     * for the layout.
     */
    private static int    padding;

    /**
     * Y where the lane area starts: marginX + barHeight + padding. Ground, bodies and the lower
     * panel are all measured from it.
     */
    public static int     areaTop;

    /**
     * Left x of the body box on screen. Attack branches move the body relative to it, and
     * placeWeapon puts the body back here.
     */
    private int           posX;

    /**
     * Ground line y, 6 pixels above the bottom of the lane. The body is drawn with its bottom on
     * this line.
     */
    private int           posY;

    /**
     * X of the middle of the body's first frame. Effects aimed at this unit, including the
     * opponent's attacks, centre on it.
     */
    private int           centerX;

    /**
     * Vertical middle of the body's first frame, posY minus half that frame's height. Glows and
     * auras aimed at this unit use it.
     */
    private int           anchorY;

    /**
     * Horizontal distance from this unit's attack edge to the opponent, set by computeSpan. Moves
     * use a half, a third, two-thirds or all of it to move the body or effects toward the
     * opponent.
     */
    private int           span;

    /**
     * Equal to span except for typeCode 0, where it reaches the opponent's middle instead of its
     * near edge. Allied moves use it in place of span.
     */
    private int           strikeSpan;

    /**
     * 26 for typeCode 5 and 0, otherwise 0. When non-zero, this unit's hits land hitHeight above
     * the opponent's ground line instead of at the opponent's anchorY.
     */
    private int           hitHeight;

    private byte          prevHealth;

    /**
     * Health the shown health moves toward. beginTurn sets it from the event record, and update
     * steps health to it.
     */
    private byte          targetHealth;

    /**
     * Event byte 5, stored on the unit receiving the attack. beginTurn subtracts it from health to
     * get targetHealth.
     */
    private byte          damage;

    /**
     * Health as currently drawn by drawHealthBar. update lowers or raises it a few points a tick
     * until it equals targetHealth.
     */
    private byte          health;

    /**
     * Maximum health from stage.maxHp. It sets how many cells of the background row drawHealthBar
     * draws.
     */
    private byte          maxHealth;

    /**
     * Set on the target by the attacker's beginHurt. While set, update lowers health each tick
     * until targetHealth is reached, then clears it.
     */
    private boolean       hurtPending = false;

    /**
     * Set on the attacker by beginHurt when its health is below its target. update then raises
     * health 4 a tick until the target.
     */
    private boolean       healPending = false;

    /**
     * Event byte 1 equal to 0. When set, the move's hit effects play and opponent.beginHurt runs.
     * When clear, the target only plays showPose and later resetPose, so its shown health never
     * changes.
     */
    private boolean       local;

    /**
     * Event byte 2 equal to 0. It selects the larger version of many moves: more pieces, longer
     * timelines, extra flashes and shakes, and strikeSpan instead of span.
     */
    private boolean       allied;

    /**
     * Makes the two tier 15 icons in state 1 appear only once per turn. beginTurn clears it.
     */
    private boolean       effectsShown;

    /**
     * Icon index from Unit.getIconIndex(stage.currentAction). 0 and 1 drive the body-movement
     * machine in update; every other value drives the effect-and-missile machine. Values 3 to 8
     * also choose the missile image.
     */
    private byte          kind;

    /**
     * Static colour of the full-screen flash, shared by both units. update restores 8968191 when
     * flashTimer reaches 0.
     */
    public static int     flashColor = 8968191;

    public static boolean flashing;

    /**
     * Ticks left on the screen flash. Each update call lowers it by one, and on reaching 0 the
     * flash ends.
     */
    public static int     flashTimer;

    /**
     * 1 when stage.faction is 2, else 0. Facing 1 mirrors every image, places the unit to the
     * right of originX and flips the sign of x nudges.
     */
    private byte          facing;

    /**
     * game.timeNow when the current state began, compared with 100, 150, 200 and 500 ms waits. It
     * is also refreshed every tick while the opponent drains or this unit heals, so the closing
     * wait in state 5 starts only once the bars settle.
     */
    private long          stateTime;

    /**
     * Tile type under the unit; it indexes PART_TYPES. The opponent reads it to decide whether
     * ground images can be shared.
     */
    private int           terrain;

    /**
     * Ground images. drawParts uses image 0 for the left end piece, 2 for the right end and 1 for
     * every middle piece.
     */
    private Sprite    parts[];

    /**
     * Number of ground pieces drawn: the image count, 10 when fullStrip is set, or fewer when that
     * would exceed originX.
     */
    private int           partCount;

    private int           partWidth;

    private int           partHeight;

    // background set for each terrain type
    private static byte PART_TYPES[] =
    {
            1, 1, 2, 2, 0, 1, 1, 1, 1, 1, 2, 0
    };

    /**
     * Image names indexed by the value PART_TYPES gives for the terrain, so the array holds one
     * name for each value 0 to 2.
     */
    private static final String BACKGROUNDS[] =
    {
            "grass_bg", "hill_bg", "load_bg"
    };

    /**
     * Copy of stage.unitCategory. It selects the head offset row, the layout id, the weapon rules
     * and many move branches; 11 has its own placement rules throughout.
     */
    private byte          typeCode;

    /**
     * Main animated image of the unit. update selects its numbered sequences, and the head and
     * weapon actors ride on it as overlay and backLayer, so they follow each frame.
     */
    private SpriteActor   body;

    /**
     * Angle in degrees of the bob applied to flipped bodies. It rises 10 a tick and wraps at 360,
     * so one cycle lasts 36 ticks.
     */
    private int           spinAngle;

    /**
     * Effect image for kinds 3 to 8. It is set only for those kinds; the kind 3, 4, 7 and 8 branch
     * and the kind 5 and 6 branch clone it into pieces.
     */
    private SpriteActor   missile;

    /**
     * "bone" image for currentAction 35. The kind 10 move overwrites it with a label actor that it
     * moves and then kills.
     */
    private SpriteActor   trail;

    /**
     * Effect actors of the current missile move, created on its tick 1. When pieces[0] stops being
     * alive the move ends and the hit lands.
     */
    private SpriteActor   pieces[];

    /**
     * Angle in degrees of each circling piece for kinds 4 and 8; update advances it 30 a tick in
     * some cases.
     */
    private int           angles[];

    /**
     * Centre around which the kind 4 and 8 pieces circle: the target x and a missile height above
     * the opponent's ground line.
     */
    private int           pieceOriginX;

    private int           pieceOriginY;

    /**
     * Per-frame copies of the head image, attached to body as its overlay so the head tracks every
     * body frame.
     */
    private SpriteActor   headSprite;

    /**
     * Per-frame weapon images built by loadPoses and attached as body.backLayer. It stays null for
     * units without a weapon, and then isCasting is false.
     */
    private SpriteActor   weaponSprite;

    /**
     * One-frame actor built on the first casting tick from a weapon frame. It is cloned into the
     * aura effects drawn over the opponent.
     */
    private SpriteActor   auraSprite;

    /**
     * Spark image "w17", mirrored for facing 1. spawnStars and the allied kind 6 flash clone it.
     */
    private SpriteActor   sparkSprite;

    /**
     * Static flag raised when a move ends. It is cleared by beginTurn and resetRound.
     */
    public static boolean roundOver;

    /**
     * Strings that drawLabel passes unchanged to game.drawPanelAt; nothing in this class assigns
     * them.
     */
    String                panelLabels[];

    /**
     * Ground piece drawn with the middle image instead of its end image: the last piece for facing
     * 0 and the first for facing 1. That is the piece touching originX, so the two strips meet
     * without a visible end between them.
     */
    private int           activeIndex = -1;

    /**
     * Head position for each body frame, one row per typeCode, as x,y pairs. x is measured from
     * the frame's left edge and y upward from its bottom; facing 1 mirrors x when the head is
     * placed.
     */
    private static final byte OFFSETS_A[][] =
    {
            {
                    0
            },
            {
                    14, 31, 25, 31, 26, 31, 19, 30
            },
            {
                    20, 30, 13, 29, 23, 28, 27, 27, 16, 29, 23, 28, 27, 27, 27, 27
            },
            {
                    8, 31, 13, 30, 17, 31, 16, 23
            },
            {
                    8, 35, 11, 35, 11, 38, 15, 38, 9, 42, 11, 35, 11, 38, 15, 38
            },
            {
                    10, 28, 7, 26, 9, 26, 12, 26
            },
            {
                    20, 30, 13, 29, 23, 28, 27, 27, 16, 29, 23, 28
            }
    };

    /**
     * Alternate head positions, used in place of OFFSETS_A when tier % 4 is 2 or 3. Rows 7, 8 and
     * 9 serve tiers 23, 15 and 19 whatever the typeCode.
     */
    private static final byte OFFSETS_B[][] =
    {
            {
                    0
            },
            {
                    11, 31, 27, 31, 27, 31, 14, 32
            },
            {
                    0
            },
            {
                    12, 31, 18, 30, 13, 31, 14, 24
            },
            {
                    37, 55, 37, 55, 31, 55, 43, 44, 37, 55, 37, 55, 31, 55, 43, 44
            },
            {
                    8, 38, 10, 37, 8, 39, 10, 39
            },
            {
                    7, 33, 13, 28, 13, 28, 25, 24, 0, 0, 28, 15
            },
            {
                    7, 38, 9, 38, 10, 41, 10, 38
            },
            {
                    12, 34, 12, 34, 11, 34, 10, 34
            },
            {
                    37, 58, 62, 55, 39, 57, 62, 32, 62, 32
            }
    };

    /**
     * Number of the head image, or −1 for no head. Values below 10 get the "heads_0" prefix so
     * every name has two digits: 9 loads "heads_09" and 19 loads "heads_19".
     */
    private byte          headIndex = -1;

    /**
     * Second argument to the head Sprite constructor; nothing here changes it from 1.
     */
    private byte          headStyle = 1;

    /**
     * Weapon image numbers, one per body frame; value n loads image "w" + n. loadPoses picks rows
     * 0 to 5 for factions other than 2 and rows 6 to 11 for faction 2, with the second half of
     * each group for actions in SPECIAL_IDS. Tier and action overrides pick rows 15 to 20 and 24
     * to 27.
     */
    private static final byte ANIM_SETS[][] =
    {
        {
            1, 1, 1, 17, 1, 15
        },
            {
                4, 4, 4, 17, 4, 4, 4
            },
            {
                7, 7, 7, 17, 7, 15
            },
            {
                0, 0, 0, 17, 0, 15
            },
            {
                3, 3, 3, 17, 3, 3, 3
            },
            {
                6, 6, 6, 17, 6, 15
            },
            {
                1, 1, 1, 17, 1, 15
            },
            {
                4, 4, 4, 17, 4, 4, 4
            },
            {
                7, 7, 7, 17, 7, 15
            },
            {
                0, 0, 0, 17, 0, 15
            },
            {
                3, 3, 3, 17, 3, 3, 3
            },
            {
                6, 6, 6, 17, 6, 15
            },
            {
                2, 2, 2, 17, 2, 15
            },
            {
                5, 5, 5, 17, 5, 5, 5
            },
            {
                8, 8, 8, 17, 8, 15
            },
            {
                1, 10
            },
            {
                23, 22
            },
            {
                4, 4
            },
            {
                7, 7
            },
            {
                4, 4, 4, 4
            },
            {
                1, 10
            },
            {
                4, 4
            },
            {
                7, 7
            },
            {
                4, 4, 4, 4
            },
            {
                20, 20, 20, 17, 20, 15
            },
            {
                20, 21
            },
            {
                22, 22, 22, 17, 22, 15
            },
            {
                22, 23
            }
    };

    /**
     * Weapon position for each body frame, as x,y pairs in the same form as OFFSETS_A. loadPoses
     * chooses a row by type bit, typeCode and tier.
     */
    private static byte POSE_OFFSETS[][] =
    {
            {
                    -5, 53, 9, 66
            },
            {
                    -2, 50, 16, 63
            },
            {
                    -20, 17, -25, 17, -19, 29, 14, 14, -21, 14, -21, 21
            },
            {
                    -16, 15, -20, 14, -13, 24, 14, 14, -15, 13, -21, 21
            },
            {
                    -23, 16, -24, 25, -25, 36, 7, 23, -27, 31, -27, 16
            },
            {
                    -14, 8, -15, 19, -17, 29, 7, 23, -17, 26, -15, 19, 16, 16
            },
            {
                    -19, 13, -18, 22, -23, 33, 7, 23, -22, 25, -27, 16
            },
            {
                    14, 44, 14, 44, 8, 44, 38, 24, -17, 26, 14, 44, 20, 26
            },
            {
                    -11, 13, -18, 12, -9, 23, 14, 14, -11, 11, -9, 23, 16, 16
            },
            {
                    -24, 24, -29, 27, -16, 32, 42, 23, -13, 50, -30, 20
            },
            {
                    -19, 20, -22, 26, -12, 29, 48, 19, -10, 47, -30, 20
            },
            {
                    -9, 17, -8, 27
            },
            {
                    -14, 21, -14, 30
            },
            {
                    14, 46, 38, 43, 16, 46, 59, 12
            }
    };

    /**
     * Weapon image numbers chosen by loadPoses. It may point straight at a shared ANIM_SETS row,
     * so any change must be made on a copy, as the existing code does.
     */
    private byte partIds[];

    /**
     * Row of POSE_OFFSETS chosen by loadPoses. It must hold an x,y pair for every entry of
     * partIds.
     */
    private byte poseOffsets[];

    // units that never use the ground weapon pose
    private static byte SPECIAL_IDS[] =
    {
            1, 2, 13, 17, 26, 27, 25
    };


    /**
     * Builds every image and position for one unit. fullStrip forces a 10-piece ground strip. When
     * battleUnit is given, its terrain, parts and part sizes are read, so that unit must already
     * be fully built. The static layout fields are recomputed here, so each construction
     * overwrites them for both units.
     */
    public BattleUnit( World gamescreen, Unit unit, BattleUnit battleUnit, boolean fullStrip )
    {
        game = gamescreen;
        stage = unit;
        typeCode = stage.unitCategory;
        opponent = battleUnit;
        // health starts equal to the stored current hp, and maxHealth sets the width of the
        // background cells.
        maxHealth = stage.maxHp;
        prevHealth = stage.currentHp;
        health = prevHealth;
        kind = Unit.getIconIndex( stage.currentAction );
        boolean noHead = false;
        // noHead marks bodies without a head overlay, so headIndex stays −1: type 0, the heavier
        // type 2 forms (animState % 4 at least 2) and types 7 and up.
        if( typeCode == 0 || typeCode == 2 && stage.tier % 4 >= 2 || typeCode >= 7 )
        {
            noHead = true;
        }
        if( !noHead )
        {
            // typeCode 6 heads depend on unitKind 83 and faction: faction 2 gets 19 or 22, any
            // other faction gets 9 or 8.
            if( typeCode == 6 )
            {
                if( stage.unitKind == 83 )
                {
                    if( stage.faction == 2 )
                    {
                        headIndex = 19;
                    } else
                    {
                        headIndex = 9;
                    }
                } else
                if( stage.faction == 2 )
                {
                    headIndex = 22;
                } else
                {
                    headIndex = 8;
                }
            } else
            if( stage.unitKind < 10 )
            {
                if( stage.faction == 2 )
                {
                    headIndex = ( byte )( stage.unitKind - 1 + 10 );
                } else
                {
                    headIndex = ( byte )( stage.unitKind - 1 );
                }
            } else
            if( stage.unitKind >= 20 )
            {
                if( stage.unitKind < 80 )
                {
                    headIndex = 30;
                } else
                if( stage.unitKind <= 94 )
                {
                    headIndex = ( byte )( stage.unitKind - 80 + 20 );
                } else
                if( stage.faction == 2 )
                {
                    headIndex = 14;
                } else
                {
                    headIndex = 2;
                }
            } else
            {
                headIndex = 2;
            }
        }
        // Layout depends on the font height. With a font size of 10 and a screen height of 208,
        // padding is 25 and spare is 208 − 60 − 50 − 26 = 72. The surplus of 12 gives extra = 2, so
        // padding 27, bar 15, lane 62, margin 31 and areaTop 73.
        padding = ( Platform.fontSize( ( byte )0 ) << 1 ) + 5;
        barHeight = 13;
        laneY = 60;
        int spare = game.height - laneY - ( padding << 1 ) - ( barHeight << 1 );
        if( spare > 60 )
        {
            int extra = ( spare - 60 ) / 5;
            // extra stops at 10 once spare reaches 115. The margin then absorbs whatever the 50
            // added pixels leave: spare 130 gives margin 40.
            if( extra > 10 )
            {
                extra = 10;
            }
            padding += extra;
            barHeight += extra;
            laneY += extra;
            marginX = ( spare - extra * 5 ) / 2;
        } else
        if( spare >= 0 )
        {
            marginX = spare / 2;
        } else
        {
            padding = 18;
            marginX = 0;
        }
        // areaTop depends on the adjusted margin, bar and padding, so it must come after the three
        // branches above.
        areaTop = marginX + barHeight + padding;
        facing = stage.faction == 2 ? ( byte )1 : ( byte )0;
        terrain = game.tileTypeAt( stage.tileX, stage.tileY );
        // terrain must be a tile type from 0 to 11 to index PART_TYPES.
        byte backgroundSet = PART_TYPES[terrain];
        byte backgroundPalette = World.levelPalettes[this.game.level];
        // If the opponent already loaded the same ground set, its Sprite objects are shared
        // through a new array instead of being loaded again. The opponent's palette is reused as
        // well.
        if( opponent != null && backgroundSet == PART_TYPES[opponent.terrain] )
        {
            parts = new Sprite[opponent.parts.length];
            System.arraycopy( opponent.parts, 0, parts, 0, parts.length );
            partWidth = opponent.partWidth;
            partHeight = opponent.partHeight;
        } else
        {
            // The set name selects the images and the palette comes from the current level.
            SpriteActor unitsprite = new SpriteActor( BACKGROUNDS[backgroundSet], BACKGROUNDS[0], backgroundPalette );
            partWidth = unitsprite.width;
            partHeight = unitsprite.height;
            parts = unitsprite.frames;
        }
        partCount = parts.length;
        // fullStrip forces a 10-piece strip whatever the image count.
        if( fullStrip )
        {
            partCount = 10;
        }
        // When the full strip is wider than originX, the piece count drops to the smallest number
        // covering originX and the width is capped. With originX 120 and pieces 32 wide, 10 pieces
        // (320) become 4 (3 whole plus a 24-pixel remainder), and totalWidth becomes 120.
        totalWidth = partCount * partWidth;
        if( partWidth * partCount > game.originX )
        {
            partCount = game.originX / partWidth;
            if( game.originX % partWidth != 0 )
            {
                partCount++;
            }
            if( facing == 1 )
            {
                // In the 120-wide example the four pieces span 128, so clipOffset is −8. The strip
                // is drawn starting 8 pixels left, so its right end lands on the edge and the clip
                // cuts the extra on the left.
                clipOffset = game.originX - partWidth * partCount;
                activeIndex = 0;
            } else
            {
                activeIndex = 2;
            }
            totalWidth = game.originX;
        }
        // This assignment decides activeIndex for every case, whether or not the strip was cut.
        if( facing == 1 )
        {
            activeIndex = 0;
        } else
        {
            activeIndex = partCount - 1;
        }
        // Palette choice: 1 by default, 2 for faction 2, 0 for faction 1, and 4 for faction 0
        // units with unitKind below 20 in level 1 after round 2.
        int bodyPalette = 1;
        if( stage.faction == 2 )
        {
            bodyPalette = 2;
        }
        if( stage.faction == 0 && stage.unitKind < 20 && game.level == 1 && game.round > 2 )
        {
            bodyPalette = 4;
        }
        if( stage.faction == 1 )
        {
            bodyPalette = 0;
        }
        // Tiers are grouped into image sets, usually the group's last tier: 8 to 10 use set 9 and
        // 20 to 23 use set 23. Tier 44 splits by unitKind into 44, 45 and 46. Any tier above 44
        // keeps its own number.
        int imageSet = stage.tier;
        switch( stage.tier )
        {
        case 0:
        case 1:
            imageSet = 0;
            break;

        case 2:
            imageSet = 1;
            break;

        case 3:
            imageSet = 3;
            break;

        case 4:
        case 5:
        case 6:
            imageSet = 5;
            break;

        case 7:
            imageSet = 7;
            break;

        case 8:
        case 9:
        case 10:
            imageSet = 9;
            break;

        case 11:
            imageSet = 11;
            break;

        case 12:
        case 13:
        case 14:
            imageSet = 13;
            break;

        case 15:
            imageSet = 15;
            break;

        case 16:
        case 17:
        case 18:
            imageSet = 17;
            break;

        case 19:
            imageSet = 19;
            break;

        case 20:
        case 21:
        case 22:
        case 23:
            imageSet = 23;
            break;

        case 24:
        case 25:
        case 26:
            imageSet = 26;
            break;

        case 27:
            imageSet = 27;
            break;

        case 28:
        case 29:
        case 30:
        case 31:
            imageSet = 28;
            break;

        case 32:
        case 33:
        case 34:
        case 35:
            imageSet = 32;
            break;

        case 36:
        case 37:
        case 38:
        case 39:
            imageSet = 36;
            break;

        case 40:
        case 41:
        case 42:
        case 43:
            imageSet = 40;
            break;

        case 44:
            imageSet = 44;
            if( stage.unitKind == 91 )
            {
                imageSet = 45;
            }
            if( stage.unitKind == 92 )
            {
                imageSet = 46;
            }
            break;

        default:
            break;
        }
        String imageName;
        // Tier 44 loads from the "ef" images; every other tier loads from the "pf" images, with
        // the set number appended.
        if( stage.tier == 44 )
        {
            imageName = "ef" + imageSet;
        } else
        {
            imageName = "pf" + imageSet;
        }
        // Layout id starts at typeCode times 4, and the checks below override it in order, so the
        // last match wins. typeCode 1 at tier 6 gives 4 and then 5; typeCode 7 always ends at 8
        // unless unitKind is 91 or 92.
        int layoutId = typeCode << 2;
        if( stage.tier == 27 )
        {
            layoutId = 27;
        }
        if( stage.tier == 26 )
        {
            layoutId = 26;
        }
        if( stage.tier == 3 )
        {
            layoutId = 3;
        }
        if( stage.tier == 2 )
        {
            layoutId = 1;
        }
        if( stage.tier == 23 )
        {
            layoutId = 23;
        }
        if( stage.tier == 11 )
        {
            layoutId = 11;
        }
        // Higher tiers of typeCodes 1, 3 and 4 share one layout each (5, 13 and 17), whatever
        // their starting id.
        if( typeCode == 1 && stage.tier >= 6 )
        {
            layoutId = 5;
        }
        if( typeCode == 3 && stage.tier >= 14 )
        {
            layoutId = 13;
        }
        if( typeCode == 4 && stage.tier >= 18 )
        {
            layoutId = 17;
        }
        if( stage.tier == 19 )
        {
            layoutId = 19;
        }
        if( stage.tier == 15 )
        {
            layoutId = 15;
        }
        if( typeCode == 7 )
        {
            layoutId = 8;
        }
        if( stage.unitKind == 91 )
        {
            layoutId = 45;
        }
        if( stage.unitKind == 92 )
        {
            layoutId = 46;
        }
        body = new SpriteActor( imageName, "f" + layoutId, ( byte )bodyPalette );
        // Facing 1 replaces each frame with a transformed copy (transform 1, or 0 for typeCode 11)
        // and re-anchors it against the whole body size. Head and weapon offsets below are
        // computed from these new frames, so they must be built after this loop.
        if( facing == 1 )
        {
            for( int i = 0; i < body.frames.length; i++ )
            {
                if( typeCode == 11 )
                {
                    body.frames[i] = new Sprite( body.frames[i], 0 );
                } else
                {
                    body.frames[i] = new Sprite( body.frames[i], 1 );
                }
                body.frames[i].setAnchor( 36, body.width, body.height );
            }

        }
        // The ground line sits 6 pixels above the bottom of the lane.
        posY = areaTop + laneY - 6;
        // inset pulls the body toward the centre line: 12 pixels by default, or moved back 10 or 3 for
        // the listed states.
        int inset = 12;
        if( typeCode == 4 && stage.tier % 4 >= 2 )
        {
            inset = -10;
        }
        if( stage.tier == 3 )
        {
            inset = -10;
        }
        if( stage.tier == 11 )
        {
            inset = -3;
        }
        // For facing 0 the body's left edge sits totalWidth − inset left of originX: originX 120,
        // totalWidth 120 and inset 12 give posX 12.
        posX = game.originX - ( totalWidth - inset );
        centerX = posX + ( body.frames[0].width >> 1 );
        // Facing 1 mirrors the placement: the body's right edge sits totalWidth − inset right of
        // originX. In the same example, with a body 40 wide, posX is 120 + 108 − 40 = 188.
        // typeCode 11 is pinned to the right edge of the play area instead, and centerX is
        // measured from the body's right edge.
        if( facing == 1 )
        {
            if( typeCode == 11 )
            {
                posX = game.areaWidth - body.width;
            } else
            {
                posX = game.originX + ( totalWidth - inset ) - body.width;
            }
            centerX = ( posX + body.width ) - ( body.frames[0].width >> 1 );
        }
        // The vertical middle uses the first frame, so it does not follow later frame changes.
        anchorY = posY - ( body.frames[0].height >> 1 );
        game.addSprite( body );
        // The body's bottom sits on posY; typeCode 11 sits 6 lower and tier 15 sits 8 higher.
        // placeWeapon repeats these rules when the body returns to rest.
        body.setOffset( posX, posY - body.height );
        if( typeCode == 11 )
        {
            body.setOffset( posX, ( posY + 6 ) - body.height );
        }
        if( stage.tier == 15 )
        {
            body.setOffset( posX, ( posY - 8 ) - body.height );
        }
        body.visible = false;
        body.acceleration = 0;
        // hitHeight is assigned only here, so every other typeCode keeps 0 and aims at the
        // opponent's anchorY.
        if( typeCode == 5 || typeCode == 0 )
        {
            hitHeight = 26;
        }
        // Each body frame gets its own copy of the head image so each copy can be moved by a
        // different offset below.
        if( headIndex != -1 )
        {
            String headPrefix;
            if( headIndex >= 10 )
            {
                headPrefix = "heads_";
            } else
            {
                headPrefix = "heads_0";
            }
            Sprite spriteFrame = new Sprite( headPrefix + headIndex, headStyle );
            Sprite frames[] = new Sprite[body.frames.length];
            for( int i = 0; i < body.frames.length; i++ )
            {
                frames[i] = new Sprite( spriteFrame, 0 );
            }

            headSprite = new SpriteActor( frames );
            for( int i = 0; i < body.frames.length; i++ )
            {
                // Offsets come in x,y pairs per frame, so frame i reads entries 2i and 2i + 1. The
                // row must hold a pair for every body frame.
                int headX = OFFSETS_A[typeCode][i << 1];
                byte headY = OFFSETS_A[typeCode][( i << 1 ) + 1];
                // The later checks override earlier ones: tier 23, 15 or 19 use OFFSETS_B rows 7,
                // 8 or 9 even when tier % 4 already picked OFFSETS_B.
                if( stage.tier % 4 >= 2 )
                {
                    headX = OFFSETS_B[typeCode][i << 1];
                    headY = OFFSETS_B[typeCode][( i << 1 ) + 1];
                }
                if( stage.tier == 23 )
                {
                    headX = OFFSETS_B[7][i << 1];
                    headY = OFFSETS_B[7][( i << 1 ) + 1];
                }
                if( stage.tier == 15 )
                {
                    headX = OFFSETS_B[8][i << 1];
                    headY = OFFSETS_B[8][( i << 1 ) + 1];
                }
                if( stage.tier == 19 )
                {
                    headX = OFFSETS_B[9][i << 1];
                    headY = OFFSETS_B[9][( i << 1 ) + 1];
                }
                // Mirroring measures x from the frame's right edge: frame width 40, offset 14 and
                // head width 10 give 16.
                if( facing == 1 )
                {
                    headX = ( body.frames[i].width - headX ) - headSprite.width;
                }
                // y puts the head's bottom headY above the frame's bottom, shifted by the frame's
                // own position. Frame height 50, head height 12 and headY 31 give 7 plus frame.y.
                headSprite.frames[i].translate( headX + body.frames[i].x, ( body.frames[i].height - headSprite.height ) - headY + body.frames[i].y );
            }

            body.overlay = headSprite;
        }
        // The spark image is built before loadPoses and the moves, which clone it for star
        // effects.
        Sprite sparkFrames[] = new Sprite[1];
        sparkFrames[0] = new Sprite( "w" + 17, true );
        if( facing == 1 )
        {
            sparkFrames[0] = new Sprite( sparkFrames[0], 1 );
            sparkFrames[0].setAnchor( 20, sparkFrames[0].width, sparkFrames[0].height );
        }
        sparkSprite = new SpriteActor( sparkFrames );
        // loadPoses reads body.frames positions and facing, so it must follow the frame mirroring
        // above.
        loadPoses();
        // typeCode 11 gets a plane image as the body label, and the body is lifted above it.
        // unitKind 90 sits 18 above the label's top. 91 is pinned to the right screen edge two
        // frame heights plus 4 above. 92 sits one frame height plus 8 above.
        if( typeCode == 11 )
        {
            Sprite planeFrame = new Sprite( "bossplane", 1 );
            body.label = planeFrame;
            int labelY = posY - body.label.height;
            body.labelY = labelY;
            if( stage.unitKind == 90 )
            {
                body.setOffset( posX, labelY - 18 );
            } else
            if( stage.unitKind == 91 )
            {
                body.setOffset( Platform.screenRight - body.frames[0].width, ( labelY - ( body.frames[0].height << 1 ) ) - 4 );
            } else
            if( stage.unitKind == 92 )
            {
                body.setOffset( posX, ( labelY - body.frames[0].height ) - 8 );
            }
        }
        // The health cell images and bar are shared references taken from the World.
        hpCells[0] = this.game.hpImages[0];
        hpCells[1] = this.game.hpImages[1];
        bar = this.game.barImage;
        // Only currentAction 35 loads the "bone" image, which the action-35 branch of state 3
        // clones.
        if( stage.currentAction == 35 )
        {
            trail = new SpriteActor( "bone" );
        }
        // The missile image follows kind: 3 and 4 use the fire image, 5 and 6 the wind image, and
        // 7 and 8 the thunder image. Other kinds leave missile null, which the missile branches
        // require never to happen.
        if( kind == 3 || kind == 4 )
        {
            missile = new SpriteActor( game.fireSprite );
        } else
        if( kind == 5 || kind == 6 )
        {
            missile = new SpriteActor( game.windSprite );
        } else
        if( kind == 7 || kind == 8 )
        {
            missile = new SpriteActor( game.thunderSprite );
        }
        // Flipped bodies bob with a sine jitter driven by spinAngle at the end of update.
        if( typeCode == 10 || stage.tier == 15 )
        {
            body.flipped = true;
        }
    }


    /**
     * Measures the gap each move must cover. It reads the opponent's posX and body, so both units
     * must be constructed and linked first. For facing 0 it runs from the right edge of this
     * unit's frame 3 to 5 pixels inside the left edge of the opponent's frame 0. With posX 12 and
     * frame 3 width 30, from is 42; with opponent posX 130, body width 60 and frame 0 width 40, to
     * is 155, so span is 113.
     */
    public final void computeSpan()
    {
        int from = posX + body.frames[3].width;
        int to = ( opponent.posX + opponent.body.width ) - opponent.body.frames[0].width + 5;
        // Facing 1 measures from the left edge of the right-anchored frame 3 to 5 pixels inside
        // the opponent's first-frame right edge, so span comes out negative. Adding it to posX
        // still moves this unit toward the opponent.
        if( facing == 1 )
        {
            from = ( posX + body.width ) - body.frames[3].width;
            to = opponent.posX + opponent.body.frames[0].width - 5;
        } else
        if( opponent.stage.unitKind == 92 )
        {
            to = opponent.posX + opponent.body.width - ( opponent.body.frames[0].width >> 1 );
        }
        span = to - from;
        strikeSpan = span;
        // typeCode 0 strikes reach the opponent's middle, so strikeSpan is longer than span by
        // about half the opponent's width.
        if( typeCode == 0 )
        {
            int strikeFrom;
            int strikeTo;
            if( facing == 1 )
            {
                strikeFrom = ( posX + body.width ) - body.frames[3].width;
                strikeTo = opponent.posX + ( opponent.body.frames[0].width >> 1 );
            } else
            {
                strikeFrom = posX + body.frames[3].width;
                strikeTo = ( opponent.posX + opponent.body.width ) - ( opponent.body.frames[0].width >> 1 );
            }
            strikeSpan = strikeTo - strikeFrom;
        }
    }


    /**
     * Sets the full-screen flash colour for the given number of ticks. flash is stored for the
     * screen to read; update() clears it when the timer runs out.
     */
    private static void setFlashColor( int color, int ticks, boolean flash )
    {
        flashing = flash;
        flashTimer = ticks;
        flashColor = color;
    }


    /**
     * Returns the body to its rest position using the same per-type rules as the constructor.
     * typeCode 11 is also marked inactive. State 4, the typeCode 7 run-up and resetPose all call
     * it.
     */
    private void placeWeapon()
    {
        body.setOffset( posX, posY - body.height );
        if( typeCode == 11 )
        {
            body.active = false;
            int labelY = posY - body.label.height;
            body.labelY = labelY;
            if( stage.unitKind == 90 )
            {
                body.setOffset( posX, labelY - 18 );
            } else
            if( stage.unitKind == 91 )
            {
                body.setOffset( Platform.screenRight - body.frames[0].width, ( labelY - ( body.frames[0].height << 1 ) ) - 4 );
            } else
            if( stage.unitKind == 92 )
            {
                body.setOffset( posX, ( labelY - body.frames[0].height ) - 8 );
            }
        } else
        if( stage.tier == 15 )
        {
            body.setOffset( posX, ( posY - 8 ) - body.height );
        } else
        if( typeCode == 8 )
        {
            body.setOffset( posX, posY - body.height );
        }
    }


    /**
     * Draws a 2-pixel rule in the given row, of the given height, below areaTop. With atTop set it
     * sits at the top of the row, otherwise it is centred in the row.
     */
    public static void drawSeparator( Graphics g, int x, int width, int height, int row, boolean atTop )
    {
        if( atTop )
        {
            g.fillRect( x, areaTop + row * height, width, 2 );
        } else
        {
            g.fillRect( x, ( areaTop + row * height ) + ( row >> 1 ) - 1, width, 2 );
        }
    }


    /**
     * The dust effect is placed with its top-left at (x, y), so callers subtract the dust height
     * themselves to stand it on the ground.
     */
    private void spawnHitEffect( int x, int y, boolean mirrored )
    {
        SpriteActor effectSprite = SpriteActor.create( game.dustSprite, 0, 0, -1, 1, 200, ( byte )0 );
        effectSprite.setOffset( x, y );
        effectSprite.mirrored = mirrored;
        game.addSprite( effectSprite );
    }


    /**
     * Centres the smoke on x with its bottom on y.
     */
    private void spawnSmoke( int x, int y, boolean mirrored )
    {
        SpriteActor effectSprite = SpriteActor.create( game.smokeSprite, 0, 0, 0, 3, 100, ( byte )0 );
        effectSprite.setOffset( x - ( game.smokeSprite.width >> 1 ), y - game.smokeSprite.height );
        effectSprite.mirrored = true;
        game.addSprite( effectSprite );
    }


    /**
     * Centres the burst on x with its bottom on y, using the size of the created actor.
     */
    private void spawnBurst( int x, int y, boolean mirrored )
    {
        SpriteActor effectSprite = SpriteActor.create( game.burstSprite, 0, 0, 0, 3, 100, ( byte )0 );
        effectSprite.setOffset( x - ( effectSprite.width >> 1 ), y - effectSprite.height );
        effectSprite.mirrored = true;
        game.addSprite( effectSprite );
    }


    /**
     * Wind effect centred on x with its bottom on y. step is passed to SpriteActor.create as the
     * horizontal step, and the callers pass 1 or −1 to suit the facing.
     */
    private void spawnBlast( int x, int y, boolean mirrored, int repeats, int step, int duration )
    {
        SpriteActor effectSprite = SpriteActor.create( game.windSprite, step, 0, 0, 1, 200, ( byte )0 );
        effectSprite.setOffset( x - ( effectSprite.width >> 1 ), y - effectSprite.height );
        effectSprite.mirrored = true;
        game.addSprite( effectSprite );
    }


    private SpriteActor spawnIcon( int x, int y, int duration )
    {
        // An icon is a 24-pixel label of effect type 3, shown for duration.
        return spawnLabel( x, y, duration, ( byte )3, 24 );
    }


    private SpriteActor spawnLabel( int x, int y, int duration, byte type, int size )
    {
        SpriteActor effectSprite = SpriteActor.create( null, 0, 1, 0, 1, duration, type );
        // The label is centred vertically on y. Its size is set after creation, so the offset uses
        // size, not the sprite height.
        effectSprite.setOffset( x, y - size / 2 );
        effectSprite.height = size;
        effectSprite.width = size;
        effectSprite.mirrored = true;
        game.addSprite( effectSprite );
        return effectSprite;
    }


    private void spawnCloud( int x, int y, int duration, boolean leftward )
    {
        // The cloud drifts 3 pixels per step, left when leftward is set.
        SpriteActor effectSprite = SpriteActor.create( null, leftward ? -3 : 3, 0, 0, 0, duration, ( byte )6 );
        effectSprite.setOffset( x, y );
        effectSprite.mirrored = true;
        game.addSprite( effectSprite );
    }


    /**
     * Centres the impact image on (x, y), so callers pass the point to be hit, usually the
     * opponent's centerX and anchorY.
     */
    private void spawnGlow( int x, int y, boolean mirrored )
    {
        SpriteActor effectSprite = SpriteActor.create( game.impactSprite, 0, 0, 0, 1, 100, ( byte )0 );
        int top = y - ( effectSprite.height >> 1 );
        if( hitHeight != 0 && opponent.stage.unitCategory != 11 )
        {
            top = y - ( effectSprite.height >> 1 );
        }
        effectSprite.setOffset( x - ( effectSprite.width >> 1 ), top );
        effectSprite.mirrored = mirrored;
        game.addSprite( effectSprite );
    }


    /**
     * Creates an effect with no image and the given effect type at (x, y), lasting 400.
     */
    private void spawnImpact( byte type, int x, int y )
    {
        SpriteActor effectSprite = SpriteActor.create( null, 0, 0, 0, 1, 400, type );
        effectSprite.setOffset( x, y );
        effectSprite.mirrored = true;
        game.addSprite( effectSprite );
    }


    /**
     * Like spawnImpact, but passes 3 instead of 1 as the fifth argument to SpriteActor.create.
     */
    private void spawnImpactAt( byte type, int x, int y, int k )
    {
        SpriteActor effectSprite = SpriteActor.create( null, 0, 0, 0, 3, 400, type );
        effectSprite.setOffset( x, y );
        effectSprite.mirrored = true;
        game.addSprite( effectSprite );
    }


    /**
     * Spawns count sparks near (x, y). The first is at the point, and each later one steps 10 pixels
     * back toward this unit. Spark 1 sits half a spark higher with a drift of 2, and spark 2 half
     * a spark lower with a drift of −2. Facing 1 anchors the spark at its right edge.
     */
    private void spawnStars( int count, int x, int y, int step, int duration )
    {
        for( int n = 0; n < count; n++ )
        {
            int sparkX = x;
            if( facing == 1 )
            {
                sparkX -= sparkSprite.width;
            }
            int drift = 0;
            int sparkY = y - ( sparkSprite.height >> 1 );
            if( n != 0 )
            {
                if( facing == 1 )
                {
                    sparkX += 10;
                } else
                {
                    sparkX -= 10;
                }
            }
            if( n == 1 )
            {
                drift = 2;
                sparkY -= sparkSprite.height >> 1;
            }
            if( n == 2 )
            {
                drift = -2;
                sparkY += sparkSprite.height >> 1;
            }
            SpriteActor effectSprite = SpriteActor.create( sparkSprite, step, drift, 0, 1, duration, ( byte )0 );
            effectSprite.setOffset( sparkX, sparkY );
            effectSprite.mirrored = true;
            game.addSprite( effectSprite );
        }

    }


    /**
     * Advances this unit by one tick. It counts down the shared flash, drains or refills the shown
     * health, and for the acting unit steps a state machine. Kinds other than 0 and 1 take the
     * first switch (effect and missile moves); kinds 0 and 1 take the second (the body itself
     * moves). State 0 matches no case, so an idle unit only drains or heals. Both units' update
     * runs the flash countdown.
     */
    public final void update()
    {
        // A timer of 2 lasts two calls. When it reaches 0 the flash ends and the default colour
        // comes back.
        if( flashTimer > 0 )
        {
            flashTimer--;
            if( flashTimer == 0 )
            {
                flashing = false;
                flashColor = 8968191;
            }
        }
        // The drain step depends on the attacker: 99 a tick when its kind is 11, 8 when its
        // category is 11, otherwise 4. From 30 toward 18 at 4 a tick the health reads 26, 22 and
        // then 18. Toward 20 the third step would give 18, so it is clamped to 20.
        if( hurtPending && health > targetHealth )
        {
            if( opponent.kind == 11 )
            {
                health -= 99;
            } else
            if( opponent.stage.unitCategory == 11 )
            {
                health -= 8;
            } else
            {
                health -= 4;
            }
            if( health <= targetHealth )
            {
                health = targetHealth;
                hurtPending = false;
                // Once the health reaches 0 or less, the body is removed and an impact and dust
                // burst appear at its centre. The exceptions keep their body on screen: unitKind
                // 90 and 91 after round 5, and unitKind 92 in level 1 after round 5. The
                // attacker's state 5 then animates 90 and 91.
                if( targetHealth <= 0 && ( ( stage.unitKind != 90 && stage.unitKind != 91 ) || game.round <= 5 ) && ( stage.unitKind != 92 || game.level != 1 || game.round <= 5 ) )
                {
                    game.removeSprite( body );
                    SpriteActor effectSprite = SpriteActor.create( game.impactSprite, 0, 0, 0, 1, 100, ( byte )0 );
                    effectSprite.setOffset( centerX - ( effectSprite.width >> 1 ), posY - effectSprite.height );
                    game.addSprite( effectSprite );
                    effectSprite = SpriteActor.create( game.dustSprite, 0, 0, -1, 1, 200, ( byte )0 );
                    effectSprite.setOffset( centerX - ( effectSprite.width >> 1 ), posY - effectSprite.height );
                    game.addSprite( effectSprite );
                }
            }
            // Keeps the attacker's stateTime current while the bar drains, so its closing wait in
            // state 5 counts from the end of the drain.
            opponent.stateTime = game.timeNow;
        }
        // Healing rises 4 a tick, stops at the target and refreshes this unit's own stateTime for
        // the same reason.
        if( healPending )
        {
            health += 4;
            if( health >= targetHealth )
            {
                health = targetHealth;
                healPending = false;
            }
            stateTime = game.timeNow;
        }
        if( kind != 0 && kind != 1 )
        {
            switch( state )
            {
            // State 1 waits 100 ms, then starts sequence 1 once and moves to state 2. Tier 15
            // waits 500 ms instead. Between 100 and 500 ms it adds a burst on every tick, and the
            // first of those ticks also adds two icons 15 pixels either side of the head.
            case 1:
                if( stage.tier == 15 )
                {
                    if( game.timeNow - stateTime >= 500L )
                    {
                        body.selectSequence( 1, false );
                        state = 2;
                        body.repeats = 1;
                    } else
                    if( game.timeNow - stateTime >= 100L )
                    {
                        SpriteActor effectSprite = SpriteActor.create( game.burstSprite, 0, 0, 0, 3, 100, ( byte )0 );
                        effectSprite.setOffset( centerX - ( effectSprite.width >> 1 ), posY - effectSprite.height );
                        effectSprite.mirrored = true;
                        game.addSprite( effectSprite );
                        body.repeats = 1;
                        if( !effectsShown )
                        {
                            spawnIcon( centerX + 15, anchorY - 5, 50 );
                            spawnIcon( centerX - 15, anchorY - 5, 50 );
                            effectsShown = true;
                        }
                    }
                } else
                if( game.timeNow - stateTime >= 100L )
                {
                    body.selectSequence( 1, false );
                    if( typeCode == 11 )
                    {
                        body.setOffset( Platform.screenRight - body.frames[2].width, body.y );
                    }
                    state = 2;
                    body.repeats = 1;
                }
                break;

            // State 2 counts ticks in body.tag. On the first tick it shows the charge icon, placed
            // by tier, bursts for kinds 5 and 6, and the allied weapon effect. After 10 ticks it
            // switches to sequence 2 and moves to state 3. tag is reset to 0, so the next turn's
            // state 2 starts its effects again.
            case 2:
            {
                boolean done = false;
                if( body.tag == 0 )
                {
                    if( stage.tier == 15 )
                    {
                        spawnIcon( centerX, ( posY - body.frames[0].height ) - 5, 170 );
                    } else
                    if( stage.tier == 7 )
                    {
                        if( facing == 0 )
                        {
                            spawnIcon( centerX + 15, ( posY - body.frames[0].height ) + 10, 100 );
                        } else
                        {
                            spawnIcon( centerX - 15, ( posY - body.frames[0].height ) + 10, 100 );
                        }
                    } else
                    if( !allied && typeCode != 11 )
                    {
                        spawnIcon( centerX, posY - body.frames[2].height, 100 );
                    }
                    if( kind == 6 )
                    {
                        spawnBurst( centerX, posY, true );
                    }
                    if( kind == 5 )
                    {
                        spawnBurst( opponent.centerX, posY, true );
                    }
                    spawnWeaponEffect();
                }
                body.tag++;
                if( body.tag >= 10 )
                {
                    done = true;
                }
                if( done )
                {
                    if( stage.tier == 15 )
                    {
                        spawnSmoke( centerX, posY, true );
                    }
                    body.tag = 0;
                    // typeCode 11 frames have different widths, so each sequence change re-pins
                    // the body to the right screen edge using the width of the frame about to
                    // show.
                    if( typeCode == 11 )
                    {
                        body.setOffset( Platform.screenRight - body.frames[3].width, body.y );
                        if( stage.unitKind == 91 )
                        {
                            body.setOffset( Platform.screenRight - body.frames[0].width, body.y );
                        }
                    }
                    body.selectSequence( 2, false );
                    body.repeats = 1;
                    state = 3;
                }
                break;
            }

            case 3:
            {
                // The target point is the opponent's centre, shifted left by half a missile width
                // so a missile drawn from its left edge ends up centred. spread is the sideways
                // gap between pieces: half the opponent's first-frame width minus 5.
                int targetX = opponent.centerX;
                if( missile != null )
                {
                    targetX = opponent.centerX - ( missile.width >> 1 );
                }
                int spread = ( opponent.body.frames[0].width >> 1 ) - 5;
                // The kind 10 move runs on fixed ticks. Tick 0 flashes and puts a label on the
                // opponent. Tick 6 lands the hit (or the pose when not local) and puts a second
                // label there, held in trail. Ticks 7 to 15 shake that label, 16 to 19 bring it
                // back to this unit and remove it, and tick 36 returns to rest and state 5.
                if( kind == 10 )
                {
                    if( timer == 0 )
                    {
                        setFlashColor( 14417960, 2, false );
                        spawnLabel( opponent.centerX, opponent.posY, 100, ( byte )7, 60 );
                    }
                    if( timer == 6 )
                    {
                        if( local )
                        {
                            spawnSmoke( opponent.centerX, posY, true );
                            spawnHitEffect( opponent.centerX, opponent.posY - game.dustSprite.height, true );
                            spawnGlow( opponent.centerX, opponent.anchorY, true );
                            game.startShake( 200, true );
                            opponent.setOffsetX( 4 );
                            opponent.beginHurt();
                            if( typeCode == 11 )
                            {
                                body.selectSequence( 0, false );
                                body.setOffset( Platform.screenRight - body.frames[0].width, body.y );
                            }
                        } else
                        {
                            opponent.showPose();
                        }
                        trail = spawnLabel( opponent.centerX, opponent.posY, 100, ( byte )7, 60 );
                        trail.repeats = 0;
                    }
                    if( timer > 6 && timer <= 15 )
                    {
                        // Even ticks give +2 and odd ticks −2, so the label shakes by 4 pixels
                        // from side to side.
                        int sign = ( timer & 1 ) == 0 ? 1 : -1;
                        trail.jitter = sign * 2;
                    }
                    if( timer == 16 )
                    {
                        // The label moves half the span back toward this unit.
                        trail.setOffset( trail.x - ( span >> 1 ), trail.y );
                    }
                    if( timer == 17 )
                    {
                        if( typeCode == 11 )
                        {
                            body.selectSequence( 4, false );
                            body.setOffset( Platform.screenRight - body.frames[1].width, body.y );
                        } else
                        {
                            body.selectSequence( 3, false );
                        }
                        trail.setOffset( posX + 17, anchorY - 5 );
                    }
                    if( timer == 18 )
                    {
                        trail.alive = false;
                    }
                    if( timer == 19 )
                    {
                        if( typeCode == 11 )
                        {
                            body.selectSequence( 2, false );
                            body.setOffset( Platform.screenRight - body.frames[3].width, body.y );
                        }
                        if( isMounted() )
                        {
                            spawnImpact( ( byte )4, body.x, body.labelY );
                        } else
                        {
                            spawnImpact( ( byte )4, posX + 23, anchorY + 3 );
                        }
                        if( local )
                        {
                            game.startShake( 200, false );
                        }
                    }
                    if( timer == 36 )
                    {
                        timer = 0;
                        body.selectSequence( 0, false );
                        if( typeCode == 11 )
                        {
                            body.setOffset( Platform.screenRight - body.frames[0].width, body.y );
                        }
                        state = 5;
                        stateTime = game.timeNow;
                    }
                    timer++;
                } else
                if( kind == 11 || kind == 12 )
                {
                    // l1 is the distance between the two centres, k2 a quarter of it and j3 the
                    // midpoint. Kind 12 puts smoke and a cloud at ticks 5, 7 and 10 at the
                    // midpoint, then a quarter further, then at the opponent. With centres 40 and
                    // 160 these are x 100, 130 and 160.
                    int l1 = opponent.centerX - centerX;
                    int k2 = l1 / 4;
                    int j3 = centerX + l1 / 2;
                    if( kind == 11 )
                    {
                        // Kind 11 scatters an icon each tick for ticks 0 to 10 within 20 pixels
                        // across and 15 up or down of the opponent's middle. Tick 1 also starts
                        // the shake.
                        if( timer <= 10 )
                        {
                            spawnIcon( opponent.centerX + Platform.random( -20, 20 ), opponent.anchorY + Platform.random( -15, 15 ), 50 );
                            if( timer == 1 )
                            {
                                if( local )
                                {
                                    if( allied )
                                    {
                                        setFlashColor( 0, 18, true );
                                    }
                                    game.startShake( 500, false );
                                    opponent.setOffsetX( 8 );
                                } else
                                {
                                    opponent.showPose();
                                }
                            }
                        }
                    } else
                    if( kind == 12 && ( timer == 5 || timer == 7 || timer == 10 ) )
                    {
                        if( timer == 7 )
                        {
                            j3 += k2;
                        }
                        if( timer == 10 )
                        {
                            j3 += k2 << 1;
                        }
                        spawnSmoke( j3, posY, true );
                        spawnCloud( j3, posY, 200, false );
                        game.startShake( 100, true );
                        if( allied && timer == 5 )
                        {
                            setFlashColor( 0, 18, true );
                        }
                    }
                    // Tick 14 lands the hit for both kinds, and tick 20 ends the move.
                    if( timer == 14 )
                    {
                        if( local )
                        {
                            if( kind == 12 )
                            {
                                spawnGlow( opponent.centerX, opponent.anchorY, true );
                                game.startShake( 200, false );
                                opponent.setOffsetX( 4 );
                            }
                            opponent.beginHurt();
                        } else
                        if( kind == 12 )
                        {
                            opponent.showPose();
                        }
                    }
                    if( timer == 20 )
                    {
                        timer = 0;
                        body.selectSequence( 0, false );
                        state = 5;
                        stateTime = game.timeNow;
                    }
                    timer++;
                } else
                if( kind == 3 || kind == 4 || kind == 7 || kind == 8 )
                {
                    // Tick 1 creates the pieces. Kinds 3 and 7 use one piece, or three for allied
                    // kind 3; kinds 4 and 8 use three. l is the radius of the kind 4 and 8 circle,
                    // at least 20 pixels.
                    int count = 1;
                    int l = spread < 20 ? 20 : spread;
                    if( timer == 1 )
                    {
                        int k1 = targetX;
                        pieceOriginX = targetX;
                        pieceOriginY = opponent.posY - missile.height;
                        if( kind == 4 || kind == 8 )
                        {
                            count = 3;
                            pieceOriginY -= 5;
                        }
                        if( allied && kind == 3 )
                        {
                            count = 3;
                            // Allied kind 3 sets l to 0, so its three angles stay 0. Its pieces
                            // stand in a row rather than circling.
                            l = 0;
                        }
                        pieces = new SpriteActor[count];
                        angles = new int[count];
                        // Pieces 0 to 2 start 120 degrees apart, offset 210 degrees for non-allied
                        // kind 4.
                        for( int k3 = 0; k3 < pieces.length; k3++ )
                        {
                            if( l != 0 )
                            {
                                angles[k3] = k3 * 120;
                            }
                            if( !allied && kind == 4 )
                            {
                                angles[k3] = ( angles[k3] + 210 ) % 360;
                            }
                            pieces[k3] = SpriteActor.create( missile, 0, 0, 0, 3, 100, ( byte )0 );
                            // Kinds 3 and 7 place the pieces in a row: piece 0 at targetX, piece 1
                            // spread to the right and piece 2 spread to the left. Allied pieces
                            // start a span to the left and move a quarter span a tick until tick 5
                            // snaps them into place.
                            if( kind != 8 && kind != 4 )
                            {
                                if( allied )
                                {
                                    pieces[k3].setOffset( k1 - span, opponent.posY - pieces[k3].height );
                                    pieces[k3].velocity = span / 4;
                                    pieces[k3].repeats = -1;
                                } else
                                {
                                    pieces[k3].setOffset( k1, opponent.posY - pieces[k3].height );
                                }
                                if( k3 == 0 )
                                {
                                    k1 = targetX + spread;
                                } else
                                {
                                    k1 = targetX - spread;
                                }
                            } else
                            {
                                // Kinds 4 and 8 place each piece on an ellipse around pieceOrigin.
                                // x uses radius l and y a third of it, with the products divided
                                // by 1024 (>>10).
                                pieces[k3].setOffset( pieceOriginX + ( l * ScreenBase.cos( angles[k3] ) >> 10 ), pieceOriginY + ( l * ScreenBase.sin( angles[k3] ) / 3 >> 10 ) );
                            }
                            pieces[k3].mirrored = true;
                            game.addSprite( pieces[k3] );
                        }

                        // Without local effects the opponent only strikes its pose; a local
                        // non-allied kind 7 flashes the screen instead.
                        if( !local )
                        {
                            opponent.showPose();
                        } else
                        if( !allied && kind == 7 )
                        {
                            setFlashColor( 0, 18, true );
                        }
                    }
                    // Tick 5 of the allied kind 3 and 7 moves stops the incoming pieces over the
                    // target and gives each two more repeats.
                    if( allied && ( kind == 7 || kind == 3 ) && timer == 5 )
                    {
                        int l2 = targetX;
                        for( int l3 = 0; l3 < pieces.length; l3++ )
                        {
                            pieces[l3].setOffset( l2, opponent.posY - pieces[l3].height );
                            if( l3 == 0 )
                            {
                                l2 = targetX + spread;
                            } else
                            {
                                l2 = targetX - spread;
                            }
                            pieces[l3].velocity = 0;
                            pieces[l3].repeats = 2;
                        }

                    }
                    if( timer > 1 && pieces != null )
                    {
                        // Allied kind 7 moves piece 0 randomly within half the opponent's width
                        // every tick and drops dust on every even tick. Tick 2 adds the big shake,
                        // flash and knock.
                        if( allied && kind == 7 )
                        {
                            if( timer == 2 )
                            {
                                pieces[0].repeats = 4;
                                game.startShake( 600, false );
                                setFlashColor( 0, 22, true );
                                opponent.setOffsetX( 10 );
                            }
                            int i3 = opponent.body.frames[0].width >> 1;
                            int i4 = targetX + Platform.random( -i3, i3 );
                            pieces[0].setOffset( i4, pieces[0].y );
                            if( ( timer & 1 ) == 0 )
                            {
                                SpriteActor dust = SpriteActor.create( game.dustSprite, 0, 0, -1, 1, 200, ( byte )0 );
                                dust.setOffset( i4, opponent.posY - dust.height );
                                dust.mirrored = true;
                                game.addSprite( dust );
                            }
                        }
                        // Kinds 4 and 8 keep the pieces on their ellipse every tick. Kind 8 and
                        // allied kind 4 advance each angle 30 degrees a tick, a full turn every 12
                        // ticks, and kind 8 drops dust under each piece every 6 ticks.
                        if( kind == 4 || kind == 8 )
                        {
                            if( timer == 2 )
                            {
                                for( int j4 = 0; j4 < pieces.length; j4++ )
                                {
                                    if( allied )
                                    {
                                        pieces[j4].repeats = 6;
                                    } else
                                    {
                                        pieces[j4].repeats = 3;
                                    }
                                }

                                if( allied && kind == 8 )
                                {
                                    game.startShake( 900, false );
                                    opponent.setOffsetX( 16 );
                                    setFlashColor( 0, 34, true );
                                }
                            }
                            if( allied && kind == 4 )
                            {
                                if( timer == 2 )
                                {
                                    setFlashColor( 0, 34, true );
                                }
                                if( timer == 22 )
                                {
                                    game.startShake( 500, false );
                                    opponent.setOffsetX( 8 );
                                    spawnCloud( opponent.centerX, opponent.posY, 500, false );
                                }
                            }
                            for( int k4 = 0; k4 < pieces.length; k4++ )
                            {
                                int k5 = l;
                                pieces[k4].setOffset( pieceOriginX + ( k5 * ScreenBase.cos( angles[k4] ) >> 10 ), pieceOriginY + ( k5 * ScreenBase.sin( angles[k4] ) / 3 >> 10 ) );
                                if( kind == 8 || ( allied && kind == 4 ) )
                                {
                                    angles[k4] = ( angles[k4] + 30 ) % 360;
                                }
                                if( kind == 8 && timer % 6 == 0 )
                                {
                                    SpriteActor dust = SpriteActor.create( game.dustSprite, 0, 0, -1, 1, 200, ( byte )0 );
                                    dust.setOffset( pieces[k4].x, ( pieces[k4].y + pieces[k4].height ) - dust.height );
                                    game.addSprite( dust );
                                }
                            }

                        }
                        // The move ends when piece 0 is no longer alive. A local move lands the
                        // hit here, then the timer resets and the break skips the tick increment
                        // below.
                        if( !pieces[0].alive )
                        {
                            if( local )
                            {
                                if( kind == 3 || kind == 4 )
                                {
                                    spawnGlow( opponent.centerX, opponent.anchorY, true );
                                }
                                game.startShake( 100, false );
                                opponent.setOffsetX( 2 );
                                if( allied && kind == 3 )
                                {
                                    game.startShake( 200, false );
                                    opponent.setOffsetX( 4 );
                                    game.setProgress( 3, 0 );
                                }
                                spawnHitEffect( opponent.centerX, opponent.posY - game.dustSprite.height, true );
                                opponent.beginHurt();
                            }
                            timer = 0;
                            body.selectSequence( 0, false );
                            state = 5;
                            stateTime = game.timeNow;
                            break;
                        }
                    }
                    timer++;
                } else
                if( kind == 5 || kind == 6 )
                {
                    // j5 is how many ticks a piece travels before it lands: 1 for kind 5 and 2 for
                    // kind 6. l5 is the distance it covers each tick. For kind 6 with span 120
                    // that is 60 a tick.
                    int j4 = 2;
                    int l4 = allied ? strikeSpan : span;
                    int j5 = 2;
                    if( kind == 5 )
                    {
                        j5 = 1;
                    }
                    int l5 = 0;
                    if( j5 != 0 )
                    {
                        l5 = l4 / j5;
                    }
                    // Kind 6 pieces start at this unit's centre (one missile width left of it for
                    // facing 1); kind 5 pieces start directly over the target.
                    int i6 = facing == 1 ? centerX - missile.width : centerX;
                    if( kind == 5 )
                    {
                        i6 = targetX;
                    }
                    // Piece count is 2, or 3 for allied kind 5 and for kind 6, and 6 for allied
                    // kind 6. Pieces stack upward in a column, each a missile height less one
                    // above the last. From the fourth piece a second column starts at the origin
                    // height, half a missile width back toward this unit.
                    if( timer == 1 )
                    {
                        pieceOriginX = targetX;
                        pieceOriginY = opponent.posY - missile.height;
                        if( kind == 6 )
                        {
                            j4 = 3;
                            if( allied )
                            {
                                j4 = 6;
                            }
                        } else
                        if( allied )
                        {
                            j4 = 3;
                        }
                        pieces = new SpriteActor[j4];
                        int j6 = pieceOriginY;
                        for( int k6 = 0; k6 < pieces.length; k6++ )
                        {
                            pieces[k6] = SpriteActor.create( missile, 0, 0, 0, -1, 100, ( byte )0 );
                            pieces[k6].setOffset( i6, j6 );
                            pieces[k6].visible = false;
                            pieces[k6].mirrored = true;
                            game.addSprite( pieces[k6] );
                            j6 -= missile.height - 1;
                            if( k6 == 2 )
                            {
                                j6 = pieceOriginY;
                                if( facing == 1 )
                                {
                                    i6 += missile.width >> 1;
                                } else
                                {
                                    i6 -= missile.width >> 1;
                                }
                            }
                        }

                    }
                    if( timer > 1 && pieces != null )
                    {
                        // After landing, the pieces follow a random x within 15 pixels of the
                        // target (less for a narrow opponent). Pieces other than 0 and 3 add up to
                        // 5 more. The second column, from piece 3 on, gets its own random x.
                        int k3 = opponent.body.frames[0].width >> 1;
                        if( k3 > 15 )
                        {
                            k3 = 15;
                        }
                        int l6 = targetX + Platform.random( -k3, k3 );
                        for( int i7 = 0; i7 < pieces.length; i7++ )
                        {
                            if( i7 == 3 )
                            {
                                l6 = targetX + Platform.random( -k3, k3 );
                            }
                            pieces[i7].tag++;
                            int j7 = 0;
                            if( i7 != 0 && i7 != 3 )
                            {
                                j7 = Platform.random( -5, 5 );
                            }
                            if( pieces[i7].tag > j5 )
                            {
                                // Allied kind 6 pieces dance for 18 ticks after landing, then fly
                                // off at speed 8: pieces 0 to 2 go one way and 3 to 5 the other.
                                // After that the branch skips them. Piece 0's departure flashes
                                // the screen and throws three sparks over the opponent.
                                if( allied && kind == 6 )
                                {
                                    if( pieces[i7].tag > j5 + 18 )
                                    {
                                        continue;
                                    }
                                    if( pieces[i7].tag == j5 + 18 )
                                    {
                                        if( i7 >= 3 )
                                        {
                                            pieces[i7].velocity = 8;
                                        } else
                                        {
                                            pieces[i7].velocity = -8;
                                        }
                                        if( i7 == 0 )
                                        {
                                            setFlashColor( 0xffffff, 9, true );
                                            for( int l7 = 0; l7 < 3; l7++ )
                                            {
                                                int i8 = opponent.centerX - ( sparkSprite.width >> 1 );
                                                int i9 = ( opponent.posY - pieces[0].height ) - ( pieces[0].height >> 1 );
                                                int k10 = 0;
                                                if( l7 == 1 )
                                                {
                                                    k10 = 6;
                                                }
                                                if( l7 == 2 )
                                                {
                                                    k10 = -6;
                                                }
                                                SpriteActor spark = SpriteActor.create( sparkSprite, 0, k10, 0, 2, 100, ( byte )0 );
                                                spark.setOffset( i8, i9 );
                                                spark.mirrored = true;
                                                game.addSprite( spark );
                                            }

                                        }
                                    }
                                }
                                pieces[i7].setOffset( l6 + j7, pieces[i7].y );
                                // Allied kind 5 presses the opponent's body down by one more pixel
                                // each tick. From 0 it reaches −1, −3, −6, −10 and −15, then stops
                                // because the check needs a value above −12. An opponent of
                                // category 11 is never pressed.
                                if( i7 == 0 && allied && kind == 5 && opponent.stage.unitCategory != 11 && opponent.body.jitter > -12 )
                                {
                                    opponent.body.jitter -= pieces[i7].tag - j5;
                                }
                            } else
                            {
                                // Before landing, kind 6 pieces slide toward the target l5 a tick,
                                // and piece 0 kicks up dust under itself.
                                if( kind == 6 )
                                {
                                    pieces[i7].setOffset( pieces[i7].x + l5, pieces[i7].y );
                                    if( i7 == 0 )
                                    {
                                        spawnHitEffect( pieces[i7].x, ( pieces[i7].y + pieces[i7].height ) - game.dustSprite.height, false );
                                    }
                                }
                                // On the landing tick a piece becomes visible and plays 3 times (6
                                // allied). Piece 0's landing makes the opponent react.
                                if( pieces[i7].tag == j5 )
                                {
                                    pieces[i7].visible = true;
                                    pieces[i7].repeats = 3;
                                    if( allied )
                                    {
                                        pieces[i7].repeats += 3;
                                    }
                                    if( i7 == 0 )
                                    {
                                        if( local )
                                        {
                                            opponent.setOffsetX( 8 );
                                        } else
                                        {
                                            opponent.showPose();
                                        }
                                        if( allied )
                                        {
                                            opponent.setOffsetX( 20 );
                                            game.startShake( 300, false );
                                        }
                                    }
                                }
                            }
                        }

                        // When piece 0 has finished, a local move undoes any press with a shake,
                        // shows dust and a glow, and starts the damage.
                        if( !pieces[0].alive )
                        {
                            if( local )
                            {
                                if( opponent.body.jitter != 0 )
                                {
                                    opponent.body.jitter = 0;
                                    game.startShake( 200, false );
                                }
                                spawnHitEffect( opponent.centerX - ( game.dustSprite.width >> 1 ), opponent.posY - game.dustSprite.height, false );
                                spawnGlow( opponent.centerX, opponent.anchorY, false );
                                opponent.beginHurt();
                            }
                            timer = 0;
                            body.selectSequence( 0, false );
                            state = 5;
                            stateTime = game.timeNow;
                            break;
                        }
                    }
                    timer++;
                }
                break;
            }

            // For opponents with unitKind 90 after round 5 whose target health is 0 or less, a
            // 30-tick finale plays. Phases 0 and 4 add two glows at random offsets, phase 8
            // flashes and adds a label, and phase 10 plays the opponent's sequence 4 five times. A
            // surviving opponent has phase set to 30, so the finale is skipped on the spot.
            case 5:
                if( opponent.stage.unitKind == 90 && game.round > 5 )
                {
                    if( opponent.targetHealth <= 0 )
                    {
                        int k11;
                        if( phase == 0 )
                        {
                            if( Platform.random( 1 ) == 1 )
                            {
                                k11 = 1;
                            } else
                            {
                                k11 = -1;
                            }
                            spawnGlow( opponent.centerX + Platform.random( 0, 10 ) * k11, opponent.body.y + Platform.random( 0, 5 ) * k11 + 8, true );
                            if( Platform.random( 1 ) == 1 )
                            {
                                k11 = 1;
                            } else
                            {
                                k11 = -1;
                            }
                            spawnGlow( opponent.centerX + Platform.random( 0, 10 ) * k11, opponent.body.y + Platform.random( 0, 5 ) * k11 + 8, true );
                        }
                        if( phase == 4 )
                        {
                            if( Platform.random( 1 ) == 1 )
                            {
                                k11 = 1;
                            } else
                            {
                                k11 = -1;
                            }
                            spawnGlow( opponent.centerX + Platform.random( 0, 10 ) * k11, opponent.body.y + Platform.random( 0, 3 ) * k11 + 8, true );
                            if( Platform.random( 1 ) == 1 )
                            {
                                k11 = 1;
                            } else
                            {
                                k11 = -1;
                            }
                            spawnGlow( opponent.centerX + Platform.random( 0, 10 ) * k11, opponent.body.y + Platform.random( 0, 3 ) * k11 + 8, true );
                        }
                        if( phase == 8 )
                        {
                            setFlashColor( 14417960, 2, false );
                            spawnLabel( opponent.centerX + 5, opponent.posY - 5, 100, ( byte )7, 60 );
                        }
                        if( phase == 10 )
                        {
                            opponent.body.selectSequence( 4, false );
                            opponent.body.repeats = 5;
                        }
                    } else
                    {
                        phase = 30;
                    }
                    phase++;
                    if( phase >= 30 )
                    {
                        state = 20;
                        stateTime = game.timeNow;
                    }
                    break;
                }
                // The unitKind 91 finale aims 20 pixels higher. At phases 10, 12 and 20 it also
                // switches the opponent through sequences 5, 4 and 6, re-pinning it to the right
                // edge for each new width.
                if( opponent.stage.unitKind == 91 && game.round > 5 )
                {
                    if( opponent.targetHealth <= 0 )
                    {
                        int l11;
                        if( phase == 0 )
                        {
                            if( Platform.random( 1 ) == 1 )
                            {
                                l11 = 1;
                            } else
                            {
                                l11 = -1;
                            }
                            spawnGlow( opponent.centerX + Platform.random( 0, 10 ) * l11, ( opponent.anchorY - 20 ) + Platform.random( 0, 5 ) * l11 + 8, true );
                            if( Platform.random( 1 ) == 1 )
                            {
                                l11 = 1;
                            } else
                            {
                                l11 = -1;
                            }
                            spawnGlow( opponent.centerX + Platform.random( 0, 10 ) * l11, ( opponent.anchorY - 20 ) + Platform.random( 0, 5 ) * l11 + 8, true );
                        }
                        if( phase == 4 )
                        {
                            if( Platform.random( 1 ) == 1 )
                            {
                                l11 = 1;
                            } else
                            {
                                l11 = -1;
                            }
                            spawnGlow( opponent.centerX + Platform.random( 0, 10 ) * l11, ( opponent.anchorY - 20 ) + Platform.random( 0, 3 ) * l11 + 8, true );
                            if( Platform.random( 1 ) == 1 )
                            {
                                l11 = 1;
                            } else
                            {
                                l11 = -1;
                            }
                            spawnGlow( opponent.centerX + Platform.random( 0, 10 ) * l11, ( opponent.anchorY - 20 ) + Platform.random( 0, 3 ) * l11 + 8, true );
                        }
                        if( phase == 8 )
                        {
                            setFlashColor( 14417960, 2, false );
                            spawnLabel( opponent.centerX + 5, opponent.posY - 20, 100, ( byte )7, 60 );
                        }
                        if( phase == 10 )
                        {
                            opponent.body.selectSequence( 5, false );
                            int l12 = opponent.body.frames[4].width;
                            opponent.body.setOffset( Platform.screenRight - l12, opponent.body.y );
                        }
                        if( phase == 12 )
                        {
                            opponent.body.selectSequence( 4, false );
                            int i13 = opponent.body.frames[5].width;
                            opponent.body.setOffset( Platform.screenRight - i13, opponent.body.y );
                        }
                        if( phase == 20 )
                        {
                            opponent.body.selectSequence( 6, false );
                            int j13 = opponent.body.frames[3].width;
                            opponent.body.setOffset( Platform.screenRight - j13, opponent.body.y );
                        }
                    } else
                    {
                        phase = 30;
                    }
                    phase++;
                    if( phase >= 30 )
                    {
                        state = 20;
                        stateTime = game.timeNow;
                    }
                    break;
                }
                // Ordinary endings wait 500 ms after stateTime before raising roundOver. Because
                // draining keeps refreshing stateTime, that is 500 ms after the bars settle.
                if( game.timeNow - stateTime >= 500L )
                {
                    roundOver = true;
                    // phase is cleared here and in state 20, so the next boss finale starts at 0.
                    phase = 0;
                    state = 0;
                    if( !local )
                    {
                        opponent.resetPose();
                    }
                }
                break;

            // State 20 follows a finale: another 500 ms wait before the round is declared over.
            case 20:
                if( game.timeNow - stateTime >= 500L )
                {
                    roundOver = true;
                    phase = 0;
                    state = 0;
                    if( !local )
                    {
                        opponent.resetPose();
                    }
                }
                break;

            default:
                break;
            }
            // Flipped bodies bob with a sine jitter during every state of this machine.
            if( body.flipped )
            {
                body.jitter = 2 * ScreenBase.sin( spinAngle ) >> 10;
                spinAngle = ( spinAngle + 10 ) % 360;
            }
        } else
        {
            switch( state )
            {
            default:
                break;

            // State 1 waits 200 ms, then chooses how the move starts. Casting plays sequence 4,
            // and tier 19 also rises 22 pixels and shifts 20. typeCode 2 and 7 (not tier 11) go to
            // the run-up in state 7. Tier 3, tier 11, typeCode 6, tier 19, unitKind 92 and all
            // others pick their opening sequence and go to state 2. An allied typeCode 6 at tier
            // 27 also goes to state 7.
            case 1:
                if( game.timeNow - stateTime >= 200L )
                {
                    if( isCasting() )
                    {
                        if( stage.tier == 19 )
                        {
                            if( facing == 0 )
                            {
                                body.setOffset( posX - 20, body.y - 22 );
                            } else
                            {
                                body.setOffset( posX + 20, body.y - 22 );
                            }
                            body.selectSequence( 4, false );
                        } else
                        {
                            body.selectSequence( 4, false );
                        }
                        state = 2;
                    } else
                    if( ( typeCode == 2 || typeCode == 7 ) && stage.tier != 11 )
                    {
                        state = 7;
                    } else
                    if( stage.tier == 3 )
                    {
                        body.selectSequence( 0, false );
                        state = 2;
                    } else
                    if( stage.tier == 11 )
                    {
                        body.selectSequence( 1, false );
                        state = 2;
                        if( allied )
                        {
                            spawnWeaponEffect();
                        }
                    } else
                    if( typeCode == 6 )
                    {
                        if( allied )
                        {
                            if( stage.tier == 27 )
                            {
                                state = 7;
                                spawnWeaponEffect();
                            } else
                            {
                                body.selectSequence( 1, false );
                                state = 2;
                                spawnWeaponEffect();
                            }
                        } else
                        {
                            body.selectSequence( 1, false );
                            state = 2;
                        }
                    } else
                    if( stage.tier == 19 && !isCasting() )
                    {
                        if( allied )
                        {
                            spawnWeaponEffect();
                        }
                        if( facing == 0 )
                        {
                            body.setOffset( posX - 24, body.y );
                        } else
                        {
                            body.setOffset( posX + 24, body.y );
                        }
                        body.selectSequence( 1, false );
                        state = 2;
                    } else
                    if( stage.unitKind == 92 )
                    {
                        if( allied )
                        {
                            spawnWeaponEffect();
                        }
                        body.selectSequence( 4, false );
                        body.setOffset( Platform.screenRight - body.frames[1].width, body.y );
                        state = 2;
                    } else
                    {
                        body.selectSequence( 1, false );
                        state = 2;
                    }
                }
                break;

            // State 2 plays the opening sequence once. The first tick sets one repeat and shows
            // the allied weapon effect. Non-allied typeCode 0 at tier 2 or more shakes on frame 2.
            // When the repeats run out, the move goes to state 3, and typeCode 8 stops moving.
            case 2:
                if( body.tag == 0 )
                {
                    body.repeats = 1;
                    spawnWeaponEffect();
                }
                if( !allied && typeCode == 0 && stage.tier >= 2 && body.frameIndex == 2 )
                {
                    game.startShake( 600, true );
                }
                boolean flag2 = false;
                if( body.repeats <= 0 )
                {
                    flag2 = true;
                }
                body.tag++;
                if( flag2 )
                {
                    if( typeCode == 0 )
                    {
                        game.startShake( 200, false );
                    }
                    if( typeCode == 8 )
                    {
                        body.velocity = 0;
                    }
                    body.tag = 0;
                    state = 3;
                }
                break;

            case 3:
                // flag3 marks the tick where the move ends (timer reaching l7, 10 by default), and
                // flag5 the tick where the hit lands. k5 is the distance to cover: strikeSpan when
                // allied, otherwise span.
                boolean flag3 = false;
                boolean flag5 = false;
                int k5 = allied ? strikeSpan : span;
                int l7 = 10;
                // Casting moves (action 21 or 27 with a weapon layer) use their own 16-tick
                // timeline. Tick 0 builds the aura from weapon frame 5 (frame 0 for tiers 11 and
                // 19) and places one on the opponent. Tick 1 hits, tick 5 adds a second aura
                // unless mounted, tick 7 plays the recovery sequence, and tick 16 goes straight to
                // state 4.
                if( isCasting() )
                {
                    if( timer == 0 )
                    {
                        Sprite auraFrames[] = new Sprite[1];
                        if( stage.tier != 11 && stage.tier != 19 )
                        {
                            auraFrames[0] = new Sprite( weaponSprite.frames[5], 0 );
                        } else
                        {
                            auraFrames[0] = new Sprite( weaponSprite.frames[0], 0 );
                        }
                        if( facing == 1 )
                        {
                            auraFrames[0] = new Sprite( auraFrames[0], 1 );
                            auraFrames[0].setAnchor( 20, auraFrames[0].width, auraFrames[0].height );
                        }
                        auraFrames[0].x = 0;
                        auraFrames[0].y = 0;
                        auraSprite = new SpriteActor( auraFrames );
                    }
                    if( timer == 0 )
                    {
                        SpriteActor aura = SpriteActor.create( auraSprite, 0, 0, 0, 1, 50, ( byte )0 );
                        int j11 = facing == 1 ? 38 - auraSprite.width : -38;
                        aura.setOffset( opponent.centerX + j11, opponent.anchorY - 35 );
                        // Mounted casting (action 21) puts the aura tighter against the opponent
                        // at its middle height and plays it six times instead of once.
                        if( isMounted() )
                        {
                            int i12 = facing == 1 ? 30 - auraSprite.width : -30;
                            aura.setOffset( opponent.centerX + i12, opponent.anchorY - ( auraSprite.height >> 1 ) );
                            aura.repeats = 6;
                        }
                        game.addSprite( aura );
                    }
                    if( timer == 1 )
                    {
                        flag5 = true;
                        if( local && !isMounted() )
                        {
                            spawnStars( 1, centerX + span, hitHeight != 0 ? opponent.posY - hitHeight : opponent.anchorY, 0, 100 );
                        }
                    }
                    if( timer == 5 && !isMounted() )
                    {
                        SpriteActor aura = SpriteActor.create( auraSprite, 0, 0, 0, 1, 50, ( byte )0 );
                        aura.setOffset( opponent.centerX - ( auraSprite.width >> 1 ), opponent.anchorY - 12 );
                        game.addSprite( aura );
                    }
                    if( timer == 7 )
                    {
                        if( isMounted() )
                        {
                            if( stage.tier == 19 )
                            {
                                body.setOffset( posX, body.y + 22 );
                                body.selectSequence( 6, false );
                            } else
                            {
                                body.selectSequence( 6, false );
                            }
                        } else
                        {
                            body.selectSequence( 5, false );
                        }
                        body.repeats = 1;
                    }
                    if( timer == 16 )
                    {
                        timer = 0;
                        state = 4;
                    }
                } else
                if( typeCode == 11 )
                {
                    // unitKind 90 shortens the move to 5 ticks and adds no steps of its own.
                    if( stage.unitKind == 90 )
                    {
                        l7 = 5;
                    } else
                    if( stage.unitKind == 92 )
                    {
                        // unitKind 92 runs 50 ticks allied or 35 otherwise. k10 is the distance
                        // from its body to the opponent, and j11 a third of it. Because + binds
                        // before >>, l11 is (body.x + k10) >> 1.
                        l7 = allied ? 50 : 35;
                        int k10 = body.x - opponent.posX;
                        int j11 = k10 / 3;
                        int l11 = body.x + k10 >> 1;
                        if( allied )
                        {
                            if( timer == 0 )
                            {
                                body.selectSequence( 1, false );
                                body.setOffset( Platform.screenRight - body.frames[2].width, body.y );
                            } else
                            if( timer >= 5 && timer <= 15 )
                            {
                                int k13;
                                if( Platform.random( 1 ) == 1 )
                                {
                                    k13 = 1;
                                } else
                                {
                                    k13 = -1;
                                }
                                int labelY = posY - body.label.height;
                                body.setOffset( body.x, ( labelY - body.frames[0].height - 8 ) + k13 * 2 );
                            } else
                            if( timer == 20 )
                            {
                                body.selectSequence( 2, false );
                                body.setOffset( Platform.screenRight - body.frames[3].width, body.y );
                            } else
                            if( timer != 21 && timer != 23 && timer != 26 )
                            {
                                // The allied version hits at tick 30, drops a label at 32, and at
                                // 45 sends a cloud back across from the right edge as a second
                                // hit.
                                if( timer == 30 )
                                {
                                    spawnGlow( opponent.centerX, hitHeight != 0 ? opponent.posY - hitHeight : opponent.anchorY, false );
                                    opponent.setOffsetX( 4 );
                                    body.selectSequence( 1, false );
                                    body.setOffset( Platform.screenRight - body.frames[2].width, body.y );
                                } else
                                if( timer == 32 )
                                {
                                    spawnLabel( Platform.screenRight - 10, body.y + ( body.frames[2].width + 30 ), 200, ( byte )7, 40 );
                                } else
                                if( timer == 45 )
                                {
                                    body.selectSequence( 2, false );
                                    body.setOffset( Platform.screenRight - body.frames[3].width, body.y );
                                    spawnCloud( Platform.screenRight + 20, body.y + ( body.frames[2].width + 10 ), 500, true );
                                    flag5 = true;
                                }
                            } else
                            {
                                if( timer == 23 )
                                {
                                    l11 -= j11;
                                }
                                if( timer == 26 )
                                {
                                    l11 -= j11 << 1;
                                }
                                spawnSmoke( l11, posY, true );
                                spawnCloud( l11, posY, 200, false );
                                game.startShake( 100, true );
                                if( allied && timer == 21 )
                                {
                                    setFlashColor( 0, 18, true );
                                }
                            }
                        } else
                        if( timer == 0 )
                        {
                            body.selectSequence( 1, false );
                            body.setOffset( Platform.screenRight - body.frames[2].width, body.y );
                        } else
                        if( timer >= 5 && timer <= 15 )
                        {
                            int l13;
                            if( Platform.random( 1 ) == 1 )
                            {
                                l13 = 1;
                            } else
                            {
                                l13 = -1;
                            }
                            int labelY = posY - body.label.height;
                            body.setOffset( body.x, ( labelY - body.frames[0].height - 8 ) + l13 * 2 );
                        } else
                        if( timer == 20 )
                        {
                            body.selectSequence( 2, false );
                            body.setOffset( Platform.screenRight - body.frames[3].width, body.y );
                        } else
                        if( timer != 21 && timer != 23 && timer != 26 )
                        {
                            if( timer == 30 )
                            {
                                flag5 = true;
                            } else
                            if( timer == 31 )
                            {
                                body.selectSequence( 0, false );
                                body.setOffset( Platform.screenRight - body.frames[0].width, body.y );
                            }
                        } else
                        {
                            // Here the smoke steps are 0, two thirds and the whole distance: with
                            // 90 that is l11, l11 − 60 and l11 − 90.
                            if( timer == 23 )
                            {
                                l11 -= j11 << 1;
                            }
                            if( timer == 26 )
                            {
                                l11 -= j11 * 3;
                            }
                            spawnSmoke( l11, posY, true );
                            spawnCloud( l11, posY, 200, false );
                            game.startShake( 100, true );
                            if( allied && timer == 21 )
                            {
                                setFlashColor( 0, 18, true );
                            }
                        }
                    }
                } else
                if( stage.tier == 19 )
                {
                    l7 = 16;
                    if( timer == 3 )
                    {
                        body.selectSequence( 7, false );
                        if( facing == 0 )
                        {
                            spawnSmoke( centerX, posY, true );
                            body.setOffset( -22, body.y - 20 );
                        } else
                        {
                            spawnSmoke( centerX, posY, true );
                            // Because + binds before >>, this x is half of screenRight plus the
                            // frame width: screenRight 176 and width 40 give 108.
                            body.setOffset( Platform.screenRight + body.frames[2].width >> 1, body.y - 20 );
                        }
                        if( allied )
                        {
                            int i12 = game.windSprite.height;
                            if( facing == 0 )
                            {
                                spawnBlast( opponent.centerX, opponent.posY, true, 1, 1, 200 );
                                spawnBlast( opponent.centerX + 6, opponent.posY - i12, true, 1, 1, 200 );
                                spawnBlast( opponent.centerX + 8, opponent.posY - i12 * 2, true, 1, 1, 200 );
                            } else
                            {
                                spawnBlast( opponent.centerX, opponent.posY, true, 1, -1, 200 );
                                spawnBlast( opponent.centerX - 6, opponent.posY - i12, true, 1, -1, 200 );
                                spawnBlast( opponent.centerX - 8, opponent.posY - i12 * 2, true, 1, -1, 200 );
                            }
                            game.startShake( 500, false );
                            opponent.setOffsetX( 8 );
                        }
                    }
                    if( timer == 10 )
                    {
                        if( facing == 0 )
                        {
                            body.setOffset( -body.frames[2].width, body.y );
                        } else
                        {
                            body.setOffset( Platform.screenRight + body.frames[2].width, body.y );
                        }
                    }
                    if( timer == 12 )
                    {
                        body.selectSequence( 2, false );
                        body.setOffset( posX + ( span << 1 ) / 3, body.y );
                        flag5 = true;
                    }
                    if( timer == 14 )
                    {
                        body.selectSequence( 7, false );
                        if( facing == 0 )
                        {
                            body.setOffset( -22, body.y );
                        } else
                        {
                            body.setOffset( Platform.screenRight + body.frames[2].width >> 1, body.y );
                        }
                    }
                } else
                if( allied && typeCode == 0 )
                {
                    // The allied typeCode 0, tier 3 move lasts 60 ticks. Tick 15 hops up 40 and
                    // back 50 with smoke, and ticks 16 to 19 fly off. Tick 30 flashes and
                    // re-enters from the far side at speed 70, leaving impacts each tick until
                    // half off the other side. Tick 43 adds stars, tick 50 hits and tick 55 lands
                    // 5 pixels in front of rest.
                    if( stage.tier == 3 )
                    {
                        l7 = 60;
                        if( timer == 0 )
                        {
                            spawnWeaponEffect();
                        }
                        if( timer == 8 )
                        {
                            body.selectSequence( 4, false );
                            body.repeats = 1;
                        }
                        if( timer == 15 )
                        {
                            spawnSmoke( centerX, posY, true );
                            if( facing == 1 )
                            {
                                body.setOffset( body.x + 50, body.y - 40 );
                            } else
                            {
                                body.setOffset( body.x - 50, body.y - 40 );
                            }
                            body.selectSequence( 5, false );
                            body.repeats = 1;
                        }
                        if( timer < 20 && timer > 15 )
                        {
                            if( facing == 1 )
                            {
                                body.velocity = 50;
                                body.acceleration = -30;
                                if( body.x > Platform.screenRight )
                                {
                                    // Jumping the timer to 21 also runs the tick-21 block below in
                                    // this same call, so the body stops at once.
                                    timer = 21;
                                    body.velocity = 0;
                                    body.acceleration = 0;
                                }
                            } else
                            {
                                body.velocity = -50;
                                body.acceleration = -30;
                                if( body.x + body.frames[3].width < 0 )
                                {
                                    timer = 21;
                                    body.velocity = 0;
                                    body.acceleration = 0;
                                }
                            }
                        }
                        if( timer == 21 )
                        {
                            body.velocity = 0;
                            body.acceleration = 0;
                        }
                        if( timer == 30 )
                        {
                            setFlashColor( -1, 20, false );
                            if( facing == 1 )
                            {
                                body.setOffset( Platform.screenRight + body.frames[3].width, posY - body.height );
                                body.velocity = -70;
                            } else
                            {
                                body.setOffset( -body.frames[3].width, posY - body.height );
                                body.velocity = 70;
                            }
                        }
                        if( timer > 30 && timer < 40 )
                        {
                            if( facing == 1 )
                            {
                                if( body.x + ( body.frames[3].width >> 1 ) < 0 )
                                {
                                    // Setting the timer to 40 also runs the tick-40 block below in
                                    // this same call.
                                    timer = 40;
                                    body.velocity = 0;
                                }
                                spawnImpactAt( ( byte )8, body.x + 5, body.y + body.frames[3].height, 3 );
                            } else
                            {
                                if( body.x > Platform.screenRight + ( body.frames[3].width >> 1 ) )
                                {
                                    timer = 40;
                                    body.velocity = 0;
                                }
                                spawnImpactAt( ( byte )9, ( body.x + body.frames[3].width ) - 5, body.y + body.frames[3].height, 3 );
                            }
                        }
                        if( timer == 40 )
                        {
                            if( !local )
                            {
                                opponent.showPose();
                            }
                            body.velocity = 0;
                        }
                        if( timer == 43 )
                        {
                            if( facing == 1 )
                            {
                                spawnStars( 1, opponent.posX + opponent.body.frames[0].width, body.y + body.frames[3].height, span, 100 );
                            } else
                            {
                                spawnStars( 1, opponent.posX, body.y + body.frames[3].height, span, 100 );
                            }
                        }
                        if( timer == 50 )
                        {
                            flag5 = true;
                        }
                        if( timer == 55 )
                        {
                            body.velocity = 0;
                            if( facing == 1 )
                            {
                                body.setOffset( posX + 5, posY - body.height );
                            } else
                            {
                                body.setOffset( posX - 5, posY - body.height );
                            }
                            body.selectSequence( 6, false );
                            body.repeats = 1;
                        }
                    } else
                    {
                        // Other allied typeCode 0 moves last 22 ticks. Tier 2 and up use a 3-tick
                        // delay and a 10-pixel hop, lower tiers 0 and 20. Tick 0 jumps halfway and
                        // up, tick delay+2 lands on the target and hits, and tick delay+14 strikes
                        // again with three stars. That gives ticks 0, 2, 10 and 14, or 0, 5, 13
                        // and 17.
                        l7 = 22;
                        boolean flag6 = stage.tier >= 2;
                        int l12 = flag6 ? 3 : 0;
                        int l13 = flag6 ? 10 : 20;
                        if( timer == 0 )
                        {
                            body.selectSequence( 7, false );
                            if( flag6 )
                            {
                                body.repeats = 1;
                            }
                            body.setOffset( posX + ( k5 >> 1 ), body.y - l13 );
                        }
                        if( timer == l12 + 2 )
                        {
                            body.selectSequence( 8, false );
                            body.setOffset( posX + k5, body.y + l13 );
                            spawnGlow( opponent.centerX, opponent.anchorY, false );
                            spawnSmoke( opponent.centerX, posY, true );
                            game.startShake( 200, false );
                            opponent.setOffsetX( 4 );
                        }
                        if( timer == l12 + 10 )
                        {
                            body.selectSequence( 6, false );
                        }
                        if( timer == l12 + 14 )
                        {
                            int i14 = body.x;
                            int j13 = body.frames[3].width;
                            // The stars start 10 pixels in from the body's leading edge: its left
                            // side for facing 1 and its right side for facing 0.
                            i14 += facing == 1 ? 10 : j13 - 10;
                            body.selectSequence( 2, false );
                            spawnStars( 3, i14, posY - hitHeight, 0, 150 );
                            flag5 = true;
                        }
                    }
                } else
                if( allied && stage.tier == 11 )
                {
                    // Allied tier 11 lasts 20 ticks. Tick 0 flashes, tick 3 jumps two thirds of
                    // the span and hits, and ticks 4 to 19 add two random stars a tick within 15
                    // pixels of the strike point.
                    l7 = 20;
                    if( timer == 0 )
                    {
                        setFlashColor( -1, 20, false );
                    } else
                    if( timer == 3 )
                    {
                        body.selectSequence( 2, false );
                        body.setOffset( posX + ( span << 1 ) / 3, body.y );
                        flag5 = true;
                        if( facing == 0 )
                        {
                            spawnStars( 1, opponent.posX + 2, body.y + 30, 1, 60 );
                        } else
                        {
                            spawnStars( 1, posX + ( span << 1 ) / 3 + 2, body.y + 30, 1, 60 );
                        }
                    } else
                    if( timer >= 4 && timer < 20 )
                    {
                        if( facing == 0 )
                        {
                            int i15;
                            if( Platform.random( 1 ) == 1 )
                            {
                                i15 = 1;
                            } else
                            {
                                i15 = -1;
                            }
                            spawnStars( 1, opponent.posX + Platform.random( 0, 15 ) * i15, body.y + 30 + Platform.random( 0, 15 ) * i15, 1, 60 );
                            int k15;
                            if( Platform.random( 1 ) == 1 )
                            {
                                k15 = 1;
                            } else
                            {
                                k15 = -1;
                            }
                            spawnStars( 1, opponent.posX + Platform.random( 0, 15 ) * k15, body.y + 30 + Platform.random( 0, 15 ) * k15, 1, 60 );
                        } else
                        {
                            int j15;
                            if( Platform.random( 1 ) == 1 )
                            {
                                j15 = 1;
                            } else
                            {
                                j15 = -1;
                            }
                            spawnStars( 1, posX + ( span << 1 ) / 3 + Platform.random( 0, 15 ) * j15, body.y + 30 + Platform.random( 0, 15 ) * j15, 1, 60 );
                            int l15;
                            if( Platform.random( 1 ) == 1 )
                            {
                                l15 = 1;
                            } else
                            {
                                l15 = -1;
                            }
                            spawnStars( 1, posX + ( span << 1 ) / 3 + Platform.random( 0, 15 ) * l15, body.y + 30 + Platform.random( 0, 15 ) * l15, 1, 60 );
                        }
                    }
                } else
                if( allied && typeCode == 4 && stage.tier < 18 )
                {
                    // Allied typeCode 4 below tier 18 lasts 20 ticks. Tick 1 leaves dust behind
                    // and jumps the full distance with a glow and shake, tick 9 plays sequence 3,
                    // and tick 11 hits with smoke.
                    l7 = 20;
                    if( timer == 1 )
                    {
                        spawnHitEffect( centerX - ( game.dustSprite.width >> 1 ), posY - game.dustSprite.height, false );
                        spawnGlow( opponent.centerX, opponent.anchorY, false );
                        body.selectSequence( 2, false );
                        body.setOffset( posX + k5, body.y );
                        game.startShake( 200, false );
                        opponent.setOffsetX( 4 );
                    }
                    if( timer == 9 )
                    {
                        body.selectSequence( 3, false );
                    }
                    if( timer == 11 )
                    {
                        body.selectSequence( 7, false );
                        spawnSmoke( opponent.centerX, posY, true );
                        flag5 = true;
                    }
                } else
                if( allied && stage.tier == 27 )
                {
                    // Allied tier 27 jumps on tick 1 and hits. The jump covers k5 against
                    // opponents with unitKind 90 to 92 and twice k5 otherwise.
                    if( timer == 1 )
                    {
                        body.selectSequence( 5, false );
                        if( opponent.stage.unitKind >= 90 && opponent.stage.unitKind <= 92 )
                        {
                            body.setOffset( posX + k5, posY - body.height );
                        } else
                        {
                            body.setOffset( posX + ( k5 << 1 ), posY - body.height );
                        }
                        flag5 = true;
                    }
                } else
                if( timer == 0 )
                {
                    body.selectSequence( 2, false );
                    if( typeCode == 5 )
                    {
                        if( allied )
                        {
                            spawnSmoke( centerX, posY, true );
                        }
                        spawnStars( allied ? 3 : 1, centerX, posY - hitHeight, span, 300 );
                    }
                    if( allied && ( typeCode == 8 || typeCode == 4 ) )
                    {
                        if( stage.tier != 18 && stage.tier != 19 )
                        {
                            spawnSmoke( centerX, posY, true );
                            spawnStars( 3, centerX, opponent.anchorY, span, 300 );
                        } else
                        {
                            spawnSmoke( opponent.centerX, posY, true );
                        }
                    }
                    if( typeCode == 0 )
                    {
                        if( stage.tier == 3 )
                        {
                            body.repeats = 1;
                            body.setOffset( posX + k5 / 2, body.y );
                        } else
                        {
                            spawnHitEffect( centerX - ( game.dustSprite.width >> 1 ), posY - game.dustSprite.height, false );
                            body.setOffset( posX + k5 / 2, body.y );
                        }
                    } else
                    if( typeCode == 2 )
                    {
                        if( stage.tier == 11 )
                        {
                            if( facing == 0 )
                            {
                                spawnStars( 1, opponent.posX + 3, body.y + 30, 0, 400 );
                            } else
                            {
                                spawnStars( 1, posX + ( span << 1 ) / 3 + 3, opponent.anchorY - 2, 0, 400 );
                            }
                            body.setOffset( posX + ( span << 1 ) / 3, body.y );
                            if( facing == 0 )
                            {
                                spawnSmoke( body.x + body.frames[0].width, posY, true );
                            } else
                            {
                                spawnSmoke( posX, posY, true );
                            }
                        } else
                        {
                            body.setOffset( posX + ( span << 1 ) / 3, body.y );
                        }
                    } else
                    if( typeCode == 6 )
                    {
                        body.setOffset( posX + ( k5 << 1 ), body.y );
                    } else
                    if( typeCode == 7 )
                    {
                        body.setOffset( posX + k5, posY - body.height );
                        if( local )
                        {
                            spawnSmoke( opponent.centerX, posY, true );
                        }
                    } else
                    if( typeCode != 5 && typeCode != 10 && typeCode != 11 )
                    {
                        body.setOffset( posX + k5, body.y );
                    }
                    if( stage.currentAction != 35 )
                    {
                        flag5 = true;
                    }
                }
                // Action 35 replaces the tick-0 hit. Allied moves drop a trail copy on tick 0, and
                // on tick 1 for typeCode 11, each half a trail width further along, and hit on
                // tick 2. Otherwise only typeCode 11 drops one on tick 0, and the hit is on tick
                // 1. unitKind 92 is excluded from both.
                if( stage.currentAction == 35 && allied && stage.unitKind != 92 )
                {
                    if( ( timer == 0 || timer == 1 && typeCode == 11 ) && trail != null )
                    {
                        byte sequence[] =
                        {
                            0, 1, 1, 1, 0
                        };
                        trail.setSequence( sequence );
                        SpriteActor trailCopy = SpriteActor.create( trail, 0, 0, 0, 1, 100, ( byte )0 );
                        trailCopy.setOffset( opponent.centerX + timer * ( trail.width >> 1 ) - ( trail.width >> 1 ), posY - trail.height );
                        trailCopy.mirrored = true;
                        game.addSprite( trailCopy );
                    }
                    if( timer == 2 )
                    {
                        flag5 = true;
                    }
                } else
                if( stage.currentAction == 35 && stage.unitKind != 92 )
                {
                    if( timer == 0 && typeCode == 11 && trail != null )
                    {
                        byte sequence[] =
                        {
                            0, 1, 1, 1, 0
                        };
                        trail.setSequence( sequence );
                        SpriteActor trailCopy = SpriteActor.create( trail, 0, 0, 0, 1, 100, ( byte )0 );
                        trailCopy.setOffset( opponent.centerX + timer * ( trail.width >> 1 ) - ( trail.width >> 1 ), posY - trail.height );
                        trailCopy.mirrored = true;
                        game.addSprite( trailCopy );
                    }
                    if( timer == 1 )
                    {
                        flag5 = true;
                    }
                }
                if( timer >= l7 )
                {
                    flag3 = true;
                }
                // A local hit shakes, glows and adds smoke for tier 3 and for non-casting typeCode
                // 2. The allied version adds more shake, progress and an impact. It then starts
                // the opponent's damage through beginHurt. Without local effects the opponent only
                // poses, and its health is left as it was.
                if( flag5 )
                {
                    if( local )
                    {
                        game.startShake( 100, false );
                        spawnGlow( opponent.centerX, hitHeight != 0 ? opponent.posY - hitHeight : opponent.anchorY, false );
                        if( stage.tier != 11 )
                        {
                            if( stage.tier == 3 )
                            {
                                spawnSmoke( opponent.centerX, posY, true );
                            } else
                            if( typeCode == 2 && stage.tier != 11 && !isCasting() )
                            {
                                spawnSmoke( opponent.centerX, posY, true );
                            }
                        }
                        if( allied )
                        {
                            if( typeCode == 6 )
                            {
                                spawnSmoke( opponent.centerX, posY, true );
                            }
                            game.startShake( 200, false );
                            game.setProgress( 3, 0 );
                            spawnImpact( ( byte )2, opponent.centerX, opponent.anchorY );
                        }
                        opponent.beginHurt();
                        opponent.setOffsetX( 4 );
                    } else
                    {
                        opponent.showPose();
                    }
                }
                timer++;
                // Casting moves leave state 3 by their own tick-16 exit, so they are excluded
                // here. Everyone else plays recovery sequence 3 (not typeCode 4 at tier % 4 of 2
                // or 3; unitKind 92 returns to sequence 0). typeCode 2 and 7 then run back through
                // state 10; the rest go to state 4.
                if( flag3 && !isCasting() )
                {
                    timer = 0;
                    if( typeCode != 4 || stage.tier % 4 < 2 )
                    {
                        if( stage.unitKind == 92 )
                        {
                            body.selectSequence( 0, false );
                            body.setOffset( Platform.screenRight - body.frames[0].width, body.y );
                        } else
                        {
                            body.selectSequence( 3, false );
                        }
                    }
                    state = 4;
                    if( ( typeCode == 2 || typeCode == 7 ) && stage.tier != 11 )
                    {
                        state = 10;
                    }
                }
                break;

            // State 4 puts the body back at rest on sequence 0, starts the closing wait and,
            // without local effects, releases the opponent's pose.
            case 4:
                placeWeapon();
                state = 5;
                body.selectSequence( 0, false );
                stateTime = game.timeNow;
                if( !local )
                {
                    opponent.resetPose();
                }
                break;

            // Same finales as the first machine. Here the end also needs 150 ms since stateTime,
            // and it clears the state directly instead of passing through state 20.
            case 5:
                if( opponent.stage.unitKind == 90 && game.round > 5 )
                {
                    if( opponent.targetHealth <= 0 )
                    {
                        int k16;
                        if( phase == 0 )
                        {
                            if( Platform.random( 1 ) == 1 )
                            {
                                k16 = 1;
                            } else
                            {
                                k16 = -1;
                            }
                            spawnGlow( opponent.centerX + Platform.random( 0, 10 ) * k16, opponent.body.y + Platform.random( 0, 5 ) * k16 + 8, true );
                            if( Platform.random( 1 ) == 1 )
                            {
                                k16 = 1;
                            } else
                            {
                                k16 = -1;
                            }
                            spawnGlow( opponent.centerX + Platform.random( 0, 10 ) * k16, opponent.body.y + Platform.random( 0, 5 ) * k16 + 8, true );
                        }
                        if( phase == 4 )
                        {
                            if( Platform.random( 1 ) == 1 )
                            {
                                k16 = 1;
                            } else
                            {
                                k16 = -1;
                            }
                            spawnGlow( opponent.centerX + Platform.random( 0, 10 ) * k16, opponent.body.y + Platform.random( 0, 3 ) * k16 + 8, true );
                            if( Platform.random( 1 ) == 1 )
                            {
                                k16 = 1;
                            } else
                            {
                                k16 = -1;
                            }
                            spawnGlow( opponent.centerX + Platform.random( 0, 10 ) * k16, opponent.body.y + Platform.random( 0, 3 ) * k16 + 8, true );
                        }
                        if( phase == 8 )
                        {
                            setFlashColor( 14417960, 2, false );
                            spawnLabel( opponent.centerX + 5, opponent.posY - 5, 100, ( byte )7, 60 );
                        }
                        if( phase == 10 )
                        {
                            opponent.body.selectSequence( 4, false );
                            opponent.body.repeats = 5;
                        }
                    } else
                    {
                        phase = 30;
                    }
                    phase++;
                    if( phase >= 30 && game.timeNow - stateTime >= 150L )
                    {
                        phase = 0;
                        roundOver = true;
                        state = 0;
                    }
                    break;
                }
                if( opponent.stage.unitKind == 91 && game.round > 5 )
                {
                    if( opponent.targetHealth <= 0 )
                    {
                        int l16;
                        if( phase == 0 )
                        {
                            if( Platform.random( 1 ) == 1 )
                            {
                                l16 = 1;
                            } else
                            {
                                l16 = -1;
                            }
                            spawnGlow( opponent.centerX + Platform.random( 0, 10 ) * l16, ( opponent.anchorY - 20 ) + Platform.random( 0, 5 ) * l16 + 8, true );
                            if( Platform.random( 1 ) == 1 )
                            {
                                l16 = 1;
                            } else
                            {
                                l16 = -1;
                            }
                            spawnGlow( opponent.centerX + Platform.random( 0, 10 ) * l16, ( opponent.anchorY - 20 ) + Platform.random( 0, 5 ) * l16 + 8, true );
                        }
                        if( phase == 4 )
                        {
                            if( Platform.random( 1 ) == 1 )
                            {
                                l16 = 1;
                            } else
                            {
                                l16 = -1;
                            }
                            spawnGlow( opponent.centerX + Platform.random( 0, 10 ) * l16, ( opponent.anchorY - 20 ) + Platform.random( 0, 3 ) * l16 + 8, true );
                            if( Platform.random( 1 ) == 1 )
                            {
                                l16 = 1;
                            } else
                            {
                                l16 = -1;
                            }
                            spawnGlow( opponent.centerX + Platform.random( 0, 10 ) * l16, ( opponent.anchorY - 20 ) + Platform.random( 0, 3 ) * l16 + 8, true );
                        }
                        if( phase == 8 )
                        {
                            setFlashColor( 14417960, 2, false );
                            spawnLabel( opponent.centerX + 5, opponent.posY - 20, 100, ( byte )7, 60 );
                        }
                        if( phase == 10 )
                        {
                            opponent.body.selectSequence( 5, false );
                            int i17 = opponent.body.frames[4].width;
                            opponent.body.setOffset( Platform.screenRight - i17, opponent.body.y );
                        }
                        if( phase == 12 )
                        {
                            opponent.body.selectSequence( 4, false );
                            int j17 = opponent.body.frames[5].width;
                            opponent.body.setOffset( Platform.screenRight - j17, opponent.body.y );
                        }
                        if( phase == 20 )
                        {
                            opponent.body.selectSequence( 6, false );
                            int k17 = opponent.body.frames[3].width;
                            opponent.body.setOffset( Platform.screenRight - k17, opponent.body.y );
                        }
                    } else
                    {
                        phase = 30;
                    }
                    phase++;
                    if( phase >= 30 && game.timeNow - stateTime >= 150L )
                    {
                        phase = 0;
                        roundOver = true;
                        state = 0;
                    }
                    break;
                }
                // Ordinary endings raise roundOver 150 ms after the bars settle.
                if( game.timeNow - stateTime >= 150L )
                {
                    roundOver = true;
                    state = 0;
                }
                break;

            // State 7 is the run-up and state 9 the run-back. Each lasts 4 ticks: 10 for the
            // allied run-up, always 4 for typeCode 7 and 20 for typeCode 6. The run-up leads to
            // state 8 (typeCode 6 goes straight to state 3) and the run-back to state 4. A
            // typeCode 2 move thus goes 1, 7, 8, 3, 10, 9, 4, 5.
            case 7:
            case 9:
                boolean crit = allied && state == 7;
                int j5 = crit ? 10 : 4;
                if( typeCode == 7 )
                {
                    j5 = 4;
                }
                if( typeCode == 6 )
                {
                    j5 = 20;
                }
                if( timer == 0 )
                {
                    if( state == 7 )
                    {
                        spawnWeaponEffect();
                    }
                    // On tick 0 typeCode 7 just plays sequence 1 at rest. The allied run-up plays
                    // sequence 7 with smoke (typeCode 6 plays sequence 1 once). Other cases play
                    // sequence 1 with a small shake a third of the span out.
                    if( typeCode == 7 )
                    {
                        body.selectSequence( 1, false );
                        placeWeapon();
                    } else
                    if( crit )
                    {
                        if( typeCode == 6 )
                        {
                            body.selectSequence( 1, false );
                            body.repeats = 1;
                        } else
                        {
                            body.selectSequence( 7, false );
                            spawnSmoke( centerX, posY, true );
                        }
                    } else
                    {
                        body.selectSequence( 1, false );
                        game.startShake( 100, true );
                        body.setOffset( posX + span / 3, body.y );
                    }
                }
                // typeCode 6 at tick 10 plays sequence 4 with smoke and dust, and parks the body
                // at the bottom-right corner of the screen until the attack moves it again.
                if( typeCode == 6 && timer == 10 )
                {
                    body.selectSequence( 4, false );
                    spawnSmoke( centerX, posY, true );
                    spawnHitEffect( centerX, posY - game.dustSprite.height, true );
                    body.setOffset( Platform.screenRight, Platform.screenBottom );
                }
                timer++;
                if( timer == j5 )
                {
                    timer = 0;
                    if( state == 7 )
                    {
                        state = 8;
                        if( typeCode == 6 )
                        {
                            state = 3;
                        }
                    } else
                    {
                        state = 4;
                    }
                }
                break;

            case 8:
            case 10:
                // States 8 and 10 hold sequence 3 for 4 ticks (2 for typeCode 7), then go to state
                // 3 or 9. The allied approach leaves dust at this unit; other cases shake and
                // stand two thirds of the span out.
                int frameCount = typeCode != 7 ? 4 : 2;
                if( timer == 0 )
                {
                    // At the start of the run-back the opponent's pose is released when effects
                    // aren't local.
                    if( !local && state == 10 )
                    {
                        opponent.resetPose();
                    }
                    body.selectSequence( 3, false );
                    if( allied && state == 8 )
                    {
                        spawnHitEffect( centerX - ( game.dustSprite.width >> 1 ), posY - game.dustSprite.height, false );
                    } else
                    {
                        game.startShake( 100, true );
                        body.setOffset( posX + ( span << 1 ) / 3, body.y );
                    }
                }
                timer++;
                if( timer == frameCount )
                {
                    timer = 0;
                    if( state == 8 )
                    {
                        state = 3;
                    } else
                    {
                        state = 9;
                    }
                }
                break;
            }
        }
        // Kinds 0 and 1 also bob flipped bodies, except during the attack in state 3, where the
        // moves set the body's position themselves.
        if( body.flipped && state != 3 && ( kind == 0 || kind == 1 ) )
        {
            body.jitter = 2 * ScreenBase.sin( spinAngle ) >> 10;
            spinAngle = ( spinAngle + 10 ) % 360;
        }
    }


    /**
     * Starts the next logged turn, or returns false once every event in the log has been played.
     * Each event record is a byte array. Index 0 picks the acting unit (0 is the left unit,
     * anything else is the right unit). Index 1 is 0 when the effects are shown locally,
     * index 2 is 0 when the move is allied, index 5 is the damage dealt to the opponent and index
     * 6 is the health the actor gains. The record must hold at least seven bytes.
     */
    public static boolean beginTurn()
    {
        if( World.eventIndex >= World.eventLog.size() )
        {
            return false;
        }
        byte event[] = ( byte[] )World.eventLog.elementAt( World.eventIndex );
        BattleUnit battleUnit = event[0] == 0 ? World.leftUnit : World.rightUnit;
        battleUnit.local = event[1] == 0;
        battleUnit.allied = event[2] == 0;
        // Target health is current health minus the damage byte: 30 with damage 12 gives 18. The
        // (byte) cast keeps the low 8 bits, so a result outside −128 to 127 wraps.
        battleUnit.opponent.damage = event[5];
        battleUnit.opponent.prevHealth = battleUnit.opponent.health;
        battleUnit.opponent.targetHealth = ( byte )( battleUnit.opponent.health - battleUnit.opponent.damage );
        battleUnit.prevHealth = battleUnit.health;
        // The actor's own target adds byte 6: 20 plus 5 gives 25. It only animates if beginHurt
        // later finds the actor below this target.
        battleUnit.targetHealth = ( byte )( battleUnit.health + event[6] );
        battleUnit.effectsShown = false;
        roundOver = false;
        // State 1 with a fresh stateTime starts the actor's 100 or 200 ms wait in update. The
        // event index is read here but not changed.
        battleUnit.state = 1;
        battleUnit.stateTime = battleUnit.game.timeNow;
        battleUnit.body.mirrored = true;
        if( battleUnit.opponent != null )
        {
            battleUnit.opponent.body.mirrored = false;
        }
        return true;
    }


    /**
     * Clears the event log and its index and lowers roundOver, leaving beginTurn with nothing to
     * play.
     */
    public static void resetRound()
    {
        roundOver = false;
        World.eventLog.removeAllElements();
        World.eventIndex = 0;
    }


    /**
     * Sets the body's shakeCount to strength; callers pass 2 to 20, with larger numbers for bigger
     * hits.
     */
    private void setOffsetX( int strength )
    {
        body.shakeCount = strength;
    }


    /**
     * Called on the target by the attacker. It starts the target's drain, and if the attacker is
     * below its own target it starts the attacker's heal too, so both bars move together.
     */
    private void beginHurt()
    {
        hurtPending = true;
        if( opponent.health < opponent.targetHealth )
        {
            opponent.healPending = true;
        }
    }


    /**
     * Only allied moves show it: an impact above the body, at a height chosen by tier, plus a
     * 12-tick flash with colour −1.
     */
    private void spawnWeaponEffect()
    {
        if( !allied )
        {
            return;
        }
        SpriteActor effectSprite = SpriteActor.create( game.impactSprite, 0, 0, 0, 1, 100, ( byte )0 );
        effectSprite.setOffset( centerX - ( effectSprite.width >> 1 ), ( posY - body.frames[1].height ) - effectSprite.height );
        if( stage.tier == 3 )
        {
            effectSprite.setOffset( centerX - ( effectSprite.width >> 1 ), posY - body.frames[0].height - ( effectSprite.height >> 1 ) );
        } else
        if( stage.tier == 7 )
        {
            effectSprite.setOffset( centerX - ( effectSprite.width >> 1 ), posY - body.frames[1].height );
        } else
        if( stage.tier == 19 )
        {
            effectSprite.setOffset( centerX - ( effectSprite.width >> 1 ), ( posY - body.frames[0].height ) - 10 );
        } else
        if( stage.tier == 18 )
        {
            effectSprite.setOffset( centerX - ( effectSprite.width >> 1 ), ( posY - body.frames[0].height ) - 10 );
        }
        effectSprite.mirrored = true;
        game.addSprite( effectSprite );
        setFlashColor( -1, 12, false );
    }


    /**
     * Target reaction when the attacker's effects aren't local. typeCode 11 drops 5 pixels
     * (unitKind 92 also plays sequence 4). Others play sequence 3 once (sequence 1 for typeCode 7
     * and tier 3), rise 6 and step 4 pixels away from the opponent.
     */
    private void showPose()
    {
        if( typeCode == 11 )
        {
            if( stage.unitKind == 90 )
            {
                body.setOffset( posX, body.y + 5 );
            } else
            if( stage.unitKind == 91 )
            {
                body.setOffset( Platform.screenRight - body.frames[0].width, body.y + 5 );
            } else
            if( stage.unitKind == 92 )
            {
                body.setOffset( Platform.screenRight - body.frames[1].width, body.y + 5 );
                body.selectSequence( 4, false );
            }
        } else
        {
            body.selectSequence( 3, false );
            if( typeCode == 7 )
            {
                body.selectSequence( 1, false );
            }
            if( stage.tier == 3 )
            {
                body.selectSequence( 1, false );
            }
            body.repeats = 1;
            int nudge;
            if( facing == 1 )
            {
                nudge = 4;
            } else
            {
                nudge = -4;
            }
            body.setOffset( posX + nudge, body.y - 6 );
        }
    }


    /**
     * Undoes showPose: sequence 0 and the rest position from placeWeapon.
     */
    private void resetPose()
    {
        body.selectSequence( 0, false );
        placeWeapon();
    }


    /**
     * Draws the label panel. Facing 0 uses the top margin and facing 1 the area below the lane. inset
     * centres the panel in a bar taller than 13 (15 gives 1).
     */
    public final void drawLabel( Graphics g, int x, int y )
    {
        int top = marginX + y;
        int inset = barHeight - 13 >> 1;
        if( facing == 1 )
        {
            top = areaTop + laneY + padding + y;
        }
        g.setClip( 0, 0, game.width, game.height );
        game.drawPanelAt( g, panelLabels, x, top + inset );
    }


    /**
     * Draws this unit's panel, its health number and its health cells. The panel is the padding
     * plus bar height: above areaTop for facing 0 and below the lane for facing 1, with its own
     * colours and style.
     */
    public final void drawHealthBar( Graphics g, int x, int y )
    {
        int panelTop = areaTop - padding;
        if( facing == 1 )
        {
            panelTop = areaTop + laneY;
        }
        int frameHeight = padding + barHeight;
        int frameY = areaTop - frameHeight;
        int edgeColor = 3890583;
        int fillColor = 6061751;
        int style = 13;
        if( facing == 1 )
        {
            frameY = areaTop + laneY;
            edgeColor = 4195840;
            fillColor = 11157567;
            style = 14;
        }
        Widget.drawFrame( g, 0, frameY, game.areaWidth, frameHeight, style, fillColor, edgeColor, 0, 5, 1, 12, 15 );
        g.setClip( 0, 0, game.width, game.height );
        int textY = panelTop + y;
        if( facing == 1 )
        {
            textY += 5;
        }
        Platform.drawText( g, String.valueOf( health ), x, textY + 6, 0, 6 );
        // Cells start after room for two digits: a digit width of 5 gives x + (5 + 1) × 2 + 2 = x
        // + 14, since + binds before <<. The row top sits a quarter of (padding − 5) below the
        // text, minus half a cell.
        int left = x + ( ( Platform.digitSprites[0].width + 1 << 1 ) + 2 );
        int top = textY + ( padding - 5 >> 2 ) - ( hpCells[0].height >> 1 );
        int cellWidth = hpCells[0].width;
        int cellHeight = hpCells[0].height;
        // each cell shows half a health point per pixel column
        byte fullCells = ( byte )( ( health << 1 ) / cellWidth );
        byte fullRest = ( byte )( ( health << 1 ) % cellWidth );
        byte maxCells = ( byte )( ( maxHealth << 1 ) / cellWidth );
        byte maxRest = ( byte )( ( maxHealth << 1 ) % cellWidth );
        int fullY = top;
        int emptyY = top;
        int fullX = left;
        int emptyX = left;
        // Row 1 holds cells 0 and 1, and every cell from index 2 goes on row 2. Background cells
        // draw first and health cells over them. The health row only wraps when at least 2 full
        // cells exist, so with one full cell the partial cell stays on row 1.
        for( int n = 0; n <= maxCells; n++ )
        {
            if( n == 2 )
            {
                if( n <= fullCells )
                {
                    fullX = left;
                    fullY += cellHeight + 2;
                }
                emptyY += cellHeight + 2;
                emptyX = left;
            }
            if( n < maxCells )
            {
                // The first cell of each row is clipped one pixel in from its left side.
                if( emptyX == left )
                {
                    g.setClip( emptyX + 1, emptyY, cellWidth - 1, cellHeight );
                }
                hpCells[1].draw( g, emptyX, emptyY );
                if( emptyX == left )
                {
                    g.setClip( 0, 0, game.areaWidth, game.height );
                }
                emptyX += cellWidth;
            }
            if( n < fullCells )
            {
                if( fullX == left )
                {
                    g.setClip( fullX + 1, fullY, cellWidth - 1, cellHeight );
                }
                hpCells[0].draw( g, fullX, fullY );
                if( fullX == left )
                {
                    g.setClip( 0, 0, game.areaWidth, game.height );
                }
                fullX += cellWidth;
            }
        }
        // The leftover columns of the last cell are drawn by clipping a whole cell to that width.
        // Health 18 on 10-pixel cells is 36 columns: 3 full cells and a 6-column piece. Max 25 is
        // 50 columns: 5 cells and no piece.
        if( maxRest != 0 )
        {
            if( emptyX == left )
            {
                g.setClip( emptyX + 1, emptyY, maxRest - 1, cellHeight );
            } else
            {
                g.setClip( emptyX, emptyY, maxRest, cellHeight );
            }
            hpCells[1].draw( g, emptyX, emptyY );
        }
        if( fullRest != 0 )
        {
            if( fullX == left )
            {
                g.setClip( fullX + 1, fullY, fullRest - 1, cellHeight );
            } else
            {
                g.setClip( fullX, fullY, fullRest, cellHeight );
            }
            hpCells[0].draw( g, fullX, fullY );
        }
    }


    /**
     * Draws the ground strip standing on the lane bottom: ending at originX for facing 0, starting
     * there for facing 1, and clipped to originX wide. Pieces are laid left to right partWidth
     * apart, starting clipOffset from the left edge.
     */
    public final void drawParts( Graphics g, int dx, int dy )
    {
        int left = dx + game.originX - totalWidth;
        int top = ( areaTop + laneY ) - parts[0].height + dy;
        if( facing == 1 )
        {
            left = dx + game.originX;
        }
        g.setClip( left, top, game.originX, parts[0].height );
        int pieceX = left + clipOffset;
        for( int n = 0; n < partCount; n++ )
        {
            // The last piece is checked before the first, so a one-piece strip shows the right-end
            // image unless that piece is activeIndex.
            if( n != activeIndex )
            {
                if( n == partCount - 1 )
                {
                    parts[2].draw( g, pieceX, top );
                } else
                if( n == 0 )
                {
                    parts[0].draw( g, pieceX, top );
                } else
                {
                    parts[1].draw( g, pieceX, top );
                }
            } else
            {
                parts[1].draw( g, pieceX, top );
            }
            pieceX += partWidth;
        }

    }


    /**
     * Builds the weapon layer for typeCodes 0, 2, 4 and 7; every other type returns with
     * weaponSprite left null. The type bit of the current action picks the row group, faction and
     * SPECIAL_IDS pick the row, and tier and action then override it. A matching POSE_OFFSETS row
     * places each image.
     */
    private void loadPoses()
    {
        if( typeCode != 0 && typeCode != 2 && typeCode != 4 && typeCode != 7 )
        {
            return;
        }
        // partIds refers to the shared static row; useAlternatePose() and the partIds[3]
        // assignment work on a copy, so the table stays the same for every later unit.
        switch( Unit.getTypeBit( stage.currentAction ) )
        {
        case 1:
            if( stage.faction == 2 )
            {
                if( canUseGroundPose() )
                {
                    partIds = ANIM_SETS[6];
                } else
                {
                    partIds = ANIM_SETS[9];
                }
            } else
            if( canUseGroundPose() )
            {
                partIds = ANIM_SETS[0];
                useAlternatePose();
            } else
            {
                partIds = ANIM_SETS[3];
            }
            // Tier 3 replaces the choice: rows 16 and 15 for unitKind 0 (16 in level 1 after round
            // 2) and row 20 for others.
            if( stage.tier == 3 )
            {
                if( stage.unitKind == 0 && game.level == 1 && game.round > 2 )
                {
                    partIds = ANIM_SETS[16];
                } else
                if( stage.unitKind == 0 )
                {
                    partIds = ANIM_SETS[15];
                } else
                {
                    partIds = ANIM_SETS[20];
                }
            }
            // unitKind 0 at tier 2 or 3 picks by action: 101 and 102 get rows 24 and 26 or 25 and
            // 27, other actions rows 0 and 15.
            if( stage.unitKind == 0 )
            {
                if( stage.tier == 2 )
                {
                    if( stage.currentAction == 101 )
                    {
                        partIds = ANIM_SETS[24];
                    } else
                    if( stage.currentAction == 102 )
                    {
                        partIds = ANIM_SETS[26];
                    } else
                    {
                        partIds = ANIM_SETS[0];
                    }
                } else
                if( stage.tier == 3 )
                {
                    if( stage.currentAction == 101 )
                    {
                        partIds = ANIM_SETS[25];
                    } else
                    if( stage.currentAction == 102 )
                    {
                        partIds = ANIM_SETS[27];
                    } else
                    {
                        partIds = ANIM_SETS[15];
                    }
                }
            }
            if( typeCode == 4 )
            {
                poseOffsets = POSE_OFFSETS[4];
            } else
            if( typeCode == 0 )
            {
                if( stage.tier == 3 )
                {
                    poseOffsets = POSE_OFFSETS[0];
                } else
                {
                    poseOffsets = POSE_OFFSETS[9];
                }
            } else
            if( typeCode == 2 || typeCode == 6 || typeCode == 7 )
            {
                poseOffsets = POSE_OFFSETS[2];
            }
            break;

        case 2:
            if( stage.faction == 2 )
            {
                if( canUseGroundPose() )
                {
                    partIds = ANIM_SETS[7];
                } else
                {
                    partIds = ANIM_SETS[10];
                }
            } else
            if( canUseGroundPose() )
            {
                partIds = ANIM_SETS[1];
                useAlternatePose();
            } else
            {
                partIds = ANIM_SETS[4];
            }
            if( stage.tier == 11 )
            {
                partIds = ANIM_SETS[17];
            }
            if( stage.tier == 19 )
            {
                partIds = ANIM_SETS[19];
            }
            if( typeCode == 4 )
            {
                if( stage.tier % 4 < 2 )
                {
                    poseOffsets = POSE_OFFSETS[5];
                } else
                {
                    // For the higher typeCode 4 forms the row is copied and frame 3 takes frame
                    // 0's image, leaving the shared row untouched.
                    poseOffsets = POSE_OFFSETS[7];
                    byte row[] = partIds;
                    partIds = new byte[row.length];
                    System.arraycopy( row, 0, partIds, 0, row.length );
                    partIds[3] = partIds[0];
                }
                if( stage.tier == 19 )
                {
                    poseOffsets = POSE_OFFSETS[13];
                }
            } else
            if( typeCode == 2 || typeCode == 7 )
            {
                poseOffsets = POSE_OFFSETS[8];
                if( stage.tier == 11 )
                {
                    poseOffsets = POSE_OFFSETS[11];
                }
            }
            break;

        case 4:
            if( stage.faction == 2 )
            {
                if( canUseGroundPose() )
                {
                    partIds = ANIM_SETS[8];
                } else
                {
                    partIds = ANIM_SETS[11];
                }
            } else
            if( canUseGroundPose() )
            {
                partIds = ANIM_SETS[2];
                useAlternatePose();
            } else
            {
                partIds = ANIM_SETS[5];
            }
            if( stage.tier == 3 )
            {
                partIds = ANIM_SETS[16];
            } else
            if( stage.tier == 11 )
            {
                partIds = ANIM_SETS[18];
            }
            if( typeCode == 4 )
            {
                poseOffsets = POSE_OFFSETS[6];
            } else
            if( typeCode == 0 )
            {
                if( stage.tier == 3 )
                {
                    poseOffsets = POSE_OFFSETS[1];
                } else
                if( stage.tier % 4 < 2 )
                {
                    poseOffsets = POSE_OFFSETS[1];
                } else
                {
                    poseOffsets = POSE_OFFSETS[10];
                }
            } else
            if( typeCode == 2 || typeCode == 6 || typeCode == 7 )
            {
                poseOffsets = POSE_OFFSETS[3];
                if( stage.tier == 11 )
                {
                    poseOffsets = POSE_OFFSETS[12];
                }
            }
            break;

        default:
            partIds = null;
            break;
        }
        if( partIds == null )
        {
            return;
        }
        // Each entry n loads weapon image "w" + n, one per body frame. poseOffsets must hold a
        // pair for each, and body needs at least as many frames.
        Sprite weaponFrames[] = new Sprite[partIds.length];
        for( int i = 0; i < partIds.length; i++ )
        {
            weaponFrames[i] = new Sprite( "w" + partIds[i], true );
        }

        if( facing == 1 )
        {
            for( int l = 0; l < weaponFrames.length; l++ )
            {
                weaponFrames[l] = new Sprite( weaponFrames[l], 1 );
                weaponFrames[l].setAnchor( 20, weaponFrames[l].width, weaponFrames[l].height );
            }

        }
        weaponSprite = new SpriteActor( weaponFrames );
        for( int j = 0; j < weaponFrames.length; j++ )
        {
            int weaponX = poseOffsets[j << 1];
            byte weaponY = poseOffsets[( j << 1 ) + 1];
            // Placement matches the head: facing 1 measures x from the frame's right edge, and y
            // puts the image's bottom weaponY above the frame's bottom.
            if( facing == 1 )
            {
                weaponX = ( body.frames[j].width - weaponX ) - weaponSprite.frames[j].width;
            }
            weaponSprite.frames[j].translate( weaponX + body.frames[j].x, ( body.frames[j].height - weaponSprite.frames[j].height ) - weaponY + body.frames[j].y );
        }

        body.backLayer = weaponSprite;
    }


    /**
     * True unless the current action is one of SPECIAL_IDS. Those actions take the later rows of
     * ANIM_SETS and skip the pose swap.
     */
    private boolean canUseGroundPose()
    {
        for( int i = 0; i < SPECIAL_IDS.length; i++ )
        {
            if( stage.currentAction == SPECIAL_IDS[i] )
            {
                return false;
            }
        }

        return true;
    }


    /**
     * True only when a weapon layer was built and the action is 21 or 27; those moves take the
     * casting timeline in state 3.
     */
    private boolean isCasting()
    {
        if( weaponSprite == null )
        {
            return false;
        }
        if( stage.currentAction != 27 && stage.currentAction != 21 )
        {
            return false;
        } else
        {
            return true;
        }
    }


    /**
     * True for action 21 alone, without checking for a weapon layer. The casting steps use it to
     * hug the opponent and to skip the second aura and the stars.
     */
    private boolean isMounted()
    {
        if( stage.currentAction == 21 )
        {
            return true;
        } else
        {
            return false;
        }
    }


    /**
     * For units with a pose swap, weapon images 1, 4 and 7 are replaced by 2, 5 and 8. The change
     * is made in a copy, so the shared row keeps its images for later units.
     */
    private void useAlternatePose()
    {
        if( !Unit.hasPoseSwap( stage.currentAction ) )
        {
            return;
        }
        byte row[] = partIds;
        partIds = new byte[row.length];
        System.arraycopy( row, 0, partIds, 0, row.length );
        for( int i = 0; i < partIds.length; i++ )
        {
            if( partIds[i] == 1 )
            {
                partIds[i] = 2;
            } else
            if( partIds[i] == 4 )
            {
                partIds[i] = 5;
            } else
            if( partIds[i] == 7 )
            {
                partIds[i] = 8;
            }
        }

    }

}
