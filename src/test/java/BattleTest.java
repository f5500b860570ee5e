import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EmulatorRunner.class)
public class BattleTest {
	@Test
	public void playerWalksToAMarkedCellAndHitsTheEnemyInItsArea() {
		final Play play = Play.stage("1");
		final Unit van = play.unit(1);
		final Unit chief = play.unit(4);
		chief.moveToCell((byte) 2, (byte) 6);
		play.cursorTo(2, 9);
		play.press(Canvas.FIRE);
		// markers is [row][col], so this checks the cell at col 2, row 7.
		assertEquals(-1, TileMap.markers[7][2]);
		play.cursorTo(2, 7);
		play.press(Canvas.FIRE);
		play.frames(20);
		assertEquals(2, van.col);
		assertEquals(7, van.row);
		// State 6 means van arrived and its attack is armed.
		assertEquals(6, van.state);
		assertTrue(GameCanvas.attackMode);
		assertEquals(-1, TileMap.markers[6][2]);

		van.expPoints = 40;
		play.press(Canvas.FIRE);
		play.frames(40);
		// chief faces up (0) and van stands below it: base 22 - 6 + 30, plus two quarters
		final int base = 22 - 6 + 30;
		assertEquals(80 - (base + (base >> 2) * 2), chief.hp);
		// a hit is worth 20 experience, and 50 make a level
		assertEquals(10, van.expPoints);
		assertEquals(1, van.level);
		assertEquals(0, chief.state);
		assertTrue(van.hidden);
	}

	@Test
	public void aKillRemovesTheUnitFromTheMapAndThePool() {
		final Play play = Play.stage("1");
		final Unit chief = play.unit(4);
		chief.moveToCell((byte) 3, (byte) 9);
		chief.hp = 10;
		play.cursorTo(2, 9);
		// FIRE twice on van's own cell: no walk, the attack area at once
		play.press(Canvas.FIRE, Canvas.FIRE);
		assertEquals(6, play.unit(1).state);
		play.press(Canvas.FIRE);
		play.frames(30);
		assertTrue(chief.removed);
		assertNull(TileMap.units.findById(4));
		// -128 marks the cell as empty.
		assertEquals(-128, GameCanvas.tileMap.unitIds[9][3]);
		assertFalse(GameCanvas.effectPending);
	}

	@Test
	public void theEnemyTurnRunsThroughBattleAiAndHandsTheTurnBack() {
		final Play play = Play.stage("1");
		final int witchCol = play.unit(7).col;
		enemyTurn(play);
		assertFalse(GameCanvas.enemyTurn);
		assertEquals(2, GameCanvas.turnCount);
		for (int id = 1; id <= 7; ++id) {
			assertEquals(0, play.unit(id).state);
		}
		// the enemies closed in on the player's side, each on a cell of its own: the healer
		// walks up to its nearest ally, not onto it
		assertTrue(play.unit(4).row > 3 || play.unit(5).row > 2 || play.unit(7).col != witchCol);
		for (int id = 1; id <= 7; ++id) {
			// Each unit's id sits on its own cell, so no two units share one.
			assertEquals(id, GameCanvas.tileMap.unitIds[play.unit(id).row][play.unit(id).col]);
		}
	}

	@Test
	public void damageDependsOnWhereTheAttackerStandsAndHealersHeal() {
		final Play play = Play.stage("1");
		final Unit van = play.unit(1);
		final Unit chief = play.unit(4);
		GameCanvas.selectedUnit = van;
		// chief faces up (0): van in front (row above), level, then behind (row below)
		final int base = 22 - 6 + 30;
		final int[] rows = { 2, 3, 4 };
		for (int relation = 0; relation < 3; ++relation) {
			chief.hp = 80;
			chief.row = 3;
			van.row = (byte) rows[relation];
			assertFalse(chief.receiveDamage(van.attack));
			// Front, level and behind give 46, 57 and 68.
			assertEquals(80 - (base + (base >> 2) * relation), chief.hp);
		}
		// a weak hit still takes 10; a hit past the HP left kills
		chief.hp = 80;
		chief.defense = 100;
		van.row = 2;
		chief.receiveDamage(van.attack);
		// With defense 100, the minimum of 10 applies.
		assertEquals(70, chief.hp);
		chief.hp = 5;
		assertTrue(chief.receiveDamage(van.attack));
		assertEquals(0, chief.hp);
		// the healer (kind 3) adds its attack instead
		final Unit shaman = play.unit(6);
		final Unit bandit = play.unit(5);
		GameCanvas.selectedUnit = shaman;
		bandit.hp = 20;
		assertFalse(bandit.receiveDamage(shaman.attack));
		assertEquals(20 + shaman.attack, bandit.hp);
	}

	/** All of the player's units wait, and the enemies take their turn. */
	private static void enemyTurn(final Play play) {
		for (int id = 1; id <= 3; ++id) {
			play.unit(id).setState((byte) 6);
			play.unit(id).hidden = true;
		}
		// One frame lets the turn pass to the enemies.
		play.frames(1);
		// The 400-frame cap makes a stuck turn fail the test instead of hanging it.
		for (int i = 0; i < 400 && GameCanvas.enemyTurn; ++i) {
			play.frames(1);
		}
	}

	@Test
	public void enemiesCloseInUntilTurnFiveAndAttackFromTurnSix() {
		final Play play = Play.stage("1");
		final Unit van = play.unit(1);
		final Unit chief = play.unit(4);
		chief.moveToCell((byte) 2, (byte) 5);
		// The enemies close in on this turn, and the next one, turn 6, is the first they attack
		// in.
		GameCanvas.turnCount = 5;
		enemyTurn(play);
		// it walked up beside van and waited there
		assertEquals(1, Math.abs(chief.col - van.col) + Math.abs(chief.row - van.row));
		assertEquals(100, van.hp);
		assertEquals(6, GameCanvas.turnCount);
		enemyTurn(play);
		// it attacks the target that its score ranks first, the one left with the most HP: bob
		assertEquals(100, van.hp);
		assertTrue(play.unit(2).hp < 110);
	}

	@Test
	public void aLongReachPlansOverMoreThanFiftySharedCells() {
		final Play play = Play.stage("1");
		final Unit chief = play.unit(4);
		// A large reach makes the plan span over fifty cells.
		chief.speed = 8;
		chief.movePoints = 12;
		GameCanvas.turnCount = 6;
		enemyTurn(play);
		assertFalse(GameCanvas.enemyTurn);
		assertTrue(play.unit(1).hp + play.unit(2).hp + play.unit(3).hp < 300);
	}
}
