/*
 * Base for the app's midlet object. It takes the Activity, asset stream source and properties that
 * are published in static fields, and gives subclasses access to them along with menu, URL,
 * posting and lifecycle helpers. runStart, runResume and runExit call the abstract onStart,
 * onResume and onExit hooks.
 */
package app.midlet;

import app.canvas.Component;
import app.canvas.Navigator;
import app.stream.StreamSource;
import app.ui.InputField;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.Menu;

import java.util.Properties;

public abstract class MidletActivity {
    public static Activity activity;
    public static Activity launchActivity;
    public static StreamSource assetSource;
    public InputField alert;
    public static Properties midProperties;
    /**
     * These copies of the statics are taken at construction, so the statics must be set before a
     * subclass is built. Later changes to the statics are not seen here.
     */
    private Activity currentActivity = MidletActivity.activity;
    private StreamSource streamSource = MidletActivity.assetSource;
    private Properties properties = MidletActivity.midProperties;
    public static MidletActivity instance;
    private Menu optionsMenu;

    protected MidletActivity() {
        // The newest instance replaces any earlier one; RecordStore reaches the Activity through
        // this field.
        instance = this;
    }

    public final Menu getOptionsMenu() {
        return optionsMenu;
    }

    public final void setOptionsMenu(Menu menu) {
        // After the menu is stored, the current component of this midlet's Navigator, if there is
        // one, adds its items.
        optionsMenu = menu;
        Navigator navigator = Navigator.forMidlet(this);
        Component component = navigator.getCurrent();
        if (component != null) component.addItemsTo(navigator);
    }

    public final void post(Runnable runnable) {
        streamSource.post(runnable);
    }

    public final boolean openUrl(String url) {
        Uri uri = Uri.parse(url);
        // URLs starting with tel: open the dialer and any other URL opens a view intent. The
        // method always returns false.
        String action = url.startsWith("tel:") ? Intent.ACTION_DIAL : Intent.ACTION_VIEW;
        Intent intent = new Intent(action, uri);
        currentActivity.startActivity(intent);
        return false;
    }

    public final Handler getHandler() {
        return streamSource.getHandler();
    }

    public final String getProperty(String name) {
        return properties.getProperty(name);
    }

    public final Activity getActivity() {
        return currentActivity;
    }

    public final StreamSource getStreamSource() {
        return streamSource;
    }

    protected abstract void onExit();

    protected abstract void onResume();

    protected abstract void onStart();

    public final void finishActivity() {
        currentActivity.finish();
    }

    public abstract boolean handleBack();

    public final void runExit() {
        onExit();
    }

    public final void runStart() {
        onStart();
    }

    public final void runResume() {
        onResume();
    }
}
