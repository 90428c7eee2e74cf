/**
 * Holds a maze character's position in fixed point, where x >> 15 and y >> 15 give the grid cell,
 * so one cell spans 32768 units and 16384 is its centre. move steps along direction 0 (y
 * decreases), 1 (x decreases), 2 (y increases) or 3 (x increases), with -1 meaning stopped. Its
 * speed is chosen from mode and state and capped at half a cell per call. snapToGrid centres the
 * sprite in its cell, and hasMovedGrid with saveGridPos detects cell changes. init sets position
 * and speed, then calls reset, which restarts mode, state and timeout.
 */
public class Sprite {
    public int ghostIndex;
    public int x;
    public int y;
    public int prevX;
    public int prevY;
    public int angle;
    public int snapOffset;
    public int direction;
    public int lastDirection;
    public int speed;
    public int timeout;
    public int countdown;
    public int mode;
    public int state;
    public int gridX;
    public int gridY;
    public boolean halfSpeed;

    public boolean hasMovedGrid() {
        return x >> 15 != gridX || y >> 15 != gridY;
    }

    public void saveGridPos() {
        gridX = x >> 15;
        gridY = y >> 15;
    }

    public void init(int px, int py, int dir, int spd) {
        x = px;
        y = py;
        prevX = px;
        prevY = py;
        angle = 0;
        direction = dir;
        lastDirection = dir;
        if (dir < 0) {
            lastDirection = 1;
        }
        speed = spd;
        reset(dir);
    }

    public void reset(int dir) {
        mode = 1;
        state = 0;
        // Staggered by index: 0 gives 2000, 2 gives 6000.
        timeout = 2000 * (ghostIndex + 1);
        // -1 makes hasMovedGrid report true on its first check for any non-negative position.
        gridX = -1;
        gridY = -1;
        direction = dir;
        halfSpeed = false;
    }

    public void move(int dt) {
        prevX = x;
        prevY = y;
        if (direction != -1) {
            // angle advances only while moving and wraps within 0 to 4095.
            angle = angle + 9557 * dt / 1000 & 4095;
        }
        if (direction != -1) {
            lastDirection = direction;
        }
        if (state == 1) {
            countdown -= dt;
            if (countdown <= 0) {
                state = 0;
            }
        }
        if (halfSpeed) {
            // Halves the distance moved, while the countdown above still used the full dt.
            dt >>= 1;
        }
        int velocity;
        if (mode == 0) {
            if (state == 1) {
                velocity = 58968 * dt / 1000;
            } else {
                // E.g. speed 10 and dt 40 give 24 * 10 * 40 / 1000 = 9 units.
                velocity = 24 * speed * dt / 1000;
            }
        } else if (mode == 3 || mode == 4) {
            velocity = 147456 * dt / 1000;
        } else if (state == 1) {
            velocity = 58968 * dt / 1000;
        } else {
            velocity = 24 * speed * dt / 1000;
        }
        if (velocity > 16384) {
            velocity = 16384;
        }
        switch (direction) {
            case 0:
                y -= velocity;
                break;
            case 1:
                x -= velocity;
                break;
            case 2:
                y += velocity;
                break;
            case 3:
                x += velocity;
                break;
        }
    }

    public void snapToGrid() {
        snapOffset = x;
        int oldY = y;
        x = (x >> 15 << 15) + 16384;
        y = (y >> 15 << 15) + 16384;
        // snapOffset becomes the Manhattan distance moved by snapping; e.g. x 40000 snaps to
        // 49152, contributing 9152.
        snapOffset -= x;
        if (snapOffset < 0) {
            snapOffset = -snapOffset;
        }
        if (oldY > y) {
            snapOffset += oldY - y;
        } else {
            snapOffset += y - oldY;
        }
    }

    public boolean overlaps(Sprite other) {
        // True when the centres are within 16384 on both axes, inclusive.
        return x + 8192 >= other.x - 8192 && x - 8192 <= other.x + 8192 && y + 8192 >= other.y - 8192 && y - 8192 <= other.y + 8192;
    }
}
