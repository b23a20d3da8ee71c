package app.game;

/**
 * A sound loaded into SoundManager's SoundPool.
 */
public class LoadedSound {

    /** SoundPool sample id */
    public int sampleId;
    /** File name, e.g. "c.ogg" */
    public String name;
    /** Set once SoundPool reports the sample loaded */
    public boolean loadOk;
}
