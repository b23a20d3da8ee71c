package app.net2;

/**
 * Data holder: iconFrame defaults to 9, and every other field starts at zero or null.
 */
public final class ObjectDefinition {

    public String name;

    public String tooltip;

    public String sound;

    public String[] options;

    public byte kind;

    public byte rank;

    public byte flags;

    public byte castSeconds;

    public byte layer;

    public short frames;

    public short effectId;

    public short cooldownSeconds;

    public short sweepSeconds;

    public short cost;

    public short value;

    public short minLevel;

    public short maxLevel;

    public short iconFrame = 9;
}
