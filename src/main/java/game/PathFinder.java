package game;

import java.util.Vector;

/**
 * Best-first (A*) search over a grid indexed [row][col], where 0 is a free cell and anything else
 * is blocked. The grid is kept, not copied, so cells changed during the stage are seen. Moves are
 * up, down, left and right at stepCost each; the rest of a path is estimated by Manhattan distance
 * times stepCost.
 */
public class PathFinder {
    private byte[][] cells;
    private int stepCost;
    private int fromRow, fromCol, toRow, toCol;

    public PathFinder(byte[][] cells, int stepCost) {
        this.cells = cells;
        this.stepCost = stepCost;
    }

    private boolean isFree(int row, int col) {
        return row >= 0 && col >= 0 && row < cells.length && col < cells[0].length && cells[row][col] == 0;
    }

    /**
     * A free cell with a free neighbour on both axes, where a chaser can change course.
     */
    public boolean isChokePoint(int row, int col) {
        return isFree(row, col) && (isFree(row - 1, col) || isFree(row + 1, col))
                && (isFree(row, col - 1) || isFree(row, col + 1));
    }

    public void setEndpoints(int fromRow, int fromCol, int toRow, int toCol) {
        this.fromRow = fromRow;
        this.fromCol = fromCol;
        this.toRow = toRow;
        this.toCol = toCol;
    }

    /**
     * Searches from the first endpoint, which may itself be blocked, to the second. Open nodes wait
     * in Chains keyed by estimated total cost, lowest first. Returns the cells as int[]{row, col}
     * from the second endpoint back to the first, or null when there is no path.
     */
    public Vector findPath() {
        int cols = cells[0].length;
        Node[] closed = new Node[cells.length * cols];
        Vector open = new Vector();
        Node start = new Node();
        start.value = fromRow * cols + fromCol;
        start.index = -1;
        addOpen(open, start);
        while (!open.isEmpty()) {
            Chain chain = (Chain) open.elementAt(0);
            Node node = chain.head;
            chain.head = node.next;
            if (chain.head == null) {
                open.removeElementAt(0);
            }
            if (closed[node.value] != null) {
                continue;
            }
            closed[node.value] = node;
            int row = node.value / cols;
            int col = node.value % cols;
            if (row == toRow && col == toCol) {
                Vector path = new Vector();
                for (Node n = node; n != null; n = n.index < 0 ? null : closed[n.index]) {
                    path.addElement(new int[]{n.value / cols, n.value % cols});
                }
                return path;
            }
            for (int d = 0; d < 4; d++) {
                int r = row + (d == 0 ? -1 : d == 1 ? 1 : 0);
                int c = col + (d == 2 ? -1 : d == 3 ? 1 : 0);
                if (isFree(r, c) && closed[r * cols + c] == null) {
                    Node next = new Node();
                    next.value = r * cols + c;
                    next.index = node.value;
                    next.count = node.count + 1;
                    addOpen(open, next);
                }
            }
        }
        return null;
    }

    /**
     * Puts node at the front of the Chain for its estimated total cost, keeping the Chains sorted.
     */
    private void addOpen(Vector open, Node node) {
        int cols = cells[0].length;
        int key = (node.count + Math.abs(node.value / cols - toRow) + Math.abs(node.value % cols - toCol)) * stepCost;
        int i = 0;
        while (i < open.size() && ((Chain) open.elementAt(i)).key < key) {
            i++;
        }
        Chain chain;
        if (i < open.size() && ((Chain) open.elementAt(i)).key == key) {
            chain = (Chain) open.elementAt(i);
        } else {
            chain = new Chain();
            chain.key = key;
            open.insertElementAt(chain, i);
        }
        node.next = chain.head;
        chain.head = node;
    }

    /**
     * The cell after the path's first, or null when the path has fewer than two cells.
     */
    public int[] getNextStep(Vector path) {
        if (path.size() < 2) {
            return null;
        }
        return (int[]) path.elementAt(1);
    }
}
