/*
 * Parses a binary font from a stream: glyph rectangles, vertical metrics, then a table from char
 * codes to glyph lists, then the font image bytes. Text is drawn by clipping to each glyph's
 * rectangle and drawing the whole image shifted under it. Measuring and drawing share drawChar,
 * which only returns widths when given no Graphics. drawString and drawLines place text by anchor
 * or by centering, then reset the clip to a fixed rectangle.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
	private int symbolCount;
	// per glyph: source x, source y, width, height, x offset, y offset
	private short[][] glyphMetrics;
	/**
	 * Per char, the indices into glyphMetrics drawn at one pen position; kept parallel to
	 * charCodes.
	 */
	private byte[][] charGlyphs;
	/**
	 * Must be in ascending order for binarySearch; the order is taken from the stream as read.
	 */
	private char[] charCodes;
	private int charCount;
	private Image fontImage;
	private int ascent;
	private int descent;
	private int letterSpacing;
	private int spaceWidth;

	protected BitmapFont() {
	}

	public BitmapFont(DataInputStream dataInputStream) {
		try {
			// The first byte is read and discarded.
			dataInputStream.readByte();
			this.symbolCount = dataInputStream.readByte() & 255;
			System.out.println("numSymbols=" + this.symbolCount);
			this.glyphMetrics = new short[this.symbolCount][6];

			for(int i = 0; i < this.symbolCount; ++i) {
				this.glyphMetrics[i][0] = (short)(dataInputStream.readByte() & 255);
				this.glyphMetrics[i][1] = (short)(dataInputStream.readByte() & 255);
				this.glyphMetrics[i][2] = (short)(dataInputStream.readByte() & 255);
				this.glyphMetrics[i][3] = (short)(dataInputStream.readByte() & 255);
				// Both offsets are signed bytes (-128..127); the other four metrics are unsigned
				// (0..255).
				this.glyphMetrics[i][4] = (short)dataInputStream.readByte();
				this.glyphMetrics[i][5] = (short)dataInputStream.readByte();
			}

			this.ascent = dataInputStream.readByte() & 255;
			// Read signed, so a negative value pulls characters closer together.
			this.letterSpacing = dataInputStream.readByte();
			this.descent = dataInputStream.readByte() & 255;
			this.spaceWidth = dataInputStream.readByte() & 255;
			this.charCount = dataInputStream.readByte() & 255;
			this.charCodes = new char[this.charCount];
			this.charGlyphs = new byte[this.charCount][];

			for(int i = 0; i < this.charCount; ++i) {
				// readChar takes two bytes, big-endian.
				this.charCodes[i] = dataInputStream.readChar();
				int glyphCount = dataInputStream.readByte() & 255;
				this.charGlyphs[i] = new byte[glyphCount];

				for(int j = 0; j < glyphCount; ++j) {
					this.charGlyphs[i][j] = (byte)(dataInputStream.readByte() & 255);
				}
			}

			// the rest of the stream is the font image
			ByteArrayOutputStream imageStream = new ByteArrayOutputStream();
			// available() is taken as the size of the remaining data, and a single read fills the
			// buffer.
			byte[] temp = new byte[dataInputStream.available()];
			int br = dataInputStream.read(temp);
			imageStream.write(temp, 0, br);
			byte[] imgData = imageStream.toByteArray();
			this.fontImage = Image.createImage(imgData, 0, imgData.length);
			imageStream.close();
			dataInputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public final int charWidth(char ch) {
		int binId = this.binarySearch(ch, 0, this.charCodes.length - 1);
		// Glyph indices are stored in bytes and read unsigned, so a font holds up to 256 symbols.
		short[] glyph = binId == -1 ? null : this.glyphMetrics[this.charGlyphs[binId][0] & 255];
		if(glyph == null) {
			if(ch == ' ') {
				return this.spaceWidth;
			} else {
				System.out.println("Character " + ch + " not found");
				return 0;
			}
		} else {
			// drawChar with no Graphics only measures: the widest of the char's glyphs
			return this.drawChar(null, ch, 0, 0);
		}
	}

	/**
	 * Recursive search over the inclusive range min..max. Example: codes {A,B,C} and target C give
	 * median 1 (B), then range 2..2, which returns 2.
	 */
	private int binarySearch(char target, int min, int max) {
		if(max < min) {
			return -1;
		} else {
			int median = (min + max) / 2;
			if(this.charCodes[median] == target) {
				return median;
			} else {
				return target < this.charCodes[median] ? this.binarySearch(target, min, median - 1) : this.binarySearch(target, median + 1, max);
			}
		}
	}

	/**
	 * Space returns spaceWidth before any lookup. Every glyph of the char is drawn at the same x,
	 * y, and the widest is returned; glyph widths 5 and 3 give 5.
	 */
	public final int drawChar(Graphics g, char ch, int x, int y) {
		if(ch == ' ') {
			return this.spaceWidth;
		} else {
			int binId = this.binarySearch(ch, 0, this.charCodes.length - 1);
			if(binId == -1) {
				return 0;
			} else {
				byte[] glyphIds = this.charGlyphs[binId];
				int widthMax = this.drawGlyph(g, this.glyphMetrics[glyphIds[0] & 255], x, y);

				for(int pos = 1; pos < glyphIds.length; ++pos) {
					int width = this.drawGlyph(g, this.glyphMetrics[glyphIds[pos] & 255], x, y);
					if(width > widthMax) {
						widthMax = width;
					}
				}

				return widthMax;
			}
		}
	}

	/**
	 * n chars add n-1 spacings. Example: widths 4 and 5 with spacing 1 give 10.
	 */
	private int stringWidth(char[] string) {
		if(string.length < 1) {
			return 0;
		} else {
			int stringWidth = 0 + this.charWidth(string[0]);

			for(int i = 1; i < string.length; ++i) {
				stringWidth += this.charWidth(string[i]);
				stringWidth += this.letterSpacing;
			}

			return stringWidth;
		}
	}

	private int drawGlyph(Graphics g, short[] glyphMetrics, int x, int y) {
		if(g != null) {
			// Offsets are subtracted, so positive values move the glyph left and up.
			x -= glyphMetrics[4];
			y -= glyphMetrics[5];
			g.setClip(x, y, glyphMetrics[2], glyphMetrics[3]);
			// The clip set just above limits drawing to one glyph; the whole image is shifted so
			// the glyph's source corner lands at x, y.
			g.drawImage(this.fontImage, x - glyphMetrics[0], y - glyphMetrics[1], Graphics.TOP | Graphics.LEFT);
		}

		// The width is returned whether or not anything was drawn.
		return glyphMetrics[2];
	}

	public final int drawString(Graphics g, String string, int x, int y, int anchor) {
		char[] chars = string.toCharArray();
		// y is used as the baseline. Example: TOP with ascent 10 and y 0 draws on baseline 10.
		if((anchor & Graphics.TOP) != 0) {
			y += this.ascent;
		} else if((anchor & Graphics.BOTTOM) != 0) {
			y -= this.descent;
		} else if((anchor & Graphics.VCENTER) != 0) {
			y += this.ascent / 2;
		}

		int strWidth = 0;
		// Right and centered text need the width before drawing. Example: width 30, HCENTER, x 100
		// start at x 85.
		if((anchor & Graphics.RIGHT) != 0) {
			strWidth = this.stringWidth(chars);
			x -= strWidth;
		} else if((anchor & Graphics.HCENTER) != 0) {
			strWidth = this.stringWidth(chars);
			x -= strWidth / 2;
		}

		// For left-anchored text, the width is summed while drawing. The result includes a spacing
		// after the last char.
		if(strWidth == 0) {
			for(int i = 0; i < chars.length; ++i) {
				strWidth += this.drawChar(g, chars[i], x + strWidth, y);
				strWidth += this.letterSpacing;
			}
		} else {
			for(int i = 0; i < chars.length; ++i) {
				x += this.drawChar(g, chars[i], x, y);
				x += this.letterSpacing;
			}
		}

		g.setClip(0, 0, 240, 320);
		return strWidth;
	}

	/**
	 * Each row of lines holds a start index, an inclusive end index and a pixel width. Rows with
	 * width 0 draw nothing but still take a line's height. Example: h 50, ascent 10, descent 5
	 * give 3 lines, capped at lines.length and at least 1.
	 */
	public final short[][] drawLines(Graphics g, String str, short[][] lines, int x, int y, int w, int h, int col) {
		int lineMax = h / (this.ascent + this.descent);
		if(lineMax < 1) {
			lineMax = 1;
		}

		if(lines.length < lineMax) {
			lineMax = lines.length;
		}

		char[] theChars = null;
		y += this.ascent;
		x += w / 2;

		for(int i = 0; i < lineMax; ++i) {
			if(lines[i][2] != 0) {
				theChars = str.toCharArray();
				short[] line = lines[i];
				// Each line is centered on x + w/2, using its stored width.
				int penX = x - line[2] / 2;

				for(int charIndex = line[0]; charIndex < line[1] + 1; ++charIndex) {
					penX += this.drawChar(g, theChars[charIndex], penX, y);
					penX += this.letterSpacing;
				}
			}

			y += this.descent + this.ascent;
		}

		// Resets the clip that drawGlyph narrowed, as drawString does.
		g.setClip(0, 0, 240, 320);
		return lines;
	}

	public final int getAscent() {
		return this.ascent;
	}

	public final int getDescent() {
		return this.descent;
	}

	public final int getLetterSpacing() {
		return this.letterSpacing;
	}

	public final int getSpaceWidth() {
		return this.spaceWidth;
	}
}
