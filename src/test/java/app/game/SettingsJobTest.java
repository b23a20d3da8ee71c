package app.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import app.net2.GameObject;
import app.net2.PacketHandler;
import app.net2.Player;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 5: the settings the stand-in keeps come in on entering a map (782, 785, 797, 786) and go
 * back out with 775, 4610 and 772 as the client holds them; 794 carries the display mode only
 * when it changed (the change is walked in the quick-menu job).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsJobTest {
    @Test
    public void settingsComeInAndGoBack() throws Exception {
        GameRun run = GameRun.enterWorld();
        try {
            byte[] server = run.server.settings;
            // Bytes 4..19 get the distinct values 1..16, so a shifted or swapped byte would show.
            for (int i = 4; i < 20; i++) server[i] = (byte) (i - 3);
            server[1] = 2;
            run.server.volumes[0] = 20;
            run.server.volumes[1] = 80;
            byte[] sent = server.clone();
            // travel to this map's point: the stand-in enters it again and sends its settings
            GameScreen.instance.selectTarget(1);
            // Waits on the volume too, since the map mode alone can be reached before the settings
            // packets have arrived.
            run.waitFor(() -> GameObject.sceneMode == 2 && Player.getInstance().secondVolume == 3, 10000);
            byte[] held = GameScreen.instance.settings;
            // Only bytes 4..9 and 13..19 are compared; bytes 10..12 are left out of both checks.
            assertArrayEquals(Arrays.copyOfRange(sent, 4, 10), Arrays.copyOfRange(held, 4, 10));
            assertArrayEquals(Arrays.copyOfRange(sent, 13, 20), Arrays.copyOfRange(held, 13, 20));
            assertEquals(2, held[1]);
            assertEquals(1, Player.getInstance().firstVolume);

            // the stand-in forgets them; what the client sends restores them
            Arrays.fill(server, (byte) 0);
            run.server.volumes[0] = run.server.volumes[1] = 0;
            // A null body is passed for each packet.
            GameScreen.instance.send(PacketHandler.group, (short) 775, null);
            GameScreen.instance.send(PacketCodec.group, (short) 4610, null);
            // the display mode goes out only when changed (the quick menu's slot changes it)
            GameScreen.instance.send(PacketHandler.group, (short) 794, null);
            GameScreen.instance.send(PacketHandler.group, (short) 772, null);
            run.waitFor(() -> run.server.volumes[1] != 0, 10000);
            // Byte 1 stays 0, because the display mode was not changed and so 794 carried none.
            assertEquals(0, server[1]);
            assertArrayEquals(Arrays.copyOfRange(sent, 4, 10), Arrays.copyOfRange(server, 4, 10));
            assertArrayEquals(Arrays.copyOfRange(sent, 13, 20), Arrays.copyOfRange(server, 13, 20));
            assertArrayEquals(new byte[] { 20, 80 }, run.server.volumes);
        } finally {
            run.stop();
        }
    }
}
