/*
 * Adapts a full-screen platform canvas to a GameCanvas, forwarding painting, show/hide
 * notifications and keys. Command handling is reduced to one stored command: key codes -6 and -7
 * fire it, and -5 is sent as the key code of FIRE.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PhoneCanvas extends FullCanvas implements CommandListener {
    private GameCanvas game;
    private Command command;

    /**
     * A missing or undecodable image yields null instead of an exception.
     */
    public Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Must be set before the canvas is shown, since paint and the event handlers call game.
     */
    public void setGame(GameCanvas g) {
        game = g;
    }

    public void paint(Graphics g) {
        game.paint(g);
    }

    protected void showNotify() {
        game.resume();
    }

    protected void hideNotify() {
        game.pause();
    }

    public void keyPressed(int key) {
        switch (key) {
            case -7:
            case -6:
                // The command is null if none was added or it was removed.
                game.commandAction(command, null);
                break;
            case -5:
                game.keyPressed(game.displayCanvas.getKeyCode(FIRE));
                break;
            default:
                game.keyPressed(key);
                break;
        }
    }

    public void keyReleased(int key) {
        game.keyReleased(key);
    }

    public void addCommand(Command cmd) {
        // Does not call super, so only the latest command is kept for the key handler.
        command = cmd;
    }

    public void removeCommand(Command cmd) {
        command = null;
    }

    /**
     * Ignored, because commands always go straight to game.
     */
    public void setCommandListener(CommandListener cl) {
    }

    public void setLights(int lightId, int value) {
        DeviceControl.setLights(lightId, value);
    }

    public void commandAction(Command command, Displayable displayable) {
    }
}
