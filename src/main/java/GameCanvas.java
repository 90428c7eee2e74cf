/*
 * Runs a MIDlet game shell that owns the display canvas, a fixed-rate game loop, a small state
 * machine, an overlay menu of markup pages, and helpers for record storage, HTTP, text parsing and
 * checksums. The constructor builds the canvas, loads encrypted settings into the shared markup
 * variable table and shows the canvas. startApp starts one loop thread, which first calls
 * loadResources behind a loading bar. Each frame it either advances the state machine and calls
 * the subclass's update and paintGame, or drives the menu and its purchase targets. Key events
 * arrive on another thread and reach the loop through the locked pendingKeys snapshot and the
 * actionPending flag. Purchases use the items and settings tables, dialogs built as menu pages,
 * and HTTP requests whose results are kept in record stores.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public abstract class GameCanvas extends MIDlet implements Runnable, CommandListener {

    /**
     * Set once per construction and read by the static HTTP helpers, which load non-HTTP URLs as
     * resources relative to this object's class.
     */
    public static PhoneCanvas gameCanvas;

    /**
     * Milliseconds spent in state 1 since the session's first entry into state 3; startSession
     * reports it in whole seconds.
     */
    public int playTime;
    protected Thread loopThread;
    protected boolean running;
    /**
     * Target milliseconds between frame starts in run, and the polling interval of runDialog.
     */
    protected int frameDelay = 33;

    public int screenWidth;
    public int screenHeight;

    public MarkupLayout menuPage;
    public boolean menuEnabled = true;
    public PageBrowserCanvas menuScreen;
    public boolean menuShown = false;
    public Command menuCommand;

    /**
     * Written by the key-event thread and read by the loop; every access is synchronized on this
     * object.
     */
    protected KeyState pendingKeys;
    protected boolean loaded;
    /**
     * Set by keyPressed on an accepted fire press and cleared by the loop once it has been
     * handled.
     */
    private boolean actionPending;
    /**
     * Loading progress from 0 to 100, shown by paintLoading until loaded becomes true.
     */
    protected int progress;

    protected boolean started;
    /**
     * Starts at -1 after startSession, so the first frame always runs setState(nextState).
     */
    protected int state;
    public int levelIndex;
    public boolean retrying;
    /**
     * The loop moves to this state at the start of the next running frame whenever it differs from
     * state.
     */
    protected int nextState;
    public boolean fireEnabled = true;

    public int lives;
    public int score;
    /**
     * Milliseconds since the current state was entered; keyPressed ignores fire until it passes
     * 500.
     */
    public int stateTime;

    public Canvas displayCanvas;
    public boolean colorDisplay;
    public Image background;
    public KeyState currentKeys;
    /**
     * Milliseconds since the previous frame, capped at 200 before update sees it.
     */
    public int frameTime;
    public int frameCount;
    /**
     * Created only when the canvas is not double buffered; paint then draws into it and copies it
     * to the screen.
     */
    private Image backBuffer;
    private Graphics backGraphics;

    private Font loadingFont;
    /**
     * Set when a canvas repaint is requested and cleared in paint, so repaintNow never queues a
     * second request before the first is painted.
     */
    private boolean repaintPending;

    /**
     * Colours for one to four of the four sub-samples that paintDither finds inside the logo, from
     * darkest to lightest.
     */
    public static final int[] palette = new int[] {
                0x7fbf3f, 0xa9d47f, 0xd4e9bf, 0xffffff
    };

    public static final short ranges[]={};

    private String secretKey="";

    /**
     * After loadSettings this is the same Hashtable as MarkupLayout.variables, so settings and
     * markup variables share entries.
     */
    public Hashtable settings;

    /**
     * Maps item ids to price strings parsed from the xl_items setting; never null after
     * construction.
     */
    public Hashtable items;

    public static String logUrl = "http://mobile.logs.example/dev/maillog.php";

    /**
     * The order is needed: the canvas must exist before the screen size is read, and settings must
     * be loaded before the menu and device variables are created.
     */
    public GameCanvas() {
        running = true;
        currentKeys = new KeyState();
        gameCanvas = new PhoneCanvas();
        gameCanvas.setGame(this);
        displayCanvas = gameCanvas;
        screenWidth = displayCanvas.getWidth();
        screenHeight = displayCanvas.getHeight();
        loadSettings();
        menuScreen = new PageBrowserCanvas(this);
        logDeviceInfo();
        MarkupLayout.loadVars();
        Display.getDisplay(this).setCurrent(displayCanvas);
        // Without platform double buffering the frame is drawn off-screen and copied in one step
        // in paint.
        if (!displayCanvas.isDoubleBuffered()) {
            backBuffer = Image.createImage(screenWidth, screenHeight);
            backGraphics = backBuffer.getGraphics();
        }
        // A colour display counts only when it reports at least 255 colours.
        colorDisplay = Display.getDisplay(this).isColor()
                    && (Display.getDisplay(this).numColors() >= 255);
        progress = 0;
        pendingKeys = new KeyState();
        menuCommand = new Command("Meny", Command.SCREEN, 0);
        displayCanvas.setCommandListener(this);
        String saved = loadString("", null);
        if (saved != null) {
            split(saved, '|');
        }
    }

    public void logDeviceInfo() {
        MarkupLayout.putVar("", String.valueOf(screenWidth));
        MarkupLayout.putVar("", String.valueOf(screenHeight));
        MarkupLayout.putVar("", 
                    System.getProperty("microedition.platform"));
        MarkupLayout.putVar("", 
                    System.getProperty("microedition.configuration"));
        MarkupLayout.putVar("", 
                    System.getProperty("microedition.profiles"));
        MarkupLayout.putVar("", 
                    System.getProperty("microedition.encoding"));
        MarkupLayout.putVar("", "");
        MarkupLayout.putVar("", "");
        MarkupLayout.putVar("", String.valueOf(3403807));
    }

    /**
     * On a resume after pauseApp this only sets running again; on the first start it resets the
     * session and starts the single loop thread.
     */
    public void startApp() {
        if (!running) {
            running = true;
            return;
        }
        startSession();
        if (loopThread == null) {
            loopThread = new Thread(this);
            loopThread.start();
        }
    }

    public void pauseApp() {
        running = false;
    }

    public void destroyApp(boolean unconditional) {
    }

    public void clearBackground() {
        setBackground(null);
    }

    public void setBackground(Image image) {
        background = image;
    }

    /**
     * The page is always replaced, but the Display switches only when visibility changes, so
     * repeated calls with the same flag do not reset the current displayable.
     */
    public void showScreen(MarkupLayout screen, boolean show) {
        menuScreen.setPage(screen);
        if (show != menuShown) {
            menuShown = show;
            Display.getDisplay(this).setCurrent(show ? menuScreen
                        : displayCanvas);
        }
    }

    /**
     * Opens the menu only for the menu command, and only while menus are enabled and a menu page
     * is set.
     */
    public void commandAction(Command command, Displayable displayable) {
        if ((command == menuCommand) && menuEnabled && (menuPage != null)) {
            showScreen(menuPage, true);
        }
    }

    public static boolean saveRecord(String name, String value) {
        return saveRecord(name, value.getBytes());
    }

    /**
     * Deletes any existing store first, so each store holds exactly one record, which loadRecord
     * reads back as record 1.
     */
    public static boolean saveRecord(String name, byte[] value) {
        System.gc();
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception exception) {
        }
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, true);
            store.addRecord(value, 0, value.length);
            store.closeRecordStore();
            return true;
        } catch (Exception exception) {
            try {
                store.closeRecordStore();
            } catch (Exception closing) {
            }
            return false;
        }
    }

    public static String loadString(String name, String defaultValue) {
        byte[] data = loadRecord(name, null);
        if (data != null) {
            return new String(data);
        }
        return defaultValue;
    }

    /**
     * Returns the first record of the named store, or defaultValue if the store does not exist or
     * cannot be read; the store is closed in every case once opened.
     */
    public static byte[] loadRecord(String name, byte[] defaultValue) {
        RecordStore store = null;
        try {
            try {
                store = RecordStore.openRecordStore(name, false);
                return store.getRecord(1);
            } catch (Exception ex) {
                return defaultValue;
            }
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception exception) {
                }
            }
        }
    }

    /**
     * Computes a CRC-32 over the user id, play seconds, context, score and app id, and stores
     * "score.seconds.crc"; for example score 120 and playTime 45300 give "120.45." followed by the
     * CRC.
     */
    protected void startSession() {
        int seconds = playTime / 1000;
        StringBuffer buffer = new StringBuffer()
                    .append(MarkupLayout.getVar("xl_uid", ""))
                    .append(seconds)
                    .append(MarkupLayout.getVar("xl_ctx", "")).append(score)
                    .append(MarkupLayout.getVar("xl_app", ""));
        resetCrc();
        updateCrc(buffer.toString().getBytes());
        int crcValue = getCrc();
        StringBuffer logBuffer = new StringBuffer()
                    .append(score).append('.').append(seconds).append('.')
                    .append(crcValue);
        MarkupLayout.putVar("", logBuffer.toString());
        // Stores the log string persistently only for a positive score and when both variable
        // checks pass.
        if ((score > 0) && "?".equals(MarkupLayout.getVar("", "?"))
                    && !"?".equals(MarkupLayout.getVar("", "?"))) {
            MarkupLayout.putPersistent("", logBuffer.toString(), 
                        true);
        }
        // Resets to a fresh session: state -1 with nextState 0 makes the next running frame enter
        // state 0, and started false makes the next entry into state 3 reset score and playTime.
        levelIndex = 0;
        lives = 0;
        nextState = 0;
        state = -1;
        retrying = false;
        started = false;
        System.gc();
    }

    /**
     * With lives left it retries through state 3 and keeps retrying true so the level is kept;
     * with none left it goes to state 2.
     */
    public void loseLife() {
        if (--lives <= 0) {
            nextState = 2;
        } else {
            nextState = 3;
            retrying = true;
        }
    }

    /**
     * Transitions: 0 to 3, 3 to 1, 1 to 4, and 4 to 3 with the next level, or to 2 when no lives
     * remain; from 2 the session is restarted. Any state other than 3 clears retrying.
     */
    public void advance() {
        if (state != 3) {
            retrying = false;
        }
        switch (state) {
        case 1:
            nextState = 4;
            break;
        case 0:
            nextState = 3;
            break;
        case 3:
            nextState = 1;
            break;
        case 2:
            startSession();
            break;
        case 4:
            if (lives <= 0) {
                nextState = 2;
            } else {
                ++levelIndex;
                nextState = 3;
            }
            break;
        }
    }

    /**
     * Each change resets the state timer, held keys and frame counter; the first entry into state
     * 3 in a session also clears score and playTime and calls resetGame.
     */
    protected void setState(int newState) {
        stateTime = 0;
        pendingKeys.resetHeld();
        frameCount = 0;
        switch (newState) {
        case 3:
            if (!started) {
                score = 0;
                playTime = 0;
                resetGame();
                started = true;
            }
            break;
        }
        state = newState;
    }

    /**
     * Repaints at once, so the loading bar is redrawn even while loadResources blocks the loop
     * thread.
     */
    public void setProgress(int progress) {
        this.progress = progress;
        repaintNow();
    }

    /**
     * Loop thread: loads resources once, then runs one frame per pass, timed from frame start to
     * frame start.
     */
    public void run() {
        gameCanvas.setLights(0, 100);
        if (!loaded) {
            loadResources();
            setProgress(100);
            addCommand(menuCommand);
            loaded = true;
        }
        long spare = 0L;
        long nextWake = 0L;
        long lastFrame = System.currentTimeMillis();
        while (true) {
            long now = System.currentTimeMillis();
            // When the next frame is due within 15 ms the thread only yields; this also happens on
            // the first pass, where nextWake is 0.
            if (nextWake < (now + 15)) {
                Thread.yield();
            } else {
                try {
                    Thread.sleep(nextWake - now);
                } catch (Exception exception) {
                }
            }
            long woke = System.currentTimeMillis();
            nextWake = woke + frameDelay;
            // A fire press advances only states 0, 2, 3 and 4; state 1 is left only through calls
            // made by the subclass, such as loseLife or advance.
            if (actionPending) {
                switch (state) {
                case 0:
                case 4:
                case 3:
                case 2:
                    advance();
                    break;
                }
                actionPending = false;
            }
            if (running && !menuShown) {
                ++frameCount;
                if (nextState != state) {
                    setState(nextState);
                    // Restarting the frame clock after a state change keeps the time spent in
                    // setState, including resetGame, out of the new state's first frameTime.
                    lastFrame = woke = System.currentTimeMillis();
                }
                frameTime = (int) (System.currentTimeMillis() - lastFrame);
                // stateTime and playTime get the full elapsed time before the cap; after a 500 ms
                // stall both grow by 500 while update sees 200.
                stateTime += frameTime;
                if (state == 1) {
                    playTime += frameTime;
                }
                if (frameTime > 200) {
                    frameTime = 200;
                }
                // Taking the same lock as the key handlers gives update a consistent snapshot;
                // clearing pendingKeys' counts afterwards means each press is handed over once.
                synchronized (pendingKeys) {
                    currentKeys.copyFrom(pendingKeys);
                    pendingKeys.clearCounts();
                }
                update();
                repaintNow();
            } else if (menuShown) {
                // While the menu is shown, held game keys are dropped so the game does not see
                // them as still down when it resumes.
                currentKeys.resetHeld();
                menuScreen.update();
                // Targets of the form "$|item|mode|next" trigger a purchase before continuing
                if ((menuScreen.pendingTarget != null)
                            && (menuScreen.pendingTarget.charAt(0) == '$')) {
                    MarkupLayout current = menuScreen.currentPage;
                    String[] segments = split(menuScreen.pendingTarget, '|');
                    // Modes "0" and "1" are priced items confirmed by the user, with "1" also
                    // recording the purchase; other modes request the purchase URL directly,
                    // recording it only for mode "3".
                    boolean priced = "0".equals(segments[2])
                                || "1".equals(segments[2]);
                    if (priced && (items.get(segments[1]) == null)) {
                        runDialog("Du har ikke tilgang til dette elementet.", 1);
                        showScreen(current, true);
                    } else if ((priced && confirmPurchase(segments[1], "Dette koster %1. Fortsette?",
                                "1".equals(segments[2]), false))
                                || (!priced && fetchPurchaseUrl(segments[1], "3".equals(segments[2])))) {
                        showScreen(current, true);
                        // On success the fourth segment becomes the new target and is handled
                        // below like any other; for example "$|item|1|:ok" closes the menu after a
                        // recorded purchase.
                        menuScreen.pendingTarget = segments[3];
                    } else {
                        showScreen(current, true);
                    }
                }
                handleMenu();
                // A target the menu could not resolve closes the menu.
                if (menuScreen.unresolvedTarget != null) {
                    showScreen(null, false);
                } else if (menuScreen.pendingTarget != null) {
                    if (menuScreen.pendingTarget.equals(":ok")) {
                        showScreen(null, false);
                    } else if (menuScreen.pendingTarget.equals(":back")) {
                        showScreen(null, false);
                    } else if (menuScreen.pendingTarget.equals(":exit")) {
                        showScreen(null, false);
                        // Exit quits the MIDlet only from state 0; from any other state it
                        // restarts the session.
                        if (state == 0) {
                            destroyApp(true);
                            notifyDestroyed();
                        } else {
                            repaintNow();
                            startSession();
                        }
                    } else if (":new".equals(menuScreen.pendingTarget)) {
                        showScreen(null, false);
                        nextState = 3;
                    }
                }
                repaintNow();
            }
            lastFrame = woke;
        }
    }

    /**
     * Repaints whichever displayable is visible and waits for the paint to finish.
     */
    public void repaintNow() {
        if (menuShown) {
            menuScreen.repaint();
            menuScreen.serviceRepaints();
        } else {
            if (!repaintPending) {
                repaintPending = true;
                displayCanvas.repaint();
                displayCanvas.serviceRepaints();
            }
        }
    }

    protected abstract void update();

    protected abstract void handleMenu();

    protected abstract void paintGame(Graphics g);

    public abstract void loadResources();

    public abstract void resetGame();

    public void pause() {
        System.gc();
        running = false;
    }

    public void resume() {
        running = true;
    }

    /**
     * The green grid background and the logo are drawn only on the first call, which also creates
     * the font; later calls redraw only the bar and label.
     */
    public void paintLoading(int progress, Graphics g) {
        // The logo square is 70% of the smaller screen side, but at least 55 px; on 176x208 this
        // gives size 123, left 26 and top 37.
        int size = Math.max(55, Math.min(screenWidth,
                    screenHeight) * 7 / 10);
        int left = screenWidth - size >> 1;
        int top = (screenHeight >> 1) - (size * 55 / 100);
        if (loadingFont == null) {
            loadingFont = Font.getFont(Font.FACE_SYSTEM, 
                        Font.STYLE_PLAIN, Font.SIZE_SMALL);
            g.setColor(0x55AA00);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(0x66BB00);
            for (int x = 0; x < screenWidth; x += 4) {
                g.fillRect(x, 0, 1, screenHeight);
            }
            for (int y = 0; y < screenHeight; y += 4) {
                g.fillRect(0, y, screenWidth, 1);
            }
            paintDither(g, left, top, size);
        }
        // The bar sits below the logo, snapped to the 4 px grid; for the 176x208 example it is 30
        // cells wide starting at x 25, y 141.
        top = top + (size * 85 / 100);
        int cells = size / 4;
        left = left - (left % 4) + 1;
        int barTop = top - (top % 4) + 1;
        g.setColor(0xffffff);
        g.fillRect(left - 2, barTop - 1, 1, 5);
        g.fillRect(left + (cells * 4) + 1, barTop - 1, 1, 5);
        g.setColor(0x66BB00);
        g.fillRect(left, barTop, cells * 4 - 1, 3);
        g.setColor(0xAAFF22);
        for (int i = 0; i < cells; i++) {
            // Cell i is lit while i*100/(cells-1) does not exceed progress, so all cells are lit
            // at 100; size of at least 55 gives at least 13 cells, so cells-1 is never zero.
            if ((i * 100 / (cells - 1)) > progress) {
                break;
            }
            g.fillRect(left + (4 * i), barTop, 3, 3);
        }
        g.setColor(0xffffff);
        g.setFont(loadingFont);
        g.drawString("Laster...", screenWidth >> 1, top - 4, Graphics.BOTTOM
                    | Graphics.HCENTER);
    }

    /**
     * Draws the logo pixel by pixel: each pixel tests four sub-positions on a 2x2 grid and uses
     * the hit count to pick a palette colour, leaving pixels with no hits untouched.
     */
    public void paintDither(Graphics g, int left, int top,
                int size) {
        int height = size * 2630 >> 12;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < size; x++) {
                int index = 0;
                if (hitTest(x * 4096 / size, y * 2630 / height)) {
                    ++index;
                }
                if (hitTest((x * 4096 + 2048) / size, 
                            y * 2630 / height)) {
                    ++index;
                }
                if (hitTest((x * 4096 + 2048) / size, 
                            (y * 2630 + 2048) / height)) {
                    ++index;
                }
                if (hitTest(x * 4096 / size, 
                            (y * 2630 + 2048) / height)) {
                    ++index;
                }
                if (index > 0) {
                    g.setColor(palette[index - 1]);
                    g.fillRect(left + x, top + y, 1, 1);
                }
            }
        }
    }

    // Warps the point into logo space and checks it against the stored rectangles
    private boolean hitTest(int x, int y) {
        // Warps y with a factor that depends on x, then warps x with a term that depends on the
        // new y, before the bounds check.
        y = (1315 + ((y - 1315) * 2630 / (2630 - (1486 * x >> 12))));
        x = ((x * 13509 - ((2630 - y) * (2630 - y))) 
                    / (13509 - (((2630 - y) * (2630 - y)) >> 12)));
        if ((x < 0) || (x >= 4096) || (y < 0) || (y >= 2630)) {
            return false;
        }
        int index;
        // Finds the first ranges entry not below x; the data characters at that index and the next
        // give the start and end of the rectangle list to test.
        for (index = 0; ranges[index] < x; index++) {
        }
        String data = "";
        int start = (int) data.charAt(index++);
        int count = ((int) data.charAt(index)) - start;
        while (count-- > 0) {
            // Each rectangle is four characters (x, y, width, height), each multiplied by 16 into
            // logo coordinates.
            int rx = ((int) data.charAt(start << 2)) << 4;
            int ry = ((int) data.charAt((start << 2) + 1)) << 4;
            if ((x >= rx) && (y >= ry)
                        && (x < (rx + (((int) data.charAt((start << 2) + 2)) << 4)))
                        && (y < (ry + (((int) data.charAt((start << 2) + 3)) << 4)))) {
                return true;
            }
            ++start;
        }
        return false;
    }

    /**
     * Clears repaintPending so repaintNow can request again, draws into the back buffer when one
     * exists, and shows the loading screen until loaded is true.
     */
    public void paint(Graphics g) {
        repaintPending = false;
        Graphics target = (backGraphics == null) ? g : backGraphics;
        if (!loaded) {
            paintLoading(progress, target);
        } else {
            try {
                // Any Throwable from paintGame is discarded, so the frame still reaches the
                // back-buffer copy below.
                paintGame(target);
            } catch (Throwable tw) {
            }
        }
        if (backBuffer != null) {
            g.drawImage(backBuffer, 0, 0, Graphics.LEFT
                        | Graphics.TOP);
        }
    }

    /**
     * Key codes without a game action fall back to the raw code; fire only sets actionPending once
     * the state is over 500 ms old and fire is enabled, so a press right after a state change does
     * not advance it.
     */
    public void keyPressed(int keyCode) {
        if (!running) {
            return;
        }
        int action = keyCode;
        try {
            action = displayCanvas.getGameAction(keyCode);
        } catch (Exception exception) {
        }
        if ((action == Canvas.FIRE) && (stateTime > 500) && fireEnabled) {
            actionPending = true;
        }
        synchronized (pendingKeys) {
            pendingKeys.press(action, keyCode);
        }
    }

    /**
     * Unlike keyPressed, releases are recorded even while paused, so keys released during a pause
     * do not stay held.
     */
    public void keyReleased(int keyCode) {
        synchronized (pendingKeys) {
            int action = keyCode;
            try {
                action = displayCanvas.getGameAction(keyCode);
            } catch (Exception exception) {
            }
            pendingKeys.release(action, keyCode);
        }
    }

    /**
     * Returns the body as text in the platform default encoding, or defaultValue when nothing
     * could be read.
     */
    public static String loadText(String urlText, String defaultValue) {
        byte[] data = readResource(urlText, null);
        if (data == null) {
            return defaultValue;
        }
        return new String(data);
    }

    /**
     * Plain GET for http: URLs; any other string is treated as a resource path.
     */
    public static byte[] readResource(String url, byte[] defaultValue) {
        return httpRequest(url, null, false, defaultValue);
    }

    /**
     * Builds a form body as name=value pairs joined by "&", in the order given or in Hashtable key
     * order; a missing value gives "name=", and {a: "x y"} gives "a=x%20y".
     */
    public static byte[] postForm(String url, Hashtable fields, Vector order,
                byte[] defaultValue) {
        StringBuffer body = new StringBuffer();
        Enumeration names = (order == null) ? fields.keys() : order.elements();
        while (names.hasMoreElements()) {
            Object name = names.nextElement();
            String value = (String) fields.get(name);
            body.append(name).append('=');
            if (value != null) {
                body.append(urlEncode(value));
            }
            if (names.hasMoreElements()) {
                body.append('&');
            }
        }
        return httpRequest(url, body.toString().getBytes(), false, defaultValue);
    }

    /**
     * Returns the response body or resource bytes, and defaultValue on any exception, missing
     * resource or short read; the connection and stream are always closed.
     */
    public static byte[] httpRequest(String url, byte[] body,
                boolean binary, byte[] defaultValue) {
        HttpConnection connection = null;
        OutputStream output = null;
        InputStream input = null;
        try {
            int contentLength = -1;
            if (url.startsWith("http:")) {
                connection = openConnection(url, body, binary);
                input = connection.openInputStream();
                contentLength = (int) connection.getLength();
                // Skip the interim header block of a "100 Continue" response
                if (connection.getResponseCode() == 100) {
                    contentLength = -1;
                    byte state = 0;
                    boolean prevWasLF = false;
                    while (state < 2) {
                        int ch = input.read();
                        if (ch < 0) {
                            break;
                        }
                        if (ch == '\r') {
                            ++state;
                        } else if (ch == '\n') {
                            prevWasLF = true;
                        } else {
                            state = 0;
                        }
                    }
                    if (prevWasLF) {
                        input.read();
                    }
                }
            } else {
                input = gameCanvas.getClass().getResourceAsStream(url);
            }
            if (input == null) {
                return defaultValue;
            }
            byte[] data;
            // Without a known length the stream is read byte by byte to its end; with one, a
            // buffer of exactly that size is filled.
            if (contentLength < 0) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                int ch;
                while ((ch = input.read()) >= 0) {
                    stream.write(ch);
                }
                data = stream.toByteArray();
            } else {
                data = new byte[contentLength];
                int length = contentLength;
                int read = 0;
                while ((length > 0) && (read >= 0)) {
                    read = input.read(data, data.length - length, length);
                    length -= read;
                }
                if (read < 0) {
                    data = defaultValue;
                }
            }
            return data;
        } catch (Exception exception) {
            return defaultValue;
        } finally {
            closeQuietly(connection, input, output);
        }
    }

    /**
     * Sends the request and follows up to five redirects, failing on the sixth; a Location
     * starting with "/" is resolved against the current host and port. The returned connection
     * stays open and the caller closes it.
     */
    public static HttpConnection openConnection(String url, byte[] body,
                boolean binary) throws IOException {
        HttpConnection connection = null;
        int followed = 0;
        while (url != null) {
            if (body == null) {
                connection = (HttpConnection) Connector.open(url);
            } else {
                connection = (HttpConnection) Connector.open(url,
                            Connector.READ_WRITE);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type",
                            binary ? "x-application/octet-stream"
                                        : "application/x-www-form-urlencoded");
            }
            // The platform name is sent as the User-Agent, or an empty value when the property is
            // missing.
            String ua = System.getProperty("microedition.platform");
            if (ua == null) {
                ua = "";
            }
            connection.setRequestProperty("User-Agent", ua);
            OutputStream o = null;
            try {
                if (body != null) {
                    o = connection.openDataOutputStream();
                    o.write(body);
                }
                switch (connection.getResponseCode()) {
                case HttpConnection.HTTP_MOVED_PERM:
                case HttpConnection.HTTP_MOVED_TEMP:
                case HttpConnection.HTTP_TEMP_REDIRECT:
                case HttpConnection.HTTP_SEE_OTHER:
                    url = connection.getHeaderField("Location");
                    if ((url != null) && url.startsWith("/")) {
                        url = new StringBuffer().append("http://")
                                    .append(connection.getHost()).append(':')
                                    .append(connection.getPort()).append(url)
                                    .toString();
                    }
                    if (++followed > 5) {
                        throw new IOException("too many redirects");
                    }
                    // Only the redirected connection is closed; for the final response only the
                    // output stream is closed and the connection is returned.
                    closeQuietly(connection, null, o);
                    break;
                default:
                    url = null;
                    closeQuietly(null, null, o);
                    break;
                }
            } catch (IOException e) {
                closeQuietly(connection, null, o);
                throw e;
            }
        }
        return connection;
    }

    /**
     * Normalizes three sequences to "&", then extracts a URL starting at the first occurrence of
     * binaryPrefix; returns null for null input or when the prefix is absent.
     */
    private String findParam(String data, String binaryPrefix) {
        if (data == null || binaryPrefix == null) {
            return null;
        }
        data = replaceAll(data, "", "&");
        data = replaceAll(data, "", "&");
        data = replaceAll(data, "", "&");
        int index = data.indexOf(binaryPrefix);
        if (index < 0) {
            return null;
        }
        return extractUrl(data, index);
    }

    private String extractUrl(String text, int start) {
        int begin = start;
        int len = text.length();
        while (start < len) {
            char c = text.charAt(start);
            if (!((c >= 'A') && (c <= 'Z')) && !((c >= 'a') && (c <= 'z')) && !((c >= '1') && (c <= '9')) && (c != '0') && (c != '$') && (c != '-') && (c != '_') && (c != '@') && (c != '.') && (c != '&') && (c != '+') && (c != '-') && (c != '=') && (c != ';') && (c != '/') && (c != '#') && (c != '?') && (c != ':') && (c != '%') && (c != '|')) {
                break;
            }
            ++start;
        }
        String url = null;
        if (start - begin > 0) {
            url = new String(text.toCharArray(), begin, start - begin);
        }
        if ((url != null) && !url.toLowerCase().startsWith("http:")) {
            url = new StringBuffer().append("http://").append(url).toString();
        }
        return url;
    }

    /**
     * XORs byte i with the key character's low byte minus i, masked to 8 bits; for key byte 65 at
     * i = 3 the mask is 62. Applying it twice restores the input, and the key must not be empty.
     */
    public static byte[] xorDecrypt(byte[] data, String thesKeys) {
        byte[] result = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            result[i] = (byte) (data[i] ^ ((thesKeys.charAt(i % thesKeys.length()) & 0xff) - i & 0xff));
        }
        return result;
    }

    /**
     * Lines ending in ":" start a section whose name prefixes later keys as "section.key"; other
     * lines need an "=" after at least one character, and all keys and values are trimmed.
     */
    public static void parseProperties(String iniData, Hashtable dest) {
        String section = "";
        String[] lines = split(iniData, '\n');
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.endsWith(":")) {
                section = line.substring(0, line.length() - 1);
            } else {
                int index = line.indexOf('=');
                if (index > 0) {
                    String value = line.substring(index + 1).trim();
                    String key = line.substring(0, index).trim();
                    // Resolve backslash escapes, "\n" becoming a line break
                    index = 0;
                    // A backslash is dropped and the next character kept, so "\\" becomes one
                    // backslash and "\n" a line break; the search resumes after the kept
                    // character, and a trailing backslash stays.
                    while ((index = value.indexOf('\\', index)) != -1) {
                        if (index < (value.length() - 1)) {
                            char c = value.charAt(index + 1);
                            if (c == 'n') {
                                c = '\n';
                            }
                            value = new StringBuffer()
                                        .append(value.substring(0, index))
                                        .append(c).append(
                                                    value.substring(index + 2))
                                        .toString();
                        }
                        index++;
                    }
                    dest.put(section.equals("") ? key : (new StringBuffer())
                                .append(section).append(".").append(key)
                                .toString(), value);
                }
            }
        }
    }

    /**
     * Null arguments become the text "null"; the search resumes after each inserted replacement,
     * so replacing "a" by "ba" in "aa" gives "baba" and does not loop.
     */
    public static String replaceAll(String s, String matchString,
                String replacement) {
        s = String.valueOf(s);
        matchString = String.valueOf(matchString);
        replacement = String.valueOf(replacement);
        int matchIndex = s.indexOf(matchString);
        int increment = replacement.length();
        while (matchIndex >= 0) {
            s = (new StringBuffer()).append(s.substring(0, matchIndex)).append(
                        replacement).append(
                        s.substring(matchIndex + matchString.length(), s
                                    .length())).toString();
            matchIndex = s.indexOf(matchString, matchIndex + increment);
        }
        return s;
    }

    /**
     * Keeps empty segments: "a||b" gives three segments with an empty middle one, a trailing
     * delimiter gives a trailing empty one, and "" gives one empty segment.
     */
    public static String[] split(String s, char delimiter) {
        Vector segments = new Vector();
        int start = 0;
        int end = s.indexOf(delimiter);
        while (end >= 0) {
            segments.addElement(s.substring(start, end));
            start = end + 1;
            end = s.indexOf(delimiter, start);
        }
        segments.addElement(s.substring(start, s.length()));
        String[] result = new String[segments.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = (String) segments.elementAt(i);
        }
        return result;
    }

    public static void sleep(long milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (Exception exception) {
        }
    }

    public static String appendParams(String url, String[] extraParams) {
        if (extraParams != null) {
            for (int i = 0; i < extraParams.length; i++) {
                url = new StringBuffer().append(url).append(
                            url.indexOf("?") != -1 ? "&" : "?").append(
                            extraParams[i]).toString();
            }
            return url;
        }
        return url;
    }

    /**
     * Parses "id:price|id:price" into a table, splitting each entry at its first colon and
     * skipping entries without one; null gives an empty table.
     */
    private Hashtable parseItems(String s) {
        Hashtable result = new Hashtable();
        if (s == null) {
            return result;
        }
        String[] entries = split(s, '|');
        for (int i = 0; i < entries.length; i++) {
            int index;
            if ((index = entries[i].indexOf(':')) != -1) {
                result.put(entries[i].substring(0, index),
                            entries[i].substring(index + 1));
            }
        }
        return result;
    }

    /**
     * An item already recorded as bought returns true at once; otherwise the user confirms unless
     * the price is zero, and hideMenu returns to the game afterwards.
     */
    public boolean confirmPurchase(String item, String priceInfo,
                boolean forceCheck, boolean hideMenu) {

        if (isPurchased(item)) {
            return true;
        }
        boolean success = false;
        boolean free = false;
        try {
            // Commas and dots become zeros before parsing, so "0,00" counts as free and "9.90"
            // does not; a missing price parses "null", which throws and leaves free false.
            free = Integer.parseInt(String.valueOf(items.get(item)).replace(',', 
                        '0').replace('.', '0')) == 0;
        } catch (NumberFormatException i) {
        }
        if (free || runDialog(formatPrice(item, priceInfo), 2) == 1) {
            // With no buttons this dialog returns at once and stays visible while the blocking
            // request runs; the select command is removed meanwhile so the dialog cannot be
            // dismissed.
            runDialog("Kontakter serveren, vent litt...", 0);
            menuScreen.removeCommand(menuScreen.selectCommand);
            repaintNow();
            success = fetchPurchaseUrl(item, forceCheck);
            menuScreen.addCommand(menuScreen.selectCommand);
            if (!success) {
                // The conditional binds before the concatenation, so the free case shows only its
                // first message and the paid case shows both joined sentences.
                runDialog(
                            free ? "Vennligst prøv igjen senere." : "Kjøpet kunne ikke gjennomføres."
                                        + " Du har ikke blitt belastet.", 1);
            }
        }
        if (hideMenu) {
            showScreen(null, false);
        }
        return success;
    }

    /**
     * Shows a message page with zero, one or two buttons and, when there are buttons, blocks the
     * calling thread, polling every frameDelay, until a target is chosen: 1 for "::$", 2 for any
     * other, 0 without buttons.
     */
    private int runDialog(String message, int buttons) {
        MarkupLayout screen = menuScreen.newPage();
        screen.loadContent(screen.allocNode(), message, null);
        if (buttons > 0) {
            Vector rows = new Vector();
            rows.addElement(new String[]{
                    "1", "", "::$"
                    });
            if (buttons > 1) {
                rows.addElement(new String[]{
                            "4", "", "::*"
                        });
            }
            screen.addTable(rows);
        }
        screen.layout();
        showScreen(screen, true);
        boolean waiting = (buttons > 0);
        int result = 0;
        while (waiting) {
            GameCanvas.sleep(frameDelay);
            menuScreen.update();
            if ("::$".equals(menuScreen.pendingTarget)) {
                waiting = false;
                result = 1;
            } else if (menuScreen.pendingTarget != null) {
                waiting = false;
                result = 2;
            }
            repaintNow();
        }
        return result;
    }

    public void addCommand(Command command) {
        displayCanvas.addCommand(command);
    }

    /**
     * A purchase is recorded as a store named "xppi_" plus the item id whose text is "1".
     */
    public boolean isPurchased(String item) {
        return loadString(new StringBuffer().append("xppi_").append(item)
                    .toString(), "0").equals("1");
    }

    /**
     * Replaces the first "%1" with a space, the currency and the price, in that order; price "10"
     * and currency "NOK" give "Dette koster  NOK10. Fortsette?". Without a price or template the
     * template is returned unchanged.
     */
    public String formatPrice(String item, String template) {
        String price = (String) items.get(item);
        String currency = (String) settings.get("xl_currency");
        if ((template != null) && (price != null)) {
            int p = template.indexOf("%1");
            if (p != -1) {
                return new StringBuffer().append(template.substring(0, p))
                            .append(
                                        currency != null ? new StringBuffer().append(" ")
                                                    .append(currency).toString()
                                                    : "").append(price).append(
                                        template.substring(p + 2)).toString();
            }
        }
        return template;
    }

    /**
     * With forceCheck, an item already recorded as bought returns true without a request;
     * otherwise the WAP URL is used when configured, else the purchase URL, each tried once.
     */
    public boolean fetchPurchaseUrl(String item, boolean forceCheck) {
        if (!forceCheck || !isPurchased(item)) {
            String url = (String) settings.get("xl_wapurl");
            boolean wap = (url != null);
            if (!wap) {
                url = (String) settings.get("xl_purchase_url");
            }
            int retries = 1;
            String response = null;
            while ((url != null) && (response == null) && (retries-- > 0)) {
                // The current time in milliseconds is added as a query parameter, so each request
                // URL differs.
                response = loadText(appendParams(url, new String[]{
                            new StringBuffer().append(item).toString(), 
                                        new StringBuffer().append("xl_time=").append(
                                                    System.currentTimeMillis()).toString()
                        }), null);
                if (wap) {
                    String WP_BASE_URL = "http://sms18.payments.example";
                    String WAP_URL = (String) settings.get("xl_wapbrurl");
                    if (WAP_URL != null) {
                        // A link starting with the configured browser URL, or else with the fixed
                        // payment base, is taken from the first response and loaded as the actual
                        // response.
                        String gotoUrl = findParam(response, WAP_URL);
                        if (gotoUrl == null) {
                            gotoUrl = findParam(response, WP_BASE_URL);
                        }
                        if (gotoUrl != null) {
                            response = loadText(gotoUrl, null);
                        }
                    }
                    // Fall back to the plain purchase URL when the WAP flow fails
                    if (((response != null) && !response.trim().startsWith("")) || ((response == null) && (retries == 0))) {
                        // Removing xl_wapurl from the shared settings makes later purchases go
                        // straight to the purchase URL.
                        wap = false;
                        url = (String) settings.get("xl_purchase_url");
                        settings.remove("xl_wapurl");
                        retries = 1;
                        response = null;
                    }
                }
            }
            response = (response == null ? "" : response.trim());
            boolean success = response.startsWith("");
            int p = response.indexOf(':');
            // A colon at index 2, as in "ab:1234", supplies a user id that is stored persistently
            // when none is set yet.
            if ((p == 2) && (MarkupLayout.getVar("xl_uid", null) == null)) {
                MarkupLayout.putPersistent("xl_uid", response.substring(p + 1), 
                            true);
            }
            if (forceCheck && success) {
                saveRecord(new StringBuffer().append("xppi_").append(item)
                            .toString(), "1");
            }
            return success;
        }
        return true;
    }

    /**
     * Reads the settings resource from the jar, decrypts it, and parses it into the shared
     * variable table; the item prices come from its xl_items entry.
     */
    private void loadSettings() {
        byte[] data = readResource("/images/p.raw", null);
        settings = MarkupLayout.variables;
        if (data != null) {
            data = xorDecrypt(data, secretKey);
            parseProperties(new String(data), settings);
            items = parseItems((String) settings.get("xl_items"));
        } else {
            items = new Hashtable();
        }
    }

    /**
     * Closes input, then output, then the connection, skipping nulls and ignoring close failures.
     */
    public static void closeQuietly(HttpConnection connection,
                InputStream input, OutputStream output) {
        if (input != null) {
            try {
                input.close();
            } catch (IOException iOException) {
            }
        }
        if (output != null) {
            try {
                output.close();
            } catch (IOException iOException) {
            }
        }
        if (connection != null) {
            try {
                connection.close();
            } catch (IOException iOException) {
            }
        }
    }

    /**
     * Keeps ASCII letters, digits and "_" and percent-encodes every other UTF-8 byte in lowercase
     * hex, so a space gives "%20" and "-" gives "%2d"; if UTF-8 is unavailable the default
     * encoding is used.
     */
    public static String urlEncode(String s) {
        if (s == null) {
            return null;
        }
        byte[] bytes;
        try {
            bytes = s.getBytes("UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            bytes = s.getBytes();
        }
        StringBuffer encoded = new StringBuffer(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            char c = (char) (bytes[i] & 0xff);
            if (((c >= 'A') && (c <= 'Z')) || ((c >= 'a') && (c <= 'z')) || ((c >= '1') && (c <= '9'))
                        || (c == '0') || (c == '_')) {
                encoded.append(c);
            } else {
                encoded.append('%');
                String hexString = Integer.toHexString(c);
                if (hexString.length() < 2) {
                    encoded.append('0');
                }
                encoded.append(hexString);
            }
        }
        return new String(encoded);
    }

    /**
     * Writes x big-endian and returns the offset after it; 0x01020304 gives bytes 01 02 03 04.
     */
    public static int writeInt(int x, byte[] buffer, int offset) {
        buffer[offset++] = (byte) ((x >> 24) & 0xff);
        buffer[offset++] = (byte) ((x >> 16) & 0xff);
        buffer[offset++] = (byte) ((x >> 8) & 0xff);
        buffer[offset++] = (byte) (x & 0xff);
        return offset;
    }

    /**
     * Copies the low byte of each character and returns the next offset.
     */
    public static int writeChunkType(String s, byte[] buffer, int offset) {
        for (int i = 0; i < s.length(); i++) {
            buffer[offset++] = (byte) s.charAt(i);
        }
        return offset;
    }

    /**
     * Adler-32 and CRC-32 state is static and shared, so each checksum needs reset, update and
     * read in that order with no other use in between.
     */
    private static long adler;

    private static long crc;

    private static final long[] crcTable;

    public static void resetAdler() {
        adler = 1;
    }

    public static byte[] writeAdler(byte[] data, int offset) {
        data[offset++] = (byte) (adler >>> 24);
        data[offset++] = (byte) (adler >>> 16);
        data[offset++] = (byte) (adler >>> 8);
        data[offset] = (byte) adler;
        return data;
    }

    /**
     * Standard Adler-32: sums are reduced modulo 65521 after every block of at most 5552 bytes,
     * the longest block whose sums still fit before reduction.
     */
    public static void updateAdler(byte[] data, int offset, int length) {
        long s1 = adler & 0xffff;
        long s2 = (adler >> 16) & 0xffff;
        while (length > 0) {
            int n = ((length < 5552) ? length : 5552);
            length -= n;
            while (n-- != 0) {
                s1 += data[offset++] & 0xff;
                s2 += s1;
            }
            s1 %= 65521L;
            s2 %= 65521L;
        }
        adler = (s2 << 16) | s1;
    }

    public static void resetCrc() {
        crc = 0xffffffffL;
    }

    /**
     * The register starts at all ones and is inverted on output, giving the standard CRC-32 value.
     */
    public static int getCrc() {
        return (int) ~crc;
    }

    /**
     * Writes the inverted CRC big-endian at offset, matching getCrc.
     */
    public static byte[] writeCrc(byte[] data, int offset) {
        long tmp = ~crc;
        data[offset++] = (byte) ((tmp >> 24) & 0xff);
        data[offset++] = (byte) ((tmp >> 16) & 0xff);
        data[offset++] = (byte) ((tmp >> 8) & 0xff);
        data[offset] = (byte) (tmp & 0xff);
        return data;
    }

    public static void updateCrc(byte[] buffer) {
        updateCrc(buffer, 0, buffer.length);
    }

    /**
     * Table-driven update of the reflected CRC-32: the low register byte XOR the input byte
     * selects the entry, which is XORed with the register shifted right by 8.
     */
    public static void updateCrc(byte[] buffer, int offset,
                int range) {
        for (int i = offset; i < (offset + range); i++) {
            crc = crcTable[(int) ((crc ^ buffer[i] & 0xff) & 0xff)] ^ (crc >> 8);
        }
    }

    static {
        // Builds the 256-entry table for the reflected CRC-32 polynomial, shifting each byte value
        // right eight times and XORing the polynomial whenever a 1 bit is shifted out.
        crcTable = new long[256];
        for (int n = 0; n < 256; n++) {
            long c = n;
            for (int k = 0; k < 8; k++) {
                if ((c & 1) == 1) {
                    c = 3988292384L ^ (c >> 1);
                } else {
                    c >>= 1;
                }
            }
            crcTable[n] = c;
        }
    }

}
