package app.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import app.main.MainApp;
import app.midlet.MidletActivity;
import app.recordstore.RecordStore;
import app.stream.StreamSource;
import app.ui.ImageLibrary;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 3: a form's picture the client lacks is asked for, the stand-in's sheet is stored as
 * "cli" + id and drawn; the next time it comes from the store. A missing model is kept as "cld".
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ResourceJobTest {
    /** Frame tables join a value's two bytes unsigned; a picture id with no slot measures 0. */
    @Test
    public void frameTablesAndMeasures() throws Exception {
        GameRun run = GameRun.startOffline();
        StreamSource assets = MidletActivity.assetSource;
        // These statics are replaced below; the finally block puts them back so later tests see
        // the real asset source and app.
        MidletActivity app = MainApp.current, instance = MidletActivity.instance;
        try {
            // frame1.dat's one value is bytes 0xF5, 0xE8, after the two row offsets and its short
            assertEquals((short) 0xF5E8, GameData.loadFrameTable1("/frame1.dat")[3]);
            assertEquals(0, GameScreen.gameData.getFrameWidth(322));
            assertEquals(0, GameScreen.gameData.getFrameHeight(262));

            // a frame table of one row, one entry: short 0, value bytes 0x01, 0xFF
            byte[] table = { 0, 0, 0, 1, 1, 0, 0, 1, (byte) 0xFF };
            // A proxy whose every method returns a new stream over the table, so whatever the
            // loader calls reads these 9 bytes.
            MidletActivity.assetSource = (StreamSource) Proxy.newProxyInstance(StreamSource.class.getClassLoader(),
                    new Class[] { StreamSource.class }, (proxy, method, args) -> new ByteArrayInputStream(table));
            MainApp.current = new MainApp();
            // 0x01 and 0xFF joined unsigned give (1 << 8) | 0xFF = 511. Treating 0xFF as the
            // signed byte -1 would give 255.
            assertEquals(0x01FF, GameData.loadFrameTable("/frame.dat")[0][1]);
        } finally {
            MidletActivity.assetSource = assets;
            MainApp.current = app;
            MidletActivity.instance = instance;
            run.stop();
        }
    }

    @Test
    public void missingPictureRequestedStoredAndReused() throws Exception {
        GameRun run = GameRun.start();
        try {
            byte[] form = "<form nm='pic'><a pic='270001'>x</a></form>".getBytes("UTF-8");
            ImageLibrary lib = ImageLibrary.getInstance();
            // Precondition: neither the record store nor the image library holds the picture yet.
            assertNull(GameData.loadBytes("cli270001"));
            assertNull(lib.getImage(270001, 0, 0));
            GameScreen.instance.openStream(new ByteArrayInputStream(form));
            run.waitFor(() -> lib.getImage(270001, 0, 0) != null, 10000);
            // The path is relative to the working directory, so the test must run from the module
            // root.
            byte[] sheet = Files.readAllBytes(Paths.get("src/main/assets/res/image/1.pic"));
            assertArrayEquals(sheet, GameData.loadBytes("cli270001"));
            assertArrayEquals(sheet, SoundManager.readFile(SoundManager.netPath + "270001.cli"));
            assertEquals(1, Collections.frequency(run.server.received, 270));

            // five other sheets push it out of the memory cache; the form comes again
            for (int i = 1; i <= 5; i++) lib.putPic(280000 + i, sheet);
            GameScreen.instance.openStream(new ByteArrayInputStream(form));
            run.pump(500);
            // Still one type-270 packet, so the second load came from the record store and not the
            // server.
            assertEquals(1, Collections.frequency(run.server.received, 270));

            GameScreen.instance.requestResource((byte) 1, "270500");
            // polled without loadBytes, whose read of a missing store creates it and can undo the write
            run.waitFor(() -> {
                try {
                    return RecordStore.openRecordStore("cld270500", false).getNumRecords() > 0;
                } catch (Exception e) {
                    return false;
                }
            }, 10000);
            // The store now exists with records, so loadBytes can read it safely.
            assertNotNull(GameData.loadBytes("cld270500"));
        } finally {
            run.stop();
        }
    }
}
