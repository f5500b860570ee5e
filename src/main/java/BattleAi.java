/*
 * Plans and runs the computer side's turn in auto-battle. planUnitActions fills the static
 * attackTargets table with one row per acting unit: the unit's cell id first, then target ids
 * paired with calcDamage scores. It also sets each unit's path, target, partner and extra bits: 1
 * means ready on an attack tile, 2 means moving toward its partner, and 4 means retreating.
 * stepCurrentUnit is then called each frame and drives the unit named in row currentUnitIndex
 * through states 0, 1, 3, 5 and 6, re-targeting when its target reaches state 8, and resetUnits
 * ends the turn once no unit is found. The range helpers refill or overwrite the units' reachable
 * arrays, so each result must be read before the next range call on the same unit.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * AI logic for auto-battle mode.
 * Plans unit actions (attack/move), selects focus targets, and steps each planned unit through its states.
 */
public final class BattleAi {

    /** Set once a unit has been planned; cleared when a unit finishes acting */
    static boolean unitMoved;

    /**
     * Packed attack plan: [unitCellType, target1CellType, score1, target2CellType, score2, ...]
     * One row per planned unit.
     */
    private static int[][] attackTargets = new int[20][20];
    /**
     * Column 0 holds the number of used columns in the matching attackTargets row: 1 plus two per
     * target, so two targets give 5. It is 0 when the scan found no candidate. The row written by
     * the retreat step keeps -1, which phase 2 skips through its count <= 0 test.
     */
    private static int[][] attackTargetCounts = new int[20][1]; // -1 until the row is planned

    /**
     * Used here by the retreat step through randomInRange.
     */
    private static Random random = new Random();

    /** True while searching the path toward a unit's partner */
    public static boolean inPathSearch = false;

    /** Index of the current unit being processed in the attack plan */
    private static int currentUnitIndex;

    /** Closest enemy found while building the attack list */
    private static Unit nearestTarget;

    /**
     * Checks if unit can reach the target this turn.
     * Kind 2 units compare their own range with the target's range instead of the target's tile.
     */
    private static boolean canReach(Unit target, Unit unit) {
        // Kind 2: the unit's move range and the tiles within unit.speed of the target are both
        // filled. The target counts as reachable when any tile appears in both lists, that is, a
        // tile the unit can move to that lies within its speed of the target.
        if (unit.kind == 2) {
            unit.markRangeAttack(unit.movePoints, true, unit.speed > 0 ? 1 : 0);
            target.collectReachable(unit.speed, false);
            for (int i = 0; i < unit.reachable.length; ++i) {
                for (int j = 0; j < target.reachable.length; ++j) {
                    if (unit.reachable[i][0] == target.reachable[j][0]
                            && unit.reachable[i][1] == target.reachable[j][1]) {
                        return true;
                    }
                }
            }
        } else {
            // Other kinds fill one range of speed plus movePoints around the unit, and the target
            // counts only if its own tile is in that range.
            unit.markRangeAttack(unit.speed + unit.movePoints, false, unit.speed > 0 ? 1 : 0);
            for (int i = 0; i < unit.reachable.length; ++i) {
                if (unit.reachable[i][0] == target.col && unit.reachable[i][1] == target.row) {
                    boolean canAttack = true;

                    // Kind 1 units cannot attack a target standing on one of the attack cells
                    if (unit.kind == 1) {
                        for (int k = 0; k < Unit.attackCells.length; ++k) {
                            if (target.col == Unit.attackCells[k][0] && target.row == Unit.attackCells[k][1]) {
                                canAttack = false;
                            }
                        }
                    }
                    // Side effect read by phase 3 of planUnitActions: visible becomes true only
                    // when a kind 1 unit had the target in range but on an attack cell, and false
                    // when the target was attackable. When the target is not in range at all,
                    // visible is left unchanged.
                    unit.visible = !canAttack;
                    return canAttack;
                }
            }
        }
        return false;
    }

    /**
     * Computes what the AI units do this turn.
     * Results stored in attackTargets/attackTargetCounts and per-unit flags.
     */
    public static void planUnitActions() {
        // Three phases run in order. The first builds a row of candidate targets for each acting
        // unit, the second picks an attack tile and target from each row, and the third gives one
        // still idle unit a path toward its partner. workRow counts rows written, and idx is the
        // column cursor of the row being filled.
        int workRow = 0;        // current row in the work table
        int idx = 0;            // write index within current row
        // bestDist starts at 100, so the first enemy at any smaller Manhattan distance becomes the
        // partner; it is reset after each row.
        int bestDist = 100;
        // nearestTarget is set by distance while no earlier row has produced one, and every later
        // row then takes it as partner.
        nearestTarget = null;
        unitMoved = false;
        currentUnitIndex = 0;

        // Every cell is filled with 100 and every count with -1, so rows not reached this turn
        // keep 100 in column 0 and -1 as count. stepCurrentUnit reads column 0 of row
        // currentUnitIndex.
        for (int r = 0; r < 20; ++r) {
            for (int c = 0; c < 20; ++c) {
                attackTargets[r][c] = 100;
                attackTargetCounts[r][0] = -1;
            }
        }

        long start = System.currentTimeMillis();
        int i = 0;
        // sortedIndices is read until a 0 entry, so an id of 0 ends the list.
        while (ObjectPool.sortedIndices[i] != 0) {
            Unit unit;
            unit = (Unit) TileMap.units.findById(ObjectPool.sortedIndices[i]);
            ++i;

            // levelDone is raised when the unit just read is the last one before the terminating
            // 0.
            if (ObjectPool.sortedIndices[i] == 0) {
                GameCanvas.levelDone = true;
            }

            // Acting units are bursting ones or camp 1 ones that are not removed; units in state 6
            // and ghost units are passed over.
            if (unit != null && (unit.bursting || (unit.camp == 1 && !unit.removed))) {
                if (unit.state == 6) {
                    continue;
                }
                if (unit.ghost) {
                    continue;
                }
                // Any qualifying unit sets unitMoved; stepCurrentUnit clears it when a unit
                // reaches state 6.
                unitMoved = true;

                // ---- Retreat logic ----
                i = 50;
                // Path and state are cleared before planning, so a stale path cannot short-cut
                // phases 2 and 3, which both skip units that already hold one.
                unit.path = null;
                unit.setState((byte) 0);

                // Retreat applies at hp 4 or less. stepCurrentUnit sets locked after a retreat, so
                // a locked unit goes straight to targeting.
                if (unit.hp <= 4 && !unit.locked) {
                    // The row gets only the unit's id, and its count stays -1, so phase 2 ignores
                    // it. If no retreat path is found, the scan below writes into the next row
                    // instead.
                    attackTargets[workRow++][0] = unit.cellType;
                    // Pick a destination toward the map centre, randomly along x or along y first
                    int escapeDelta = 0;
                    int targetCol;
                    int targetRow;

                    // Column-first branch, worked: col 3 with movePoints 4 gives |3-10| = 7 > 4,
                    // so the goal is column 7 in the same row. Col 8, row 13 with movePoints 4
                    // gives goal column 10, and the 2 points left give row 15, because a row above
                    // 10 grows and a row of 10 or less shrinks.
                    if (randomInRange(0, 1) == 0) {
                        if (Math.abs(unit.col - 10) > unit.movePoints) {
                            escapeDelta = unit.col > 10 ? -1 : 1;
                            targetRow = unit.row;
                            targetCol = unit.col + escapeDelta * unit.movePoints;
                        } else {
                            targetCol = 10;
                            int remaining = Math.abs(10 - unit.col);
                            escapeDelta = unit.row > 10 ? 1 : -1;
                            targetRow = unit.row + escapeDelta * (unit.movePoints - remaining);
                        }
                    } else {
                        // Row-first branch: a row farther than movePoints from 10 moves away from
                        // 10 by movePoints. Otherwise the goal row is 10 and the leftover points
                        // move the column toward 10.
                        if (Math.abs(unit.row - 10) > unit.movePoints) {
                            escapeDelta = unit.row > 10 ? 1 : -1;
                            targetCol = unit.col;
                            targetRow = unit.row + escapeDelta * unit.movePoints;
                        } else {
                            targetRow = 10;
                            int remaining = Math.abs(10 - unit.row);
                            escapeDelta = unit.col > 10 ? -1 : 1;
                            targetCol = unit.col + escapeDelta * (unit.movePoints - remaining);
                        }
                    }

                    // Step the destination back toward the unit until a path is found
                    Vector retreatPath = null;
                    // Each failed findPath moves the goal one tile toward the unit on each axis.
                    // From (3,5) with goal (7,5) the tries are columns 7, 6, 5 and 4. When the
                    // goal reaches the unit's own tile, the loop stops without trying it, and the
                    // path stays null.
                    do {
                        retreatPath = GameCanvas.tileMap.findPath(unit.col, unit.row,
                                targetCol, targetRow, unit.movePoints);
                        if (targetCol > unit.col) {
                            targetCol--;
                        } else if (targetCol < unit.col) {
                            targetCol++;
                        }
                        if (targetRow > unit.row) {
                            targetRow--;
                        } else if (targetRow < unit.row) {
                            targetRow++;
                        }
                    } while (!(retreatPath != null || (targetCol == unit.col && targetRow == unit.row)));

                    unit.path = retreatPath == null ? null : retreatPath;
                    if (unit.path != null) {
                        // Bit 4 tells stepCurrentUnit, in state 3, that this unit retreated.
                        // continue leaves its count at -1 and skips the target scan.
                        unit.extra |= 4;
                        continue; // skip targeting when retreating
                    }
                }

                // ---- Find spotted enemies ----
                for (int p = TileMap.units.head; p != -1; p = TileMap.units.nextIndex[p]) {
                    Unit enemy = (Unit) TileMap.units.getSlot(p);
                    if (enemy == unit) continue;

                    // A kind 3 camp-1 unit looks at other camp-1 units, other kinds look at camp
                    // 0, and any pair with a bursting side qualifies. Units in state 8 or removed
                    // are dropped.
                    boolean candidate = unit.camp == 1 && unit.kind == 3 && enemy.camp == 1
                            || enemy.camp == 0 && unit.kind != 3
                            || unit.bursting || enemy.bursting;
                    if (!candidate) {
                        continue;
                    }
                    if (enemy.state == 8 || enemy.removed) continue;

                    // Column 0 gets the unit's id only when a first candidate is seen, so a unit
                    // with no candidates leaves 100 there and a count of 0.
                    if (idx == 0) {
                        attackTargets[workRow][idx++] = unit.cellType;
                    }

                    // The idx < 19 check runs before two writes, so both stay inside the 20-column
                    // row.
                    if (canReach(enemy, unit) && (unit.kind != 3 || enemy.maxHp != enemy.hp) && idx < 19) {
                        attackTargets[workRow][idx++] = enemy.cellType;
                        attackTargets[workRow][idx++] = calcDamage(unit, enemy);
                    } else if (GameCanvas.stageId.equals("2") && GameCanvas.gameVersion.equals("10d") && idx < 19) {
                        attackTargets[workRow][idx++] = enemy.cellType;
                        attackTargets[workRow][idx++] = calcDamage(unit, enemy);
                    }

                    // Once an earlier row has set nearestTarget, later rows take it as partner.
                    // Otherwise the closest candidate by Manhattan distance wins: distances 6 then
                    // 3 leave the second as partner. Partner choice runs for every candidate,
                    // reachable or not.
                    boolean inherited = workRow != 0 && nearestTarget != null;
                    if (inherited) {
                        unit.partner = nearestTarget;
                    } else {
                        int dist = Math.abs(enemy.col - unit.col) + Math.abs(enemy.row - unit.row);
                        if (bestDist > dist) {
                            unit.partner = enemy;
                            bestDist = dist;
                            nearestTarget = enemy;
                        }
                    }
                }

                // Sort the packed pairs by their scores from index 2 on, descending, in steps of two
                for (int d = 2; d < idx; d += 2) {
                    for (int e = d + 2; e < idx; e += 2) {
                        if (attackTargets[workRow][d] < attackTargets[workRow][e]) {
                            int tmp = attackTargets[workRow][d];
                            attackTargets[workRow][d] = attackTargets[workRow][e];
                            attackTargets[workRow][e] = tmp;
                            tmp = attackTargets[workRow][d - 1];
                            attackTargets[workRow][d - 1] = attackTargets[workRow][e - 1];
                            attackTargets[workRow][e - 1] = tmp;
                        }
                    }
                }

                // idx is stored even when 0, and workRow advances, so each unit that reaches the
                // scan uses its own row.
                attackTargetCounts[workRow][0] = idx;
                ++workRow;
                idx = 0;
                bestDist = 100;
            }
        }
        // The time spent in each phase is printed to the console.
        System.out.println("getAtkList : " + (System.currentTimeMillis() - start));
        start = System.currentTimeMillis();

        // ---- Phase 2: decide which player each unit will attack ----
        for (int row = 0; row < workRow; ++row) {
            if (attackTargetCounts[row][0] <= 0) continue;
            for (int d = 1; d < attackTargetCounts[row][0]; d += 2) {
                if (attackTargets[row][0] == -1) continue;
                Unit attacker = (Unit) TileMap.units.findById(attackTargets[row][0]);
                Unit victim = (Unit) TileMap.units.findById(attackTargets[row][d]);

                // An attacker that already holds a path, or a victim in state 8, ends this row,
                // and later candidates in it are not tried.
                if (attacker.path != null || victim.state == 8) break;

                // walkable tiles that can hit the target
                if (victim.kind == -11) {
                    attacker.buffer = collectAttackTiles(attacker);
                } else {
                    attacker.buffer = getAttackTiles(attacker, victim);
                }

                if (attacker.buffer != null) {
                    // buffer holds x,y pairs, so t steps by two and unitIds is indexed [y][x].
                    for (int t = 0; t < attacker.buffer.length; t += 2) {
                        // Already on a valid tile?
                        if (GameCanvas.tileMap.unitIds[attacker.buffer[t + 1]][attacker.buffer[t]] == attacker.cellType) {
                            attacker.extra |= 1;
                            attacker.target = victim;
                            d = 100; break;
                        }
                        // Can we pathfind to this tile?
                        if ((attacker.extra & 1) == 0) {
                            attacker.path = GameCanvas.tileMap.findPath(attacker.col, attacker.row,
                                    attacker.buffer[t], attacker.buffer[t + 1], 10);
                            // If destination IS the current tile, flag as ready
                            if (attacker.col == attacker.buffer[t] && attacker.row == attacker.buffer[t + 1]) {
                                attacker.extra |= 1;
                                attacker.target = victim;
                                d = 100; break;
                            }
                        }
                        if (attacker.path != null) {
                            attacker.target = victim;
                            d = 100; break;
                        }
                    }
                }
            }
        }

        System.out.println("decide which player to atk : " + (System.currentTimeMillis() - start));
        start = System.currentTimeMillis();

        // ---- Phase 3: move units without a target toward nearest player ----
        i = 0;
        while (ObjectPool.sortedIndices[i] != 0) {
            Unit unit;
            unit = (Unit) TileMap.units.findById(ObjectPool.sortedIndices[i]);
            ++i;

            // Skipped here: units that already have a target, a path or the ready bit, removed
            // units, units not in camp 1, units in state 6, and units with no partner.
            if (unit.target != null || unit.removed || unit.camp != 1 ||
                    unit.path != null || (unit.extra & 1) != 0 ||
                    unit.state == 6 || unit.partner == null) {
                continue;
            }
            if (unit.path == null) {
                // canReach set visible during the scan when the target lay on an attack cell. Such
                // kind 1 units take findPathToTarget, which only advances toward the partner
                // without stepping away.
                if (unit.kind == 1 && unit.visible) {
                    unit.path = findPathToTarget(unit, unit.partner);
                } else {
                    // Path straight to the partner's tile
                    Unit player = unit.partner;
                    Unit enemy = unit;
                    // The partner's move range is marked with 4 before the search. inPathSearch is
                    // true only around this one findPath call, which is limited to 100.
                    player.markRangeMove(4, true, 0);
                    inPathSearch = true;
                    Vector path = GameCanvas.tileMap.findPath(enemy.col, enemy.row, player.col, player.row, 100);
                    inPathSearch = false;
                    // The path ends on the partner's own cell: the unit stops beside it.
                    if (path != null && path.size() > 1) {
                        path.removeElementAt(0);
                    } else {
                        path = null;
                    }
                    unit.path = path;
                }
            }
            if (unit.path != null) {
                // Bit 2 marks a unit sent toward its partner. Because its path is set,
                // stepCurrentUnit starts its move in state 0.
                unit.extra |= 2;
                break;
            }
        }

        System.out.println("move to near player : " + (System.currentTimeMillis() - start));
        start = System.currentTimeMillis();
        System.out.println();
    }

    /**
     * Finds the first camp-3 unit whose range holds a unit of another camp than the attacker,
     * and returns that unit's range tiles, minus the matching ones, packed as x,y pairs.
     */
    private static byte[] collectAttackTiles(Unit attacker) {
        // results keeps the first range array that holds a unit of another camp than the attacker;
        // it stays null until then.
        byte[][] results = null;

        for (int i = TileMap.units.head; i != -1; i = TileMap.units.nextIndex[i]) {
            Unit enemy = (Unit) TileMap.units.getSlot(i);

            // Only camp 3 units are examined. The first one with such an occupant in its
            // counter-sized range decides the result and ends the method.
            if (enemy.camp == 3) {
                enemy.markRangeAttack(enemy.counter, false, 0);

                // Keep the range if a unit of another camp occupies it
                for (int j = 0; j < enemy.reachable.length; ++j) {
                    byte occupantId;
                    // -128 in unitIds marks an empty cell; any other value is looked up as a unit
                    // id.
                    if ((occupantId = GameCanvas.tileMap.unitIds[enemy.reachable[j][1]][enemy.reachable[j][0]]) != -128) {
                        Unit occupant = (Unit) TileMap.units.findById(occupantId);
                        if (occupant.camp != attacker.camp) {
                            results = enemy.reachable;
                            break;
                        }
                    }
                }

                // Mark tiles of the new range that match the kept range
                if (results != null) {
                    // The second call refills this unit's range using attacker.speed. Entries that
                    // also appear in results are set to -1 so the compaction below drops them.
                    enemy.markRangeAttack(attacker.speed, true, 0);

                    for (int j = 0; j < enemy.reachable.length; ++j) {
                        for (int k = 0; k < results.length; ++k) {
                            if (results[k][0] == enemy.reachable[j][0] &&
                                    results[k][1] == enemy.reachable[j][1]) {
                                // Mark tile as excluded by setting coords to -1
                                enemy.reachable[j][0] = -1;
                                enemy.reachable[j][1] = -1;
                            }
                        }
                    }
                } else {
                    // A camp 3 unit with no occupant of another camp is passed over and the scan
                    // continues.
                    continue;
                }

                // Compact: remove excluded entries (-1,-1)
                int w = 0;
                byte[][] tmp = enemy.reachable;
                for (int j = 0; j < tmp.length; ++j) {
                    if (enemy.reachable[j][0] != -1) {
                        enemy.reachable[w][0] = tmp[j][0];
                        enemy.reachable[w][1] = tmp[j][1];
                        ++w;
                    }
                }

                // Pack into flat byte array
                byte[] result = new byte[w << 1];
                for (int j = 0; j < w; ++j) {
                    result[j << 1] = enemy.reachable[j][0];
                    result[(j << 1) + 1] = enemy.reachable[j][1];
                }
                return result;
            }
        }
        // null when no camp 3 unit qualifies; phase 2 then tries no tiles for that victim.
        return null;
    }

    /**
     * Simple directional pathfinding toward a target.
     * Tries reachable tiles that do not lead away from the target, lowest step cost first,
     * and returns the first path found.
     */
    private static Vector findPathToTarget(Unit attacker, Unit target) {
        Vector path = null;
        // Each reachable entry holds x, y and step cost. The range is filled once here and then
        // walked repeatedly.
        attacker.markRangeAttack(attacker.movePoints, true, 0);
        int cursor = -1;
        int pathCost = 0;

        while (path == null) {
            // cursor wraps over reachable, and each full pass raises pathCost by one, so cost 0
            // tiles are tried in the first pass, cost 1 in the second, and so on. With movePoints
            // 3 there are at most four passes before the loop gives up with null.
            cursor++;
            if (cursor >= attacker.reachable.length) {
                cursor = cursor - attacker.reachable.length;
                pathCost++;
                if (pathCost > attacker.movePoints) break;
            }

            // Check if this tile moves us toward the target on both axes
            boolean towardTarget = (attacker.col > target.col)
                    ? attacker.reachable[cursor][0] <= attacker.col
                    : (attacker.col < target.col)
                    ? attacker.reachable[cursor][0] >= attacker.col
                    : attacker.reachable[cursor][0] == attacker.col;
            // A tile qualifies only if it does not move away from the target on either axis, and
            // it must stay on the line where the attacker is already level with the target.
            // Example: attacker (5,5) and target (2,5) need x <= 5 and y == 5.
            towardTarget = towardTarget && ((attacker.row > target.row)
                    ? attacker.reachable[cursor][1] <= attacker.row
                    : (attacker.row < target.row)
                    ? attacker.reachable[cursor][1] >= attacker.row
                    : attacker.reachable[cursor][1] == attacker.row);

            if (!towardTarget) continue;

            // Only tiles whose cost equals the current pass are tried, so lower-cost qualifying
            // tiles are tried before higher-cost ones.
            if (attacker.reachable[cursor][2] == pathCost) {
                // Tile has the step cost of this pass — use as pathfinding endpoint
                path = GameCanvas.tileMap.findPath(
                        attacker.col, attacker.row,
                        attacker.reachable[cursor][0], attacker.reachable[cursor][1],
                        attacker.movePoints);
            }
            if (path != null) return path;
        }
        return path != null ? path : null;
    }

    /**
     * Collect all tiles from which this attacker can hit the target this turn, packed as x,y pairs.
     * Tiles in line with the target along its direction come first, the other shared tiles after.
     */
    private static byte[] getAttackTiles(Unit attacker, Unit target) {
        // tileCount is the next free byte, so it ends as twice the number of tiles collected.
        int tileCount = 0;
        // Room for the 256 cells that a range search holds at most, as x,y pairs.
        byte[] tiles = new byte[512];

        // For kinds other than 2, the target's reachable gets the tiles within attacker.speed of
        // it, and the attacker's reachable gets the tiles it can move to. A tile in both lists is
        // a spot to strike from. Kind 2 builds the same pair with markRangeAttack and
        // collectReachable.
        if (attacker.kind != 2) {
            target.markRangeMove(attacker.speed, false, attacker.speed > 1 ? 1 : 0);
            attacker.markRangeAttack(attacker.movePoints, true, -1);
        } else {
            attacker.markRangeAttack(attacker.movePoints, true, attacker.speed > 0 ? 1 : 0);
            target.collectReachable(attacker.speed, false);
        }

        // The first pass takes shared tiles on the line the target's direction picks. Direction 0
        // means same column and larger row, 1 same column and smaller row, 2 same row and larger
        // column, and 3 same row and smaller column. Kind 1 attackers only take entries whose
        // third value is below 3.
        for (int i = 0; i < target.reachable.length; ++i) {
            switch (target.direction) {
                case 0:
                    for (int j = 0; j < attacker.reachable.length; ++j) {
                        if (target.reachable[i][0] == attacker.reachable[j][0] &&
                                target.reachable[i][1] == attacker.reachable[j][1] &&
                                target.reachable[i][0] == target.col &&
                                target.reachable[i][1] > target.row &&
                                (attacker.kind != 1 ||
                                        (attacker.kind == 1 && target.reachable[i][2] < 3))) {
                            tiles[tileCount++] = target.reachable[i][0];
                            tiles[tileCount++] = target.reachable[i][1];
                            // Taken entries are set to -1 in the target's own array so the second
                            // pass skips them; callers afterwards find those entries overwritten.
                            target.reachable[i][0] = -1;
                            target.reachable[i][1] = -1;
                        }
                    }
                    break;
                case 1:
                    for (int j = 0; j < attacker.reachable.length; ++j) {
                        if (target.reachable[i][0] == attacker.reachable[j][0] &&
                                target.reachable[i][1] == attacker.reachable[j][1] &&
                                target.reachable[i][0] == target.col &&
                                target.reachable[i][1] < target.row &&
                                (attacker.kind != 1 ||
                                        (attacker.kind == 1 && target.reachable[i][2] < 3))) {
                            tiles[tileCount++] = target.reachable[i][0];
                            tiles[tileCount++] = target.reachable[i][1];
                            target.reachable[i][0] = -1;
                            target.reachable[i][1] = -1;
                        }
                    }
                    break;
                case 2:
                    for (int j = 0; j < attacker.reachable.length; ++j) {
                        if (target.reachable[i][0] == attacker.reachable[j][0] &&
                                target.reachable[i][1] == attacker.reachable[j][1] &&
                                target.reachable[i][1] == target.row &&
                                target.reachable[i][0] > target.col &&
                                (attacker.kind != 1 ||
                                        (attacker.kind == 1 && target.reachable[i][2] < 3))) {
                            tiles[tileCount++] = target.reachable[i][0];
                            tiles[tileCount++] = target.reachable[i][1];
                            target.reachable[i][0] = -1;
                            target.reachable[i][1] = -1;
                        }
                    }
                    break;
                case 3:
                    for (int j = 0; j < attacker.reachable.length; ++j) {
                        if (target.reachable[i][0] == attacker.reachable[j][0] &&
                                target.reachable[i][1] == attacker.reachable[j][1] &&
                                target.reachable[i][1] == target.row &&
                                target.reachable[i][0] < target.col &&
                                (attacker.kind != 1 ||
                                        (attacker.kind == 1 && target.reachable[i][2] < 3))) {
                            tiles[tileCount++] = target.reachable[i][0];
                            tiles[tileCount++] = target.reachable[i][1];
                            target.reachable[i][0] = -1;
                            target.reachable[i][1] = -1;
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        // Then the remaining shared tiles
        for (int i = 0; i < target.reachable.length; ++i) {
            for (int j = 0; j < attacker.reachable.length; ++j) {
                if (target.reachable[i][0] == attacker.reachable[j][0] &&
                        target.reachable[i][1] == attacker.reachable[j][1] &&
                        target.reachable[i][0] != -1 &&
                        (attacker.kind != 1 ||
                                (attacker.kind == 1 && target.reachable[i][2] < 3))) {
                    tiles[tileCount++] = target.reachable[i][0];
                    tiles[tileCount++] = target.reachable[i][1];
                }
            }
        }

        // The result is trimmed to tileCount bytes. An empty array, not null, means no tile was
        // found, and the callers' loops then run zero times.
        byte[] result = new byte[tileCount];
        System.arraycopy(tiles, 0, result, 0, tileCount);
        return result;
    }

    /** Random integer in range [min, max] inclusive */
    static int randomInRange(int min, int max) {
        // Example: randomInRange(0, 1) computes |n| % 2 + 0, which gives 0 or 1; the retreat step
        // uses this to choose the axis.
        return Math.abs(random.nextInt()) % (max - min + 1) + min;
    }

    /** Scan reachable tiles and return first unit of another camp found (or null) */
    private static Unit findAttackTarget(Unit unit) {
        // The unit's attack range is refilled from its own tile, with no movement added.
        unit.markRangeAttack(unit.speed, false, unit.speed > 1 ? 1 : 0);
        for (int i = 0; i < unit.reachable.length; ++i) {
            try {
                // reachable stores x at [i][0] and y at [i][1], while unitIds is indexed [y][x].
                byte cellId = GameCanvas.tileMap.unitIds[unit.reachable[i][1]][unit.reachable[i][0]];
                if (cellId == -128) continue; // empty tile

                // unit.target is written as a side effect. It ends as the first unit of another
                // camp, or null if the last occupant seen was a teammate, and it stays as it was
                // when every tile is empty.
                unit.target = (Unit) TileMap.units.findById(cellId);
                if (unit.camp == unit.target.camp) {
                    unit.target = null; // ignore own team
                } else {
                    return unit.target;
                }
            } catch (Exception e) {
                // An exception on one tile is printed, and the scan goes on with the next tile.
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Ends the AI turn: resets the canvas flags and every unit's state, restoring camp-0 sprites.
     */
    static void resetUnits() {
        // Setting resetRequested and phase 6, and clearing skipTurn and levelDone, hands control
        // back to GameCanvas; levelDone may have been raised during planning.
        GameCanvas.resetRequested = true;
        GameCanvas.phase = 6;
        GameCanvas.skipTurn = false;
        GameCanvas.levelDone = false;

        for (int i = TileMap.units.head; i != -1; i = TileMap.units.nextIndex[i]) {
            Unit unit;
            unit = (Unit) TileMap.units.getSlot(i);

            // ghost is cleared here, so units turned into ghosts by a bursting attack are planned
            // again next turn.
            unit.ghost = false;
            unit.setState((byte) 0);
            try {
                if (unit.camp == 0) {
                    // Camp 0 units get the image cached under their kind's name and have expTaken
                    // cleared. An exception for one unit is printed, and the loop continues with
                    // the rest.
                    unit.sprite.image = (Image) TileMap.imageCache.get(TileMap.unitNames[unit.kind]);
                    unit.expTaken = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Advance one step in the AI state machine for the current unit.
     * Called once per frame during auto-battle.
     */
    static void stepCurrentUnit() {
        // i is reused as the linked-list cursor while re-targeting.
        int i;

        // Get the next unit to act
        Unit unit = (Unit) TileMap.units.findById(attackTargets[currentUnitIndex][0]);

        // A nonzero Unit.historyDepth stalls the whole step, and so does a target that cannot act
        // yet.
        if (Unit.historyDepth != 0) return;

        // Wait until the current target can act again
        if (unit != null && unit.target != null && !unit.target.canAct) {
            return;
        }

        // No unit left in the plan — end the turn
        if (unit == null && Unit.ready && !GameCanvas.pendingLoad) {
            resetUnits();
        }

        if (unit == null) return;

        // Skip removed units
        if (unit.removed) {
            // Only a removed unit advances currentUnitIndex here.
            ++currentUnitIndex;
            return;
        }

        // GameCanvas.selectedUnit is pointed at the acting unit each frame.
        GameCanvas.selectedUnit = unit;

        // Re-target if current target just died
        if (unit.state == 0 && unit.target != null && unit.target.state == 8) {
            // Re-targeting starts from a clean unit: path, target and all extra bits are cleared,
            // so the retreat and ready bits from planning no longer apply.
            unit.path = null;
            unit.target = null;
            unit.extra = 0;

            Unit attacker = unit;
            boolean retargeted = false;

            // Find another enemy in range
            for (i = TileMap.units.head; i != -1; i = TileMap.units.nextIndex[i]) {
                Unit target = (Unit) TileMap.units.getSlot(i);
                if (target.camp != 0 || target.removed) continue;

                if (!canReach(target, attacker)) continue; // can't reach this one
                if (target.state != 8 && attacker.path == null) {
                    attacker.buffer = getAttackTiles(attacker, target);
                    for (int t = 0; t < attacker.buffer.length; t += 2) {
                        if (GameCanvas.tileMap.unitIds[attacker.buffer[t + 1]][attacker.buffer[t]] == attacker.cellType) {
                            attacker.extra |= 1;
                            attacker.target = target;
                            retargeted = true;
                            break;
                        }
                        if ((attacker.extra & 1) != 0) break;

                        attacker.path = GameCanvas.tileMap.findPath(
                                attacker.col, attacker.row,
                                attacker.buffer[t], attacker.buffer[t + 1], attacker.movePoints);

                        // Any candidate closer than 100 Manhattan tiles becomes the partner used
                        // by the fallback below, so the most recently examined one wins.
                        if (100 > Math.abs(target.col - attacker.col) + Math.abs(target.row - attacker.row)) {
                            attacker.partner = target;
                        }

                        if (attacker.path != null) {
                            attacker.target = target;
                            retargeted = true;
                            break;
                        }
                    }
                }
                if (retargeted) break;
            }

            if (!retargeted) {
                // No valid target nearby — get path to nearest partner
                if (attacker.partner.state != 8) {
                    attacker.path = findPathToTarget(attacker, attacker.partner);
                }
                if (attacker.path != null) {
                    retargeted = true;
                }
            }

            // After a successful re-target the frame ends in state 0. The next frame starts the
            // move, or goes to state 3 when bit 1 is set.
            if (retargeted) {
                return;
            }
            // With neither a target nor a path, the unit gives up in state 6.
            unit.setState((byte) 6); // give up
        }

        // Unit is ready to attack (already in range after re-plan)
        if (unit.state == 0 && (unit.extra & 1) != 0) {
            unit.setState((byte) 3);
            return;
        }

        if (unit.state == 3) {
            // Clear old path and start fresh
            unit.path = null;
            // markers is replaced by a fresh map-sized grid, which drops its earlier values.
            TileMap.markers = null;
            TileMap.markers = new byte[TileMap.mapHeight][TileMap.mapWidth];

            // Unit planned with a retreat path
            if ((unit.extra & 4) != 0) {
                // A retreating unit is locked so the next plan does not retreat it again. It
                // strikes whatever findAttackTarget finds from its new tile, and that call also
                // sets unit.target.
                unit.locked = true;
                Unit enemyTarget = findAttackTarget(unit);
                if (enemyTarget != null) {
                    // Attacks begin only after turn 5; before that no state 5 is set here.
                    if (GameCanvas.turnCount > 5) {
                        unit.setState((byte) 5);
                    }
                } else {
                    unit.setState((byte) 6);
                }
            }

            // No valid target — give up
            if (unit.target == null) {
                unit.setState((byte) 6);
            } else {
                if (unit.target.state != 4 && GameCanvas.turnCount > 5) {
                    unit.setState((byte) 5);
                }
            }

            // Entering state 5 sets 10 action ticks and refills the unit's attack range, using
            // computeReachable for kind 2.
            if (unit.state == 5) {
                unit.actionTicks = 10;
                if (unit.kind == 2) {
                    unit.computeReachable(unit.speed, false);
                } else {
                    unit.markRangeAttack(unit.speed, false, unit.speed > 1 ? 1 : 0);
                }
            }
        } else if (unit.state == 0) {
            // A planned path starts the move: state 1, viewport set to the unit's tile, path
            // handed to the unit, and its move range marked.
            if (unit.path != null) {
                unit.setState((byte) 1);
                GameCanvas.tileMap.setViewport(unit.col, unit.row);
                unit.setPath(unit.path);
                unit.markRangeAttack(unit.movePoints, true, 0);
                return;
            }
            // State 0 with neither a path nor the ready bit leaves nothing to do.
            unit.setState((byte) 6);
        } else if (unit.state == 5 && unit.arrived) {
            // Arrived — deal damage
            if (unit.target != null && unit.target.state != 4
                    && unit.target.state != 8
                    && !unit.target.attacking
                    && !unit.target.removed) {

                // receiveDamage returning true puts the target in state 8, the state every check
                // here treats as defeated. false leaves it in state 10 after a kind 3 attacker, or
                // in state 4 with 10 exp otherwise. A bursting attacker becomes a ghost, which the
                // next plan skips until resetUnits.
                if (!unit.target.receiveDamage(unit.attack)) {
                    if (unit.kind == 3) {
                        if (unit.bursting) unit.ghost = true;
                        unit.target.setState((byte) 10);
                    } else {
                        if (unit.bursting) unit.ghost = true;
                        unit.target.setState((byte) 4);
                        unit.target.gainExp(10);
                    }
                } else {
                    unit.target.setState((byte) 8);
                }
                // Target is cleared while the unit stays in state 5, so the next frame with
                // arrived still set takes the branch below and ends the unit in state 6.
                unit.target = null;
            } else {
                // Target gone or no longer attackable
                unit.setState((byte) 6);
                unit.arrived = false;
                return;
            }
        } else if (unit.state == 6 && Unit.historyDepth == 0) {
            // Unit finished acting
            unitMoved = false;
            // Cleanup for a finished unit: the markers grid is replaced, ticks are zeroed, focus
            // is cleared, and target and extra bits are dropped, while the unit keeps state 6.
            TileMap.markers = null;
            TileMap.markers = new byte[TileMap.mapHeight][TileMap.mapWidth];
            unit.actionTicks = 0;
            GameCanvas.focusUnit = null;
            unit.target = null;
            unit.extra = 0;
        }
    }

    /** Estimates the defender's hp left after the attacker's hit, scaled by where the attacker stands */
    private static int calcDamage(Unit attacker, Unit defender) {
        // facing is 2 when the attacker is on the side the defender's direction picks (the same
        // side getAttackTiles puts first), 1 when level, 0 on the other side, and -1 for a
        // direction outside 0 to 3. Direction 0 with the attacker at a larger row gives 2.
        int facing = -1;
        switch (defender.direction) {
            case 0:
                if (defender.row < attacker.row) facing = 2;
                else if (defender.row == attacker.row) facing = 1;
                else facing = 0;
                break;
            case 1:
                if (defender.row > attacker.row) facing = 2;
                else if (defender.row == attacker.row) facing = 1;
                else facing = 0;
                break;
            case 2:
                if (defender.col < attacker.col) facing = 2;
                else if (defender.col == attacker.col) facing = 1;
                else facing = 0;
                break;
            case 3:
                if (defender.col > attacker.col) facing = 2;
                else if (defender.col == attacker.col) facing = 1;
                else facing = 0;
                break;
            default:
                break;
        }

        // Base damage is attack minus defense plus 30, never below 10.
        int dmg = attacker.attack - defender.defense + 30;
        if (dmg <= 10) dmg = 10;

        // Adds a quarter of the base damage per facing step
        int bonus = dmg + (dmg >> 2) * facing;
        int cap = -bonus > 10 ? -10 : -bonus;
        // Example: hp 40 and bonus 50 give cap -50 and a score of -10. Lower scores mean less hp
        // left for the defender.
        return defender.hp + cap;
    }
}
