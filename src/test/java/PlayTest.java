/*
 * Plays the game: the level intro, the bat and ball, lost lives, cleared levels, the win screen,
 * the pause menu and how difficulty sets the ball's speed. Helpers freeze play with the star key
 * and then set board tiles and the ball directly, so a single Hazards.update can be checked from a
 * known position. Each test reaches play from the main menu through play, and the After method
 * goes back there through the pause menu.
 */
import static lib.math.TextFormatter.scale;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class PlayTest extends Phone {

    /**
     * Colours checked by pixel: a life icon, the over popup, the win screen and an idle menu
     * button.
     */
    static final int LIFE = 0xEE2222, OVER = 0xB41E1E, WIN = 0xFFDD44, BUTTON = 0x22AA22;

    @BeforeClass
    public static void startGame() {
        start();
    }

    /** Start from the main menu, through level 1's intro, into play. */
    static void play() {
        // FIRE on Start shows the level intro, which has a life icon under the probed pixel;
        // anyKeyUntil then presses the 0 key until the intro is gone.
        press(Canvas.FIRE);
        await(() -> pixel(53, 67) == LIFE);
        anyKeyUntil(() -> pixel(53, 67) != LIFE);
    }

    /**
     * Reads the frozen state before pressing, then waits until pausedByUser has flipped, so the
     * caller knows that play is held or running again.
     */
    static void starKey() {
        boolean frozen = Game.pausedByUser;
        Game.gameCanvas.keyPressed(Canvas.KEY_STAR);
        Game.gameCanvas.keyReleased(Canvas.KEY_STAR);
        await(() -> Game.pausedByUser != frozen);
    }

    /** Frozen play with an empty board. */
    static void emptyBoard() {
        starKey();
        // hit and updateAll skip blank tiles, so the ball crosses an all-blank board freely.
        for (Tile[] column : Game.board)
            for (Tile tile : column)
                tile.blank = true;
    }

    /**
     * Brings one tile back as the given kind; setType also resets its blink state, so a blinking
     * tile starts shown with its frame count at 0.
     */
    static Tile tile(int column, int row, int kind) {
        Tile tile = Game.board[column][row];
        tile.blank = false;
        tile.setType(kind);
        return tile;
    }

    /**
     * Position and speed are given in pixels and stored in the fixed-point units Hazards moves in.
     */
    static void ball(int x, int y, int dx, int dy) {
        Hazards.x = scale(x);
        Hazards.y = scale(y);
        Hazards.dx = scale(dx);
        Hazards.dy = scale(dy);
    }

    /** Frozen play, the ball about to break the one brick left. */
    static void lastBrick() {
        // Worked: from 45, 19 moving 2, -2, the horizontal step to 47 touches only blank row 3.
        // The vertical step to 17 puts the corner at pixel 27, 17, which is column 27/8 = 3, row
        // 17/6 = 2, the one brick.
        emptyBoard();
        tile(3, 2, 0);
        ball(45, 19, 2, -2);
    }

    @After
    public void toMainMenu() {
        // FIRE opens the pause menu, and UP then FIRE choose its last item. After the over or win
        // screen inGame is already false, so those presses are skipped.
        if (Game.inGame) {
            press(Canvas.FIRE);
            press(Canvas.UP);
            press(Canvas.FIRE);
        }
        await(() -> !Game.inGame && !Game.pauseShown && pixel(55, 54) == BUTTON);
        // Cleared here in case a test ended frozen, so the next test's play is not held.
        Game.pausedByUser = false;
    }

    @Test
    public void startShowsLevelOneIntroThenPlay() {
        press(Canvas.FIRE);
        await(() -> pixel(53, 67) == LIFE);
        assertEquals(LIFE, pixel(71, 67));
        assertEquals(0xFFFFFF, pixel(80, 67));
        assertEquals(0, Game.currentLevel);
        // a soft key ends the intro and is used up by it
        sleep(200);
        Game.gameCanvas.keyPressed(-6);
        await(() -> pixel(53, 67) != LIFE);
        sleep(100);
        Game.gameCanvas.keyReleased(-6);
        assertTrue(Game.inGame && !Game.pauseShown);
    }

    @Test
    public void batMovesWhileHeldAndBallBreaksBricks() {
        play();
        // While LEFT is held, move shifts the bat every frame until it is clamped at the left
        // wall; RIGHT then runs it until maxX equals the right wall.
        Game.gameCanvas.keyPressed(code(Canvas.LEFT));
        await(() -> Player.x == Game.clipRegion.left);
        Game.gameCanvas.keyReleased(code(Canvas.LEFT));
        Game.gameCanvas.keyPressed(code(Canvas.RIGHT));
        await(() -> Player.maxX == Game.clipRegion.right);
        Game.gameCanvas.keyReleased(code(Canvas.RIGHT));
        // Once both keys are released heldKey is 0, so direction is 0 and the bat stays where it
        // is.
        int x = Player.x;
        sleep(100);
        assertEquals(x, Player.x);
        // Bricks are worth 10, so a score of 10 means the served ball broke exactly one.
        await(() -> Player.score == 10);
    }

    @Test
    public void ballBouncesOffWallsTilesAndBat() {
        play();
        emptyBoard();
        // frozen play holds the ball
        int x = Hazards.x;
        sleep(100);
        assertEquals(x, Hazards.x);
        // Moving left next to the left wall, the horizontal step crosses it, so update undoes the
        // step and turns dx positive.
        ball(21, 70, -2, -2);
        Hazards.update();
        assertTrue(Hazards.dx > 0);
        // Next to the top edge, the vertical step goes above walls.top, so dy turns positive.
        ball(60, 1, 2, -2);
        Hazards.update();
        assertTrue(Hazards.dy > 0);
        // a brick in column 3, row 2 breaks and scores
        Tile brick = tile(3, 2, 0);
        Player.score = 0;
        ball(45, 19, 2, -2);
        Hazards.update();
        assertTrue(brick.blank);
        assertEquals(10, Player.score);
        assertTrue(Hazards.dy > 0);
        // Kind 6 bounces the ball, but hit does not break it or score.
        Tile wall = tile(3, 2, 6);
        ball(45, 19, 2, -2);
        Hazards.update();
        assertFalse(wall.blank);
        assertTrue(Hazards.dy > 0);
        // a blinking tile, shown 2 frames and hidden 3, lets the ball pass while hidden
        Tile blinking = tile(3, 2, 5);
        blinking.extra1 = 2;
        blinking.extra2 = 3;
        // Worked: with extra1 at 2, the second updateAll reaches frame 2 and hides the tile, so
        // the ball passes and dy stays negative. Three more steps reach extra2, which is 3, and
        // show it again, so the next hit breaks it, since kind 5 counts as a brick.
        Tile.updateAll();
        Tile.updateAll();
        ball(45, 19, 2, -2);
        Hazards.update();
        assertTrue(Hazards.dy < 0);
        Tile.updateAll();
        Tile.updateAll();
        Tile.updateAll();
        ball(45, 19, 2, -2);
        Hazards.update();
        assertTrue(blinking.blank);
        // the bat's right half sends the ball up and right, its left half up and left
        Player.x = 50;
        Player.maxX = 66;
        ball(60, Player.TOP - 4, -2, 2);
        Hazards.update();
        assertTrue(Hazards.dy < 0 && Hazards.dx > 0);
        ball(50, Player.TOP - 4, 2, 2);
        Hazards.update();
        assertTrue(Hazards.dy < 0 && Hazards.dx < 0);
        Player.score = 0;
    }

    @Test
    public void lostBallCostsALifeAndIsServedFromTheBat() {
        play();
        starKey();
        // The step lands past the field's bottom edge, so update takes a life and reset serves the
        // ball from between two-thirds of the bat and its right end, moving up and right.
        ball(100, 94, 2, 2);
        Hazards.update();
        assertEquals(2, Player.lives);
        assertEquals(scale(Player.TOP - Hazards.SIZE), Hazards.y);
        assertTrue(Hazards.x > scale(Player.x) && Hazards.x < scale(Player.maxX));
        assertTrue(Hazards.dx > 0 && Hazards.dy < 0);
    }

    @Test
    public void lastLifeLostShowsTheOverPopupThenTheMenu() {
        play();
        starKey();
        // With one life left, unfreezing lets the frame loop take the last life and show the over
        // popup. Its wait ends when a key press sets keyAction, which the 0 key presses from
        // anyKeyUntil do.
        Player.lives = 1;
        ball(100, 94, 2, 2);
        starKey();
        await(() -> pixel(64, 64) == OVER);
        anyKeyUntil(() -> !Game.inGame);
    }

    @Test
    public void clearedLevelShowsTheNextWithANewBestTime() {
        play();
        lastBrick();
        // With bestTimes[1] at 0, the finish always counts as a new best, and the same slot is
        // checked after the load below.
        HighScores.bestTimes[1] = 0;
        starKey();
        await(() -> Game.currentLevel == 1 && pixel(53, 67) == LIFE);
        // no life was lost: the line reads as this one does
        Image expected = Image.createImage(128, 128);
        Graphics g = expected.getGraphics();
        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        // The expected line is drawn onto a blank image with the same font and anchor, and rows 88
        // to 101 are then compared pixel for pixel.
        g.drawString(Game.lostLivesLabel + " 0", 64, 99, Graphics.HCENTER | Graphics.BASELINE);
        int[] line = new int[1];
        for (int y = 88; y < 102; y++)
            for (int x = 0; x < 128; x++) {
                expected.getRGB(line, 0, 1, x, y, 1, 1);
                assertEquals(line[0] & 0xFFFFFF, pixel(x, y));
            }
        // the red New Best Time in the bottom rows
        int red = 0;
        // A pixel counts as red when its red channel exceeds its green channel by more than 96.
        for (int y = 108; y < 128; y++)
            for (int x = 0; x < 128; x++)
                red += (pixel(x, y) >> 16) - (pixel(x, y) >> 8 & 0xFF) > 96 ? 1 : 0;
        assertTrue("New Best Time", red > 20);
        // Clearing the slot before load shows that the new time reached the record store.
        HighScores.bestTimes[1] = 0;
        HighScores.load();
        assertTrue(HighScores.bestTimes[1] > 0);
        anyKeyUntil(() -> pixel(53, 67) != LIFE);
    }

    @Test
    public void lastLevelClearedShowsTheWinScreenThenTheMenu() {
        play();
        lastBrick();
        // Index 24 is the last of the 25 levels, so clearing it brings the win screen instead of
        // another intro.
        Game.currentLevel = 24;
        starKey();
        await(() -> pixel(64, 64) == WIN);
        anyKeyUntil(() -> !Game.inGame);
    }

    @Test
    public void pauseMenuResumesReplaysAndToggles() {
        play();
        // Time spent in the pause menu is added to pausedTotal, so resuming and then pausing again
        // must raise it.
        press(Canvas.FIRE);
        await(() -> Game.pauseShown && Game.pausedTotal > 0);
        long paused = Game.pausedTotal;
        press(Canvas.FIRE);
        await(() -> Game.inGame);
        press(Canvas.FIRE);
        await(() -> Game.pausedTotal > paused);
        // The second item replays the level: its intro comes back and pausedTotal starts again
        // from 0.
        press(Canvas.DOWN);
        press(Canvas.FIRE);
        await(() -> pixel(53, 67) == LIFE);
        anyKeyUntil(() -> pixel(53, 67) != LIFE);
        assertEquals(0, Game.pausedTotal);
        // These presses open Help from the pause menu, and its alert is dismissed by setting the
        // canvas back. The later presses toggle both sound and vibration.
        press(Canvas.FIRE);
        press(Canvas.DOWN);
        press(Canvas.DOWN);
        press(Canvas.FIRE);
        Display display = Display.getDisplay(Game.midlet);
        await(() -> display.getCurrent() instanceof Alert && !Game.wantsRedraw);
        display.setCurrent(Game.gameCanvas);
        await(() -> Game.pauseShown && !Game.menuDirty);
        boolean sound = Game.soundOn, vibra = Game.vibraOn;
        press(Canvas.DOWN);
        press(Canvas.DOWN);
        press(Canvas.DOWN);
        press(Canvas.FIRE);
        press(Canvas.DOWN);
        press(Canvas.FIRE);
        press(Canvas.DOWN);
        assertNotEquals(sound, Game.soundOn);
        assertNotEquals(vibra, Game.vibraOn);
        press(Canvas.FIRE);
    }

    @Test
    public void difficultySetsTheBallSpeed() {
        // Worked: reset sets dx to scale(2) plus spawnRate. Difficulty 0 adds nothing, giving
        // 8192, and difficulty 2 adds another 8192. toMainMenu is called in between to leave the
        // first game.
        Game.difficulty = 0;
        play();
        assertEquals(scale(2), Math.abs(Hazards.dx));
        toMainMenu();
        Game.difficulty = 2;
        play();
        assertEquals(scale(2) + 8192, Math.abs(Hazards.dx));
    }
}
