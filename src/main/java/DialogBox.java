import javax.microedition.lcdui.Graphics;

/**
 * The dialog's name plate, and the row count that command 43 scrolls its text through.
 */
public final class DialogBox {
	/** Rows of text that command 43 scrolls past before it ends. */
	public int scrollLimit;

	/**
	 * Draws the speaker's name on a plate under the top dialog box, or over the bottom one.
	 */
	public final void drawDialog(final Graphics g, final boolean visible, final String name, final boolean plate, final boolean bottom) {
		if (!visible || name == null) {
			return;
		}
		// 4 pixels of padding on each side, which matches the name drawn at x 4.
		int w = 8;
		for (int i = 0; i < name.length(); ++i) {
			w += GameCanvas.font.charWidth(name.charAt(i)) + GameCanvas.font.getLetterSpacing();
		}
		// For example, a 320-pixel screen with lineHeight 14 gives 320 - 30 - 56 - 14 - 4 = 216.
		final int y = bottom ? GameCanvas.screenHeight - 30 - 56 - GameCanvas.lineHeight - 4 : 57;
		// An earlier draw may have narrowed the clip, so the whole screen is restored before the
		// plate is drawn.
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		if (plate) {
			g.setColor(0x333366);
			g.fillRect(0, y, w, GameCanvas.lineHeight + 2);
			g.setColor(0x666666);
			g.drawRect(0, y, w, GameCanvas.lineHeight + 2);
		}
		GameCanvas.font.drawString(g, name, 4, y + 1, Graphics.TOP | Graphics.LEFT);
	}
}
