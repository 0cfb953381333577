package com.game.android.colorex;

/**
 * A cell of a board: column x and row y, counted from the top left.
 */
public class Cell {
	public int x;
	public int y;

	public Cell(TileView view, int x, int y) {
		this.x = x;
		this.y = y;
	}
}
