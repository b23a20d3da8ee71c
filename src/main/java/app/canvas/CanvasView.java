package app.canvas;

import android.content.Context;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

/**
 * Thin View that hands drawing to the CanvasHandler handler through a Graphics wrapper and forwards
 * touches to it as rounded pixel coordinates.
 */
final class CanvasView extends View {
    private CanvasHandler handler;
    private Graphics graphics;

    public CanvasView(CanvasHandler handler, Context context) {
        super(context);
        this.handler = handler;
        setFocusable(true);
    }

    protected final void onDraw(Canvas canvas) {
        // The wrapper is built on the first draw after creation or a size change; later draws
        // point it at the canvas they are given.
        if (graphics == null) graphics = new Graphics(canvas);
        else graphics.setCanvas(canvas);
        handler.paint(graphics);
    }


    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    public final boolean onKeyUp(int keyCode, KeyEvent event) {
        return super.onKeyUp(keyCode, event);
    }

    protected final void onSizeChanged(int w, int h, int ow, int oh) {
        invalidate();
        // Clearing the wrapper makes the next onDraw build one for the new size.
        graphics = null;
    }

    public final boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                handler.onPointerReleased(Math.round(event.getX()), Math.round(event.getY()));
                break;
            case MotionEvent.ACTION_DOWN:
                handler.onPointerPressed(Math.round(event.getX()), Math.round(event.getY()));
                break;
            case MotionEvent.ACTION_MOVE:
                handler.onPointerDragged(Math.round(event.getX()), Math.round(event.getY()));
                break;
        }
        // Returning true for every event keeps the gesture here, so MOVE and UP events keep
        // arriving after DOWN; other actions are ignored.
        return true;
    }
}
