import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EmulatorRunner.class)
public class SpriteAndFontTest {
	@Test
	public void packedActFileGivesTilesFramesAndSequencesAsWritten() {
		final AnimatedSprite sprite = new AnimatedSprite("/res/unit.act", "/res/swordsman.png");
		assertNotNull(sprite.image);
		// MakeData writes twelve sequences and thirteen frames: eight standing, four of the swing
		// and one more.
		assertEquals(12, sprite.sequence.length);
		assertArrayEquals(new short[] { 8, 9, 10, 11 }, sprite.sequence[11]);
		assertEquals(13, sprite.frames.length);
		// frame 9: the attack pose, then the weapon (tile 3) turned by transform 6
		assertArrayEquals(new short[] { 2, 0, 2, 0, -1, -18, 0, 3, 6, 13, -14 }, sprite.frames[9]);
		// indexOf gives -1 for a name never loaded, which fails here with an index error.
		final BinaryTableReader table = AnimatedSprite.dataCache[indexOf("/res/unit.act")];
		assertArrayEquals(new short[] { 4 }, table.groupSizes);
		// One image of four tiles; tile 3 is the weapon's rectangle on the sheet.
		assertArrayEquals(new short[] { 48, 0, 4, 12 }, table.groupEntries[0][3]);
	}

	private static int indexOf(final String name) {
		for (int i = 0; i < AnimatedSprite.dataLoadedCount; ++i) {
			if (name.equals(AnimatedSprite.resourceNames[i])) {
				return i;
			}
		}
		return -1;
	}

	@Test
	public void shippedFontMeasuresAndDrawsAString() {
		final Graphics g = Image.createImage(240, 320).getGraphics();
		final BitmapFont font = new BitmapFont(new DataInputStream(getClass().getResourceAsStream("/res/font.bin")));
		// Spacing is counted after every character, the last one included.
		final int w = font.charWidth('H') + font.getLetterSpacing() + font.charWidth('i') + font.getLetterSpacing();
		assertEquals(w, font.drawString(g, "Hi", 10, 10, Graphics.TOP | Graphics.LEFT));
		assertEquals(font.getSpaceWidth(), font.charWidth(' '));
		// the HP bar's error word is in the font; a char that is not draws nothing
		assertEquals(true, font.charWidth('ш') > 0);
		assertEquals(0, font.charWidth('ü'));
		// lines drawn in a box leave the whole screen to draw on
		font.drawLines(g, "Hi", new short[][] { { 0, 1, (short) w } }, 10, 40, 100, 40, 0);
		assertEquals(240, g.getClipWidth());
		assertEquals(320, g.getClipHeight());
	}

	@Test
	public void flippedAndRotatedPartsLandWhereTheFrameSays() {
		// the canvas sets the screen size that frames are clipped to
		new GameCanvas();
		final AnimatedSprite sprite = new AnimatedSprite("/res/unit.act", "/res/swordsman.png");
		final Image plain = Image.createImage(60, 60);
		final Image flipped = Image.createImage(60, 60);
		final Image swing = Image.createImage(60, 60);
		// frame 0: the front tile; frame 1: the same tile mirrored (transform 2)
		sprite.drawFrame(plain.getGraphics(), 20, 30, 0);
		sprite.drawFrame(flipped.getGraphics(), 20, 30, 1);
		final int[] a = new int[16 * 24];
		final int[] b = new int[16 * 24];
		// Frame 0's part sits at (-1,-18) from (20,30), so its 16x24 tile starts at x 19, y 12.
		plain.getRGB(a, 0, 16, 19, 12, 16, 24);
		flipped.getRGB(b, 0, 16, 19, 12, 16, 24);
		int drawn = 0;
		for (int y = 0; y < 24; ++y) {
			for (int x = 0; x < 16; ++x) {
				assertEquals(a[y * 16 + x], b[y * 16 + 15 - x]);
				// Mutable images start white, so this counts painted pixels; over 100 keeps the
				// mirror check from passing on a blank image.
				drawn += (a[y * 16 + x] & 0xFFFFFF) == 0xFFFFFF ? 0 : 1;
			}
		}
		assertTrue(drawn > 100);
		// frame 9: the 4x12 weapon turned a quarter (transform 6) lies 12 wide and 4 high
		sprite.drawFrame(swing.getGraphics(), 20, 30, 9);
		final int[] weapon = new int[12 * 4];
		// The part offset (13,-14) from (20,30) puts the weapon at (33,16); 0xC0C0C0 is the light
		// gray it is painted in.
		swing.getRGB(weapon, 0, 12, 33, 16, 12, 4);
		for (int i = 0; i < weapon.length; ++i) {
			assertEquals(0xC0C0C0, weapon[i] & 0xFFFFFF);
		}
		// and so it lies when drawn cut to a band
		final Image band = Image.createImage(60, 60);
		sprite.drawFrameClipped(band.getGraphics(), 20, 30, 9, 0, 0, 60, 60);
		band.getRGB(weapon, 0, 12, 33, 16, 12, 4);
		for (int i = 0; i < weapon.length; ++i) {
			assertEquals(0xC0C0C0, weapon[i] & 0xFFFFFF);
		}
	}
}
