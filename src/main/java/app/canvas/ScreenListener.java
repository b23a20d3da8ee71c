/*
 * Callback that receives a chosen menu entry and the component it came from.
 */
package app.canvas;

public interface ScreenListener {
    void onCommand(MenuEntry command, Component screen);
}
