import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScriptPlayer
{
	//--------------------------------------------------------------------------
	// Static state
	//--------------------------------------------------------------------------

	/** Tracks whether a dialog box is currently being displayed. */
	public static boolean dialogActive = false;

	/** Set by a message command; cleared when a pause command ends. */
	public static boolean waiting = false;

	/** Set by command 41 with argument 0. */
	public static boolean quitRequested = false;
	/** Set by command 41 with argument 1. */
	public static boolean retryRequested = false;

	/** Choice index, reset to 0 by command 41 with argument 1. */
	public static int choice = 0;

	/** Blink counter used for animated cursor effects in UI elements. */
	public static int blinkCounter = 0;

	/** Reference to the tilemap/resource pool used for unit lookups. */
	public static TileMap resources;

	//--------------------------------------------------------------------------
	// Instance fields
	//--------------------------------------------------------------------------

	/** Back-reference to the owning game canvas. */
	private GameCanvas canvas;

	/** Key delay counter; dialog input is accepted once it exceeds 4. */
	public static int frameCounter = 0;

	/** Current command list. */
	private Vector commands;

	/** Type of the command currently executing (-1 = none). */
	private byte cmdType = -1;

	/** Y-offset of the first frame of transition effect 1. */
	private int bannerOffset = 0;

	/** Y-offset of the second frame of transition effect 1. */
	private int titleOffset = 0;

	/** Y-offset of the third frame of transition effect 1. */
	private int textOffset = 0;

	/** Vertical offset of the image in transition effect 2. */
	private static int scrollOffset = 0;

	/** Kind of transition effect loaded by command 40. */
	private static int effectType;

	/** Frames rendered since the current command started. */
	private byte section;
	/** Remaining horizontal pixels to slide when using cutscene camera pans. */
	private int remainingCols;
	/** Remaining vertical pixels to slide when using cutscene camera pans. */
	private int remainingRows;
	/** Horizontal pixels to move each frame (negative = left). */
	private byte stepX;
	/** Vertical pixels to move each frame (negative = up). */
	private byte stepY;

	/** Effect sprite used in various story effects (e.g. transitions). */
	private static AnimatedSprite transitionEffect;

	/** When set, activated units are also selected and marked moving. */
	private boolean deferred;

	/** Index of the current command in the command list. */
	private short commandPos;

	/** Text set by command 28. */
	public String speakerName;

	/** Number of frames to wait in pause command mode (0 = immediate). */
	private byte pauseTicks;

	/** Message text used in the dialog-end scroller. */
	public String messageText;

	/** Scroll progress counter for dialog-end animations. */
	private int textTicks;

	/** Set by command 35, cleared by commands 27 and 37. */
	public boolean busy;

	/** Values given by command 35. */
	public byte[] actorTypes;

	/** Saved camera offset x before a map-specific script overrides the view. */
	public int savedX;
	/** Saved camera offset y before a map-specific script overrides the view. */
	private int savedY;

	//--------------------------------------------------------------------------
	// Cleanup
	//--------------------------------------------------------------------------

	/** Resets the script player and clears all state. */
	public final void reset()
	{
		// Reset all script state
		waiting = false;
		GameCanvas.fastForward = false;
		GameCanvas.inputLocked = false;
		commandPos = 0;
		commands = null;
		GameCanvas.scriptOwner = null;
		cmdType = -1;

		// Release transition effect
		if (transitionEffect != null)
		{
			transitionEffect.release();
		}
		transitionEffect = null;
	}

	//--------------------------------------------------------------------------
	// Construction
	//--------------------------------------------------------------------------
	public int pendingCounter = 0;
	public int holdCounter = 0;
	public int phase = 0;
	/** Units that are currently waiting for the script to finish. */
	private Vector activeActors = new Vector(5);

	/**
	 * Creates a new ScriptPlayer linked to the supplied game canvas.
	 *
	 * @param canvas the owning GameCanvas instance
	 */

	public ScriptPlayer(GameCanvas canvas)
	{
		this.canvas = canvas;
	}

	//--------------------------------------------------------------------------
	// Loading and parsing
	//--------------------------------------------------------------------------

	/**
	 * Reads a complete list of script commands from the input stream.
	 *
	 * @param in the DataInputStream to read from
	 * @return a Vector containing the commands in pairs: identifier, data
	 * @throws IOException if an I/O error occurs
	 */

	public static Vector readCommands(DataInputStream in) throws IOException
	{
		// The count is a signed byte, so a list holds at most 127 commands; a negative count gives
		// an empty list.
		byte count = in.readByte();
		Vector cmds = new Vector(count > 0 ? count : 0);

		for (int i = 0; i < count; i++)
		{
			byte id = in.readByte();
			// Ids are stored as decimal strings, and callers parse them back with Byte.parseByte.
			cmds.addElement("" + id);

			byte type = in.readByte();
			// Type 4 adds no data element. Any caller that calls nextCommand to skip the data of
			// such an id will read the next id instead.
			if (type == 4)
			{
				// No associated data
				continue;
			}

			byte rows = in.readByte();
			byte cols = in.readByte();

			switch (type)
			{
				case 0:
				{
					byte[][] data = new byte[rows][];
					for (int r = 0; r < rows; r++)
					{
						byte[] row = null;
						row = TileMap.readBytes(in, cols);
						data[r] = row;
					}
					cmds.addElement(data);
					break;
				}

				case 1:
				{
					String[][] data = new String[rows][];
					for (int r = 0; r < rows; r++)
					{
						String[] strRow = new String[cols];
						for (int c = 0; c < cols; c++)
						{
							String text;
							// Read UTF string and strip trailing '=' if present
							text = TileMap.scriptStream.readUTF();
							if (text.endsWith("="))
							{
								text = text.substring(0, text.length() - 1);
							}
							strRow[c] = text;
						}
						data[r] = strRow;
					}
					cmds.addElement(data);
					break;
				}

				case 2:
				{
					int[][] data = new int[rows][];
					for (int r = 0; r < rows; r++)
					{
						int[] intRow = new int[cols];
						for (int c = 0; c < cols; c++)
						{
							intRow[c] = in.readInt();
						}
						data[r] = intRow;
					}
					cmds.addElement(data);
					break;
				}

				case 3:
				{
					short[][] data = new short[rows][];
					for (int r = 0; r < rows; r++)
					{
						short[] shortRow = new short[cols];
						for (int c = 0; c < cols; c++)
						{
							shortRow[c] = in.readShort();
						}
						data[r] = shortRow;
					}
					cmds.addElement(data);
					break;
				}
			}
		}
		return cmds;
	}

	/**
	 * Gets the next command in the sequence, advancing the pos index.
	 *
	 * @return the next command (an object representing the command data)
	 */
	private Object nextCommand()
	{
		// Any read after the first one flags pending commands on the canvas. The first read of a
		// list clears the subtitle that was kept from the last dialog.
		if (commandPos > 0)
		{
			GameCanvas.commandsPending = true;
		}
		else
		{
			subtitleTop = null;
		}
		Object command = commands.elementAt(commandPos);
		commandPos++;
		return command;
	}

	//--------------------------------------------------------------------------
	// Execution
	//--------------------------------------------------------------------------

	/**
	 * Sets the given command list and evaluates its condition commands.
	 *
	 * @param cmds the command list
	 * @return true if the conditions hold
	 */

	public final boolean load(Vector cmds)
	{
		// Condition checks run before any script, so the resource pool is taken from the canvas
		// here the first time.
		if (resources == null)
		{
			resources = GameCanvas.tileMap;
		}

		Unit unit = null;
		int i = 0;
		byte cmdType = 0;
		byte[][] actorData = null;

		this.commands = cmds;
		commandPos = 0;

		// The conditions are AND-ed; any failing check ends the evaluation. Command 3 decides the
		// result by itself as soon as its list is not empty.
		while (commandPos < commands.size())
		{
			cmdType = Byte.parseByte((String) nextCommand());
			unit = null;
			actorData = null;

			switch (cmdType)
			{
				case 2: // data not used
				{
					nextCommand();
					break;
				}

				case 3: // decided by whether the first listed unit exists
				{
					actorData = (byte[][]) nextCommand();
					if (0 < actorData.length)
					{
						if (resources.getUnit(actorData[0][0]) != null)
						{
							return false;
						}
						return true;
					}
					break;
				}

				case 4: // compare positions
				{
					actorData = (byte[][]) nextCommand();
					for (i = 0; i < actorData.length; i++)
					{
						unit = resources.getUnit(actorData[i][0]);
						if (unit == null)
						{
							// Unit missing, abort
							return false;
						}
						if (unit.col != actorData[i][1] || unit.row != actorData[i][2])
						{
							// Position mismatch, abort
							return false;
						}
					}
					break;
				}

				case 5: // at most N active camp-1 units and no visible camp-0 unit in state 6
				{
					actorData = (byte[][]) nextCommand();
					int playerCount = 0;
					boolean allyVisible = false;
					for (int index = TileMap.units.head; index != -1; index = TileMap.units.nextIndex[index])
					{
						unit = (Unit) TileMap.units.getSlot(index);
						if (unit.camp == 1 && !unit.removed && !unit.bursting)
						{
							playerCount++;
						}
						if (unit.camp == 0 && unit.state == 6 && !unit.hidden)
						{
							allyVisible = true;
						}
					}
					// The first data byte is the maximum number of camp 1 units that may remain.
					if (playerCount > actorData[0][0] || allyVisible)
					{
						return false;
					}
					break;
				}

				case 6: // at most N remaining camp-0 units
				{
					actorData = (byte[][]) nextCommand();
					int playerCount = 0;
					for (int index = TileMap.units.head; index != -1; index = TileMap.units.nextIndex[index])
					{
						unit = (Unit) TileMap.units.getSlot(index);
						if (unit.camp == 0 && !unit.removed)
						{
							playerCount++;
						}
					}
					if (playerCount > actorData[0][0])
					{
						return false;
					}
					break;
				}

				case 7: // stop immediately
				{
					nextCommand();
					return false;
				}

				case 8: // verify state matches required
				{
					actorData = (byte[][]) nextCommand();
					for (i = 0; i < actorData.length; i++)
					{
						unit = resources.getUnit(actorData[i][0]);
						if (unit == null)
						{
							return false;
						}
						if (unit.state != actorData[i][1])
						{
							return false;
						}
					}
					break;
				}

				default:
					break;
			}
		}

		// All checks passed; script can run
		return true;
	}


	/**
	 * Returns true if there are no remaining script commands.
	 *
	 * @return true when the script has finished executing
	 */
	public final boolean isFinished()
	{
		return commands == null || commandPos >= commands.size();
	}

	/**
	 * Executes the next command in the script.  Commands that need to wait
	 * for units or animations are finished later by render().
	 *
	 * @return true if the script has finished executing
	 */

	public final boolean advance()
	{
		if (isFinished())
		{
			GameCanvas.endScript();
			return true;
		}

		// Reset list of units waiting for movement
		activeActors.removeAllElements();

		// The field is set before the switch so render and onKey both dispatch on this command
		// until the next advance.
		cmdType = Byte.parseByte((String) nextCommand());
		Unit unit = null;
		byte[][] args = null;

		switch (cmdType)
		{
			case 0: // dialog begin
			{
				dialogLines = (String[][]) nextCommand();

				lineIndex = 0;
				lineComplete = false;
				lineCount = (byte) dialogLines.length;
				textVisible = true;
				needsWrap = true;

				// Column 4 of the first row sets the box layout for the whole dialog. A value
				// other than 0 or 1 draws no box.
				dialogMode = Integer.parseInt(dialogLines[0][4]);

				// The side flips with every dialog command, so consecutive dialogs alternate
				// between the top and bottom layouts.
				showAlt = !showAlt;
				GameCanvas.screenState = 11;
				wrapDialogLine();
				break;
			}

			case 1: // move units along a path
			case 2: // same, and mark a pending turn
			{
				args = (byte[][]) nextCommand();
				for (int i = 0; i < args.length; i++)
				{
					byte[] entry = args[i];
					unit = resources.getUnit(entry[0]);
					if (unit != null)
					{
						// Column 3 set to 0 selects the unit while it walks; any other value
						// deselects it.
						if (entry[3] == 0)
						{
							unit.select();
						}
						else
						{
							unit.deselect();
						}
						unit.moving = true;
						activeActors.addElement(unit);

						// Find path to the destination
						unit.setPath(resources.findPath(unit.col, unit.row, entry[1], entry[2], 10000));
						if (cmdType == 2)
						{
							unit.turnPending = true;
						}
					}
				}
				break;
			}

			case 3: // set direction without moving
			{
				args = (byte[][]) nextCommand();
				for (int i = 0; i < args.length; i++)
				{
					unit = resources.getUnit(args[i][0]);
					if (unit != null && !unit.isPlayer)
					{
						unit.setDirection(args[i][1]);
					}
				}
				break;
			}

			case 4: // move immediately to cell
			{
				args = (byte[][]) nextCommand();
				for (int i = 0; i < args.length; i++)
				{
					unit = resources.getUnit(args[i][0]);
					unit.remove();
					unit.moveTo(args[i][1], args[i][2]);
				}
				break;
			}

			case 5: // play visual effect at unit
			{
				args = (byte[][]) nextCommand();
				for (int i = 0; i < args.length; i++)
				{
					unit = resources.getUnit(args[i][0]);
					unit.playEffect((int) args[i][1]);
					activateActor(unit);
				}
				break;
			}

			case 6: // neighbor update and scroll
			{
				args = (byte[][]) nextCommand();
				for (int i = 0; i < args.length; i++)
				{
					resources.neighbor(args[i][0], args[i][1], args[i][2]);
					resources.scrollToward((short) args[i][0], (short) args[i][1]);
				}
				break;
			}

			case 7: // set unit cells
			{
				args = (byte[][]) nextCommand();
				for (int i = 0; i < args.length; i++)
				{
					resources.setUnitCell(args[i][0], args[i][1], args[i][2]);
				}
				break;
			}

			case 8: // centre on one cell, then pan by its offset to a second cell
			{
				byte[] cells = ((byte[][]) nextCommand())[0];
				resources.centerCursor(cells[0], cells[1]);
				int targetX = resources.tileToScreenX(cells[0], cells[1]);
				int targetY = resources.tileToScreenY(cells[0], cells[1]);
				int desiredX = resources.tileToScreenX(cells[2], cells[3]);
				int desiredY = resources.tileToScreenY(cells[2], cells[3]);
				remainingCols = targetX - desiredX;
				remainingRows = targetY - desiredY;
				// The pan moves the camera by the difference between the two cells' screen
				// positions, in 4-pixel steps. The sign gives the direction and the absolute value
				// is what is left to move.
				stepX = (byte) (remainingCols > 0 ? 4 : -4);
				stepY = (byte) (remainingRows > 0 ? 4 : -4);
				remainingCols = Math.abs(remainingCols);
				remainingRows = Math.abs(remainingRows);
				break;
			}

			case 9: // pause script for N frames
			{
				args = (byte[][]) nextCommand();
				pauseTicks = args[0][0];
				break;
			}

			case 10: // spawn scripted units
			{
				String actPath = "/res/test.act";
				args = (byte[][]) nextCommand();
				for (int i = 0; i < args.length; i++)
				{
					int type = args[i][0];
					int col = args[i][1];
					int row = args[i][2];

					// The next id is the current unit count. Units spawned this way belong to camp
					// -1, so conditions 5 and 6 never count them.
					unit = new Unit(resources, (byte) TileMap.units.size, (byte) type);
					unit.sprite = new AnimatedSprite(actPath, (Image) TileMap.imageCache.get(TileMap.unitNames[type]));
					unit.col = (byte) col;
					unit.row = (byte) row;
					resources.unitIds[unit.row][unit.col] = (byte) type;
					unit.paused = resources.isVisible[type];
					unit.refresh(true);
					unit.camp = -1;
					unit.skillPaths = new Hashtable();
					unit.skillTriggers = new Hashtable();
					TileMap.units.add(unit);
				}
				break;
			}

			case 11: // remove units
			case 29: // wait for units
			{
				args = (byte[][]) nextCommand();
				for (int i = 0; i < args.length; i++)
				{
					unit = resources.getUnit(args[i][0]);
					if (unit != null)
					{
						if (cmdType == 29)
						{
							activateActor(unit);
						}
						else
						{
							// Units of type 1 are only made non-repeatable; all other units die.
							if (unit.type == 1)
							{
								unit.repeatable = false;
							}
							else
							{
								unit.die();
							}
						}
					}
				}
				break;
			}

			case 12: // set finished flag
			case 13: // clear finished flag
			{
				args = (byte[][]) nextCommand();
				for (int i = 0; i < args.length; i++)
				{
					unit = resources.getUnit(args[i][0]);
					// This also clears moving, so a wait on these units would finish at once.
					unit.finished = cmdType == 12;
					unit.moving = false;
				}
				break;
			}

			case 14: // data unused
			{
				nextCommand();
				break;
			}

			case 15: // remove units by id
			{
				args = (byte[][]) nextCommand();
				for (int i = 0; i < args.length; i++)
				{
					unit = resources.getUnit(args[i][0]);
					if (unit != null)
					{
						unit.remove();
					}
				}
				break;
			}

			case 16: // move via walking path to a cell
			{
				args = (byte[][]) nextCommand();
				for (int i = 0; i < args.length; i++)
				{
					unit = resources.getUnit(args[i][0]);
					if (unit != null && !unit.isPlayer)
					{
						if (unit.camp == 0)
						{
							unit.sprite.image = (Image) TileMap.imageCache.get(TileMap.unitNames[unit.kind]);
						}
						unit.moveToCell(args[i][1], args[i][2]);
						activateActor(unit);
					}
				}
				break;
			}

			case 17: // data unused
			case 31:
			{
				nextCommand();
				break;
			}

			case 18: // change sprite state based on parameter
			{
				args = (byte[][]) nextCommand();
				for (int i = 0; i < args.length; i++)
				{
					unit = resources.getUnit(args[i][0]);
					if (unit != null && !unit.isPlayer)
					{
						unit.moveToCell(unit.col, unit.row);
						unit.setState(args[i][1]);
					}
				}
				break;
			}

			case 19: // wait for unit actions to complete
			case 30:
			{
				args = (byte[][]) nextCommand();
				for (int i = 0; i < args.length; i++)
				{
					unit = resources.getUnit(args[i][0]);
					if (cmdType != 30)
					{
						activateActor(unit);
					}
				}
				break;
			}

			case 20:
			{
				GameCanvas.setHudVisible(false);
				break;
			}

			case 21:
			{
				GameCanvas.setHudVisible(true);
				break;
			}

			case 22: // stop behaviours of units
			{
				args = (byte[][]) nextCommand();
				int[] states =
					{
						1, 6, 2, 5, 8, 48
					};
				for (int i = 0; i < args.length; i++)
				{
					resources.getUnit(args[i][0]).stop();
				}
				break;
			}

			case 24: // fast forward script
			{
				GameCanvas.skipRequested = true;
				break;
			}

			case 25:
			{
				GameCanvas.quitFlag = true;
				break;
			}

			case 26: // halt all running commands immediately
			{
				GameCanvas.endScript();
				return true;
			}

			case 27: // remove a skill entry from a unit
			{
				args = (byte[][]) nextCommand();
				for (int i = 0; i < args.length; i++)
				{
					unit = resources.getUnit(args[i][1]);
					((Vector) unit.skillPaths.get("" + args[i][2])).removeElementAt(args[i][0]);
					((Vector) unit.skillTriggers.get("" + args[i][2])).removeElementAt(args[i][0]);
					busy = false;
				}
				break;
			}

			case 28: // show screen title
			{
				speakerName = ((String[][]) nextCommand())[0][0];
				canvas.setCameraOffset((GameCanvas.screenWidth >> 1) - 10, (GameCanvas.screenHeight >> 1) - 25);
				break;
			}

			case 32: // switch to a nested command list
			{
				setCommands((Vector) ((Vector) null).elementAt(((byte[][]) nextCommand())[0][0]));
				break;
			}

			case 34: // save camera offset
			{
				savedX = resources.offsetX;
				savedY = resources.offsetY;
				phase = 6;
				break;
			}

			case 35: // store values; value 2 also saves the camera offset
			{
				busy = true;
				args = (byte[][]) nextCommand();
				actorTypes = new byte[args.length];
				for (int i = 0; i < args.length; i++)
				{
					actorTypes[i] = args[i][0];
					if (args[i][0] == 2)
					{
						savedX = resources.offsetX;
						savedY = resources.offsetY;
						phase = 6;
					}
				}
				break;
			}

			case 37: // clear subtitle
			{
				subtitleTop = null;
				busy = false;
				break;
			}

			case 38: // center cursor on unit
			{
				args = (byte[][]) nextCommand();
				resources.centerCursor(args[0][0], args[0][1]);
				break;
			}

			case 40: // load a transition effect
			{
				String[][] colourData = (String[][]) nextCommand();

				if (transitionEffect != null)
				{
					transitionEffect.release();
					transitionEffect = null;
				}

				effectType = Integer.parseInt(colourData[0][2]);
				bannerOffset = titleOffset = textOffset = scrollOffset = 0;

				if (effectType < 2)
				{
					transitionEffect = new AnimatedSprite("/res/" + colourData[0][1], "/res/" + colourData[0][0]);
					transitionEffect.setLoopLimit(-1);
					if (effectType == 0)
					{
						AnimatedSprite.overlayImage = GameCanvas.loadImage("/res/e.png");
					}
				}

				break;
			}

			case 41: // game over choice
			{
				args = (byte[][]) nextCommand();
				switch (args[0][0])
				{
					case 0:
						quitRequested = true;
						GameCanvas.fadeStep = 0;
						GameCanvas.fadeMode = 1;
						section = 0;
						// Returning here skips the shared section reset at the end of advance, so
						// each case resets section itself.
						return false;
					case 1:
						retryRequested = true;
						choice = 0;
						section = 0;
						return false;
				}
				section = 0;
				return false;
			}

			case 42: // remove camp-1 units and reset camp-0 units
			{
				nextCommand();
				for (int index = TileMap.units.head; index != -1; index = TileMap.units.nextIndex[index])
				{
					unit = (Unit) TileMap.units.getSlot(index);
					if (!unit.removed && unit.kind != 4)
					{
						if (unit.camp == 1)
						{
							unit.removed = true;
							unit.die();
						}
						else if (unit.camp == 0)
						{
							unit.state = 0;
							unit.sprite.image = (Image) TileMap.imageCache.get(TileMap.unitNames[unit.kind]);
						}
					}
				}
				break;
			}

			case 43: // dialog end display
				messageText = ((String[][]) nextCommand())[0][0];
				GameCanvas.setHudVisible(false);
				GameCanvas.dialogBox.scrollLimit = 100;
				break;

			case 44: // switch to game screen and begin new game
			{
				String[][] sceneData = (String[][]) nextCommand();
				GameCanvas.sceneName = sceneData[0][0];
				GameCanvas.sceneTitle = sceneData[0][1];
				GameCanvas.selectedIndex = 0;
				GameCanvas.menuActive = false;
				GameCanvas.baseState = 3;
				GameCanvas.playSubState = 2;
				GameCanvas.commandsPending = false;
				// These commands produce no frame of their own, so the next command runs at once,
				// recursively. A long chain of them deepens the stack.
				advance();
				break;
			}

			case 45: // switch to main menu
			{
				if (GameCanvas.musicEnabled)
				{
					GameCanvas.baseState = 0;
					GameCanvas.musicTrack = 1;
					GameCanvas.screenState = 0;
					GameCanvas.mapIndex = -1;
					GameCanvas.helpShown = false;
					GameCanvas.menuActive = false;
					GameCanvas.setScene((byte) 0);
					GameCanvas.playMusic("ui.mid");
				}
				else
				{
					GameCanvas.stopMusic();
					GameCanvas.nextSceneId = 6;
				}
				advance();
				break;

			}

			case 46: // load VIP logo and its offset
			{
				args = (byte[][]) nextCommand();
				GameCanvas.viewOffset[0] = args[0][0];
				GameCanvas.viewOffset[1] = args[0][1];
				GameCanvas.backdrop = GameCanvas.loadImage("/res/VIPLOGO.png");
				break;
			}

			case 47: // set message and wait
			{
				messageText = ((String[][]) nextCommand())[0][0];
				waiting = true;
				advance();
				break;
			}

			case 48: // play named music
			{
				GameCanvas.playMusic(((String[][]) nextCommand())[0][0]);
				advance();
				break;
			}

			case 49: // reset game
			{
				GameCanvas.resetGame();
				advance();
				break;
			}

			default: // ignore unsupported command types
			{
				break;
			}
		}

		section = 0;
		return false;
	}

	//--------------------------------------------------------------------------
	// Update
	//--------------------------------------------------------------------------
	/**
	 * Registers a unit to be waited on until all actions complete.  In
	 * deferred mode the unit is also selected and marked moving.
	 *
	 * @param unit the unit to activate
	 */
	private void activateActor(Unit unit)
	{
		if (deferred)
		{
			unit.select();
			unit.moving = true;
		}
		activeActors.addElement(unit);
	}

	/**
	 * Checks if all active units have finished their actions, deselecting
	 * each idle unit it passes.
	 *
	 * @return true if all units have completed
	 */
	private boolean waitForActors()
	{
		int count = activeActors.size();
		for (int i = 0; i < count; i++)
		{
			Unit unit = (Unit) activeActors.elementAt(i);
			// Waiting stops at the first unit still moving. Only the units before it are
			// deselected on this frame; all of them are deselected once none is moving.
			if (unit.moving)
			{
				return false;
			}
			unit.deselect();
		}
		return true;
	}

	//--------------------------------------------------------------------------
	// Input handling
	//--------------------------------------------------------------------------

	/**
	 * Processes key events for dialog and other waiting states.
	 *
	 * @param keyCode the raw key code
	 * @param action  the mapped game action
	 */
	public final void onKey(int keyCode, int action)
	{
		switch (cmdType)
		{
			case 0:
			{
				if (!textVisible || frameCounter <= 4)
				{
					return;
				}
				// frameCounter is only cleared here, so after one accepted key, further keys wait
				// until it exceeds 4 again.
				frameCounter = 0;
				// 8 is the FIRE game action
				if (action == 8 && this.wipeFrames > this.wipeTotal && this.slideStep == 4)
				{
					if (lineComplete)
					{
						// A finished last line ends the dialog; otherwise the next line is wrapped.
						// An unfinished line has its remainder wrapped again.
						if (lineIndex + 1 >= lineCount)
						{
							slideStep = 0;
							textVisible = false;

							// In mode 1 the finished line is kept as a subtitle, so the next
							// speaker's box can show it on the other side.
							if (dialogMode == 1)
							{
								if (wrappedLine2 != null)
								{
									subtitleBottom = wrappedLine2.trim();
								}
								if (wrappedLine1 != null)
								{
									subtitleTop = wrappedLine1.trim();
								}
							}
							GameCanvas.screenState = 0;
							advance();
						}
						else
						{
							// needsWrap is not set here, so the next line keeps the same wipe and
							// slide state and appears without animation.
							lineIndex++;
							wrapDone = false;
							wrapDialogLine();
						}
					}
					else
					{
						wrapDialogLine();
					}
				}
				// Every FIRE press restarts the portrait slide, even when the page did not turn.
				if (action == 8)
				{
					slideStep = 0;
				}
				break;
			}

			case 28:
			{
				if (action == 8 || keyCode == -6)
				{
					advance();
					GameCanvas.screenState = 0;
				}
				break;
			}

			default:
			{
				// No key-specific behaviour for other modes
				break;
			}
		}
	}

	//--------------------------------------------------------------------------
	// Command sequence handling
	//--------------------------------------------------------------------------

	/**
	 * Starts execution of a command sequence.  Sets the commands to
	 * deferred mode and immediately activates the first command.
	 *
	 * @param cmds sequence of commands
	 */
	public final void start(Vector cmds)
	{
		setCommands(cmds);
		advance();
	}

	/**
	 * Resets the command index and sets a new sequence of commands.
	 *
	 * @param cmds sequence of commands
	 */
	private void setCommands(Vector cmds)
	{
		// Lists started through here run in deferred mode, where activateActor also selects the
		// unit and sets it moving before waiting on it.
		deferred = true;
		commandPos = 0;
		commands = cmds;
	}

	//--------------------------------------------------------------------------
	// Rendering
	//--------------------------------------------------------------------------

	/**
	 * Main paint method.  Dispatches to the appropriate drawing code
	 * based on the current command type and updates rendering state.
	 *
	 * @param g the Graphics context
	 */
	public final void render(Graphics g)
	{
		// A negative type means no command has run since reset, so there is nothing to draw.
		if (cmdType < 0)
		{
			return;
		}

		switch (cmdType)
		{
			case 0: // dialog rendering
			{
				ScriptPlayer.dialogActive = true;
				// Ends the dialog once every line has been shown; the next command starts from
				// within render.
				if (lineIndex >= lineCount)
				{
					ScriptPlayer.dialogActive = false;
					GameCanvas.screenState = 0;
					advance();
					break;
				}
				if (GameCanvas.frameImage == null)
				{
					try
					{
						GameCanvas.frameImage = GameCanvas.loadImage("/res/fframe.png");
					}
					catch (Exception e1)
					{
						e1.printStackTrace();
					}
				}
				if (dialogMode == 0)
				{
					drawFadeBox(g, GameCanvas.screenWidth - 1, 56, 0x666666, false);

					drawSpeaker(g, (byte) 0, -GameCanvas.frameImage.getWidth(), 0, GameCanvas.frameImage, null);

					if (this.wipeFrames > this.wipeTotal)
					{
						drawSubtitleLines(g, GameCanvas.frameImage.getWidth() + 5, 10, 16777215);
						// This cycles blinkCounter through 0 to 4 so the arrow bobs by a few
						// pixels. The post-increment happens before the assignment, so the stored
						// value is the old value or 0.
						blinkCounter = blinkCounter++ > 3 ? (blinkCounter = 0) : blinkCounter;

						if (!lineComplete)
						{
							g.drawImage(GameCanvas.arrowImage, GameCanvas.screenWidth >> 1, 44 - blinkCounter, 17);
						}
					}
				}
				else if (dialogMode == 1)
				{
					g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
					g.setColor(0);
					g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight - 25);
					if (showAlt)
					{
						drawFadeBox(g, GameCanvas.screenWidth - 1, 50, 0x666666, false);

						drawSpeaker(g, (byte) 0, -GameCanvas.frameImage.getWidth(), 0, GameCanvas.frameImage, null);

						// A line paged before its portrait slid in left no slot to show.
						if (subtitleTop != null && speakerSlotRight >= 0)
						{
							drawSlideBox(g, GameCanvas.screenWidth - 2, (GameCanvas.screenHeight - 25) - 5, GameCanvas.screenWidth - 1, 0x666666, true);

							g.drawImage(GameCanvas.frameImage, GameCanvas.screenWidth, (GameCanvas.screenHeight - 25) - 5, 40);

							drawImageClipped(g, GameCanvas.portraits[speakerSlotRight], (GameCanvas.screenWidth - GameCanvas.frameImage.getWidth()) + 10,
								((((GameCanvas.screenHeight - GameCanvas.frameImage.getHeight()) + 5) - 25) - 5), 28, GameCanvas.portraits[speakerSlotRight].getHeight(), 0);

							drawSpeakerLines(g, 5, GameCanvas.screenHeight - (GameCanvas.lineGap * 6), 16777215);
						}
						if (this.wipeFrames > this.wipeTotal)
						{
							drawSubtitleLines(g, GameCanvas.frameImage.getWidth() + 5, 10, 16777215);
							blinkCounter = blinkCounter++ > 3 ? (blinkCounter = 0) : blinkCounter;

							if (!lineComplete)
							{
								g.drawImage(GameCanvas.arrowImage, GameCanvas.screenWidth >> 1, 40 - blinkCounter, 17);
							}
						}
					}
					else
					{
						drawSlideBox(g, GameCanvas.screenWidth - 2, (GameCanvas.screenHeight - 25) - 5, GameCanvas.screenWidth - 1, 0x666666, false);

						drawSpeaker(g, 1, GameCanvas.screenWidth, (GameCanvas.screenHeight - GameCanvas.frameImage.getHeight()) - 30, GameCanvas.frameImage,
							 null);

						if (this.wipeFrames > this.wipeTotal)
						{
							drawSubtitleLines(g, 5, GameCanvas.screenHeight - (GameCanvas.lineGap * 6), 16777215);
							blinkCounter = blinkCounter++ > 3 ? (blinkCounter = 0) : blinkCounter;

							if (!lineComplete)
							{
								g.drawImage(GameCanvas.arrowImage, GameCanvas.screenWidth >> 1,
									(GameCanvas.screenHeight - 14) + blinkCounter - 30, 17);
							}
						}

						if (subtitleTop != null && speakerSlotLeft >= 0)
						{
							g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
							drawFadeBox(g, GameCanvas.screenWidth - 1, 50, 0x666666, true);
							g.drawImage(GameCanvas.frameImage, 0, 0, 20);
							drawImageClipped(g, GameCanvas.portraits[speakerSlotLeft], 10, 5, 28, GameCanvas.portraits[speakerSlotLeft].getHeight(), 0);
							drawSpeakerLines(g, GameCanvas.frameImage.getWidth() + 5, 10, 16777215);
						}
					}
				}
				GameCanvas.dialogBox.drawDialog(g, true, GameCanvas.currentSpeaker.toUpperCase(), true, false);
				break;
			}

			case 1: // movement and turning
			case 2:
			case 29:
			{
				if (waitForActors())
				{
					advance();
				}
				break;
			}

			case 5: // effect animations
			{
				if (waitForActors())
				{
					advance();
				}
				break;
			}

			case 8: // camera pan
			{
				// stepX and stepY are ±4, so remainders that are not multiples of 4 overshoot
				// by up to 3 pixels on the last step before being clamped to 0.
				if (remainingCols != 0)
				{
					resources.offsetX += stepX;
					remainingCols -= Math.abs(stepX);
					if (remainingCols <= 0)
					{
						remainingCols = 0;
					}
				}

				if (remainingRows != 0)
				{
					resources.offsetY += stepY;
					remainingRows -= Math.abs(stepY);
					if (remainingRows <= 0)
					{
						remainingRows = 0;
					}
				}

				if (remainingCols == 0 && remainingRows == 0)
				{
					advance();
				}
				break;
			}

			case 9: // script pause
			{
				// The post-decrement makes a pause of N frames end on frame N+1; a pause of 0 ends
				// on the first frame.
				if (pauseTicks-- <= 0)
				{
					waiting = false;
					advance();
				}
				break;
			}

			case 16: // movement
			{
				advance();
				break;
			}

			case 19: // wait for units
			{
				if (waitForActors())
				{
					advance();
				}
				break;
			}

			case 20:
			case 21:
			{
				if (GameCanvas.drawBox(g, 0, 25, GameCanvas.screenWidth, GameCanvas.screenHeight - 50))
				{
					advance();
				}
				break;
			}

			case 28: // draw title
			{
				canvas.drawTitle(g, ((GameCanvas.screenHeight >> 1) - 25) - (GameCanvas.lineHeight >> 1));
				break;
			}

			case 33: // draw scene title
			{
				g.setColor(0);
				g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				if (GameCanvas.drawIntro(g, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1))
				{
					advance();
				}
				break;
			}

			case 34:
			{
				if (GameCanvas.isTransitionDone())
				{
					// restore the saved camera offset
					resources.offsetX = savedX;
					// Puts the camera back to where command 34 or 35 saved it, once the canvas
					// reports that the transition is done.
					resources.offsetY = savedY;
					pendingCounter = 0;
					advance();
				}
				break;
			}

			case 36: // short delay
			{
				// The next command starts on the sixth frame after the counter was last reset,
				// then the counter restarts at 0 and this increment makes it 1.
				if (holdCounter > 4)
				{
					advance();
					holdCounter = 0;
				}
				holdCounter++;
				break;
			}

			case 40: // transition effects
			{
				switch (effectType)
				{
					case 0: // animated sprite effect
					{
						// The effect is released once the sprite reports its animation is finished,
						// before the next command, which may load another effect, runs.
						if (transitionEffect.updateAndDraw(GameCanvas.canvasGraphics, (GameCanvas.screenWidth >> 1) - 6, (GameCanvas.screenHeight >> 1) - 3))
						{
							transitionEffect.release();
							transitionEffect = null;
							advance();
						}
						// The return skips the shared section++ at the end of render, so each
						// branch increments section itself.
						section++;
						return;
					}

					case 1: // three sliding sprite frames over a gradient
					{
						// The three offsets grow toward fixed targets. The middle frame then
						// speeds up by 5 per frame, and the effect ends when it reaches 150.
						if (bannerOffset < 30)
						{
							bannerOffset++;
						}
						else
						{
							bannerOffset = 30;
						}
						if (titleOffset < 50)
						{
							titleOffset += 2;
						}
						else if (titleOffset < 55)
						{
							titleOffset = 50;
						}
						if (textOffset < 30)
						{
							textOffset++;
						}
						else
						{
							textOffset = 30;
						}
						if (titleOffset >= 50)
						{
							titleOffset += 5;
							if (titleOffset >= 150)
							{
								transitionEffect.release();
								transitionEffect = null;
								advance();
							}
						}
						if (transitionEffect != null)
						{
							g.setClip(0, GameCanvas.screenHeight >> 2, GameCanvas.screenWidth, GameCanvas.screenHeight / 2);
							int y = 0;
							for (int i = 0; i < 24; i++)
							{
								// Draws a gradient of 24 bands inside the clipped middle half of
								// the screen. The first band is 31 pixels tall, and band i is i
								// pixels tall after that.
								g.setColor(248 - ((i + 1) * 2), 160 - ((i + 1) * 5), i);
								if (i == 0)
								{
									g.fillRect(0, 0, GameCanvas.screenWidth, 31);
									y += 31;
								}
								else
								{
									g.fillRect(0, y, GameCanvas.screenWidth, i);
									y += i;
								}
							}
							transitionEffect.drawFrameClipped(g, GameCanvas.screenWidth >> 1, ((GameCanvas.screenHeight >> 1) - 20) + bannerOffset, 0, 0, GameCanvas.screenHeight >> 2,
									GameCanvas.screenWidth, GameCanvas.screenHeight / 2);

							transitionEffect.drawFrameClipped(g, GameCanvas.screenWidth >> 1, ((GameCanvas.screenHeight >> 1) - 40) + (titleOffset > 50 ? 50 : titleOffset), 1, 0,
								GameCanvas.screenHeight >> 2, GameCanvas.screenWidth, GameCanvas.screenHeight / 2);

							transitionEffect.drawFrameClipped(g, GameCanvas.screenWidth >> 1, ((GameCanvas.screenHeight >> 1) - 20) + textOffset, 2, 0, GameCanvas.screenHeight >> 2,
								GameCanvas.screenWidth, GameCanvas.screenHeight / 2);
						}
						g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
						section++;
						return;
					}

					case 2: // opening bars
					{
						if (scrollOffset < 46)
						{
							scrollOffset += 2;
						}
						else
						{
							advance();
						}
						int k = 12;
						int m = 0;
						boolean z2 = false;
						int m2 = 0;
						for (int i = 0; i < 13; i++)
						{
							g.setColor(202, 150 - (i * 10), 0);
							if (k > 4 && !z2)
							{
								m2 = k;
								k--;
							}
							else
							{
								z2 = true;
							}
							if (z2)
							{
								m2 = k;
								k += 2;
							}
							m += m2;
							g.fillRect(((GameCanvas.screenWidth >> 1) - 12) + m, GameCanvas.screenHeight >> 2, k, GameCanvas.screenHeight >> 1);
							g.fillRect(((GameCanvas.screenWidth >> 1) + 12) - m, GameCanvas.screenHeight >> 2, m2, GameCanvas.screenHeight >> 1);
						}
						g.setClip(0, GameCanvas.screenHeight >> 2, GameCanvas.screenWidth, GameCanvas.screenHeight >> 1);
						g.drawImage(GameCanvas.backdrop, GameCanvas.screenWidth - GameCanvas.backdrop.getWidth() >> 1, ((GameCanvas.screenHeight >> 2) - (scrollOffset > 42 ? 42 : scrollOffset)), 0);
						g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
						section++;
						return;
					}

					default:
					{
						section++;
						return;
					}
				}
			}

			case 41: // nothing to draw
			case 44:
			case 47:
			{
				break;
			}

			case 43: // dialog end display
			{
				textTicks++;
				// Scrolls 2 pixels per frame until the text has moved past scrollLimit lines plus
				// a quarter screen. With scrollLimit 100, lineHeight 12 and a height of 320, that
				// takes 640 pixels, or 320 frames.
				if ((textTicks << 1) > (GameCanvas.dialogBox.scrollLimit * GameCanvas.lineHeight) + (GameCanvas.screenHeight >> 2))
				{
					if (GameCanvas.drawBox(g, 0, 25, GameCanvas.screenWidth, GameCanvas.screenHeight - 50))
					{
						advance();
						textTicks = 0;
						GameCanvas.screenState = 0;
					}
				}
				else
				{
					GameCanvas.screenState = 13;
					g.setColor(0);
					g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
					g.setColor(0xFFFFFF);
					g.setClip(10, 20, GameCanvas.screenWidth - 20, GameCanvas.screenHeight - 40);
					canvas.drawTextBlock(g, messageText, 10, ((GameCanvas.screenHeight >> 2) * 3) - (textTicks << 1), 0, GameCanvas.screenWidth - 20, 20, GameCanvas.screenHeight - 20);
					g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				}
				break;
			}

			default: // unknown types just advance
			{
				advance();
				break;
			}

		}

		section++;
		return;
	}

	/**
	 * Draws a speaker portrait with a sliding animation.
	 *
	 * @param g          Graphics context
	 * @param id         side of the frame (1 = right, otherwise left)
	 * @param x          start x position of the sliding frame
	 * @param y          y position of the sliding frame
	 * @param bg         frame image
	 * @param iconFrame  optional image drawn instead of the portrait
	 */
	public final void drawSpeaker(Graphics g, int id, int x, int y, Image bg, Image iconFrame)
	{
		int portraitIndex = -1;

		if (dialogLines != null)
		{
			GameCanvas.currentSpeaker = dialogLines[lineIndex][2];
		}

		// Two speaker keys are replaced by display names before the caption is drawn. The same
		// mapping is repeated after the portrait lookup because that lookup overwrites
		// currentSpeaker with the raw key.
		if (GameCanvas.currentSpeaker.equals("van"))
		{
			GameCanvas.currentSpeaker = GameCanvas.playerName.toUpperCase();
		}
		if (GameCanvas.currentSpeaker.equals("bob"))
		{
			GameCanvas.currentSpeaker = "Samansha".toUpperCase();
		}

		// Animate the background image sliding onto screen
		if (slideStep * bg.getWidth() / 4 < bg.getWidth())
		{
			if (id == 1)
			{
				g.drawImage(bg, x - (slideStep * bg.getWidth() / 4), y, Graphics.LEFT | Graphics.TOP);
			}
			else
			{
				g.drawImage(bg, x + (slideStep * bg.getWidth() / 4), y, Graphics.LEFT | Graphics.TOP);
			}
			slideStep++;
		}
		else
		{
			// Background fully drawn
			if (id == 0)
			{
				g.drawImage(bg, 0, 0, Graphics.LEFT | Graphics.TOP);
			}
			else
			{
				g.drawImage(bg, GameCanvas.screenWidth, GameCanvas.screenHeight - 30, Graphics.RIGHT | Graphics.BOTTOM);
			}

			// locate portrait in cache by speaker name
			portraitIndex = -1;
			if (dialogLines != null)
			{
				for (int i = 0; i < GameCanvas.portraitNames.length; i++)
				{
					if (dialogLines[lineIndex][2].equals(GameCanvas.portraitNames[i]))
					{
						portraitIndex = i;
						break;
					}
				}
			}


			// load new portrait if needed
			if (dialogLines != null)
			{
				if (portraitIndex < 0)
				{
					try
					{
						// On a cache miss the portrait is loaded into the next free slot. There is
						// no bound check against the size of the portraits array.
						portraitIndex = GameCanvas.portraitCount;
						GameCanvas.portraits[GameCanvas.portraitCount] = GameCanvas.loadImage("/res/" + dialogLines[lineIndex][2] + ".png");
						GameCanvas.portraitNames[GameCanvas.portraitCount] = dialogLines[lineIndex][2];
						GameCanvas.portraitCount++;
					}
					catch (Exception e1)
					{
						e1.printStackTrace();
					}
				}

				GameCanvas.currentSpeaker = dialogLines[lineIndex][2];
			}
			if (GameCanvas.currentSpeaker.equals("van"))
			{
				GameCanvas.currentSpeaker = GameCanvas.playerName.toUpperCase();
			}
			if (GameCanvas.currentSpeaker.equals("bob"))
			{
				GameCanvas.currentSpeaker = "Samansha";
				GameCanvas.currentSpeaker = "Samansha".toUpperCase();
			}

			// A portrait that did not load is not drawn.
			if (GameCanvas.portraits[portraitIndex] == null)
			{
				return;
			}
			if (iconFrame == null)
			{
				if (id != 1)
				{
					// Column 3 of the dialog row picks the portrait frame, which is a
					// 28-pixel-wide cell of a horizontal strip.
					drawImageClipped(g, GameCanvas.portraits[portraitIndex], 10, 5, 28, GameCanvas.portraits[portraitIndex].getHeight(),
						Integer.parseInt(dialogLines[lineIndex][3]));

					// remember last drawn portraits for subtitle mode
					speakerSlotLeft = portraitIndex;
				}
				else
				{
					drawImageClipped(g, GameCanvas.portraits[portraitIndex],
						(GameCanvas.screenWidth - GameCanvas.frameImage.getWidth()) + 10,
						(((GameCanvas.screenHeight - GameCanvas.frameImage.getHeight()) + 5) - 30),
						28, GameCanvas.portraits[portraitIndex].getHeight(), Integer.parseInt(dialogLines[lineIndex][3]));

					speakerSlotRight = portraitIndex;
				}
			}
			else
			{
				drawImageClipped(g, iconFrame, 10, 5, 28, GameCanvas.portraits[portraitIndex].getHeight(),
					Integer.parseInt(dialogLines[lineIndex][3]));
			}
		}
	}

	//--------------------------------------------------------------------------
	// Image viewport helper
	//--------------------------------------------------------------------------

	/**
	 * Draws one frame of a horizontal strip image within a clipping rectangle.
	 *
	 * @param g     Graphics
	 * @param img   Image to draw
	 * @param x     x position
	 * @param y     y position
	 * @param clipX frame width
	 * @param clipY clip height
	 * @param index frame index to draw
	 */
	public static void drawImageClipped(Graphics g, Image img, int x, int y, int clipX, int clipY, int index)
	{
		// An index past the last whole 28-pixel cell draws nothing instead of showing a partial
		// frame. For example, a 100-pixel strip has cells 0 to 2.
		if (index >= img.getWidth() / clipX)
		{
			return;
		}
		g.setClip(x, y, clipX, clipY);
		g.drawImage(img, x - (index * clipX), y, 0);
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}

	//--------------------------------------------------------------------------
	// Animation helpers
	//--------------------------------------------------------------------------

	/**
	 * Draws a box that grows from the top-left corner.
	 *
	 * @param g      Graphics
	 * @param width  maximum width
	 * @param height maximum height
	 * @param clr    border colour
	 * @param instant if true, skip animation and draw the full box
	 */
	private void drawFadeBox(Graphics g, int width, int height, int clr, boolean instant)
	{
		// The box grows by wipeFrames/wipeTotal. With wipeTotal 3 it is drawn at 0, 1/3 and 2/3
		// size, and is full from the fourth frame on.
		if (wipeFrames < wipeTotal && !instant)
		{
			g.setColor(0);
			g.fillRect(0, 0, 0 + (((wipeFrames) * width) / wipeTotal), 0 + (((wipeFrames) * height) / wipeTotal));
			g.setColor(clr);
			g.drawRect(0, 0, 0 + (((wipeFrames) * width) / wipeTotal), 0 + (((wipeFrames) * height) / wipeTotal));
			wipeFrames++;
		}
		else
		{
			// The counter keeps rising after the wipe is complete, because callers test wipeFrames
			// > wipeTotal to know when the text may be drawn.
			wipeFrames++;
			g.setColor(0);
			g.fillRect(0, 0, width, height);
			g.setColor(clr);
			g.drawRect(0, 0, width, height);
		}
	}

	/**
	 * Draws a box of height 56 that grows up and left from a corner point.
	 *
	 * @param g      Graphics
	 * @param x      right x position
	 * @param y      bottom y position
	 * @param width  maximum width
	 * @param clr    border colour
	 * @param instant if true skip animation
	 */
	private void drawSlideBox(Graphics g, int x, int y, int width, int clr, boolean instant)
	{
		if (wipeFrames < wipeTotal && !instant)
		{
			g.setColor(0);
			g.fillRect(x - (((wipeFrames) * width) / wipeTotal), y - (((wipeFrames) * 56) / wipeTotal), (((wipeFrames) * width) / wipeTotal), (((wipeFrames) * 56) / wipeTotal));
			g.setColor(clr);
			g.drawRect(x - (((wipeFrames) * width) / wipeTotal), y - (((wipeFrames) * 56) / wipeTotal), (((wipeFrames) * width) / wipeTotal), (((wipeFrames) * 56) / wipeTotal));
			wipeFrames++;
		}
		else
		{
			wipeFrames++;
			g.setColor(0);
			g.fillRect(x - width, y - 56, width, 56);
			g.setColor(clr);
			g.drawRect(x - width, y - 56, width, 56);
		}
	}

	/**
	 * Splits the current dialog line into two display lines; the rest of the
	 * line is kept for the next call.
	 */
	private void wrapDialogLine()
	{
		try
		{
			// Reset of wipe and slide counters happens only for a new line, so the box and
			// portrait animations replay once per dialog command, not on every page.
			if (needsWrap)
			{
				needsWrap = false;
				wrapDone = false;

				wipeFrames = 0;
				slideStep = 0;

				// Column 0 of a dialog row is the id of the unit that gets selected while the line
				// is shown. An unknown id selects none.
				byte unitId = Byte.parseByte(dialogLines[lineIndex][0]);
				Unit unit = resources.getUnit(unitId);
				if (unit != null)
				{
					unit.select();
				}
			}

			// The line is re-read on every call because the else branch below cuts the consumed
			// part off the stored text, so each call continues where the last one stopped.
			char[] chars = dialogLines[lineIndex][1].toCharArray();
			int i = 0, breakAt = -1;
			String line = "";

			// The limit is set here on every call because splitLine sets the same field to 20; the
			// net width is 30 characters.
			charsPerLine = 36;
			charsPerLine -= 6;

			if (!wrapDone)
			{
				for (i = 0; i < chars.length; i++)
				{
					if (chars[i] == ' ')
					{
						breakAt = i;
					}

					// Once 30 characters are taken, the text is cut back to the last space seen.
					// For example, with a space at index 24 the first part keeps characters 0 to
					// 23, and the second pass starts at that space.
					if (i >= charsPerLine)
					{
						if (breakAt != i)
						{
							if (breakAt > 0)
							{
								line = line.substring(0, breakAt);
							}
							else
							{
								// If no space came after index 0, the word is cut hard at 30
								// characters and a hyphen is added, so the next pass starts at
								// index 30.
								line = line.substring(0, charsPerLine) + "-";
								breakAt = charsPerLine;
							}
						}
						break;
					}

					line = line + chars[i];
					if (chars.length == i + 1)
					{
						wrapDone = true;
						break;
					}
				}
			}
			wrappedLine1 = line;
			line = "";
			int initialBreak = breakAt;

			if (!wrapDone)
			{
				// The second pass starts at the first break, so it counts columns from there. Its
				// limit is charsPerLine + initialBreak, for example 24 + 30 = 54.
				for (i = initialBreak; i < chars.length; i++)
				{
					if (chars[i] == ' ')
					{
						breakAt = i;
					}

					if (i >= charsPerLine + initialBreak)
					{
						if (breakAt != i)
						{
							if (breakAt > initialBreak)
							{
								// The substring is relative to this part, so the absolute break
								// index is shifted down by initialBreak.
								line = line.substring(0, breakAt - initialBreak);
							}
							else
							{
								line = line.substring(0, charsPerLine) + "-";
								breakAt += charsPerLine;
							}
						}
						break;
					}

					line = line + chars[i];
					if (chars.length == i + 1)
					{
						wrapDone = true;
						break;
					}
				}
			}
			wrappedLine2 = line;

			if (wrapDone)
			{
				if (showAlt)
				{
					speakerSlotLeft = -1;
				}
				else
				{
					speakerSlotRight = -1;
				}
				lineComplete = true;

				lineComplete = true;

				// Lines of this speaker are copied so they stay available after the wrapped fields
				// are overwritten by the next line.
				if (dialogLines[lineIndex][2].equals("zhengfu"))
				{
					speakerNames[0] = "" + wrappedLine1;
					speakerNames[1] = "" + wrappedLine2;
				}
			}
			else
			{
				lineComplete = false;
				// Only the text past the second break is kept in the script data itself. The next
				// call wraps that remainder, but the original line is changed for good, so
				// replaying the same command list shows only the shortened text.
				dialogLines[lineIndex][1] = dialogLines[lineIndex][1].substring(breakAt);
			}
			needsWrap = false;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/** Draws the two wrapped parts of the current dialog line. */
	private void drawSubtitleLines(Graphics g, int x, int y, int color)
	{
		g.setColor(color);
		if (wrappedLine1 != null)
		{
			GameCanvas.font.drawString(g, wrappedLine1.trim(), x, y + 5, 0);
		}
		if (wrappedLine2 != null)
		{
			GameCanvas.font.drawString(g, wrappedLine2.trim(), x, y + GameCanvas.lineHeight, 0);
		}
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}

	/** Draws the subtitle lines kept from the previous dialog. */
	private static void drawSpeakerLines(Graphics g, int x, int y, int color)
	{
		g.setColor(color);
		if (subtitleTop != null)
		{
			GameCanvas.font.drawString(g, subtitleTop.trim(), x, y + 5, 0);
		}
		if (subtitleBottom != null)
		{
			GameCanvas.font.drawString(g, subtitleBottom.trim(), x, y + GameCanvas.lineHeight, 0);
		}
	}

	//--------------------------------------------------------------------------
	// Subtitle state
	//--------------------------------------------------------------------------
	/** Last incoming text line 1 (displayed at the top of subtitle area). */
	private static String subtitleTop;
	/** Last incoming text line 2 (displayed at the bottom of subtitle area). */
	private static String subtitleBottom;
	/** Portrait slot last drawn in the left part of the subtitle area (or -1). */
	private static int speakerSlotLeft = -1;
	/** Portrait slot last drawn in the right part of the subtitle area (or -1). */
	private static int speakerSlotRight = -1;
	/**
	 * Splits text into two lines of up to 20 characters, breaking at spaces.
	 *
	 * @param text  The text to be split
	 * @return      An array of three strings: the remaining text (the whole
	 *              text once it fit), the first line and the second line;
	 *              null on error.
	 */
	public final String[] splitLine(String text)
	{
		try
		{
			char[] chars = text.toCharArray();
			String[] output = new String[]
			{
				"", "", ""
			};

			output[0] = text;

			int i = 0, breakAt = 0;
			charsPerLine = 20;

			// This test shares wrapDone with wrapDialogLine. If a dialog has just finished
			// wrapping, splitLine returns the text unsplit until something clears the flag.
			if (!wrapDone)
			{
				for (i = 0; i < chars.length; i++)
				{
					if (chars[i] == ' ')
					{
						breakAt = i;
					}

					if (i >= charsPerLine)
					{
						if (breakAt != i)
						{
							output[1] = output[1].substring(0, breakAt);
						}
						break;
					}

					output[1] = output[1] + chars[i];
					if (chars.length == i + 1)
					{
						wrapDone = true;
						break;
					}
				}
			}

			int initialBreak = breakAt;

			if (!wrapDone)
			{
				for (i = initialBreak; i < chars.length; i++)
				{
					if (chars[i] == ' ')
					{
						breakAt = i;
					}

					if (i >= charsPerLine + initialBreak)
					{
						if (breakAt != i)
						{
							output[2] = output[2].substring(0, breakAt - initialBreak);
						}
						break;
					}

					output[2] = output[2] + chars[i];
					if (chars.length == i + 1)
					{
						wrapDone = true;
						break;
					}
				}
			}

			if (wrapDone)
			{
				lineComplete = true;
				lineComplete = true;
			}
			else
			{
				lineComplete = false;
				// breakAt starts at 0, so a text with no space before the limit keeps its whole
				// length as the remainder.
				output[0] = output[0].substring(breakAt);
			}

			return output;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return null;
	}

	//--------------------------------------------------------------------------
	// Dialog state
	//--------------------------------------------------------------------------
	/** Current dialog line buffer used by the dialog command. */
	private String[][] dialogLines = null;

	/** Total number of lines in the current dialog command. */
	private byte lineCount = 0;

	/** Current line index within the dialog line buffer. */
	private byte lineIndex = 0;
	/** True while the dialog accepts input. */
	private boolean textVisible;

	/**
	 * True once the current line of dialog has been fully displayed.
	 */
	private boolean lineComplete;

	/**
	 * True when the next line needs to be split into wrapped parts.
	 */
	private boolean needsWrap;

	/**
	 * The first wrapped portion of the current dialog line.
	 */
	private String wrappedLine1;

	/**
	 * The second wrapped portion of the current dialog line.
	 */
	private String wrappedLine2;

	/**
	 * Copy of the last two wrapped lines of the "zhengfu" speaker.
	 */
	private String[] speakerNames = new String[2];

	/**
	 * Maximum allowable characters per line for dialog text.
	 */
	private byte charsPerLine = 16;

	/**
	 * True once the whole text fit into the wrapped parts.
	 */
	private boolean wrapDone = false;

	/** Box animation counter. */
	private int wipeFrames = 0;

	/** Number of box animation frames. */
	private int wipeTotal = 3;

	/** Current animation step for portrait sliding. */
	private byte slideStep = 0;

	/** Current dialog box mode (0 or 1). */
	private static int dialogMode = 0;

	/** If true, use the alternate dialog style. */
	private static boolean showAlt = false;
}
