/*
 * Models one piece on a tile board: its tile position and stats, a byte state machine that
 * update() advances each tick and draw() renders each frame, range searches that fill reachable
 * and the shared TileMap.markers grid, damage and healing arithmetic, and a rising-number plus
 * HP-bar animation. A unit is recorded on the board by its cellType, either in board.unitIds or,
 * after occupy(), in board.unitMap, and -128 marks an empty cell throughout. Entering state 4 or 8
 * pushes the unit's cellType onto the static actionHistory stack. Only the unit on top of that
 * stack plays its effect, and drawHpBar or a direct death pops it. Skill scripts read by
 * readSkillData are keyed by action code and started through GameCanvas.scriptPlayer, so
 * readSkillData must run before update(), die() or stop(). The board, the effect sprites and
 * several counters are static and shared by every unit.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Unit {
    /**
     * Cleared when any unit enters state 8 and set again by die(); shared by all units.
     */
    public static boolean ready = true;
    public boolean visible = false;
    /* 煙雾图片 */
    private static Image smokeImage;
    public String name = "";
    /**
     * Horizontal pixels moved per tick while walking; at stepDelay 1 a cell takes two ticks, so 16
     * pixels across.
     */
    private byte moveRange = 8;
    /**
     * Vertical pixels moved per tick while walking, giving 8 pixels per cell at stepDelay 1.
     */
    private byte moveSpeed = 4;
    /**
     * Board id of this unit; the constructor stores the given index plus one. It is written into
     * the board layers, pushed onto actionHistory and used to take the unit out of TileMap.units.
     */
    public byte cellType;
    public byte kind;
    /**
     * Shared by every unit; each constructor call replaces it, so all units work on the board
     * passed last.
     */
    private static TileMap board;
    /**
     * Pixel centre of the unit's tile, set by updateScreenPos and shifted tick by tick while
     * walking; draw() adds the board offset to it.
     */
    public int screenX;
    public int screenY;
    public AnimatedSprite sprite;
    private static AnimatedSprite smokeSprite;
    private static AnimatedSprite roleSprite;
    /* hp */
    private static AnimatedSprite hpSprite;
    private static AnimatedSprite baozhouSprite;
    /**
     * State before the last setState call; drawHpBar and state 13 return to it.
     */
    private byte prevState;
    /* 翻转标志 */
    public boolean turnPending;
    /* 方向 */
    public byte direction;
    public boolean finished;
    /* 步数 */
    private byte stepIndex = 0;
    /**
     * Index of the next path element; update() walks from the last element down to 0, so element 0
     * is the final cell.
     */
    private short pathIndex;
    /**
     * update() moves pixels every tick but commits the cell only once stepIndex reaches this
     * value, so 1 means two ticks per cell.
     */
    private byte stepDelay = 1;
    /**
     * Cells as byte[2] {col, row}, set by findPath or setPath.
     */
    public Vector path;
    /**
     * Side number: only camp 0 earns experience and shows the state 6 smoke, state 11 hits only
     * units outside camp 0, and a walking camp 1 unit does not pull the cursor.
     */
    public byte camp = 4;
    /**
     * Result of the range searches: one row per cell, col then row, plus a third entry the search
     * uses for remaining range or step index; state 11 damages units standing on these cells.
     */
    public byte[][] reachable;
    /**
     * Cells one move may cover before update() stops it; readUnitData keeps maxMoveDist at ten
     * times this.
     */
    public int movePoints = 4;
    public int maxMoveDist = 40;
    public int speed = 4;
    /* 攻击 */
    public int attack = 10;
    /* HP */
    public int hp;
    /* 防御 */
    public int defense = 0;
    public int price;
    /* 目标 */
    public Unit target;
    /* 最大hp */
    public int maxHp = 100;
    /* 伤害 */
    public int damage;
    /**
     * Value computed by receiveDamage before it is capped by maxHp and by the hp left.
     */
    public int lastDamage;
    public int counter;
    public boolean locked;
    public byte[] buffer;
    public Unit partner;
    public int extra;
    /* 重复 */
    public boolean repeatable;
    /* 持续  时间 */
    private byte animDuration;
    /**
     * Drift frame of a type 1 unit, counted up to animDuration.
     */
    private byte animFrame;
    /**
     * Frame counter for drawHpBar's number reveal; reset to 0 when a hit, death or heal effect
     * ends.
     */
    private int pauseTimer;
    /**
     * Set once the hit, death or heal effect has finished; from then on each draw hands the unit
     * to GameCanvas until drawHpBar clears it.
     */
    public boolean attacking;
    /* 行动计时 */
    public int actionTicks;
    /**
     * Cleared while the damage display runs and set again when drawHpBar settles the unit.
     */
    public boolean canAct = true;
    public boolean bursting = false;
    public boolean ghost = false;
    /**
     * Up to four cells exactly minRange steps from the unit, filled by the range searches; later
     * cells at that distance are not recorded.
     */
    public static int[][] attackCells;
    /**
     * Cell being walked into, copied from the path when a step starts and committed when it ends.
     */
    private byte[] nextCell = new byte[2];
    /**
     * Per-direction pixel signs for the unit while walking, indexed by direction 0 to 3 and scaled
     * by moveRange and moveSpeed.
     */
    private static final byte[] dirOffsetX = { -1, 1, -1, 1 };
    private static final byte[] dirOffsetY = { -1, 1, 1, -1 };
    /**
     * Board scroll signs, each the negation of the unit's own sign, so a followed unit stays at
     * the same screen place while the map moves under it.
     */
    private static final byte[] mapDy = { 1, -1, -1, 1 };
    private static final byte[] mapDx = { 1, -1, 1, -1 };
    /**
     * Current state: 1 walks, 4 and 8 show a hit and a death, 10 a heal, 11 an area attack, 13 to
     * 15 end in removal, and die() sets -128.
     */
    public byte state;
    /**
     * Set when the state 5 approach finishes; update() then leaves the unit alone.
     */
    public boolean arrived = false;
    /**
     * Tick counter of the state 5 approach, shared by all units and reset to 0 when an approach
     * ends.
     */
    public static int aiStep = 0;
    public boolean hidden;
    public byte lastRow = 0;
    /* 技能 */
    public byte skill = 0;
    /**
     * Lets cueId 3 fire only once per damage sequence; drawHpBar clears it.
     */
    private static boolean introShown = false;
    /**
     * Tile column and row; board arrays are indexed [row][col].
     */
    public byte col;
    public byte row;
    public boolean paused;
    /**
     * Set by occupy(): the unit is then recorded as -cellType in board.unitMap instead of cellType
     * in board.unitIds.
     */
    private boolean flipped = false;
    /**
     * Whether walking scrolls the board with this unit; select() moves it from one unit to
     * another.
     */
    private boolean followCamera = true;
    /* 单位类型 */
    public byte type;
    public boolean moving;
    /**
     * Set by readUnitData for a unit still named "duiyou" after the roster pass, which is then
     * removed at once.
     */
    public boolean isPlayer = false;
    public int rank = 1;
    public byte[][] altPath;
    /**
     * Pairs of bytes read by readPathData.
     */
    private Vector slots;
    /**
     * Trigger codes: actionA scripts are offered on every update, actionB scripts at death, and
     * code 0 on stop().
     */
    private static byte actionA;
    private static byte actionB;
    /**
     * Action codes in the order readSkillData reads their blocks: 0, actionA, actionB.
     */
    private static byte[] actionCodes;
    /**
     * Scripts keyed by the decimal string of an action code; entry i of a skillPaths vector runs
     * when entry i of the matching skillTriggers vector passes.
     */
    public Hashtable skillPaths;
    public Hashtable skillTriggers;
    /**
     * Set by remove() and die(); draw() skips removed units and state 11 does not damage them.
     */
    public boolean removed = false;
    public boolean showSmoke = false;
    public int smokeX = 0;
    public int smokeY = 0;
    /**
     * Alternates between 0 and 1 each state 6 frame to jitter the smoke position.
     */
    private int animTick = 0;
    /**
     * Stack of cellTypes pushed by setState for states 4 and 8; historyDepth is its size and the
     * array holds 10.
     */
    private static byte[] actionHistory;
    public static byte historyDepth;
    /**
     * Fixed-point position in thousandths of a pixel set by the state 5 approach; zeroed when it
     * ends.
     */
    public int moveX = 0;
    public int moveY = 0;
    /* 单位经验值 */
    public int expPoints = 0;
    /**
     * Experience per level; gainExp subtracts it on each level-up.
     */
    private int expPerLevel = 50;
    /* 升级 */
    public int level = 0;
    /**
     * Set by the first gainExp award and cleared when a camp 0 unit enters state 6, so one award
     * counts between state 6 entries.
     */
    public boolean expTaken = false;
    /**
     * Vertical correction after a two-by-one step, indexed by direction: 1 moves screenY down and
     * 2 moves it up by turnAngle.
     */
    private static final byte[] turnOffset = new byte[] { 2, 1, 1, 2 };
    /**
     * Set when the current step spans two cells one way and one the other; consumed when the step
     * ends.
     */
    private boolean turning;
    private int stepCounter = 0;
    private byte turnAngle;
    private byte turnDir;

    /**
     * The first unit loads the shared smoke, role and heal sprites and later units reuse them. A
     * failed smoke image load is printed and leaves smokeImage null, which type 1 units later hand
     * to AnimatedSprite.overlayImageAlt. Every unit starts in state 0 with 100 hp, level 0 and no
     * experience.
     */
    public Unit(final TileMap board, final byte cellTypeIndex, final byte kind) {
        this.stepDelay = 1;
        this.cellType = (byte)(cellTypeIndex + 1);
        Unit.board = board;
        this.kind = kind;
        if (Unit.smokeSprite == null) {
            Unit.smokeSprite = new AnimatedSprite("/res/smokeEffect.act", "/res/smokeEffect.png");
            Unit.roleSprite = new AnimatedSprite("/res/showRole.act", "/res/showRole.png");
            Unit.hpSprite = new AnimatedSprite("/res/incomeHp.act", "/res/incomeHp.png");
        }
        try {
            if (Unit.smokeImage == null) {
                Unit.smokeImage = GameCanvas.loadImage("/res/smokeEffect.png");
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        // setState also records the old state in prevState, so prevState starts at 0.
        this.setState((byte)0);
        this.removed = false;
        this.hp = 100;
        this.level = 0;
        this.expPoints = 0;
    }

    /* 广度搜索攻击范围并标记地图 */
    public final void markRangeAttack(final int maxRange, final boolean blockedByUnits, final int minRange) {
        // Breadth-first search: reachable serves as the queue, each row holding col, row and the
        // range left at that cell, and i walks it while queued grows. A neighbour is queued once,
        // when it is free on the board and not yet queued, with one less range; cells with 0 range
        // left do not expand. The queue holds at most 256 cells.
        Unit.attackCells = new int[4][2];
        int attackCount = 0;
        int queued = 0;
        if (this.reachable != null) {
            TileMap.markers = null;
        }
        // markers is replaced by a fresh zero grid either way; -1 marks cells the search reached
        // and 1 marks attack cells.
        TileMap.markers = new byte[TileMap.mapHeight][TileMap.mapWidth];
        this.reachable = new byte[256][3];
        this.reachable[0][0] = this.col;
        this.reachable[0][1] = this.row;
        this.reachable[0][2] = (byte)maxRange;
        // The origin is marked reached but never as an attack cell.
        TileMap.markers[this.row][this.col] = -1;
        ++queued;
        for (int i = 0; i < queued; ++i) {
            for (byte dir = 0; dir < 4; ++dir) {
                final byte rangeLeft = this.reachable[i][2];
                int found = 0;
                if (rangeLeft >= 1) {
                    final byte[] next = Unit.board.nextStep(this.reachable[i][0], this.reachable[i][1], dir, (byte)1);
                    if (next == null) {
                        // A rejected step clears TileMap.pathBlocked so the flag does not stay set
                        // after the search.
                        if (TileMap.pathBlocked) {
                            TileMap.pathBlocked = false;
                        }
                    }
                    else if (!Unit.board.isOccupied(next[0], next[1], blockedByUnits)) {
                        // A linear scan of every queued cell rules out duplicates, so the search
                        // costs the queue length squared.
                        for (int k = 0; k < queued; ++k) {
                            if (this.reachable[k][0] == next[0] && this.reachable[k][1] == next[1]) {
                                found = 1;
                                break;
                            }
                        }
                        if (found == 0) {
                            this.reachable[queued][0] = next[0];
                            this.reachable[queued][1] = next[1];
                            this.reachable[queued][2] = (byte)(rangeLeft - 1);
                            TileMap.markers[next[1]][next[0]] = -1;
                            // Cells whose distance equals minRange become attack cells. With
                            // maxRange 3 and minRange 2 the origin holds 3, its neighbours 2 and
                            // theirs 1; 1 equals 3 - 2, so cells two steps away are marked 1 and
                            // the first four are stored in attackCells.
                            if (rangeLeft - 1 == maxRange - minRange) {
                                TileMap.markers[next[1]][next[0]] = 1;
                                if (attackCount < Unit.attackCells.length) {
                                    Unit.attackCells[attackCount][0] = next[0];
                                    Unit.attackCells[attackCount][1] = next[1];
                                    ++attackCount;
                                }
                            }
                            ++queued;
                        }
                    }
                }
            }
        }
        // Only the outer array is trimmed: arraycopy copies row references, so each row keeps its
        // three entries and the two-byte rows allocated here are dropped.
        final byte[][] trimmed = new byte[queued][2];
        System.arraycopy(this.reachable, 0, trimmed, 0, queued);
        this.reachable = null;
        this.reachable = trimmed;
    }

    /* 可达目标 */
    public final void markRangeMove(final int maxRange, final boolean blockedByUnits, final int minRange) {
        // Same breadth-first search as markRangeAttack, but TileMap.markers is left untouched, so
        // reachable and attackCells change without altering the map overlay.
        Unit.attackCells = new int[4][2];
        int attackCount = 0;
        int queued = 0;
        this.reachable = new byte[256][3];
        this.reachable[0][0] = this.col;
        this.reachable[0][1] = this.row;
        this.reachable[0][2] = (byte)maxRange;
        ++queued;
        for (int i = 0; i < queued; ++i) {
            for (byte dir = 0; dir < 4; ++dir) {
                final byte rangeLeft = this.reachable[i][2];
                int found = 0;
                if (rangeLeft >= 1) {
                    final byte[] next = Unit.board.nextStep(this.reachable[i][0], this.reachable[i][1], dir, (byte)1);
                    if (next == null) {
                        if (TileMap.pathBlocked) {
                            TileMap.pathBlocked = false;
                        }
                    }
                    else if (!Unit.board.isOccupied(next[0], next[1], blockedByUnits)) {
                        for (int k = 0; k < queued; ++k) {
                            if (this.reachable[k][0] == next[0] && this.reachable[k][1] == next[1]) {
                                found = 1;
                                break;
                            }
                        }
                        if (found == 0) {
                            this.reachable[queued][0] = next[0];
                            this.reachable[queued][1] = next[1];
                            this.reachable[queued][2] = (byte)(rangeLeft - 1);
                            // Same distance test as markRangeAttack: cells exactly minRange steps
                            // away are stored, at most four.
                            if (rangeLeft - 1 == maxRange - minRange && attackCount < Unit.attackCells.length) {
                                Unit.attackCells[attackCount][0] = next[0];
                                Unit.attackCells[attackCount][1] = next[1];
                                ++attackCount;
                            }
                            ++queued;
                        }
                    }
                }
            }
        }
        // As in markRangeAttack, rows keep three entries after trimming.
        final byte[][] trimmed = new byte[queued][2];
        System.arraycopy(this.reachable, 0, trimmed, 0, queued);
        this.reachable = null;
        this.reachable = trimmed;
    }

    /* 可达路径移动，格子绘制 */
    public final void computeReachable(final int maxSteps, final boolean flag) {
        // Walks straight out from the unit in each of the four directions for up to maxSteps steps
        // instead of searching all paths. The third entry of each row is the 0-based step index
        // along its ray. With 100 rows, 1 + 4 * maxSteps must stay at or below 100, so maxSteps
        // may be at most 24.
        if (this.reachable != null) {
            TileMap.markers = null;
        }
        int queued = 0;
        TileMap.markers = new byte[TileMap.mapHeight][TileMap.mapWidth];
        this.reachable = new byte[100][3];
        this.reachable[0][0] = this.col;
        this.reachable[0][1] = this.row;
        this.reachable[0][2] = (byte)maxSteps;
        TileMap.markers[this.row][this.col] = -1;
        ++queued;
        for (int dir = 0; dir < 4; ++dir) {
            byte x = this.reachable[0][0];
            byte y = this.reachable[0][1];
            for (int step = 0; step < maxSteps; ++step) {
                // nextStep returning null ends the ray.
                final byte[] next = Unit.board.nextStep(x, y, (byte)dir, (byte) -1);
                if (next == null) {
                    break;
                }
                // An occupied cell does not advance x and y, so each later step in this direction
                // tries the same cell again and the ray adds nothing more.
                if (!Unit.board.isOccupied(next[0], next[1], false)) {
                    this.reachable[queued][0] = next[0];
                    this.reachable[queued][1] = next[1];
                    this.reachable[queued][2] = (byte)step;
                    x = next[0];
                    y = next[1];
                    TileMap.markers[next[1]][next[0]] = -1;
                    ++queued;
                }
            }
        }
        final byte[][] trimmed = new byte[queued][2];
        System.arraycopy(this.reachable, 0, trimmed, 0, queued);
        this.reachable = null;
        this.reachable = trimmed;
    }

    /* 可达路径收集 */
    public final void collectReachable(final int maxSteps, final boolean flag) {
        // Same straight-line walk as computeReachable, without writing TileMap.markers.
        int queued = 0;
        this.reachable = new byte[100][3];
        this.reachable[0][0] = this.col;
        this.reachable[0][1] = this.row;
        this.reachable[0][2] = (byte)maxSteps;
        ++queued;
        for (int dir = 0; dir < 4; ++dir) {
            byte x = this.reachable[0][0];
            byte y = this.reachable[0][1];
            for (int step = 0; step < maxSteps; ++step) {
                final byte[] next = Unit.board.nextStep(x, y, (byte)dir, (byte) -1);
                if (next == null) {
                    break;
                }
                if (!Unit.board.isOccupied(next[0], next[1], false)) {
                    this.reachable[queued][0] = next[0];
                    this.reachable[queued][1] = next[1];
                    this.reachable[queued][2] = (byte)step;
                    x = next[0];
                    y = next[1];
                    ++queued;
                }
            }
        }
        final byte[][] trimmed = new byte[queued][2];
        System.arraycopy(this.reachable, 0, trimmed, 0, queued);
        this.reachable = null;
        this.reachable = trimmed;
    }

    /**
     * Optionally rewrites this unit's id into its current cell, then recomputes the pixel centre;
     * moveTo passes false and moveToCell true.
     */
    public final void refresh(final boolean resetCell) {
        if (resetCell) {
            this.setCellValue(this.cellType);
        }
        this.updateScreenPos();
    }

    /**
     * Writes into the layer chosen by flipped: value into unitIds, or -value into unitMap after
     * occupy(). An out-of-range row or col is caught and printed, leaving both layers unchanged.
     */
    private void setCellValue(final byte value) {
        try {
            if (!this.flipped) {
                Unit.board.unitIds[this.row][this.col] = value;
            }
            else {
                Unit.board.unitMap[this.row][this.col] = (byte)(-value);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Uses the board's tile-to-screen mapping plus half a tile, giving the tile centre without the
     * scroll offset.
     */
    public final void updateScreenPos() {
        this.screenX = Unit.board.tileToScreenX(this.col, this.row) + Unit.board.tileWidth / 2;
        this.screenY = Unit.board.tileToScreenY(this.col, this.row) + Unit.board.tileHeight / 2;
    }

    /**
     * Moves the unit's record from unitIds into unitMap: the unitIds cell is cleared to -128 only
     * if it holds this unit's id, and any other value is written back as it was. The unit then
     * joins TileMap.units, is marked -cellType in unitMap, sets flipped, and the cell's
     * walkability is set from the argument.
     */
    public final void occupy(final boolean walkable) {
        final byte current;
        if ((current = Unit.board.unitIds[this.row][this.col]) != this.cellType) {
            Unit.board.unitIds[this.row][this.col] = current;
        }
        else {
            Unit.board.unitIds[this.row][this.col] = -128;
        }
        TileMap.units.add(this);
        Unit.board.unitMap[this.row][this.col] = (byte)(-this.cellType);
        this.flipped = true;
        Unit.board.setWalkable(this.col, this.row, walkable);
    }

    /**
     * Reads a count byte and that many col, row byte pairs into slots. readByte is signed, so a
     * count above 127 reads as negative; the Vector constructor then throws, the error is printed
     * and slots keeps its previous contents.
     */
    public final void readPathData(final DataInputStream stream) {
        try {
            final byte count = stream.readByte();
            this.slots = new Vector(count);
            for (int i = 0; i < count; ++i) {
                this.slots.addElement(new byte[] { stream.readByte(), stream.readByte() });
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /* 将单位技能添加到哈希表 */
    public final void readSkillData(final DataInputStream stream) {
        // Reads one block per action code in actionCodes order, so the stream must hold blocks for
        // 0, actionA and actionB in that sequence. Each block is a short count followed by that
        // many pairs of command lists, script first and trigger second. A later call replaces the
        // vectors for each code; a read error is printed and codes already read keep their new
        // vectors.
        try {
            if (this.skillPaths == null) {
                this.skillPaths = new Hashtable();
                this.skillTriggers = new Hashtable();
            }
            for (int i = 0; i < Unit.actionCodes.length; ++i) {
                final short count = stream.readShort();
                final Vector vector = new Vector(count);
                final Vector vector2 = new Vector(count);
                for (int j = 0; j < count; ++j) {
                    vector.addElement(ScriptPlayer.readCommands(stream));
                    vector2.addElement(ScriptPlayer.readCommands(stream));
                }
                // Keys are the decimal string of the code, the same form triggerSkill builds for
                // its lookups.
                this.skillPaths.put(new StringBuffer().append(Unit.actionCodes[i]).append("").toString(), vector);
                this.skillTriggers.put(new StringBuffer().append(Unit.actionCodes[i]).append("").toString(), vector2);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Fills the given unit from the stream according to its type, after resetting the shared
     * actionHistory depth to 0. Bytes are signed, so stats read here lie between -128 and 127.
     */
    public final void readUnitData(final Unit unit, final DataInputStream stream) throws IOException {
        Unit.historyDepth = 0;
        switch (unit.type) {
            case 0: {
                unit.name = stream.readUTF();
                unit.camp = stream.readByte();
                unit.maxHp = stream.readByte();
                unit.movePoints = stream.readByte();
                // Movement is kept both as points and as ten times that distance; roster data
                // below overrides both.
                unit.maxMoveDist = unit.movePoints * 10;
                unit.attack = stream.readByte();
                unit.defense = stream.readByte();
                // One byte of the record is read and discarded.
                stream.readByte();
                // Roster pass: the first non-empty slot that either matches the unit's name
                // exactly or, for a unit named "duiyou", names anyone other than "van" or "bob"
                // supplies stats from unitStats[slot - 1], and the slot is set to -1 so no later
                // unit takes it. At most one slot is used per unit.
                for (int rosterIdx = 0; rosterIdx < GameCanvas.rosterSlots.length; ++rosterIdx) {
                    if (GameCanvas.rosterSlots[rosterIdx] != -1) {
                        if (unit.name.equals(GameCanvas.rosterNames[GameCanvas.rosterSlots[rosterIdx]])) {
                            // maxMoveDist comes from column 2 and movePoints is its tenth, so 45
                            // gives 4 points.
                            unit.maxMoveDist = GameCanvas.unitStats[GameCanvas.rosterSlots[rosterIdx] - 1][2];
                            unit.movePoints = unit.maxMoveDist / 10;
                            unit.maxHp = GameCanvas.unitStats[GameCanvas.rosterSlots[rosterIdx] - 1][3];
                            unit.attack = GameCanvas.unitStats[GameCanvas.rosterSlots[rosterIdx] - 1][4];
                            unit.defense = GameCanvas.unitStats[GameCanvas.rosterSlots[rosterIdx] - 1][5];
                            unit.price = GameCanvas.unitStats[GameCanvas.rosterSlots[rosterIdx] - 1][10];
                            GameCanvas.rosterSlots[rosterIdx] = -1;
                            break;
                        }
                        if (unit.name.equals("duiyou") && !GameCanvas.rosterNames[GameCanvas.rosterSlots[rosterIdx]].equals("van") && !GameCanvas.rosterNames[GameCanvas.rosterSlots[rosterIdx]].equals("bob")) {
                            // A "duiyou" unit is renamed and also takes kind, speed, rank and a
                            // sprite built from spriteNames[kind].
                            unit.name = GameCanvas.rosterNames[GameCanvas.rosterSlots[rosterIdx]];
                            unit.maxMoveDist = GameCanvas.unitStats[GameCanvas.rosterSlots[rosterIdx] - 1][2];
                            unit.movePoints = unit.maxMoveDist / 10;
                            unit.maxHp = GameCanvas.unitStats[GameCanvas.rosterSlots[rosterIdx] - 1][3];
                            unit.attack = GameCanvas.unitStats[GameCanvas.rosterSlots[rosterIdx] - 1][4];
                            unit.defense = GameCanvas.unitStats[GameCanvas.rosterSlots[rosterIdx] - 1][5];
                            unit.kind = GameCanvas.unitStats[GameCanvas.rosterSlots[rosterIdx] - 1][1];
                            unit.speed = GameCanvas.unitStats[GameCanvas.rosterSlots[rosterIdx] - 1][7];
                            unit.rank = GameCanvas.unitStats[GameCanvas.rosterSlots[rosterIdx] - 1][8];
                            unit.price = GameCanvas.unitStats[GameCanvas.rosterSlots[rosterIdx] - 1][10];
                            GameCanvas.rosterSlots[rosterIdx] = -1;
                            unit.sprite = new AnimatedSprite(new StringBuffer().append("/res/").append(GameCanvas.spriteNames[unit.kind]).append(".act").toString(), new StringBuffer().append("/res/").append(GameCanvas.spriteNames[unit.kind]).append(".png").toString());
                            break;
                        }
                    }
                }
                // Image cache: each distinct name loads /res/<name>.png once into
                // GameCanvas.loadedImages at loadedCount.
                boolean found = false;
                for (int nameIdx = 0; nameIdx < GameCanvas.loadedNames.length; ++nameIdx) {
                    if (GameCanvas.loadedNames[nameIdx] != null && GameCanvas.loadedNames[nameIdx].equals(unit.name)) {
                        found = true;
                        break;
                    }
                }
                // A unit still named "duiyou" found no roster slot; it is flagged and removed
                // before any image loads, and its hp is left as it was.
                if (unit.name.equals("duiyou")) {
                    unit.isPlayer = true;
                    unit.remove();
                    return;
                }
                if (!found) {
                    GameCanvas.loadedImages[GameCanvas.loadedCount] = GameCanvas.loadImage(new StringBuffer().append("/res/").append(unit.name).append(".png").toString());
                    GameCanvas.loadedNames[GameCanvas.loadedCount] = unit.name;
                    ++GameCanvas.loadedCount;
                }
                unit.hp = this.maxHp;
                return;
            }
            case 1: {
                // A type 1 record skips one byte and two strings before its drift settings.
                stream.readByte();
                stream.readUTF();
                stream.readUTF();
                unit.repeatable = stream.readBoolean();
                unit.direction = stream.readByte();
                unit.animDuration = stream.readByte();
                GameCanvas.actionDelay = 0;
                // actionDelay is the read byte times 60 / 10, times 11 minus the difficulty scale:
                // 5 with scale 3 gives 5 * 60 / 10 * 8 = 240.
                GameCanvas.actionDelay = stream.readByte();
                GameCanvas.actionDelay *= 60;
                GameCanvas.actionDelay /= 10;
                GameCanvas.actionDelay *= 11 - GameCanvas.difficultyScale[GameCanvas.difficulty];
                break;
            }
        }
    }

    int drawX;
    int drawY;

    /**
     * Draws the unit at its pixel centre plus the board offset, raised by lift. For type 0 the
     * state picks the sprite sequence, and the code treats a true result from updateAndDraw as the
     * end of a one-shot animation, which drives the next transition.
     */
    public final void draw(final Graphics graphics, final int ignoredX, final int ignoredY, final int lift) {
        if (this.removed) {
            return;
        }
        // drawX and drawY stay in fields; the state 5 approach in update() reads them from the
        // last frame of both units.
        this.drawX = this.screenX + Unit.board.offsetX - 7;
        this.drawY = this.screenY + Unit.board.offsetY - 7 - lift;
        switch (this.type) {
            case 0: {
                switch (this.state) {
                    // State 0 falls through into the 3 and 7 case after showing the unit again, so
                    // all three draw the looping idle sequence for the facing direction.
                    case 0: {
                        this.hidden = false;
                    }
                    case 3:
                    case 7: {
                        this.sprite.setSequenceIndex(this.direction);
                        this.sprite.setLoopLimit(-1);
                        this.sprite.updateAndDraw(graphics, this.drawX, this.drawY);
                        // Only state 3 adds the smoke overlay; showSmoke turns true when its
                        // single loop ends.
                        if (this.state != 3) {
                            return;
                        }
                        if (Unit.smokeSprite.updateAndDraw(graphics, this.drawX, this.drawY)) {
                            this.showSmoke = true;
                            return;
                        }
                        return;
                    }
                    // Walking draws a filled ellipse under the sprite, uses sequences 4 +
                    // direction, and re-arms the smoke for one loop on arrival.
                    case 1: {
                        graphics.setColor(1187145);
                        graphics.fillArc(this.drawX - 2, this.drawY + 1, 18, 10, 0, 360);
                        Unit.smokeSprite.setLoopLimit(1);
                        this.showSmoke = false;
                        this.sprite.setSequenceIndex(4 + this.direction);
                        this.sprite.updateAndDraw(graphics, this.drawX, this.drawY);
                        return;
                    }
                    case 2: {
                        this.sprite.updateAndDraw(graphics, this.drawX, this.drawY);
                        return;
                    }
                    // Hit state: every unit in it draws its sprite, but only the unit whose
                    // cellType tops actionHistory plays the effect, so stacked hits resolve one at
                    // a time. historyDepth is at least 1 here because setState(4) pushed it.
                    case 4: {
                        this.sprite.updateAndDraw(graphics, this.drawX, this.drawY);
                        if (this.cellType == Unit.actionHistory[Unit.historyDepth - 1]) {
                            if (!Unit.introShown) {
                                GameCanvas.cueId = 3;
                                Unit.introShown = true;
                            }
                            GameCanvas.effects.setSequenceIndex(0);
                            // Once the effect has finished, every later frame hands this unit to
                            // GameCanvas as the damaged unit, with effectBusy set.
                            if (this.attacking) {
                                GameCanvas.effectBusy = true;
                                GameCanvas.damagedUnit = this;
                                return;
                            }
                            // When the effect ends, pauseTimer restarts so drawHpBar reveals the
                            // number from the start.
                            if (GameCanvas.drawEffect(graphics, this.drawX, this.drawY)) {
                                this.attacking = true;
                                this.canAct = false;
                                this.pauseTimer = 0;
                                return;
                            }
                            return;
                        }
                        return;
                    }
                    case 5: {
                        this.sprite.setSequenceIndex(this.direction);
                        this.sprite.setLoopLimit(-1);
                        this.sprite.updateAndDraw(graphics, this.drawX, this.drawY);
                        return;
                    }
                    // State 6: animTick alternates 0 and 1, and for a visible camp 0 unit the
                    // smoke point is set 16 pixels across and 8 up or down on the facing side,
                    // plus that jitter.
                    case 6: {
                        if (this.animTick < 1) {
                            ++this.animTick;
                        }
                        else {
                            this.animTick = 0;
                        }
                        if (!this.hidden && this.camp == 0) {
                            switch (this.direction) {
                                case 0: {
                                    this.smokeX = this.drawX - 16 - this.animTick;
                                    this.smokeY = this.drawY - 8 - this.animTick;
                                    break;
                                }
                                case 1: {
                                    this.smokeX = this.drawX + 16 + this.animTick;
                                    this.smokeY = this.drawY + 8 + this.animTick;
                                    break;
                                }
                                case 2: {
                                    this.smokeX = this.drawX - 16 - this.animTick;
                                    this.smokeY = this.drawY + 8 + this.animTick;
                                    break;
                                }
                                case 3: {
                                    this.smokeX = this.drawX + 16 + this.animTick;
                                    this.smokeY = this.drawY - 8 - this.animTick;
                                    break;
                                }
                            }
                        }
                        this.sprite.setSequenceIndex(this.direction);
                        this.sprite.setLoopLimit(-1);
                        this.sprite.updateAndDraw(graphics, this.drawX, this.drawY);
                        return;
                    }
                    // Death state: same stack rule as state 4, with effect sequence 1.
                    case 8: {
                        this.sprite.updateAndDraw(graphics, this.drawX, this.drawY);
                        if (this.cellType == Unit.actionHistory[Unit.historyDepth - 1]) {
                            if (!Unit.introShown) {
                                GameCanvas.cueId = 3;
                                Unit.introShown = true;
                            }
                            GameCanvas.effects.setSequenceIndex(1);
                            // With no selected unit, a dying unit skips the damage display and is
                            // popped and removed as soon as its effect ends.
                            if (GameCanvas.selectedUnit == null && GameCanvas.drawEffect(graphics, this.drawX, this.drawY)) {
                                --Unit.historyDepth;
                                this.die();
                                return;
                            }
                            if (this.attacking) {
                                GameCanvas.effectBusy = true;
                                GameCanvas.damagedUnit = this;
                                return;
                            }
                            if (GameCanvas.drawEffect(graphics, this.drawX, this.drawY)) {
                                this.attacking = true;
                                this.canAct = false;
                                this.pauseTimer = 0;
                                return;
                            }
                            return;
                        }
                        return;
                    }
                    // Appearance: the shared role animation plays and the unit sprite shows only
                    // while its frame is 8; the unit returns to state 0 when it ends. roleSprite
                    // is shared, so units in states 9 or 15 at once advance the same animation.
                    case 9: {
                        Unit.roleSprite.setLoopLimit(-1);
                        if (Unit.roleSprite.updateAndDraw(graphics, this.drawX, this.drawY)) {
                            this.setState((byte)0);
                        }
                        if (Unit.roleSprite.frameIndex == 8) {
                            this.sprite.setSequenceIndex(this.direction);
                            this.sprite.setLoopLimit(-1);
                            this.sprite.updateAndDraw(graphics, this.drawX, this.drawY);
                            return;
                        }
                        return;
                    }
                    // Heal display has no stack check; the shared heal sprite plays, then the unit
                    // is handed to GameCanvas as in state 4.
                    case 10: {
                        this.sprite.updateAndDraw(graphics, this.drawX, this.drawY);
                        if (this.attacking) {
                            GameCanvas.effectBusy = true;
                            GameCanvas.damagedUnit = this;
                            return;
                        }
                        Unit.hpSprite.setLoopLimit(-1);
                        if (Unit.hpSprite.updateAndDraw(graphics, this.drawX, this.drawY)) {
                            this.attacking = true;
                            this.canAct = false;
                            this.pauseTimer = 0;
                            return;
                        }
                        return;
                    }
                    // Area attack: when sequence 11 ends, every other unit in TileMap.units
                    // outside camp 0, not removed and standing on a reachable cell is hit with
                    // this unit's attack. A null reachable skips the damage but still ends the
                    // attack.
                    case 11: {
                        this.sprite.setSequenceIndex(11);
                        if (this.sprite.updateAndDraw(graphics, this.drawX, this.drawY)) {
                            if (this.reachable != null) {
                                for (int i = 0; i < this.reachable.length; ++i) {
                                    // TileMap.units is walked as a linked list of slots from head
                                    // through nextIndex until -1.
                                    for (int slot = TileMap.units.head; slot != -1; slot = TileMap.units.nextIndex[slot]) {
                                        final Unit unit2 = (Unit)TileMap.units.getSlot(slot);
                                        if (unit2.col != this.col || unit2.row != this.row) {
                                            if (unit2.camp != 0) {
                                                if (!unit2.removed) {
                                                    if (unit2.col == this.reachable[i][0] && unit2.row == this.reachable[i][1]) {
                                                        // A kind 3 attacker puts each target into state 10
                                                        // and earns 13; others put survivors into state 4
                                                        // for 20 and killed units into state 8 with no
                                                        // award. gainExp counts only once until expTaken is
                                                        // cleared, so hitting several units earns one award.
                                                        if (unit2.receiveDamage(this.attack)) {
                                                            if (this.kind == 3) {
                                                                unit2.setState((byte)10);
                                                                this.gainExp(13);
                                                            }
                                                            else {
                                                                unit2.setState((byte)8);
                                                            }
                                                        }
                                                        else if (this.kind == 3) {
                                                            unit2.setState((byte)10);
                                                            this.gainExp(13);
                                                        }
                                                        else {
                                                            unit2.setState((byte)4);
                                                            this.gainExp(20);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // The attack ends in state 6, which also clears expTaken for camp 0,
                            // and the map overlay is replaced by an empty grid.
                            this.setState((byte)6);
                            GameCanvas.stepTicks = 0;
                            TileMap.markers = null;
                            TileMap.markers = new byte[TileMap.mapHeight][TileMap.mapWidth];
                            this.lastRow = -1;
                            GameCanvas.overlayImage = null;
                            return;
                        }
                        return;
                    }
                    // State 12 sets bursting, loads its own sprite on first use and returns to
                    // state 0 when that sprite finishes; bursting stays set.
                    case 12: {
                        this.bursting = true;
                        if (Unit.baozhouSprite == null) {
                            Unit.baozhouSprite = new AnimatedSprite("/res/baozhou.act", "/res/baozhou.png");
                        }
                        this.sprite.updateAndDraw(graphics, this.drawX, this.drawY);
                        Unit.baozhouSprite.setLoopLimit(-1);
                        if (Unit.baozhouSprite.updateAndDraw(graphics, this.drawX, this.drawY)) {
                            this.setState((byte)0);
                            return;
                        }
                        return;
                    }
                    // State 13 draws only the effect, then returns to the previous state and
                    // removes the unit.
                    case 13: {
                        GameCanvas.effects.setSequenceIndex(0);
                        if (GameCanvas.drawEffect(graphics, this.drawX, this.drawY)) {
                            this.setState(this.prevState);
                            this.remove();
                            return;
                        }
                        return;
                    }
                    // State 14 keeps drawing the sprite under effect sequence 1 and ends in state
                    // 0 before removal.
                    case 14: {
                        this.sprite.updateAndDraw(graphics, this.drawX, this.drawY);
                        GameCanvas.effects.setSequenceIndex(1);
                        if (GameCanvas.drawEffect(graphics, this.drawX, this.drawY)) {
                            this.setState((byte)0);
                            this.remove();
                            return;
                        }
                        return;
                    }
                    // Reverse of state 9: the sprite shows while the role frame is below 8 and the
                    // unit is removed when the animation ends.
                    case 15: {
                        Unit.roleSprite.setLoopLimit(-1);
                        if (Unit.roleSprite.updateAndDraw(graphics, this.drawX, this.drawY)) {
                            this.remove();
                        }
                        if (Unit.roleSprite.frameIndex < 8) {
                            this.sprite.setSequenceIndex(this.direction);
                            this.sprite.setLoopLimit(-1);
                            this.sprite.updateAndDraw(graphics, this.drawX, this.drawY);
                            return;
                        }
                        return;
                    }
                    default: {}
                }
                return;
            }
            // Type 1: the sprite drifts 2 pixels across and 1 up per frame, to the left for
            // direction 0 and to the right from an 8, 8 offset for direction 3; other directions
            // stay put. Once animFrame reaches animDuration a repeatable drift restarts at 0,
            // while a non-repeatable one skips the offset and draws at the base position.
            case 1: {
                switch (this.direction) {
                    case 0: {
                        if (this.animFrame < this.animDuration) {
                            ++this.animFrame;
                        }
                        else {
                            if (!this.repeatable) {
                                break;
                            }
                            this.animFrame = 0;
                        }
                        this.drawX -= 2 * this.animFrame;
                        this.drawY -= 1 * this.animFrame;
                        break;
                    }
                    case 3: {
                        this.sprite.setSequenceIndex(1);
                        if (this.animFrame < this.animDuration) {
                            ++this.animFrame;
                        }
                        else {
                            if (!this.repeatable) {
                                break;
                            }
                            this.animFrame = 0;
                        }
                        this.drawX += 8;
                        this.drawY += 8;
                        this.drawX += 2 * this.animFrame;
                        this.drawY -= 1 * this.animFrame;
                        break;
                    }
                }
                if (this.sprite != null) {
                    // AnimatedSprite's shared alternate overlay is set to the smoke image only if
                    // nothing set it before.
                    if (AnimatedSprite.overlayImageAlt == null) {
                        AnimatedSprite.overlayImageAlt = Unit.smokeImage;
                    }
                    this.sprite.setLoopLimit(-1);
                    this.sprite.updateAndDraw(graphics, this.drawX, this.drawY);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Called each frame for the damaged unit. pauseTimer rises by one per call and reveals one
     * character per frame, each lifted 5 pixels per frame up to 15. When pauseTimer / 2 reaches
     * the text length the digits stop and the HP bar animates instead: damage moves 4 toward zero
     * per call until it is within 3 of zero, then the unit is settled. finishing chooses between
     * ending the action and returning to the previous state.
     */
    public final void drawHpBar(final Graphics graphics, final String text, final int x, final int y, final Image digitImage, final boolean finishing) {
        final char[] chars = text.toCharArray();
        ++this.pauseTimer;
        boolean done = false;
        // Text "15" of length 2 reaches this at pauseTimer 4; pauseTimer is clamped back to 3 so
        // every later call lands here again.
        if (this.pauseTimer >> 1 >= chars.length) {
            this.pauseTimer = (chars.length << 1) - 1;
            done = true;
            final int barY = y - 40;
            final int barX = x;
            final Graphics gr = graphics;
            final Unit self = this;
            boolean finished;
            // No change or a full unit settles at once; otherwise the bar is drawn.
            if (self.damage == 0) {
                finished = true;
            }
            else if (self.hp >= self.maxHp) {
                finished = true;
            }
            else {
                if (self.damage < 0) {
                    self.damage += 4;
                }
                else if (self.damage > 0) {
                    self.damage -= 4;
                }
                /* 20 像素宽的血条，10 位定点比例 */
                final int shakeWidth = 20480 / self.maxHp * self.damage >> 10;
                gr.setColor(10904933);
                gr.fillRect(barX - 1, barY + 1, (20480 / self.maxHp * self.maxHp >> 10) + 2, 5);
                gr.setColor(7670796);
                gr.drawRect(barX - 1, barY + 1, (20480 / self.maxHp * self.maxHp >> 10) + 2, 5);
                self.hp = ((self.hp < 0) ? 0 : self.hp);
                gr.setColor(16711680);
                // hp already includes the change, so the red bar shows the new value and the
                // segment of -shakeWidth pixels from its edge shows the part of the change still
                // animating.
                gr.fillRect(barX, barY + 2, 20480 / self.maxHp * self.hp >> 10, 4);
                gr.setColor(15765391);
                gr.fillRect(barX + (20480 / self.maxHp * self.hp >> 10), barY + 2, -shakeWidth, 4);
                // Settles once damage is within 3 of zero: -30 steps through -26, -22 and so on to
                // -2.
                finished = (self.damage < 4 && self.damage > -4);
            }
            if (finished) {
                // Finishing pops actionHistory: a hit unit returns to state 0, and a dying one is
                // handed to GameCanvas and goes through die().
                if (finishing) {
                    if (this.state != 8) {
                        this.setState((byte)0);
                        --Unit.historyDepth;
                    }
                    else {
                        GameCanvas.effectPending = true;
                        GameCanvas.damagedUnit = this;
                        this.die();
                        --Unit.historyDepth;
                    }
                }
                else {
                    // Otherwise the unit returns to the state before the hit, leaving the stack as
                    // it is.
                    this.setState(this.prevState);
                }
                Unit.introShown = false;
                this.attacking = false;
                this.canAct = true;
                // actionPending clears only when the last stacked action has settled.
                if (Unit.historyDepth == 0) {
                    GameCanvas.actionPending = false;
                }
                GameCanvas.effectBusy = false;
            }
        }
        // With animations skipped the bar logic above still settles the unit, but no digits are
        // drawn.
        if (GameCanvas.skipAnimations) {
            return;
        }
        // The text "00" draws a fixed string rising 5 pixels per frame instead of digits.
        if (text.equals("00")) {
            GameCanvas.font.drawString(graphics, "Ошибка", x - 5, y - 18 - this.pauseTimer * 5, 0);
            return;
        }
        // hp is capped at maxHp here, after a heal has been added in full.
        if (this.hp >= this.maxHp) {
            this.hp = this.maxHp;
        }
        // Each glyph is an 8 by 10 cell of digitImage: digit d sits d * 8 pixels in, "+" at 80 and
        // "-" at 88, and the clip shows just that cell before being reset to the full screen.
        // Characters other than digits and the two signs make parseInt throw.
        for (int ci = 0; ci < chars.length; ++ci) {
            if (ci >= this.pauseTimer - 1 || done) {
                break;
            }
            final int bounce = (this.pauseTimer - ci > 3) ? 3 : (this.pauseTimer - ci);
            final char ch = chars[ci];
            final int ty = y - 15 - bounce * 5;
            final int tx = x + (ci << 3);
            final Image glyphs = digitImage;
            final Graphics gr = graphics;
            if (new StringBuffer().append("").append(ch).toString().equals("-")) {
                gr.setClip(tx, ty, 8, 10);
                gr.drawImage(glyphs, tx - 88, ty, 0);
                gr.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            }
            else if (new StringBuffer().append("").append(ch).toString().equals("+")) {
                gr.setClip(tx, ty, 8, 10);
                gr.drawImage(glyphs, tx - 80, ty, 0);
                gr.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            }
            else {
                gr.setClip(tx, ty, 8, 10);
                gr.drawImage(glyphs, tx - (Integer.parseInt(new StringBuffer().append("").append(ch).toString()) << 3), ty, 0);
                gr.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            }
        }
    }

    /**
     * Gives camera follow to this unit, takes it from GameCanvas.selectedUnit and centres the
     * cursor on the unit; selectedUnit itself is not changed here.
     */
    public final void select() {
        if (GameCanvas.selectedUnit != null) {
            GameCanvas.selectedUnit.followCamera = false;
        }
        this.followCamera = true;
        Unit.board.centerCursor(this.col, this.row);
        this.updateScreenPos();
    }

    public final void deselect() {
        this.followCamera = false;
    }

    /**
     * Every call saves the old state in prevState, even when the state is unchanged. Entering 4 or
     * 8 pushes cellType onto actionHistory, which holds 10, and each push is matched by a pop in
     * drawHpBar or the death path of state 8. Entering 6 centres the cursor and lets a camp 0 unit
     * gain experience again.
     */
    public final void setState(final byte newState) {
        if (newState == 6) {
            Unit.board.centerCursor(this.col, this.row);
            if (this.camp == 0) {
                this.expTaken = false;
            }
        }
        this.prevState = this.state;
        this.state = newState;
        if (newState == 8) {
            Unit.ready = false;
        }
        if (newState == 13 && GameCanvas.cueId == 0) {
            GameCanvas.cueId = 3;
        }
        if (newState == 4 || newState == 8) {
            GameCanvas.actionPending = true;
            Unit.actionHistory[Unit.historyDepth] = this.cellType;
            ++Unit.historyDepth;
        }
    }

    /**
     * Only camp 0 units gain, and only the first award after expTaken is cleared. One award raises
     * level by at most one: 45 points plus 20 gives 65, leaving 15 and one level.
     */
    public final void gainExp(final int gain) {
        if (this.camp == 0) {
            if (!this.expTaken) {
                this.expPoints += gain;
                if (this.expPoints >= this.expPerLevel) {
                    this.expPoints -= this.expPerLevel;
                    ++this.level;
                }
                this.expTaken = true;
            }
        }
    }

    /**
     * Asks the board for a path to the cursor with a search limit of 10000 and starts walking it.
     * Nothing happens when the unit already stands on the cursor or no path exists; otherwise
     * actionPending stays set until update() reaches the end.
     */
    public final void findPath() {
        if (this.col == Unit.board.cursorX && this.row == Unit.board.cursorY) {
            return;
        }
        this.path = null;
        this.path = Unit.board.findPath(this.col, this.row, Unit.board.cursorX, Unit.board.cursorY, 10000);
        if (this.path == null) {
            return;
        }
        GameCanvas.actionPending = true;
        Unit.board.centerCursor(this.col, this.row);
        this.setState((byte)1);
        this.pathIndex = (byte)(this.path.size() - 1);
    }

    /**
     * Starts walking a given path without touching actionPending or the cursor; newPath must hold
     * at least one cell, since update() reads element 0 even when pathIndex starts at -1.
     */
    public final void setPath(final Vector newPath) {
        this.path = newPath;
        this.setState((byte)1);
        this.pathIndex = (byte)(newPath.size() - 1);
    }

    public final void setDirection(final byte direction) {
        this.direction = direction;
    }

    /**
     * Marks the unit removed and clears its cell in the layer it is recorded in; unlike die(), it
     * stays in TileMap.units and keeps its sprite, so moveTo or moveToCell can bring it back.
     */
    public final void remove() {
        this.removed = true;
        if (this.flipped) {
            Unit.board.unitMap[this.row][this.col] = -128;
            return;
        }
        Unit.board.unitIds[this.row][this.col] = -128;
    }

    /**
     * Places the unit on a new cell and writes its id there; the old cell's entry is left as it
     * was.
     */
    public final void moveTo(final byte col, final byte row) {
        this.removed = false;
        this.col = col;
        this.row = row;
        this.refresh(false);
        this.setCellValue(this.cellType);
    }

    /**
     * State 2 draws whatever sequence is set here and has no transition of its own.
     */
    public final void playEffect(final int effect) {
        this.sprite.setSequenceIndex(effect);
        this.setState((byte)2);
    }

    /**
     * Computes the change into damage and applies it to hp, returning true when hp ends at 0 or
     * below. GameCanvas.selectedUnit is taken as the attacker and must not be null. A camp 0 unit
     * under autoPlay takes nothing, and the method returns false without touching damage.
     */
    public final boolean receiveDamage(final int rawDamage) {
        if (GameCanvas.autoPlay && this.camp == 0) {
            return false;
        }
        final Unit attacker = GameCanvas.selectedUnit;
        int relation = -1;
        // relation is 0, 1 or 2, set by where the attacker stands relative to this unit's facing
        // row or column. GameCanvas.selectedUnit must be set.
        switch (this.direction) {
            // Facing 0: an attacker on a greater row gives 2, the same row 1 and a smaller row 0;
            // facings 1 to 3 mirror this on rows or columns.
            case 0: {
                if (this.row < attacker.row) {
                    relation = 2;
                    break;
                }
                if (this.row == attacker.row) {
                    relation = 1;
                    break;
                }
                relation = 0;
                break;
            }
            case 1: {
                if (this.row > attacker.row) {
                    relation = 2;
                    break;
                }
                if (this.row == attacker.row) {
                    relation = 1;
                    break;
                }
                relation = 0;
                break;
            }
            case 2: {
                if (this.col < attacker.col) {
                    relation = 2;
                    break;
                }
                if (this.col == attacker.col) {
                    relation = 1;
                    break;
                }
                relation = 0;
                break;
            }
            case 3: {
                if (this.col > attacker.col) {
                    relation = 2;
                    break;
                }
                if (this.col == attacker.col) {
                    relation = 1;
                    break;
                }
                relation = 0;
                break;
            }
        }
        // Kind 3 attacker: the raw value is added to hp uncapped, halved by skill 12 or doubled by
        // skill 11 at a cost of one attacker level; drawHpBar caps hp at maxHp later.
        if (GameCanvas.selectedUnit.kind == 3) {
            if (attacker.skill == 12) {
                this.damage = rawDamage >> 1;
            }
            else if (attacker.skill == 11) {
                this.damage = rawDamage << 1;
                --attacker.level;
            }
            else {
                this.damage = rawDamage;
            }
            this.hp += this.damage;
            if (attacker.hp >= attacker.maxHp) {
                attacker.hp = attacker.maxHp;
            }
            this.skill = 0;
        }
        else {
            if (attacker.skill == 12) {
                // Base loss is raw - defense + 30, at least 10. Skill 12 keeps eight tenths in
                // fixed point: base 45 gives 46080 / 10 = 4608, << 3 = 36864, and -36864 >> 10 =
                // -36.
                this.damage = rawDamage - this.defense + 30;
                if (this.damage <= 10) {
                    this.damage = 10;
                }
                this.damage = -((this.damage << 10) / 10 << 3) >> 10;
            }
            else if (attacker.skill == 11) {
                this.damage = rawDamage - this.defense + 30;
                if (this.damage <= 10) {
                    this.damage = 10;
                }
                // Skill 11 deals two and a half times the base, 45 giving -(90 + 22) = -112, but
                // deals nothing when BattleAi.randomInRange(0, 90) exceeds the attacker's price;
                // the attacker loses a level either way.
                this.damage = -((this.damage << 1) + (this.damage >> 1));
                if (BattleAi.randomInRange(0, 90) > attacker.price) {
                    this.damage = 0;
                }
                --attacker.level;
            }
            else {
                this.damage = rawDamage - this.defense + 30;
                if (this.damage <= 10) {
                    this.damage = 10;
                }
                // Normal hits add a quarter of the base per relation step: raw 20 and defense 5
                // give base 45, and relation 2 adds 11 * 2 for -67. The base is at least 10, so
                // the next line always yields plain negation.
                this.damage += (this.damage >> 2) * relation;
                this.damage = ((-this.damage > 10) ? -10 : (-this.damage));
            }
            // lastDamage keeps the uncapped value; damage is then capped at maxHp of loss and at
            // the hp left, so hp stops at exactly 0.
            this.lastDamage = this.damage;
            this.damage = ((this.damage < -this.maxHp) ? (-this.maxHp) : this.damage);
            if (this.damage > 0) {
                this.damage = -this.damage;
            }
            if (this.hp + this.damage < 0) {
                this.damage = -this.hp;
            }
            this.hp += this.damage;
            this.skill = 0;
        }
        if (this.hp <= 0) {
            return true;
        }
        return false;
    }

    /**
     * If an actionB trigger starts a death script, this call does nothing else and the unit stays.
     * Otherwise the unit is cleared for good: state -128, no sprite, out of TileMap.units by
     * cellType, its unitIds cell set to -128 and ready set again.
     */
    public final void die() {
        if (!triggerSkill(this, Unit.actionB)) {
            this.state = -128;
            this.sprite = null;
            this.removed = true;
            TileMap.units.remove(this.cellType);
            Unit.board.unitIds[this.row][this.col] = -128;
            Unit.ready = true;
        }
    }

    /**
     * Relocates a unit: state 0, the old unitIds cell cleared and the id written to the new cell
     * through refresh(true). A unit recorded through occupy() then goes through occupy() again,
     * with turnPending as the walkable flag.
     */
    public final void moveToCell(final byte col, final byte row) {
        this.setState((byte)0);
        this.removed = false;
        Unit.board.unitIds[this.row][this.col] = -128;
        this.col = col;
        this.row = row;
        this.refresh(true);
        if (this.flipped) {
            this.occupy(this.turnPending);
        }
    }

    /**
     * Runs the first passing trigger script for action code 0, if any.
     */
    public final void stop() {
        triggerSkill(this, (byte)0);
    }

    /**
     * Per tick: first offers the actionA scripts unless animations are skipped, then advances
     * state 1 walking and the state 5 approach; other states do nothing here.
     */
    public final void update() {
        if (!GameCanvas.skipAnimations) {
            triggerSkill(this, Unit.actionA);
        }
        switch (this.state) {
            default: {
                return;
            }
            case 1: {
                final Unit unitA = this;
                if (this.path == null) {
                    return;
                }
                // A step starts only when stepIndex is 0: the next cell is read from
                // path[pathIndex] and the facing is taken from the offset.
                if (unitA.stepIndex == 0) {
                    if (unitA.pathIndex < 0) {
                        unitA.pathIndex = 0;
                    }
                    final byte[] cell = (byte[])unitA.path.elementAt((int)unitA.pathIndex);
                    final byte curRow = unitA.row;
                    final byte curCol = unitA.col;
                    final byte nextCol = cell[0];
                    final byte nextRow = cell[1];
                    byte newDir;
                    // Two-by-one offsets set turning: from (5, 3) to (3, 4) the column drops by 2
                    // and the row rises by 1, giving direction 2; turnOffset[2] is 1, so screenY
                    // moves 16 down when the step ends.
                    if (curCol - nextCol == 2 && curRow - nextRow == -1) {
                        unitA.turning = true;
                        newDir = 2;
                    }
                    else if (curCol - nextCol == -2 && curRow - nextRow == 1) {
                        unitA.turning = true;
                        newDir = 3;
                    }
                    else if (curCol - nextCol == 1 && curRow - nextRow == -2) {
                        unitA.turning = true;
                        newDir = 1;
                    }
                    else if (curCol - nextCol == -1 && curRow - nextRow == 2) {
                        unitA.turning = true;
                        newDir = 0;
                    }
                    else if (nextRow == curRow) {
                        newDir = ((nextCol > curCol) ? (byte) 3 : (byte) 2);
                    }
                    else if (nextCol == curCol) {
                        if (nextRow <= curRow) {
                            newDir = 0;
                        }
                        else {
                            newDir = 1;
                        }
                    }
                    else if (nextCol > curCol) {
                        newDir = 3;
                    }
                    else {
                        newDir = 2;
                    }
                    unitA.direction = newDir;
                    --unitA.pathIndex;
                    unitA.nextCell[0] = cell[0];
                    unitA.nextCell[1] = cell[1];
                    ++unitA.stepCounter;
                }
                final byte dir = unitA.direction;
                // Unit and map move by opposite amounts, so a followed unit holds still on screen.
                if (unitA.followCamera) {
                    Unit.board.offsetY += Unit.mapDy[dir] * unitA.moveSpeed;
                    Unit.board.offsetX += Unit.mapDx[dir] * unitA.moveRange;
                }
                unitA.screenY += Unit.dirOffsetY[dir] * unitA.moveSpeed;
                unitA.screenX += Unit.dirOffsetX[dir] * unitA.moveRange;
                // With stepDelay 1 the cell commits on the second tick, after 16 pixels across and
                // 8 vertically.
                if (unitA.stepIndex >= unitA.stepDelay) {
                    Unit.board.unitIds[unitA.row][unitA.col] = -128;
                    unitA.col = unitA.nextCell[0];
                    unitA.row = unitA.nextCell[1];
                    Unit.board.unitIds[unitA.row][unitA.col] = unitA.cellType;
                    // While animations play, camp 1 units do not pull the cursor along.
                    if (!GameCanvas.skipAnimations && unitA.camp != 1) {
                        Unit.board.centerCursor(unitA.col, unitA.row);
                    }
                    unitA.stepIndex = 0;
                    /* 斜向移动时额外的纵向偏移 */
                    if (unitA.turning) {
                        unitA.turnDir = Unit.turnOffset[unitA.direction];
                        unitA.turnAngle = 16;
                        unitA.turning = false;
                    }
                    switch (unitA.turnDir) {
                        case 1: {
                            unitA.screenY += unitA.turnAngle;
                            break;
                        }
                        case 2: {
                            unitA.screenY -= unitA.turnAngle;
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    unitA.turnDir = 0;
                    // Walking stops at the path's end or after movePoints cells; the cap is lifted
                    // when animations are skipped, and remaining cells are not walked.
                    if (unitA.pathIndex < 0 || (unitA.stepCounter >= unitA.movePoints && !GameCanvas.skipAnimations)) {
                        unitA.stepCounter = 0;
                        unitA.pathIndex = -1;
                        Unit.board.cursorX = unitA.col;
                        Unit.board.cursorY = unitA.row;
                        unitA.moving = false;
                        // Skipped animations settle straight into state 0; otherwise state 3 plays
                        // the arrival smoke, and under autoPlay a camp 0 unit also sets a hint and
                        // requests the AI.
                        if (GameCanvas.skipAnimations) {
                            if (unitA.camp == 1) {
                                unitA.setState((byte)0);
                                Unit.board.centerCursor(unitA.col, unitA.row);
                                GameCanvas.actionPending = false;
                            }
                            else {
                                unitA.setState((byte)0);
                                GameCanvas.actionPending = false;
                                Unit.board.centerCursor(unitA.col, unitA.row);
                            }
                        }
                        else {
                            GameCanvas.actionPending = false;
                            if (GameCanvas.autoPlay && unitA.camp == 0) {
                                GameCanvas.hintText = Text.textSetJ[4];
                                GameCanvas.aiPending = true;
                            }
                            unitA.setState((byte)3);
                        }
                        if (unitA.kind > 1) {
                            GameCanvas.cueId = 1;
                        }
                        else {
                            GameCanvas.cueId = 0;
                        }
                        Unit.smokeSprite.setLoopLimit(1);
                        // A pending turn reverses the facing once, at the end of the walk.
                        if (unitA.turnPending) {
                            unitA.direction = TileMap.opposite(unitA.direction);
                            unitA.turnPending = false;
                            return;
                        }
                    }
                }
                else {
                    ++unitA.stepIndex;
                    return;
                }
                return;
            }
            case 5: {
                // Facing follows the target, with the row checks made last so they win: a target
                // up and to the left leaves direction 0.
                if (this.target != null) {
                    if (this.col > this.target.col) {
                        this.direction = 2;
                    }
                    if (this.col < this.target.col) {
                        this.direction = 3;
                    }
                    if (this.row > this.target.row) {
                        this.direction = 0;
                    }
                    if (this.row < this.target.row) {
                        this.direction = 1;
                    }
                }
                if (this.target == null) {
                    return;
                }
                // dxScaled is an eighth of the pixel gap in thousandths: drawX 100 and target 60
                // give 40 * 1000 >> 3 = 5000. Both units' drawX and drawY come from their last
                // draw.
                final int dxScaled = (this.drawX - this.target.drawX) * 1000 >> 3;
                final int dyScaled = (this.drawY - this.target.drawY) * 1000 >> 3;
                if (this.arrived) {
                    return;
                }
                // At aiStep 0 the cursor centres on the approaching unit first.
                if (Unit.aiStep == 0) {
                    Unit.board.centerCursor(this.col, this.row);
                }
                // For aiStep 0 to 4 the point moves aiStep eighths toward the target and the board
                // offset shifts by the same amount, adding up over the ticks; from 5 on it sits
                // fixed near the target. At aiStep 2 in the example, moveX is 100000 - 10000, or
                // 90 pixels.
                if (Unit.aiStep >= 5) {
                    this.moveX = (this.target.drawX - 1) * 1000;
                    this.moveY = (this.target.drawY - 19) * 1000;
                }
                else {
                    this.moveX = this.drawX * 1000 - dxScaled * Unit.aiStep;
                    this.moveY = (this.drawY - 20) * 1000 - dyScaled * Unit.aiStep;
                    Unit.board.offsetX = (Unit.board.offsetX * 1000 + dxScaled * Unit.aiStep) / 1000;
                    Unit.board.offsetY = (Unit.board.offsetY * 1000 + dyScaled * Unit.aiStep) / 1000;
                }
                // The tick with aiStep 9 ends the approach, so it lasts ten ticks.
                if (Unit.aiStep > 8) {
                    this.arrived = true;
                    Unit.aiStep = 0;
                    this.moveX = 0;
                    this.moveY = 0;
                    return;
                }
                ++Unit.aiStep;
                return;
            }
            case 6: {
                return;
            }
        }
    }

    /* 按触发条件查找并播放技能脚本 */
    private static boolean triggerSkill(final Unit unit, final byte skillType) {
        // While a script is running, no other script is triggered.
        if (!GameCanvas.scriptPlayer.isFinished()) {
            return false;
        }
        // A finished unit never triggers. skillTriggers and skillPaths must already be read by
        // readSkillData, since the lookups below call get on them with the decimal string of
        // skillType.
        if (unit != null && !unit.finished) {
            final Vector triggers;
            byte foundIndex;
            if ((triggers = (Vector)unit.skillTriggers.get(new StringBuffer().append("").append(skillType).toString())) != null
                    && triggers.size() > 0) {
                final int n = triggers.size();
                int stop = 0;
                while (true) {
                    if (stop >= n) {
                        foundIndex = -1;
                        break;
                    }
                    final Vector trigger = (Vector)triggers.elementAt(stop);
                    // The first matching trigger wins, and the script at the same index in
                    // skillPaths is started. The result is true only when that script is non-empty.
                    if (GameCanvas.skillSelector.load(trigger)) {
                        foundIndex = (byte)stop;
                        break;
                    }
                    ++stop;
                }
            }
            else {
                foundIndex = -1;
            }
            // A matching trigger with no script at its index counts as no trigger, so die() still
            // clears the unit.
            if (foundIndex > -1) {
                final Vector paths;
                final Vector path;
                boolean ok;
                if ((paths = (Vector)unit.skillPaths.get(new StringBuffer().append("").append(skillType).toString())) != null
                        && paths.size() > 0 && (path = (Vector)paths.elementAt(foundIndex)) != null && path.size() > 0) {
                    GameCanvas.scriptPlayer.start(path);
                    ok = true;
                }
                else {
                    ok = false;
                }
                if (ok) {
                    return true;
                }
            }
        }
        return false;
    }

    static {
        final byte[][] array = { { 10, 7, 40, 10 }, { 8, 6, 30, 15 }, { 5, 5, 30, 10 } };
        Unit.ready = true;
        Unit.aiStep = 0;
        Unit.introShown = false;
        Unit.actionA = 1;
        Unit.actionB = 2;
        // actionCodes fixes the block order readSkillData expects: 0, then 1, then 2.
        Unit.actionCodes = new byte[] { 0, Unit.actionA, Unit.actionB };
        Unit.actionHistory = new byte[10];
        Unit.historyDepth = 0;
    }
}
