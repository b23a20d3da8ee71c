/*
 * Plays a world session and reads the painted screen to see weather and light take effect.
 * Messages are sent through run.server, and each effect is waited for by sampling the Bitmap that
 * run.screen() returns. inBar counts exact ARGB matches in a strip above the level, so any
 * particle colour drawn there is found. ground samples one map pixel, whose colour is compared
 * before and after the light changes.
 */
package effect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import app.game.GameRun;
import app.render.Drawable;

import game.world.LevelManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 8: 515 starts snow, 525 tints the map and -1 turns the light off, and the 520 of the other
 * map starts its rain. Flakes and drops show in the black bar above the level, where nothing else
 * is drawn.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WeatherJobTest {
    @Test
    public void snowLightAndRain() throws Exception {
        GameRun run = GameRun.enterWorld();
        try {
            // Before any weather the strip holds no white, so white pixels seen later can only
            // come from snow.
            assertEquals(0, inBar(run.screen(), 0xFFFFFFFF));
            // ground of map 1 at world (40, 200), green 0x3C8C3C
            int ground = ground(run.screen());
            run.server.weather(2, 2);
            run.waitFor(() -> inBar(run.screen(), 0xFFFFFFFF) > 0, 10000);
            // a half-strength red light halves the green
            run.server.light(0x80FF0000);
            // The green byte is bits 8 to 15. With a baseline green of 0x8C (140), the wait ends
            // once it drops below 140 * 3 / 4 = 105.
            run.waitFor(() -> (ground(run.screen()) >> 8 & 0xFF) < (ground >> 8 & 0xFF) * 3 / 4, 10000);
            run.server.light(-1);
            // Exact equality shows the light was removed fully, not just weakened.
            run.waitFor(() -> ground(run.screen()) == ground, 10000);
            // the exit zone leads to map 2, whose 520 brings rain: grey streaks, and the snow is gone
            run.tap(Drawable.toScreenX(12 * 16 + 8), Drawable.toScreenY(12 * 16 + 8));
            run.waitFor(() -> LevelManager.mapId == 2, 20000);
            run.waitFor(() -> inBar(run.screen(), 0xFFDCDCDC) > 0, 10000);
            // The white must be gone too, which shows the snow stopped when the map changed.
            assertEquals(0, inBar(run.screen(), 0xFFFFFFFF));
        } finally {
            run.stop();
        }
    }

    private static int ground(Bitmap b) {
        return b.getPixel(Drawable.toScreenX(40), Drawable.toScreenY(200));
    }

    /** Pixels of one colour between the HUD's corners, above the level. */
    private static int inBar(Bitmap b, int color) {
        int n = 0;
        // Rows start at 20 and stop 4 pixels above where world y 0 is drawn; columns 40 to 229
        // keep clear of the HUD corners.
        for (int y = 20; y < Drawable.toScreenY(0) - 4; y++) {
            for (int x = 40; x < 230; x++) {
                if (b.getPixel(x, y) == color) n++;
            }
        }
        return n;
    }
}
