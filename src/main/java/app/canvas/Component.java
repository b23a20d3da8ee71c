/*
 * Gives every screen an ordered list of menu entries and one command listener. addItemsTo
 * publishes the entries to the Android options menu, using each entry's list index as both item id
 * and order. selectItem maps a chosen item id back to the entry at that index before calling the
 * listener. An entry only appears if it was added before addItemsTo runs.
 */
package app.canvas;

import android.view.Menu;

import java.util.Vector;

/**
 * Base of every screen. Holds the screen's options-menu entries and the listener that receives
 * the chosen one; an entry's menu item id is its index.
 */
public abstract class Component {
    /**
     * Only ever appended to, so an item id already placed in a menu keeps pointing at the same
     * entry.
     */
    private Vector entries = new Vector();
    private ScreenListener commandListener;

    public final void addCommand(MenuEntry entry) {
        entries.addElement(entry);
    }

    public final void setCommandListener(ScreenListener listener) {
        commandListener = listener;
    }

    /**
     * Adds the screen's entries to the navigator's options menu. Nothing is added while no menu
     * has been created.
     */
    public void addItemsTo(Navigator navigator) {
        Menu menu = navigator.getMenu();
        if (menu == null) return;
        for (int i = 0; i < entries.size(); i++) {
            menu.add(Menu.NONE, i, i, ((MenuEntry) entries.elementAt(i)).getLabel());
        }
    }

    /**
     * Hands the entry with the given menu item id to the listener; false when there is no such
     * entry or no listener.
     */
    public final boolean selectItem(int id) {
        // With three entries, ids 0..2 reach the listener, while id 3 or -1 returns false and
        // calls nothing.
        if (id < 0 || id >= entries.size() || commandListener == null) return false;
        commandListener.onCommand((MenuEntry) entries.elementAt(id), this);
        return true;
    }
}
