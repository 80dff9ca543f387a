import javax.microedition.lcdui.Graphics;

/** A tile of the 11 x 10 board, 8 pixels wide and 6 high, drawn on Game.boardImage. */
public class Tile {

    /**
     * Tile (c, r) is drawn at boardX + 8c, boardY + 6r.
     */
    public static int boardX = 20;

    public static int boardY = 0;

    static PixelSprite[] sprites = new PixelSprite[10];

    /** 6 is a wall; 5 and 9 blink, 5 breaking like a brick and 9 staying like a wall. */
    public int kind;

    public boolean blank;

    /** A blinking tile is shown extra1 frames and then hidden extra2 frames. */
    public int extra1, extra2;

    boolean hidden;

    int frames;

    int column, row;

    public Tile(int x, int y, int kind) {
        column = x;
        row = y;
        this.kind = kind;
    }

    public static void loadImages() {
        for (int i = 0; i < sprites.length; i++)
            sprites[i] = new PixelSprite("tile" + i);
    }

    public void setType(int kind) {
        this.kind = kind;
        // A new kind starts shown, with its blink count reset.
        hidden = false;
        frames = 0;
    }

    public void draw(Graphics g) {
        sprites[kind].draw(g, boardX + column * 8, boardY + row * 6);
    }

    void erase() {
        Game.bufferGraphics.setColor(0x6699e5);
        Game.bufferGraphics.fillRect(boardX + column * 8, boardY + row * 6, 8, 6);
    }

    /** The ball touches the tile: true when it bounces off. A brick breaks and scores. */
    boolean hit() {
        // A blank tile, or a hidden blinking one, lets the ball through.
        if (blank || hidden)
            return false;
        // Walls (6) and blinking walls (9) never break. Every other kind, 5 too, does.
        if (kind != 6 && kind != 9) {
            blank = true;
            erase();
            Player.score += 10;
        }
        return true;
    }

    /** Steps the blinking tiles; when no brick is left, the next level starts. */
    public static void updateAll() {
        boolean bricksLeft = false;
        for (int x = 0; x < Game.COLUMNS; x++)
            for (int y = 0; y < Game.ROWS; y++) {
                Tile tile = Game.board[x][y];
                if (tile.blank)
                    continue;
                // Example: with extra1 = 2 and extra2 = 3, the tile hides on the 2nd call and
                // shows again 3 calls later.
                if ((tile.kind == 5 || tile.kind == 9)
                        && ++tile.frames >= (tile.hidden ? tile.extra2 : tile.extra1)) {
                    tile.frames = 0;
                    tile.hidden = !tile.hidden;
                    if (tile.hidden)
                        tile.erase();
                    else
                        tile.draw(Game.bufferGraphics);
                }
                // Hidden 5 tiles still count, so the level waits for them.
                if (tile.kind != 6 && tile.kind != 9)
                    bricksLeft = true;
            }
        if (!bricksLeft)
            Game.loadLevel(Game.currentLevel + 1);
    }
}
