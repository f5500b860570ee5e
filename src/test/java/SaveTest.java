/*
 * Checks RecordStorage against the emulator's record store and the menu's Continue entry. A put
 * survives closing and reopening the store, and a second put of the same key replaces the record
 * in place. A record the store cannot split into key and value makes open return false. After
 * stage 2 is loaded, Continue builds a new tile map for that stage.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EmulatorRunner.class)
public class SaveTest {
	@Test
	public void aStoredValueOutlivesTheStoreAndAPutOfTheSameKeyRewritesIt() throws Exception {
		RecordStorage storage = new RecordStorage();
		storage.open("save-test", true);
		storage.put("stage", "2");
		storage.close();
		storage = new RecordStorage();
		storage.open("save-test", false);
		assertEquals("2", RecordStorage.get("stage"));
		storage.put("stage", "3");
		storage.close();
		final RecordStore store = RecordStore.openRecordStore("save-test", false);
		// The store still holds a single record after two puts of "stage", so the second put
		// rewrote the first rather than adding to it.
		assertEquals(1, store.getNumRecords());
		store.closeRecordStore();
		new RecordStorage().open("save-test", false);
		assertEquals("3", RecordStorage.get("stage"));
	}

	@Test
	public void aRecordWithoutKeyAndValueMakesOpenFail() throws Exception {
		final RecordStore store = RecordStore.openRecordStore("broken", true);
		// The 12 bytes passed are the whole string.
		store.addRecord("broken:nokey".getBytes(), 0, 12);
		store.closeRecordStore();
		assertFalse(new RecordStorage().open("broken", false));
	}

	@Test
	public void continueInTheMenuLoadsTheStageReached() {
		Play.stage("2");
		final TileMap before = GameCanvas.tileMap;
		final Play play = new Play();
		GameCanvas.setScene((byte) 6);
		// sound off, then Continue, the second of New game, Continue and Exit
		play.press(Canvas.DOWN, Canvas.FIRE, Canvas.DOWN, Canvas.FIRE);
		assertNotSame(before, GameCanvas.tileMap);
		assertEquals(3, GameCanvas.baseState);
		assertEquals("2", GameCanvas.stageId);
	}
}
