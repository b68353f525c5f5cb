// Stand-in for the phone's Nokia UI API (not served by any registry reached here): the game
// creates its sounds but never plays them, so a tone is only its frequency and duration.
package com.nokia.mid.sound;

public class Sound {
    /**
     * Ignores both arguments; Nokia's Sound builds a playable tone.
     */
    public Sound(int freq, long duration) {
    }
}
