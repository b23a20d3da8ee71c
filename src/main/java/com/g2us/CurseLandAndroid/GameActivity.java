package com.g2us.CurseLandAndroid;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import app.canvas.Component;
import app.canvas.Navigator;
import app.main.MainApp;
import app.midlet.MidletActivity;
import app.stream.StreamSource;

import com.app.lcdui.base.BaseCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The launcher: sets MidletActivity's statics (this activity, itself as the asset stream source,
 * the properties from assets/app.properties), builds MainApp and starts the game once. Keys are
 * translated to the codes the canvas reads; back closes the top form or exits.
 */
public class GameActivity extends Activity implements StreamSource {
    private Handler handler;
    private boolean started;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler(Looper.getMainLooper());
        MidletActivity.activity = this;
        MidletActivity.launchActivity = this;
        MidletActivity.assetSource = this;
        MidletActivity.midProperties = new Properties();
        try {
            InputStream in = getAssets().open("app.properties");
            MidletActivity.midProperties.load(in);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        new MainApp();
        // MainApp's start routine: creates GameScreen, starts its thread and shows it.
        MidletActivity.instance.runStart();
        started = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (started) MidletActivity.instance.runResume();
    }

    @Override
    public void onBackPressed() {
        if (!MidletActivity.instance.handleBack()) MidletActivity.instance.runExit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MidletActivity.instance.setOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        MidletActivity.instance.setOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Component current = Navigator.forMidlet(MidletActivity.instance).getCurrent();
        if (current != null && current.selectItem(item.getItemId())) return true;
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        int code = translateKey(keyCode, event);
        BaseCanvas canvas = currentCanvas();
        if (code != 0 && canvas != null) {
            if (event.getRepeatCount() == 0) canvas.keyPressed(code);
            // MENU also goes on to the options menu.
            if (keyCode != KeyEvent.KEYCODE_MENU) return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        int code = translateKey(keyCode, event);
        BaseCanvas canvas = currentCanvas();
        if (code != 0 && canvas != null) {
            canvas.keyReleased(code);
            if (keyCode != KeyEvent.KEYCODE_MENU) return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    private static BaseCanvas currentCanvas() {
        if (MidletActivity.instance == null) return null;
        Component current = Navigator.forMidlet(MidletActivity.instance).getCurrent();
        return current instanceof BaseCanvas ? (BaseCanvas) current : null;
    }

    /**
     * Android key code to the canvas's code: digits 48-57, '*' 42, '#' 35, letters as their
     * character, d-pad UP 1, LEFT 2, RIGHT 5, DOWN 6, centre/enter 8 (fire), soft keys -6/-7
     * (MENU is the right one), DEL -8 (clear). 0 for keys the canvas does not take (back among
     * them).
     */
    static int translateKey(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                return 1;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return 2;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return 5;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return 6;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                return 8;
            case KeyEvent.KEYCODE_STAR:
                return 42;
            case KeyEvent.KEYCODE_POUND:
                return 35;
            case KeyEvent.KEYCODE_SOFT_LEFT:
                return -6;
            case KeyEvent.KEYCODE_SOFT_RIGHT:
            case KeyEvent.KEYCODE_MENU:
                return -7;
            case KeyEvent.KEYCODE_DEL:
                return -8;
            case KeyEvent.KEYCODE_BACK:
                return 0;
        }
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            return 48 + keyCode - KeyEvent.KEYCODE_0;
        }
        int c = event.getUnicodeChar();
        if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z') return c;
        return 0;
    }

    public int getSize() {
        return 0;
    }

    public int getLimit() {
        return 0;
    }

    public Handler getHandler() {
        return handler;
    }

    public InputStream openStream(String name) throws IOException {
        return getAssets().open(name);
    }

    public void post(Runnable runnable) {
        handler.post(runnable);
    }
}
