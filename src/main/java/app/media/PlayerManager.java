package app.media;

public final class PlayerManager {
    /**
     * Always returns a file-based player. fileName names the file inside the sound folder.
     */
    public static SoundPlayer createPlayer(String fileName) {
        System.out.println(fileName + "type======================" + 0);
        return new MediaPlayerImpl(fileName);
    }
}
