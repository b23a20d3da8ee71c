/*
 * Player contract: look up a named control, prepare, and start playback.
 */
package app.media;

public interface SoundPlayer {
    VolumeControl getControl(String name);
    void prepare();
    void start();
}
