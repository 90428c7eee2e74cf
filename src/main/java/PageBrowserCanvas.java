/*
 * Shows one laid-out page, lets the user step focus between its selectable items, scroll it and
 * activate links, text fields and toggles. Key callbacks write into pendingKeys under its lock.
 * update copies them into currentKeys once per frame, clears the counts, then loads any pending
 * target, moves focus and scroll, and acts on fire. setPage builds the position-ordered list of
 * focusable items that moveFocus walks. paint clamps the scroll and draws background, page, scroll
 * bar and header in that order.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Main browser canvas: renders pages, handles input and events.
 */
public class PageBrowserCanvas extends Canvas implements CommandListener {
	public MarkupLayout currentPage;
	/**
	 * Indices of focusable page items, ordered by metrics slot 1 and then slot 0; only the first
	 * sortedCount entries are valid.
	 */
	private short[] sortedIndices;
	private int sortedCount;
	/**
	 * Position in sortedIndices, -1 when nothing has focus; MarkupLayout.focusIndex holds the
	 * matching page item index.
	 */
	public int focusIndex;
	public String pendingTarget;
	public String unresolvedTarget;
	public int canvasWidth;
	public int canvasHeight;
	/**
	 * Scroll position in pixels times 1024; the pixel offset is scrollY >> 10.
	 */
	public int scrollY;
	private int scrollAnim; // 0=idle, -1=waiting for key release, >0=in progress
	private int scrollDir; // 1=down, -1=up
	/**
	 * Queued scroll steps from taps made while idle, kept in -4..4 and moved one toward zero each
	 * time a step completes.
	 */
	private int pullOffset;
	private KeyState currentKeys = new KeyState();
	private KeyState pendingKeys = new KeyState();
	public Command selectCommand;
	public int headerHeight;
	public int scrollBarWidth;
	private TextBox inputBox;
	private Command okCommand;
	private Command cancelCommand;
	private GameCanvas midlet;
	private long lastFrameTime;

	public PageBrowserCanvas (GameCanvas midlet) {
		int width = getWidth();
		int height = getHeight();
		setCommandListener(this);
		selectCommand = new Command("Velg", Command.OK, 0);
		addCommand(selectCommand);
		okCommand = new Command("OK", Command.OK, 0);
		cancelCommand = new Command("Avbryt", Command.CANCEL, 1);
		this.midlet = midlet;
		sortedIndices = new short[64];
		canvasWidth = width;
		canvasHeight = height;
		// Scroll bar takes a twentieth of the width, at least 4 pixels: 176 gives 8, 64 gives 4.
		scrollBarWidth = width / 20;
		if (scrollBarWidth < 4)
			scrollBarWidth = 4;
	}

	public void commandAction (Command command, Displayable displayable) {
		if (command == selectCommand) {
			synchronized (pendingKeys) {
				// The select command counts as one fire press.
				pendingKeys.fireCount++;
			}
		} else if (command == okCommand) {
			finishInput(true);
		} else if (command == cancelCommand) {
			finishInput(false);
		}
	}

	protected void showNotify () {
		// Restarts frame timing so time spent hidden is not counted as one long frame.
		lastFrameTime = System.currentTimeMillis();
	}

	protected void hideNotify () {
		// Clears pending keys so a key held when the canvas was hidden does not stay held.
		pendingKeys.resetHeld();
	}

	/**
	 * Layout width leaves room for the scroll bar; any exception while building gives null, which
	 * update records as an unresolved target.
	 */
	public MarkupLayout loadPage (String path) {
		String expanded = MarkupLayout.expandTemplate(path);
		try {
			return new MarkupLayout((short)(canvasWidth - scrollBarWidth), expanded);
		} catch (Exception ex) {
			return null;
		}
	}

	public MarkupLayout newPage () {
		return new MarkupLayout((short)(canvasWidth - scrollBarWidth));
	}

	public void setPage (MarkupLayout page) {
		currentKeys.resetHeld();
		pendingKeys.resetHeld();
		pullOffset = 0;

		// Item order and toggle state are rebuilt only for a different, non-null page; keys,
		// scroll, focus and targets are reset in every case.
		if (currentPage != page && page != null) {
			if (page.icon != null)
				headerHeight = page.icon.getHeight();
			else if (page.nodeName != null && ! page.nodeName.equals(""))
				headerHeight = MarkupLayout.fonts[1].getHeight() + 1;
			else
				headerHeight = 0;

			// Sort focusable items by Y position
			sortedCount = 0;
			if (sortedIndices.length < page.values.length)
				sortedIndices = new short[page.values.length];
			for (int index = 0; index < page.values.length; ++index) {
				if (page.keys[index] == null)
					continue;

				int pos = sortedCount++;
				// Insertion sort on (slot 1 << 16) + slot 0 of each item's six metrics, so slot 1,
				// the top that isItemVisible uses, decides first; items with a null key are
				// skipped as not focusable.
				while (pos > 0 && (page.metrics[sortedIndices[pos-1] * 6 + 1] << 16) + page.metrics[sortedIndices[pos-1] * 6] > (page.metrics[index * 6 + 1] << 16) + page.metrics[index * 6]) {
					sortedIndices[pos] = sortedIndices[pos-1];
					--pos;
				}
				sortedIndices[pos] = (short)index;
			}

			// Restore toggle item state
			for (int index = 0; index < sortedCount; ++index) {
				short key = sortedIndices[index];
				short flags = page.metrics[key * 6 + 4];
				// For toggle items (type 0x200), bit 0x8000 is set from isListed so the stored
				// checked state matches the list.
				if ((flags & 0xF00) == 0x200)
					page.metrics[key * 6 + 4] = (short)((flags & 0x7FFF) | (page.isListed((String)page.keys[key]) ? 0x8000 : 0));
			}
		}
		currentPage = page;
		pendingTarget = null;
		focusIndex = -1;
		MarkupLayout.focusIndex = -1;
		scrollY = 0;
		unresolvedTarget = null;
		scrollAnim = 0;
	}

	public void finishInput (boolean ok) {
		// Acts only while the box is on screen; OK stores the text under the focused item's key,
		// and both OK and cancel show the canvas again.
		if (inputBox != null && inputBox.isShown()) {
			Display.getDisplay(midlet).setCurrent(this);
			if (ok)
				MarkupLayout.putVar((String)currentPage.keys[MarkupLayout.focusIndex], inputBox.getString());
			inputBox = null;
		}
	}

	public boolean isItemVisible (int index) {
		// Visible means wholly inside the area below the header; a negative index is never
		// visible.
		if (index < 0 || currentPage.metrics[index * 6 + 1] < (scrollY >> 10) || currentPage.metrics[index * 6 + 1] + currentPage.metrics[index * 6 + 3] > (scrollY >> 10) + (canvasHeight - headerHeight))
			return false;
		return true;
	}

	private boolean moveFocus (int dir) {
		// Moves only when the next item in sorted order exists and is fully visible, so focus
		// never lands on an item out of view.
		if ((dir == 1 && focusIndex + 1 < sortedCount) || (dir != 1 && focusIndex > 0)) {
			short index = sortedIndices[focusIndex + dir];
			if (isItemVisible(index)) {
				MarkupLayout.focusIndex = index;
				focusIndex += dir;
				return true;
			}
		}
		return false;
	}

	public void update() {
		long now = System.currentTimeMillis();
		if (lastFrameTime == 0)
			lastFrameTime = now;
		int elapsed = (int)(now - lastFrameTime);
		lastFrameTime = now;
		// Caps a frame at 200 ms so a stall does not produce one large scroll jump.
		if (elapsed > 200)
			elapsed = 200;

		synchronized (pendingKeys) {
			currentKeys.copyFrom(pendingKeys);
			pendingKeys.clearCounts();
		}

		// Handle page navigation
		if (pendingTarget != null) {
			// '#name' picks a node of the current page, 'file#name' loads the file first, other
			// targets load a whole page unless they start with ':'; a target that cannot be found
			// is kept in unresolvedTarget.
			int hash = pendingTarget.indexOf('#');
			if (hash >= 0) {
				MarkupLayout target = (hash == 0) ? currentPage : loadPage(pendingTarget.substring(0, hash));
				if (target != null)
					target = (MarkupLayout)target.nodes.get(pendingTarget.substring(hash + 1));
				if (target != null)
					setPage(target);
				else
					unresolvedTarget = pendingTarget;
			} else if (pendingTarget.charAt(0) != ':') {
				MarkupLayout target = loadPage(pendingTarget);
				if (target == null)
					unresolvedTarget = pendingTarget;
				else
					setPage(target);
			}
			pendingTarget = null;
		}

		if (currentPage == null)
			return;

		// Handle automatic navigation (delay / ready)
		if (currentPage.delay > 0) {
			// The delay counts down, then url is followed; a ready page also follows it on fire.
			// Returning skips scrolling and fire for this frame.
			currentPage.delay -= elapsed;
			if (currentPage.delay <= 0 || (currentPage.ready && currentKeys.fireCount > 0)) {
				pendingTarget = currentPage.url;
				return;
			}
		}

		// Calculate scrolling
		int fontHeight = MarkupLayout.fonts[0].getHeight();
		boolean moved = false;

		if (!currentKeys.upHeld && !currentKeys.downHeld && scrollAnim == 0)
			pullOffset += currentKeys.downCount - currentKeys.upCount;

		boolean upTrigger = currentKeys.upHeld || pullOffset < 0;
		boolean downTrigger = currentKeys.downHeld || pullOffset > 0;

		if (pullOffset > 4)
			pullOffset = 4;
		else if (pullOffset < -4)
			pullOffset = -4;

		if (scrollAnim == 0) {
			// Down when asked for, or when items exist, none has focus and up is not asked for;
			// otherwise up. A possible focus move is taken instead of scrolling, and scrollAnim -1
			// then blocks further steps until all keys are released.
			scrollDir = (sortedCount > 0 && focusIndex < 0 && !upTrigger) || downTrigger ? 1 : -1;
			if ((scrollDir == 1 || upTrigger) && moveFocus(scrollDir)) {
				scrollAnim = -1;
				moved = true;
			}
		}

		if (scrollAnim >= 0) {
			// A one-line scroll that has begun keeps going after release until it covers
			// fontHeight << 10.
			boolean inProgress = scrollAnim > 0 && scrollAnim < fontHeight << 10;
			if (downTrigger || upTrigger || inProgress) {
				// Adds 6 * fontHeight units per ms, one line in about 171 ms: fontHeight 12 over
				// 50 ms adds 3600 units, about 3.5 pixels. Focus then follows items coming fully
				// into view.
				scrollY += scrollDir * (elapsed * 6 * fontHeight);
				scrollAnim += elapsed * 6 * fontHeight;
				if (scrollAnim >= fontHeight << 10)
					moved = true;
				if (inProgress && !currentKeys.upHeld && !currentKeys.downHeld && scrollAnim >= fontHeight << 10) {
					// After release the overshoot past one line is undone: with fontHeight 12,
					// scrollAnim 15600 takes back 15600 - 12288 = 3312 units.
					scrollY -= scrollDir * (scrollAnim - (fontHeight << 10));
					scrollAnim = 0;
				}
				while (moveFocus(scrollDir));
			} else {
				scrollAnim = 0;
			}
		} else if (!currentKeys.downHeld && !currentKeys.upHeld && !currentKeys.fireHeld) {
			scrollAnim = 0;
		}

		// Handle fire key activation
		if (currentKeys.fireCount > 0 && scrollAnim == 0 && pendingTarget == null && focusIndex >= 0) {
			// Fire acts only when idle with an item focused; scrollAnim -1 keeps it from repeating
			// until all keys are released.
			scrollAnim = -1;
			short flags = currentPage.metrics[MarkupLayout.focusIndex * 6 + 4];
			String value = (String)currentPage.keys[MarkupLayout.focusIndex];
			// 0x000 follows the value as a link, 0x100 edits the variable it names in a text box,
			// and 0x200 flips its toggle.
			switch (flags & 0xF00) {
				case 0x000:
					pendingTarget = value;
					break;
				case 0x100:
					inputBox = new TextBox("Tast inn verdi", MarkupLayout.getVar(value, ""), MarkupLayout.getVar(value, "").length() + 1, TextField.ANY);
					// Low byte gives the maximum length; bits 0xC000 pick numeric (0x4000) or URL
					// (0x8000) input.
					inputBox.setMaxSize(flags & 0xFF);
					if ((flags & 0xC000) == 0x4000)
						inputBox.setConstraints(TextField.NUMERIC);
					else if ((flags & 0xC000) == 0x8000)
						inputBox.setConstraints(TextField.URL);
					inputBox.addCommand(okCommand);
					inputBox.addCommand(cancelCommand);
					inputBox.setCommandListener(this);
					Display.getDisplay(midlet).setCurrent(inputBox);
					break;
				case 0x200:
					currentPage.setChecked(value, ! currentPage.isListed(value));
					break;
				default:
					break;
			}
		}

		if (moved) {
			// A completed step uses up one queued tap.
			if (pullOffset > 0)
				--pullOffset;
			else if (pullOffset < 0)
				++pullOffset;
		}
		pendingTarget = currentPage.resolveUrl(pendingTarget);
	}

	protected void paint (Graphics graphics) {
		if (pendingTarget != null) {
			graphics.setColor(0xFFFFFF);
			graphics.fillRect(0, 0, canvasWidth, canvasHeight);
			graphics.setFont(MarkupLayout.fonts[1]);
			graphics.setColor(0x000000);
			graphics.drawString("Laster...", canvasWidth >> 1, canvasHeight >> 1, Graphics.HCENTER | Graphics.BOTTOM);
			return;
		}
		if (currentPage == null)
			return;

		// Clamp scroll position
		if (scrollY >> 10 > currentPage.contentHeight - (canvasHeight - headerHeight)) {
			// Reaching either end stops the scroll and drops queued taps; content shorter than the
			// view gives a negative value here that the next check resets to 0.
			scrollY = (currentPage.contentHeight - (canvasHeight - headerHeight)) << 10;
			if (scrollAnim > 0)
				scrollAnim = pullOffset = 0;
		}
		if (scrollY < 0) {
			scrollY = 0;
			if (scrollAnim > 0)
				scrollAnim = pullOffset = 0;
		}

		currentPage.viewTop = 0;
		currentPage.viewBottom = canvasHeight;

		// The fill is painted only when backgroundColor is negative.
		if (currentPage.backgroundColor < 0) {
			graphics.setColor(currentPage.backgroundColor);
			graphics.fillRect(0, 0, canvasWidth, canvasHeight);
		}

		if (currentPage.background != null) {
			// '0' draws at top left, '1' centres below the header, and any other value tiles the
			// image over the canvas.
			switch (currentPage.align) {
				case '0':
					graphics.drawImage(currentPage.background, 0, 0, Graphics.TOP | Graphics.LEFT);
					break;
				case '1':
					graphics.drawImage(currentPage.background, canvasWidth >> 1, (canvasHeight >> 1) + headerHeight, Graphics.VCENTER | Graphics.HCENTER);
					break;
				default:
					for (int y = 0; y < canvasHeight; y += currentPage.background.getHeight())
						for (int x = 0; x < canvasWidth; x += currentPage.background.getWidth())
							graphics.drawImage(currentPage.background, x, y, Graphics.TOP | Graphics.LEFT);
					break;
			}
		}

		graphics.setColor(currentPage.textColor);
		// The page is shifted down by the header and up by the scroll; the header drawn afterwards
		// covers content scrolled beneath it.
		currentPage.paint(graphics, 0, -(scrollY >> 10) + headerHeight);

		paintScrollbar(graphics, canvasWidth - scrollBarWidth, headerHeight);

		if (currentPage.icon != null) {
			graphics.setColor(0x1D8A);
			graphics.fillRect(0, 0, canvasWidth, headerHeight);
			graphics.drawImage(currentPage.icon, canvasWidth / 2, 0, Graphics.HCENTER | Graphics.TOP);
		} else if (currentPage.nodeName != null) {
			graphics.setColor(0x1D8A);
			graphics.fillRect(0, 0, canvasWidth, headerHeight);
			graphics.setColor(0xC2D5FF);
			graphics.setFont(MarkupLayout.fonts[1]);
			graphics.drawString(currentPage.nodeName, canvasWidth / 2, 0, Graphics.HCENTER | Graphics.TOP);
		}
	}

	private void paintScrollbar (Graphics graphics, int x, int y) {
		// Drawn only when content is taller than the view, which also keeps the divisor for thumbY
		// positive.
		if (currentPage == null || currentPage.contentHeight <= canvasHeight - headerHeight)
			return;

		// Thumb length is view² / content, at least 6: a 200-pixel view of 800 gives 50, and
		// scroll 300 gives thumbY 150 * 300 / 600 = 75.
		int thumbHeight = (canvasHeight - headerHeight) * (canvasHeight - headerHeight) / currentPage.contentHeight;
		if (thumbHeight < 6)
			thumbHeight = 6;
		int thumbY = (canvasHeight - headerHeight - thumbHeight) * (scrollY >> 10) / (currentPage.contentHeight - (canvasHeight - headerHeight));

		graphics.setColor(0xC2D5FF);
		graphics.fillRect(x, y, scrollBarWidth, canvasHeight - headerHeight);
		graphics.setColor(0x1D8A);
		graphics.fillRect(x + 1, y + thumbY + 1, scrollBarWidth - 2, thumbHeight - 2);
	}

	public void keyPressed (int keyCode) {
		int gameAction = getGameAction(keyCode);
		// Runs on the event thread; the lock keeps update from copying a half-written state.
		synchronized (pendingKeys) {
			pendingKeys.press(gameAction, keyCode);
		}
	}

	public void keyReleased (int keyCode) {
		int gameAction = getGameAction(keyCode);
		synchronized (pendingKeys) {
			pendingKeys.release(gameAction, keyCode);
		}
	}
}
