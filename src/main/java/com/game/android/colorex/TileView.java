package com.game.android.colorex;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * Base view of the game board: a grid of tile values drawn with the loaded tile drawables, a
 * border of half tiles around it, the preview of the next figure above it and, in multiplayer, the
 * opponent's board at half size beside it. Tile values: 0 empty, 1-9 colours, 10 shadow, 11-19
 * marked colours.
 */
public class TileView extends View {

	/** Board size in tiles: the width comes from the settings, the height is fixed. */
	protected int xTileCount = FlexiTetView.boardColumns;
	protected int yTileCount = 20;
	protected int xHalfTileCount;
	protected int yHalfTileCount;

	/** Tile edge in pixels and the derived sizes, set in FlexiTetView.onSizeChanged. */
	protected int tileSize;
	protected int halfTileSize;
	protected int threeQuarterTileSize;
	protected int tileSpacing;
	protected int xOffset;
	protected int yOffset;

	protected int[][] tileGrid;
	protected int[][] opponentGrid;
	/** The preview: figure patterns are at most four rows and four columns. */
	private int[][] nextGrid = new int[4][4];

	private Drawable[] tileArray = new Drawable[20];
	private Drawable[] borderArray = new Drawable[20];
	private int borderKey = 0;
	private int speed = 0;

	public TileView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TileView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void loadTile(int key, Drawable tile) {
		tileArray[key] = tile;
	}

	public void loadBorderTile(int key, Drawable tile) {
		borderArray[key] = tile;
		borderKey = key;
	}

	public void setSpeed(int speed) {
		this.speed = speed;
	}

	public void setTile(int tileIndex, int x, int y) {
		tileGrid[x][y] = tileIndex;
	}

	public void setNextTile(int tileIndex, int x, int y) {
		nextGrid[x][y] = tileIndex;
	}

	/** Empties the own board and the preview. */
	public void clearBoard() {
		clearGrid(tileGrid);
		clearGrid(nextGrid);
	}

	/** Empties the opponent's board. */
	public void resetGameState() {
		clearGrid(opponentGrid);
	}

	private void clearGrid(int[][] grid) {
		for (int x = 0; x < grid.length; x++) {
			for (int y = 0; y < grid[x].length; y++) {
				grid[x][y] = 0;
			}
		}
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (tileGrid == null) {
			return;
		}
		Drawable border = borderArray[borderKey];
		if (border != null) {
			for (int x = -1; x <= xHalfTileCount; x++) {
				drawTile(canvas, border, xOffset + x * halfTileSize, yOffset - halfTileSize, halfTileSize);
				drawTile(canvas, border, xOffset + x * halfTileSize, yOffset + yTileCount * tileSize, halfTileSize);
			}
			for (int y = 0; y < yHalfTileCount; y++) {
				drawTile(canvas, border, xOffset - halfTileSize, yOffset + y * halfTileSize, halfTileSize);
				drawTile(canvas, border, xOffset + xTileCount * tileSize, yOffset + y * halfTileSize, halfTileSize);
			}
		}
		drawGrid(canvas, tileGrid, xOffset, yOffset, tileSize);
		// the preview sits centred over the board, its bottom row on the border
		int width = 0;
		int height = 0;
		for (int x = 0; x < 4; x++) {
			for (int y = 0; y < 4; y++) {
				if (nextGrid[x][y] > 0) {
					width = Math.max(width, x + 1);
					height = Math.max(height, y + 1);
				}
			}
		}
		drawGrid(canvas, nextGrid, xOffset + (xTileCount * tileSize - width * threeQuarterTileSize) / 2,
				yOffset - halfTileSize - height * threeQuarterTileSize, threeQuarterTileSize);
		// the opponent's board at half size beside ours, on the same floor
		if (!FlexiTetView.singlePlayer) {
			drawGrid(canvas, opponentGrid, xOffset + (xTileCount + 1) * tileSize, yOffset + yTileCount * halfTileSize,
					halfTileSize);
		}
	}

	private void drawGrid(Canvas canvas, int[][] grid, int left, int top, int size) {
		for (int x = 0; x < grid.length; x++) {
			for (int y = 0; y < grid[x].length; y++) {
				int value = grid[x][y];
				if (value > 0 && value < tileArray.length && tileArray[value] != null) {
					drawTile(canvas, tileArray[value], left + x * size, top + y * size, size);
				}
			}
		}
	}

	private void drawTile(Canvas canvas, Drawable tile, int left, int top, int size) {
		tile.setBounds(left, top, left + size, top + size);
		tile.draw(canvas);
	}
}
