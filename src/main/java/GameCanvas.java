import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas {

    /** The game thread waits on this until the first paint has handed the graphics over. */
    public static volatile boolean notReady = true;

    // Game draws into this image, which keeps what was drawn between frames, and each paint
    // shows it.
    Image screen;

    public GameCanvas() {
        setFullScreenMode(true);
    }

    protected void paint(Graphics g) {
        if (notReady) {
            screen = Image.createImage(getWidth(), getHeight());
            Game.screenGraphics = screen.getGraphics();
            Game.directGraphics = DirectUtils.getDirectGraphics(Game.screenGraphics);
            // Set last, after both graphics exist, because the game thread waits on this flag.
            notReady = false;
        }
        if (Game.resourcesReady)
            Game.render();
        g.drawImage(screen, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    protected void keyPressed(int keyCode) {
        Game.keycode = keyCode;
        // heldKey is 0 when the key maps to no game action.
        Game.heldKey = getGameAction(keyCode);
        Game.upHeld = Game.heldKey == UP;
        Game.downHeld = Game.heldKey == DOWN;
        Game.keyAction = Game.heldKey;
        Game.menuDirty = true;
    }

    protected void keyReleased(int keyCode) {
        // keyAction stays set, so a press that is released before the game reads it still counts.
        Game.heldKey = 0;
        Game.upHeld = false;
        Game.downHeld = false;
        Game.menuDirty = true;
    }

    // Also called when the Help alert is dismissed, so the menu is drawn again.
    protected void showNotify() {
        Game.wantsRedraw = true;
        Game.menuDirty = true;
    }
}
