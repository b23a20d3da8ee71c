/*
 * Keeps one static Navigator tied to the MidletActivity that last asked for it, and records the
 * current screen. navigate stores any Component as current, but only a BaseCanvas changes what is
 * shown. For a canvas, a CanvasView is built around its handler, set as the activity content on
 * the UI thread, and then handed back to the canvas through setView.
 */
package app.canvas;

import android.app.Activity;
import android.os.Looper;
import android.view.Menu;

import app.midlet.MidletActivity;

import com.app.lcdui.base.BaseCanvas;

/**
 * The display of one MidletActivity: shows a screen and remembers which one is current.
 */
public final class Navigator {
    /**
     * A single static slot: asking with a different midlet replaces it, and the earlier Navigator
     * is no longer returned.
     */
    private static Navigator navigator;
    private MidletActivity midlet;
    private Component current;

    private Navigator(MidletActivity midlet) {
        this.midlet = midlet;
    }

    /**
     * Returns the same Navigator for the same midlet; a new midlet gets a new one.
     */
    public static Navigator forMidlet(MidletActivity midlet) {
        // Compares by identity, so the same activity object always gets back the same instance and
        // its current screen.
        if (navigator == null || navigator.midlet != midlet) {
            navigator = new Navigator(midlet);
        }
        return navigator;
    }

    public final Component getCurrent() {
        return current;
    }

    public final Menu getMenu() {
        return midlet.getOptionsMenu();
    }

    /**
     * Makes the component current. A canvas gets a new CanvasView as the activity's content; this
     * runs on the UI thread, posted there when called from another thread.
     */
    public final void navigate(Component component) {
        // Set at once on the calling thread, so getCurrent already reports the new screen while
        // the view switch is still posted.
        current = component;
        if (component instanceof BaseCanvas) {
            final BaseCanvas canvas = (BaseCanvas) component;
            Runnable show = new Runnable() {
                public void run() {
                    Activity activity = midlet.getActivity();
                    CanvasView view = new CanvasView(canvas.getCanvasHandler(), activity);
                    // setContentView has to run on the UI thread, which is why this work is
                    // wrapped in a Runnable.
                    activity.setContentView(view);
                    view.requestFocus();
                    // The canvas receives its view only after the view is the content and has
                    // asked for focus.
                    canvas.setView(view);
                }
            };
            // On the main looper the switch runs now; from any other thread it is queued through
            // midlet.post.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                show.run();
            } else {
                midlet.post(show);
            }
        }
    }
}
