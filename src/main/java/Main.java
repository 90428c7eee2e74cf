/*
 * Runs a maze game as a five-state machine on the shared canvas: update calls a state's enter
 * method on its first frame (frameCount 0) and its tick method on every frame, and paintGame picks
 * the matching render method. The states are start, game, lose, retry and win (0 to 4). Loading
 * reports progress, builds the level, loads the MarkupLayout icons, the saved high score and a
 * title image enlarged by a whole factor. The high score is published to MarkupLayout as "HIS" and
 * saved when beaten. encodePng separately builds an uncompressed PNG into a byte array.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Main extends GameCanvas {
    private MazeGameScreen level;
    /**
     * Sum of all addProgress amounts, reported on a scale where 115 means 90 percent.
     */
    private static int progress;
    public static Main instance;
    /**
     * Title image; null once dismissed or if it failed to load, which makes the start state go
     * straight to the main menu.
     */
    private Image background;
    /**
     * Milliseconds played since the last load or reset; enterStart treats a value above 0 as a
     * finished game and shows the results page.
     */
    private int gameTime;
    private int highScore;
    private boolean newRecord;
    private String levelText;
    private String scoreText;
    private String retryText;
    /**
     * Fixed simulation step in milliseconds used by tickGame.
     */
    public final int cycleLength = 40;
    /**
     * Frame time not yet consumed by whole simulation steps.
     */
    private int accumulator;

    public Main() {
        instance = this;
    }

    public static void addProgress(int amount) {
        progress += amount;
        // highScore also holds the time of the last progress update while loading
        if (instance.highScore == 0 || (int) System.currentTimeMillis() - instance.highScore > 3500) {
            // Maps a total of 115 to 90 percent, leaving the rest for the final setProgress(100);
            // e.g. progress 46 reports 4140 / 115 = 36.
            instance.setProgress(90 * progress / 115);
            instance.highScore = (int) System.currentTimeMillis();
        }
    }

    public void loadResources() {
        gameTime = 0;
        level = new MazeGameScreen();
        level.loadAssets();
        // Index 0 stays null, so image references start at 1.
        MarkupLayout.images = new Image[]{null, ImageUtil.loadImage("/i1.png"), ImageUtil.loadImage("/i2.png"),
                ImageUtil.loadImage("/i3.png"), ImageUtil.loadImage("/i4.png"),
                ImageUtil.loadImage("/i5.png")};
        // Cleared because it held a timestamp during loading.
        highScore = 0;
        String record = GameCanvas.loadString("", null);
        if (record != null) {
            String[] fields = GameCanvas.split(record, '|');
            // A non-numeric first field leaves highScore at 0.
            try {
                highScore = Integer.parseInt(fields[0]);
            } catch (Exception e) {
            }
        }
        MarkupLayout.putInt("HIS", highScore);
        // Any Throwable while loading or scaling leaves background null, so the title is skipped.
        try {
            background = ImageUtil.loadImage("/t1.png");
            // Integer division gives a whole factor; e.g. a 208-pixel screen and a 96-pixel image
            // give 2, so the image is scaled to 192 pixels high. A factor of 0 or 1 keeps the
            // image as loaded.
            int scaleY = screenHeight / background.getHeight();
            if (scaleY > 1) {
                background = ImageUtil.scaleImage(background, background.getWidth() * scaleY,
                        background.getHeight() * scaleY, true);
            }
        } catch (Throwable t) {
            background = null;
        }
        setProgress(100);
    }

    private void saveHighScore() {
        // The score alone is stored as the record's first field, which loadResources reads back
        // after splitting on '|'.
        StringBuffer buf = new StringBuffer();
        buf.append(highScore);
        GameCanvas.saveRecord("", buf.toString());
    }

    public void resetGame() {
        gameTime = 0;
        menuPage = menuScreen.loadPage("/s");
        lives = 3;
        fireEnabled = true;
        level.resetView();
    }

    protected void update() {
        // frameCount 0 marks the first frame in a state, so each enter method runs once before
        // that state's first tick.
        if (frameCount == 0) {
            switch (state) {
                case 0:
                    enterStart();
                    break;
                case 1:
                    enterGame();
                    break;
                case 2:
                    enterLose();
                    break;
                case 3:
                    enterRetry();
                    break;
                case 4:
                    enterWin();
                    break;
            }
        }
        switch (state) {
            case 0:
                tickStart();
                break;
            case 1:
                tickGame();
                break;
            case 2:
                tickLose();
                break;
            case 3:
                tickRetry();
                break;
            case 4:
                tickWin();
                break;
        }
    }

    protected void paintGame(Graphics g) {
        switch (state) {
            case 0:
                renderStart(g);
                break;
            case 1:
                renderGame(g);
                break;
            case 2:
                renderLose(g);
                break;
            case 3:
                renderRetry(g);
                break;
            case 4:
                renderWin(g);
                break;
        }
    }

    /**
     * Leaves the title once a page is open. An unresolved link, the ":menu" target, or ":home" in
     * the start state returns to the main menu.
     */
    public void handleMenu() {
        if (background != null && menuScreen.currentPage != null) {
            background = null;
        }
        if (menuScreen.unresolvedTarget != null) {
            showMainMenu();
            return;
        }
        if (menuScreen.pendingTarget != null) {
            if (state == 0 && ":home".equals(menuScreen.pendingTarget)) {
                showMainMenu();
                return;
            }
            if (":menu".equals(menuScreen.pendingTarget)) {
                showMainMenu();
            }
        }
    }

    public void enterStart() {
        fireEnabled = false;
        level.redraw();

        // Compared before highScore is updated, so a tie is not a record.
        newRecord = score > highScore;

        MarkupLayout.putInt("", score);

        if (newRecord) {
            highScore = score;
            MarkupLayout.putInt("HIS", highScore);
            saveHighScore();
        }

        // After a game, shows the results page "/o", or its "" child node when a record was set.
        if (gameTime > 0) {
            MarkupLayout page = menuScreen.loadPage("/o");
            if (newRecord) {
                page = (MarkupLayout) page.nodes.get("");
            }
            showScreen(page, true);
        } else if (background == null) {
            showMainMenu();
        } else {
            menuPage = menuScreen.loadPage("/t");
        }
    }

    public void tickStart() {
        // The title closes on fire or after 5000 ms in the state, and tickStart then opens the
        // menu unless it is already shown.
        if (background != null && (currentKeys.fireCount > 0 || stateTime > 5000)) {
            background = null;
        }
        if (background == null && !menuShown) {
            showMainMenu();
        }
    }

    public void renderStart(Graphics g) {
        if (background != null) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.drawImage(background, screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
        }
    }

    private void showMainMenu() {
        // Shows "/m" and repaints immediately, then shows the "" child node of a freshly loaded
        // "/m" as the current menu.
        showScreen(menuScreen.loadPage("/m"), true);
        repaintNow();
        menuPage = menuScreen.loadPage("/m");
        showScreen((MarkupLayout) menuPage.nodes.get(""), true);
    }

    public void enterRetry() {
        // The texts are built once on entry, so renderRetry only draws them.
        levelText = new StringBuffer("Brett ").append(levelIndex + 1).toString();
        scoreText = new StringBuffer("Poeng: ").append(score).toString();
        retryText = new StringBuffer("Forsøk igjen: ").append(lives).toString();
        // When not retrying, the level starts here, after repaintNow has drawn the intro; on a
        // retry, enterGame starts it instead.
        if (!retrying) {
            repaintNow();
            level.startLevel(levelIndex, retrying);
        }
    }

    public void tickRetry() {
        if (stateTime > 3000) {
            advance();
        }
    }

    public void renderRetry(Graphics g) {
        clearScreen(g, 0);
        g.setColor(16777215);
        g.drawString(levelText, screenWidth / 2, screenHeight / 3, Graphics.HCENTER | Graphics.TOP);
        // The score shows for the first 1500 ms, then the remaining tries until tickRetry advances
        // at 3000 ms.
        if (stateTime < 1500) {
            g.drawString(scoreText, screenWidth / 2, screenHeight * 2 / 3, Graphics.BOTTOM | Graphics.HCENTER);
        } else {
            g.drawString(retryText, screenWidth / 2, screenHeight * 2 / 3, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    private void clearScreen(Graphics g, int color) {
        g.setColor(color);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    public void enterGame() {
        if (retrying) {
            level.startLevel(levelIndex, retrying);
        }
        // The intro texts are dropped so they can be collected before play.
        retryText = null;
        scoreText = null;
        levelText = null;
        System.gc();
    }

    /**
     * Fixed-step loop: e.g. accumulator 0 and frameTime 100 run two 40 ms steps, and 20 ms carries
     * over to the next frame. An accumulator of exactly 40 waits for more time.
     */
    public void tickGame() {
        gameTime += frameTime;
        accumulator += frameTime;
        do {
            if (accumulator <= cycleLength) {
                return;
            }
            accumulator -= cycleLength;
            level.update(cycleLength, currentKeys);
            // A failure ends the frame at once, and no further steps run.
            if (level.isFailed()) {
                loseLife();
                return;
            }
        } while (!level.isCleared());
        if (!level.active) {
            lives = 0;
        }
        advance();
    }

    public void renderGame(Graphics g) {
        level.paint(g);
    }

    public void enterWin() {
    }

    public void tickWin() {
        if (stateTime > 3000) {
            advance();
        }
    }

    public void renderWin(Graphics g) {
        clearScreen(g, 0);
        g.setColor(16777215);
        g.drawString("GRATULERER!", screenWidth / 2, screenHeight * 2 / 3, Graphics.BOTTOM | Graphics.HCENTER);
    }

    public void enterLose() {
        clearBackground();
    }

    public void tickLose() {
        if (stateTime > 3000) {
            advance();
        }
    }

    public void renderLose(Graphics g) {
        clearScreen(g, 0);
        g.setColor(16777215);
        g.drawString("SPILL SLUTT", screenWidth / 2, screenHeight / 3, Graphics.HCENTER | Graphics.TOP);
    }

    // Builds a PNG with uncompressed (stored) deflate blocks from ARGB pixels
    public static byte[] encodePng(int[] pixels, int offset, int width, int height, byte bpp, byte[] out) {
        int totalPixels = width * height;
        // bpp is bytes per pixel: 1 for a palette, 3 for RGB or 4 for RGBA. Each row adds one
        // filter byte.
        int rowLen = width * bpp + 1;
        // Rows are grouped into stored deflate blocks of whole rows, each within the 16-bit
        // block-length limit; e.g. width 100 with bpp 3 gives rowLen 301 and 162 rows per block.
        int blockLen = 49062 / rowLen;
        int blockCount = height / blockLen;
        // Each block adds a 5-byte header. E.g. height 400 gives 2 full blocks plus 76 rows:
        // dataLen = 2 * 48767 + 22876 + 5 = 120415.
        int dataLen = blockCount * (blockLen * rowLen + 5);
        int lastBlockLen = blockLen * rowLen;
        if (height % blockLen != 0) {
            blockCount++;
            lastBlockLen = height % blockLen * rowLen;
            dataLen += lastBlockLen + 5;
        }
        // 18 bytes are IDAT length and type (8), the zlib header (2), Adler-32 (4) and CRC (4).
        int idatLen = 18 + dataLen;
        // 33 bytes are the 8-byte signature plus the 25-byte IHDR chunk, and 12 bytes are the
        // empty IEND chunk.
        int pngLen = 33 + idatLen + 12;
        if (bpp == 1) {
            int plteEntries = totalPixels < 255 ? totalPixels + 1 : 256;
            // The palette needs one entry per pixel plus entry 0, capped at 256, plus 12 bytes of
            // chunk overhead and 13 bytes for the fixed tRNS chunk.
            pngLen += plteEntries * 3 + 12 + 13;
        }
        // A caller's buffer is reused only if it has exactly the right length.
        if (out == null || out.length != pngLen) {
            out = new byte[pngLen];
        }
        // Each writer returns the next free position, so the nested calls write the signature,
        // IHDR length, type, width and height in order.
        int pos = GameCanvas.writeInt(height, out, GameCanvas.writeInt(width, out,
                GameCanvas.writeChunkType("IHDR", out, GameCanvas.writeInt(13, out, GameCanvas.writeChunkType("\211PNG\r\n\032\n", out, 0)))));
        out[pos++] = 8;
        // Colour type 2 for RGB; bpp | 2 gives 3 (indexed) for bpp 1 and 6 (RGBA) for bpp 4.
        if (bpp == 3) {
            out[pos++] = 2;
        } else {
            out[pos++] = (byte) (bpp | 2);
        }
        // Compression, filter and interlace methods are all 0.
        out[pos++] = 0;
        out[pos++] = 0;
        out[pos++] = 0;
        GameCanvas.resetCrc();
        // Covers "IHDR" plus its 13 data bytes.
        GameCanvas.updateCrc(out, pos - 17, 17);
        GameCanvas.writeCrc(out, pos);
        pos += 4;
        if (bpp == 1) {
            GameCanvas.resetCrc();
            int color;
            if (totalPixels > 255) {
                // Index bits RRRGGGBB map to colours, e.g. 255 gives white. The CRC spans 772
                // bytes: the type plus 768 palette bytes.
                pos = GameCanvas.writeChunkType("PLTE", out, GameCanvas.writeInt(256 * 3, out, pos));
                for (color = 0; color < 256; ++color) {
                    out[pos++] = (byte) ((255 * (color >> 5 & 7)) / 7);
                    out[pos++] = (byte) ((255 * (color >> 2 & 7)) / 7);
                    out[pos++] = (byte) ((255 * (color & 3)) / 3);
                }
                GameCanvas.updateCrc(out, pos - 772, 772);
            } else {
                // Entry 0 is white, then one entry per pixel in order, so pixel k uses index k +
                // 1.
                pos = GameCanvas.writeChunkType("PLTE", out, GameCanvas.writeInt((1 + totalPixels) * 3, out, pos));
                out[pos++] = -1;
                out[pos++] = -1;
                out[pos++] = -1;
                for (color = offset; color < offset + totalPixels; ++color) {
                    out[pos++] = (byte) (pixels[color] >> 16 & 255);
                    out[pos++] = (byte) (pixels[color] >> 8 & 255);
                    out[pos++] = (byte) (pixels[color] & 255);
                }
                GameCanvas.updateCrc(out, pos - (7 + totalPixels * 3), 7 + totalPixels * 3);
            }
            GameCanvas.writeCrc(out, pos);
            pos += 4;
        }
        if (bpp == 1) {
            pos = GameCanvas.writeChunkType("\0\0\0\1tRNS\0\100\346\330\146", out, pos);
        }
        int chunkPos = pos;
        // The length excludes the 12 bytes of length, type and CRC.
        pos = GameCanvas.writeInt(idatLen - 12, out, pos);
        pos = GameCanvas.writeChunkType("IDAT", out, pos);
        // Two-byte zlib header before the deflate blocks.
        out[pos++] = 120;
        out[pos++] = -38;
        int dataPos = pos;

        int block;
        int remaining;
        // Counting down makes the block with remaining 0 the last one, flagged final and sized
        // lastBlockLen. Only headers are written here; the pixel bytes are skipped and filled in
        // below.
        for (remaining = blockCount - 1; remaining >= 0; --remaining) {
            block = remaining == 0 ? lastBlockLen : blockLen * rowLen;
            out[pos++] = (byte) (remaining == 0 ? 1 : 0);
            // LEN is little-endian, followed by its ones' complement NLEN.
            out[pos++] = (byte) (block & 255);
            out[pos++] = (byte) (block >> 8 & 255);
            out[pos++] = (byte) (block & 255 ^ 255);
            out[pos++] = (byte) (block >> 8 & 255 ^ 255);
            pos += block;
        }
        // Skips 8 bytes for the Adler-32 and IDAT CRC, which are filled in at the end. The IEND
        // CRC covers only its type.
        pos = GameCanvas.writeInt(0, out, pos + 8);
        pos = GameCanvas.writeChunkType("IEND", out, pos);
        GameCanvas.resetCrc();
        GameCanvas.updateCrc(out, pos - 4, 4);
        GameCanvas.writeCrc(out, pos);
        GameCanvas.resetAdler();
        if (bpp == 1) {
            int rowPos;
            int pixelPos;
            int argb;
            int columnsLeft;
            for (remaining = 0; remaining < height; ++remaining) {
                pixelPos = remaining * width + offset;
                // Skips the full blocks before this row, then its block header, then earlier rows
                // in the block; e.g. row 170 with 162 rows per block is at dataPos + 5 + 48767 + 8
                // * 301.
                rowPos = dataPos + 5 + remaining / blockLen * (blockLen * rowLen + 5) + remaining % blockLen * rowLen;
                block = rowPos + 1;
                for (columnsLeft = width; columnsLeft-- > 0; ++block) {
                    argb = pixels[pixelPos++];
                    // Pixels with alpha below 128 (sign bit clear) take index 0.
                    if (argb >= 0) {
                        out[block] = 0;
                    } else if (totalPixels > 255) {
                        // The mask keeps exactly the bits used in the RRRGGGBB index. A colour
                        // with none of those bits set gets index 4, the near-black entry, rather
                        // than colliding with index 0.
                        out[block] = (argb & 14737600) == 0 ? (byte) 4 : (byte) ((argb >> 16 & 224) | (argb >> 11 & 28) | (argb >> 6 & 3));
                    } else {
                        out[block] = (byte) (pixelPos - offset);
                    }
                }
                out[block] = 0;
                // Rows are added to the Adler-32 in output order, including the filter byte.
                GameCanvas.updateAdler(out, rowPos, rowLen);
            }
        } else {
            int rowPos;
            int pixelPos;
            int columnsLeft;
            for (remaining = 0; remaining < height; ++remaining) {
                pixelPos = remaining * width + offset;
                rowPos = dataPos + 5 + remaining / blockLen * (blockLen * rowLen + 5) + remaining % blockLen * rowLen;
                block = rowPos + 1;
                for (columnsLeft = width; columnsLeft-- > 0; ++pixelPos) {
                    out[block++] = (byte) (pixels[pixelPos] >> 16 & 255);
                    out[block++] = (byte) (pixels[pixelPos] >> 8 & 255);
                    out[block++] = (byte) (pixels[pixelPos] & 255);
                    if (bpp == 4) {
                        // Alpha follows RGB, matching PNG's RGBA byte order.
                        out[block++] = (byte) (pixels[pixelPos] >> 24 & 255);
                    }
                }
                out[block] = 0;
                GameCanvas.updateAdler(out, rowPos, rowLen);
            }
        }
        GameCanvas.writeAdler(out, dataPos + dataLen);
        GameCanvas.resetCrc();
        // The CRC spans the type, zlib header, deflate data and Adler-32 (dataLen + 10 bytes), and
        // is stored just after them.
        GameCanvas.updateCrc(out, chunkPos + 4, dataLen + 10);
        GameCanvas.writeCrc(out, chunkPos + dataLen + 14);
        return out;
    }
}
