/*
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves: the DirectGraphics it
 * hands out draws 4444 ARGB pixels as an RGB image, blended over what is there when
 * transparency is asked for.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawPixels(short[] pixels, boolean transparency, int offset,
                    int scanlength, int x, int y, int width, int height, int manipulation,
                    int format) {
                // Ignores manipulation and format, unlike the Nokia one, which applies both.
                int[] argb = new int[width * height];
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < width; col++) {
                        int p = pixels[offset + row * scanlength + col];
                        // each 4-bit channel moves to the low nibble of its byte, and times 0x11
                        // widens it to 8 bits: 0xF becomes 0xFF
                        argb[row * width + col] = ((p & 0xF000) << 12 | (p & 0xF00) << 8
                                | (p & 0xF0) << 4 | (p & 0xF)) * 0x11;
                    }
                }
                // the emulator's drawRGB copies alpha into the target instead of blending it
                g.drawImage(Image.createRGBImage(argb, width, height, transparency), x, y,
                        Graphics.TOP | Graphics.LEFT);
            }
        };
    }
}
