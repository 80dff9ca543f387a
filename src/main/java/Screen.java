public class Screen {

    public static int width;

    public static int height;

    public static int scrollY;

    /** The screen is the full-screen canvas. */
    public static void init() {
        // Read once from gameCanvas, which must exist by now. The sizes are not updated later.
        width = Game.gameCanvas.getWidth();
        height = Game.gameCanvas.getHeight();
    }
}
