package com.app.lcdui.base;

import android.util.DisplayMetrics;
import android.view.View;

import app.canvas.AbstractScreen;
import app.canvas.Graphics;
import app.canvas.CanvasHandler;
import app.midlet.MidletActivity;

/**
 * A full-screen canvas. Navigator gives it the view it is drawn on; until that view is laid out
 * the size is the display's. The view's drawing and touches come in through getCanvasHandler() and go
 * to paintFrame, onPress, onRelease and onDragged; the activity sends keys to keyPressed and
 * keyReleased.
 */
public abstract class BaseCanvas extends AbstractScreen {
    private View view;
    private final CanvasHandler canvasHandler = new CanvasHandler() {
        public void paint(Graphics g) {
            paintFrame(g);
        }

        public void onPointerPressed(int x, int y) {
            onPress(x, y);
        }

        public void onPointerReleased(int x, int y) {
            onRelease(x, y);
        }

        public void onPointerDragged(int x, int y) {
            onDragged(x, y);
        }
    };

    public final CanvasHandler getCanvasHandler() {
        return canvasHandler;
    }

    public final void setView(View view) {
        this.view = view;
    }

    public int getWidth() {
        if (view != null && view.getWidth() > 0) return view.getWidth();
        return getDisplayMetrics().widthPixels;
    }

    public int getHeight() {
        if (view != null && view.getHeight() > 0) return view.getHeight();
        return getDisplayMetrics().heightPixels;
    }

    private static DisplayMetrics getDisplayMetrics() {
        return MidletActivity.activity.getResources().getDisplayMetrics();
    }

    /**
     * Asks for paintFrame to be called on the UI thread; may be called from any thread. Does
     * nothing while no view is attached.
     */
    public final void repaint() {
        if (view != null) view.postInvalidate();
    }

    public void onPress(int x, int y) {
    }

    public void onRelease(int x, int y) {
    }

    public void onDragged(int x, int y) {
    }

    public void keyPressed(int keyCode) {
    }

    public void keyReleased(int keyCode) {
    }

    public abstract void paintFrame(Graphics g);
}
