package app.game;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.g2us.CurseLandAndroid.GameActivity;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import net.GameServerStub;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Test harness: the game-server stand-in on the port that app.properties names, the launcher
 * Activity built under Robolectric, and the main looper pumped while the game thread runs.
 */
public final class GameRun {
    public static final int PORT = 7070;
    public final GameServerStub server;
    public final ActivityController<GameActivity> controller;
    public final GameActivity activity;

    private GameRun(boolean withServer) throws IOException {
        // Offline runs have no server; the retry loop below and stop both test for null.
        server = withServer ? new GameServerStub(PORT) : null;
        // the port is app.properties' own: a run that finds it taken waits for it
        for (long end = System.currentTimeMillis() + 600000; server != null; ) {
            try {
                server.start();
                break;
            } catch (java.net.BindException e) {
                if (System.currentTimeMillis() > end) throw e;
                try {
                    Thread.sleep(500);
                } catch (InterruptedException i) {
                    throw new RuntimeException(i);
                }
            }
        }
        // a device has its storage mounted; the sounds are copied there
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // setup() takes the Activity through create, start and resume, and it is read back from
        // the controller.
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        activity = controller.get();
    }

    /** Starts the game connected to the stand-in. */
    public static GameRun start() throws IOException {
        return new GameRun(true);
    }

    /** Starts the game with no server listening. */
    public static GameRun startOffline() throws IOException {
        return new GameRun(false);
    }

    /** Starts the game and waits until the world is on screen. */
    public static GameRun enterWorld() throws IOException {
        GameRun run = start();
        run.waitFor(() -> GameScreen.scene == 4, 10000);
        return run;
    }

    /**
     * Starts at 0, so the first pump draws at once.
     */
    private long lastDraw;

    /**
     * Lets the game thread and the main looper run for ms milliseconds, drawing the view every
     * 40 ms as a device's display does (frame time, held keys and animations advance in paintFrame).
     */
    public void pump(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            try {
                // Sleeping hands time to the game thread between looper drains.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            // Runs the tasks posted to the main looper, which Robolectric does not run on its own.
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() - lastDraw >= 40) {
                lastDraw = System.currentTimeMillis();
                screen();
            }
        } while (System.currentTimeMillis() < end);
    }

    /** Pumps until the condition holds; fails after timeoutMs. */
    public void waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        // The condition is checked before pumping, so one that already holds returns at once. Each
        // miss pumps 20 ms, so the timeout can be overshot by a pump.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in " + timeoutMs + " ms");
            pump(20);
        }
    }

    public View view() {
        return activity.getWindow().getDecorView();
    }

    /**
     * A key press and release, as the Activity receives them. A frame is drawn first, as a device
     * draws all the time: the press is timed from the last frame, and the 400 ms key repeat with it.
     */
    public void key(int androidKeyCode) {
        screen();
        // The key is held for 120 ms of pumping, then released, then pumped for another 120 ms so
        // the game sees both edges.
        activity.onKeyDown(androidKeyCode, new KeyEvent(KeyEvent.ACTION_DOWN, androidKeyCode));
        pump(120);
        activity.onKeyUp(androidKeyCode, new KeyEvent(KeyEvent.ACTION_UP, androidKeyCode));
        pump(120);
    }

    /** A tap at view pixel (x, y). */
    public void tap(int x, int y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        pump(120);
        touch(MotionEvent.ACTION_UP, x, y);
        pump(120);
    }

    /** A press at (x0, y0), a move to (x1, y1) held for holdMs while the view is drawn, the release there. */
    public void drag(int x0, int y0, int x1, int y1, long holdMs) {
        touch(MotionEvent.ACTION_DOWN, x0, y0);
        // Draws for 60 ms between press and move so the press is seen before the move.
        pump(60);
        touch(MotionEvent.ACTION_MOVE, x1, y1);
        pump(holdMs);
        touch(MotionEvent.ACTION_UP, x1, y1);
        pump(120);
    }

    private void touch(int action, int x, int y) {
        // Down time and event time are the same instant; the final 0 is the meta state.
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        view().dispatchTouchEvent(e);
        // recycle comes only after dispatch has used the event.
        e.recycle();
    }

    /** What the screen shows now. */
    public Bitmap screen() {
        View v = view();
        // Needs a laid-out view: Bitmap.createBitmap throws IllegalArgumentException on a width or
        // height of 0.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    public void savePng(Bitmap b, String path) throws IOException {
        try (FileOutputStream out = new FileOutputStream(path)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    public void stop() {
        if (server != null) server.stop();
    }
}
