// Stand-in for the Nokia UI API's Sound, a phone's device API that no registry serves:
// it keeps its data, gain and state, and plays nothing.
package com.nokia.mid.sound;

public class Sound {
    public static final int FORMAT_TONE = 1;
    public static final int SOUND_PLAYING = 1;
    private static final int SOUND_STOPPED = 0;

    private byte[] data;
    private int format;
    private int gain;
    private int state = SOUND_STOPPED;

    public Sound(byte[] data, int format) {
        this.data = data;
        this.format = format;
    }

    public void setGain(int gain) {
        this.gain = gain;
    }

    /**
     * State stays SOUND_PLAYING until stop, whereas on a Nokia phone it returns to stopped when
     * the tone ends.
     */
    public void play(int loop) {
        state = SOUND_PLAYING;
    }

    public void stop() {
        state = SOUND_STOPPED;
    }

    public int getState() {
        return state;
    }
}
