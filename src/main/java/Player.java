import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** The bat, which moves left and right along the foot of the field, and the player's tally. */
public class Player {

    /** The bat's top row on the board. */
    static final int TOP = 88;

    /**
     * Pixels the bat moves each frame.
     */
    static final int SPEED = 3;

    /** The bat's left and right ends; direction is -1, 0 or 1. */
    public static int x, maxX, direction;

    public static int playerWidth;

    public static int lives, score;

    public static PixelSprite lifeSprite;

    static PixelSprite batSprite;

    public static void loadImages() {
        batSprite = new PixelSprite("bat");
        // The bat width comes from its sprite, so x and maxX follow the image.
        playerWidth = batSprite.width;
        lifeSprite = new PixelSprite("life");
    }

    /** Each frame the bat follows the key held now. */
    public static void reset() {
        if (Game.heldKey == Canvas.LEFT)
            direction = -1;
        else if (Game.heldKey == Canvas.RIGHT)
            direction = 1;
        else
            direction = 0;
        move();
    }

    public static void move() {
        x += direction * SPEED;
        // Clamped so the bat stays between the clip edges, and maxX never exceeds right.
        if (x < Game.clipRegion.left)
            x = Game.clipRegion.left;
        if (x > Game.clipRegion.right - playerWidth)
            x = Game.clipRegion.right - playerWidth;
        maxX = x + playerWidth;
    }

    public static void drawOnBoard(Graphics g) {
        g.setColor(0x6699e5);
        // Clears the bat's row across 88 pixels, 11 tiles of 8, before drawing the bat at its new
        // place.
        g.fillRect(Tile.boardX, TOP, 88, batSprite.height);
        batSprite.draw(g, x, TOP);
    }

    /** The score, below the field. */
    public static void draw(Graphics g) {
        g.setColor(0xFFFFFF);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        // Screen.width >> 1 is the centre column.
        g.drawString(String.valueOf(score), Screen.width >> 1, 97, Graphics.HCENTER
                | Graphics.TOP);
    }
}
