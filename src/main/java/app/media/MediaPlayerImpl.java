/*
 * Plays one sound through an Android MediaPlayer, built either from a raw resource id or from a
 * file in SoundManager's sound folder, with a volume from 0 to 100 and a loop count. start()
 * releases any current player and calls prepare() to build a new one, so each play uses a fresh
 * MediaPlayer. onCompletion restarts playback this way while loops remain.
 */
package app.media;

import android.media.MediaPlayer;
import android.util.Log;

import app.game.SoundManager;
import app.midlet.MidletActivity;

import java.io.File;

final class MediaPlayerImpl implements SoundPlayer, VolumeControl, MediaPlayer.OnCompletionListener {
    private MediaPlayer player;
    private int resourceId = -1;
    private String fileName;
    private int volume = 100;
    /**
     * 1 plays the sound once, n plays it n times, and -1 repeats it without end.
     */
    private int loopCount = 1;
    /**
     * Set to 100 and then 200 during setup, to 300 when prepare ends, and to 400 once playback has
     * started.
     */
    private int state;

    public MediaPlayerImpl() {
    }

    public MediaPlayerImpl(String fileName) {
        this.fileName = fileName;
    }

    public final VolumeControl getControl(String type) {
        return "VolumeControl".equals(type) ? this : null;
    }

    public final void prepare() {
        if (state != 200) {
            if (resourceId != -1) {
                try {
                    player = MediaPlayer.create(MidletActivity.activity, resourceId);
                } catch (Exception e) {
                    Log.e("MediaPlayerImpl", "create player failed!", e);
                }
            } else if (fileName != null) {
                try {
                    player = new MediaPlayer();
                    // The file is looked up in SoundManager's sound folder.
                    player.setDataSource(SoundManager.getSoundDir() + fileName);
                    player.prepare();
                } catch (Exception ignored) {
                    // A player that failed to prepare is dropped, so start() does not start it.
                    if (player != null) player.release();
                    player = null;
                }
            }
            state = 100;
            if (player != null)
                player.setOnCompletionListener(this);
            if (player != null)
                player.setVolume(volume / 100.0f, volume / 100.0f);
            state = 200;
        }
        state = 300;
    }

    public final void setVolume(int volume) {
        if (this.volume != volume) {
            // The value is clamped to 0..100 and mapped to a gain from 0.0 to 1.0. For example,
            // 150 becomes 100 and a gain of 1.0f, and -5 becomes 0 and 0.0f.
            this.volume = volume > 100 ? 100 : volume;
            this.volume = this.volume < 0 ? 0 : this.volume;
            if (player != null)
                player.setVolume(this.volume / 100.0f, this.volume / 100.0f);
        }

    }

    public final void start() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepare();
        if (player != null) {
            player.start();
            state = 400;
        }
    }

    public final void onCompletion(MediaPlayer mplayer) {
        // Only the completion of the current player counts, since start() replaces it. With
        // loopCount 3, the first completion restarts and leaves 2, the second restarts and leaves
        // 1, and the third stops.
        if (mplayer == player && (loopCount > 1 || loopCount == -1)) {
            try {
                start();
            } catch (Exception ignored) {
            }

            if (loopCount != -1)
                loopCount--;
        }
    }

}
