/*
 * Loads the generated stage 1 and checks what the map and units make of it. It covers the names,
 * camps and stats read from the unit file, a path that bends around rocks, and the move markers
 * that stop at rocks and jump water. It also checks the facing after a diagonal step and the
 * object pool's limit of 100 entries.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EmulatorRunner.class)
public class StageTest {
	@Test
	public void stageOneLoadsItsUnitsFillsTheRosterAndRoutesAroundRocks() {
		Play.stage("1");
		final TileMap map = GameCanvas.tileMap;
		final String[] names = { "van", "bob", "lily", "chief", "bandit", "shaman", "witch" };
		for (int id = 1; id <= names.length; ++id) {
			final Unit unit = map.getUnit((byte) id);
			assertEquals(names[id - 1], unit.name);
			assertEquals(id <= 3 ? 0 : 1, unit.camp);
			assertFalse(unit.removed);
		}
		// the placeholder took the roster's third entry, its stats and its kind
		final Unit lily = map.getUnit((byte) 3);
		assertEquals(1, lily.kind);
		assertEquals(90, lily.hp);
		assertEquals(4, lily.movePoints);
		assertEquals(3, map.getUnitAt(1, 10).cellType);
		// the stage's flag holds the scripts: opening, victory and defeat
		assertEquals(3, ((Vector) map.getUnit((byte) 8).skillPaths.get("1")).size());

		// (4,8) and (4,7) are rocks: the walk from (5,8) to (3,8) goes around them
		final Vector path = map.findPath(3, 8, 5, 8, 100);
		assertNotNull(path);
		int col = 5;
		int row = 8;
		for (int i = 0; i < path.size(); ++i) {
			final byte[] cell = (byte[]) path.elementAt(i);
			assertFalse(cell[0] == 4 && (cell[1] == 8 || cell[1] == 7));
			assertEquals(i == 0 ? 0 : 1, Math.abs(cell[0] - col) + Math.abs(cell[1] - row));
			col = cell[0];
			row = cell[1];
		}
		assertEquals(1, Math.abs(3 - col) + Math.abs(8 - row));
		assertTrue(map.isOccupied(4, 8, false));
	}

	@Test
	public void moveLinesStopAtRocksAndHopOverWater() {
		final Play play = Play.stage("1");
		final Unit chief = play.unit(4);
		chief.moveToCell((byte) 4, (byte) 10);
		chief.computeReachable(4, false);
		// up: (4,9), then the rock on (4,8) ends the line
		assertEquals(-1, TileMap.markers[9][4]);
		assertEquals(0, TileMap.markers[8][4]);
		assertEquals(0, TileMap.markers[7][4]);
		// right: (5,10), (6,10), then the water on (7,10) is passed diagonally to (8,9)
		assertEquals(-1, TileMap.markers[10][6]);
		assertEquals(0, TileMap.markers[10][7]);
		assertEquals(-1, TileMap.markers[9][8]);
	}

	@Test
	public void aStepDownAndLeftFacesTheColumnDecreasingWay() {
		final Play play = Play.stage("1");
		final Unit chief = play.unit(4);
		final Vector path = new Vector();
		path.addElement(new byte[] { (byte) (chief.col - 1), (byte) (chief.row + 1) });
		chief.setPath(path);
		chief.update();
		assertEquals(2, chief.direction);
	}

	@Test
	public void aFullPoolDropsTheNextUnitUntilOneIsRemoved() {
		Play.stage("1");
		final ObjectPool pool = new ObjectPool();
		// Puts a fresh pool in place of the one stage 1 filled, so all 101 adds below go to an
		// empty pool.
		TileMap.units = pool;
		for (int i = 0; i < 101; ++i) {
			final Unit unit = new Unit(GameCanvas.tileMap, (byte) i, (byte) 0);
			unit.camp = 1;
			pool.add(unit);
		}
		assertEquals(100, pool.size);
		int walked = 0;
		// The walked <= 100 bound ends the loop even if the nextIndex chain were to loop back on
		// itself.
		for (int i = pool.head; i != -1 && walked <= 100; i = pool.nextIndex[i]) {
			++walked;
		}
		assertEquals(100, walked);
		assertEquals(1, ((Unit) pool.findById(1)).cellType);
		// Once sorted, the last of the 100 slots holds 100.
		ObjectPool.buildSortedIndices();
		assertEquals(100, ObjectPool.sortedIndices[99]);
		// Removing two entries leaves 98, so the single add that follows brings the size back to
		// 99.
		pool.remove(100);
		pool.remove(99);
		pool.add(new Unit(GameCanvas.tileMap, (byte) 101, (byte) 0));
		assertEquals(99, pool.size);
		assertEquals(102, ((Unit) pool.findById(102)).cellType);
	}
}
