/*
 * Holds one label, fixed at construction, that Component shows as an options-menu item.
 */
package app.canvas;

/**
 * An options-menu command: the label shown in the menu.
 */
public final class MenuEntry {
    private String label;

    public MenuEntry(String label) {
        this.label = label;
    }

    public final String getLabel() {
        return label;
    }
}
