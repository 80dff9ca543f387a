/*
 * Runs a tile-board game as a MIDlet. The constructor localizes menu and label strings from
 * application properties and starts a worker thread; its run loop waits for the canvas, loads
 * assets and stored options, then calls update and repaints about every 35 ms. update dispatches
 * on shared static flags (inGame, pauseShown, optionsShown, showingHighScores) to the world update
 * or one of four menu handlers, which mark a key as consumed by setting keyAction or keycode back
 * to -1. render draws the current menu or the in-game screen chosen by renderState. Levels are
 * read from resources into the board, and options persist in the "/options" record store.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import lib.math.TextFormatter;

public class Game extends MIDlet implements Runnable {

    /**
     * Board size in tiles; buildBoard and loadLevel both walk x over COLUMNS outer and y over ROWS
     * inner, which is also the order level files store their tiles in.
     */
    public static final int COLUMNS = 11;

    public static final int ROWS = 10;

    /**
     * Indexed [column][row]; every Tile is created once in buildBoard, then reset and refilled by
     * each loadLevel.
     */
    static Tile[][] board;

    public static MIDlet midlet;

    /**
     * Off-screen image holding the side borders and the static tile drawings; bufferGraphics draws
     * into it and drawPlayfield copies it to the screen each frame.
     */
    public static Image boardImage;

    /**
     * Graphics of the real display; run does not proceed until it is non-null.
     */
    public static Graphics screenGraphics;

    public static Graphics bufferGraphics;

    public static DirectGraphics directGraphics;

    public static GameCanvas gameCanvas;

    public static Thread gameThread;

    /**
     * Game action of the latest key press, or -1 when none is pending. It is volatile because
     * loadLevel spins on it until a different thread stores a key; each handler writes -1 back
     * once it has used a press.
     */
    public static volatile int keyAction = -1;

    public static boolean resourcesReady = false;

    public static boolean needsRedraw = false;

    public static boolean gameRunning = false;

    public static long lastFrameTime;

    /**
     * Full canvas height, saved by buildBoard before Screen.height is overwritten with the
     * 94-pixel board height.
     */
    public static int screenHeight;

    /**
     * Zero-based; shown as currentLevel + 1, and loading level 25 ends the game.
     */
    public static int currentLevel;

    public static boolean levelStarted = false;

    public static boolean inGame;

    public static boolean pauseShown = false;

    public static boolean optionsShown;

    /**
     * run repaints only while this is true; showHelp clears it.
     */
    public static boolean wantsRedraw;

    /**
     * drawMenu redraws only when this is set and clears it after drawing, so every menu change
     * must set it.
     */
    public static boolean menuDirty;

    public static int menuIndex;

    /**
     * Set by the Replay entry so the next level screen skips the time and best-time panel;
     * drawLevelScreen clears it after one draw.
     */
    public static boolean levelJustLoaded;

    public static Image gameOverImage;

    public static PixelSprite winSprite;

    public static Image menuBackground;

    public static Image optionsBackground;

    public static Image gameBackground;

    public static Image bottomImage;

    public static ResourceLoader resourceLoader;

    public static boolean soundOn = true;

    public static boolean vibraOn = true;

    public static int difficulty;

    public static boolean soundLoaded;

    public static long levelStartTime;

    public static long elapsedTime;

    /**
     * Play time already spent in the level before the pause menu was opened; resuming resets
     * levelStartTime, so now - levelStartTime + pausedTotal counts play time without menu time.
     */
    public static long pausedTotal;

    /**
     * Player.lives captured when a level finishes loading, used for the lost-lives count.
     */
    public static int livesAtStart;

    /**
     * Entry order matches the index branches in updateMainMenu.
     */
    public static String[] mainMenuItems = { "Start", "Help", "Options",
            "High Scores", "Quit" };

    /**
     * Entry 2 reuses the Help string object; the constructor keeps Help, Sound and Vibra as shared
     * instances across arrays.
     */
    public static String[] pauseMenuItems = { "Resume", "Replay",
            Game.mainMenuItems[1], "Sound", "Vibra", "Main menu" };

    public static String[] optionsMenuItems = { "Back", "Sound", "Vibra",
            "Diff" };

    public static boolean showingHighScores;

    static ClipRegion clipRegion;

    /**
     * In-game screen to draw next: 1 playfield, 2 win screen, 3 popup with gameOverImage, 4 level
     * intro.
     */
    public static int renderState;

    public static PixelSprite menuSprite;

    public static PixelSprite buttonUpSprite;

    public static PixelSprite buttonDownSprite;

    public static PixelSprite buttonUpPressedSprite;

    public static PixelSprite buttonDownPressedSprite;

    /**
     * Choose between the normal and pressed arrow sprites in drawMenu.
     */
    public static boolean upHeld = false;

    public static boolean downHeld = false;

    /**
     * Top-left of the menu sprite, centered on the screen by loadAssets.
     */
    public static int menuX;

    public static int menuY;

    public static int spareOffset;

    /**
     * Toggled by the star key; freezes updateWorld without opening the pause menu.
     */
    public static boolean pausedByUser;

    public static int heldKey;

    /**
     * Raw code of the latest key; -6 and -7 are handled like fire in every menu.
     */
    public static int keycode;

    /**
     * Defaults for the display labels; the constructor replaces each with an application property
     * of the same meaning when one is set.
     */
    public static String levelLabel = "Level #";

    public static String livesLabel = "Lives: ";

    public static String secLabel = " sec";

    public static String minLabel = " min ";

    public static String timeLabel = "Time:";

    public static String lostLivesLabel = "Lost Lives: ";

    public static String newBestTimeLabel = "New Best Time";

    public static String bestTimeLabel = "Best Time";

    public static String easyLabel = "EASY";

    public static String normalLabel = "NORMAL";

    public static String hardLabel = "HARD";

    public static String onLabel = "ON";

    public static String offLabel = "OFF";

    public static String pauseLabel = "Pause";

    public static String okLabel = "OK";

    /**
     * Tone-format sequences for playSound: soundTrackMenu plays at construction, soundTrackWin at
     * each level intro, soundTrackOver when all levels are done.
     */
    public static final byte[] soundTrackStart = { 2, 74, 58, 64, 4, 0, 27, 40, 69, 5, 80, 97, 8, 42, -124, -107, 65,
            -76, 32, -62, 10, -96, -119, 0 };

    public static final byte[] soundTrackMenu = { 2, 74, 58, 64, 4, 0, 109, 40, 69, 4, 80, 85, 4, 80, 89, 4, 80, 85,
            4, 80, 97, 6, 16, -93, 104, 73, -124, 40, -118, 18, 97, 10, 54, -124, -104, 65, 100, 22, 66, -115, 33, 37,
            -112, -93, 104, 73, 100, 40, -46, 18, 89, 10, 34, -124, -106, 66, -115, -95, 37, -112, -93, 72, 73, 100,
            40, -38, 18, 89, 4, 72, 0 };

    public static final byte[] soundTrackWin = { 2, 74, 58, 64, 4, 0, 49, 40, 68, -124, 80, 77, 5, 80, 77, 4, 80, 65,
            4, 80, -93, 72, 73, -124, 22, 65, 82, 21, 65, 20, 21, 65, 20, 24, 65, 4, 21, 65, 52, 17, 64, 0 };

    public static final byte[] soundTrackOver = { 2, 74, 58, 64, 4, 0, 63, 40, 69, 4, 80, 85, 4, 80, 89, 4, 80, 85,
            4, 80, 97, 6, 16, -93, 104, 73, -124, 40, -118, 18, 97, 10, 54, -124, -104, 65, 100, 22, 65, 84, 21, 65,
            52, 19, 65, -76, 17, 64 };

    /**
     * Sets midlet first because readAppProperty calls getAppProperty through it. Help, Sound and
     * Vibra are assigned to two arrays in one statement so both hold the same String object, which
     * drawMenu's identity comparisons rely on. The thread starts last, after every label is in
     * place.
     */
    public Game() {
        midlet = this;
        gameCanvas = new GameCanvas();
        keyAction = -1;
        Screen.init();
        // Runs before loadAssets reads the stored options, so soundOn still has its default true
        // here.
        playSound(soundTrackMenu);
        gameThread = new Thread(this);
        mainMenuItems[0] = readAppProperty("Start", mainMenuItems[0]);
        mainMenuItems[1] = pauseMenuItems[2] = readAppProperty("Help",
                mainMenuItems[1]);
        mainMenuItems[2] = readAppProperty("Options", mainMenuItems[2]);
        mainMenuItems[4] = readAppProperty("Quit", mainMenuItems[4]);
        pauseMenuItems[0] = readAppProperty("Resume", pauseMenuItems[0]);
        pauseMenuItems[1] = readAppProperty("Replay", pauseMenuItems[1]);
        optionsMenuItems[1] = pauseMenuItems[3] = readAppProperty("Sound",
                pauseMenuItems[3]);
        optionsMenuItems[2] = pauseMenuItems[4] = readAppProperty("Vibra",
                pauseMenuItems[4]);
        pauseMenuItems[5] = readAppProperty("MainMenu", pauseMenuItems[5]);
        optionsMenuItems[0] = readAppProperty("Back", optionsMenuItems[0]);
        optionsMenuItems[3] = readAppProperty("Diff", optionsMenuItems[3]);
        levelLabel = readAppProperty("Level", levelLabel);
        livesLabel = readAppProperty("Lives", livesLabel);
        secLabel = readAppProperty("Sec", secLabel);
        minLabel = readAppProperty("Min", minLabel);
        timeLabel = readAppProperty("Time", timeLabel);
        lostLivesLabel = readAppProperty("LostLives", lostLivesLabel);
        newBestTimeLabel = readAppProperty("NewBestTime", newBestTimeLabel);
        bestTimeLabel = readAppProperty("BestTime", bestTimeLabel);
        easyLabel = readAppProperty("Easy", easyLabel);
        normalLabel = readAppProperty("Normal", normalLabel);
        hardLabel = readAppProperty("Hard", hardLabel);
        onLabel = readAppProperty("On", onLabel);
        offLabel = readAppProperty("Off", offLabel);
        pauseLabel = readAppProperty("Pause", pauseLabel);
        okLabel = readAppProperty("OK", okLabel);
        mainMenuItems[3] = readAppProperty("HighScores", mainMenuItems[3]);
        highScoresTitle = readAppProperty("HighScoreTable", highScoresTitle);
        gameThread.start();
    }

    /**
     * Called once from run on the worker thread. It loads board, tile, player and menu sprites
     * from the packed "/data/res", drops that loader and collects garbage before opening
     * "/data/win" for the win sprite. It then loads high scores, the remaining images and the
     * options record of three bytes: sound flag, vibra flag, difficulty. An exception anywhere in
     * the try block leaves the option defaults and any images not yet created as null.
     */
    public static void loadAssets() {
        // wait until the canvas is ready
        while (GameCanvas.notReady)
            ;
        resourceLoader = new ResourceLoader("/data/res");
        resourceLoader.load(16000);
        buildBoard();
        Tile.loadImages();
        Player.loadImages();
        Hazards.reset();
        menuSprite = new PixelSprite("menu");
        // menuY uses screenHeight, which buildBoard has just saved, because Screen.height now
        // holds the 94-pixel board height.
        menuX = (Screen.width - menuSprite.width) >> 1;
        menuY = (screenHeight - menuSprite.height) >> 1;
        buttonUpSprite = new PixelSprite("bu1");
        buttonUpPressedSprite = new PixelSprite("bu2");
        buttonDownSprite = new PixelSprite("bd1");
        buttonDownPressedSprite = new PixelSprite("bd2");
        // Releasing the first loader before creating the second lets its data be collected by the
        // following gc call.
        resourceLoader = null;
        System.gc();
        inGame = false;
        menuDirty = true;
        wantsRedraw = true;
        // Set before the remaining images load, so the menu can be flagged for drawing while
        // loading continues.
        resourcesReady = true;
        resourceLoader = new ResourceLoader("/data/win");
        winSprite = new PixelSprite("win");
        HighScores.load();
        try {
            bottomImage = Image.createImage("/data/bottom");
            menuBackground = Image.createImage("/data/main");
            optionsBackground = Image.createImage("/data/option");
            gameBackground = Image.createImage("/data/game");
            gameOverImage = Image.createImage("/data/over");
            RecordStore opt = RecordStore.openRecordStore("/options", true);
            byte[] data;
            if (opt.getNumRecords() == 0) {
                // An empty store gets sound on, vibra on and difficulty 1 as its first record.
                data = new byte[] { 1, 1, 1 };
                opt.addRecord(data, 0, data.length);
            } else {
                // Record id 1 is the first record ever added, the same id saveOptions overwrites.
                data = opt.getRecord(1);
            }
            if (data[0] == 0)
                soundOn = false;
            if (data[1] == 0)
                vibraOn = false;
            difficulty = data[2];
            opt.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Saves the real screen height, then sets Screen.height to 94 for all later board drawing. The
     * playfield is 88 pixels wide starting at Tile.boardX, with the left border drawn 6 pixels to
     * its left. For a 96-pixel-wide screen, boardX becomes 4 and the board image is 4*2 + 88 = 96
     * pixels wide.
     */
    public static void buildBoard() {
        screenHeight = Screen.height;
        Screen.height = 94;
        if (Screen.width == 96)
            Tile.boardX = 4;
        int boardWidth = Tile.boardX * 2 + 88;
        clipRegion = new ClipRegion(Tile.boardX, 0, Tile.boardX + 88, 94);
        try {
            PixelSprite border = new PixelSprite("border");
            PixelSprite borderR = new PixelSprite("borderr");
            boardImage = Image.createImage(boardWidth, Screen.height);
            System.gc();
            bufferGraphics = boardImage.getGraphics();
            // draw the side borders in 20 pixel high pieces
            int pieces = 1 + Screen.height / 20;
            int y = 0;
            for (int i = 0; i < pieces; i++) {
                borderR.draw(bufferGraphics, Tile.boardX + 88, y);
                border.draw(bufferGraphics, Tile.boardX - 6, y);
                y += 20;
            }
        } catch (Exception e) {
        }
        // Tiles are allocated only here; loadLevel resets and reuses them.
        board = new Tile[COLUMNS][ROWS];
        for (int x = 0; x < COLUMNS; x++)
            for (int y = 0; y < ROWS; y++)
                board[x][y] = new Tile(x, y, 6);
    }

    protected void destroyApp(boolean unconditional) {
        gameThread = null;
    }

    protected void pauseApp() {
    }

    protected void startApp() {
        Display.getDisplay(this).setCurrent(gameCanvas);
        gameCanvas.repaint();
        gameCanvas.serviceRepaints();
    }

    /**
     * After loadAssets the loop never returns. Each frame runs update, repaints if wanted, then
     * sleeps 35 ms minus the time since lastFrameTime. A frame that took 20 ms sleeps 15 ms; one
     * that took 40 ms gives a negative value and does not sleep. The monitor on this object is
     * held for the whole loop.
     */
    public void run() {
        // wait until the canvas is ready and has handed over its graphics
        while (GameCanvas.notReady || screenGraphics == null)
            ;
        loadAssets();
        synchronized (this) {
            while (true) {
                update();
                if (wantsRedraw)
                    repaintCanvas();
                Thread.yield();
                long elapsed = System.currentTimeMillis() - lastFrameTime;
                long sleepFor = 35 - elapsed;
                try {
                    if (sleepFor > 0)
                        Thread.sleep(sleepFor);
                } catch (Exception e) {
                }
                // Stamped after the sleep, so the next frame's elapsed value measures only update
                // and repaint work.
                lastFrameTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Called once per frame. In game, a fire action or key code -6 or -7 opens the pause menu at
     * its first entry and adds the play time since levelStartTime to pausedTotal, stopping the
     * level clock. Outside the game, high scores take priority over the pause menu, then options,
     * then the main menu.
     */
    public static void update() {
        if (inGame) {
            if (keycode == Canvas.KEY_STAR)
                pausedByUser = !pausedByUser;
            // fire or one of the soft keys opens the pause menu
            if (keyAction == Canvas.FIRE || keycode == -6 || keycode == -7) {
                menuIndex = 0;
                inGame = false;
                keyAction = -1;
                pauseShown = true;
                menuDirty = true;
                pausedTotal += System.currentTimeMillis() - levelStartTime;
            }
            if (!pausedByUser)
                updateWorld();
            // Raw key codes are cleared every in-game frame so each one acts once; keyAction is
            // cleared only when something uses it.
            keycode = -1;
        } else {
            if (showingHighScores) {
                updateHighScores();
            } else if (pauseShown) {
                updatePauseMenu();
            } else if (optionsShown) {
                updateOptionsMenu();
            } else {
                updateMainMenu();
            }
        }
    }

    /**
     * serviceRepaints blocks until the pending paint completes, so the drawing is on screen when
     * this returns.
     */
    public static void repaintCanvas() {
        gameCanvas.repaint();
        gameCanvas.serviceRepaints();
    }

    /**
     * Menus draw whenever not in game. In game, renderState goes back to 1 after any draw, so the
     * win, popup and level screens each appear for one paint and the next paint shows the
     * playfield.
     */
    public static void render() {
        if (!inGame) {
            drawMenu();
        } else {
            if (renderState == 1) {
                drawPlayfield();
            } else if (renderState == 2) {
                drawWinScreen();
            } else if (renderState == 3) {
                drawPopup();
            } else if (renderState == 4) {
                drawLevelScreen();
            }
            renderState = 1;
        }
    }

    public static void updateWorld() {
        Player.reset();
        Hazards.update();
        Tile.updateAll();
    }

    /**
     * Clears the screen, lets Player draw into the off-screen board image, copies that image to
     * the top of the screen and outlines the play area. It then draws Player and Hazards directly
     * on the screen and anchors bottomImage by its bottom-left corner at y 128.
     */
    public static void drawPlayfield() {
        if (!inGame)
            return;
        Screen.scrollY = 0;
        screenGraphics.setColor(0x0A4E);
        screenGraphics.fillRect(0, 0, Screen.width, screenHeight);
        Player.drawOnBoard(bufferGraphics);
        screenGraphics.drawImage(boardImage, 0, -Screen.scrollY, Graphics.LEFT
                | Graphics.TOP);
        screenGraphics.setColor(0);
        screenGraphics.drawRect(clipRegion.left + 5, 0, Screen.width
                - clipRegion.left - 6, 97);
        Player.draw(screenGraphics);
        Hazards.draw(screenGraphics);
        if (bottomImage != null)
            screenGraphics.drawImage(bottomImage, 0, 128, Graphics.BOTTOM
                    | Graphics.LEFT);
    }

    /**
     * Fills a dark blue background 255 pixels tall and centers gameOverImage on the full canvas
     * height.
     */
    public static void drawPopup() {
        screenGraphics.setColor(0, 10, 76);
        screenGraphics.fillRect(0, 0, Screen.width, 255);
        screenGraphics.drawImage(gameOverImage, Screen.width >> 1,
                screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
        System.gc();
    }

    public static void drawWinScreen() {
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, Screen.width, screenHeight);
        winSprite.drawOnScreen((Screen.width - winSprite.width) >> 1,
                (screenHeight - winSprite.height) >> 1);
        System.gc();
    }

    /**
     * Level intro: level number, lives text and a centered row of life icons 9 pixels apart. With
     * 3 lives on a 128-pixel-wide screen the first icon is at (128 - 27) >> 1 = 50. Past level 0,
     * unless a replay set levelJustLoaded, it adds timing stats. Those stats use levelStartTime
     * and pausedTotal as they stand, because loadLevel repaints before it resets them.
     */
    public static void drawLevelScreen() {
        screenGraphics.setColor(0xFFFFFF);
        screenGraphics.fillRect(0, 0, Screen.width, screenHeight);
        screenGraphics.setColor(0);
        screenGraphics.drawString(levelLabel + (currentLevel + 1),
                Screen.width >> 1, (screenHeight >> 1) - 25, Graphics.HCENTER
                        | Graphics.BASELINE);
        screenGraphics.drawString(livesLabel + Player.lives, Screen.width >> 1,
                (screenHeight >> 1) - 6, Graphics.HCENTER | Graphics.BASELINE);
        int x = (Screen.width - Player.lives * 9) >> 1;
        for (int i = 0; i < Player.lives; i++) {
            Player.lifeSprite.drawOnScreen(x, screenHeight >> 1);
            x += 9;
        }
        if (currentLevel != 0 && !levelJustLoaded) {
            elapsedTime = System.currentTimeMillis() - levelStartTime
                    + pausedTotal;
            screenGraphics.setFont(Font.getFont(Font.FACE_MONOSPACE,
                    Font.STYLE_PLAIN, Font.SIZE_SMALL));
            long min = elapsedTime / 60000;
            // For 125000 ms this gives min 2 and sec 5; minutes appear only when nonzero.
            long sec = (elapsedTime % 60000) / 1000;
            String txt = sec + " " + secLabel;
            if (min > 0)
                txt = min + " " + minLabel + " " + txt;
            screenGraphics.drawString(timeLabel + txt, Screen.width >> 1,
                    (screenHeight >> 1) + 20, Graphics.HCENTER | Graphics.BASELINE);
            // This shows livesAtStart - lives. With 3 lives at the level start and 3 lives now,
            // it shows 0.
            screenGraphics.drawString(lostLivesLabel + " "
                    + (livesAtStart - Player.lives), Screen.width >> 1,
                    (screenHeight >> 1) + 35, Graphics.HCENTER | Graphics.BASELINE);
            long bestTime = HighScores.bestTimes[currentLevel];
            boolean isNewBest = false;
            // A stored 0 means no time yet, so any time becomes the best; a strictly smaller time
            // replaces the stored one and is saved at once.
            if (bestTime == 0 || elapsedTime < bestTime) {
                isNewBest = true;
                bestTime = elapsedTime;
                HighScores.bestTimes[currentLevel] = (int) bestTime;
                HighScores.save();
            }
            if (isNewBest) {
                screenGraphics.setColor(0xFF0000);
                screenGraphics.drawString(newBestTimeLabel, 64, 108,
                        Graphics.HCENTER | Graphics.TOP);
            } else {
                // Same minutes and seconds split as above, applied to the stored best time.
                min = bestTime / 60000;
                sec = (bestTime % 60000) / 1000;
                txt = sec + " " + secLabel;
                if (min > 0)
                    txt = " " + min + " " + minLabel + " " + txt;
                screenGraphics.drawString(bestTimeLabel + txt,
                        Screen.width >> 1, 108, Graphics.HCENTER | Graphics.TOP);
            }
        }
        levelJustLoaded = false;
    }

    /**
     * Resets lives and score, then blocks in loadLevel(0) until a key is pressed on the intro
     * screen.
     */
    public static void startGame() {
        inGame = true;
        Player.lives = 3;
        Player.score = 0;
        loadLevel(0);
    }

    /**
     * Runs on the game thread and blocks it. It shows the intro screen, rebuilds the board from
     * the resource named by the level number (level 7 reads "/data/7"), then spins until keyAction
     * changes. Level 25, one past the last index 24, shows the win screen instead, waits for a
     * key, and returns to the main menu with inGame and pauseShown cleared.
     */
    public static void loadLevel(int level) {
        if (level == 25) {
            // all levels done
            playSound(soundTrackOver);
            renderState = 2;
            repaintCanvas();
            keyAction = -1;
            // wait for a key press
            while (keyAction == -1)
                ;
            menuIndex = 0;
            menuDirty = true;
            inGame = false;
            pauseShown = false;
            keyAction = -1;
            return;
        }
        playSound(soundTrackWin);
        currentLevel = level;
        renderState = 4;
        repaintCanvas();
        needsRedraw = false;
        Player.x = (Screen.width - Player.playerWidth) / 2;
        Player.direction = -1;
        Player.move();
        Hazards.leftBound = TextFormatter.scale(Player.x + Player.playerWidth
                * 2 / 3);
        Hazards.rightBound = TextFormatter.scale(Player.maxX - 2);

        // Difficulty 0, 1 and 2 map to spawn rates 0, 2048 and 8192; any other value keeps the
        // previous rate.
        if (difficulty == 0)
            Hazards.spawnRate = 0;
        else if (difficulty == 1)
            Hazards.spawnRate = 2048;
        else if (difficulty == 2)
            Hazards.spawnRate = 8192;
        // Every cell starts blank, so a missing file leaves an empty board.
        for (int x = 0; x < COLUMNS; x++)
            for (int y = 0; y < ROWS; y++) {
                board[x][y].kind = -1;
                board[x][y].blank = true;
            }
        // Paints the empty playfield background into the board image before tiles draw over it.
        bufferGraphics.setColor(0x6699e5);
        bufferGraphics.fillRect(Tile.boardX, Tile.boardY, 88, Screen.height);
        System.gc();
        try {
            InputStream input = midlet.getClass().getResourceAsStream("/data/" + level);
            if (input != null) {
                // one byte per tile, column by column; types 5 and 9 carry two extra bytes
                for (int x = 0; x < COLUMNS; x++) {
                    for (int y = 0; y < ROWS; y++) {
                        // A read past the end returns -1, which casts to byte -1 and leaves the
                        // cell blank, as a stored 0xFF byte does too.
                        byte bkind = (byte) input.read();
                        if (bkind != -1) {
                            board[x][y].blank = false;
                            board[x][y].setType(bkind);
                            board[x][y].draw(bufferGraphics);
                            if (bkind == 5 || bkind == 9) {
                                // The two extra bytes are read after setType and draw, so they do
                                // not affect the tile's first drawing.
                                board[x][y].extra1 = (byte) input.read();
                                board[x][y].extra2 = (byte) input.read();
                            }
                        } else {
                            board[x][y].blank = true;
                        }
                    }
                }
                input.close();
                // The level clock and lost-lives baseline are reset only when the level file was
                // found.
                levelStartTime = System.currentTimeMillis();
                pausedTotal = 0;
                livesAtStart = Player.lives;
            }
        } catch (Exception e) {
        }

        // Clearing first makes sure a press from before the intro does not end the wait at once.
        keyAction = -1;
        // wait for a key press
        while (keyAction == -1)
            ;
        keyAction = -1;
        // the key that ended the wait is used up, a soft key too
        keycode = -1;
    }

    /**
     * Up and down wrap around the five entries: up from 0 goes to 4, down from 4 goes to 0. Fire,
     * left, right or key code -6 or -7 activates the entry after both key fields are cleared, so
     * the press does not reach the next screen. Start blocks in startGame until the intro screen
     * gets a key.
     */
    public static void updateMainMenu() {
        if (keyAction == Canvas.UP) {
            menuIndex--;
            if (menuIndex < 0)
                menuIndex = mainMenuItems.length - 1;
            menuDirty = true;
            keyAction = -1;
        }
        if (keyAction == Canvas.DOWN) {
            menuIndex++;
            if (menuIndex == mainMenuItems.length)
                menuIndex = 0;
            menuDirty = true;
            keyAction = -1;
        }
        if (keyAction == Canvas.FIRE || keyAction == Canvas.LEFT
                || keyAction == Canvas.RIGHT
                || keycode == -6
                || keycode == -7) {
            keyAction = -1;
            keycode = -1;
            if (menuIndex == 0) {
                inGame = true;
                startGame();
            } else if (menuIndex == 1) {
                showHelp();
            } else if (menuIndex == 2) {
                optionsShown = true;
                menuDirty = true;
                menuIndex = 0;
            } else if (menuIndex == 3) {
                showingHighScores = true;
                highScoresDirty = true;
            } else if (menuIndex == 4)
                midlet.notifyDestroyed();
        }
    }

    /**
     * Same navigation as the main menu over four entries. Back clears both optionsShown and
     * pauseShown, which returns to the main menu. Sound and vibra flip, difficulty cycles 0, 1, 2
     * and back to 0, and each change is saved at once.
     */
    public static void updateOptionsMenu() {
        if (keyAction == Canvas.UP) {
            menuIndex--;
            if (menuIndex < 0)
                menuIndex = optionsMenuItems.length - 1;
            menuDirty = true;
            keyAction = -1;
        }
        if (keyAction == Canvas.DOWN) {
            menuIndex++;
            if (menuIndex == optionsMenuItems.length)
                menuIndex = 0;
            menuDirty = true;
            keyAction = -1;
        }
        if (keyAction == Canvas.FIRE || keyAction == Canvas.LEFT
                || keyAction == Canvas.RIGHT
                || keycode == -6
                || keycode == -7) {
            keyAction = -1;
            keycode = -1;
            if (menuIndex == 0) {
                optionsShown = false;
                pauseShown = false;
                menuDirty = true;
            } else if (menuIndex == 1) {
                soundOn = !soundOn;
                menuDirty = true;
                saveOptions();
            } else if (menuIndex == 2) {
                vibraOn = !vibraOn;
                menuDirty = true;
                saveOptions();
            } else if (menuIndex == 3) {
                difficulty++;
                if (difficulty == 3)
                    difficulty = 0;
                menuDirty = true;
                saveOptions();
            }
        }
    }

    /**
     * Resume paints the screen white and restarts levelStartTime, so time spent in the menu is not
     * counted. Replay sets levelJustLoaded so the intro skips its stats, then reloads the current
     * level. Main menu clears pauseShown while inGame stays false.
     */
    public static void updatePauseMenu() {
        if (keyAction == Canvas.UP) {
            menuIndex--;
            if (menuIndex < 0)
                menuIndex = pauseMenuItems.length - 1;
            menuDirty = true;
            keyAction = -1;
        }
        if (keyAction == Canvas.DOWN) {
            menuIndex++;
            if (menuIndex == pauseMenuItems.length)
                menuIndex = 0;
            menuDirty = true;
            keyAction = -1;
        }
        if (keyAction == Canvas.FIRE || keyAction == Canvas.LEFT
                || keyAction == Canvas.RIGHT
                || keycode == -6
                || keycode == -7) {
            keyAction = -1;
            keycode = -1;
            if (menuIndex == 0) {
                inGame = true;
                screenGraphics.setColor(0xFFFFFF);
                screenGraphics.fillRect(0, 0, Screen.width, screenHeight);
                levelStartTime = System.currentTimeMillis();
            } else if (menuIndex == 1) {
                inGame = true;
                levelJustLoaded = true;
                levelStartTime = System.currentTimeMillis();
                loadLevel(currentLevel);
            } else if (menuIndex == 2) {
                showHelp();
            } else if (menuIndex == 3) {
                soundOn = !soundOn;
                menuDirty = true;
                saveOptions();
            } else if (menuIndex == 4) {
                vibraOn = !vibraOn;
                menuDirty = true;
                saveOptions();
            } else if (menuIndex == 5) {
                pauseShown = false;
                menuDirty = true;
                menuIndex = 0;
            }
        }
    }

    /**
     * High scores draw through their own routine; otherwise nothing happens unless menuDirty is
     * set. Items and background come from the pause set first, then the options set, else the main
     * set. Only the selected entry is drawn, centered at menuY + 34 over the menu sprite, between
     * the up and down arrow sprites.
     */
    public static void drawMenu() {
        if (showingHighScores) {
            drawHighScores();
            return;
        }
        if (!menuDirty)
            return;
        menuDirty = false;
        screenGraphics.setColor(0, 10, 76);
        screenGraphics.fillRect(0, 0, Screen.width, screenHeight);
        screenGraphics.setColor(0xFEFEFE);
        String[] items = mainMenuItems;
        Image img = menuBackground;
        if (pauseShown) {
            items = pauseMenuItems;
            img = gameBackground;
        } else if (optionsShown) {
            items = optionsMenuItems;
            img = optionsBackground;
        }
        screenGraphics.drawImage(img, Screen.width >> 1, 8, Graphics.TOP
                | Graphics.HCENTER);
        Graphics g = screenGraphics;
        int cx = Screen.width >> 1;
        int cy = menuY + 34;
        menuSprite.drawOnScreen(menuX, menuY);
        if (upHeld)
            buttonUpPressedSprite.drawOnScreen(menuX + 33, menuY + 8);
        else
            buttonUpSprite.drawOnScreen(menuX + 33, menuY + 8);
        if (downHeld)
            buttonDownPressedSprite.drawOnScreen(menuX + 53, menuY + 37);
        else
            buttonDownSprite.drawOnScreen(menuX + 53, menuY + 37);
        g.setColor(0);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
                Font.SIZE_SMALL));
        String drawStr = items[menuIndex];
        // menu entries are shared string instances, so identity tells which option this is
        if (drawStr == optionsMenuItems[1])
            drawStr = drawStr + ":" + (soundOn ? onLabel : offLabel);
        if (drawStr == optionsMenuItems[2])
            drawStr = drawStr + ":" + (vibraOn ? onLabel : offLabel);
        // Difficulty 0 shows easyLabel, 1 normalLabel, and any other value hardLabel.
        if (drawStr == optionsMenuItems[3]) {
            drawStr = drawStr + ":";
            if (difficulty == 0)
                drawStr = drawStr + easyLabel;
            else if (difficulty == 1)
                drawStr = drawStr + normalLabel;
            else
                drawStr = drawStr + hardLabel;
        }
        g.drawString(drawStr, cx, cy, Graphics.HCENTER | Graphics.BASELINE);
        // outlined "OK" label in the bottom right corner
        int drawX = gameCanvas.getWidth() - (g.getFont().stringWidth(okLabel) + 5);
        int drawY = gameCanvas.getHeight()
                - (g.getFont().getHeight() + 5);
        g.setColor(0);
        g.drawString(okLabel, drawX + 1, drawY + 1, Graphics.TOP
                | Graphics.LEFT);
        g.drawString(okLabel, drawX + 3, drawY + 3, Graphics.TOP
                | Graphics.LEFT);
        g.drawString(okLabel, drawX + 1, drawY + 3, Graphics.TOP
                | Graphics.LEFT);
        g.drawString(okLabel, drawX + 3, drawY + 1, Graphics.TOP
                | Graphics.LEFT);
        g.setColor(0xFEFEFE);
        g.drawString(okLabel, drawX + 2, drawY + 2, Graphics.TOP
                | Graphics.LEFT);
    }

    static void tickMusic() {
        if (!soundLoaded)
            return;

    }

    /**
     * Creates a new Sound for each call and plays the tone data once, only when sound is on.
     */
    static void playSound(byte[] data) {
        if (soundOn)
            new Sound(data, Sound.FORMAT_TONE).play(1);
    }

    /**
     * Plays a single note for 50 ms when sound is on.
     */
    static void playTone(int note) {
        if (soundOn)
            new Sound(note, 50L).play(1);
    }

    /**
     * Writes sound flag, vibra flag and difficulty over record 1, the record loadAssets creates
     * when the store is empty. The bytes are printed to standard output, and any exception is
     * swallowed, leaving the stored options unchanged.
     */
    public static void saveOptions() {
        try {
            RecordStore opt = RecordStore.openRecordStore("/options", true);
            byte[] data = new byte[3];
            if (soundOn)
                data[0] = 1;
            else
                data[0] = 0;
            if (vibraOn)
                data[1] = 1;
            else
                data[1] = 0;
            data[2] = (byte) difficulty;
            System.out.println("" + data[0] + " " + data[1] + " " + data[2]);
            opt.setRecord(1, data, 0, data.length);
            opt.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Depends on midlet being set, so it can run only after the constructor's first statement.
     */
    public static final String readAppProperty(String key, String fallback) {
        String value = midlet.getAppProperty(key);
        if (value != null)
            return value;
        else
            return fallback;

    }

    /**
     * Packs little-endian byte pairs into shorts: the low byte is masked to 0..255 and the high
     * byte shifted into the top. Example: {0x34, 0x12} gives 0x1234. An odd trailing byte is
     * dropped.
     */
    static short[] toShortArray(byte[] data) {
        short[] shorts = new short[data.length >> 1];
        for (int i = 0; i < (data.length >> 1); i++) {
            shorts[i] = (short) ((data[i << 1] & 0xFF) | (data[(i << 1) + 1] << 8));
        }
        return shorts;
    }

    /**
     * Reads modified-UTF strings from "/data/help" until end of file, joining them with newlines.
     * It shows them in an Alert titled with the Help label that stays until dismissed, then
     * returns to gameCanvas. Clearing wantsRedraw stops run from repainting while the alert is up.
     */
    public static final void showHelp() {
        Alert helpScreen = new Alert(mainMenuItems[1]);
        helpScreen.setTimeout(Alert.FOREVER);
        try {
            String text = "";
            String line;
            DataInputStream dis = new DataInputStream(midlet.getClass()
                    .getResourceAsStream("/data/help"));
            try {
                // readUTF signals the end by throwing EOFException, which the inner catch uses to
                // end the loop.
                while ((line = dis.readUTF()) != null) {
                    text = text + line + "\n";
                }
            } catch (EOFException eof) {
            }
            dis.close();
            helpScreen.setString(text);
        } catch (Exception e) {
        }
        Display.getDisplay(midlet).setCurrent(helpScreen, gameCanvas);
        wantsRedraw = false;
        menuDirty = true;
        menuIndex = 0;
    }

    public static boolean highScoresDirty;

    /**
     * First list entry scrolled into view; updateHighScores keeps scrollIndex + visibleRows at
     * most 25.
     */
    public static int scrollIndex;

    public static int rowHeight = 13;

    public static int listTop;

    public static int visibleRows;

    public static String highScoresTitle = "High Score Table";

    /**
     * Up stops at 0 and down stops when the window reaches 25 entries. Fire or key code -6 or -7
     * returns to the main menu at its first entry.
     */
    public static void updateHighScores() {
        if (keyAction == Canvas.UP) {
            if (scrollIndex > 0) {
                scrollIndex--;
                highScoresDirty = true;
            }
            keyAction = -1;
        }
        if (keyAction == Canvas.DOWN) {
            if (scrollIndex + visibleRows < 25) {
                scrollIndex++;
                highScoresDirty = true;
            }
            keyAction = -1;
        }
        if (keyAction == Canvas.FIRE
                || keycode == -6
                || keycode == -7) {
            keyAction = -1;
            keycode = -1;
            showingHighScores = false;
            menuDirty = true;
            menuIndex = 0;
        }
    }

    /**
     * Draws only when highScoresDirty is set. The layout is measured on the first draw: rowHeight
     * is font height + 3, visibleRows fits below a 15-pixel title with 6 spare pixels, and listTop
     * centers the rows. For screenHeight 160 and font height 15: rowHeight 18, visibleRows 139 /
     * 18 = 7, listTop ((145 - 126) >> 1) + 15 = 24.
     */
    public static void drawHighScores() {
        if (!highScoresDirty)
            return;
        highScoresDirty = false;
        // measure the list layout once
        if (visibleRows == 0) {
            Graphics g = screenGraphics;
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
            rowHeight = g.getFont().getHeight() + 3;
            visibleRows = (screenHeight - 15 - 6) / rowHeight;
            listTop = (((screenHeight - 15) - (visibleRows * rowHeight)) >> 1) + 15;
        }
        int cx = Screen.width >> 1;
        screenGraphics.setColor(0, 10, 76);
        screenGraphics.fillRect(0, 0, Screen.width, 255);
        screenGraphics.setColor(0xFEFEFE);
        screenGraphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL,
                Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        screenGraphics.drawString(highScoresTitle, cx, 1, Graphics.HCENTER
                | Graphics.TOP);
        screenGraphics.fillRoundRect(5,
                4 + screenGraphics.getFont().getHeight(), Screen.width - 10,
                visibleRows * rowHeight, 8, 8);
        int y = listTop + 4;
        // Rows use i from 1 to visibleRows - 1, and entry j is i + scrollIndex, so with
        // scrollIndex 0 the rows show entries 1 up to visibleRows - 1.
        for (int i = 1; i < visibleRows; i++, y += rowHeight) {
            int j = i + scrollIndex;
            String entry;
            if (HighScores.bestTimes[j] != 0) {
                // Minutes and seconds are unpadded: 65000 ms shows as "1 : 5".
                int min = HighScores.bestTimes[j] / 60000;
                int sec = (HighScores.bestTimes[j] % 60000) / 1000;
                entry = j + " - " + min + " : " + sec;
            } else {
                entry = j + " - ...";
            }
            entry = levelLabel + entry;
            Graphics g = screenGraphics;
            g.setColor(0);
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
                    Font.SIZE_SMALL));
            g.drawString(entry, 20, y, Graphics.LEFT | Graphics.TOP);
        }
    }
}
