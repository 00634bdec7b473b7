/*
 * Grid panel that stores width times height tiles row by row at index y times width plus x and
 * paints them with an absolute layout, placing each tile's f-score label by hand. It loads the
 * tileset once and hands it to every tile. It also tracks the start tile, the goal tile and the
 * two pick modes. The mouse listener reads the pick modes and calls setStartTile or setGoalTile,
 * which end the mode after a successful pick, and App reads start and goal to begin a search.
 */
package hr.fer.seminar;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class TileMap extends JPanel {
	private static final long serialVersionUID = 1L;

	private BufferedImage tileset = null;
	private Tile[] tiles = null;

	private int mapWidth;
	private int mapHeight;
	
	private boolean pickStart = false;
	private boolean pickGoal = false;
	private Tile startTile = null;
	private Tile goalTile = null;

	public TileMap(int width, int height) {
		super();

		// A null layout lets createMap place each label with setBounds.
		this.setLayout(null);
		
		mapWidth = width;
		mapHeight = height;
		tiles = new Tile[width * height];
		
		setBorder(BorderFactory.createLineBorder(Color.black));

		MouseAdapter mouseAdapter = new TileMapMouseListener(this);

		addMouseListener(mouseAdapter);
		addMouseMotionListener(mouseAdapter);

		try {
			// Loaded from the classpath; a read failure ends the process with status -1, since no
			// tile can be drawn without it.
			URL url = this.getClass().getResource("/gfx/tileset.png");
			tileset = ImageIO.read(url);
		} catch (IOException e) {
			System.err.println("Unable to read image resource: ./gfx/tileset.png");
			System.exit(-1);
		}
		
		createMap();
	}

	public Tile getTile(int x, int y) {
		// On a 20-wide map, (3, 2) gives index 43; out-of-range coordinates return null, which the
		// edge checks in neighbor scans and mouse handling rely on.
		int location = y * mapWidth + x;

		// ako je unutar granica mape, vrati tile
		if (x < 0 || x >= mapWidth || y < 0 || y >= mapHeight) {
			return null;
		}

		return tiles[location];
	}

	public void resetMap() {
		for (Tile tile : tiles) {
			tile.resetFlags();
			tile.labelF.setText("");
		}
		
		startTile = null;
		goalTile = null;
	}

	public void resetPathFlags() {
		for (Tile tile : tiles)
			tile.resetPathFlags();
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		for (Tile tile : tiles) {
			tile.paint(g);
		}
	}

	@Override
	public Dimension getPreferredSize() {
		// A 20 by 20 map asks for 640 by 640 pixels.
		return new Dimension(mapWidth * Tile.WIDTH, mapHeight * Tile.HEIGHT);
	}
	
	private void createMap() {
		for (int y = 0; y < mapHeight; y++) {
			for (int x = 0; x < mapWidth; x++) {
				final int location = y * mapWidth + x;

				tiles[location] = new Tile(tileset, x, y);
				
				add(tiles[location].labelF);
				// Each label is 36 by 16 pixels at its tile's top-left corner.
				tiles[location].labelF.setBounds(x * Tile.WIDTH, y * Tile.HEIGHT, 36, 16);
			}
		}
	}

	public int getMapWidth() {
		return mapWidth;
	}

	public int getMapHeight() {
		return mapHeight;
	}
	
	public boolean isPickStart() {
		return pickStart;
	}

	public void setPickStart(boolean pickStart) {
		this.pickStart = pickStart;
	}

	public boolean isPickGoal() {
		return pickGoal;
	}

	public void setPickGoal(boolean pickGoal) {
		this.pickGoal = pickGoal;
	}
	
	public Tile getStartTile() {
		return startTile;
	}

	public void setStartTile(int x, int y) {
		// The old start mark is removed first, so at most one tile is ever marked as start.
		if (startTile != null) {
			startTile.setStart(false);
		}
		
		// Out-of-range coordinates leave startTile null while the old start is already unmarked,
		// so the map has no start and pick mode stays on.
		startTile = this.getTile(x, y);
		
		// ako je polje u rasponu mape, oznaci kao start
		if (startTile != null) {
			// ako je start i goal ista tocka
			if (startTile == goalTile) {
				// Picking the start on the goal tile removes the goal, so the two never share a
				// tile.
				goalTile.setGoal(false);
				goalTile = null;
			}
			startTile.setStart(true);
			pickStart = false;
			this.updateUI();
		}
	}

	public Tile getGoalTile() {
		return goalTile;
	}

	public void setGoalTile(int x, int y) {
		if (goalTile != null) {
			goalTile.setGoal(false);
		}
		
		goalTile = this.getTile(x, y);
		
		// ako je polje u rasponu mape, oznaci kao goal
		if (goalTile != null) {
			// ako su start i goal ista tocka
			if (goalTile == startTile) {
				// Mirrors setStartTile: placing the goal on the start tile removes the start.
				startTile.setStart(false);
				startTile = null;
			}
			goalTile.setGoal(true);
			pickGoal = false;
			this.updateUI();
		}
	}
}
