/*
 * Holds one public Hashtable, created empty for each instance.
 */
package app.net2;

import java.util.Hashtable;

public final class ItemTable {

    public Hashtable cache = new Hashtable();
}
