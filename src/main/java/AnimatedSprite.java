/*
 * Loads sprite animation tables and the images they refer to, then draws animation frames built
 * from tiles cut out of those images. Both constructors take their tables from a BinaryTableReader
 * returned by loadData, which caches decoded files by name in static arrays. loadImage caches
 * images the same way, so sprites loaded from the same file share one set of tables. readResource
 * strips an 8-byte header and, for one format, runs the body through decompress. updateAndDraw
 * steps through the current sequence and calls drawFrame, which culls each tile and hands it to
 * drawTile; drawFrameClipped and drawTileClipped do the same inside a horizontal band.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedSprite {
	/**
	 * The sprite's own image, used for frame parts whose image id is 0. It is null if loading
	 * failed or after release.
	 */
	public Image image;
	/**
	 * 当前选定动画的当前帧索引。
	 */
	public int frameIndex;
	/**
	 * Held only between loading and copying the table references in the constructor, then set to
	 * null.
	 */
	private BinaryTableReader frameData;
	/**
	 * Number of tiles defined for each image id. A part whose tile id reaches this count ends the
	 * drawing of its frame.
	 */
	private short[] tileCounts;
	/**
	 * Source rectangles indexed by image id, then tile id, each stored as x, y, width and height
	 * within that image.
	 */
	private short[][][] tileRects;
	/**
	 * Picks the shared image used for parts with image id 1: 0 selects overlayImage and 1 selects
	 * overlayImageAlt. Any other value skips those parts.
	 */
	public int imageSet = 0;
	/**
	 * Number of used entries in images and imageNames; the next new image goes at this index.
	 */
	public static int loadedCount;
	public static int maxImages = 30;
	public static Image[] images = new Image[maxImages];
	public static String[] imageNames = new String[maxImages];
	/**
	 * One row per frame. Entry 0 is the part count, followed by five shorts per part: image id,
	 * tile id, transform code, x offset and y offset from the draw position.
	 */
	short[][] frames;
	/**
	 * One row per animation, listing in play order the frame numbers that index into frames.
	 */
	short[][] sequence;
	/**
	 * Number of used entries in resourceNames and dataCache.
	 */
	static byte dataLoadedCount;
	static String[] resourceNames = new String[20];
	static BinaryTableReader[] dataCache = new BinaryTableReader[20];
	/**
	 * Marker bytes at the start of packed data. The first three bytes must match, and the fourth
	 * tells packed data from stored data.
	 */
	private static byte[] formatMagic = { 115, 108, 104, 33 };
	private static byte[] formatMagicAlt = { 115, 108, 104, 46 };
	private int drawX;
	private int drawY;
	private int currentFrame;
	/**
	 * While false, drawFrame logs every part it draws. Each draw sets it back to true, so clearing
	 * it logs one frame only.
	 */
	private boolean debugSilent;
	private int sequenceIndex;
	/**
	 * Shared images for parts with image id 1, chosen per sprite by imageSet.
	 */
	static Image overlayImage;
	static Image overlayImageAlt;
	/**
	 * Counts frames drawn by updateAndDraw; calls that stop at the loop limit are not counted.
	 */
	public int frameCounter;
	/**
	 * Completed passes through the current sequence. It starts at -1, and setLoopLimit resets it
	 * to -1.
	 */
	private byte loopCount;
	/**
	 * Pass limit checked by updateAndDraw; -1 means the animation plays without end.
	 */
	private int loopLimit;
	/**
	 * Load failures are printed and leave the image or tables null. With no tables, drawFrame
	 * draws nothing.
	 */
	public AnimatedSprite(final String dataFile, final String imageFile) {
		this.debugSilent = true;
		this.frameIndex = 0;
		this.sequenceIndex = 0;
		this.frameCounter = 0;
		this.loopCount = -1;
		this.loopLimit = 0;
		try {
			this.image = loadImage(imageFile);
			this.frameData = loadData(dataFile);
		}catch (Exception ex){
			ex.printStackTrace();
		}
		if (this.frameData != null) {
			this.tileCounts = this.frameData.groupSizes;
			this.tileRects = this.frameData.groupEntries;
			// These references point at the cached reader's arrays, so every sprite loaded from
			// the same data file shares them.
			this.frames = this.frameData.sections;
			this.sequence = this.frameData.tables;
		}
		this.frameData = null;
	}
	/**
	 * Works like the other constructor, but takes a ready image and so bypasses the image cache.
	 */
	public AnimatedSprite(final String dataFile, final Image image) {
		this.debugSilent = true;
		this.frameIndex = 0;
		this.sequenceIndex = 0;
		this.frameCounter = 0;
		this.loopCount = -1;
		this.loopLimit = 0;
		try {
			this.image = image;
			this.frameData = loadData(dataFile);
		} catch (Exception ex) {ex.printStackTrace();}
		if (this.frameData != null) {
			this.tileCounts = this.frameData.groupSizes;
			this.tileRects = this.frameData.groupEntries;
			this.frames = this.frameData.sections;
			this.sequence = this.frameData.tables;
		}
		this.frameData = null;
	}
	/**
	 * Returns the cached image for this name, or loads it into the next slot. A name whose load
	 * failed still takes a slot, so later requests for it get null from the cache without a new
	 * attempt.
	 */
	private static Image loadImage(final String imageFile) {
		int imageIndex = -1;
		for (int i = 0; i < AnimatedSprite.loadedCount; i++) {
			if (AnimatedSprite.imageNames[i] != null) {
				if (imageFile.compareTo(AnimatedSprite.imageNames[i]) == 0) {
					imageIndex = i;
					break;
				}
			}
		}
		if (imageIndex == -1) {
			AnimatedSprite.imageNames[AnimatedSprite.loadedCount] = imageFile;
			try {
				AnimatedSprite.images[AnimatedSprite.loadedCount] = GameCanvas.loadImage(imageFile);
				// A null result is retried once before the slot is kept.
				if (AnimatedSprite.images[AnimatedSprite.loadedCount] == null) {
					AnimatedSprite.images[AnimatedSprite.loadedCount] = GameCanvas.loadImage(imageFile);
				}
			} catch (Exception ex) {ex.printStackTrace();}
			++AnimatedSprite.loadedCount;
			return AnimatedSprite.images[AnimatedSprite.loadedCount - 1];
		}
		return AnimatedSprite.images[imageIndex];
	}
	/**
	 * Unlike images, a file that yields no bytes is not cached, so the next request reads it
	 * again.
	 */
	private static BinaryTableReader loadData(final String dataFile) {
		for (int i = 0; i < AnimatedSprite.dataLoadedCount; ++i) {
			if (dataFile.compareTo(AnimatedSprite.resourceNames[i]) == 0) {
				return AnimatedSprite.dataCache[i];
			}
		}
		byte[] byteData;
		byteData = readResource(dataFile);
		if (byteData != null) {
			AnimatedSprite.resourceNames[AnimatedSprite.dataLoadedCount] = dataFile;
			AnimatedSprite.dataCache[AnimatedSprite.dataLoadedCount] = new BinaryTableReader(byteData);
			++AnimatedSprite.dataLoadedCount;
			return AnimatedSprite.dataCache[AnimatedSprite.dataLoadedCount - 1];
		}
		return null;
	}
	/**
	 * Returns the resource body behind the first four header bytes, unpacked when those four bytes
	 * match formatMagic exactly. Names that are null, or at most one character long after
	 * trimming, return null.
	 */
	private static byte[] readResource(String fileName)
    {
        InputStream is = null;
        byte[] header = null;
        byte[] data = null;
        int dataLen = 0;
        byte[] retBuffer = null;
        
        try {
            if (fileName == null || fileName.trim().length() <= 1) {
                return null;
            }

            Object obj = new String("o");
            is = obj.getClass().getResourceAsStream(fileName);
            final DataInputStream dataIn = new DataInputStream(is);

            header = new byte[8];
            dataIn.readFully(header);
            
            //get data length
            dataLen = ((0xff & header[4]) << 24 | (0xff & header[5]) << 16 |
                        (0xff & header[6]) << 8 | 0xff & header[7]);

            // dataLen comes from header bytes 4 to 7 read big-endian; for example, 00 00 01 2C
            // gives a 300-byte body, which readFully reads in full.
            data = new byte[dataLen];
            dataIn.readFully(data);
            is.close();
        }
        catch (Exception e) {
        }
        
        // Only header bytes 0 to 3, the format marker, are kept in front of the body; bytes 4 to 7
        // are dropped.
        retBuffer = new byte[4 + data.length];
        System.arraycopy(header, 0, retBuffer, 0, 4);
        System.arraycopy(data, 0, retBuffer, 4, data.length);
        
        boolean unknownFormat = false;
        boolean altFormat = false;
        ByteArrayInputStream in = null;    
        ByteArrayOutputStream out = null;
        try
        {
            in = new ByteArrayInputStream(retBuffer);
            out = new ByteArrayOutputStream();
            byte[] magic = new byte[ 4 ];
            
            // Reading the marker advances the stream, so decompress starts at the first body byte.
            in.read(magic, 0, magic.length);
            // Bytes 0 to 2 decide whether the data is in either known format; byte 3 then tells
            // the two apart.
            for (int i = 2; i >= 0; i--) {
                if (magic[i] != formatMagic[i])
                {
                    unknownFormat = true;
                }
            }
            if (!unknownFormat)
            {
                if (magic[3] != formatMagic[3]) {
                    if (magic[3] == formatMagicAlt[3]) {
                        altFormat = true;
                    } else {
                        unknownFormat = true;
                    }
                }

                // only data with the exact primary magic is unpacked; anything else is returned as read
                if (!unknownFormat && !altFormat) {
                    decompress(in, out, 0);
                    
                    // The unpacked bytes replace the buffer, so the marker is not part of the
                    // result.
                    retBuffer = out.toByteArray();
                }
            }
            in.close();
            out.close();
        }
        catch (Exception e) {
        }
        return retBuffer;
    }
	/**
	 * Unpacks data in which each flag byte governs the next eight items. A set bit means one
	 * literal byte, and a clear bit means a two-byte reference to earlier output kept in a
	 * 4096-byte ring buffer. End of input at any point ends the output. Returns the number of
	 * bytes written, or -1 if none were written.
	 */
	private static int decompress(final ByteArrayInputStream inputStream, final ByteArrayOutputStream outputStream, final int mode) {
		byte state = 0;
		final int ringSize = 4096;
		int flags = 0;
		int matchPos = 0;
		int matchLen = 0;
		final byte[] ringBuffer = new byte[4113];
		int outCount = 0;
		int matchOffset = 0;
		// writing into the ring buffer starts 18 bytes before its end
		int writePos = 4078;
		while (true) {
			// State 2 means a back-reference copy is in progress. matchPos runs from 0 to matchLen
			// inclusive, so each reference copies matchLen + 1 bytes.
			if (state == 2 && matchPos <= matchLen) {
				final byte value;
				// Copied bytes are also written back into the ring at writePos, so a reference may
				// overlap the bytes it is producing.
				outputStream.write((byte)(value = ringBuffer[matchOffset + matchPos & ringSize - 1]));
				ringBuffer[writePos++] = value;
				writePos &= ringSize - 1;
				++matchPos;
				++outCount;
			}
			else {
				// The 0xFF00 added to each flag byte acts as a sentinel: after eight shifts, bit 8
				// becomes 0 and the next flag byte is read. Before the first read, flags is 0, so
				// the first pass reads a flag byte at once.
				if (((flags >>>= 1) & 0x100) == 0x0) {
					int read;

					if ((read = inputStream.read()) == -1) {
						break;
					}
					flags = (read | 0xFF00);
				}
				if ((flags & 0x1) == 0x1) {
					int read;
					if ((read = inputStream.read()) != -1) {
						ringBuffer[writePos++] = (byte)read;
						writePos &= ringSize - 1;
						outputStream.write((byte)read);
						++outCount;
						state = 1;
					}
					else {
						break;
					}
				}
				else {
					int read;
					if ((read = inputStream.read()) != -1) {
						int read2;
						if ((read2 = inputStream.read()) != -1) {
							// The first byte gives the offset's low eight bits and the high nibble
							// of the second byte gives bits 8 to 11; the low nibble plus 2 is
							// matchLen. For bytes 0x10 and 0x25, the offset is 0x210 (528) and
							// matchLen is 7, so 8 bytes are copied from ring positions 528 to 535.
							matchOffset = (read | ((read2 & 0xF0) << 4));
							matchLen = ((read2 & 0xF) + 2);
							matchPos = 0;
							state = 2;
						}
						else {
							break;
						}
					}
					else {
						break;
					}
				}
			}
		}
		if (outCount == 0) {
			return -1;
		}
		return outCount;
	}
	/**
	 * Draws the parts of frame currentFrame in order, each at drawX, drawY plus that part's
	 * offset. Parts whose image id is neither 0 nor 1 are skipped.
	 */
	public final void drawFrame(final Graphics g, final int drawX, final int drawY, final int currentFrame) {
		this.drawX = drawX;
		this.drawY = drawY;
		if (this.frames != null) {
			for (int i = 0; i < this.frames[currentFrame][0]; ++i) {
				final short imageId = this.frames[currentFrame][i * 5 + 1];
				final short tileId;
				if ((tileId = this.frames[currentFrame][i * 5 + 2]) >= this.tileCounts[imageId]) {
					break;
				}
				if (!this.debugSilent) {
					System.out.println(new StringBuffer().append("drawframe iId = ").append(imageId).append(" rId = ").append(tileId).append(" tileRects[0].length = ").append(this.tileRects[0].length).append(" e").toString());
				}
				// A part is drawn only if its box, using the tile's stored width and height,
				// overlaps the screen. For drawX 100, x offset -20 and width 16, the box spans 80
				// to 96 and passes when 96 >= 0 and 80 < screenWidth.
				if (this.drawX + this.frames[currentFrame][i * 5 + 4] + this.tileRects[imageId][tileId][2] >= 0 && this.drawX + this.frames[currentFrame][i * 5 + 4] < GameCanvas.screenWidth && this.drawY + this.frames[currentFrame][i * 5 + 5] + this.tileRects[imageId][tileId][3] >= 0 && this.drawY + this.frames[currentFrame][i * 5 + 5] < GameCanvas.screenHeight) {
					if (imageId == 0) {
						drawTile(g, this.image, this.tileRects[imageId][tileId][0], this.tileRects[imageId][tileId][1], this.tileRects[imageId][tileId][2], this.tileRects[imageId][tileId][3], this.frames[currentFrame][i * 5 + 3], drawX + this.frames[currentFrame][i * 5 + 4], drawY + this.frames[currentFrame][i * 5 + 5]);
					}
					if (this.imageSet == 0 && imageId == 1) {
						drawTile(g, AnimatedSprite.overlayImage, this.tileRects[imageId][tileId][0], this.tileRects[imageId][tileId][1], this.tileRects[imageId][tileId][2], this.tileRects[imageId][tileId][3], this.frames[currentFrame][i * 5 + 3], this.drawX + this.frames[currentFrame][i * 5 + 4], this.drawY + this.frames[currentFrame][i * 5 + 5]);
					}
					if (this.imageSet == 1 && imageId == 1) {
						drawTile(g, AnimatedSprite.overlayImageAlt, this.tileRects[imageId][tileId][0], this.tileRects[imageId][tileId][1], this.tileRects[imageId][tileId][2], this.tileRects[imageId][tileId][3], this.frames[currentFrame][i * 5 + 3], this.drawX + this.frames[currentFrame][i * 5 + 4], this.drawY + this.frames[currentFrame][i * 5 + 5]);
					}
				}
			}
		}
		this.debugSilent = true;
	}
	/**
	 * Draws one tile by clipping to its destination rectangle and drawing the whole source image
	 * shifted so the tile lands at dx, dy; the clip hides the rest of the image. aid 1 flips
	 * vertically, 2 flips horizontally, 3 turns 180 degrees, 5 and 6 turn 270 and 90 degrees, and
	 * any other value draws unchanged. Afterwards the clip is reset to the full screen.
	 */
	private static void drawTile(final Graphics graphics, final Image image, final int x, final int y, final int width, final int height,  final int aid, final int dx, final int dy) {
         // Constructing the rotator rebinds GraphicsRotator's static DirectGraphics to this
         // Graphics, and the static draw calls below depend on that.
         GraphicsRotator graphicsRotator=new GraphicsRotator(graphics); 
		
		// Codes 4 and above swap width and height for the clip.
		if (aid < 4) {
			graphics.setClip(dx, dy, width, height);
			graphics.clipRect(dx, dy, width, height);
		}
		else {
			graphics.setClip(dx, dy, height, width);
			graphics.clipRect(dx, dy, height, width);
		}
		switch (aid) {
		case 1: {
			graphicsRotator.drawImageRotated(image, dx - x, dy - (image.getHeight() - height - y), DirectGraphics.FLIP_VERTICAL);
			break;
		}
		case 2: {
			// Mirroring moves the tile's left edge from x to imageWidth - width - x. With image
			// width 128, x 32 and width 16 the edge is at 80, so the image is drawn at dx - 80.
			graphicsRotator.drawImageRotated(image, dx - (image.getWidth() - width - x), dy - y, DirectGraphics.FLIP_HORIZONTAL);
			break;
		}
		case 3: {
			graphicsRotator.drawImageRotated(image, dx - (image.getWidth() - width - x), dy - (image.getHeight() - height - y), 180);
			break;
		}
		case 5: {
			graphicsRotator.drawImageRotated(image, dx - (image.getHeight() - height - y), dy - x, 270);
			break;
		}
		case 6: {
			graphicsRotator.drawImageRotated(image, dx - y, dy - (image.getWidth() - width - x), 90);
			break;
		}
		default: {
			// Unflipped, the image goes at dx - x, dy - y; a tile at 32, 16 drawn at 100, 50 puts
			// the image origin at 68, 34.
			graphicsRotator.drawImageRotated(image, dx - x, dy - y, 0);
			break;
		}
		}
		
		graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}
	/**
	 * frameIndex is kept, so switching to a shorter sequence wraps to entry 0 on the next update.
	 */
	public final void setSequenceIndex(final int sequenceIndex) {
		this.sequenceIndex = sequenceIndex;
	}
	/**
	 * Advances to the next entry of the current sequence before drawing, so a new sprite first
	 * draws entry 1 when the sequence has more than one entry. Returns true on the call that wraps
	 * to entry 0. It also returns true, without drawing, once the loop limit is reached.
	 */
	public final boolean updateAndDraw(final Graphics g, final int drawX, final int drawY) {
		boolean finished = false;
		this.drawX = drawX;
		this.drawY = drawY;
		if (this.frameIndex < this.sequence[this.sequenceIndex].length - 1) {
			++this.frameIndex;
		}
		else {
			this.frameIndex = 0;
			++this.loopCount;
			finished = true;
		}
		// Unless loopLimit is -1, the call stops once loopCount reaches loopLimit - 1. With limit
		// 2, the first wrap raises loopCount from -1 to 0 and play continues; the second wrap
		// makes it 1 and drawing stops. Limit 0 stops at once, because -1 already meets -1.
		if (this.loopLimit != -1 && this.loopCount >= this.loopLimit - 1) {
			return true;
		}
		this.currentFrame = this.sequence[this.sequenceIndex][this.frameIndex];
		++this.frameCounter;
		this.drawFrame(g, drawX, drawY, this.currentFrame);
		return finished;
	}
	/**
	 * Resetting loopCount to -1 makes the new limit count passes from the next wrap.
	 */
	public final void setLoopLimit(final int loopLimit) {
		this.loopCount = -1;
		this.loopLimit = loopLimit;
	}
	/**
	 * Drops only this sprite's reference; any entry for the image in the static images cache stays
	 * there.
	 */
	public final void release() {
		if (this.image != null) {
			this.image = null;
		}
	}
	/**
	 * Uses the same culling and part order as drawFrame, but each tile is also limited to the
	 * horizontal band from y to y + height. Afterwards the clip is left at that band instead of
	 * the full screen.
	 */
	public final void drawFrameClipped(final Graphics g, final int drawX, final int drawY, final int currentFrame, final int x, final int y, final int width, final int height) {
		this.drawX = drawX;
		this.drawY = drawY;
		if (this.frames != null) {
			for (int i = 0; i < this.frames[currentFrame][0]; ++i) {
				final short imageId = this.frames[currentFrame][i * 5 + 1];
				final short tileId;
				if ((tileId = this.frames[currentFrame][i * 5 + 2]) >= this.tileCounts[imageId]) {
					break;
				}
				if (this.drawX + this.frames[currentFrame][i * 5 + 4] + this.tileRects[imageId][tileId][2] >= 0) {
					if (this.drawX + this.frames[currentFrame][i * 5 + 4] < GameCanvas.screenWidth) {
						if (this.drawY + this.frames[currentFrame][i * 5 + 5] + this.tileRects[imageId][tileId][3] >= 0) {
							if (this.drawY + this.frames[currentFrame][i * 5 + 5] < GameCanvas.screenHeight) {
								if (imageId == 0) {
									drawTileClipped(g, this.image, this.tileRects[imageId][tileId][0], this.tileRects[imageId][tileId][1], this.tileRects[imageId][tileId][2], this.tileRects[imageId][tileId][3], this.frames[currentFrame][i * 5 + 3], drawX + this.frames[currentFrame][i * 5 + 4], drawY + this.frames[currentFrame][i * 5 + 5], 0, 0, y, width, height);
								
								}
								if (this.imageSet == 0 && imageId == 1) {
									drawTileClipped(g, AnimatedSprite.overlayImage, this.tileRects[imageId][tileId][0], this.tileRects[imageId][tileId][1], this.tileRects[imageId][tileId][2], this.tileRects[imageId][tileId][3], this.frames[currentFrame][i * 5 + 3], this.drawX + this.frames[currentFrame][i * 5 + 4], this.drawY + this.frames[currentFrame][i * 5 + 5], 0, 0, y, width, height);

								}
								if (this.imageSet == 1 && imageId == 1) {
									drawTileClipped(g, AnimatedSprite.overlayImageAlt, this.tileRects[imageId][tileId][0], this.tileRects[imageId][tileId][1], this.tileRects[imageId][tileId][2], this.tileRects[imageId][tileId][3], this.frames[currentFrame][i * 5 + 3], this.drawX + this.frames[currentFrame][i * 5 + 4], this.drawY + this.frames[currentFrame][i * 5 + 5], 0, 0, y, width, height);

								}
							}
						}
					}
				}
			}
		}
		this.debugSilent = true;
	}
	private static void drawTileClipped(final Graphics graphics, final Image image, final int x, final int y, final int width, final int height, final int aid, final int dx, final int dy, final int cx, final int cy, final int clipY, final int clipWidth, final int clipHeight) {
    	
		GraphicsRotator graphicsRotator=new GraphicsRotator(graphics);
        
        // Only the top and bottom are trimmed. The image is still drawn at the original dy, so the
        // clip hides the part outside the band. A quarter turn (aid 5 or 6) lays the tile height
        // wide and width high.
        final int drawnWidth = aid < 4 ? width : height;
        int newHeight = aid < 4 ? height : width;
        int newDy = dy;
        if (dy < clipY) {
            newDy = clipY;
            newHeight = newHeight - (clipY - dy);
        }
        // Example: a tile at dy 90 with height 20 and a band from 100 to 150 gives newDy 100 and
        // newHeight 10. A tile reaching past 150 is cut so that it ends there.
        if (newDy + newHeight > clipY + clipHeight) {
            newHeight = clipY + clipHeight - newDy;
        }
		
		graphics.setClip(dx,newDy, drawnWidth, newHeight);
		graphics.clipRect(dx,newDy, drawnWidth, newHeight);

		switch (aid) {
			case 1:

				graphicsRotator.drawImageRotated(image, dx - x, dy - (image.getHeight() - height - y), DirectGraphics.FLIP_VERTICAL);
				break;
			case 2:
				graphicsRotator.drawImageRotated(image, dx - (image.getWidth() - width - x), dy - y, DirectGraphics.FLIP_HORIZONTAL);
				break;
			case 3:
				graphicsRotator.drawImageRotated(image, dx - (image.getWidth() - width - x), dy - (image.getHeight() - height - y), 180);
				break;
			case 5:
				graphicsRotator.drawImageRotated(image, dx - (image.getHeight() - height - y), dy - x, 270);
				break;
			case 6:
				graphicsRotator.drawImageRotated(image, dx - y, dy - (image.getWidth() - width - x), 90);
				break;
			default:
				graphicsRotator.drawImageRotated(image, dx - x, dy - y, 0);
				break;
		}


		// The clip is restored to the band rather than the full screen, so it stays limited to the
		// band after this call returns.
		graphics.setClip(0, clipY, clipWidth, clipHeight);
	}
}
