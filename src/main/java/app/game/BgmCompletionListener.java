/*
 * Implements MediaPlayer's completion callback with an empty body, so finished playback triggers
 * no action.
 */
package app.game;

import android.media.MediaPlayer;

/**
 * Completion listener of SoundManager's background music player. The music loops, so there is
 * nothing to do when it completes.
 */
public class BgmCompletionListener implements MediaPlayer.OnCompletionListener {

    @Override
    public void onCompletion(MediaPlayer mp) {
    }
}
