// Stand-in for the phone maker's device API, which no registry serves: a Canvas that takes the
// whole screen, with only what PhoneCanvas uses.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
