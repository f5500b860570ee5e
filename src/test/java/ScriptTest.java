import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EmulatorRunner.class)
public class ScriptTest {
	@Test
	public void aDialogIsPagedLineByLineToItsEndWithFire() {
		final Play play = Play.stage("1");
		final String[][] lines = { { "1", "A line that is far too long for the dialog box, so that it takes two pages.", "van", "0", "0" },
				{ "2", "We hold.", "bob", "0", "0" } };
		final Vector script = new Vector();
		// A script Vector alternates a command id, as a string, with that command's rows; 0 shows
		// dialog lines.
		script.addElement("0");
		script.addElement(lines);
		script.addElement("37");
		// as a trigger with no conditions starts it
		assertTrue(GameCanvas.skillSelector.load(new Vector()));
		GameCanvas.scriptPlayer.start(script);
		play.frames(1);
		assertTrue(GameCanvas.inputLocked);
		// the first page is up, the rest of the line waits in the script
		final String rest = lines[0][1];
		assertEquals(" it takes two pages.", rest);
		// the box is still opening: FIRE is not taken
		play.press(Canvas.FIRE);
		play.frames(6);
		// An unchanged rest proves that the first FIRE did nothing.
		assertEquals(rest, lines[0][1]);
		play.press(Canvas.FIRE);
		play.frames(6);
		assertTrue(GameCanvas.inputLocked);
		// the first line is done: FIRE shows the second
		play.press(Canvas.FIRE);
		play.frames(6);
		assertTrue(GameCanvas.inputLocked);
		play.press(Canvas.FIRE);
		// press runs one frame, so the last FIRE ends the script and frees input within that
		// frame.
		assertFalse(GameCanvas.inputLocked);
	}

	@Test
	public void aSecondSlidingEffectRightAfterTheFirstPlaysToItsEndToo() {
		final Play play = Play.stage("1");
		final Vector script = new Vector();
		for (int i = 0; i < 2; ++i) {
			script.addElement("40");
			script.addElement(new String[][] { { "trans.png", "trans.act", "1" } });
		}
		script.addElement("37");
		GameCanvas.scriptPlayer.start(script);
		// one effect takes 45 frames
		play.frames(60);
		assertFalse(GameCanvas.scriptPlayer.isFinished());
		play.frames(40);
		assertTrue(GameCanvas.scriptPlayer.isFinished());
	}

	@Test
	public void triggersStartTheirScriptsOnlyWhenTheirConditionsHold() {
		final Play play = Play.stage("1");
		final Unit flag = play.unit(8);
		flag.finished = false;
		// the opening has no conditions
		play.frames(2);
		assertTrue(GameCanvas.inputLocked);
		// its first command took the opening off the flag
		assertEquals(2, ((Vector) flag.skillTriggers.get("1")).size());
		// Cuts the opening short, so the end triggers are checked on the next frame.
		GameCanvas.endScript();
		// victory wants no enemy left, defeat no player unit left
		play.frames(1);
		// With four enemies and three player units standing, neither victory nor defeat holds.
		assertTrue(GameCanvas.scriptPlayer.isFinished());

		// Units 4 to 7 are stage 1's four enemies; with none left, victory's "at most 0 enemies"
		// holds.
		for (int id = 4; id <= 7; ++id) {
			play.unit(id).die();
		}
		play.frames(1);
		assertFalse(GameCanvas.scriptPlayer.isFinished());
		// its line, then command 44 names stage 2, which the canvas loads on the next frame
		for (int i = 0; i < 10 && "1".equals(GameCanvas.stageId); ++i) {
			play.frames(6);
			play.press(Canvas.FIRE);
		}
		assertEquals("2", GameCanvas.stageId);
		assertEquals("Stage 2: The Pass", GameCanvas.sceneTitle);
		assertEquals("raider", play.unit(4).name);
	}

	private static Vector condition(final int id, final byte[] row) {
		final Vector conditions = new Vector();
		conditions.addElement(String.valueOf(id));
		conditions.addElement(new byte[][] { row });
		return conditions;
	}

	@Test
	public void conditionsCheckPositionsStatesAndCounts() {
		final Play play = Play.stage("1");
		// skillSelector is used here only through load, which checks a list of conditions.
		final ScriptPlayer conditions = GameCanvas.skillSelector;
		// 4: unit 1 stands on (2,9); 8: unit 4 is in state 0
		assertTrue(conditions.load(condition(4, new byte[] { 1, 2, 9 })));
		assertFalse(conditions.load(condition(4, new byte[] { 1, 2, 8 })));
		assertTrue(conditions.load(condition(8, new byte[] { 4, 0 })));
		assertFalse(conditions.load(condition(8, new byte[] { 4, 6 })));
		// 5: at most N enemies left; 6: at most N of the player's units left
		assertTrue(conditions.load(condition(5, new byte[] { 4 })));
		assertFalse(conditions.load(condition(5, new byte[] { 3 })));
		assertFalse(conditions.load(condition(6, new byte[] { 2 })));
		// 3: true only while the listed unit is gone; 7 always stops
		assertFalse(conditions.load(condition(3, new byte[] { 4 })));
		play.unit(4).die();
		assertTrue(conditions.load(condition(3, new byte[] { 4 })));
		assertFalse(conditions.load(condition(7, new byte[] { 0 })));
		// all of a list must hold
		final Vector both = condition(4, new byte[] { 1, 2, 9 });
		// Unit 1 is not in state 6, so the list fails even though its position holds.
		both.addElement("8");
		both.addElement(new byte[][] { { 1, 6 } });
		assertFalse(conditions.load(both));
	}
}
