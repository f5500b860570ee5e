/*
 * Holds an isometric tile map: it loads role definitions, then a level's tile sheet and map
 * sprites, then a map grid with placed sprites and units. Each frame it draws tiles, map sprites,
 * markers, the cursor and units, then runs the turn check. Per-cell state lives in parallel grids
 * indexed [row][col]: tileData, unitMap (map sprite or -128 for none), unitIds (unit id or -128)
 * and blockedCells. The search arrays nodeCost and nodeData are indexed [col][row]. The
 * constructor runs first, then loadLevel, loadMap and loadScript, because each later step reads
 * arrays the earlier one fills; findPath and nextStep then read the finished grids.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap
{
	/**
	 * Static grid indexed [row][col], allocated all zero by loadMap; render draws a move or attack
	 * marker on each cell whose value is -1.
	 */
	public static byte[][] markers;
	/**
	 * Screen offset added to every projected tile position in render; centerCursor sets it
	 * together with cameraX and cameraY.
	 */
	public int offsetX, offsetY;
	private int viewWidth, viewHeight;
	public byte tileWidth, tileHeight;
	/**
	 * Indexed by tile type and taken from bit 6 of the type's flag byte; loadMap and setTile copy
	 * it into blockedCells, so a true value makes the cell blocked.
	 */
	private boolean[] walkable;
	/**
	 * blocking is 1 for a tile type when any of bits 2 to 5 of its flag byte is set; terrainAt
	 * returns it, and 1 makes nextStep and neighbor try a diagonal detour.
	 */
	private byte[] blocking, bitC, bitD, tileIndex;
	/**
	 * tileCount is tilesPerRow times tileRows and bounds both the tile type and the sheet index in
	 * render.
	 */
	private byte tileCount, tilesPerRow, tileRows;
	private Image[] images;
	private AnimatedSprite[] animations;
	/**
	 * Per map sprite arrays, indexed by the non-negative sprite values stored in unitMap;
	 * spritePixels holds a row-major mask of spriteWidth by spriteHeight bytes.
	 */
	private byte[] spriteX, spriteY, spriteOffsetX, spritePixels[];
	private int[] spriteOffsetY;
	private byte[] spriteWidth, spriteHeight;
	/**
	 * Passed to drawUnit as the vertical lift for a unit standing on a cell that holds this map
	 * sprite.
	 */
	public byte[] spriteFrame;
	private byte[][] tileData;
	/**
	 * Both grids use -128 for an empty cell; loadMap fills them with it before anything is placed.
	 */
	public byte[][] unitMap, unitIds;
	private boolean[][] blockedCells;
	public static byte mapWidth;
	public static byte mapHeight;
	/**
	 * Pool of every unit on the map; readUnits adds units, updateUnits walks them through head and
	 * nextIndex, and clearAll replaces it.
	 */
	public static ObjectPool units = new ObjectPool();
	/**
	 * Unit images keyed by role name, filled in loadMap and read in readUnits when a unit gets its
	 * default sprite.
	 */
	public static Hashtable imageCache;
	public static String[] unitNames;
	private String[] unitScripts;
	/**
	 * One flag per role from role.bin, each true when its stored byte is 0.
	 */
	private boolean[] isFlying, isSolid, isHidden, isBoss, isStatic, canAttack, isFixed, isLocked;
	public boolean[] isVisible;
	private short[] unitTypes;
	public AnimatedSprite focusSprite, focusTipSprite;
	private byte[] imageKinds;
	/**
	 * Opened on path plus ".s" in loadScript, which skips its leading short, and closed once
	 * readUnits returns.
	 */
	public static DataInputStream scriptStream;
	private int cameraX, cameraY;
	/**
	 * After scrollToward each of these is always -5 or 5.
	 */
	private byte scrollDx, scrollDy;
	public byte cursorX, cursorY;
	private static int drawCount;
	private Image tileSheet;
	/**
	 * Directions 0 to 3 step up (row - 1), down (row + 1), left (col - 1) and right (col + 1); the
	 * diagonal offset for the same direction is added to the blocked neighbour to get the detour
	 * cell.
	 */
	private byte[] neighborDx, neighborDy, diagonalDx, diagonalDy;
	public static boolean pathBlocked;
	private Image overlayImage;

	/**
	 * Each list holds byte[]{col, row} pairs, and openCount and closedCount track their sizes so
	 * the search loops can scan them.
	 */
	private Vector openList,closedList;
	/**
	 * Per cell, slots 0 and 1 hold the parent column and row (first the cell itself), slot 2 the
	 * cost back to the target, slot 3 the Manhattan distance to the start, slot 4 the step cost of
	 * 1; nodeCost is slot 2 plus slot 3.
	 */
	private byte[][][] nodeData;
	private int[][] nodeCost;
	private int openCount,closedCount;

	private byte targetX, targetY, startX, startY;
	private boolean searching, pathFailed;
	/**
	 * Shared two-byte result of neighbor and nextStep: each call overwrites it, so a returned
	 * array is only valid until the next call, and addToOpen copies the pair into a new array.
	 */
	private byte[] stepBuffer;

	/**
	 * Sets the default cursor and direction tables, loads the two focus sprites, then reads
	 * role.bin: a short count, then per role an unsigned type byte, a name and a script base name
	 * as UTF strings, and nine flag bytes. An exception is printed and swallowed, so the role
	 * arrays may be left unset or partly filled.
	 */
	public TileMap()
	{
		this.cursorX  = this.cursorY  = 7;
		this.neighborDx  = new byte[]{0, 0, -1, 1};
		this.neighborDy  = new byte[]{-1, 1, 0, 0};
		this.diagonalDx    = new byte[]{1, -1, -1, 1};
		this.diagonalDy  = new byte[]{-1, 1, 1, -1};
		this.targetX   = 9;
		this.targetY   = 9;
		this.startX =this.startY =0;
		this.focusSprite = new AnimatedSprite("/res/focus.act", "/res/focus_green.png");
		this.focusTipSprite = new AnimatedSprite("/res/focusTip.act", "/res/focusTip.png");
		this.openList = new Vector();
		this.closedList = new Vector();

		try
		{
			imageCache = new Hashtable();
			final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("/res/role.bin"));
			final int roleCount = dataInputStream.readShort();
			TileMap.unitNames = new String[roleCount];
			this.unitScripts = new String[roleCount];
			this.isFlying = new boolean[roleCount];
			this.canAttack = new boolean[roleCount];
			this.isVisible = new boolean[roleCount];
			this.isFixed = new boolean[roleCount];
			this.isHidden = new boolean[roleCount];
			this.isSolid = new boolean[roleCount];
			this.isBoss = new boolean[roleCount];
			this.isStatic = new boolean[roleCount];
			this.isLocked = new boolean[roleCount];
			this.unitTypes = new short[roleCount];
			for (int i = 0; i < roleCount; ++i)
			{
				this.unitTypes[i] = (short) dataInputStream.readUnsignedByte();
				TileMap.unitNames[i] = dataInputStream.readUTF();
				this.unitScripts[i] = dataInputStream.readUTF();
				// A stored byte of 0 gives true and any other value false, so 1 gives false.
				this.isFlying[i] = (dataInputStream.readByte() == 0);
				this.isBoss[i] = (dataInputStream.readByte() == 0);
				this.isSolid[i] = (dataInputStream.readByte() == 0);
				this.isHidden[i] = (dataInputStream.readByte() == 0);
				this.isStatic[i] = (dataInputStream.readByte() == 0);
				this.canAttack[i] = (dataInputStream.readByte() == 0);
				this.isVisible[i] = (dataInputStream.readByte() == 0);
				this.isFixed[i] = (dataInputStream.readByte() == 0);
				this.isLocked[i] = (dataInputStream.readByte() == 0);
			}
			dataInputStream.close();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Reads a level: an int length and that many image bytes for the tile sheet, tile width,
	 * height, tiles per row and rows, a tile type count with three blocks of that many bytes, then
	 * a sprite count and one record per map sprite. Errors are printed and swallowed.
	 */
	public final void loadLevel(final String path)
	{
		try
		{
			final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream(path));
			final int sheetLength = dataInputStream.readInt();
			final byte[] bytes = readBytes(dataInputStream, sheetLength);
			this.tileWidth  = dataInputStream.readByte();
			this.tileHeight  = dataInputStream.readByte();
			// The stored height is still read so the stream stays aligned, but 16 is used for
			// every projection.
			this.tileHeight  = 16;
			this.tilesPerRow  = dataInputStream.readByte();
			this.tileRows  = dataInputStream.readByte();
			// The product is kept in a byte, so 16 per row by 8 rows gives 128, which wraps to
			// -128.
			this.tileCount  = (byte) (this.tilesPerRow  * this.tileRows );
			this.tileSheet = Image.createImage(bytes, 0, sheetLength);
			final byte tileTypeCount = dataInputStream.readByte();
			// Maps a tile type, the low six bits of a cell, to a cell of the tile sheet.
			this.tileIndex = readBytes(dataInputStream, tileTypeCount);
			// This block of tileTypeCount bytes is read only to move the stream past it.
			readBytes(dataInputStream, tileTypeCount);
			this.walkable = new boolean[tileTypeCount];
			this.blocking = new byte[tileTypeCount];
			this.bitC = new byte[tileTypeCount];
			this.bitD = new byte[tileTypeCount];
			// Flag byte per tile type: bit 0 gives bitD, bit 1 gives bitC, any of bits 2 to 5 sets
			// blocking, bit 6 gives walkable. For 0x44, bit 2 makes blocking 1, bit 6 makes
			// walkable true, and bitC and bitD are 0.
			final byte[] array = readBytes(dataInputStream, tileTypeCount);
			for (int i = 0; i < tileTypeCount; ++i)
			{
				this.bitD[i] = (byte) (array[i] & 0x1);
				array[i] = (byte) (array[i] >> 1);
				this.bitC[i] = (byte) (array[i] & 0x1);
				array[i]  = (byte) (array[i] >> 1);
				final byte b2 = (byte) (array[i] & 0x1);
				array[i]  = (byte) (array[i] >> 1);
				final byte b3 = (byte) (array[i] & 0x1);
				array[i]  = (byte) (array[i] >> 1);
				final byte b4 = (byte) (array[i] & 0x1);
				array[i]  = (byte) (array[i] >> 1);
				final byte b5 = (byte) (array[i] & 0x1);
				array[i]  = (byte) (array[i] >> 1);
				this.walkable[i] = ((array[i] & 0x1) == 0x1);
				if (b4 == 1 || b5 == 1 || b2 == 1 || b3 == 1)
				{
					this.blocking[i] = 1;
				}
			}
			final byte spriteCount = dataInputStream.readByte();
			this.spriteX = new byte[spriteCount];
			this.spriteY = new byte[spriteCount];
			this.spriteOffsetX = new byte[spriteCount];
			this.spriteOffsetY = new int[spriteCount];
			this.spritePixels = new byte[spriteCount][];
			this.spriteWidth = new byte[spriteCount];
			this.spriteHeight = new byte[spriteCount];
			this.spriteFrame = new byte[spriteCount];
			this.imageKinds = new byte[spriteCount];
			this.animations = new AnimatedSprite[spriteCount];
			this.images = new Image[spriteCount];
			for (int j = 0; j < spriteCount; ++j)
			{
				this.imageKinds[j] = dataInputStream.readByte();
				this.images[j]  = null;
				this.animations[j] = null;
				if (this.imageKinds[j] == 1)
				{
					// The image is stored only for kind 1, while other kinds carry two strings that
					// are skipped.
					final byte[] imageBytes = readBytes(dataInputStream, dataInputStream.readInt());
					this.images[j] = Image.createImage(imageBytes, 0, imageBytes.length);
				}
				else
				{
					dataInputStream.readUTF();
					dataInputStream.readUTF();
				}
				this.spriteX[j] = dataInputStream.readByte();
				this.spriteY[j] = dataInputStream.readByte();
				this.spriteOffsetX[j] = dataInputStream.readByte();
				// This offset is read unsigned, so it ranges from 0 to 255, while the other
				// offsets and sizes are signed bytes.
				this.spriteOffsetY[j] = dataInputStream.readUnsignedByte();
				this.spriteWidth[j] = dataInputStream.readByte();
				this.spriteHeight[j] = dataInputStream.readByte();
				this.spriteFrame[j] = dataInputStream.readByte();
				// The array allocated here is replaced by readBytes with one of the same length,
				// width times height bytes of collision mask.
				this.spritePixels[j] = new byte[this.spriteWidth[j] * this.spriteHeight[j]];
				this.spritePixels[j] = readBytes(dataInputStream, this.spritePixels[j].length);
			}
			dataInputStream.close();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Sets the bounds render uses to cull tiles; render resets them to the full screen at its end,
	 * so a different size set by a caller applies to a single render call.
	 */
	public final void setViewport(final int width, final int height)
	{
		this.viewWidth = width;
		this.viewHeight = height;
	}

	/**
	 * The tile is used directly as an index into walkable, so it must lie in 0 to walkable.length
	 * - 1; the cell's blocked state then follows that type's flag.
	 */
	public final void setTile(final int col, final int row, final byte tile)
	{
		this.tileData[row][col] = tile;
		this.setWalkable(col, row, this.walkable[tile]);
	}

	/**
	 * Only writes blockedCells; a true value makes isOccupied report the cell as taken.
	 */
	public final void setWalkable(final int col, final int row, final boolean blocked)
	{
		this.blockedCells[row][col] = blocked;
	}

	/**
	 * A value of -128 only clears the cell's sprite reference and leaves blockedCells as they
	 * were; any other value also stamps that sprite's mask.
	 */
	public final void setUnitCell(final int col, final int row, final byte sprite)
	{
		this.unitMap[row][col] = sprite;
		if (sprite != -128)
		{
			this.stampBlock(col, row, sprite);
		}
	}

	public final Unit getUnitAt(final int col, final int row)
	{
		return this.getUnit(this.unitIds[row][col]);
	}

	public final Unit getUnit(final byte id)
	{
		return (Unit) TileMap.units.findById(id);
	}

	/**
	 * Reads a map: one skipped byte, width, height, height rows of width tile bytes, an int count
	 * with three arrays (sprite, column, row) of placed map sprites, and a short count of role
	 * type bytes whose images are cached. Errors are printed and swallowed.
	 */
	public final void loadMap(final String path)
	{
		try
		{
			final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream(path));
			dataInputStream.readByte();
			TileMap.mapWidth = dataInputStream.readByte();
			TileMap.mapHeight = dataInputStream.readByte();
			// The search arrays are sized [width][height] to match their [col][row] indexing,
			// unlike the [row][col] grids below.
			this.nodeCost = new int[TileMap.mapWidth][TileMap.mapHeight];
			this.nodeData = new byte[TileMap.mapWidth][TileMap.mapHeight][5];
			this.unitIds = new byte[TileMap.mapHeight][TileMap.mapWidth];
			this.tileData = new byte[TileMap.mapHeight][TileMap.mapWidth];
			for (int i = 0; i < TileMap.mapHeight; ++i)
			{
				this.tileData[i] = readBytes(dataInputStream, TileMap.mapWidth);
			}
			this.unitMap = new byte[TileMap.mapHeight][TileMap.mapWidth];
			TileMap.markers = new byte[TileMap.mapHeight][TileMap.mapWidth];
			for (int j = 0; j < TileMap.mapHeight; ++j)
			{
				for (int k = 0; k < TileMap.mapWidth; ++k)
				{
					this.unitMap[j][k] = -128;
					this.unitIds[j][k] = -128;
				}
			}
			final int placedCount = dataInputStream.readInt();
			// Allocated before stamping so placed sprites can write their masks, and all false
			// until then.
			this.blockedCells = new boolean[TileMap.mapHeight][TileMap.mapWidth];
			if (placedCount > 0)
			{
				final byte[] sprites = readBytes(dataInputStream, placedCount);
				final byte[] cols = readBytes(dataInputStream, placedCount);
				final byte[] rows = readBytes(dataInputStream, placedCount);
				for (int l = 0; l < placedCount; ++l)
				{
					this.unitMap[rows[l]][cols[l]] = sprites[l];
					this.stampBlock(cols[l], rows[l], sprites[l]);
				}
			}
			// A cell already blocked by a stamp stays blocked; a -1 tile with no map sprite
			// becomes blocked; a tile in 0 to walkable.length - 1 takes its type's flag. A -1 tile
			// under a sprite whose mask was 0 stays open, and other tile values keep the stamped
			// state.
			for (int row = 0; row < TileMap.mapHeight; ++row)
			{
				for (int col = 0; col < TileMap.mapWidth; ++col)
				{
					final byte tile = this.tileData[row][col];
					if (tile == -1 && !this.blockedCells[row][col] && this.unitMap[row][col] == -128)
					{
						this.blockedCells[row][col] = true;
					}
					else if (tile >= 0 && tile < this.walkable.length && !this.blockedCells[row][col])
					{
						this.blockedCells[row][col] = this.walkable[tile];
					}
				}
			}
			final short typeCount = dataInputStream.readShort();
			// The image for role 4 is always loaded and cached before the list; a failure here
			// falls to the outer handler and skips the rest of the method.
			final Image image = GameCanvas.loadImage("/res/" + TileMap.unitNames[4] + ".png");
			TileMap.imageCache.put(TileMap.unitNames[4], image);
			for (int i = 0; i < typeCount; ++i)
			{
				final byte type = dataInputStream.readByte();
				// Each role's image is loaded once even when its type repeats in the list; a
				// failed load is printed and the loop goes on.
				if (TileMap.imageCache.get(TileMap.unitNames[type]) == null)
				{
					try
					{
						final Image image2 = GameCanvas.loadImage("/res/" + TileMap.unitNames[type] + ".png");
						TileMap.imageCache.put(TileMap.unitNames[type], image2);
					}
					catch (Exception ex2)
					{
						ex2.printStackTrace();
					}
				}
			}
			dataInputStream.close();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Reads units from the file at path while the companion ".s" stream is open in scriptStream;
	 * an IOException from either stream propagates to the caller.
	 */
	public final void loadScript(final String path, final boolean b) throws IOException
	{
		final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream(path));
		TileMap.scriptStream = new DataInputStream(this.getClass().getResourceAsStream(path + ".s"));
		scriptStream.readShort();
		this.readUnits(dataInputStream);
		TileMap.scriptStream.close();
		dataInputStream.close();
	}

	/**
	 * Reads a byte count, then three arrays of role types, columns and rows, then for each unit a
	 * type byte followed by unit, path and skill records. Each unit gets its loop index as the
	 * constructor's id, and the pool receives it after its sprite is set up.
	 */
	private void readUnits(final DataInputStream dataInputStream) throws IOException
	{
		final byte count = dataInputStream.readByte();
		if (count > 0)
		{
			final byte[] types = readBytes(dataInputStream, count);
			final byte[] cols = readBytes(dataInputStream, count);
			final byte[] rows = readBytes(dataInputStream, count);
			for (int i = 0; i < count; ++i)
			{
				final byte type = types[i];
				final Unit unit = new Unit(this, (byte) i, type);
				unit.col = cols[i];
				unit.row = rows[i];
				// The cell receives unit.cellType, and isOccupied, getUnitAt and render later look
				// the unit up by that value.
				this.unitIds[unit.row][unit.col ] = unit.cellType ;
				unit.paused = this.isVisible[type];
				// Roles 0 to 3 get fixed speed and rank values; any other role keeps what the Unit
				// constructor set.
				switch (type)
				{
					case 0:
					{
						unit.speed=(1);
						break;
					}
					case 1:
					{
						unit.speed=(4);
						unit.rank=(0);
						break;
					}
					case 2:
					{
						unit.speed=(4);
						break;
					}
					case 3:
					{
						unit.rank=(0);
						unit.speed=(1);
						break;
					}
				}
				unit.refresh(true);
				if (this.isFixed[type])
				{
					unit.occupy(unit.paused);
				}
				// unit.type is overwritten from the stream, but the rest of this loop keeps using
				// the local role type for its lookups.
				unit.type=dataInputStream.readByte();
				unit.readUnitData(unit, dataInputStream);
				// The default sprite pairs the role's .act script with the image cached under the
				// role's name in loadMap, and is built only when readUnitData has not set one.
				if (unit.sprite == null)
				{
					unit.sprite = new AnimatedSprite("/res/" + this.unitScripts[type] + ".act", (Image) TileMap.imageCache.get(TileMap.unitNames[type]));
				}
				// Kinds 2 to 5 switch to image set 1, and the shared smoke image is loaded again
				// for every such unit.
				if (unit.kind == 2 || unit.kind == 3 || unit.kind == 4 || unit.kind == 5)
				{
					unit.sprite.imageSet=(1);
					AnimatedSprite.overlayImageAlt =GameCanvas.loadImage("/res/smokeEffect.png");
				}
				unit.readPathData(dataInputStream);
				unit.readSkillData(dataInputStream);
				// Camp 1 units not named "bob" swap their image for the role's .pxl file;
				// loadImage returns null when that load fails.
				if (unit.camp == 1 && !unit.name.equals("bob"))
				{
					unit.sprite.image = null;
					unit.sprite.image = loadImage("/res/" + TileMap.unitNames[type] + ".pxl");
				}
				unit.counter = 4;
				TileMap.units.add(unit);
			}
		}
	}

	/**
	 * Wraps GameCanvas.loadImage, printing any exception and returning null instead of throwing.
	 */
	public static Image loadImage(final String s)
	{
		Image image = null;
		try
		{
			image = GameCanvas.loadImage(s);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return image;
	}

	/**
	 * Called once per render. It ticks the cursor and frame count and, outside game mode 3,
	 * updates every pooled unit in list order. While doing so it notes whether any unit is still
	 * acting, whether camp 1 units remain, and whether a camp 0 unit is in state 6 and not hidden;
	 * from these it decides whether to hand the turn over.
	 */
	public static void updateUnits()
	{
		int head = TileMap.units.head;
		boolean busy = false;
		boolean enemiesLeft = false;
		boolean enemyHidden = false;
		GameCanvas.cursor.tick();
		GameCanvas.frameCount++;
		int enemyCount = 0;
		if (GameCanvas.gameMode != 3)
		{
			while (head != -1)
			{
				final Unit unit = (Unit) TileMap.units.getSlot(head);
				head = TileMap.units.nextIndex[head];
				unit.update();
				if (unit.camp == 0 && unit.state == 6 && !unit.hidden)
				{
					enemyHidden = true;
				}
				if (unit.camp == 0)
				{
					// A camp 0 unit counts as busy unless it is removed, bursting, or both in
					// state 6 and hidden; a camp 0 unit in state 6 with hidden false is busy and
					// also sets enemyHidden.
					if (!unit.removed && (unit.state != 6 || !unit.hidden) && !unit.bursting)
					{
						busy = true;
					}
				}
				else if (unit.camp == 1 && !unit.removed && !unit.bursting)
				{
					++enemyCount;
					enemiesLeft = true;
					if (unit.state != 0)
					{
						busy = true;
					}
				}
			}
			// Locked input, or a camp 0 unit in state 6 that is not hidden, skips the turn check
			// for this frame.
			if (!GameCanvas.inputLocked && !enemyHidden)
			{
				if (!enemiesLeft)
				{
					// With no camp 1 unit left, the method returns and changes no turn state.
					return;
				}
				// The turn flips only when no unit is busy, no switch is already running, and at
				// least one camp 1 unit remains. Only the player's turn is ended here.
				if (!busy && !GameCanvas.turnSwitching && !GameCanvas.enemyTurn && enemyCount > 0)
				{
					ObjectPool.buildSortedIndices();
					GameCanvas.enemyTurn = true;
					GameCanvas.turnStarted = false;
					GameCanvas.turnSwitching = true;
					GameCanvas.attackMode = false;
					BattleAi.unitMoved = false;
					GameCanvas.phase = 6;
				}
			}
		}
	}

	public final int tileToScreenX(final int col, final int row)
	{
		// (col + row) × tileWidth/2. For example, with a width of 32, (2,3) gives 80.
		return col * (this.tileWidth  / 2) + row * (this.tileWidth  / 2);
	}

	/**
	 * Computes (mapWidth - 1 - col + row) times tileHeight / 2, so with mapWidth 10 and height 16,
	 * cell (9, 0) is at 0 and cell (0, 0) at 72; y grows as col falls and row rises.
	 */
	public final int tileToScreenY(final int col, final int row)
	{
		return (TileMap.mapWidth - 1) * (this.tileHeight  / 2) - col * (this.tileHeight  / 2) + row * (this.tileHeight  / 2);
	}

	/**
	 * Moves the cursor and places the view so the cursor tile's centre is at the horizontal centre
	 * and its top at the vertical centre. With viewWidth 240, tileWidth 32 and cursor (2, 3), x is
	 * 80 and offsetX becomes -80 + 120 - 16 = 24.
	 */
	public final void centerCursor(final byte cursorX, final byte cursorY)
	{
		this.cursorX  = cursorX;
		this.cursorY  = cursorY;
		final int tileToScreenX = this.tileToScreenX(this.cursorX, this.cursorY);
		final int tileToScreenY = this.tileToScreenY(this.cursorX, this.cursorY);
		this.offsetX = (this.cameraX = -tileToScreenX + this.viewWidth  / 2 - this.tileWidth  / 2);
		this.offsetY = (this.cameraY = -tileToScreenY + this.viewHeight  / 2);
	}

	/**
	 * Only sets the target camera and step direction; offsetX and offsetY are not moved here. Each
	 * step is -5 or 5 by the sign of the difference divided by 8, so a difference of -7 truncates
	 * to 0 and gives +5.
	 */
	public final void scrollToward(final short col, final short row)
	{
		final int tileToScreenX = this.tileToScreenX(col, row);
		final int tileToScreenY = this.tileToScreenY(col, row);
		this.cameraX  = -tileToScreenX + this.viewWidth  / 2;
		this.cameraY  = -tileToScreenY + GameCanvas.screenHeight / 2;
		this.scrollDx  = (byte) ((this.cameraX - this.offsetX ) / 8);
		this.scrollDx  = (byte) ((this.scrollDx  < 0) ? -5 : 5);
		this.scrollDy  = (byte) ((this.cameraY - this.offsetY ) / 8);
		this.scrollDy  = (byte) ((this.scrollDy  < 0) ? -5 : 5);
	}

	/**
	 * Fills the background, then makes two passes over the rows: the first draws tiles and the
	 * second draws map sprites, markers, path highlights, the cursor and units, so those appear
	 * above every tile. It then draws the pointer, damage text and effect, resets the viewport and
	 * runs updateUnits.
	 */
	public final void render(final Graphics graphics)
	{
		graphics.setColor(3865);
		graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		graphics.setColor(3014513);
		final int tileWidth = this.tileWidth;
		final int halfWidth = tileWidth / 2;
		final int tileHeight = this.tileHeight;
		final int halfHeight = tileHeight / 2;
		try
		{
			// Each row starts at its highest column, whose projection is originX + row * halfWidth
			// across and row * halfHeight down, the same as tileToScreenX and tileToScreenY give;
			// each step to a lower column moves half a tile left and half a tile down.
			final int originX = TileMap.mapWidth * halfWidth - halfWidth;
			for (int row = 0; row < TileMap.mapHeight; ++row)
			{
				int x = originX + this.offsetX  + row * halfWidth;
				for (int y = this.offsetY  + row * halfHeight, col = TileMap.mapWidth - 1; col >= 0; --col, x -= halfWidth, y += halfHeight)
				{
					// Tiles that lie wholly outside the viewport are skipped.
					if (x + tileWidth >= 0 && x < this.viewWidth  && y + tileHeight >= 0 && y < this.viewHeight )
					{
						// Bit 6 of a cell hides its tile, and the low six bits give a tile type
						// from 0 to 63.
						if ((this.tileData[row][col] >> 6 & 0x1) != 0x1)
						{
							final byte tile;
							if ((tile = (byte) (this.tileData[row][col] & 0x3F)) >= this.tileCount )
							{
								continue;
							}
							final byte sheetIndex;
							if ((sheetIndex = this.tileIndex[tile]) >= this.tileCount )
							{
								continue;
							}
							try
							{
								// The sheet is shifted so the wanted cell falls in the clip. With
								// 8 tiles per row, index 10 is sheet row 1 and column 2, drawn at
								// x - 64 and y - 15, because sheet rows are 15 pixels apart.
								final int sheetRow = -(sheetIndex / this.tilesPerRow );
								final int sheetX = -(sheetIndex % this.tilesPerRow ) * this.tileWidth ;
								graphics.setClip(x, y, this.tileWidth , this.tileHeight  - 1);
								graphics.drawImage(this.tileSheet, x + sheetX, y + sheetRow * 15, 0);
								graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
							}
							catch (Exception ex)
							{
								ex.printStackTrace();
							}
						}
					}
				}
			}
			TileMap.drawCount = 0;
			for (int row = 0; row < TileMap.mapHeight; ++row)
			{
				int x = this.offsetX  + originX + row * halfWidth;
				for (int y = this.offsetY  + row * halfHeight, col = TileMap.mapWidth - 1; col >= 0; --col, x -= halfWidth, y += halfHeight)
				{
					// This pass culls with a margin of about three tiles, since sprites and units
					// extend beyond their own cell.
					if (x + tileWidth * 3 > 0 && x < this.viewWidth  + (this.tileWidth  << 1) && y + tileHeight * 3 > 0 && y - this.tileHeight  <= this.viewHeight  + (this.tileHeight  << 1))
					{
                        final byte sprite;
                        if ((sprite = this.unitMap[row][col]) != -128)
                        {
                            ++TileMap.drawCount;
                            // Only non-negative sprites of kind 1 draw an image here; other kinds
                            // draw nothing in this pass.
                            if (sprite >= 0)
                            {
                                switch (this.imageKinds[sprite])
                                {
                                    case 1:
                                    {
                                        graphics.drawImage(this.images[sprite], x - this.spriteOffsetX[sprite], y - this.spriteOffsetY[sprite], 0);
                                        break;
                                    }
                                }
                            }
                        }
                        // On a cell with a map sprite the marker is shifted by that sprite's
                        // offsets; on a bare cell it is drawn only while a unit is selected. The
                        // highlight is drawn on odd blinkCounter values, so it flashes.
                        if (markers[row][col]== -1 && !GameCanvas.inputLocked &&  GameCanvas.phase != 6)
						{
							if (sprite != -128)
							{
								// This indexes sprite arrays with the sprite, which is only guarded
								// against -128, so a negative sprite index other than -128 would
								// throw.
								graphics.drawImage(GameCanvas.attackMode ? GameCanvas.attackMarker : GameCanvas.moveMarker, x - this.spriteOffsetX[sprite], y - this.spriteOffsetY[sprite], 0);
								if (GameCanvas.blinkCounter % 2 == 1)
								{
									graphics.drawImage(GameCanvas.highlightImage, x - this.spriteOffsetX[sprite], y - this.spriteOffsetY[sprite], 0);
								}
							}
							else if (GameCanvas.selectedUnit != null)
							{
								graphics.drawImage(GameCanvas.attackMode ? GameCanvas.attackMarker : GameCanvas.moveMarker, x, y, 0);
								if (GameCanvas.blinkCounter % 2 == 1)
								{
									graphics.drawImage(GameCanvas.highlightImage, x, y, 0);
								}
							}
						}
						// Cells on the selected unit's altPath get a highlight while it is in
						// state 3 with lastRow 12; the first matching entry ends the scan for that
						// cell.
						if (GameCanvas.selectedUnit != null && GameCanvas.selectedUnit.state == 3 && GameCanvas.selectedUnit.lastRow == 12 && GameCanvas.selectedUnit.altPath != null)
						{
							for (int i = 0; i < GameCanvas.selectedUnit.altPath.length; ++i)
							{
								if (GameCanvas.selectedUnit.altPath[i][0] == col && GameCanvas.selectedUnit.altPath[i][1] == row)
								{
									if (sprite != -128)
									{
										graphics.drawImage(GameCanvas.highlightImage, x - this.spriteOffsetX[sprite], y - this.spriteOffsetY[sprite], 0);
										break;
									}
									if (GameCanvas.selectedUnit != null)
									{
										graphics.drawImage(GameCanvas.highlightImage, x, y, 0);
										break;
									}
									break;
								}
							}
						}
						// The cursor is hidden while the selected unit is in state 6 and not
						// hidden.
						if (this.cursorX  == col && this.cursorY  == row &&
								(GameCanvas.selectedUnit == null || GameCanvas.selectedUnit.state != 6
										|| GameCanvas.selectedUnit.hidden))
						{
							if ((!GameCanvas.inputLocked || GameCanvas.phase == 11) && (GameCanvas.selectedUnit == null || GameCanvas.selectedUnit.state != 1))
							{
								// The cursor is drawn only when cursorState was already 1, and
								// cursorState is then set to 1, so another value set elsewhere
								// hides the cursor for one frame.
								if (GameCanvas.cursorState == 1)
								{
									GameCanvas.cursor.draw(graphics, null, (byte) col, (byte) row, x, y);
								}
								GameCanvas.cursorState = 1;
							}
							if (GameCanvas.selectedUnit != null && GameCanvas.selectedUnit.state == 1 && GameCanvas.selectedUnit.target == null)
							{
								GameCanvas.cursor.draw(graphics, GameCanvas.highlightImage, (byte) col, (byte) row, x, y);
							}
						}
						// Units are drawn after the cell's sprite and markers so they sit on top.
						// The id's absolute value is used, so -5 finds the same unit as 5, and the
						// lift is the map sprite's spriteFrame when the cell has one, otherwise 0.
						if (this.unitIds[row][col]!= -128)
						{
							final byte cellSprite;
							if ((cellSprite= this.unitMap[row][col]) != -128)
							{
								this.drawUnit(graphics, (byte) Math.abs(this.unitIds[row][col]), this.spriteFrame[cellSprite]);
							}
							else
							{
								this.drawUnit(graphics, (byte) Math.abs(this.unitIds[row][col]), (short) 0);
							}
						}
						if (GameCanvas.markedCell[0] == col && GameCanvas.markedCell[1] == row && GameCanvas.markIcon != null)
						{
							graphics.drawImage(GameCanvas.moveMarker, x, y, 0);
							graphics.drawImage(GameCanvas.markIcon, x + 10, y - 30, 0);
						}
					}
				}
			}
			if (GameCanvas.selectedUnit != null && GameCanvas.selectedUnit.state == 5 && Unit.aiStep > 0 && GameCanvas.selectedUnit.moveX > 0 && GameCanvas.selectedUnit.moveY > 0)
			{
				graphics.drawImage(GameCanvas.pointerImage, GameCanvas.selectedUnit.moveX / 1000 - 4, GameCanvas.selectedUnit.moveY / 1000, 0);
			}
			if (GameCanvas.effectBusy && GameCanvas.damagedUnit != null)
			{
				if (GameCanvas.damagedUnit.state == 10)
				{
					// The text is the number with "0" appended: state 10 shows "+" and damage, so
					// 5 shows "+50", while other states show lastDamage, so 3 shows "30".
					GameCanvas.damagedUnit.drawHpBar(graphics, "+" + GameCanvas.damagedUnit.damage + "0", GameCanvas.damagedUnit.drawX, GameCanvas.damagedUnit.drawY, GameCanvas.damageStyle, false);
				}
				else
				{
					GameCanvas.damagedUnit.drawHpBar(graphics, GameCanvas.damagedUnit.lastDamage + "0", GameCanvas.damagedUnit.drawX, GameCanvas.damagedUnit.drawY, GameCanvas.damageStyle, true);
				}
			}
			// effectPending stays set, and the effect keeps being drawn each frame, until
			// drawEffect returns true.
			if (GameCanvas.effectPending && GameCanvas.drawEffect(graphics, GameCanvas.damagedUnit.drawX, GameCanvas.damagedUnit.drawY))
			{
				GameCanvas.effectPending = false;
			}
			graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		}
		catch (Exception ex2)
		{
			ex2.printStackTrace();
		}
		this.setViewport(GameCanvas.screenWidth, GameCanvas.screenHeight);
		updateUnits();
	}

	/**
	 * Returns the blocking flag of the cell's tile, or 0 for a cell outside the map or a tile
	 * value outside 0 to tileCount - 1.
	 */
	private byte terrainAt(final int col, final int row)
	{
		if (!(col >= 0 && col < TileMap.mapWidth  && row >= 0 && row < TileMap.mapHeight ))
		{
			return 0;
		}
		final byte tile = this.tileData[row][col];
		if (tile < this.tileCount  && tile >= 0)
		{
			return this.blocking[tile];
		}
		return 0;
	}

	/**
	 * Draws the pooled unit with this id at a fixed offset of -7, -7 plus the given lift; an
	 * unknown id draws nothing, and the result is always 0.
	 */
	private byte drawUnit(final Graphics graphics, final byte id, final short lift)
	{
		final Unit unit = (Unit) TileMap.units.findById(Math.abs(id));
		if (unit != null)
		{
			unit.draw(graphics, -7, -7, lift);
		}
		return 0;
	}

	/**
	 * Outside the map or blocked counts as occupied. When countUnits is set, a cell holding a live
	 * unit in the pool also counts.
	 */
	public final boolean isOccupied(final int col, final int row, final boolean countUnits)
	{
		if (isOutOfBounds((byte) col, (byte) row))
		{
			return true;
		}
		if (this.blockedCells[row][col])
		{
			return true;
		}
		final byte id;
		if (countUnits && (id = this.unitIds[row][col]) != -128)
		{
			if (getUnit(id) != null)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Swaps 0 with 1 and 2 with 3, the up and down and the left and right pairs of the direction
	 * tables; any other value gives 0.
	 */
	public static byte opposite(final byte direction)
	{
		switch (direction)
		{
			case 0:
			{
				return 1;
			}
			case 1:
			{
				return 0;
			}
			case 2:
			{
				return 3;
			}
			case 3:
			{
				return 2;
			}
			default:
			{
				return 0;
			}
		}
	}

	/**
	 * Direction 4 and -2 map to 0 and -1 to 3, and any other value outside 0 to 3 throws on the
	 * table lookup. The result is the shared stepBuffer or null. A free neighbour is returned only
	 * when isOccupied, ignoring units, says it is open. This method only ever sets pathBlocked to
	 * true and never clears it.
	 */
	public final byte[] nextStep(final byte col, final byte row, byte direction, final byte mode)
	{
		if (direction == 4)
		{
			direction = 0;
		}
		if (direction == -1)
		{
			direction = 3;
		}
		if (direction == -2)
		{
			direction = 0;
		}
		if (this.stepBuffer == null)
		{
			this.stepBuffer = new byte[2];
		}
		final byte nextCol = (byte) (col + this.neighborDx[direction]);
		final byte nextRow = (byte) (row + this.neighborDy[direction]);
		if (isOutOfBounds(nextCol, nextRow))
		{
			return null;
		}
		if (this.terrainAt(nextCol, nextRow) == 1)
		{
			TileMap.pathBlocked = true;
			// With a mode of -1, the probe keeps sliding along the diagonal until it leaves the
			// blocking terrain. It accepts the first non-blocking cell only when that cell is
			// free, and otherwise gives up.
			if (mode == -1)
			{
				// keep sliding diagonally until the blocking terrain ends
				byte slideCol = (byte) (nextCol + this.diagonalDx[direction]);
				for (byte slideRow = (byte) (nextRow + this.diagonalDy[direction]); !isOutOfBounds(slideCol, slideRow); slideCol += this.diagonalDx[direction], slideRow += this.diagonalDy[direction])
				{
					if (this.terrainAt(slideCol, slideRow) != 1)
					{
						if (!this.isOccupied(slideCol, slideRow, false))
						{
							this.stepBuffer[0] = slideCol;
							this.stepBuffer[1] = slideRow;
							return this.stepBuffer;
						}
						break;
					}
				}
			}
			else
			{
				// Outside mode -1, one diagonal step is tried and accepted when its terrain is not
				// blocking; blockedCells and units are not checked for that cell.
				final byte diagonalCol = (byte) (nextCol + this.diagonalDx[direction]);
				final byte diagonalRow = (byte) (nextRow + this.diagonalDy[direction]);
				if (isOutOfBounds(diagonalCol, diagonalRow))
				{
					return null;
				}
				if (this.terrainAt(diagonalCol, diagonalRow) != 1)
				{
					this.stepBuffer[0] = diagonalCol;
					this.stepBuffer[1] = diagonalRow;
					return this.stepBuffer;
				}
			}
		}
		else
		{
			if (this.isOccupied(nextCol, nextRow, false))
			{
				return null;
			}
			this.stepBuffer[0] = nextCol;
			this.stepBuffer[1] = nextRow;
			return this.stepBuffer;
		}
		return null;
	}

	/**
	 * Runs clearAll, then drops the level data from loadLevel and releases the animations and
	 * focus sprites. It reads animations.length, so loadLevel must have run first.
	 */
	public final void reset()
	{
		this.clearAll();
		TileMap.markers = null;
		this.walkable = null;
		this.blocking = null;
		this.bitC = null;
		this.bitD = null;
		this.tileIndex = null;
		this.tileCount = 0;
		this.tilesPerRow = 0;
		this.tileRows = 0;
		this.images = null;
		for (int i = 0; i < this.animations.length; ++i)
		{
			if (this.animations[i] != null)
			{
				this.animations[i].release();
			}
		}
		this.spriteX = null;
		this.spriteY = null;
		this.spriteOffsetX = null;
		this.spriteOffsetY = null;
		this.spritePixels = null;
		this.spriteWidth = null;
		this.spriteHeight = null;
		this.spriteFrame = null;
		this.tileData = null;
		this.unitMap = null;
		this.unitIds = null;
		this.blockedCells = null;
		TileMap.mapWidth = 0;
		TileMap.mapHeight = 0;
		TileMap.units = new ObjectPool();
		this.focusSprite.release();
		this.focusTipSprite.release();
	}

	/**
	 * Drops the map grids, search arrays and cached images, removes every unit and starts a new
	 * pool, while tile and sprite definitions from loadLevel stay, so loadMap can run again
	 * without loadLevel.
	 */
	public final void clearAll()
	{
		this.overlayImage = null;
		TileMap.imageCache.clear();
		this.nodeCost = null;
		this.nodeData = null;
		this.unitIds = null;
		this.unitMap = null;
		this.blockedCells = null;
		this.tileData = null;
		for (int head = TileMap.units.head; head != -1; head = TileMap.units.nextIndex[head])
		{
			TileMap.units.remove(head);
		}
		TileMap.units.clear();
		TileMap.units = new ObjectPool();
		ScriptPlayer.resources = null;
	}

	/**
	 * readFully throws EOFException when the stream ends before length bytes; a length of 0
	 * returns an empty array.
	 */
	public static final byte[] readBytes(final DataInputStream dataInputStream, final int length) throws IOException
	{
		final byte[] array = new byte[length];
		dataInputStream.readFully(array, 0, length);
		return array;
	}

	/**
	 * Searches from the target toward the start, so following parent links from the start leads to
	 * the target. It needs the search arrays from loadMap, resets all node data on each call, and
	 * returns null when no path is found or the path is longer than maxLength.
	 */
	public final Vector findPath(final int targetCol, final int targetRow, final int startCol, final int startRow, final int maxLength)
	{
		this.targetX = (byte) targetCol;
		this.targetY = (byte) targetRow;
		this.startX = (byte) startCol;
		this.startY = (byte) startRow;
		this.pathFailed = false;
		this.searching = false;
		this.openCount = 0;
		this.closedCount = 0;
		this.openList.removeAllElements();
		this.closedList.removeAllElements();
		for (int i = 0; i < TileMap.mapWidth; ++i)
		{
			for (int j = 0; j < TileMap.mapHeight; ++j)
			{
				this.nodeCost[i][j] = 0;
				for (int k = 0; k < 5; ++k)
				{
					this.nodeData[i][j][k] = 0;
				}
			}
		}
		for (int row = 0; row < TileMap.mapHeight; ++row)
		{
			for (int col = 0; col < TileMap.mapWidth; ++col)
			{
				this.nodeData[col][row][0] = (byte) col;
				this.nodeData[col][row][1] = (byte) row;
				// Slot 2 starts as the Manhattan distance to the target and slot 3 as the distance
				// to the start, both stored in bytes, and nodeCost is their sum.
				this.nodeData[col][row][2] = (byte) (Math.abs(row - this.targetY) + Math.abs(col - this.targetX));
				this.nodeData[col][row][3] = (byte) (Math.abs(row - this.startY) + Math.abs(col - this.startX));
				this.nodeData[col][row][4] = 1;
				this.nodeCost[col][row] = this.nodeData[col][row][2] + this.nodeData[col][row][3];
			}
		}
		// The target is the root: its cost is set to 0 and it is closed, then each reachable
		// neighbour is opened with the target as parent.
		this.nodeData[this.targetX][this.targetY][2] = 0;
		this.addToClosed(this.targetX, this.targetY);
		for (byte direction = 0; direction < 4; ++direction)
		{
			final byte[] next = this.neighbor(this.targetX, this.targetY, direction);
			// A neighbour is used when isOccupied, counting units, says it is free, or when it is
			// the start cell while BattleAi.inPathSearch is set, so an occupied start cell can
			// still be reached.
			if (next != null && (!this.isOccupied(next[0], next[1], true) || (next[0] == this.startX && next[1] == this.startY && BattleAi.inPathSearch)))
			{
				this.addToOpen(next[0], next[1]);
				this.setParent(next[0], next[1], this.targetX, this.targetY);
				this.updateCost(next[0], next[1]);
			}
		}
		this.searching = true;
	search:
		while (this.searching)
		{
			if (this.openList.size() == 0)
			{
				this.searching = false;
				this.pathFailed = true;
				continue;
			}
			// pick the open node with the lowest total cost
			final byte[] first = (byte[]) this.openList.elementAt(0);
			// A linear scan picks the open node with the lowest nodeCost; ties keep the earliest
			// one in the list.
			int bestCost = this.nodeCost[first[0]][first[1]];
			int bestIndex = 0;
			for (int i = 0; i < this.openCount; ++i)
			{
				final byte[] node = (byte[]) this.openList.elementAt(i);
				if (bestCost > this.nodeCost[node[0]][node[1]])
				{
					bestCost = this.nodeCost[node[0]][node[1]];
					bestIndex = i;
				}
			}
			final byte[] best = (byte[]) this.openList.elementAt(bestIndex);
			final byte col = best[0];
			final byte row = best[1];
			// Picking the start cell ends the search with its parent already set.
			if (col == this.startX && row == this.startY)
			{
				this.searching = false;
				continue;
			}
			this.addToClosed(col, row);
			for (int i = 0; i < this.openCount; ++i)
			{
				final byte[] node = (byte[]) this.openList.elementAt(i);
				if (node[0] == col && node[1] == row)
				{
					this.openList.removeElementAt(i);
					--this.openCount;
					break;
				}
			}
			for (byte direction = 0; direction < 4; ++direction)
			{
				final byte[] next = this.neighbor(col, row, direction);
				if (next != null && (!this.isOccupied(next[0], next[1], true) || (next[0] == this.startX && next[1] == this.startY && BattleAi.inPathSearch)))
				{
					boolean isClosed = false;
					for (int i = 0; i < this.closedCount; ++i)
					{
						final byte[] closed = (byte[]) this.closedList.elementAt(i);
						if (closed[0] == next[0] && closed[1] == next[1])
						{
							isClosed = true;
							break;
						}
					}
					if (!isClosed)
					{
						boolean isOpen = false;
						for (int i = 0; i < this.openCount; ++i)
						{
							final byte[] open = (byte[]) this.openList.elementAt(i);
							if (open[0] == next[0] && open[1] == next[1])
							{
								isOpen = true;
								break;
							}
						}
						if (isOpen)
						{
							// An open neighbour is re-parented only when its cost exceeds the
							// current cell's cost plus 1. At cost 5 beside a current cost of 3, 5
							// > 4, so it takes the current cell as parent and updateCost sets it
							// to 4.
							if (this.nodeData[next[0]][next[1]][2] <= this.pathCost(col, row) + this.nodeData[next[0]][next[1]][4])
							{
								continue;
							}
							this.setParent(next[0], next[1], col, row);
						}
						else
						{
							this.addToOpen(next[0], next[1]);
							this.setParent(next[0], next[1], col, row);
							// The search stops as soon as the start is first opened, so its parent
							// is the cell that reached it first.
							if ((next[0] == this.startX && next[1] == this.startY) || (col == this.startX && row == this.startY))
							{
								this.searching = false;
								continue search;
							}
						}
						this.updateCost(next[0], next[1]);
					}
				}
			}
		}
		// The returned vector begins with the start cell and walks parents toward the target, but
		// excludes the target itself. For example, with start (0,0), target (2,0) and no
		// obstacles, it holds [(0,0),(1,0)], which is size 2. Paths longer than maxLength cells
		// return null.
		final Vector vector = new Vector();
		if (!this.pathFailed)
		{
			vector.addElement(new byte[]{this.startX, this.startY});
			byte col = this.nodeData[this.startX][this.startY][0];
			byte row = this.nodeData[this.startX][this.startY][1];
			do
			{
				if (col == this.targetX && row == this.targetY)
				{
					if (vector.size() <= maxLength)
					{
						return vector;
					}
					return null;
				}
				final byte[] cell = new byte[]{col, row};
				vector.addElement(cell);
				col = this.nodeData[cell[0]][cell[1]][0];
				row = this.nodeData[cell[0]][cell[1]][1];
			}
			while (col != this.targetX || row != this.targetY);
			if (vector.size() <= maxLength)
			{
				return vector;
			}
		}
		return null;
	}

	/**
	 * Like nextStep outside mode -1, it returns the neighbour or its diagonal detour, but it
	 * ignores blockedCells and units and leaves pathBlocked alone. The direction must be 0 to 3,
	 * and the result is the shared stepBuffer.
	 */
	byte[] neighbor(byte col, byte row, byte direction)
	{
		if (this.stepBuffer == null)
		{
			this.stepBuffer = new byte[2];
		}
		final byte[] array = this.stepBuffer;
		final byte nextCol = (byte) (col + this.neighborDx[direction]);
		final byte nextRow = (byte) (row + this.neighborDy[direction]);
		if (isOutOfBounds(nextCol, nextRow))
		{
			return null;
		}
		if (this.terrainAt(nextCol, nextRow) == 1)
		{
			final byte diagonalCol = (byte) (nextCol + this.diagonalDx[direction]);
			final byte diagonalRow = (byte) (nextRow + this.diagonalDy[direction]);
			if (isOutOfBounds(diagonalCol, diagonalRow))
			{
				return null;
			}
			if (this.terrainAt(diagonalCol, diagonalRow) == 1)
			{
				return null;
			}
			array[0] = diagonalCol;
			array[1] = diagonalRow;
		}
		else
		{
			array[0] = nextCol;
			array[1] = nextRow;
		}
		return array;
	}

	/**
	 * Arguments are bytes, so callers that cast larger ints wrap; a column of 200 becomes -56 and
	 * counts as outside.
	 */
	private static boolean isOutOfBounds(final byte col, final byte row)
	{
		if (col < 0 || col >= TileMap.mapWidth || row < 0 || row >= TileMap.mapHeight)
		{
			return true;
		}
		return false;
	}

	private void addToOpen(final byte col, final byte row)
	{
		this.openList.addElement(new byte[]{col, row});
		++this.openCount;
	}

	private void addToClosed(final byte col, final byte row)
	{
		this.closedList.addElement(new byte[]{col, row});
		++this.closedCount;
	}

	private void setParent(final byte col, final byte row, final byte parentCol, final byte parentRow)
	{
		this.nodeData[col][row][0] = parentCol;
		this.nodeData[col][row][1] = parentRow;
	}

	/**
	 * Returns the parent's cost plus this cell's step cost of 1, so a cell n steps from the target
	 * gets n, since the target's cost is 0.
	 */
	private byte pathCost(final byte col, final byte row)
	{
		return (byte) (this.nodeData[this.nodeData[col][row][0]][this.nodeData[col][row][1]][2] + this.nodeData[col][row][4]);
	}

	private void stampBlock(final int x, final int y, final int sprite)
	{
		// Stamps the collision mask of the given map sprite onto blockedCells, anchored at (x, y) minus
		// the sprite's spriteX/spriteY offsets. Rows are walked upward: the first mask row lands
		// on y + spriteY, and each following row goes one row lower in index. A mask byte of 1
		// blocks the cell and any other value clears it, so a later stamp can reopen cells an
		// earlier one closed.
		int row = y + this.spriteY[sprite];
		final int startCol = x - this.spriteX[sprite];
		final byte width = this.spriteWidth[sprite];
		final byte height = this.spriteHeight[sprite];
		final byte[] array = this.spritePixels[sprite];
		for (int j = 0; j < height; ++j)
		{
			int col = startCol;
			for (int i = 0; i < width; ++i)
			{
				// only cells inside the map are stamped
				if (col >= 0 && row >= 0 && col < TileMap.mapWidth && row < TileMap.mapHeight)
				{
					this.blockedCells[row][col] = (array[j * width + i] == 1);
				}
				++col;
			}
			--row;
		}
	}

	/**
	 * Every caller sets the parent first, because slot 2 is derived from the parent's cost; slot 3
	 * gets the distance to the start, and nodeCost gets their sum.
	 */
	private void updateCost(final byte col, final byte row)
	{
		this.nodeData[col][row][2] = this.pathCost(col, row);
		this.nodeData[col][row][3] = (byte) (Math.abs(col - this.startX) + Math.abs(row - this.startY));
		this.nodeCost[col][row] = this.nodeData[col][row][2] + this.nodeData[col][row][3];
	}
}
