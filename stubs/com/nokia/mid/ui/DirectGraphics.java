/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: only the member
 * that the game calls.
 */
package com.nokia.mid.ui;

public interface DirectGraphics {

    /**
     * Draws width x height pixels taken from offset, rows scanlength apart. The game passes
     * format 4444 (ARGB, four bits a channel) and manipulation 0.
     */
    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x,
            int y, int width, int height, int manipulation, int format);
}
