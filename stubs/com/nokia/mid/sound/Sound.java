/*
 * Stand-in for the Nokia sound API, which no registry serves. A sound device is not rebuilt: this
 * one plays nothing, and only its state follows play and stop.
 */
package com.nokia.mid.sound;

public class Sound {
    public static final int FORMAT_TONE = 1;
    private static final int PLAYING = 0;
    private static final int STOPPED = 1;

    private int state = STOPPED;

    public Sound(byte[] data, int type) {
    }

    public int getState() {
        return state;
    }

    public void setGain(int gain) {
    }

    public void play(int loop) {
        state = PLAYING;
    }

    public void stop() {
        state = STOPPED;
    }
}
