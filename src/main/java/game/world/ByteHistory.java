package game.world;

import java.util.Vector;

public final class ByteHistory {
   public static int maxSize = 15;
   private Vector items = new Vector();

   /**
    * Always returns false; the map is decoded on another thread, so it is not loaded yet when this
    * returns.
    */
   public static boolean startMapLoad(byte[] data) {
      LevelManager.loadMapAsync(data);
      return false;
   }

   public final void clear() {
      this.items.removeAllElements();
   }

   // Returns the entry and moves it to the end as the most recently used one, or null if there is no entry at that index.
   public final byte[] getAt(int index) {
      if(index < 0 || index >= this.items.size()) {
         return null;
      }

      byte[] entry = (byte[])this.items.elementAt(index);
      this.items.removeElementAt(index);
      this.items.addElement(entry);
      return entry;
   }

   public final void add(byte[] entry) {
      // Evicts the oldest, least recently used entry, but only one entry per call, so a lowered
      // maxSize takes effect only after clear.
      if(this.items.size() >= maxSize) {
         this.items.removeElementAt(0);
      }

      this.items.addElement(entry);
   }
}
