/*
 * Draws a window onto a tile map. setTiles, setMap and setWindow supply images, map and window
 * size before drawMap, which finds the tile under the scroll position and hands the grid to
 * drawTiles. Each cell is drawn as its tile image, or filled with color when it lies outside the
 * map or has no image.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Tile map renderer with scrollable viewport support.
 */
public class TileMapRenderer {
	private Image[] tileImages;
	private int tileWidth;
	private int tileHeight;
	public byte[] tileMap;
	private int mapWidth;
	private int mapHeight;
	public int color;
	private int originX;
	private int originY;
	private int visibleCols;
	private int visibleRows;

	public void setTiles (Image[] images, int width, int height) {
		tileImages = images;
		tileWidth = width;
		tileHeight = height;
	}

	public void setWindow (int originX, int originY, int width, int height, boolean clip) {
		this.originX = originX;
		this.originY = originY;
		// Ceiling of the size in tiles plus one, since an offset view shows part of an extra tile:
		// width 100 with 16-pixel tiles gives 8 columns.
		visibleCols = (width + tileWidth - 1) / tileWidth + 1;
		visibleRows = (height + tileHeight - 1) / tileHeight + 1;
	}

	public void setMap (byte[] map, int width, int height) {
		tileMap = map;
		mapWidth = width;
		mapHeight = height;
	}

	public void setTile (int col, int row, byte value) {
		tileMap[row * mapWidth + col] = value;
	}

	public void setTileByIndex (int index, byte value) {
		tileMap[index] = value;
	}

	public void clear() {
		tileImages = null;
		tileMap = null;
	}

	public void drawMap (Graphics graphics, int x, int y, boolean ignoreClip) {
		x -= originX;
		y -= originY;
		// Rounds down for negative offsets, where plain division rounds toward zero: x = -5 with
		// 16-pixel tiles gives -20 / 16 = -1.
		int col0 = x < 0 ? (x + 1 - tileWidth) / tileWidth : x / tileWidth;
		int row0 = y < 0 ? (y + 1 - tileHeight) / tileHeight : y / tileHeight;

		graphics.setColor(color);
		drawTiles(graphics, col0, row0, visibleCols, visibleRows, originX + col0 * tileWidth - x, originY + row0 * tileHeight - y);
	}

	private void drawTiles (Graphics graphics, int col0, int row0, int cols, int rows, int px, int py) {
		for (int dr = 0; dr < rows; ++dr) {
			for (int dc = 0; dc < cols; ++dc) {
				Image image = null;
				if (row0 + dr >= 0 && row0 + dr < mapHeight && col0 + dc >= 0 && col0 + dc < mapWidth) {
					byte tile = tileMap[(row0 + dr) * mapWidth + (col0 + dc)];
					if (tile >= 0 && tile < tileImages.length)
						image = tileImages[tile];
				}

				if (image == null)
					graphics.fillRect(px + dc * tileWidth, py + dr * tileHeight, tileWidth, tileHeight);
				else
					graphics.drawImage(image, px + dc * tileWidth, py + dr * tileHeight, Graphics.TOP | Graphics.LEFT);
			}
		}
	}
}
