/*
 * Tests a 20x20 TileMap by sending it Swing mouse events and running Pathfinder searches on it,
 * then check what a user would see. Each tile is painted into a small image, and its centre pixel
 * is matched against the rows of the tileset. The f label on each tile is read as well. Searches
 * run one findPath step at a time on the test thread, or with fast-forwarding via start and join.
 * flush waits for queued Swing work before tiles are read, and setUp builds a fresh map for every
 * test.
 */
package hr.fer.seminar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.awt.Graphics;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.Test;

/**
 * Drives a real 20x20 TileMap as App does and reads back what the user sees: the tileset row that
 * Tile.paint draws for each tile and the f label on it.
 */
public class PathfindingJobsTest {
	// tileset rows, in the order Tile.paint reads them
	private static final int PLAIN = 0, WALL = 1, START = 2, GOAL = 3, PATH = 4, CLOSED = 5, NEXT = 6;
	private static final int LEFT = InputEvent.BUTTON1_DOWN_MASK;
	private static final int RIGHT = InputEvent.BUTTON3_DOWN_MASK;

	private BufferedImage tileset;
	private TileMap map;

	@Before
	public void setUp() throws Exception {
		// Each tileset row is 32 pixels tall, and shown samples the pixel at the centre of the
		// first cell in each row.
		tileset = ImageIO.read(getClass().getResource("/gfx/tileset.png"));
		map = new TileMap(20, 20);
	}

	@Test
	public void mouseDrawsAndErasesWalls() {
		// A pixel at x*32+5 lies 5 pixels inside tile column x, so this press and drag cover tiles
		// (3,3) and (4,3).
		mouse(MouseEvent.MOUSE_PRESSED, 3 * 32 + 5, 3 * 32 + 5, LEFT);
		mouse(MouseEvent.MOUSE_DRAGGED, 4 * 32 + 5, 3 * 32 + 5, LEFT);
		assertEquals(WALL, shown(3, 3));
		assertEquals(WALL, shown(4, 3));

		mouse(MouseEvent.MOUSE_PRESSED, 3 * 32 + 5, 3 * 32 + 5, RIGHT);
		mouse(MouseEvent.MOUSE_DRAGGED, 4 * 32 + 5, 3 * 32 + 5, RIGHT);
		assertEquals(PLAIN, shown(3, 3));
		assertEquals(PLAIN, shown(4, 3));

		// With shift held, a left press leaves the tile plain.
		mouse(MouseEvent.MOUSE_PRESSED, 5 * 32 + 5, 5 * 32 + 5, LEFT | InputEvent.SHIFT_DOWN_MASK);
		assertEquals(PLAIN, shown(5, 5));

		// A drag to a negative pixel is off the map, so it must change nothing and must not throw.
		mouse(MouseEvent.MOUSE_DRAGGED, -5, 5, LEFT);
		assertEquals(PLAIN, shown(0, 0));

		// Start and goal tiles stay walkable when a wall is drawn over them.
		map.setStartTile(1, 1);
		map.setGoalTile(2, 1);
		mouse(MouseEvent.MOUSE_PRESSED, 1 * 32 + 5, 1 * 32 + 5, LEFT);
		mouse(MouseEvent.MOUSE_DRAGGED, 2 * 32 + 5, 1 * 32 + 5, LEFT);
		assertFalse(map.getTile(1, 1).isBlocking());
		assertFalse(map.getTile(2, 1).isBlocking());
	}

	@Test
	public void pickStartAndGoal() {
		// Pick mode lasts for one click, and moving the start clears its old tile.
		map.setPickStart(true);
		click(2, 3);
		assertEquals(START, shown(2, 3));
		map.setPickStart(true);
		click(4, 3);
		assertEquals(PLAIN, shown(2, 3));
		assertEquals(START, shown(4, 3));
		// pick mode has ended, so the next click draws a wall
		click(6, 6);
		assertEquals(WALL, shown(6, 6));

		map.setPickGoal(true);
		// Picking the goal on the start tile takes it over and leaves no start tile.
		click(4, 3);
		assertEquals(GOAL, shown(4, 3));
		assertNull(map.getStartTile());
		click(6, 7);
		assertEquals(WALL, shown(6, 7));

		map.setPickStart(true);
		click(4, 3);
		assertEquals(START, shown(4, 3));
		assertNull(map.getGoalTile());
	}

	@Test
	public void nextStepClosesOneTileAtATime() throws Exception {
		map.setStartTile(5, 5);
		map.setGoalTile(10, 5);
		Pathfinder aStar = new Pathfinder(map.getStartTile(), map.getGoalTile(), map, false, 0);

		// The first step labels the four neighbours of the start with f = g + h, using 10 per move
		// and 10 per unit of Manhattan distance. For (6,5) that is 10 + 40 = 50, and for (5,4) it
		// is 10 + 60 = 70.
		assertEquals(PathfinderStatus.CONTINUE, aStar.findPath());
		flush();
		assertEquals(0, count(CLOSED));
		assertEquals(1, count(NEXT));
		assertEquals("70", label(5, 4));
		assertEquals("70", label(5, 6));
		assertEquals("70", label(4, 5));
		assertEquals("50", label(6, 5));

		// Each later step closes exactly one more tile and still marks one tile as next.
		for (int closed = 1; closed <= 3; closed++) {
			assertEquals(PathfinderStatus.CONTINUE, aStar.findPath());
			flush();
			assertEquals(closed, count(CLOSED));
			assertEquals(1, count(NEXT));
		}
	}

	@Test
	public void skipStepsFindsShortestFourWayPath() throws Exception {
		map.setStartTile(2, 2);
		map.setGoalTile(7, 5);
		skipSteps();
		// The goal is 5+3 = 8 moves away, giving f = 80. Those 8 moves pass through 7 tiles
		// between start and goal.
		assertEquals("80", label(7, 5));
		assertEquals(7, count(PATH));

		map.resetPathFlags();
		// A wall at column 5, rows 0 to 7, forces the path through row 8. That is 3+6 moves to
		// (5,8) and 2+3 more to the goal, so 14 moves give f = 140 and 13 path tiles.
		for (int y = 0; y < 8; y++)
			map.getTile(5, y).setBlocking(true);
		skipSteps();
		assertEquals("140", label(7, 5));
		assertEquals(13, count(PATH));
		assertEquals(PATH, shown(5, 8));
	}

	@Test
	public void eightWayTakesDiagonalsButCutsNoCorner() throws Exception {
		map.setStartTile(2, 2);
		map.setGoalTile(7, 5);
		assertEquals(PathfinderStatus.PATH_FOUND, search(true));
		// Three diagonals plus two straight moves make 5 moves, and the label 50 shows each costs
		// 10. This leaves 4 path tiles.
		assertEquals("50", label(7, 5));
		assertEquals(4, count(PATH));

		// a wall on either side of the diagonal forbids it
		int[][] walls = { { 1, 0 }, { 0, 1 } };
		for (int[] wall : walls) {
			map.resetMap();
			map.setStartTile(0, 0);
			map.setGoalTile(1, 1);
			map.getTile(wall[0], wall[1]).setBlocking(true);
			assertEquals(PathfinderStatus.PATH_FOUND, search(true));
			assertEquals("20", label(1, 1));
			// With one side of the diagonal walled, the path goes through the other orthogonal
			// neighbour: two moves, so f = 20.
			assertEquals(PATH, shown(wall[1], wall[0]));
		}
	}

	@Test
	public void walledInGoalHasNoPath() throws Exception {
		map.setStartTile(2, 2);
		map.setGoalTile(10, 10);
		for (int x = 9; x <= 11; x++)
			for (int y = 9; y <= 11; y++)
				map.getTile(x, y).setBlocking(true);

		// A 3x3 block of walls around the goal ends the search within the 401 steps that search
		// allows.
		assertEquals(PathfinderStatus.NO_PATH_FOUND, search(true));
		assertEquals(0, count(PATH));
		assertEquals(GOAL, shown(10, 10));
	}

	@Test
	public void resetClearsMapAndResetPathFlagsKeepsIt() throws Exception {
		map.setStartTile(2, 2);
		map.setGoalTile(7, 5);
		map.getTile(5, 3).setBlocking(true);
		search(false);

		map.resetPathFlags();
		assertEquals(START, shown(2, 2));
		assertEquals(GOAL, shown(7, 5));
		assertEquals(WALL, shown(5, 3));
		// 400 tiles minus the start, goal and one wall gives 397, so no closed, next or path tile
		// is left.
		assertEquals(397, count(PLAIN));
		assertEquals("", label(7, 5));
		assertEquals("", label(3, 2));

		search(false);
		map.resetMap();
		assertEquals(400, count(PLAIN));
		assertEquals("", label(7, 5));
		assertEquals("", label(3, 2));
		assertNull(map.getStartTile());
		assertNull(map.getGoalTile());

		// Reset clears the map and then stops the search, whose worker may still finish a step
		map.setStartTile(2, 2);
		map.setGoalTile(7, 5);
		Pathfinder aStar = new Pathfinder(map.getStartTile(), map.getGoalTile(), map, false, 0);
		map.resetMap();
		aStar.setRunning(false);
		// A step taken after reset and setRunning(false) must leave every tile plain.
		aStar.findPath();
		flush();
		assertEquals(400, count(PLAIN));
		assertEquals("", label(3, 2));
	}

	@Test
	public void getTileIsNullOffEveryEdge() {
		assertNull(map.getTile(-1, 0));
		assertNull(map.getTile(20, 0));
		assertNull(map.getTile(0, -1));
		assertNull(map.getTile(0, 20));
		assertNotNull(map.getTile(19, 19));
		// getX returns the tile's column.
		assertEquals(19, map.getTile(19, 0).getX());
	}

	private void mouse(int id, int px, int py, int modifiers) {
		// Only the bare RIGHT mask selects BUTTON3, so LEFT combined with SHIFT still reports
		// BUTTON1.
		int button = modifiers == RIGHT ? MouseEvent.BUTTON3 : MouseEvent.BUTTON1;
		// Component.dispatchEvent handles the event on the calling thread, so the assertions that
		// follow see its effect.
		map.dispatchEvent(new MouseEvent(map, id, System.currentTimeMillis(), modifiers, px, py, 1, false, button));
	}

	private void click(int x, int y) {
		// The +16 offset aims at the centre of the tile.
		mouse(MouseEvent.MOUSE_PRESSED, x * 32 + 16, y * 32 + 16, LEFT);
	}

	/**
	 * Begin pathfinding, then Next step until the search ends. Each step closes a tile, so 401 steps
	 * end any search on the map.
	 */
	private PathfinderStatus search(boolean moveDiagonally) throws Exception {
		Pathfinder aStar = new Pathfinder(map.getStartTile(), map.getGoalTile(), map, moveDiagonally, 0);
		PathfinderStatus status = PathfinderStatus.CONTINUE;
		// Stops at the first status other than CONTINUE, after at most 401 calls.
		for (int steps = 0; steps <= 400 && status == PathfinderStatus.CONTINUE; steps++)
			status = aStar.findPath();
		flush();
		return status;
	}

	/** Begin pathfinding, then Skip steps, 4-way. */
	private void skipSteps() throws Exception {
		Pathfinder aStar = new Pathfinder(map.getStartTile(), map.getGoalTile(), map, false, 0);
		aStar.setFastForwarding(true);
		aStar.start();
		// Waits at most 10000 ms for the worker to finish.
		aStar.join(10000);
		flush();
	}

	private void flush() throws Exception {
		// invokeAndWait returns only after events queued before it on the Swing event thread have
		// run.
		SwingUtilities.invokeAndWait(new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	private String label(int x, int y) {
		return map.getTile(x, y).labelF.getText();
	}

	/** The tileset row whose colour Tile.paint draws in the middle of the tile, or -1. */
	private int shown(int x, int y) {
		BufferedImage img = new BufferedImage(Tile.WIDTH, Tile.HEIGHT, BufferedImage.TYPE_INT_RGB);
		Graphics g = img.getGraphics();
		// Shifts the origin by the tile's position on the map, so the tile painted at its map
		// position lands inside the one-tile image.
		g.translate(-x * Tile.WIDTH, -y * Tile.HEIGHT);
		map.getTile(x, y).paint(g);
		g.dispose();
		// The first row whose sampled colour matches the tile's centre pixel wins, and -1 means no
		// row matched.
		for (int row = 0; row < tileset.getHeight() / Tile.HEIGHT; row++)
			if (tileset.getRGB(16, row * 32 + 16) == img.getRGB(16, 16))
				return row;
		return -1;
	}

	private int count(int row) {
		int n = 0;
		// Paints and checks all 400 tiles one by one.
		for (int x = 0; x < 20; x++)
			for (int y = 0; y < 20; y++)
				if (shown(x, y) == row)
					n++;
		return n;
	}
}
