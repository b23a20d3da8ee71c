package app.game;

/**
 * A sound loaded into SoundManager2's SoundPool.
 */
public class StreamInfo {

    /** SoundPool sample id */
    public int count;
    /** File name, e.g. "c.ogg" */
    public String name;
    /** Set once SoundPool reports the sample loaded */
    public boolean loadOk;
}
