import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import lib.math.TextFormatter;

/** The ball, a square of SIZE pixels, its place and speed in TextFormatter.scale units. */
public class Hazards {

    static final int SIZE = 3;

    static final int ONE = TextFormatter.scale(1);

    /** The stretch of the bat that the ball is served from. */
    public static int leftBound, rightBound;

    /** What the difficulty adds to the ball's speed. */
    public static int spawnRate;

    /**
     * These are fixed point, and x, y is the ball's top-left corner.
     */
    static int x, y, dx, dy;

    /** Serves the ball from the bat, up and to the right. */
    public static void reset() {
        x = (leftBound + rightBound) / 2;
        y = TextFormatter.scale(Player.TOP - SIZE);
        dx = TextFormatter.scale(2) + spawnRate;
        dy = -dx;
        Game.needsRedraw = true;
    }

    public static void update() {
        // loadLevel clears needsRedraw, so a new level's ball is served here
        if (!Game.needsRedraw)
            reset();
        ClipRegion walls = Game.clipRegion;
        // Moving one axis at a time tells which one to reverse.
        x += dx;
        if (x < TextFormatter.scale(walls.left)
                || x + TextFormatter.scale(SIZE) > TextFormatter.scale(walls.right) || hitTiles()) {
            x -= dx;
            dx = -dx;
        }
        y += dy;
        int batTop = TextFormatter.scale(Player.TOP - SIZE);
        if (y < TextFormatter.scale(walls.top) || hitTiles()) {
            y -= dy;
            dy = -dy;
        } else if (dy > 0 && y > batTop && y - dy <= batTop && x / ONE + SIZE > Player.x
                && x / ONE < Player.maxX) {
            // Only a ball moving down that crossed the bat's top this frame, overlapping the bat,
            // gets here.
            y = batTop;
            // Example: a bat from 50 to 66 and a ball at 60 give 2*60+3 = 123. That is not below
            // 116, so it is the right half and dx ends positive.
            dy = -dy;
            // the bat's left half sends the ball to the left, its right half to the right
            if ((2 * (x / ONE) + SIZE < Player.x + Player.maxX) == (dx > 0))
                dx = -dx;
            Game.playTone(440);
        } else if (y > TextFormatter.scale(walls.bottom)) {
            Player.lives--;
            if (Game.vibraOn)
                Display.getDisplay(Game.midlet).vibrate(300);
            if (Player.lives > 0) {
                // The next serve comes from the bat's right third, up to 2 pixels short of its
                // right end.
                leftBound = TextFormatter.scale(Player.x + Player.playerWidth * 2 / 3);
                rightBound = TextFormatter.scale(Player.maxX - 2);
                reset();
                return;
            }
            // the over popup, until a key brings the main menu
            Game.playSound(Game.soundTrackOver);
            Game.renderState = 3;
            Game.repaintCanvas();
            Game.keyAction = -1;
            // Busy-waits on this thread until keyPressed sets keyAction.
            while (Game.keyAction == -1)
                ;
            Game.menuIndex = 0;
            Game.menuDirty = true;
            Game.inGame = false;
            Game.pauseShown = false;
            Game.keyAction = -1;
        }
    }

    /** Hits the tiles under the ball's corners: true when it bounces. */
    static boolean hitTiles() {
        boolean hit = false;
        // All four corners are tried with no early exit, so every tile touched this step breaks.
        for (int corner = 0; corner < 4; corner++) {
            // corner & 1 picks the ball's right column and corner >> 1 its bottom row. SIZE - 1 =
            // 2 reaches the far pixel.
            int px = x / ONE + (corner & 1) * (SIZE - 1) - Tile.boardX;
            int py = y / ONE + (corner >> 1) * (SIZE - 1) - Tile.boardY;
            if (px >= 0 && px < Game.COLUMNS * 8 && py >= 0 && py < Game.ROWS * 6
                    && Game.board[px / 8][py / 6].hit())
                hit = true;
        }
        if (hit)
            Game.playTone(880);
        return hit;
    }

    public static void draw(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(x / ONE, y / ONE, SIZE, SIZE);
    }
}
