/*
 * Checks the shared Profiler singleton through the ProfileSample records it keeps. sample() uses
 * reflection to read the private samples array and returns the active entry with a given name. One
 * test paints a form twice and expects the "drawAction" sample's call count to grow, with every
 * begin matched by an end. The other nests explicit begin/end calls around sleeps and checks the
 * timing arithmetic: the outer sample's child time equals the inner sample's total, and reusing a
 * name adds to the same entry.
 */
package app.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.game.GameRun;
import app.game.GameScreen;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfilerTest {
    /**
     * Returns the first active sample with the name, or null. Callers dereference the result
     * directly, so a missing sample fails the test with a NullPointerException.
     */
    private static ProfileSample sample(String name) throws Exception {
        Field f = Profiler.class.getDeclaredField("samples");
        f.setAccessible(true);
        for (ProfileSample s : (ProfileSample[]) f.get(Profiler.instance)) {
            if (s.active && s.name.equals(name)) return s;
        }
        return null;
    }

    /** Job 7: painting a form's anchors is sampled under "drawAction", each begin ended. */
    @Test
    public void formPaintingIsSampled() throws Exception {
        GameRun run = GameRun.startOffline();
        try {
            GameScreen.instance.openScreen("/xml/exitPath.xml");
            run.waitFor(() -> GameScreen.instance.getActiveScreen() != null, 10000);
            // The first frame makes sure the sample exists and gives a baseline call count; the
            // second frame must add to it.
            run.screen();
            ProfileSample s = sample("drawAction");
            int calls = s.calls;
            run.screen();
            assertTrue(s.calls > calls);
            // A depth of 0 after painting means that each beginSample was closed by an endSample.
            assertEquals(0, s.depth);
            assertTrue(s.totalTime >= 0 && s.startTime > 0);
        } finally {
            run.stop();
        }
    }

    /** Nested samples: the inner one's time is the outer one's child time; a name is reused. */
    @Test
    public void nestedSamplesChargeTheirParent() throws Exception {
        Profiler p = Profiler.instance;
        p.beginSample("outer");
        // Each sleep is at least 30 ms. The outer sample spans both sleeps, so its total is at
        // least 60, while the inner one spans only the second.
        Thread.sleep(30);
        p.beginSample("inner");
        Thread.sleep(30);
        p.endSample("inner");
        // An end for a name that was never begun sits between the two real ends. The outer sample
        // must still close normally afterwards.
        p.endSample("unknown");
        p.endSample("outer");
        ProfileSample outer = sample("outer"), inner = sample("inner");
        assertTrue(inner.totalTime >= 30);
        assertTrue(outer.totalTime >= 60);
        assertEquals(inner.totalTime, outer.childTime);
        assertEquals(0, inner.childTime);
        // The same name begun again reuses the existing entry, so calls becomes 2 and depth
        // returns to 0.
        p.beginSample("inner");
        p.endSample("inner");
        assertEquals(2, inner.calls);
        assertEquals(0, inner.depth);
    }
}
