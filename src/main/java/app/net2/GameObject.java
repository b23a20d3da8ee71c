/*
 * Base of the game's entities: it holds identity, tile position and appearance data, and takes its
 * screen position from an attached CharacterSprite view. The paint and tick hooks do nothing here,
 * so subclasses supply three drawing passes and a per-frame update. getX and getY fall back to 0
 * without a view, while ordering by zOrder reads the view's y directly.
 */
package app.net2;

import app.canvas.Graphics;
import app.render.Keyed;

public class GameObject implements Keyed {

    /**
     * Static, so one mode is shared by every entity.
     */
    public static byte sceneMode = 0;

    public byte kind;

    public boolean flipped;

    /**
     * What isVisible reports; starts true.
     */
    public boolean inView = true;

    public boolean selectable = true;

    public int typeId = -1;

    public String label;

    public String title = "";

    /**
     * Defaults to a single zero byte, not null.
     */
    public byte[] appearance = new byte[]{0};

    public byte[] payload;

    public long key;

    public short tileRow;

    public short tileColumn;

    public int flags;

    public CharacterSprite view;

    /**
     * Unlike getX/getY, this needs view to be non-null.
     */
    @Override
    public final int zOrder() { return this.view.getY(); }

    public void paintBackground(final Graphics g) {}

    public void paintForeground(final Graphics g) {}

    public void paintOverlay(final Graphics g) {}

    public void tick() {}

    public int getX() { return this.view != null ? this.view.screenX() : 0; }

    public int getY() { return this.view != null ? this.view.screenY() : 0; }

    public final boolean isVisible() { return this.inView; }
}
