/*
 * Unit-tests the particle code without a running game. A rotation modifier is applied to a
 * hand-built particle, and an Emitter is stepped frame by frame with a Count modifier that reports
 * how many slots of the particle array are filled. Before the batch test creates the Emitter, it
 * needs TileView.create with empty callbacks and a one-slot particleFrames array. Time is driven
 * through the static GameCanvas.lastFrameTime and frameDelta.
 */
package effect;

import static org.junit.Assert.assertEquals;

import app.canvas.Image;
import app.render.PlatformCallbacks;
import app.render.TileView;
import app.ui.GameCanvas;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EmitterTest {
    /** Counts the particles spawned so far, from the pool the emitter hands its modifiers each tick. */
    static final class Count extends Modifier {
        /**
         * Recomputed from zero on every update, so it holds the current number of filled slots,
         * not a running total.
         */
        int spawned;

        void update(Particle[] particles) {
            spawned = 0;
            for (int i = 0; i < particles.length; i++) {
                if (particles[i] != null) spawned++;
            }
        }
    }

    /** A step of 0 degrees leaves the velocity as it was. */
    @Test
    public void rotateByZeroKeepsVelocity() {
        EffectManager manager = EffectManager.getInstance();
        Particle[] particles = { new Particle(0, 0, null) };
        // A purely horizontal velocity, so any real turn would show up as a non-zero vy.
        particles[0].vx = 1 << 16;
        particles[0].vy = 0;
        new RotateModifier(manager, -manager.rotation).update(particles);
        // The expected values equal the inputs exactly, so any rounding error in a zero-step
        // rotation fails the test.
        assertEquals(1 << 16, particles[0].vx);
        assertEquals(0, particles[0].vy);
    }

    /** A batch spawns at the start and then once per interval, not on every frame. */
    @Test
    public void batchesFollowTheInterval() {
        TileView.create(240, 160, new PlatformCallbacks() {
            public InputStream openResource(String path) {
                return null;
            }

            public void scrollBy(int dx, int dy) {
            }

            public void drawImage(Image image, int x, int y, int clipX, int clipY, int w, int h) {
            }
        });
        EffectRegistry.particleFrames = new SpriteFrames[1]; // no frames: nothing is drawn
        // 8 particles at a point, batches of 2 every 100 ms, for 6 s
        Emitter e = new Emitter(EffectManager.getInstance(), 0, 0, 8, 100, 2, 1, new int[] { 0, 0 }, 0, false,
                false, null, 0, 0, 0, false, 0);
        Count count = new Count();
        e.addEffect(count);
        // frameDelta is fixed so the expected counts do not depend on the real clock.
        GameCanvas.frameDelta = 20;
        // Trace: frame 0 spawns the first 2, frames 1 to 5 add none, and frame 6 adds the next
        // batch for 4 in all. lastFrameTime advances a full 100 ms every frame, so batch timing
        // does not follow that field alone.
        int[] expected = { 2, 2, 2, 2, 2, 2, 4, 4 };
        for (int frame = 0; frame < expected.length; frame++) {
            GameCanvas.lastFrameTime += 100; // the modifiers run on every frame
            e.update(null);
            assertEquals("frame " + frame, expected[frame], count.spawned);
        }
    }
}
