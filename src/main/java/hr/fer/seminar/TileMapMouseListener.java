/*
 * Turns mouse presses and drags on the map into tile coordinates by dividing the pixel position by
 * the 32-pixel tile size. When a pick mode is on, a left click places the start or goal; otherwise
 * the left button draws walls and the right button erases them.
 */
package hr.fer.seminar;

import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

public class TileMapMouseListener extends MouseAdapter {
	private TileMap tileMap;
	
	public TileMapMouseListener(TileMap tileMap) {
		this.tileMap = tileMap;
	}

	@Override
	public void mousePressed(MouseEvent e) {
		// A press at pixel (70, 40) maps to tile (2, 1).
		int mapX = e.getX() / Tile.WIDTH;
		int mapY = e.getY() / Tile.HEIGHT;
		
		performAction(mapX, mapY, e.getModifiersEx());
	}
	
	@Override
	public void mouseDragged(MouseEvent e) {
		// if pointer is outside of the map area, don't continue
		if (e.getX() >= tileMap.getMapWidth() * Tile.WIDTH || e.getX() < 0
				|| e.getY() >= tileMap.getMapHeight() * Tile.HEIGHT || e.getY() < 0)
			return;

		int mapX = e.getX() / Tile.WIDTH;
		int mapY = e.getY() / Tile.HEIGHT;
		
		performAction(mapX, mapY, e.getModifiersEx());
	}
	
	private void performAction(int mapX, int mapY, int button) {
		// left click
		if (button == InputEvent.BUTTON1_DOWN_MASK) {
			if (tileMap.isPickStart()) {
				tileMap.setStartTile(mapX, mapY);
			} else if (tileMap.isPickGoal()) {
				tileMap.setGoalTile(mapX, mapY);
			} else {
				blockTile(mapX, mapY, true);
			}
		}

		// right click
		if (button == InputEvent.BUTTON3_DOWN_MASK) {
			blockTile(mapX, mapY, false);
		}
	}
	
	private void blockTile(int x, int y, boolean blocking) {
		Tile tile = tileMap.getTile(x, y);
		
		// ako polje postoji i status se promijenio, update UI
		if (tile != null && tile.isBlocking() != blocking) {
			tile.setBlocking(blocking);
			tileMap.updateUI();
		}
	}
}
