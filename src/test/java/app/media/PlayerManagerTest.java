/*
 * Checks the file player's volume rule and its handling of a file that fails to prepare. A create
 * listener records each MediaPlayer so the test can look at the one each start makes. Volume is
 * clamped to 0 to 100 and mapped to 0 to 1, and it is kept on the SoundPlayer across starts, each
 * of which releases the old MediaPlayer and builds a new one.
 */
package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import app.game.SoundManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The file player's volume rule and a file that can't be prepared. */
@RunWith(RobolectricTestRunner.class)
public class PlayerManagerTest {
    @Test
    public void volumeClampedAndKeptAcrossStarts() {
        // Gives every source a length so prepare succeeds; without it every player would take the
        // failure path of the second test.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        SoundPlayer p = PlayerManager.createPlayer("c.ogg");
        // start works without an explicit prepare.
        p.start();
        // 150 is clamped to the top of the range, so the player's left volume is 1.0; -5 is
        // clamped to 0.
        p.getControl("VolumeControl").setVolume(150);
        assertEquals(1f, shadowOf(players.get(0)).getLeftVolume(), 0.001f);
        p.getControl("VolumeControl").setVolume(-5);
        assertEquals(0f, shadowOf(players.get(0)).getRightVolume(), 0.001f);
        // a new start builds a new player at the volume set last
        p.getControl("VolumeControl").setVolume(40);
        p.start();
        assertEquals(2, players.size());
        // The first MediaPlayer was released when the second start replaced it.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        assertTrue(players.get(1).isPlaying());
        assertEquals(0.4f, shadowOf(players.get(1)).getLeftVolume(), 0.001f);
        // Only the name "VolumeControl" is answered; any other control name gives null.
        assertEquals(null, p.getControl("ToneControl"));
    }

    @Test
    public void unpreparedFileIsNotStarted() {
        // Makes setDataSource throw for this one path, so preparing fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(SoundManager.getSoundDir() + "gone.ogg"), new IOException("no file"));
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        PlayerManager.createPlayer("gone.ogg").start();
        // A player is still created, but it is never started and ends released.
        assertEquals(1, players.size());
        assertFalse(players.get(0).isPlaying());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
    }
}
