/*
 * Sets the playback volume; MediaPlayerImpl clamps it to 0 through 100.
 */
package app.media;

public interface VolumeControl {
    void setVolume(int volume);
}
