package app.media;

public final class PlayerManager {
    /**
     * Always returns a file-based player. The type string is used as the file name inside the
     * sound folder.
     */
    public static SoundPlayer createPlayer(String type) {
        System.out.println(type + "type======================" + 0);
        return new MediaPlayerImpl(type);
    }
}
