package hr.fer.seminar;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.SwingUtilities;

/**
 * Runs A* on its own thread over a TileMap, one expansion per step, and posts every tile change to
 * the Swing event thread. Score arrays are indexed by y * width + x, so (3, 2) on a 20-wide map is
 * 43.
 */
public class Pathfinder extends Thread {
	private Set<Tile> closedSet = new LinkedHashSet<Tile>();
	private Set<Tile> openSet = new LinkedHashSet<Tile>();
	private Map<Tile, Tile> cameFrom = new HashMap<Tile, Tile>();

	private Tile start;
	private Tile goal;
	private TileMap tileMap;
	private int[] gScore;
	private int[] hScore;
	private int[] fScore;

	private volatile int delay;
	private boolean moveDiagonally = false;
	private volatile boolean fastForwarding = false;
	private volatile boolean running = true;
	/**
	 * Starts true so the first step runs as soon as the thread starts.
	 */
	private volatile boolean nextStep = true;

	public Pathfinder(Tile start, Tile goal, TileMap tileMap, boolean moveDiagonally, int delay) {
		this.start = start;
		this.goal = goal;
		this.tileMap = tileMap;
		this.moveDiagonally = moveDiagonally;
		this.delay = delay;

		// g scores start at 0, h and f scores at infinity (Integer.MAX_VALUE)
		gScore = new int[tileMap.getMapWidth() * tileMap.getMapHeight()];
		hScore = new int[tileMap.getMapWidth() * tileMap.getMapHeight()];
		fScore = new int[tileMap.getMapWidth() * tileMap.getMapHeight()];

		for (int i = 0; i < tileMap.getMapHeight() * tileMap.getMapWidth(); i++) {
			gScore[i] = 0;
			hScore[i] = Integer.MAX_VALUE;
			fScore[i] = Integer.MAX_VALUE;
		}

		// start evaluated from starting location
		openSet.add(start);

		int startNode = start.getY() * tileMap.getMapWidth() + start.getX();
		gScore[startNode] = 0; // start to start is 0
		hScore[startNode] = calculateHeuristic(start.getX(), start.getY(), goal.getX(), goal.getY());
		fScore[startNode] = gScore[startNode] + hScore[startNode];
	}

	@Override
	public void run() {
		// Polls every 100 ms. A step runs when fast-forwarding or after Next, and any result other
		// than CONTINUE ends the thread.
		while (running) {
			if (fastForwarding || nextStep) {
				// step forward once, manage state after we are done
				if (findPath() != PathfinderStatus.CONTINUE) {
					break;
				}

				nextStep = false;
			}

			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Does one expansion per call unless fast-forwarding. When fast-forwarding it keeps expanding,
	 * pausing delay ms each time, until the path is found, the open set empties or running is
	 * cleared. After each expansion the tile to be expanded next is highlighted.
	 */
	public PathfinderStatus findPath() {
		do {
			if (openSet.isEmpty())
				return PathfinderStatus.NO_PATH_FOUND;

			if (step() == PathfinderStatus.PATH_FOUND)
				return PathfinderStatus.PATH_FOUND;

			Tile nextTile = findLowestF();
			if (nextTile == null) {
				return PathfinderStatus.NO_PATH_FOUND;
			}

			int fVal = fScore[nextTile.getY() * tileMap.getMapWidth() + nextTile.getX()];
			SwingUtilities.invokeLater(new modifyTile(nextTile, tileMap, true, false, false, fVal));
			
			if (fastForwarding) {
				try {
					Thread.sleep(delay);
				} catch (InterruptedException e) {

				}
			}
		} while (fastForwarding && running);

		return PathfinderStatus.CONTINUE;
	}

	private PathfinderStatus step() {
		Tile current = findLowestF();
		// Comparing references works here because the map creates exactly one Tile object per
		// cell.
		if (current == goal) {
			reconstructPath(current);
			return PathfinderStatus.PATH_FOUND;
		}

		openSet.remove(current);
		closedSet.add(current);
		SwingUtilities.invokeLater(new modifyTile(current, tileMap, false, true, false, fScore[current.getY() * tileMap.getMapWidth() + current.getX()]));
		
		Set<Tile> neighbors = getNeighbors(current);
		checkNeighbors(neighbors, current);
		
		return PathfinderStatus.CONTINUE;
	}

	/**
	 * Marks tiles from the goal back along cameFrom. The start tile itself is never marked as
	 * path.
	 */
	private void reconstructPath(Tile current) {
		while (current != start && cameFrom.containsKey(current)) {
			SwingUtilities.invokeLater(new modifyTile(current, tileMap, false, false, true, fScore[current.getY() * tileMap.getMapWidth() + current.getX()]));
			current = cameFrom.get(current);
		}
	}

	private void checkNeighbors(Set<Tile> neighbors, Tile current) {
		for (Tile n : neighbors) {
			if (closedSet.contains(n) || n.equals(current)) {
				continue;
			}

			int nIndex = n.getY() * tileMap.getMapWidth() + n.getX();
			int curIndex = current.getY() * tileMap.getMapWidth() + current.getX();

			// cost currently assumes horizontal and vertical movement
			int tentativeG = gScore[curIndex] + costBetween(current, n);
			boolean tentativeBetter = false;

			// The first time a tile is seen it always wins, because its g score is still the
			// initial 0 and cannot be compared.
			if (!openSet.contains(n)) {
				openSet.add(n);
				hScore[nIndex] = calculateHeuristic(n.getX(), n.getY(), goal.getX(), goal.getY());
				tentativeBetter = true;
			} else if (tentativeG < gScore[nIndex]) {
				tentativeBetter = true;
			}

			if (tentativeBetter) {
				cameFrom.put(n, current);
				gScore[nIndex] = tentativeG;
				// For example, g 30 plus h 50 gives f 80.
				fScore[nIndex] = gScore[nIndex] + hScore[nIndex];

				SwingUtilities.invokeLater(new modifyTile(n, tileMap, false, false, false, fScore[nIndex]));
			}
		}
	}

	/**
	 * Every move costs 10, whether straight or diagonal.
	 */
	private int costBetween(Tile current, Tile n) {
		return 10;
	}

	private Set<Tile> getNeighbors(Tile current) {
		Set<Tile> neighbors = new HashSet<Tile>();
		int curX = current.getX();
		int curY = current.getY();

		// iterate through all neighbors including diagonals
		for (int x = curX - 1; x <= curX + 1; x++) {
			for (int y = curY - 1; y <= curY + 1; y++) {
				// skip the current tile
				if (x == curX && y == curY)
					continue;
				
				boolean diagNeighbor = isDiagonallyAdjacent(x, y, curX, curY);
				boolean nextToWall = isNextToWall(x, y, curX, curY);
				Tile n = tileMap.getTile(x, y);

				// skip non-existant locations and walls as neighbors
				if (n == null || n.isBlocking())
					continue;
				
				// add non-diagonal and diagonal neighbors, if diagonal
				// movement is enabled, but make sure that diagonal neighbor is
				// not next to a wall as we can't fit through wall moving
				// diagonally
				if (!diagNeighbor || (moveDiagonally && !nextToWall)) {
					neighbors.add(n);
				}
			}
		}
		return neighbors;
	}
	
	// returns true if points are diagonally next to each other, false if not
	private boolean isDiagonallyAdjacent(int x1, int y1, int x2, int y2) {
		return (x1 == x2 - 1 || x1 == x2 + 1) && (y1 == y2 - 1 || y1 == y2 + 1);
	}
	
	// vraca true ako su tocke x,y i curX,curY dijagonalno jedna uz drugu i postoji barem 1 zid horizontalno ili vertikalno
	// sluzi za provjeru dijagonalnog hodanja s 1 zidom
	private boolean isNextToWall(int x, int y, int curX, int curY) {
		// Tiles off the map do not count as walls here.
		if (!isDiagonallyAdjacent(x, y, curX, curY))
			return false;

		// For a move from (1, 1) to (2, 2) these are (1, 2) and (2, 1); if either one is blocking,
		// the move is forbidden.
		Tile t = tileMap.getTile(curX, y);
		if (t != null && t.isBlocking()) return true;
		t = tileMap.getTile(x, curY);
		if (t != null && t.isBlocking()) return true;
		
		return false;
	}

	/**
	 * Returns null only when no open tile remains outside the closed set. A tile equal to goal
	 * takes the minimum whatever its f, though a later tile with strictly lower f still replaces
	 * it. On full ties the earlier-inserted tile stays, because openSet keeps insertion order.
	 */
	private Tile findLowestF() {
		double minF = Double.POSITIVE_INFINITY;
		Tile minTile = null;

		for (Tile t : openSet) {
			if (closedSet.contains(t))
				continue;

			int loc = t.getY() * tileMap.getMapWidth() + t.getX();

			if (fScore[loc] < minF || t.equals(goal)) {
				minF = fScore[loc];
				minTile = t;
			}
			
			if (fScore[loc] == minF) {
				minTile = this.breakTie(t, minTile);
			}
		}

		return minTile;
	}
	
	// on equal f scores, prefers the tile with the lower heuristic (t2 if equal)
	private Tile breakTie(Tile t1, Tile t2) {
		int h1 = calculateHeuristic(t1.getX(), t1.getY(), goal.getX(), goal.getY());
		int h2 = calculateHeuristic(t2.getX(), t2.getY(), goal.getX(), goal.getY());

		if (h1 < h2) {
			return t1;
		}
		
		return t2;
	}

	private int calculateHeuristic(int x1, int y1, int x2, int y2) {
		// Manhattan distance in the same units as one move, so (0, 0) to (3, 4) gives 70.
		return (Math.abs(x2 - x1) + Math.abs(y2 - y1)) * 10;
	}

	public boolean isFastForwarding() {
		return fastForwarding;
	}

	public void setFastForwarding(boolean fastForwarding) {
		this.fastForwarding = fastForwarding;
	}
	
	/**
	 * Runs on the event thread. It sets all three state flags at once, so a tile shown as next
	 * loses that mark when it is later closed or put on the path. Once the search has been stopped
	 * it does nothing, so steps still queued or finished after a reset leave the map as it is.
	 */
	private class modifyTile implements Runnable {
		private Tile tile;
		private TileMap tileMap;
		private boolean next;
		private boolean closed;
		private boolean path;
		private int fVal;
		
		public modifyTile(Tile tile, TileMap tileMap, boolean next, boolean closed, boolean path, int fVal) {
			this.tile = tile;
			this.tileMap = tileMap;
			this.next = next;
			this.closed = closed;
			this.path = path;
			this.fVal = fVal;
		}

		@Override
		public void run() {
			if (!running)
				return;
			tile.setLabelF(fVal);
			tile.setPath(path);
			tile.setClosed(closed);
			tile.setNext(next);
			tileMap.updateUI();
		}
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	public void setNextStep(boolean nextStep) {
		this.nextStep = nextStep;
	}

	public void setDelay(int delay) {
		this.delay = delay;
	}
}
