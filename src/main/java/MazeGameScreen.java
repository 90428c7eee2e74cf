/*
 * Runs one screen of a maze chase game in which a player and three chasers move through a tile
 * grid, using fixed point where one cell is 32768 units, while items and power items are eaten and
 * a camera follows the player. loadAssets must run first: it decodes palette-indexed sprite sheets
 * into scaled, flipped and tinted frame images, creates the sprites and the renderer, and reads
 * the level data. startLevel then copies that data into the shared static mazeTiles grid and hands
 * the grid to TileMapRenderer along with wall tiles drawn in the level's colours. Each frame,
 * update(n, keys) advances timers, movement, collisions and the phase state, and paint draws the
 * map, sprites, popups and counters from that state. The owner polls isFailed and isCleared to
 * learn when a level has ended.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MazeGameScreen
{
	/**
	 * Set to true by startLevel; nothing in this class clears it.
	 */
	public boolean active;
	/**
	 * Image table given to the renderer. Slots 0-3 are not filled in this class. The next
	 * tileIndices.length slots hold the wall tiles that each fresh startLevel rebuilds, and the
	 * tiles cut from the /ti sheet follow them.
	 */
	private Image[] tiles;
	private Image bonusImage;
	/**
	 * Set when the cleared flash countdown (state -3) runs out; read through isCleared and reset
	 * by startLevel.
	 */
	private boolean cleared;
	/**
	 * Set when the death countdown (state -2) runs out; read through isFailed and reset by
	 * startLevel.
	 */
	private boolean failed;
	/**
	 * Indexed as block base + lastDirection * 3 + animation step. The direction numbering is 0 up,
	 * 1 left, 2 down, 3 right, as the keys set it in update.
	 */
	private Image[] frames;
	private Image fontImage;
	private int fontWidth;
	private Sprite[] ghosts;
	/**
	 * Points for the next frightened chaser caught. Each power item resets it to 20 and each catch
	 * raises it by 20, so three catches give 20, 40 and 60.
	 */
	private int ghostPoints;
	private Sprite player;
	/**
	 * Look-ahead point in maze units, set by computeTarget; only the chaser with ghostIndex 1
	 * steers to it, and only in state 0.
	 */
	private int targetX;
	private int targetY;
	/**
	 * Direction requested by the keys, in the same 0-3 numbering as the sprites, or -1 after a
	 * wall stopped the player.
	 */
	private int direction;
	/**
	 * Extra-life flash: 0 means not yet awarded, a positive value counts down the flash in
	 * milliseconds, and -1 marks it done, so any nonzero value blocks a second award.
	 */
	private int blinkTimer;
	/**
	 * Milliseconds left of a pause; while it is positive, update only runs the phase animation and
	 * returns before any movement.
	 */
	private int phaseTimer;
	/**
	 * Three score popups of four ints each: x and y in maze units, the remaining milliseconds
	 * (inactive when not positive), and the value shown.
	 */
	private int[] popups;
	private int tileSize;
	/**
	 * Camera centre in maze units; paint subtracts half the screen so that this point lands in the
	 * middle of the display.
	 */
	private int cameraX;
	private int cameraY;
	/**
	 * Screen width and height measured in maze units, used to keep the camera from showing space
	 * beyond the maze edges.
	 */
	private int viewW;
	private int viewH;
	/**
	 * Camera lead ahead of the player, grown by 40 units per millisecond toward its heading and
	 * clamped to plus or minus 49152, which is one and a half cells.
	 */
	private int cameraDx;
	private int cameraDy;
	private int margin;
	private int level;
	/**
	 * Phase: -1 get ready, 0 and 1 the two alternating chaser modes, -2 dying, -3 level cleared.
	 */
	private int state;
	/**
	 * Mode-switch countdown in milliseconds. While dying it is reused to pace the spin, and in
	 * state 1 its value also slides the chasers' corner targets.
	 */
	private int timer;
	private int totalItems;
	private int totalPowers;
	/**
	 * Cell indices of the power items that still blink, or -1 for a retired slot. startLevel fills
	 * one slot per power tile, so a level can hold at most four.
	 */
	private int[] powerPositions = new int[4];
	private int itemsEaten;
	private int powersEaten;
	/**
	 * The score counter is drawn while this is positive; every score gain resets it to 2000 ms.
	 */
	private int scoreTimer;
	private TileMapRenderer renderer;
	/**
	 * Counts down to the next 300 ms blink of the power items.
	 */
	public int cycleTimer;
	/**
	 * Per-level wall colours, picked with levelIndex % 5. The primary colour fills the wall body
	 * and the secondary colour seeds the shading palette.
	 */
	private int[] primaryColors = {16758935, 4775676, 4848712, 15787105, 14805742};
	private int[] secondaryColors = {16711680, 4818341, 4826457, 12285789, 10988461};
	/**
	 * Reusable output buffer passed to Main.encodePng for each encoded frame; loadAssets drops it
	 * once loading is done.
	 */
	public byte[] pngBuffer;
	/**
	 * ARGB pixels of the sheet last read by loadSheet, stored row by row with sheetWidth pixels
	 * per row.
	 */
	private int[] pixels;
	private int sheetWidth;
	private int sheetHeight;
	/**
	 * Palette index whose colour keeps alpha 0, or -1 when bit 0 of the sheet's flag byte is
	 * clear.
	 */
	private int transparentIndex;
	/**
	 * Shared state of nextRandom. startLevel reseeds it with 103 * (level + 1), so each start of a
	 * level replays the same sequence.
	 */
	public static int randomSeed;
	private static TileSetData levelData;
	/**
	 * Maze size in cells; startLevel replaces these defaults with values from the level data.
	 */
	private static int mazeWidth = 21;
	private static int mazeHeight = 22;
	/**
	 * Cell codes as the movement code reads them: -1 open; -2 tunnel (open, and half speed for
	 * chasers); 24 the chaser door (open only to callers that pass it as passTile); 25 and 26 the
	 * two blink states of a power item; 27 and up an item; any other value below 25 blocks
	 * movement.
	 */
	private static byte[] mazeTiles;
	/**
	 * Each entry packs four 4-bit shape numbers for one wall tile, top-left in bits 12-15 down to
	 * bottom-right in bits 0-3. buildTileImages only has shapes 0-12.
	 */
	private int[] tileIndices = {257, 8755, 26369, 340, 25171, 10036, 8890, 33201, 35123, 2314, 10161, 33076, 2387, 25098, 25100, 8908, 10177, 3155, 52275, 49460};
	/**
	 * Offset added to every shade value before the palette lookup in buildTileImages.
	 */
	private final int shadeBase;

	/**
	 * Draws back to front: maze, chasers (index 2 first, so chaser 0 lands on top), player, score
	 * popups, the get-ready banner, the extra-life flash and the score. Positions convert from
	 * maze units to pixels as x * tileSize / 32768, written here as / 8 >> 12.
	 */
	public void paint(Graphics g) {
		// Pixel offset of the visible part of the maze
		int offsetX = ((cameraX * tileSize / 8 >> 12) - Main.instance.screenWidth / 2);
		int offsetY = ((cameraY * tileSize / 8 >> 12) - Main.instance.screenHeight / 2);
		g.setClip(0, 0, Main.instance.screenWidth, Main.instance.screenHeight);
		// During the cleared flash the maze alternates every 250 ms between black and drawn, and
		// the sprites are hidden.
		if (state == -3 && (phaseTimer / 250 & 1) != 1) {
			g.setColor(0);
			g.fillRect(0, 0, Main.instance.screenWidth, Main.instance.screenHeight);
		} else {
			drawMaze(g, tileSize, offsetX, offsetY);
		}
		if (state != -3) {
			for (int i = 2; i >= 0; --i) {
				int size = tileSize;
				// Calculate the sprite frame based on the angle
				int frame = ghosts[i].angle * 4 >> 12;
				// Quarters 0-2 map to frames 0-2 and quarter 3 folds back to 1, so the walk cycle
				// runs 0, 1, 2, 1.
				if (frame >= 3)
					frame = 6 - frame - 2;
				frame += ghosts[i].lastDirection * 3;
				// Draw eyes only
				if (ghosts[i].mode == 3 || ghosts[i].mode == 4) {
					// Returning eyes are drawn at 7/10 size, as the eye frames are built; size is
					// only used to centre the image.
					size = size * 7 / 10;
					frame += 60;
				} else if (ghosts[i].state == 1) {
					// In the last 2000 ms of the frightened countdown the chaser is skipped every
					// other 250 ms, so it blinks before turning back.
					if (ghosts[i].countdown <= 2000 && (ghosts[i].countdown / 250 & 1) == 1)
						continue;
					// Frightened frames start at 48; normal chasers use the blocks at 12, 24 and
					// 36 for index 0, 1 and 2.
					frame += 48;
				} else
					frame += 12 * (i + 1);
				if (frames[frame] != null)
					g.drawImage(frames[frame], (ghosts[i].x * tileSize / 8 >> 12) - size / 2 - offsetX, (ghosts[i].y * tileSize / 8 >> 12) - size / 2 - offsetY, Graphics.TOP | Graphics.LEFT);
			}
			int playerFrame = player.angle * 4 >> 12;
			if (playerFrame >= 3)
				playerFrame = 6 - playerFrame - 2;
			playerFrame += player.lastDirection * 3;
			g.drawImage(frames[playerFrame], (player.x * tileSize / 8 >> 12) - tileSize / 2 - offsetX, (player.y * tileSize / 8 >> 12) - tileSize / 2 - offsetY, Graphics.TOP | Graphics.LEFT);
		}
		for (int slot = 2; slot >= 0; --slot) {
			if (popups[slot * 4 + 2] > 0) {
				int value = popups[slot * 4 + 3];
				int digits = digitCount(value);
				// The value is centred on its x by half of 9 pixels per digit.
				drawNumber(g, value, (popups[slot * 4] * tileSize / 8 >> 12) - offsetX - digits * 9 / 2, (popups[slot * 4 + 1] * tileSize / 8 >> 12) - offsetY);
			}
		}
		if (state == -1) {
			// Centred by halving the leftover width and height. The four black copies offset by
			// one pixel around the white text form an outline.
			int textX = (Main.instance.screenWidth - g.getFont().stringWidth("Gjør deg klar!") >> 1);
			int textY = (Main.instance.screenHeight - g.getFont().getHeight() >> 1);
			g.setColor(0);
			g.drawString("Gjør deg klar!", textX + 1, textY, Graphics.TOP | Graphics.LEFT);
			g.drawString("Gjør deg klar!", textX - 1, textY, Graphics.TOP | Graphics.LEFT);
			g.drawString("Gjør deg klar!", textX, textY + 1, Graphics.TOP | Graphics.LEFT);
			g.drawString("Gjør deg klar!", textX, textY - 1, Graphics.TOP | Graphics.LEFT);
			g.setColor(16777215);
			g.drawString("Gjør deg klar!", textX, textY, Graphics.TOP | Graphics.LEFT);
		}
		if (blinkTimer > 0 && (blinkTimer / 250 & 1) == 1) {
			// Shows the bonus image beside font glyph 11 at the top-left margin.
			g.drawImage(bonusImage, this.margin + 1 + 9, this.margin, Graphics.TOP | Graphics.LEFT);
			drawDigit(g, 11, this.margin, this.margin);
			// drawDigit leaves the clip at a 9 by 9 glyph box, so the clip is widened again for
			// the drawing that follows.
			g.setClip(0, 0, Main.instance.screenWidth, Main.instance.screenHeight);
		}
		if (scoreTimer > 0) {
			int digits = digitCount(Main.instance.score);
			// Right-aligned at 10 pixels per digit, the same advance drawNumber uses.
			int scoreX = Main.instance.screenWidth - digits * 10 - this.margin;
			int scoreY = this.margin;
			drawNumber(g, Main.instance.score, scoreX, scoreY);
		}
	}

	private void drawMaze(Graphics g, int size, int offsetX, int offsetY) {
		renderer.drawMap(g, offsetX, offsetY, true);
	}

	/**
	 * Advances the screen by n milliseconds using the key state ks. The order matters: blink
	 * timers and input come first, then the pause countdown, which returns early. Movement, turns,
	 * eating, wall stops, the mode switch and collisions follow, and a death returns early at that
	 * point. The camera, popups and end-of-level checks come last.
	 */
	public void update(int n, KeyState ks) {
		cycleTimer -= n;
		if (cycleTimer <= 0) {
			cycleTimer = 300;
			for (int slot = 3; slot >= 0; --slot) {
				if (powerPositions[slot] >= 0) {
					byte tile = renderer.tileMap[powerPositions[slot]];
					// 51 - tile swaps 25 and 26. A slot whose cell holds neither value has been
					// eaten and is retired with -1.
					if (tile == 25 || tile == 26)
						renderer.setTileByIndex(powerPositions[slot], (byte) (51 - tile));
					else
						powerPositions[slot] = -1;
				}
			}
		}
		// Check if a control key is pressed and change direction
		int previousDirection = direction;
		// The checks run left, right, up, down, so when several keys are active the last one wins.
		if (ks.leftCount > 0 || ks.leftHeld)
			direction = 1;
		if (ks.rightCount > 0 || ks.rightHeld)
			direction = 3;
		if (ks.upCount > 0 || ks.upHeld)
			direction = 0;
		if (ks.downCount > 0 || ks.downHeld)
			direction = 2;
		// Once less than 1500 ms of a pause remain, a direction change or fire cuts it to 1 ms, so
		// it ends in this same call; this never applies while dying.
		if (state != -2 && phaseTimer > 0 && phaseTimer < 1500)
			if (previousDirection != direction || ks.fireCount > 0 || ks.fireHeld)
				phaseTimer = 1;
		// If the game is delayed, update the timer and return
		if (phaseTimer > 0) {
			phaseTimer -= n;
			// If the player died, spin around until the countdown ends
			if (state == -2) {
				// Subtracts 6 ms of spin per elapsed millisecond. With the 1000 set on death, the
				// player turns a quarter about six times a second.
				timer -= 6000 * n / 1000;
				if (timer <= 0) {
					player.lastDirection = player.lastDirection + 1 & 3;
					timer += 1000;
				}
			}
			// Countdown finished
			if (phaseTimer <= 0) {
				// Get ready finished
				if (state == -1)
					state = 0;
				// Player is completely dead
				else if (state == -2)
					failed = true;
				// All items eaten
				else if (state == -3)
					cleared = true;
			}
			// Animations and countdowns handled
			return;
		}
		player.move(n);
		wrapPosition(player);
		// Recompute the target ahead of the player when a new cell is entered
		if (player.hasMovedGrid()) {
			computeTarget();
			player.saveGridPos();
		}
		for (int i = 2; i >= 0; --i) {
			ghosts[i].move(n);
			wrapPosition(ghosts[i]);
		}
		// Allow perpendicular directional movement only at certain positions
		if (player.direction != direction) {
			// classifyTurn returns 2 for a reversal or a stopped player, and the turn is applied
			// at once. It returns 1 once the player is at or past its cell centre, where a
			// perpendicular turn is allowed if the check below passes.
			int turn = classifyTurn(player, direction);
			if (turn == 1) {
				// The turn is taken only on the step that crosses the cell centre beside a side
				// opening, and only when the cell one full step in the new direction is open. The
				// player is then snapped and moved by its snapOffset along the new heading.
				if (isWallAhead(player, player.direction, -1) && canStep(player, direction, 32768, -1)) {
					player.snapToGrid();
					player.direction = direction;
					switch (direction) {
						case 0:
							player.y -= player.snapOffset;
							break;
						case 1:
							player.x -= player.snapOffset;
							break;
						case 2:
							player.y += player.snapOffset;
							break;
						case 3:
							player.x += player.snapOffset;
							break;
					}
				}
			} else if (turn == 2)
				player.direction = direction;
		}
		scoreTimer -= n;
		eatItems();
		// Check if the player is about to hit a wall
		if (!canStep(player, player.direction, 16384, -1)) {
			// Probing half a cell ahead reaches the next cell edge from the centre. Clearing the
			// requested direction as well keeps the player halted until a key sets a new one.
			player.snapToGrid();
			player.direction = -1;
			direction = -1;
		}
		// When the mode timer runs out, the state flips between 0 and 1. startLevel sets timer to
		// 0, so the first running update flips state 0 to 1 at once.
		if ((timer -= n) <= 0) {
			// Switch state, either spread out or seek mode
			if (state == 0)
				state = 1;
			else if (state == 1)
				state = 0;
			if (state == 0) {
				// State 0 lasts (level + 1) * 2500 ms, clamped to 1600..15000: 2500 ms on level 0
				// and 15000 from level 5 on.
				timer = (level + 1) * 2500;
				timer = min(timer, 15000);
				timer = max(timer, 1600);
			} else {
				// State 1 lasts 10000 - 960 * level ms, clamped to 1600..10000: 10000 on level 0,
				// 7120 on level 3 and 1600 from level 9 on.
				timer = 10000 + level * -960;
				timer = min(timer, 10000);
				timer = max(timer, 1600);
			}
		}
		for (int i = 0; i < 3; ++i) {
			// Only roaming chasers (mode 0) can touch the player. A frightened one becomes eyes
			// (mode 3) and pays ghostPoints. A normal one starts the 1500 ms death pause and
			// returns at once, skipping the rest of this update.
			if (ghosts[i].mode == 0)
				if (player.overlaps(ghosts[i])) {
					if (ghosts[i].state == 1) {
						ghosts[i].mode = 3;
						showBonus(ghosts[i].x, ghosts[i].y, ghostPoints);
						ghostPoints += 20;
					} else {
						if (ghosts[i].state == 0) {
							state = -2;
							timer = 1000;
							phaseTimer = 1500;
							return;
						}
					}
				}
			// Each chaser is steered right after its own collision test, in index order.
			updateGhost(ghosts[i], n);
		}
		if (player.lastDirection == 1) {
			// At 40 units per millisecond, the lead takes about 1.2 s to grow from zero to its
			// 49152 limit.
			cameraDx -= n * 40;
			if (cameraDx < -49152)
				cameraDx = -49152;
		} else if (player.lastDirection == 3) {
			cameraDx += n * 40;
			if (cameraDx > 49152)
				cameraDx = 49152;
		}
		if (player.lastDirection == 0) {
			cameraDy -= n * 40;
			if (cameraDy < -49152)
				cameraDy = -49152;
		} else if (player.lastDirection == 2) {
			cameraDy += n * 40;
			if (cameraDy > 49152)
				cameraDy = 49152;
		}
		cameraX = player.x + cameraDx;
		cameraY = player.y + cameraDy;
		// The camera is clamped so that half a screen fits inside the maze on each side. For a
		// maze smaller than the screen, the last clamp wins.
		if (cameraX < viewW / 2)
			cameraX = viewW / 2;
		if (cameraY < viewH / 2)
			cameraY = viewH / 2;
		if (cameraX > (mazeWidth << 15) - (viewW >> 1))
			cameraX = (mazeWidth << 15) - (viewW >> 1);
		if (cameraY > (mazeHeight << 15) - (viewH >> 1))
			cameraY = (mazeHeight << 15) - (viewH >> 1);
		for (int slot = 2; slot >= 0; --slot)
			if (popups[slot * 4 + 2] > 0) {
				popups[slot * 4 + 2] -= n;
				// Popups rise 24576 units per second, which is three quarters of a cell.
				popups[slot * 4 + 1] -= 24576 * n / 1000;
			}
		// Check if level complete
		if (itemsEaten == totalItems && powersEaten == totalPowers) {
			// Set once; afterwards phaseTimer > 0 makes update return early until cleared is set.
			state = -3;
			phaseTimer = 3000;
		}
		// Award a bonus upon reaching a score of 500
		if (blinkTimer == 0) {
			// Crossing 500 points gives one extra life and a 3000 ms flash. Later updates never
			// award it again, because blinkTimer stays nonzero unless resetView sets it back to 0.
			if (Main.instance.score >= 500) {
				blinkTimer = 3000;
				Main.instance.lives++;
			}
		} else if (blinkTimer > 0) {
			blinkTimer -= n;
			// A decrement that lands exactly on 0 would re-arm the award, so the timer becomes -1
			// instead.
			if (blinkTimer == 0)
				blinkTimer = -1;
		}
	}

	/**
	 * Adds points to the score, pauses play for 500 ms and starts a popup 2048 units (one
	 * sixteenth of a cell) above x, y. It takes the highest free slot and overwrites slot 2 when
	 * all three are in use.
	 */
	private void showBonus(int x, int y, int points) {
		int slot;
		for (slot = 2; slot >= 0 && popups[slot * 4 + 2] > 0; --slot)
			;
		if (slot < 0)
			slot = 2;
		phaseTimer = 500;
		Main.instance.score += points;
		scoreTimer = 2000;
		popups[slot * 4] = x;
		popups[slot * 4 + 1] = y - 2048;
		popups[slot * 4 + 2] = 1500;
		popups[slot * 4 + 3] = points;
	}

	/**
	 * This walks from the player's next cell in its heading until it reaches a side opening, or a
	 * wall where the target becomes two tiles behind the player. The aim-ahead ghost (ghost 1)
	 * chases this point.
	 */
	private void computeTarget() {
		int x = player.x;
		int y = player.y;
		int dir = player.direction;
		// A stopped player (direction -1) leaves the target at its own position.
		if (dir != -1) {
			int blocked = 0;
			// The walk starts from the cell next to the player's cell, in its heading.
			int col = x >> 15;
			int row = y >> 15;
			switch (dir) {
				case 0:
					--row;
					break;
				case 1:
					--col;
					break;
				case 2:
					++row;
					break;
				case 3:
					++col;
					break;
			}
			do {
				// Leaving the maze ends the walk, and the target becomes the centre of that
				// outside cell.
				if (col < 0 || row < 0 || col >= mazeWidth || row >= mazeHeight)
					break;
				// Stop at the next side opening or wall
				if (dir == 2 || dir == 0) {
					byte side = mazeTiles[row * mazeWidth + col - 1];
					// Open here means -1 or 25 and up. Tunnels (-2) and the door (24) count as
					// walls, unlike in isFree.
					if (side == -1 || side >= 25)
						break;
					byte center = mazeTiles[row * mazeWidth + col];
					if ((center == -1 || center >= 25) == false) {
						blocked = 1;
						break;
					}
					side = mazeTiles[row * mazeWidth + col + 1];
					if (side == -1 || side >= 25)
						break;
				}
				if (dir == 1 || dir == 3) {
					byte side = mazeTiles[row * mazeWidth + col - mazeWidth];
					if (side == -1 || side >= 25)
						break;
					byte center = mazeTiles[row * mazeWidth + col];
					if ((center == -1 || center >= 25) == false) {
						blocked = 1;
						break;
					}
					side = mazeTiles[row * mazeWidth + col + mazeWidth];
					if (side == -1 || side >= 25)
						break;
				}
				switch (dir) {
					case 0:
						--row;
						break;
					case 1:
						--col;
						break;
					case 2:
						++row;
						break;
					case 3:
						++col;
						break;
				}
			}
			while (true);
			// If a wall was hit, target a point behind the player
			if (blocked != 0) {
				x = player.x;
				y = player.y;
				switch (player.lastDirection) {
					case 0:
						// 65536 is two cells, measured against lastDirection so that it points
						// back along the player's travel.
						y += 65536;
						break;
					case 1:
						x += 65536;
						break;
					case 2:
						y -= 65536;
						break;
					case 3:
						x -= 65536;
						break;
				}
			} else {
				// Centre of the stopping cell: column 5, row 7 gives (5 * 32768 + 16384, 7 * 32768
				// + 16384) = (180224, 245760).
				x = col << 15;
				y = row << 15;
				x += 16384;
				y += 16384;
			}
		}
		targetX = x;
		targetY = y;
	}

	/**
	 * Eats whatever sits in the player's current cell and updates the counts, the score and the
	 * chasers. It does nothing while the player is in a tunnel beyond the maze edges, where the
	 * cell index would be out of range.
	 */
	private void eatItems() {
		// Calculate grid position
		if (player.x >= 0 && player.x < mazeWidth << 15 && player.y >= 0 && player.y < mazeHeight << 15) {
			int col = player.x >> 15;
			int row = player.y >> 15;
			int index = row * mazeWidth + col;
			// Consume grid item if present
			if (mazeTiles[index] >= 27) {
				// Items are worth 1 point and power items 5; the cell is cleared through the
				// renderer.
				renderer.setTile(col, row, (byte) -1);
				++itemsEaten;
				++Main.instance.score;
				scoreTimer = 2000;
			} else {
				// Consume power item if present
				if (mazeTiles[index] == 25 || mazeTiles[index] == 26) {
					renderer.setTile(col, row, (byte) -1);
					++powersEaten;
					Main.instance.score += 5;
					scoreTimer = 2000;
					// Frighten ghosts if they are not eyes
					for (int i = 2; i >= 0; --i)
						if (ghosts[i].mode != 3 && ghosts[i].mode != 4) {
							// XOR with 2 reverses a direction (0 and 2 swap, as do 1 and 3), so
							// roaming chasers turn back.
							if (ghosts[i].mode == 0)
								ghosts[i].direction = ghosts[i].direction ^ 2;
							ghosts[i].state = 1;
							// Frightened time starts at 6720 ms and shrinks by 960 ms per level,
							// with an 800 ms floor: 6720 ms on level 0, 960 on level 6, and 800
							// from level 7 on.
							ghosts[i].countdown = max(6720 - level * 960, 800);
						}
					// Each power item speeds up chaser 0 by (level << 12) / 300, capped at 81: 0
					// on level 0, 40 on level 3 and 81 from level 6 on. The gain lasts until the
					// next init.
					ghosts[0].speed += min((level << 12) / 300, 81);
					ghostPoints = 20;
				}
			}
		}
	}

	/**
	 * Lets a sprite run up to one cell beyond any maze edge, then moves it across by the maze size
	 * plus two cells. With a width of 21 cells (688128), x = -32769 becomes 720895, just inside
	 * the far side's outer cell.
	 */
	private void wrapPosition(Sprite s) {
		int width = mazeWidth << 15;
		int height = mazeHeight << 15;
		if (s.x < -32768)
			s.x += width + 65536;
		if (s.x > width + 32768)
			s.x -= width + 65536;
		if (s.y < -32768)
			s.y += height + 65536;
		if (s.y > height + 32768)
			s.y -= height + 65536;
	}

	/**
	 * Dispatches on the chaser's mode. Roaming chasers (mode 0) steer through moveGhost only in
	 * states 0 and 1. Modes 1, 2 and 4 only watch for the moment to change mode while the sprite's
	 * own move carries them.
	 */
	private void updateGhost(Sprite s, int n) {
		if (s.mode != 0) {
			switch (s.mode) {
			// Sprite is waiting
			case 1:
				s.timeout -= n;
				// Check if it can turn up to be free
				if (s.timeout <= 0)
					if (classifyTurn(s, 0) == 1)
						if (canStep(s, 0, 32768, 24)) {
							// Leaving the pen needs the chaser to be at or past a cell centre with
							// the cell above open, the door counting as open; it then heads up in
							// mode 2.
							s.snapToGrid();
							s.direction = 0;
							s.mode = 2;
						}
				// Check if path is blocked
				if (!canStep(s, s.direction, 16384, -1)) {
					// While waiting, the chaser paces sideways and turns around at each wall.
					s.snapToGrid();
					if (s.direction == 1) {
						s.direction = 3;
						return;
					}
					if (s.direction == 3) {
						s.direction = 1;
						return;
					}
				}
				break;
			// Sprite is exiting the centre
			case 2:
				// Back to normal when passed exit
				if (!canStep(s, s.direction, 16384, 24)) {
					s.snapToGrid();
					s.mode = 0;
					return;
				}
				break;
			// Sprite is returning to centre
			case 3:
				moveGhost(s);
				return;
			// Sprite is back at center
			case 4:
				// Back to wiggling around
				if (!canStep(s, s.direction, 16384, 24)) {
					s.snapToGrid();
					// reset is passed 1 or 3, a left or right heading chosen by the next random
					// bit.
					s.reset(1 + (nextRandom() & 1) * 2);
					return;
				}
				break;
			}
		} else {
			switch (s.state) {
			// Sprite is seeking
			case 0:
			// Sprite is scattering
			case 1:
				moveGhost(s);
				return;
			}
		}
	}

	/**
	 * Steers a chaser at junctions. It first works out a target offset in cells from the phase,
	 * its index and its mode, then tries directions in order of preference, avoiding reversal and
	 * walls. It acts only while the sprite is inside the maze, so a chaser in a tunnel beyond the
	 * edge keeps its heading.
	 */
	private void moveGhost(Sprite s) {
		int previousDir = s.direction;
		int startX = s.x;
		int startY = s.y;
		if (s.x >= 0 && s.x < mazeWidth << 15 && s.y >= 0 && s.y < mazeHeight << 15) {
			int passTile = -1;
			// Returning eyes may pass through the door
			if (s.mode == 3)
				passTile = 24;
			// Stop if the path ahead is blocked
			if (!canStep(s, previousDir, 16384, passTile)) {
				s.snapToGrid();
				s.direction = -1;
			}
			boolean enteredCell = s.hasMovedGrid();
			// The sprite has just entered a new cell
			if (enteredCell) {
				int col = s.x >> 15;
				int row = s.y >> 15;
				// Move at half speed inside tunnels
				s.halfSpeed = false;
				if (mazeTiles[row * mazeWidth + col] == -2)
					s.halfSpeed = true;
				// Eyes reached the door
				if (s.mode == 3 && mazeTiles[row * mazeWidth + col] == 24) {
					s.mode = 4;
					return;
				}
			}
			// Choose a new direction at a junction or when stopped
			if (enteredCell && isWallAhead(s, previousDir, passTile) || s.direction == -1) {
				// A new direction is chosen on the step that crosses a cell centre beside a side
				// opening, or whenever the sprite is stopped.
				int dx = 0;
				int dy = 0;
				// Target same destination as the player
				if (state == 0) {
					// In state 0, chaser 1 aims at the look-ahead point, chaser 0 at the player,
					// and chaser 2 at the player offset by random amounts.
					if (s.ghostIndex == 1) {
						dx = (targetX >> 15) - (s.x >> 15);
						dy = (targetY >> 15) - (s.y >> 15);
					} else {
						dx = (player.x >> 15) - (s.x >> 15);
						dy = (player.y >> 15) - (s.y >> 15);
						// Randomise destination to add irregular movement
						if (s.ghostIndex > 0) {
							// For ghosts above ghost 1, 0..15 tiles are added to both axes, so the
							// chase target is biased down and right.
							dx += abs(nextRandom()) & 15;
							dy += abs(nextRandom()) & 15;
						}
					}
					// State is scatter
				} else {
					// Target corner
					if (s.ghostIndex == 0) {
						// With a 21 by 22 maze, chaser 0 aims at columns 5-14 in row 5, chaser 1
						// at columns 3-7 in row 16, and chaser 2 at columns 13-17 in row 16. The
						// column steps every 2048 ms of the timer.
						dx = mazeWidth / 2 - mazeWidth / 4 + (timer >> 11) % (mazeWidth / 2);
						dy = mazeHeight / 4;
					} else if (s.ghostIndex == 1) {
						dx = mazeWidth / 4 - mazeWidth / 8 + (timer >> 11) % (mazeWidth / 4);
						dy = mazeHeight * 3 / 4;
					} else {
						dx = mazeWidth * 3 / 4 - mazeWidth / 8 + (timer >> 11) % (mazeWidth / 4);
						dy = mazeHeight * 3 / 4;
					}
					dx -= s.x >> 15;
					dy -= s.y >> 15;
					// Chase the player when in sight
					if (s.state != 1 && s.mode != 3) {
						// A normal chaser that is not eyes and sees the player along an open row
						// or column drops its corner target and chases.
						int ghostCol = s.x >> 15;
						int ghostRow = s.y >> 15;
						int playerCol = player.x >> 15;
						int playerRow = player.y >> 15;
						// Check if sprite is in the same column as the player
						if (ghostCol == playerCol) {
							int from = playerRow;
							int to = ghostRow;
							if (from > to) {
								from = ghostRow;
								to = playerRow;
							}
							// Target player if no wall is in between
							while (from <= to && isFree(playerCol, from, -1))
								++from;
							// The scan stops at the first blocked cell, so getting past to means
							// every cell between the two is open.
							if (from > to) {
								dx = (player.x >> 15) - (s.x >> 15);
								dy = (player.y >> 15) - (s.y >> 15);
							}
							// Check if sprite is in the same row as the player
						} else if (ghostRow == playerRow) {
							int from = playerCol;
							int to = ghostCol;
							if (from > to) {
								from = ghostCol;
								to = playerCol;
							}
							// Target player if no wall is in between
							while (from <= to && isFree(from, ghostRow, -1))
								++from;
							if (from > to) {
								dx = (player.x >> 15) - (s.x >> 15);
								dy = (player.y >> 15) - (s.y >> 15);
							}
						}
					}
				}
				// Eyes head to cell (10, 10), the cell holding the start position 344064 (10.5
				// cells) that startLevel uses.
				if (s.mode == 3) {
					dx = 10 - (s.x >> 15);
					dy = 10 - (s.y >> 15);
					// Fleeing
				} else if (s.state == 1) {
					// Frightened chasers negate the offset to move away from the same target.
					dx = -dx;
					dy = -dy;
				}
				// Horizontal and vertical directions towards the target
				int horizontal = dx > 0 ? 3 : 1;
				// With a dx of 0 the horizontal choice is left, and with a dy of 0 this choice is
				// up.
				int vertical = dy > 0 ? 2 : 0;
				int preferred = vertical;
				int alternative = horizontal;
				int fallback = previousDir;
				// Set preferred direction based on what variable is larger
				if (abs(dx) > abs(dy)) {
					// Only a strictly larger horizontal offset puts horizontal first; ties stay
					// vertical.
					preferred = horizontal;
					alternative = vertical;
				}
				// Snap position to grid to allow immediate direction change
				s.snapToGrid();
				// By Java precedence, the loop condition reads as (tries < 5 and the candidate
				// reverses previousDir) or the cell one step ahead is blocked. Candidates come in
				// this order: preferred, alternative, the previous heading, then each next number
				// mod 4, counting attempts. After five attempts the chaser simply reverses.
				int tries = 0;
				// Skip reversing and blocked directions
				while (tries < 5 && previousDir != preferred && (previousDir & 1) == (preferred & 1) || !canStep(s, preferred, 32768, passTile)) {
					// Check backup option
					if (alternative != -1) {
						preferred = alternative;
						alternative = -1;
						continue;
					}
					// Check previous direction
					if (fallback != -1) {
						preferred = fallback;
						fallback = -1;
						continue;
					}
					// Try the next direction
					preferred++;
					tries++;
					preferred &= 3;
				}
				// Reverse if no other direction was found
				if (tries >= 5)
					preferred = previousDir ^ 2;
				// Set new direction if required
				if (s.direction != preferred) {
					s.direction = preferred;
					s.snapToGrid();
				} else {
					// Keeping the heading restores the position from before the snap, so the
					// sprite is not pulled to the centre.
					s.x = startX;
					s.y = startY;
				}
				s.saveGridPos();
			}
		}
	}

	/**
	 * Returns true only on the step where the sprite crosses its cell centre in direction dir,
	 * going from prevX/prevY to x/y, and a neighbour cell to either side is open (negative, 25 or
	 * more, or passTile). Callers use this to detect junctions. Heading down with a previous
	 * offset of -1384 from the centre and a current offset of 616 counts as a crossing, so the
	 * cells to the left and right are checked.
	 */
	private boolean isWallAhead(Sprite sp, int dir, int passTile) {
		int centerX = (sp.x >> 15 << 15) + 16384;
		int centerY = (sp.y >> 15 << 15) + 16384;
		int dx = sp.x - centerX;
		int dy = sp.y - centerY;
		int prevDx = sp.prevX - centerX;
		int prevDy = sp.prevY - centerY;
		boolean gridCrossed = false;
		switch (dir) {
			case 0:
				if (prevDy >= 0 && dy < 0) {
					gridCrossed = true;
				}
				break;
			case 1:
				if (prevDx >= 0 && dx < 0) {
					gridCrossed = true;
				}
				break;
			case 2:
				if (prevDy <= 0 && dy > 0) {
					gridCrossed = true;
				}
				break;
			case 3:
				if (prevDx <= 0 && dx > 0) {
					gridCrossed = true;
				}
				break;
		}
		if (gridCrossed) {
			int col = sp.x >> 15;
			int row = sp.y >> 15;
			if (dir == 2 || dir == 0) {
				byte side = mazeTiles[row * mazeWidth + col - 1];
				if (side < 0 || side >= 25 || side == passTile) {
					return true;
				}
				side = mazeTiles[row * mazeWidth + col + 1];
				if (side < 0 || side >= 25 || side == passTile) {
					return true;
				}
			}

			if (dir == 1 || dir == 3) {
				byte side = mazeTiles[row * mazeWidth + col - mazeWidth];
				if (side < 0 || side >= 25 || side == passTile) {
					return true;
				}
				side = mazeTiles[row * mazeWidth + col + mazeWidth];
				if (side < 0 || side >= 25 || side == passTile) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns 2 when newDir lies on the same axis as the heading or the sprite is stopped. Returns
	 * 1 for a perpendicular turn once the sprite is at or past its cell centre along its heading,
	 * otherwise 0, and always 0 outside the maze. Heading left in column 3 at offset 10000, x +
	 * 16384 is still in column 3, so 1; at offset 20000 it reaches column 4, so 0.
	 */
	private int classifyTurn(Sprite s, int newDir) {
		// Check if the position is inside the game area
		if (s.x >= 0 && s.x < mazeWidth << 15 && s.y >= 0 && s.y < mazeHeight << 15) {
			// Moving horizontally, turning vertically
			if ((s.direction == 1 || s.direction == 3) && (newDir == 0 || newDir == 2)) {
				int shifted;
				if (s.direction == 1)
					shifted = s.x + 16384;
				else
					shifted = s.x - 16384;
				if (s.x >> 15 == shifted >> 15)
					return 1;
				// Moving vertically, turning horizontally
			} else if ((s.direction == 0 || s.direction == 2) && (newDir == 1 || newDir == 3)) {
				int shifted;
				if (s.direction == 0)
					shifted = s.y + 16384;
				else
					shifted = s.y - 16384;
				if (s.y >> 15 == shifted >> 15)
					return 1;
			} else
				// Directions on the same axis
				return 2;
			return 0;
		}
		return 0;
	}

	/**
	 * Tests the cell holding the point distance units ahead in dir. From a centred sprite, 16384
	 * reaches the next cell edge and 32768 the centre of the next cell. An unknown dir tests the
	 * sprite's own cell.
	 */
	private boolean canStep(Sprite s, int dir, int distance, int passTile) {
		int x = s.x;
		int y = s.y;
		switch (dir) {
			case 0:
				y -= distance;
				break;
			case 1:
				x -= distance;
				break;
			case 2:
				y += distance;
				break;
			case 3:
				x += distance;
				break;
		}
		return isFree(x >> 15, y >> 15, passTile);
	}

	/**
	 * Open cells are -1, -2, 25 and up, or passTile. Anything outside the maze counts as open, so
	 * sprites can leave through tunnels.
	 */
	private boolean isFree(int col, int row, int passTile) {
		// Cells outside the game area are free
		if (col >= 0 && row >= 0 && col < mazeWidth && row < mazeHeight) {
			byte tile = mazeTiles[row * mazeWidth + col];
			if (tile != -1 && tile < 25 && tile != -2 && tile != passTile)
				return false;
		}
		return true;
	}

	public boolean isFailed() {
		return failed;
	}

	public boolean isCleared() {
		return cleared;
	}

	/**
	 * Prepares level levelIndex, wrapping through the stored levels, and needs loadAssets to have
	 * run. With keepMaze, the grid, eaten items and wall images stay as they were, so a restart
	 * after death keeps progress. Otherwise the grid is copied fresh, items and power items are
	 * counted, and the wall tiles are rebuilt in the level's colours. Sprites, camera, popups and
	 * the random seed are reset in both cases.
	 */
	public void startLevel(int levelIndex, boolean keepMaze) {
		cameraDy = 0;
		cameraDx = 0;
		cleared = false;
		failed = false;
		scoreTimer = 0;
		phaseTimer = 2000;
		state = -1;
		active = true;
		level = levelIndex;
		timer = 0;
		mazeWidth = levelData.tileWidths[0];
		// The height follows from the stored grid length divided by the width, which the first
		// entry of tileWidths sets for all levels.
		mazeHeight = levelData.tiles[levelIndex % levelData.tiles.length].length / mazeWidth;
		// The shared grid array is reused unless it is too short for this level.
		if (mazeTiles == null || mazeTiles.length < levelData.tiles[levelIndex % levelData.tiles.length].length)
			mazeTiles = new byte[levelData.tiles[levelIndex % levelData.tiles.length].length];
		if (!keepMaze) {
			itemsEaten = 0;
			powersEaten = 0;
			totalItems = 0;
			for (int i = 0; i < 4; ++i)
				powerPositions[i] = -1;
			int powerCount = 0;
			totalPowers = 0;
			for (int i = levelData.tiles[levelIndex % levelData.tiles.length].length - 1; i >= 0; --i) {
				mazeTiles[i] = levelData.tiles[levelIndex % levelData.tiles.length][i];
				if (mazeTiles[i] >= 27)
					++totalItems;
				else if (mazeTiles[i] == 25 || mazeTiles[i] == 26) {
					++totalPowers;
					powerPositions[powerCount++] = i;
				}
			}
			// Delete old wall images
			for (int i = 0; i < tileIndices.length; ++i)
				tiles[4 + i] = null;
			// The old wall images are released before the new ones are drawn, so both sets are not
			// held at once.
			System.gc();
			// Build the wall tiles in the level's colours
			Image[] wallTiles = buildTileImages(tileSize, 0, primaryColors[levelIndex % primaryColors.length], secondaryColors[levelIndex % secondaryColors.length], tileIndices);
			System.arraycopy(wallTiles, 0, tiles, 4, wallTiles.length);
			wallTiles = null;
			renderer.setTiles(tiles, tileSize, tileSize);
			renderer.setMap(mazeTiles, mazeWidth, mazeHeight);
		}
		// Initialise sprites
		randomSeed = 103 * (levelIndex + 1);
		// Chasers start at cell position (10.5, 10.5), heading left or right. Their speed grows by
		// 4096 / 14 per level, is lower by 512 for each higher index, and is capped at 4915: level
		// 0 gives 3932, 3420 and 2908.
		for (int i = 2; i >= 0; --i)
			ghosts[i].init(344064, 344064, 1 + (nextRandom() & 1) * 2, min(3932 + (levelIndex << 12) / 14 - (i << 12) / 8, 4915));
		// The player starts at cell position (10.5, 12.5), heading left with speed 4096.
		player.init(344064, 409600, 1, 4096);
		direction = 1;
		cameraX = player.x;
		cameraY = player.y;
		// -1 marks all three popups inactive.
		for (int i = 11; i >= 0; --i)
			popups[i] = -1;
	}

	public void redraw() {
		renderer.clear();
	}

	/**
	 * Rebinds the tile images and a full-screen window to the renderer, and re-arms the 500-point
	 * extra life.
	 */
	public void resetView() {
		blinkTimer = 0;
		renderer.setTiles(tiles, tileSize, tileSize);
		renderer.setWindow(0, 0, Main.instance.screenWidth, Main.instance.screenHeight, false);
	}

	/**
	 * Loads every image and the level data in a fixed order: font, wall sheet, player sheet,
	 * chaser sheet, then sprites and levels. A font load error is ignored.
	 */
	public void loadAssets() {
		try {
			fontImage = Image.createImage("/n");
			fontWidth = fontImage.getWidth();
		} catch (Exception e) {
		}
		// scale is a 12-bit fixed-point factor of (screenWidth / 16) / 8. A 240-pixel-wide screen
		// gives 7680, so tiles and sprites are 30 pixels and the bonus image is 15.
		int scale = 4096 * (Main.instance.screenWidth / 16) / 8;
		// The margin is 1/64 of the shorter screen side, 3 pixels on a 240 by 320 screen.
		this.margin = min(Main.instance.screenWidth, Main.instance.screenHeight) >> 6;
		tileSize = 16 * scale >> 12;
		tiles = loadSprites("/ti", 16, tileSize, 0, -1, false, false);
		renderer = new TileMapRenderer();
		// Frames 0-11 player, 12-47 ghosts, 48-59 frightened ghosts, 60-71 eyes
		frames = new Image[72];
		loadSheet("/p");
		Main.addProgress(this.sheetWidth * this.sheetHeight / 256);
		// Player sheet: cells 0-2 face right and, mirrored, left; cells 3-5 face up and 6-8 down.
		// Cell 2 at half scale doubles as the bonus image.
		bonusImage = buildFrames(16, 16 * (scale / 2) >> 12, 2, 1, false, false, -1)[0];
		// Load Pacman sprites
		setFrames(buildFrames(16, 16 * scale >> 12, 0, 3, false, false, -1), 3);
		setFrames(buildFrames(16, 16 * scale >> 12, 0, 3, true, false, -1), 1);
		setFrames(buildFrames(16, 16 * scale >> 12, 3, 3, false, false, -1), 0);
		setFrames(buildFrames(16, 16 * scale >> 12, 6, 3, false, false, -1), 2);
		loadSheet("/g");
		Main.addProgress(this.sheetWidth * this.sheetHeight / 256);
		// Load ghost sprites
		buildFrames(16, 16 * scale >> 12, 0, 3, false, false, 0);
		buildFrames(16, 16 * scale >> 12, 3, 3, false, false, 1);
		buildFrames(16, 16 * scale >> 12, 6, 3, false, false, 2);
		int tileUnit = 4096 * tileSize / 8;
		// Ratio between screen and tile size
		viewW = FixedPoint.fixedDivide(Main.instance.screenWidth << 12, tileUnit);
		viewH = FixedPoint.fixedDivide(Main.instance.screenHeight << 12, tileUnit);
		ghosts = new Sprite[3];
		for (int i = 2; i >= 0; --i) {
			ghosts[i] = new Sprite();
			ghosts[i].ghostIndex = i;
		}
		player = new Sprite();
		popups = new int[12];
		// The encode buffer and the sheet pixels are only needed while loading.
		pngBuffer = null;
		byte[] levelBytes = GameCanvas.readResource("/l", null);
		levelData = new TileSetData(levelBytes);
		pixels = null;
	}

	/**
	 * Stores three animation images as the block for direction dir.
	 */
	private void setFrames(Image[] images, int dir) {
		for (int i = 2; i >= 0; --i)
			frames[dir * 3 + i] = images[i];
	}

	/**
	 * Reads until length bytes are in buffer or the stream reports its end (-1). Returns the count
	 * actually read, which is smaller only at the end of the stream.
	 */
	private int readFully(InputStream in, byte[] buffer, int length) throws IOException {
		int read = 0;
		int total = 0;
		while (total < length && read >= 0) {
			read = in.read(buffer, total, length - total);
			if (read > 0)
				total += read;
		}
		return total;
	}

	/**
	 * Cuts frames from the sheet at path as plain mutable images. It places them after the four
	 * reserved slots and the tileIndices.length wall slots, leaving those slots null for
	 * startLevel to fill. A count of -1 takes every cell.
	 */
	private Image[] loadSprites(String path, int srcSize, int destSize, int first, int count, boolean flipX, boolean flipY) {
		loadSheet(path);
		Main.addProgress(this.sheetWidth * this.sheetHeight / 256);
		Image[] sprites = buildFrames(srcSize, destSize, first, count, flipX, flipY, -2);
		Image[] result = new Image[4 + tileIndices.length + sprites.length];
		System.arraycopy(sprites, 0, result, 4 + tileIndices.length, sprites.length);
		sprites = null;
		return result;
	}

	/**
	 * Decodes a palette sheet into pixels. The layout is a flag byte (bit 0 means it has
	 * transparency), the transparent index, width and height as little-endian 16-bit values, the
	 * colour count minus one, RGB triples, and then one palette index per pixel. Every colour
	 * except the transparent one gets alpha 255. Errors are swallowed, leaving pixels null or
	 * partly filled.
	 */
	public void loadSheet(String path) {
		byte[] buffer = new byte[1024];
		pixels = null;
		System.gc();
		InputStream stream = null;
		try {
			stream = getClass().getResourceAsStream(path);
			int flags = stream.read();
			transparentIndex = stream.read();
			if ((flags & 1) == 0) {
				transparentIndex = -1;
			}
			sheetWidth = stream.read();
			sheetWidth |= stream.read() << 8;
			sheetHeight = stream.read();
			sheetHeight |= stream.read() << 8;
			// A count byte of 255 means 256 colours, or 768 palette bytes, which fits the
			// 1024-byte buffer.
			int colorCount = stream.read() + 1;
			int[] palette = new int[colorCount];
			readFully(stream, buffer, colorCount * 3);
			for (int i = 0; i < colorCount; ++i) {
				palette[i] = (buffer[i * 3] & 255) << 16 | (buffer[i * 3 + 1] & 255) << 8 | buffer[i * 3 + 2] & 255;
				if (i != transparentIndex) {
					palette[i] |= -16777216;
				}
			}
			pixels = new int[sheetHeight * sheetWidth];
			int total = sheetHeight * sheetWidth;
			int pos = 0;
			while (pos < total) {
				int read = min(buffer.length, total - pos);
				read = readFully(stream, buffer, read);
				// Map palette indices to colours
				for (int i = 0; i < read; ++i) {
					pixels[pos++] = palette[buffer[i] & 255];
				}
			}
		} catch (Throwable e) {
		} finally {
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (Throwable e) {
			}
		}
		buffer = null;
	}

	/**
	 * Slices the sheet into srcSize squares numbered row by row. For cells first to first + count
	 * - 1 (the whole sheet when count is negative), each is copied, scaled to destSize, flipped
	 * and handed to createFrameImage with kind. The work buffer holds the larger of the source and
	 * target squares, so scaleImage never needs to allocate.
	 */
	private Image[] buildFrames(int srcSize, int destSize, int first, int count, boolean flipX, boolean flipY, int kind) {
		int columns = sheetWidth / srcSize;
		int rows = sheetHeight / srcSize;
		int end = count < 0 ? columns * rows : first + count;
		Image[] images = new Image[end - first];
		int bufferSize = srcSize * srcSize;
		if (bufferSize < destSize * destSize) {
			bufferSize = destSize * destSize;
		}
		int[] buffer = new int[bufferSize];
		int out = 0;
		for (int index = first; index < end; ++index) {
			int col = index % columns;
			int row = index / columns;
			copyRegion(pixels, sheetWidth, srcSize * col, srcSize * row, srcSize, srcSize, buffer);
			if (srcSize != destSize) {
				// scaleImage may return a new array, so its result replaces buffer.
				buffer = scaleImage(buffer, srcSize, srcSize, destSize, destSize);
			}
			flipPixels(buffer, destSize, destSize, flipX, flipY);
			images[out++] = createFrameImage(buffer, destSize, destSize, index, kind, srcSize * srcSize);
		}
		buffer = null;
		System.gc();
		return images;
	}

	/**
	 * Kind -1 encodes the pixels as PNG for an immutable image with transparency. Kind -2 paints
	 * them one by one onto a mutable image, where Graphics.setColor ignores the alpha byte. Kinds
	 * 0-2 build chaser frames straight into frames and return null, making five variants per cell:
	 * step 0 plain, steps 1 and 2 reusing the step 0 images, step 3 tinted, and step 4 tinted and
	 * shrunk to 7/10. The variants land in the blocks at 12, 24, 36, 48 and 60.
	 */
	private Image createFrameImage(int[] data, int width, int height, int index, int kind, int srcArea) {
		if (kind == -1) {
			pngBuffer = Main.encodePng(data, 0, width, height, (byte) 1, pngBuffer);
			Image image = Image.createImage(pngBuffer, 0, pngBuffer.length);
			Main.addProgress(1);
			return image;
		} else if (kind == -2) {
			Image image = Image.createImage(width, height);
			Graphics g = image.getGraphics();
			int pos = width * height - 1;
			for (int y = height - 1; y >= 0; --y)
				for (int x = width - 1; x >= 0; --x) {
					g.setColor(data[pos--]);
					g.fillRect(x, y, 1, 1);
				}
			Main.addProgress(1);
			return image;
		} else {
			// Make copy of image pixels
			int[] source = new int[width * height];
			for (int i = source.length - 1; i >= 0; --i) {
				source[i] = data[i];
			}
			// Ghost frames facing right and, mirrored, left
			if (kind == 0) {
				for (int step = 0; step <= 4; ++step) {
					// Blue tint for the later variants
					int tint = 0;
					if (step >= 3) {
						tint = 3182847;
					}
					// Add shrink effect
					if (step > 3) {
						// source is exactly width * height, so shrinking happens in place, and the
						// smaller size then holds for the rest of the loop.
						scaleImage(source, width, height, width * 7 / 10, height * 7 / 10);
						width = width * 7 / 10;
						height = height * 7 / 10;
					}
					tintPixels(source, data, tint);
					// Facing right
					int slot = 12 + index % 3 + 9 + step * 3 * 4;
					if (step > 0 && step < 3) {
						frames[slot] = frames[slot - 12];
					} else {
						pngBuffer = Main.encodePng(data, 0, width, height, (byte) 1, pngBuffer);
						frames[slot] = Image.createImage(pngBuffer, 0, pngBuffer.length);
					}
					Main.addProgress(1);
					slot = 12 + index % 3 + 3 + step * 3 * 4;
					if (step > 0 && step < 3) {
						frames[slot] = frames[slot - 12];
					} else {
						// Mirror the image to face left
						flipPixels(data, width, height, true, false);
						// The flip changes data in place, after the right-facing image has already
						// been encoded from it.
						pngBuffer = Main.encodePng(data, 0, width, height, (byte) 1, pngBuffer);
						frames[slot] = Image.createImage(pngBuffer, 0, pngBuffer.length);
					}
					Main.addProgress(1);
				}
				return null;
			} else if (kind == 1 || kind == 2) {
				// Ghost frames facing up or down
				for (int step = 0; step <= 4; ++step) {
					// Blue tint for the later variants
					int tint = 0;
					if (step >= 3) {
						tint = 3182847;
					}
					// Add shrink effect
					if (step > 3) {
						scaleImage(source, width, height, width * 7 / 10, height * 7 / 10);
						width = width * 7 / 10;
						height = height * 7 / 10;
					}
					tintPixels(source, data, tint);
					// Up frames sit at direction 0's offset and down frames at direction 2's (+6).
					int slot = 12 + index % 3 + 0;
					if (kind == 1) {
						// Facing up
						slot += 0;
					} else if (kind == 2) {
						// Facing down
						slot += 6;
					}
					slot += step * 3 * 4;
					if (step > 0 && step < 3) {
						frames[slot] = frames[slot - 12];
					} else {
						pngBuffer = Main.encodePng(data, 0, width, height, (byte) 1, pngBuffer);
						frames[slot] = Image.createImage(pngBuffer, 0, pngBuffer.length);
					}
					Main.addProgress(1);
				}
				return null;
			}
		}
		return null;
	}

	/**
	 * With color 0 this is a plain copy. Otherwise, every pixel with nonzero alpha becomes a fully
	 * opaque color scaled by the pixel's green channel, 255 giving the full tint and 0 giving
	 * black. Transparent pixels are kept as they are.
	 */
	private void tintPixels(int[] source, int[] dest, int color) {
		if (color == 0) {
			System.arraycopy(source, 0, dest, 0, source.length);
		} else {
			for (int i = source.length - 1; i >= 0; --i) {
				int pixel = source[i];
				if (pixel >> 24 != 0) {
					pixel = blendColor(0, color, (pixel & '\uff00') >> 8);
					pixel |= -16777216;
				}
				dest[i] = pixel;
			}
		}
	}

	/**
	 * Copies a destWidth by destHeight block starting at srcX, srcY out of a row-major image
	 * srcWidth wide into a packed dst.
	 */
	public void copyRegion(int[] src, int srcWidth, int srcX, int srcY, int destWidth, int destHeight, int[] dst) {
		int srcPos = srcX + srcY * srcWidth;
		for (int destY = 0; destY < destHeight; ++destY)
			System.arraycopy(src, srcPos + destY * srcWidth, dst, destY * destWidth, destWidth);
	}

	/**
	 * Resizes in two passes inside one array: rows to destWidth, then columns to destHeight.
	 * Growing uses linear interpolation with 8-bit fractions and walks backwards, so unread source
	 * pixels are not overwritten. Shrinking box-filters with 12-bit coverage and walks forwards. A
	 * -1 dimension keeps the aspect ratio. A short array is replaced by a larger copy, so callers
	 * must use the return value.
	 */
	public static int[] scaleImage(int[] input, int srcWidth, int srcHeight, int destWidth, int destHeight) {
		int[] data = input;
		if (destHeight == -1) {
			destHeight = destWidth * srcHeight / srcWidth;
		}
		if (destWidth == -1) {
			destWidth = destHeight * srcWidth / srcHeight;
		}
		// Room for the larger of the intermediate image (destWidth by srcHeight) and the final
		// image.
		int needed = destWidth * srcHeight > destWidth * destHeight ? destWidth * srcHeight : destWidth * destHeight;
		if (data.length < needed) {
			int[] grown = new int[needed];
			System.arraycopy(data, 0, grown, 0, srcWidth * srcHeight);
			data = grown;
			grown = null;
			System.gc();
		}
		if (destWidth > srcWidth) {
			int writePos = destWidth * srcHeight - 1;
			int step = srcWidth - 1 << 8;
			int last = destWidth - 1;
			for (int y = srcHeight - 1; y >= 0; --y) {
				int rowStart = y * srcWidth;
				for (int x = destWidth - 1; x >= 0; --x) {
					// Maps the last output column exactly onto the last source column. Scaling 16
					// pixels to 30, step is 3840 and x = 1 gives 132: source pixel 0 blended with
					// weight 132 toward pixel 1.
					int srcX = x * step / last;
					int srcPos = (srcX >> 8) + rowStart;
					if ((srcX & 255) == 0) {
						data[writePos--] = data[srcPos];
					} else {
						data[writePos--] = blendColor(data[srcPos], data[srcPos + 1], srcX & 255);
					}
				}
			}
		} else {
			int scaled = srcWidth << 12;
			int ratio = scaled / destWidth;
			int readPos = 0;
			int writePos = 0;
			for (int y = 0; y < srcHeight; ++y) {
				int covered = 0;
				int alpha = 0;
				int red = 0;
				int green = 0;
				int blue = 0;
				for (int x = 0; x < srcWidth; ++x) {
					covered += 4096;
					int pixel = data[readPos++];
					// Shrinking 16 pixels to 11, ratio is 5957. Pixel 0 adds its full weight of
					// 4096. Pixel 1 brings coverage to 8192 and adds only 1861, the output is the
					// sum divided by 5957, and the leftover 2235 of pixel 1 starts the next sum.
					int weight = 4096 - (covered <= ratio ? 0 : covered - ratio);
					alpha += weight * (pixel >> 24 & 255);
					red += weight * (pixel >> 16 & 255);
					green += weight * (pixel >> 8 & 255);
					blue += weight * (pixel & 255);
					// The last pixel of a row always flushes, so each row writes its final output
					// even when rounding leaves the coverage short.
					if (covered >= ratio || x == srcWidth - 1) {
						data[writePos++] = alpha / ratio << 24 | red / ratio << 16 | green / ratio << 8 | blue / ratio;
						// Carry the remainder of the pixel into the next output pixel
						int carry;
						covered = carry = 4096 - weight;
						alpha = carry * (pixel >> 24 & 255);
						red = carry * (pixel >> 16 & 255);
						green = carry * (pixel >> 8 & 255);
						blue = carry * (pixel & 255);
					}
				}
			}
		}
		if (destHeight > srcHeight) {
			// The vertical pass reads rows that are already destWidth wide.
			int step = srcHeight - 1 << 8;
			int last = destHeight - 1;
			for (int x = destWidth - 1; x >= 0; --x) {
				int writePos = (destHeight - 1) * destWidth + x;
				for (int y = destHeight - 1; y >= 0; --y) {
					int srcY = y * step / last;
					int srcPos = (srcY >> 8) * destWidth + x;
					if ((srcY & 255) == 0) {
						data[writePos] = data[srcPos];
					} else {
						data[writePos] = blendColor(data[srcPos], data[srcPos + destWidth], srcY & 255);
					}
					writePos -= destWidth;
				}
			}
			return data;

		}
		int scaled = srcHeight << 12;
		int ratio = scaled / destHeight;
		for (int x = 0; x < destWidth; ++x) {
			int readPos = x;
			int writePos = x;
			int covered = 0;
			int alpha = 0;
			int red = 0;
			int green = 0;
			int blue = 0;
			for (int y = 0; y < srcHeight; ++y) {
				covered += 4096;
				int pixel = data[readPos];
				readPos += destWidth;
				int weight = 4096 - (covered <= ratio ? 0 : covered - ratio);
				alpha += weight * (pixel >> 24 & 255);
				red += weight * (pixel >> 16 & 255);
				green += weight * (pixel >> 8 & 255);
				blue += weight * (pixel & 255);
				if (covered >= ratio || y == srcHeight - 1) {
					data[writePos] = alpha / ratio << 24 | red / ratio << 16 | green / ratio << 8 | blue / ratio;
					writePos += destWidth;
					// Carry the remainder of the pixel into the next output pixel
					int carry;
					covered = carry = 4096 - weight;
					alpha = carry * (pixel >> 24 & 255);
					red = carry * (pixel >> 16 & 255);
					green = carry * (pixel >> 8 & 255);
					blue = carry * (pixel & 255);
				}
			}
		}
		return data;
	}

	/**
	 * Mirrors in place by swapping pairs; an odd middle column or row stays where it is.
	 */
	private void flipPixels(int[] data, int width, int height, boolean flipX, boolean flipY) {
		int swap;
		if (flipX) {
			for (int y = height - 1; y >= 0; --y) {
				for (int x = width / 2 - 1; x >= 0; --x) {
					swap = data[x + y * width];
					data[x + y * width] = data[width - 1 - x + y * width];
					data[width - 1 - x + y * width] = swap;
				}
			}
		}
		if (flipY) {
			for (int y = height / 2 - 1; y >= 0; --y) {
				for (int x = width - 1; x >= 0; --x) {
					swap = data[x + y * width];
					data[x + y * width] = data[x + (height - 1 - y) * width];
					data[x + (height - 1 - y) * width] = swap;
				}
			}
		}
	}

	/**
	 * Per-channel linear mix with amount 0-255: 0 returns from and 255 returns to. Mixing black
	 * toward pure red at 128 gives red (255 * 128) / 255 = 128.
	 */
	private static int blendColor(int from, int to, int amount) {
		int alpha = (from >> 24 & 255) * (255 - amount);
		int red = (from >> 16 & 255) * (255 - amount);
		int green = (from >> 8 & 255) * (255 - amount);
		int blue = (from & 255) * (255 - amount);
		alpha = (alpha + (to >> 24 & 255) * amount) / 255;
		red = (red + (to >> 16 & 255) * amount) / 255;
		green = (green + (to >> 8 & 255) * amount) / 255;
		blue = (blue + (to & 255) * amount) / 255;
		return alpha << 24 | red << 16 | green << 8 | blue;
	}

	/**
	 * Multiplies the seed by 171 modulo 30269 and adds 1, so for a nonnegative seed the results
	 * run from 1 to 30269. Seed 103 (level 0) yields 17614, whose low bit of 0 gives heading 1 to
	 * the first chaser initialised, index 2.
	 */
	public static int nextRandom() {
		randomSeed = randomSeed * 171 % 30269 + 1;
		return randomSeed & Integer.MAX_VALUE;
	}

	/**
	 * Integer.MIN_VALUE stays negative, because its negation overflows.
	 */
	private static int abs(int value) {
		if (value >= 0) {
			return value;
		}
		return -value;
	}

	private static int max(int first, int second) {
		if (first > second) {
			return first;
		}
		return second;
	}

	private static int min(int first, int second) {
		if (first < second) {
			return first;
		}
		return second;
	}

	/**
	 * Draws up to eight decimal digits 10 pixels apart, skipping leading zeros; a value of zero
	 * draws a single 0. For 507, the divisors 100, 10 and 1 give 5, 0 and 7. The clip is left at
	 * the last glyph.
	 */
	public void drawNumber(Graphics g, int value, int x, int y) {
		boolean started = false;
		for (int divisor = 10000000; divisor > 0; divisor /= 10) {
			if (divisor <= value || started) {
				int digit = value / divisor;
				value -= digit * divisor;
				// Only a value of 100000000 or more can give a leading digit above 9, which is
				// then shown as 9.
				drawDigit(g, min(digit, 9), x, y);
				x += 10;
				started = true;
			}
		}
		if (!started) {
			drawDigit(g, min(value, 9), x, y);
		}
	}

	/**
	 * Glyph d is the 9 by 9 cell starting d * 9 pixels into the font strip, wrapping into rows
	 * fontWidth wide: with fontWidth 45, glyph 7 is at (18, 9). The clip shows only that cell
	 * while the whole strip is drawn shifted.
	 */
	private void drawDigit(Graphics g, int digit, int x, int y) {
		int srcX = digit * 9 % fontWidth;
		int srcY = digit * 9 / fontWidth * 9;
		g.setClip(x, y, 9, 9);
		g.drawImage(fontImage, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Counts digits for layout and returns at most 6.
	 */
	private int digitCount(int value) {
		if (value < 10) {
			return 1;
		} else if (value < 100) {
			return 2;
		} else if (value < 1000) {
			return 3;
		} else if (value < 10000) {
			return 4;
		} else {
			return value < 100000 ? 5 : 6;
		}
	}

	/**
	 * Draws thirteen quarter-tile wall shapes of size half (the larger half of size), then builds
	 * one size by size tile per entry of indices from four of them. Each shape pixel is
	 * supersampled 5 by 5 against boundaries measured in eighths of the quarter. That gives a
	 * solid fill drawn in light, an anti-aliased edge band, and a shading tone that picks a colour
	 * from a palette derived from shadow; dark fills the background.
	 */
	private Image[] buildTileImages(int size, int dark, int light, int shadow, int[] indices) {
		int half = size - (size >> 1);
		// unit is one eighth of the quarter in 1/256-pixel steps, since a pixel spans 256.
		int unit = half << 5;
		Image[] shapes = new Image[13];
		byte[] fill = new byte[half * half];
		byte[] edge = new byte[half * half];
		byte[] lineFill = new byte[half];
		byte[] lineEdge = new byte[half];
		byte[] shade = new byte[half * half];
		byte[] lineShade = new byte[half];
		int[] palette = new int[129];
		int glow = 250;
		int base = 255;
		int red = shadow >> 16 & 255;
		int green = shadow >> 8 & 255;
		int blue = shadow & 255;
		// Palette entries 0-128 start near shadow plus a strong glow and then darken. base drops
		// by 1 per entry to a floor of 100 and glow shrinks by 240/256 per entry, with each
		// channel capped at 255.
		for (int i = 0; i <= 128; ++i) {
			int shadedRed = red * base + 230 * glow >> 8;
			int shadedGreen = green * base + 230 * glow >> 8;
			int shadedBlue = blue * base + 230 * glow >> 8;
			if (shadedRed > 255)
				shadedRed = 255;
			if (shadedGreen > 255)
				shadedGreen = 255;
			if (shadedBlue > 255)
				shadedBlue = 255;
			palette[i] = shadedRed << 16 | shadedGreen << 8 | shadedBlue;
			glow = glow * 240 >> 8;
			if (--base < 100)
				base = 100;
		}
		// Create all quarter-tile shapes
		for (int shape = 0; shape < 13; ++shape) {
			// Shapes must be built in ascending order, because cases 1, 2, 3 and 5-11 derive from
			// the fill, edge and shade arrays the previous shape left behind.
			shapes[shape] = Image.createImage(half, half);
			Graphics g = shapes[shape].getGraphics();
			g.setColor(dark);
			g.fillRect(0, 0, half, half);
			g.setColor(light);
			int pos = 0;
			int flatShade = 256;
			switch (shape) {
			// Vertical edge
			case 0:
				for (int col = 0; col < half; ++col) {
					int colX = col << 8;
					int full = 0;
					int partial = 0;
					// There are 25 samples per pixel: samples 5 units or more from the left count
					// as fill, and samples from 4 to 5 units count as edge.
					for (int sy = 0; sy <= 256; sy += 64)
						for (int sx = 0; sx <= 256; sx += 64)
							if (colX + sx >= unit * 5)
								++full;
							else if (colX + sx >= unit << 2)
								++partial;
					fill[pos] = (byte) (255 * full / 25);
					edge[pos] = (byte) (255 * partial / 25);
					++pos;
				}
				for (int row = 1; row < half; ++row) {
					System.arraycopy(fill, 0, fill, row * half, half);
					System.arraycopy(edge, 0, edge, row * half, half);
				}
				flatShade = 128;
				break;
			// Mirrored vertical edge
			case 1:
				for (int col = 0; col < half; ++col) {
					// Reads row 1, which is still a copy of shape 0's row, and mirrors it into row
					// 0 before the rows are copied down.
					fill[col] = fill[(half << 1) - 1 - col];
					edge[col] = edge[(half << 1) - 1 - col];
				}
				for (int row = 1; row < half; ++row) {
					System.arraycopy(fill, 0, fill, row * half, half);
					System.arraycopy(edge, 0, edge, row * half, half);
				}

				flatShade = 0;
				break;
			// Horizontal edge
			case 2:
				System.arraycopy(fill, 0, lineFill, 0, half);
				System.arraycopy(edge, 0, lineEdge, 0, half);
				for (int row = 0; row < half; ++row) {
					// Turns the mirrored row into a column so that the band runs horizontally.
					// lineFill keeps that row for shape 3, which uses it in the other order.
					byte rowFill = lineFill[half - 1 - row];
					byte rowEdge = lineEdge[half - 1 - row];
					for (int col = 0; col < half; ++col) {
						fill[row * half + col] = rowFill;
						edge[row * half + col] = rowEdge;
					}
				}
				flatShade = 192;
				break;
			// Mirrored horizontal edge
			case 3:
				for (int row = 0; row < half; ++row) {
					byte rowFill = lineFill[row];
					byte rowEdge = lineEdge[row];
					for (int col = 0; col < half; ++col) {
						fill[row * half + col] = rowFill;
						edge[row * half + col] = rowEdge;
					}
				}
				flatShade = 64;
				break;
			// Quarter circle
			case 4:
				{
					// Squared radii in the same >> 8 scale as dist: fill within 3 units of the
					// corner, and edge from 3 to 4 units.
					int innerRadius = 9 * unit * unit >> 8;
					int outerRadius = 16 * unit * unit >> 8;
					for (int row = 0; row < half; ++row) {
						int rowY = row << 8;
						for (int col = 0; col < half; ++col) {
							int colX = col << 8;
							int full = 0;
							int partial = 0;
							for (int sy = 0; sy <= 256; sy += 64)
								for (int sx = 0; sx <= 256; sx += 64) {
									int dist = (colX + sx) * (colX + sx) + (rowY + sy) * (rowY + sy) >> 8;
									if (dist <= innerRadius) {
										++full;
									} else if (dist <= outerRadius) {
										++partial;
									}
								}
							fill[pos] = (byte) (255 * full / 25);
							edge[pos] = (byte) (255 * partial / 25);
							// Shade follows the angle around the corner: 32 on the diagonal, (row
							// << 5) / col where col > row, and 63 minus the mirrored value
							// elsewhere. That mirrored value is already set, because its pixel
							// lies in an earlier row.
							if (row == col) {
								shade[pos] = 32;
							} else if (col > row) {
								shade[pos] = (byte) ((row << 5) / col);
							} else {
								shade[pos] = (byte) (63 - shade[col * half + row]);
							}
							++pos;
						}
					}
					break;
				}
			// Mirror the previous shape horizontally
			case 5:
			case 7:
			case 9:
			case 11:
				for (int row = 0; row < half; ++row) {
					for (int col = 0; col < half; ++col) {
						lineFill[half - 1 - col] = fill[col + row * half];
						lineEdge[half - 1 - col] = edge[col + row * half];
						lineShade[half - 1 - col] = shade[col + row * half];
					}
					for (int col = 0; col < half; ++col) {
						fill[col + row * half] = lineFill[col];
						edge[col + row * half] = lineEdge[col];
						shade[col + row * half] = lineShade[col];
					}
				}
				// Mirroring also flips the shade tones: 128 - s for horizontal mirrors and 256 - s
				// (wrapping as a byte) for vertical ones.
				for (int i = shade.length - 1; i >= 0; --i)
					shade[i] = (byte) (128 - shade[i]);
				break;
			// Mirror the previous shape vertically
			case 6:
			case 10:
				for (int col = 0; col < half; ++col) {
					for (int row = 0; row < half; ++row) {
						lineFill[half - 1 - row] = fill[col + row * half];
						lineEdge[half - 1 - row] = edge[col + row * half];
						lineShade[half - 1 - row] = shade[col + row * half];
					}
					for (int row = 0; row < half; ++row) {
						fill[col + row * half] = lineFill[row];
						edge[col + row * half] = lineEdge[row];
						shade[col + row * half] = lineShade[row];
					}
				}
				for (int i = shade.length - 1; i >= 0; --i)
					shade[i] = (byte) (256 - shade[i]);
				break;
			// Inverted quarter circle
			case 8:
				{
					// Inverted corner: fill lies beyond 5 units from the corner, and the edge runs
					// from 4 to 5 units.
					int innerRadius = 16 * unit * unit >> 8;
					int outerRadius = 25 * unit * unit >> 8;
					for (int row = 0; row < half; ++row) {
						int rowY = row << 8;

						for (int col = 0; col < half; ++col) {
							int colX = col << 8;
							int full = 0;
							int partial = 0;
							for (int sy = 0; sy <= 256; sy += 64) {
								for (int sx = 0; sx <= 256; sx += 64) {
									int dist = (colX + sx) * (colX + sx) + (rowY + sy) * (rowY + sy) >> 8;
									if (dist >= outerRadius) {
										++full;
									} else if (dist >= innerRadius) {
										++partial;
									}
								}
							}
							fill[pos] = (byte) (255 * full / 25);
							edge[pos] = (byte) (255 * partial / 25);
							if (row == col) {
								shade[pos] = -96;
							} else if (col > row) {
								shade[pos] = (byte) (128 + (row << 5) / col);
							} else {
								shade[pos] = (byte) (320 - shade[col * half + row]);
							}
							++pos;
						}
					}
					break;
				}
			// Solid tile
			case 12:
				g.fillRect(0, 0, half, half);
			}
			// Straight edges use one flat tone, while the curved shapes keep their per-pixel
			// shade.
			if (flatShade < 256) {
				for (int i = shade.length - 1; i >= 0; --i)
					shade[i] = (byte) flatShade;
			}
			if (shape != 12) {
				int index = half * half - 1;
				for (int y = half - 1; y >= 0; --y)
					for (int x = half - 1; x >= 0; --x) {
						int color = light;
						int coverage = fill[index] & 255;
						if (coverage != 255) {
							// The byte cast wraps tone + 55 above 127 to negative values, and
							// their magnitude folds them back into the 129-entry palette: a shade
							// of 96 gives 151, then -105, then entry 105.
							byte tone = (byte) ((shade[index] & 255) + shadeBase);
							color = palette[tone < 0 ? -tone : tone];
							int edgeCoverage = edge[index] & 255;
							if (edgeCoverage < 255) {
								// Partly filled pixels blend the shade colour toward light by the
								// fill coverage. Pixels outside the fill blend dark toward the
								// shade colour by edge coverage, so only full edge coverage shows
								// the plain shade colour.
								if (coverage != 0) {
									color = blendColor(color, light, coverage);
								} else {
									color = blendColor(dark, color, edgeCoverage);
								}
							}
						}
						--index;
						g.setColor(color);
						g.fillRect(x, y, 1, 1);
					}
			}
		}
		Image[] result = new Image[indices.length];
		// Quarters are drawn at 0 and at size >> 1, so with an odd size the larger halves overlap
		// by one pixel: size 31 gives 16-pixel quarters placed at 0 and 15.
		for (int i = indices.length - 1; i >= 0; --i) {
			result[i] = Image.createImage(size, size);
			Graphics tileGraphics = result[i].getGraphics();
			// Top left
			tileGraphics.drawImage(shapes[indices[i] >> 12 & 15], 0, 0, Graphics.TOP | Graphics.LEFT);
			// Top right
			tileGraphics.drawImage(shapes[indices[i] >> 8 & 15], size >> 1, 0, Graphics.TOP | Graphics.LEFT);
			// Bottom left
			tileGraphics.drawImage(shapes[indices[i] >> 4 & 15], 0, size >> 1, Graphics.TOP | Graphics.LEFT);
			// Bottom right
			tileGraphics.drawImage(shapes[indices[i] & 15], size >> 1, size >> 1, Graphics.TOP | Graphics.LEFT);
		}
		return result;
	}

	/**
	 * Only sets shadeBase; loadAssets and startLevel do the real setup.
	 */
	public MazeGameScreen() {
		shadeBase = 55;
	}

}
