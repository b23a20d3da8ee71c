/*
 * Declares the callbacks a canvas view drives: one paint pass with a Graphics and three pointer
 * events, all in view pixel coordinates.
 */
package app.canvas;

/**
 * What a CanvasView hands its drawing and touches to: paint with a Graphics over the view's
 * canvas, and pointer events in view pixels.
 */
public interface CanvasHandler {

    void paint(Graphics g);

    void onPointerPressed(int x, int y);

    void onPointerReleased(int x, int y);

    void onPointerDragged(int x, int y);
}
