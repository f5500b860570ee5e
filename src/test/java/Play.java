import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Drives the game's own canvas: keys and frames, as the phone hands them in. */
final class Play {
	final GameCanvas canvas = new GameCanvas();
	final Graphics g = Image.createImage(240, 320).getGraphics();

	/** A canvas on stage id with its story scripts held back. */
	static Play stage(final String id) {
		final Play play = new Play();
		GameCanvas.loadStage(id);
		// Unit 8 is the stage's flag, which holds the story scripts; marking it finished keeps
		// them from starting.
		play.unit(8).finished = true;
		return play;
	}

	Unit unit(final int id) {
		// The id passes through a byte, so an id above 127 comes back negative.
		return GameCanvas.tileMap.getUnit((byte) id);
	}

	void frames(final int n) {
		for (int i = 0; i < n; ++i) {
			this.canvas.paint(this.g);
		}
	}

	/** Presses the keys of these game actions, one frame each. */
	void press(final int... actions) {
		for (int i = 0; i < actions.length; ++i) {
			this.canvas.keyPressed(this.canvas.getKeyCode(actions[i]));
			frames(1);
		}
	}

	/** Moves the cursor onto a cell with the arrow keys. */
	void cursorTo(final int col, final int row) {
		// This returns only once the cursor sits on the cell, so a cell the cursor cannot reach
		// keeps pressing forever.
		while (GameCanvas.tileMap.cursorX != col) {
			press(GameCanvas.tileMap.cursorX < col ? Canvas.RIGHT : Canvas.LEFT);
		}
		while (GameCanvas.tileMap.cursorY != row) {
			press(GameCanvas.tileMap.cursorY < row ? Canvas.DOWN : Canvas.UP);
		}
	}
}
