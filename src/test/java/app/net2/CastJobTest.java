/*
 * Checks timed casts in an entered world. A packet built by hand makes both wheel skills take 60
 * s, so a cast stays in progress long enough to be interrupted. The test treats flag 1024 on the
 * player as the cast under way. Auto-battle starts a cast that a touch cancels, a wheel key then
 * starts one the earlier tap leaves alone, and a held key that maps to no slot ends the cast while
 * the game thread keeps ticking.
 */
package app.net2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import app.game.GameRun;
import app.game.GameScreen;
import app.render.Drawable;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 7, timed casts: a touch cancels a cast, a wheel key then casts its own skill, and a key
 * without a slot under shuffled keys leaves the game running. A class of its own: the game's
 * statics would carry its player state into the other fight test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CastJobTest {
    @Test
    public void castsCancelledByATouch() throws Exception {
        GameRun run = GameRun.enterWorld();
        try {
            Player p = Player.getInstance();
            // A page count of 4 shows the wheel has arrived, so the skill packet below has slots
            // to apply to.
            run.waitFor(() -> p.pageCount == 4, 10000);
            // the two skills (quick slots s1 s2, wheel keys 1 2) now take a minute to cast
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Packet 1796: the type, a count of 2, then one block per skill in the field order the
            // handler reads.
            out.writeShort(1796);
            out.writeShort(2);
            for (String key : new String[] { "s1", "s2" }) {
                out.writeUTF(key);
                // The key is written twice, followed by an empty string.
                out.writeUTF(key);
                out.writeUTF("");
                out.writeShort(1);
                // The six bytes carry the cast time of 60 s in the last position.
                out.write(new byte[] { 0, -1, 0, 0, 2, 60 }); // no options, any rank, on self, cast 60 s
                out.writeShort(2);
                out.writeByte(0);
                out.writeShort(-1);
                out.writeShort(9);
            }
            // Two empty strings after the skill blocks close the packet.
            out.writeUTF("");
            out.writeUTF("");
            // Fed straight to the handler on the test thread; no network is involved.
            PacketHandler.getInstance().handlePacket((short) 1796, bytes.toByteArray());
            // auto-battle (status 32) starts quick slot s1; a touch cancels it once auto-battle is off
            p.applyStatusFlag(32);
            run.waitFor(() -> p.hasFlag(1024), 20000);
            // Clears bit 32 with a mask directly on the flags, without going through
            // applyStatusFlag.
            p.flags &= ~32;
            // Taps 48 pixels above the player's drawn position, i.e. on the figure rather than at
            // its feet.
            run.tap(Drawable.toScreenX(p.view.getX()), Drawable.toScreenY(p.view.getY() - 48));
            run.waitFor(() -> !p.hasFlag(1024), 10000);
            // wheel key 2 then casts s2, which the earlier tap does not cancel
            run.key(KeyEvent.KEYCODE_2);
            run.waitFor(() -> p.hasFlag(1024), 10000);
            // After 200 more ms the cast must still be running, so the earlier tap was not queued
            // against it.
            run.pump(200);
            assertTrue(p.hasFlag(1024));
            assertEquals("s2", p.currentKey());
            // a touch while key 0 is held under status 4096 (keys shuffled): key 0 is no slot, the
            // cast ends and the game goes on
            p.flags |= 4096;
            // Key down and key up straddle the tap, so key 0 is held while the touch arrives.
            run.activity.onKeyDown(KeyEvent.KEYCODE_0, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_0));
            run.tap(Drawable.toScreenX(p.view.getX()), Drawable.toScreenY(p.view.getY() - 48));
            run.activity.onKeyUp(KeyEvent.KEYCODE_0, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_0));
            assertFalse(p.hasFlag(1024));
            // A further tick proves the game thread survived the key that has no slot.
            int tick = GameScreen.frameTick;
            run.waitFor(() -> GameScreen.frameTick > tick, 10000);
        } finally {
            run.stop();
        }
    }
}
