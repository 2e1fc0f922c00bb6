/*
 * Checks PathFinder on small hand-made grids and, in a running game, an enemy that follows a found
 * path to the player, along with the life lost on contact. The grids are indexed [row][col] and
 * mark blocked cells with nonzero bytes, as PathFinder reads them.
 */
package game;

import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PathFinderTest extends Phone {
    @Test
    public void anEnemyNearThePlayerTurnsAlongThePathAtAJunction() {
        GameScreen game = newGame();
        Sprite player = (Sprite) get(game, "player");
        Sprite enemy = ((Sprite[][]) get(game, "typeSlots"))[2][0];
        // grid cell (2, 5): obstacles above and to the left, so the way to the player at (1, 3)
        // leads right first, round the obstacles
        enemy.setPosition(10 + 7 * 20, 7 + 4 * 14);
        // Setting flags to 1 and painting one frame makes the enemy pick a direction; the test
        // expects 4 and a path length of 8 kept in character.
        enemy.flags = 1;
        frames(1);
        assertEquals("heads right", 4, enemy.flags);
        assertEquals("the path found has 8 cells", 8, enemy.character);

        frames(5);
        // Putting the enemy on the player's position forces contact; the player's action goes to
        // 2, then 3 after eight frames, and KEY_NUM1 brings it back to 0 with one life fewer.
        enemy.setPosition(player.posX, player.posY);
        frames(1);
        assertEquals("contact hits the player", 2, player.action);
        frames(8);
        assertEquals(3, player.action);
        tap(Canvas.KEY_NUM1);
        assertEquals(2, getInt(game, "lives"));
        assertEquals(0, player.action);
    }

    @Test
    public void thePathGoesRoundAWallAndIsListedFromTheSecondEndpoint() {
        // Row 1 is blocked in its first three columns, so from (0, 0) to (2, 0) the path runs
        // along row 0 to column 3, down two cells and back along row 2: 9 cells, listed from (2,
        // 0), whose next step is (2, 1).
        byte[][] grid = {
                {0, 0, 0, 0},
                {15, 13, 14, 0},
                {0, 0, 0, 0}};
        PathFinder finder = new PathFinder(grid, 1);
        finder.setEndpoints(0, 0, 2, 0);
        Vector path = finder.findPath();
        assertEquals(9, path.size());
        assertCell(2, 0, (int[]) path.elementAt(0));
        assertCell(2, 1, finder.getNextStep(path));
        assertCell(0, 0, (int[]) path.lastElement());
        // Neighbouring cells of the path differ by exactly one row or one column.
        for (int i = 1; i < path.size(); i++) {
            int[] a = (int[]) path.elementAt(i - 1);
            int[] b = (int[]) path.elementAt(i);
            assertEquals(1, Math.abs(a[0] - b[0]) + Math.abs(a[1] - b[1]));
        }
        finder.setEndpoints(2, 2, 2, 2);
        assertNull("a one-cell path has no next step", finder.getNextStep(finder.findPath()));
    }

    @Test
    public void aWalledInCellHasNoPathUntilABlockIsPushedAwayAndTheStartMayBeBlocked() {
        // The centre cell's four neighbours are all nonzero, so no path reaches it; clearing (0,
        // 1) in the same array, with no new PathFinder, opens the path (0, 0), (0, 1), (1, 1).
        byte[][] grid = {
                {0, 13, 0},
                {15, 0, 15},
                {0, 15, 0}};
        PathFinder finder = new PathFinder(grid, 1);
        finder.setEndpoints(0, 0, 1, 1);
        assertNull(finder.findPath());
        grid[0][1] = 0;
        assertEquals(3, finder.findPath().size());

        // The start (1, 0) holds 15, yet the search still returns the two cells (1, 0) and (2, 0).
        finder.setEndpoints(1, 0, 2, 0);
        assertEquals("the search starts on the blocked cell", 2, finder.findPath().size());
    }

    @Test
    public void aChokePointIsAFreeCellWithFreeNeighboursOnBothAxes() {
        // Cases: (0, 0) has (1, 0) free below and (0, 1) free beside it; (0, 1) and (1, 0) each
        // have only (0, 0) free; (2, 1) is hemmed in by (1, 1), (2, 0), (2, 2) and the grid edge.
        byte[][] grid = {
                {0, 0, 15},
                {0, 13, 0},
                {15, 0, 15}};
        PathFinder finder = new PathFinder(grid, 1);
        assertTrue(finder.isChokePoint(0, 0));
        assertFalse("only a horizontal neighbour", finder.isChokePoint(0, 1));
        assertFalse("only a vertical neighbour", finder.isChokePoint(1, 0));
        assertFalse("blocked", finder.isChokePoint(1, 1));
        assertFalse("no free neighbour", finder.isChokePoint(2, 1));
    }

    private static void assertCell(int row, int col, int[] cell) {
        assertEquals(row, cell[0]);
        assertEquals(col, cell[1]);
    }
}
