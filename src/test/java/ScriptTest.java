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
	public void aDialogLineIsPagedToItsEndWithFire() {
		final Play play = Play.stage("1");
		final String[][] lines = { { "1", "A line that is far too long for the dialog box, so that it takes two pages.", "van", "0", "0" } };
		final Vector script = new Vector();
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
		assertEquals(rest, lines[0][1]);
		play.press(Canvas.FIRE);
		play.frames(6);
		assertTrue(GameCanvas.inputLocked);
		play.press(Canvas.FIRE);
		assertFalse(GameCanvas.inputLocked);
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
		GameCanvas.endScript();
		// victory wants no enemy left, defeat no player unit left
		play.frames(1);
		assertTrue(GameCanvas.scriptPlayer.isFinished());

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
}
