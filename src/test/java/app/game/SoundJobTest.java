/*
 * Checks, in one game run started with GameRun.startOffline, four things about sound. The raw
 * resources are copied byte for byte into the sound folder, and a tap on a form's anchor plays the
 * click once the pool reports it loaded. Background music loops from that folder until stopAll
 * ends it, and the file player applies a volume before starting. A create listener collects every
 * MediaPlayer in creation order, so the newest one can be picked out after each call. The finally
 * block stops the run even when an assertion fails.
 */
package app.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.media.SoundPool;

import app.media.PlayerManager;
import app.media.SoundPlayer;
import app.ui.AnchorElement;
import app.ui.Widget;
import app.ui.Form;

import com.g2us.CurseLandAndroid.R;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.util.DataSource;

/** Job 1: the raw sounds copied out, the click on a form element, the music, the file player. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SoundJobTest {
    @Test
    public void clickMusicAndFilePlayer() throws Exception {
        // Every data source is given media info of 1000 ms with no preparation delay, so the
        // shadow players know a length for any path and can be prepared and started.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // The list grows in creation order; later lines take the last entry as the player the
        // previous call made.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        GameRun run = GameRun.startOffline();
        try {
            String dir = SoundManager.getSoundDir();
            // The path is built by plain concatenation, so getSoundDir must return a folder ending
            // in a separator.
            assertArrayEquals(raw(R.raw.c), Files.readAllBytes(new File(dir + "c.ogg").toPath()));
            assertArrayEquals(raw(R.raw.newyj), Files.readAllBytes(new File(dir + "newyj.mid").toPath()));

            // a tap on the first anchor of a form loads the click; once loaded it is played
            GameScreen.instance.openScreen("/xml/exitPath.xml");
            // Polls for up to 10 s, because the form is put on screen by the game's own thread
            // rather than by openScreen returning.
            run.waitFor(() -> GameScreen.instance.getActiveScreen() != null, 10000);
            // Drawing a frame lays the form out, so its anchor has hit rectangles before they are
            // read below.
            run.screen();
            Form form = GameScreen.instance.getActiveScreen();
            Widget yes = form.child(0);
            // Scans children from index 0 until the first AnchorElement; index 0 is read twice,
            // which is harmless.
            for (int i = 0; !(yes instanceof AnchorElement); i++) yes = form.child(i);
            // hitRects is private, so reflection reads it; the first rectangle holds two corners,
            // and the tap goes to their midpoint, e.g. corners (10, 20) and (50, 40) give a tap at
            // (30, 30).
            Field rects = AnchorElement.class.getDeclaredField("hitRects");
            rects.setAccessible(true);
            short[] r = ((short[][]) rects.get(yes))[0];
            run.tap((r[0] + r[2]) / 2, (r[1] + r[3]) / 2);
            // soundPool is static, which is why get is called with null.
            Field pool = SoundManager.class.getDeclaredField("soundPool");
            pool.setAccessible(true);
            ShadowSoundPool sounds = shadowOf((SoundPool) pool.get(null));
            // ShadowSoundPool never finishes a load by itself; this call fires the load listener,
            // which is what lets the game play the click it queued on the tap.
            sounds.notifyPathLoaded(dir + "c.ogg", true);
            // Gives the game thread 100 ms to react to the load before the play is checked.
            run.pump(100);
            assertTrue(sounds.wasPathPlayed(dir + "c.ogg"));

            // background music: from the sound folder, looping, until stopAll
            SoundManager.playBgm("newyj.mid");
            MediaPlayer bgm = players.get(players.size() - 1);
            assertEquals(DataSource.toDataSource(dir + "newyj.mid"), shadowOf(bgm).getDataSource());
            assertTrue(bgm.isPlaying());
            assertTrue(bgm.isLooping());
            SoundManager.stopAll();
            // END means stopAll released the player, not just paused it.
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(bgm).getState());

            // the file player: prepared, volume set, started
            SoundPlayer player = PlayerManager.createPlayer("c.ogg");
            player.prepare();
            player.getControl("VolumeControl").setVolume(40);
            player.start();
            // The player made last belongs to the file player; the volume of 40 reaches it as 0.4
            // on a 0 to 1 scale.
            MediaPlayer file = players.get(players.size() - 1);
            assertEquals(DataSource.toDataSource(dir + "c.ogg"), shadowOf(file).getDataSource());
            assertTrue(file.isPlaying());
            assertEquals(0.4f, shadowOf(file).getLeftVolume(), 0.001f);
            // The player created just before it must not still be sounding.
            assertFalse(players.get(players.size() - 2).isPlaying());
        } finally {
            run.stop();
        }
    }

    /**
     * Reads the whole raw resource as packaged, to compare with the copied file.
     */
    private static byte[] raw(int id) throws Exception {
        return RuntimeEnvironment.getApplication().getResources().openRawResource(id).readAllBytes();
    }
}
