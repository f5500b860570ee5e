import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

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
		assertEquals(12, sprite.sequence.length);
		assertArrayEquals(new short[] { 8, 9, 10, 11 }, sprite.sequence[11]);
		assertEquals(13, sprite.frames.length);
		// frame 9: the attack pose, then the weapon (tile 3) turned by transform 6
		assertArrayEquals(new short[] { 2, 0, 2, 0, -1, -18, 0, 3, 6, 13, -14 }, sprite.frames[9]);
		final BinaryTableReader table = AnimatedSprite.dataCache[indexOf("/res/unit.act")];
		assertArrayEquals(new short[] { 4 }, table.groupSizes);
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
		final int w = font.charWidth('H') + font.getLetterSpacing() + font.charWidth('i') + font.getLetterSpacing();
		assertEquals(w, font.drawString(g, "Hi", 10, 10, Graphics.TOP | Graphics.LEFT));
		assertEquals(font.getSpaceWidth(), font.charWidth(' '));
		// the HP bar's error word is in the font
		assertEquals(true, font.charWidth('ш') > 0);
	}
}
