package lib.math;

public class TextFormatter {

    /**
     * Pixels to fixed point with 12 fraction bits, the units the ball moves in: scale(1) is 4096,
     * so a speed of 2048 is half a pixel a frame.
     */
    public static int scale(int value) {
        // Values past 2^19 - 1 pixels overflow the int.
        return value << 12;
    }
}
