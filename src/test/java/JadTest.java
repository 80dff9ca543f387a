/*
 * Starts the game with a JAD whose properties rename menu labels, and checks that the menus show
 * them. The methods run in name order, so the label checks finish before quitEndsTheMidlet ends
 * the MIDlet. From the main menu's first item, UP wraps to the last item, and FIRE chooses it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.io.FileWriter;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JadTest extends Phone {

    @BeforeClass
    public static void startWithJad() throws Exception {
        File jad = File.createTempFile("labels", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        // Each line is an attribute key and value; Options has no entry here, so its built-in
        // label stays.
        out.write("Start: Go\nHelp: Info\nSound: Beep\nLevel: Stage\n");
        out.close();
        start("--propertiesjad", jad.getPath());
    }

    @Test
    public void jadReplacesBuiltInLabels() {
        assertEquals("Go", Game.mainMenuItems[0]);
        assertEquals("Options", Game.mainMenuItems[2]);
        assertEquals("Stage", Game.levelLabel);
        // the shared entries stay one instance, so the menus add the ON/OFF state to them
        assertSame(Game.mainMenuItems[1], Game.pauseMenuItems[2]);
        assertSame(Game.optionsMenuItems[1], Game.pauseMenuItems[3]);
        assertEquals("Beep", Game.pauseMenuItems[3]);
    }

    @Test
    public void quitEndsTheMidlet() {
        press(Canvas.UP);
        press(Canvas.FIRE);
        await(() -> MIDletBridge.getCurrentMIDlet() != Game.midlet);
    }
}
