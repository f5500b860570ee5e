import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The map cursor: TileMap's focus sprite on the cursor cell, with the tip sprite bobbing over a
 * unit that stands there.
 */
public final class Cursor {
	private int bob;

	/** Called once per unit update; moves the tip up and down. */
	public final void tick() {
		// bob cycles 0 to 3, so the tip sits 36 to 39 pixels above the cell.
		this.bob = (this.bob + 1) % 4;
	}

	/** Draws the given image at x, y instead of the focus sprites when it is not null. */
	public final void draw(final Graphics g, final Image image, final byte col, final byte row, final int x, final int y) {
		if (image != null) {
			g.drawImage(image, x, y, 0);
			return;
		}
		final TileMap map = GameCanvas.tileMap;
		map.focusSprite.setLoopLimit(-1);
		map.focusSprite.updateAndDraw(g, x, y);
		// -128 in unitIds marks a cell with no unit.
		if (map.unitIds[row][col] != -128) {
			map.focusTipSprite.setLoopLimit(-1);
			// This centres the tip on the tile, taking the tip to be 8 pixels wide.
			map.focusTipSprite.updateAndDraw(g, x + map.tileWidth / 2 - 4, y - 36 - this.bob);
		}
	}
}
