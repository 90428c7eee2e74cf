/*
 * Keeps the state of the four directions and fire, with a held flag per key and a press count per
 * key. The flag is true between press and release. The count grows on every press until
 * clearCounts zeroes it. copyFrom takes a full snapshot of all ten fields, and resetHeld clears
 * both flags and counts.
 */
import javax.microedition.lcdui.Canvas;

/**
 * Tracks keyboard state (held and pressed counts for each direction).
 */
public class KeyState {
	public byte leftCount;
	public byte rightCount;
	public byte upCount;
	public byte downCount;
	public byte fireCount;
	public boolean leftHeld;
	public boolean rightHeld;
	public boolean upHeld;
	public boolean downHeld;
	public boolean fireHeld;

	public void resetHeld() {
		fireHeld = downHeld = upHeld = rightHeld = leftHeld = false;
		clearCounts();
	}

	public void clearCounts() {
		fireCount = downCount = upCount = rightCount = leftCount = 0;
	}

	public void copyFrom (KeyState other) {
		leftHeld = other.leftHeld;
		rightHeld = other.rightHeld;
		upHeld = other.upHeld;
		downHeld = other.downHeld;
		fireHeld = other.fireHeld;
		leftCount = other.leftCount;
		rightCount = other.rightCount;
		upCount = other.upCount;
		downCount = other.downCount;
		fireCount = other.fireCount;
	}

	/**
	 * Pressing a direction clears the held flag of its opposite, so a press never leaves left and
	 * right, or up and down, both held; counts are bytes and wrap past 127.
	 */
	public void press (int action, int keyCode) {
		switch (action) {
			case Canvas.LEFT:
				leftHeld = true;
				rightHeld = false;
				++leftCount;
				break;
			case Canvas.RIGHT:
				rightHeld = true;
				leftHeld = false;
				++rightCount;
				break;
			case Canvas.UP:
				upHeld = true;
				downHeld = false;
				++upCount;
				break;
			case Canvas.DOWN:
				downHeld = true;
				upHeld = false;
				++downCount;
				break;
			case Canvas.FIRE:
				fireHeld = true;
				++fireCount;
				break;
		}
	}

	public void release (int action, int keyCode) {
		switch (action) {
			case Canvas.LEFT:
				leftHeld = false;
				break;
			case Canvas.RIGHT:
				rightHeld = false;
				break;
			case Canvas.UP:
				upHeld = false;
				break;
			case Canvas.DOWN:
				downHeld = false;
				break;
			case Canvas.FIRE:
				fireHeld = false;
				break;
		}
	}
}
