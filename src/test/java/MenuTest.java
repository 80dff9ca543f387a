/*
 * Drives the main menu, Help, Options and High Scores on the 128x128 screen, and checks both game
 * state and the colours shown. All tests share one game started once. Each test must leave it at
 * the main menu with index 0 and nothing left to draw, and the After method waits for that before
 * the next test runs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest extends Phone {

    /**
     * The menu background, an idle button and a pressed button, as pixel returns them with alpha
     * masked off.
     */
    static final int MENU = 0xCCCCDD, BUTTON = 0x22AA22, PRESSED = 0xFF8800;

    @BeforeClass
    public static void startGame() {
        start();
    }

    @After
    public void backAtMainMenu() {
        await(() -> !Game.optionsShown && !Game.showingHighScores && Game.menuIndex == 0
                && !Game.menuDirty);
    }

    @Test
    public void menuStepsAndWrapsWithHeldButtonPressed() {
        assertEquals("Start", Game.mainMenuItems[0]);
        // the up button's top corner is transparent: the menu shows through it
        await(() -> pixel(49, 46) == MENU && pixel(55, 54) == BUTTON && pixel(75, 76) == BUTTON);
        // keyPressed and keyReleased are called separately here, unlike press, so the pressed
        // colour can be seen while the key is still held.
        Game.gameCanvas.keyPressed(code(Canvas.DOWN));
        await(() -> Game.menuIndex == 1 && pixel(75, 76) == PRESSED);
        Game.gameCanvas.keyReleased(code(Canvas.DOWN));
        await(() -> pixel(75, 76) == BUTTON);
        // From index 1, the first UP steps to 0 and the second wraps to the last index, 4; one
        // DOWN then wraps forward to 0.
        press(Canvas.UP);
        press(Canvas.UP);
        assertEquals(4, Game.menuIndex);
        press(Canvas.DOWN);
        assertEquals(0, Game.menuIndex);
    }

    @Test
    public void helpShowsItsTextAndTheMenuComesBack() {
        press(Canvas.DOWN);
        press(Canvas.FIRE);
        Display display = Display.getDisplay(Game.midlet);
        // dismissed only once showHelp is done, as a player would
        await(() -> display.getCurrent() instanceof Alert && !Game.wantsRedraw);
        String text = ((Alert) display.getCurrent()).getString();
        assertTrue(text, text.startsWith("Clear every brick") && text.endsWith("freezes the game.\n"));
        // Blanking the screen first proves that the button seen afterwards was drawn again when
        // the canvas came back.
        Game.screenGraphics.setColor(0);
        Game.screenGraphics.fillRect(0, 0, 128, 128);
        display.setCurrent(Game.gameCanvas);
        await(() -> pixel(55, 54) == BUTTON);
    }

    @Test
    public void optionsChangeAndAreStored() {
        press(Canvas.DOWN);
        press(Canvas.DOWN);
        press(Canvas.FIRE);
        await(() -> Game.optionsShown);
        press(Canvas.DOWN);
        press(Canvas.FIRE);
        press(Canvas.DOWN);
        press(Canvas.LEFT);
        press(Canvas.DOWN);
        key(-7);
        // The record holds three bytes, which the asserts below match to sound, vibration and
        // difficulty.
        await(() -> Arrays.equals(new byte[] { 0, 0, 2 }, options()));
        assertFalse(Game.soundOn);
        assertFalse(Game.vibraOn);
        assertEquals(2, Game.difficulty);
        // a new start reads them back
        Game.soundOn = Game.vibraOn = true;
        Game.difficulty = 0;
        // Running the start-up steps again shows the values come back from the record store and
        // not from the fields just overwritten.
        Screen.init();
        Game.loadAssets();
        assertFalse(Game.soundOn);
        assertFalse(Game.vibraOn);
        assertEquals(2, Game.difficulty);
        // the difficulty wraps from HARD to EASY
        press(Canvas.RIGHT);
        await(() -> Game.difficulty == 0);
        // These presses leave Options, because the After wait needs it closed.
        press(Canvas.DOWN);
        press(Canvas.FIRE);
    }

    /**
     * Opens the store with create set to false, so a missing store fails the test through the
     * rethrown exception.
     */
    static byte[] options() {
        try {
            RecordStore store = RecordStore.openRecordStore("/options", false);
            byte[] record = store.getRecord(1);
            store.closeRecordStore();
            return record;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void highScoresScrollAndKeepTheirTimes() {
        // The time is saved, wiped from the array and loaded again, so the assert can only pass if
        // it came back from the store.
        HighScores.bestTimes[3] = 65000;
        HighScores.save();
        HighScores.bestTimes[3] = 0;
        HighScores.load();
        assertEquals(65000, HighScores.bestTimes[3]);
        press(Canvas.UP);
        press(Canvas.UP);
        press(Canvas.FIRE);
        await(() -> Game.showingHighScores && !Game.highScoresDirty);
        press(Canvas.UP);
        assertEquals(0, Game.scrollIndex);
        // Thirty presses are more than enough. Scrolling stops once the window's last row is the
        // 25th level, and one UP moves the window back by one row.
        for (int i = 0; i < 30; i++)
            press(Canvas.DOWN);
        assertEquals(25, Game.scrollIndex + Game.visibleRows);
        press(Canvas.UP);
        assertEquals(24, Game.scrollIndex + Game.visibleRows);
        // Soft key -6 closes the high scores.
        key(-6);
        assertFalse(Game.showingHighScores);
    }
}
