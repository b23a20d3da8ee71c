/*
 * Sets up the app on start: it stores itself in a static field, builds the game screen, starts its
 * thread, then navigates to it. Resume repaints that screen, and back closes its active sub-screen
 * if there is one.
 */
package app.main;

import app.canvas.Navigator;
import app.game.GameScreen;
import app.midlet.MidletActivity;

public final class MainApp extends MidletActivity {

    public static MidletActivity current;

    @Override
    protected final void onExit() {
        finishActivity();
    }

    @Override
    protected final void onResume() {
        GameScreen.instance.repaint();
    }

    @Override
    protected final void onStart() {
        current = this;
        Navigator navigator = Navigator.forMidlet(this);
        GameScreen screen = new GameScreen(this);
        screen.startThread();

        try {
            navigator.navigate(screen);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public final boolean handleBack() {
        // Back is consumed only while a sub-screen is open. Returning false lets the platform
        // handle the key.
        if (GameScreen.instance.getActiveScreen() != null) {
            GameScreen.instance.getActiveScreen().finish();
            return true;
        }
        return false;
    }
}
