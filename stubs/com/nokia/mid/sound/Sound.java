/*
 * Stand-in for the Nokia UI API's Sound, the phone's speaker, which no registry serves: it
 * takes the tunes and notes that the game plays and makes no sound.
 */
package com.nokia.mid.sound;

public class Sound {

    public static final int FORMAT_TONE = 1;

    public Sound(byte[] data, int type) {
    }

    public Sound(int freq, long duration) {
    }

    /**
     * Plays nothing here, unlike the Nokia Sound, which sounds the tone or tune.
     */
    public void play(int loop) {
    }
}
