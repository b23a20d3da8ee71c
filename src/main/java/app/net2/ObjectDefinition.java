package app.net2;

/**
 * Data holder: radius defaults to 9, and every other field starts at zero or null.
 */
public final class ObjectDefinition {

    public String name;

    public String tooltip;

    public String sound;

    public String[] options;

    public byte kind;

    public byte rank;

    public byte flags;

    public byte category;

    public byte layer;

    public short frames;

    public short speed;

    public short width;

    public short height;

    public short cost;

    public short value;

    public short minLevel;

    public short maxLevel;

    public short radius = (short) 9;
}
