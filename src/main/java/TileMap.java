import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap
{
	public static byte[][] markers;
	public int offsetX, offsetY;
	private int viewWidth, viewHeight;
	public byte tileWidth, tileHeight;
	private boolean[] walkable;
	private byte[] blocking, bitC, bitD, tileIndex;
	private byte tileCount, tilesPerRow, tileRows;
	private Image[] images;
	private AnimatedSprite[] animations;
	private byte[] spriteX, spriteY, spriteOffsetX, spritePixels[];
	private int[] spriteOffsetY;
	private byte[] spriteWidth, spriteHeight;
	public byte[] spriteFrame;
	private byte[][] tileData;
	public byte[][] unitMap, unitIds;
	private boolean[][] blockedCells;
	public static byte mapWidth;
	public static byte mapHeight;
	public static ObjectPool units = new ObjectPool();
	public static Hashtable imageCache;
	public static String[] unitNames;
	private String[] unitScripts;
	private boolean[] isFlying, isSolid, isHidden, isBoss, isStatic, canAttack, isFixed, isLocked;
	public boolean[] isVisible;
	private short[] unitTypes;
	public AnimatedSprite focusSprite, focusTipSprite;
	private byte[] imageKinds;
	public static DataInputStream scriptStream;
	private int cameraX, cameraY;
	private byte scrollDx, scrollDy;
	public byte cursorX, cursorY;
	private static int drawCount;
	private Image tileSheet;
	private byte[] neighborDx, neighborDy, diagonalDx, diagonalDy;
	public static boolean pathBlocked;
	private Image overlayImage;

	private Vector openList,closedList;
	private byte[][][] nodeData;
	private int[][] nodeCost;
	private int openCount,closedCount;

	private byte targetX, targetY, startX, startY;
	private boolean searching, pathFailed;
	private byte[] stepBuffer;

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
		new Vector(5);
		this.openList = new Vector();
		this.closedList = new Vector();

		try
		{
			imageCache = new Hashtable();
			DataInputStream dataInputStream;
			final int n = (dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("/res/role.bin"))).readShort();
			TileMap.unitNames = new String[n];
			this.unitScripts = new String[n];
			this.isFlying = new boolean[n];
			this.canAttack = new boolean[n];
			this.isVisible = new boolean[n];
			this.isFixed = new boolean[n];
			this.isHidden = new boolean[n];
			this.isSolid = new boolean[n];
			this.isBoss = new boolean[n];
			this.isStatic = new boolean[n];
			this.isLocked = new boolean[n];
			this.unitTypes = new short[n];
			for (int i = 0; i < n; ++i)
			{
				this.unitTypes[i] = (short) dataInputStream.readUnsignedByte();
				TileMap.unitNames[i] = dataInputStream.readUTF();
				this.unitScripts[i] = dataInputStream.readUTF();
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
			ex.toString();
			ex.printStackTrace();
		}
	}

	public final void loadLevel(final String s)
	{
		try
		{
			final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream(s));
			final int int1;
			// The tile sheet's image bytes come first and are decoded only after the grid layout
			// bytes have been read.
			final byte[] bytes = readBytes(dataInputStream, int1 = dataInputStream.readInt());
			this.tileWidth  = dataInputStream.readByte();
			this.tileHeight  = dataInputStream.readByte();
			// The file's tile height is read and then overridden, so rendering always uses 16.
			this.tileHeight  = 16;
			this.tilesPerRow  = dataInputStream.readByte();
			this.tileRows  = dataInputStream.readByte();
			// Stored in a byte, so a tilesPerRow × tileRows of 128 or more wraps negative.
			// tileCount then rejects every tile in render and terrainAt.
			this.tileCount  = (byte) (this.tilesPerRow  * this.tileRows );
			this.tileSheet = Image.createImage(bytes, 0, int1);
			final byte b = dataInputStream.readByte();
			this.tileIndex = readBytes(dataInputStream, b);
			// This block of b bytes is read only to move the stream past it.
			readBytes(dataInputStream, b);
			this.walkable = new boolean[b];
			this.blocking = new byte[b];
			this.bitC = new byte[b];
			this.bitD = new byte[b];
			final byte[] array3;
			final byte[] array = array3 = readBytes(dataInputStream, b);
			for (int i = 0; i < b; ++i)
			{
				// The flag byte, read from the lowest bit upward, holds bitD, bitC, then four bits
				// that each mark the tile as blocking, and bit 6 as walkable. For example, 0x44
				// gives walkable true and blocking 1.
				this.bitD[i] = (byte) (array3[i] & 0x1);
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
			final byte b6 = dataInputStream.readByte();
			this.spriteX = new byte[b6];
			this.spriteY = new byte[b6];
			this.spriteOffsetX = new byte[b6];
			this.spriteOffsetY = new int[b6];
			this.spritePixels = new byte[(int) b6][];
			this.spriteWidth = new byte[b6];
			this.spriteHeight = new byte[b6];
			this.spriteFrame = new byte[b6];
			this.imageKinds = new byte[b6];
			this.animations = new AnimatedSprite[b6];
			this.images = new Image[b6];
			for (int j = 0; j < b6; ++j)
			{
				this.imageKinds[j] = dataInputStream.readByte();
				this.images[j]  = null;
				this.animations[j] = null;
				if (this.imageKinds[j] == 1)
				{
					// The temporary array only supplies its length. The image is stored only for
					// kind 1, while other kinds carry two strings that are skipped.
					final byte[] array4 = readBytes(dataInputStream, new byte[dataInputStream.readInt()].length);
					this.images[j] = Image.createImage(array4, 0, array4.length);
				}
				else
				{
					dataInputStream.readUTF();
					dataInputStream.readUTF();
				}
				this.spriteX[j] = dataInputStream.readByte();
				this.spriteY[j] = dataInputStream.readByte();
				this.spriteOffsetX[j] = dataInputStream.readByte();
				this.spriteOffsetY[j] = dataInputStream.readUnsignedByte();
				this.spriteWidth[j] = dataInputStream.readByte();
				this.spriteHeight[j] = dataInputStream.readByte();
				this.spriteFrame[j] = dataInputStream.readByte();
				// Each map sprite's collision mask has width × height bytes, row-major. stampBlock
				// indexes it as j*width + i.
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

	public final void setViewport(final int n, final int n2)
	{
		this.viewWidth = n;
		this.viewHeight = n2;
	}

	public final void setTile(final int tileIndex, final int n, final byte b)
	{

		this.tileData[n][tileIndex] = b;
		this.setWalkable(tileIndex, n, this.walkable[b]);
	}

	public final void setWalkable(final int n, final int n2, final boolean b)
	{
		this.blockedCells[n2][n] = b;
	}

	public final void setUnitCell(final int n, final int n2, final byte b)
	{
		this.unitMap[n2][n] = b;
		if (b != -128)
		{
			this.stampBlock(n, n2, (int) b);
		}
	}

	public final Unit getUnitAt(final int n, final int n2)
	{
		return this.getUnit(this.unitIds[n2][n]);
	}

	public final Unit getUnit(final byte b)
	{
		return (Unit) TileMap.units.findById((int) b);
	}

	public final void loadMap(final String s)
	{
		try
		{
			final DataInputStream dataInputStream;
			(dataInputStream = new DataInputStream(this.getClass().getResourceAsStream(s))).readByte();
			TileMap.mapWidth = dataInputStream.readByte();
			TileMap.mapHeight = dataInputStream.readByte();
			// Pathfinding arrays are indexed [x][y], while the tile, unit and blocked grids are
			// indexed [row][col]. Keep that order when touching either.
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
					// -128 is the empty sentinel for unitMap and unitIds throughout this class.
					this.unitMap[j][k] = -128;
					this.unitIds[j][k] = -128;
				}
			}
			final int int1 = dataInputStream.readInt();
			this.blockedCells = new boolean[TileMap.mapHeight][TileMap.mapWidth];
			if (int1 > 0)
			{
				final byte[] bytes = readBytes(dataInputStream, int1);
				final byte[] bytes2 = readBytes(dataInputStream, int1);
				final byte[] bytes3 = readBytes(dataInputStream, int1);
				for (int l = 0; l < int1; ++l)
				{
					// Placed map sprites come in three parallel arrays of equal count: sprite
					// index, column, then row.
					this.unitMap[bytes3[l]][bytes2[l]] = bytes[l];
					this.stampBlock((int) bytes2[l], (int) bytes3[l], (int) bytes[l]);
				}
			}
			for (int n = 0; n < TileMap.mapHeight; ++n)
			{
				for (int n2 = 0; n2 < TileMap.mapWidth; ++n2)
				{
					final byte b;
					// An empty tile (-1) with no sprite on it becomes blocked. Otherwise the
					// tile's walkable flag is copied in, but only where no sprite stamp has
					// already blocked the cell.
					if ((b = this.tileData[n][n2]) == -1 && !this.blockedCells[n][n2] && this.unitMap[n][n2] == -128)
					{
						this.blockedCells[n][n2] = true;
					}
					else if (b >= 0 && b < this.walkable.length && !this.blockedCells[n][n2])
					{
						this.blockedCells[n][n2] = this.walkable[(int) b];
					}
				}
			}
			final short short1 = dataInputStream.readShort();
			// The image for unit type 4 is always preloaded, before the per-level list adds the
			// rest. Types already in the cache are not reloaded.
			final Image image = GameCanvas.loadImage("/res/" + TileMap.unitNames[4] + ".png");
			TileMap.imageCache.put(TileMap.unitNames[4], image);
			for (int n3 = 0; n3 < (int) short1; ++n3)
			{
				final byte n4;
				if ((n4 = dataInputStream.readByte()) == 4)
				{
					System.out.println();
				}
				if (TileMap.imageCache.get(TileMap.unitNames[n4]) == null)
				{
					try
					{
						final Image image2 = GameCanvas.loadImage("/res/" + TileMap.unitNames[n4] + ".png");
						TileMap.imageCache.put(TileMap.unitNames[n4], image2);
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

	public final void loadScript(final String s, final boolean b) throws IOException
	{
		final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream(s));
		TileMap.scriptStream = new DataInputStream(this.getClass().getResourceAsStream(s + ".s"));
		scriptStream.readShort();
		this.readUnits(dataInputStream);
		TileMap.scriptStream.close();
		dataInputStream.close();
	}

	private void readUnits(final DataInputStream dataInputStream) throws IOException
	{
		byte b;
		if ((b = dataInputStream.readByte()) > 0)
		{
			final byte[] bytes = readBytes(dataInputStream, b);
			final byte[] bytes2 = readBytes(dataInputStream, b);
			final byte[] bytes3 = readBytes(dataInputStream, b);
			for (int i = 0; i < b; ++i)
			{
				byte unitId,type;
				// The unit arrays hold type, column and row. The loop index becomes the unit's id.
				final Unit unit = new Unit(this, (byte) i, unitId = (type = bytes[i]));
				unit.col=(bytes2[i]);//column x
				unit.row=(bytes3[i]);//row y
				this.unitIds[unit.row][unit.col ] = unit.cellType ;
				unit.paused=(this.isVisible[(int) type]);
				switch (unitId)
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
				if (this.isFixed[(int) unitId])
				{
					unit.occupy(unit.paused);
				}
				unit.type=dataInputStream.readByte();
				unit.readUnitData(unit, dataInputStream);
				final String string = "/res/" + this.unitScripts[bytes[i]] + ".act";
				if (unit.sprite == null)
				{
					unit.sprite = new AnimatedSprite(string, (Image) TileMap.imageCache.get(TileMap.unitNames[(int) unitId]));
				}
				if (unit.kind == 2 || unit.kind == 3 || unit.kind == 4 || unit.kind == 5)
				{
					unit.sprite.imageSet=(1);
					AnimatedSprite.overlayImageAlt =GameCanvas.loadImage("/res/smokeEffect.png");
				}
				unit.readPathData(dataInputStream);
				unit.readSkillData(dataInputStream);
				if (unit.camp == 1 && !unit.name.equals("bob"))
				{
					unit.sprite.image = null;
					final AnimatedSprite sprite = unit.sprite;
					final String string2 = "/res/" + TileMap.unitNames[(int) unitId] + ".pxl";
					final String string3 ="/res/" + TileMap.unitNames[(int) unitId] + ".png";
					// Camp 1 units, except the one named "bob", swap their sprite image for the
					// .pxl resource. This is null if loading fails.
					sprite.image = loadImage(string2);
				}
				unit.counter = 4;
				TileMap.units.add((Object) unit);
			}
		}
	}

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

	public static void updateUnits()
	{
		// The loop walks the pool's linked list from head through nextIndex. The next index is
		// read before update(), so a unit can unlink itself during its own update.
		int head = TileMap.units.head;
		boolean b = false;
		boolean b2 = false;
		boolean enemyHidden = false;
		GameCanvas.cursor.tick();
		GameCanvas.frameCount++;
		int n = 0;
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
					if (!unit.removed && (unit.state != 6 || !unit.hidden) && !unit.bursting)
					{
						b |= true;
					}
				}
				else if (unit.camp == 1 && !unit.removed && !unit.bursting)
				{
					++n;
					b2 |= true;
					if (unit.state != 0)
					{
						b |= true;
					}
				}
			}
			if (!GameCanvas.inputLocked && !enemyHidden)
			{
				if (!b2)
				{
					return;
				}
				// The turn flips only when no unit is busy, no switch is already running, and at
				// least one camp 1 unit remains. Since b is false here, the condition on enemyTurn
				// requires it to be false, so only that side's turn is ended.
				if (!b && !GameCanvas.turnSwitching && GameCanvas.enemyTurn == b && n > 0)
				{
					ObjectPool.buildSortedIndices();
					GameCanvas.enemyTurn = !b;
					GameCanvas.turnStarted = false;
					GameCanvas.turnSwitching = true;
					GameCanvas.attackMode = false;
					BattleAi.unitMoved = false;
					GameCanvas.phase = 6;
				}
			}
		}
	}

	public final int tileToScreenX(final int n, final int n2)
	{
		// The two half-width terms at the end cancel, so this is (col + row) × tileWidth/2. For
		// example, with a width of 32, (2,3) gives 80.
		return n * (this.tileWidth  / 2) + n2 * (this.tileWidth  / 2) + this.tileWidth  / 2 - this.tileWidth  / 2;
	}

	public final int tileToScreenY(final int n, final int n2)
	{
		// Rows run down-right and columns run up-right in the isometric view. Column mapWidth-1 of
		// row 0 sits at y = 0.
		return (TileMap.mapWidth - 1) * (this.tileHeight  / 2) - n * (this.tileHeight  / 2) + n2 * (this.tileHeight  / 2) + this.tileHeight  / 2 - this.tileHeight  / 2;
	}

	public final void centerCursor(final byte cursorX, final byte cursorY)
	{
		this.cursorX  = cursorX;
		this.cursorY  = cursorY;
		final int tileToScreenX = this.tileToScreenX((int) this.cursorX , (int) this.cursorY );
		final int tileToScreenY = this.tileToScreenY((int) this.cursorX , (int) this.cursorY );
		this.offsetX = (this.cameraX = -tileToScreenX + this.viewWidth  / 2 - this.tileWidth  / 2);
		this.offsetY = (this.cameraY = -tileToScreenY + this.viewHeight  / 2);
	}

	public final void scrollToward(final short n, final short n2)
	{
		final int tileToScreenX = this.tileToScreenX((int) n, (int) n2);
		final int tileToScreenY = this.tileToScreenY((int) n, (int) n2);
		this.cameraX  = -tileToScreenX + this.viewWidth  / 2;
		this.cameraY  = -tileToScreenY + GameCanvas.screenHeight / 2;
		// Only the sign of the eighth survives, so the scroll step is always ±5. A zero difference
		// counts as positive.
		this.scrollDx  = (byte) ((this.cameraX - this.offsetX ) / 8);
		this.scrollDx  = (byte) ((this.scrollDx  < 0) ? -5 : 5);
		this.scrollDy  = (byte) ((this.cameraY - this.offsetY ) / 8);
		this.scrollDy  = (byte) ((this.scrollDy  < 0) ? -5 : 5);
	}

	public final void render(final Graphics graphics)
	{
		graphics.setColor(3865);
		graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		graphics.setColor(3014513);
		int n = 0;
		int n2 = 0;
		final int tileWidth;
		final int n3 = (tileWidth = this.tileWidth ) / 2;
		final int tileHeight;
		final int n4 = (tileHeight = this.tileHeight ) / 2;
		try
		{
			Graphics graphics3 = null;
			final int n5 = TileMap.mapWidth * n3 - n3;
			for (int n6 = 0; n6 < TileMap.mapHeight; ++n6)
			{
				// Columns are drawn from right to left within each row, so cells are painted back
				// to front. The unit pass below relies on the same order to overlap correctly.
				int n7 = n5 + this.offsetX  + n6 * n3;
				for (int n8 = this.offsetY  + n6 * n4, j = TileMap.mapWidth - 1; j >= 0; --j, n7 -= n3, n8 += n4)
				{
					if (n7 + tileWidth >= 0 && n7 < this.viewWidth  && n8 + tileHeight >= 0 && n8 < this.viewHeight )
					{
						// Tile bit 6 hides a cell from the ground pass, and the low 6 bits are the
						// tile number.
						if ((this.tileData[n6][j] >> 6 & 0x1) != 0x1)
						{
							final byte b;
							if ((b = (byte) (this.tileData[n6][j] & 0x3F)) >= this.tileCount )
							{
								continue;
							}
							final byte b2;
							if ((b2 = this.tileIndex[(int) b]) >= this.tileCount )
							{
								continue;
							}
							try
							{
								final int n10 = -(b2 / this.tilesPerRow );
								final int n11 = -(b2 % this.tilesPerRow ) * this.tileWidth ;
								graphics.setClip(n7, n8, this.tileWidth , this.tileHeight  - 1);
								// The sheet row is multiplied by 15 rather than tileHeight, and
								// the clip height is tileHeight-1.
								graphics.drawImage(this.tileSheet, n7 + n11, n8 + n10 * 15, 0);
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
			final int n12 = TileMap.mapWidth * n3 - n3;
			TileMap.drawCount = 0;
			for (int k = 0; k < TileMap.mapHeight; ++k)
			{
				int n13 = this.offsetX  + n12 + k * n3;
				for (int n14 = this.offsetY  + k * n4, l = TileMap.mapWidth - 1; l >= 0; --l, n13 -= n3, n14 += n4)
				{
					// Cull with a margin of two to three tiles, so tall sprites whose anchor cell
					// is off-screen still get drawn.
					if (n13 + tileWidth * 3 > 0 && n13 < this.viewWidth  + (this.tileWidth  << 1) && n14 + tileHeight * 3 > 0 && n14 - this.tileHeight  <= this.viewHeight  + (this.tileHeight  << 1))
					{
                        final byte b3;
                        if ((b3 = this.unitMap[k][l]) != -128)
                        {
                            final int n15 = n14;
                            graphics3 = graphics;
                            n2 = n13;
                            n = n15;
                            ++TileMap.drawCount;
                            if ((b3) >= 0)
                            {
                                switch (this.imageKinds[b3])
                                {
                                    case 1:
                                    {
                                        graphics3.drawImage(this.images[(int) b3], n2 - this.spriteOffsetX[(int) b3], n - this.spriteOffsetY[(int) b3], 0);
                                        break;
                                    }
                                }
                            }
                        }
                        if (markers[k][l]== -1 && !GameCanvas.inputLocked &&  GameCanvas.phase != 6)
						{
							if (b3 != -128)
							{
								// This indexes sprite arrays with b3, which is only guarded
								// against -128, so a negative sprite index other than -128 would
								// throw.
								graphics.drawImage(GameCanvas.attackMode ? GameCanvas.attackMarker : GameCanvas.moveMarker, n13 - this.spriteOffsetX[(int) b3], n14 - this.spriteOffsetY[(int) b3], 0);
								if (GameCanvas.blinkCounter % 2 == 1)
								{
									graphics.drawImage(GameCanvas.highlightImage, n13 - this.spriteOffsetX[(int) b3], n14 - this.spriteOffsetY[(int) b3], 0);
								}
							}
							else if (GameCanvas.selectedUnit != null)
							{
								graphics.drawImage(GameCanvas.attackMode ? GameCanvas.attackMarker : GameCanvas.moveMarker, n13, n14, 0);
								if (GameCanvas.blinkCounter % 2 == 1)
								{
									graphics.drawImage(GameCanvas.highlightImage, n13, n14, 0);
								}
							}
						}
						if (GameCanvas.selectedUnit != null && GameCanvas.selectedUnit.state == 3 && GameCanvas.selectedUnit.lastRow == 12 && GameCanvas.selectedUnit.altPath != null)
						{
							for (int n16 = 0; n16 < GameCanvas.selectedUnit.altPath.length; ++n16)
							{
								if (GameCanvas.selectedUnit.altPath[n16][0] == l && GameCanvas.selectedUnit.altPath[n16][1] == k)
								{
									if (b3 != -128)
									{
										graphics.drawImage(GameCanvas.highlightImage, n13 - this.spriteOffsetX[(int) b3], n14 - this.spriteOffsetY[(int) b3], 0);
										break;
									}
									if (GameCanvas.selectedUnit != null)
									{
										graphics.drawImage(GameCanvas.highlightImage, n13, n14, 0);
										break;
									}
									break;
								}
							}
						}
						if (this.cursorX  == l && this.cursorY  == k &&
								(GameCanvas.selectedUnit == null || GameCanvas.selectedUnit.state != 6
										|| GameCanvas.selectedUnit.hidden))
						{
							if ((!GameCanvas.inputLocked || GameCanvas.phase == 11) && (GameCanvas.selectedUnit == null || GameCanvas.selectedUnit.state != 1))
							{
								if (GameCanvas.cursorState == 1)
								{
									GameCanvas.cursor.draw(graphics, null, (byte) l, (byte) k, n13, n14);
								}
								GameCanvas.cursorState = 1;
							}
							if (GameCanvas.selectedUnit != null && GameCanvas.selectedUnit.state == 1 && GameCanvas.selectedUnit.target == null)
							{
								GameCanvas.cursor.draw(graphics, GameCanvas.highlightImage, (byte) l, (byte) k, n13, n14);
							}
						}
						if (this.unitIds[k][l]!= -128)
						{
							final byte b4;
							if ((b4= this.unitMap[k][l]) != -128)
							{
								// unitIds may hold negative ids, and the absolute value is the id
								// looked up in the pool.
								this.drawUnit(graphics, (byte) Math.abs(this.unitIds[k][l]), this.spriteFrame[(int) b4]);
							}
							else
							{
								this.drawUnit(graphics, (byte) Math.abs(this.unitIds[k][l]), (short) 0);
							}
						}
						if (GameCanvas.markedCell[0] == l && GameCanvas.markedCell[1] == k && GameCanvas.markIcon != null)
						{
							graphics.drawImage(GameCanvas.moveMarker, n13, n14, 0);
							graphics.drawImage(GameCanvas.markIcon, n13 + 10, n14 - 30, 0);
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
					// The trailing "0" displays the stored damage multiplied by ten.
					GameCanvas.damagedUnit.drawHpBar(graphics, "+" + GameCanvas.damagedUnit.damage + "0", GameCanvas.damagedUnit.drawX, GameCanvas.damagedUnit.drawY, GameCanvas.damageStyle, false);
				}
				else
				{
					GameCanvas.damagedUnit.drawHpBar(graphics, GameCanvas.damagedUnit.lastDamage + "0", GameCanvas.damagedUnit.drawX, GameCanvas.damagedUnit.drawY, GameCanvas.damageStyle, true);
				}
			}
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
		// The viewport is reset to full screen after every frame, and unit logic advances once per
		// render call.
		this.setViewport(GameCanvas.screenWidth, GameCanvas.screenHeight);
		updateUnits();
	}

	private byte terrainAt(final int n, final int n2)
	{
		// Cells outside the map count as non-blocking terrain. Callers check the bounds
		// separately.
		if (!(n >= 0 && n < TileMap.mapWidth  && n2 >= 0 && n2 < TileMap.mapHeight ))
		{
			return 0;
		}
		final byte b;
		if ((b = this.tileData[n2][n]) < this.tileCount  && b >= 0)
		{
			return this.blocking[(int) b];
		}
		return 0;
	}

	private byte drawUnit(final Graphics graphics, final byte b, final short n)
	{
		final Unit unit;
		if ((unit = (Unit) TileMap.units.findById(Math.abs((int) b))) != null)
		{
			unit.draw(graphics, -7, -7, n);
		}
		return 0;
	}

	/**
	 * Outside the map or blocked counts as occupied. When b is set, a cell holding a live unit in
	 * the pool also counts.
	 */
	public final boolean isOccupied(final int n, final int n2, final boolean b)
	{
		if (isOutOfBounds((byte) n, (byte) n2))
		{
			return true;
		}
		if (this.blockedCells[n2][n])
		{
			return true;
		}
		final byte b2;
		if (b && (b2 = this.unitIds[n2][n]) != -128)
		{
			final Unit unit;
			if ((unit = getUnit(b2)) != null)
			{
				if (unit != null)
				{
					return true;
				}
				return false;
			}
		}
		return false;
	}

	/**
	 * Maps a direction to its reverse, using the same 0–3 order as neighborDx. Any other value
	 * maps to 0.
	 */
	public static byte opposite(final byte b)
	{
		switch (b)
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

	public final byte[] nextStep(final byte b, final byte b2, byte b3, final byte b4)
	{
		if (b3 == 4)
		{
			b3 = 0;
		}
		if (b3 == -1)
		{
			b3 = 3;
		}
		if (b3 == -2)
		{
			b3 = 0;
		}
		byte b8;
		byte b7;
		if (this.stepBuffer == null)
		{
			final byte[] array = new byte[2];
			b7 = (b8 = b3);
			this.stepBuffer = array;
		}
		else
		{
			b8 = (b7 = b3);
		}
		// Directions are 0 up, 1 down, 2 left and 3 right, matching neighborDx/neighborDy. The 4,
		// -1 and -2 values above wrap onto that range.
		final byte b5 = (byte) (b + this.neighborDx[b7]);
		final byte b6 = (byte) (b2 + this.neighborDy[b8]);
		if (isOutOfBounds(b5, b6))
		{
			return null;
		}
		if (this.terrainAt(b5, b6) == 1)
		{
			// This is set whenever blocking terrain is met, even if a detour cell is then
			// returned. Nothing here resets it.
			TileMap.pathBlocked = true;
			// With b4 of -1, the probe keeps sliding along the diagonal until it leaves the
			// blocking terrain. It accepts the first non-blocking cell only when that cell is
			// free, and otherwise gives up.
			if (b4 == -1)
			{
				// keep sliding diagonally until the blocking terrain ends
				byte b9;
				final byte b10 = (byte) (b5 + this.diagonalDx[b9 = b3]);
				byte b11;
				final byte b12 = (byte) (b6 + this.diagonalDy[b11 = b3]);
				byte b13 = b10;
				for (byte b14 = b12; !isOutOfBounds(b13, b14); b13 += this.diagonalDx[b9], b14 += this.diagonalDy[b11])
				{
					if (this.terrainAt(b13, b14) != 1)
					{
						if (!this.isOccupied(b13, b14, false))
						{
							this.stepBuffer[0] = b13;
							this.stepBuffer[1] = b14;
							return this.stepBuffer;
						}
						break;
					}
				}
			}
			else
			{
				final byte b15 = (byte) (b5 + this.diagonalDx[b3]);
				final byte b16 = (byte) (b6 + this.diagonalDy[b3]);
				if (isOutOfBounds(b15, b16))
				{
					return null;
				}
				if (this.terrainAt(b15, b16) != 1)
				{
					this.stepBuffer[0] = b15;
					this.stepBuffer[1] = b16;
					return this.stepBuffer;
				}
			}
		}
		else
		{
			if (this.isOccupied(b5, b6, false))
			{
				return null;
			}
			this.stepBuffer[0] = b5;
			this.stepBuffer[1] = b6;
			return this.stepBuffer;
		}
		return null;
	}

	public final void reset()
	{
		this.clearAll();
		final TileMap tileMap = this;
		this.walkable = null;
		tileMap.tileIndex = null;
		tileMap.images = null;
		tileMap.spriteX = null;
		tileMap.spriteY = null;
		tileMap.spriteOffsetX = null;
		tileMap.spriteOffsetY = null;
		tileMap.spritePixels = null;
		tileMap.spriteWidth = null;
		tileMap.spriteHeight = null;
		tileMap.spriteFrame = null;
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
		// Nulls above run before this loop, but animations is not nulled, so it must still hold
		// the array from the last loadLevel. Otherwise this throws.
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
		TileMap.units = null;
		TileMap.units = new ObjectPool();
		this.focusSprite.release();
		this.focusTipSprite.release();
	}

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
		// Removes every unit by walking the linked list, then replaces the pool entirely.
		for (int head = TileMap.units.head; head != -1; head = TileMap.units.nextIndex[head])
		{
			TileMap.units.remove(head);
		}
		TileMap.units.clear();
		TileMap.units = null;
		TileMap.units = new ObjectPool();
		ScriptPlayer.resources = null;
	}

	public static final byte[] readBytes(final DataInputStream dataInputStream, final int n) throws IOException
	{
		final byte[] array = new byte[n];
		dataInputStream.readFully(array, 0, n);
		return array;
	}

	public final Vector findPath(final int n, final int n2, final int n3, final int n4, final int n5)
	{
		this.targetX = (byte) n;
		this.targetY = (byte) n2;
		this.startX = (byte) n3;
		this.startY = (byte) n4;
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
		for (int l = 0; l < TileMap.mapHeight; ++l)
		{
			for (int n7 = 0; n7 < TileMap.mapWidth; ++n7)
			{
				this.nodeData[n7][l][0] = (byte) n7;
				this.nodeData[n7][l][1] = (byte) l;
				// Both estimates are Manhattan distances stored in a byte. For example, a cell at
				// (2,3) with the target at (9,9) gets |3-9|+|2-9| = 13.
				this.nodeData[n7][l][2] = (byte) (Math.abs(l - this.targetY) + Math.abs(n7 - this.targetX));
				this.nodeData[n7][l][3] = (byte) (Math.abs(l - this.startY) + Math.abs(n7 - this.startX));
				// Every step has a uniform cost of 1. pathCost adds this to the parent's
				// accumulated cost.
				this.nodeData[n7][l][4] = 1;
				this.nodeCost[n7][l] = this.nodeData[n7][l][2] + this.nodeData[n7][l][3];
			}
		}
		final int n8 = n5;
		this.nodeData[this.targetX][this.targetY][2] = 0;
		// The search runs backwards, from the target toward the start, so the parent links
		// followed at the end lead from the start back to the target. For that reason
		// nodeData[..][..][2] is the cost from the target and [3] is the heuristic toward the
		// start.
		this.addToClosed(this.targetX, this.targetY);
		for (byte b2 = 0; b2 < 4; ++b2)
		{
			final byte[] array = this.neighbor(this.targetX, this.targetY, b2);
			// The start cell is normally occupied by the moving unit itself, so it is let through
			// only while BattleAi.inPathSearch is set. Without this exception the search could
			// never reach the start.
			if (array != null && (!this.isOccupied((int)array[0],(int) array[1],true) || (array[0] == this.startX && array[1] == this.startY && BattleAi.inPathSearch)))
			{
				this.addToOpen(array[0], array[1]);
				this.setParent(array[0], array[1], this.targetX, this.targetY);
				this.updateCost(array[0], array[1]);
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
			final byte[] array = (byte[]) this.openList.elementAt(0);
			int bestCost = this.nodeCost[array[0]][array[1]];
			int bestIndex = 0;
			// The scan runs over openCount rather than openList.size(). The two stay equal only
			// because every add and remove also updates the counter.
			for (int n10 = 0; n10 < this.openCount; ++n10)
			{
				final byte[] array2 = (byte[]) this.openList.elementAt(n10);
				if (bestCost > this.nodeCost[array2[0]][array2[1]])
				{
					bestCost = this.nodeCost[array2[0]][array2[1]];
					bestIndex = n10;
				}
			}
			final byte[] array3b = (byte[]) this.openList.elementAt(bestIndex);
			final byte n12 = array3b[0];
			final byte n13 = array3b[1];
			if (n12 == this.startX && n13 == this.startY)
			{
				this.searching = false;
				continue;
			}
			this.addToClosed(n12, n13);
			for (int n11 = 0; n11 < this.openCount; ++n11)
			{
				final byte[] array4b = (byte[]) this.openList.elementAt(n11);
				if (array4b[0] == n12 && array4b[1] == n13)
				{
					this.openList.removeElementAt(n11);
					--this.openCount;
					break;
				}
			}
			for (byte n14 = 0; n14 < 4; ++n14)
			{
				final byte[] array7 = this.neighbor(n12, n13, n14);
				if (array7 != null && (!this.isOccupied(array7[0], array7[1], true) || (array7[0] == this.startX && array7[1] == this.startY && BattleAi.inPathSearch)))
				{
					boolean b3 = false;
					for (int n15 = 0; n15 < this.closedCount; ++n15)
					{
						final byte[] array8 = (byte[]) this.closedList.elementAt(n15);
						if (array8[0] == array7[0] && array8[1] == array7[1])
						{
							b3 = true;
							break;
						}
					}
					if (!b3)
					{
						boolean flag = false;
						for (int n16 = 0; n16 < this.openCount; ++n16)
						{
							final byte[] array9 = (byte[]) this.openList.elementAt(n16);
							if (array9[0] == array7[0] && array9[1] == array7[1])
							{
								flag = true;
								break;
							}
						}
						if (flag)
						{
							// An already open neighbor is re-parented only when going through the
							// current node is strictly cheaper. Ties keep the existing parent.
							if (this.nodeData[array7[0]][array7[1]][2] <= this.pathCost(n12, n13) + this.nodeData[array7[0]][array7[1]][4])
							{
								continue;
							}
							this.setParent(array7[0], array7[1], n12, n13);
						}
						else
						{
							this.addToOpen(array7[0], array7[1]);
							this.setParent(array7[0], array7[1], n12, n13);
							// The search stops as soon as the start is first reached, without
							// waiting for it to be the cheapest open node, so the path found may
							// not be the shortest.
							if ((array7[0] == this.startX && array7[1] == this.startY) || (n12 == this.startX && n13 == this.startY))
							{
								this.searching = false;
								continue search;
							}
						}
						this.updateCost(array7[0], array7[1]);
					}
				}
			}
		}
		// The returned vector begins with the start cell and walks parents toward the target, but
		// excludes the target itself. For example, with start (0,0), target (2,0) and no
		// obstacles, it holds [(0,0),(1,0)], which is size 2. Paths longer than n5 cells return
		// null.
		final Vector vector = new Vector();
		if (!this.pathFailed)
		{
			vector.addElement(new byte[]{this.startX, this.startY});
			byte b16 = this.nodeData[this.startX][this.startY][0];
			byte b17 = this.nodeData[this.startX][this.startY][1];
			do
			{
				if (b16 == this.targetX && b17 == this.targetY)
				{
					if (vector.size() <= n8)
					{
						return vector;
					}
					// Here the start's parent is already the target, which leaves a one-element
					// path.
					return null;
				}
				final byte[] array4;
				(array4 = new byte[2])[0] = b16;
				array4[1] = b17;
				vector.addElement(array4);
				b16 = this.nodeData[array4[0]][array4[1]][0];
				b17 = this.nodeData[array4[0]][array4[1]][1];
			}
			while (b16 != this.targetX || b17 != this.targetY);
			if (vector.size() <= n8)
			{
				return vector;
			}
		}
		return null;
	}

	byte[] neighbor(byte b, byte b2, byte b3)
	{
		byte[] array;
		// The returned array is the shared stepBuffer, and the next call overwrites it. Callers
		// must copy the values before calling again, as addToOpen and setParent do.
		if (this.stepBuffer == null)
		{
			array = (this.stepBuffer = new byte[2]);
		}
		else
		{
			array = this.stepBuffer;
		}
		final byte b4 = (byte) (b + this.neighborDx[b3]);
		final byte b5 = (byte) (b2 + this.neighborDy[b3]);
		if (isOutOfBounds(b4, b5))
		{
			return null;
		}
		// A blocking cell is stepped over diagonally, using the diagonal offset for the same
		// direction index. If the diagonal cell is also blocking or outside the map, the direction
		// gives no neighbor.
		if (this.terrainAt(b4, b5) == 1)
		{
			final byte b6 = (byte) (b4 + this.diagonalDx[b3]);
			final byte b7 = (byte) (b5 + this.diagonalDy[b3]);
			if (isOutOfBounds(b6, b7))
			{
				return null;
			}
			if (this.terrainAt(b6, b7) == 1)
			{
				return null;
			}
			array[0] = b6;
			array[1] = b7;
		}
		else
		{
			array[0] = b4;
			array[1] = b5;
		}
		return array;
	}

	private static boolean isOutOfBounds(final byte b, final byte b2)
	{
		if (b < 0 || b >= TileMap.mapWidth || b2 < 0 || b2 >= TileMap.mapHeight)
		{
			return true;
		}
		return false;
	}

	private void addToOpen(final byte b, final byte b2)
	{
		final byte[] array;
		(array = new byte[2])[0] = b;
		array[1] = b2;
		this.openList.addElement(array);
		++this.openCount;
	}

	private void addToClosed(final byte b, final byte b2)
	{
		final byte[] array;
		(array = new byte[2])[0] = b;
		array[1] = b2;
		this.closedList.addElement(array);
		++this.closedCount;
	}

	private void setParent(final byte b, final byte b2, final byte b3, final byte b4)
	{
		this.nodeData[b][b2][0] = b3;
		this.nodeData[b][b2][1] = b4;
	}

	private byte pathCost(final byte b, final byte b2)
	{
		// The parent's accumulated cost plus this node's step cost, truncated to a byte, so long
		// paths can wrap.
		return (byte) (this.nodeData[this.nodeData[b][b2][0]][this.nodeData[b][b2][1]][2] + this.nodeData[b][b2][4]);
	}

	private void stampBlock(final int x, final int y, final int n)
	{
		// Stamps the collision mask of map sprite n onto blockedCells, anchored at (x, y) minus
		// the sprite's spriteX/spriteY offsets. Rows are walked upward: the first mask row lands
		// on y + spriteY, and each following row goes one row lower in index. A mask byte of 1
		// blocks the cell and any other value clears it, so a later stamp can reopen cells an
		// earlier one closed.
		int row = y + this.spriteY[n];
		final int startCol = x - this.spriteX[n];
		final byte b2 = this.spriteWidth[n];
		final byte b3 = this.spriteHeight[n];
		final byte[] array = this.spritePixels[n];
		for (int j = 0; j < b3; ++j)
		{
			int col = startCol;
			for (int i = 0; i < b2; ++i)
			{
				// only cells inside the map are stamped
				if (col >= 0 && row >= 0 && col < TileMap.mapWidth && row < TileMap.mapHeight)
				{
					final byte b4 = array[j * b2 + i];
					// This overwrites rather than ORs, so cells blocked by terrain are reset when
					// the mask byte is not 1.
					this.blockedCells[row][col] = (b4 == 1);
				}
				++col;
			}
			--row;
		}
	}

	private void updateCost(final byte b, final byte b2)
	{
		this.nodeData[b][b2][2] = this.pathCost(b, b2);
		this.nodeData[b][b2][3] = (byte) (Math.abs(b - this.startX) + Math.abs(b2 - this.startY));
		this.nodeCost[b][b2] = this.nodeData[b][b2][2] + this.nodeData[b][b2][3];
	}
}
