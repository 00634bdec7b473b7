/*
 * Holds one grid cell: its coordinates, the wall, start and goal flags set by map editing, and the
 * next, closed and path flags plus an f-score label set by the search. paint draws a 32 by 32
 * piece of the shared tileset and picks the source row from the flags by a fixed priority. Start
 * and goal clear blocking, and blocking cannot be set on them.
 */
package hr.fer.seminar;

import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.JLabel;

public class Tile {
	public static final int WIDTH = 32;
	public static final int HEIGHT = 32;

	private BufferedImage img = null;
	
	private int x;
	private int y;
	
	private boolean blocking = false;
	private boolean start = false;
	private boolean goal = false;
	private boolean next = false;
	private boolean closed = false;
	private boolean path = false;
	
	/**
	 * Added to TileMap's panel at this tile's corner; shows the f score written by the search.
	 */
	public JLabel labelF = new JLabel();

	public Tile(BufferedImage img, int x, int y) {
		this.img = img;
		this.x = x;
		this.y = y;
	}

	public void paint(Graphics g) {
		// Tile (3, 2) is drawn at pixels 96 to 128 across and 64 to 96 down.
		int dx1 = x * WIDTH;
		int dx2 = dx1 + WIDTH;
		int dy1 = y * HEIGHT;
		int dy2 = dy1 + HEIGHT;
		int sx1 = 0;
		int sx2 = WIDTH;
		int sy1 = 0;
		
		// pick the tileset row matching the tile's state
		if (start)
			sy1 = 64;
		else if (goal)
			sy1 = 96;
		else if (path)
			sy1 = 128;
		else if (closed)
			sy1 = 160;
		else if (next)
			sy1 = 192;
		else if (blocking)
			sy1 = 32;

		int sy2 = sy1 + HEIGHT;

		g.drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, null);
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public boolean isBlocking() {
		return blocking;
	}

	public void setBlocking(boolean blocking) {
		// Walls can never be placed on the start or goal tile.
		if (!this.start && !this.goal)
			this.blocking = blocking;
	}

	public boolean isStart() {
		return start;
	}

	public void setStart(boolean start) {
		this.start = start;
		this.blocking = false;
	}

	public boolean isGoal() {
		return goal;
	}

	public void setGoal(boolean goal) {
		this.goal = goal;
		this.blocking = false;
	}
	
	public void resetFlags() {
		this.blocking = false;
		this.goal = false;
		this.start = false;
		
		this.resetPathFlags();
	}

	/**
	 * Clears only the search marks and label, keeping walls, start and goal, so a search can be
	 * rerun on the same map.
	 */
	public void resetPathFlags() {
		this.closed = false;
		this.path = false;
		this.next = false;
        this.labelF.setText("");
	}

	public void setClosed(boolean closed) {
		this.closed = closed;
	}

	public void setPath(boolean path) {
		this.path = path;
	}

	public void setNext(boolean next) {
		this.next = next;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		// Two tiles are equal when their coordinates match.
		if (x == ((Tile) obj).x && y == ((Tile) obj).y) return true;
		return false;
	}
	
	public void setLabelF(int value) {
		labelF.setText(Integer.toString(value));
	}
}
