/*
 * Plays short effects through one SoundPool and looping music through one MediaPlayer, both from
 * files under soundDir on external storage. init must run before any other call: it creates the
 * pool, makes the singleton its load listener, and copies the bundled raw resources into soundDir.
 * The first playSound for a name only starts loading it; the pool then calls onLoadComplete, which
 * plays the sample, marks it loaded and queues its name. Every state field is static, so all
 * callers share one pool, one music player and one eviction queue, and the stream ids kept in
 * playingIds let stopAll silence everything.
 */
package app.game;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Environment;

import app.midlet.MidletActivity;

import com.g2us.CurseLandAndroid.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SoundManager implements SoundPool.OnLoadCompleteListener {

    /**
     * Both paths are fixed when the class loads; when external storage is not mounted,
     * resolveStoragePath returns an empty prefix and these become bare relative names.
     */
    public static String netPath = resolveStoragePath("clandroid") + "netPath" + File.separator;
    private static String soundDir = resolveStoragePath("clandroid") + "sound" + File.separator;
    /**
     * Keyed by the file name with extension (name + ".ogg"); an entry exists once the pool accepts
     * a load, and its loadOk turns true only in onLoadComplete.
     */
    private static HashMap loadedSounds = new HashMap();
    /** Count of loaded sounds */
    private static int loadCount = 0;
    /**
     * File names in the order they were played or finished loading, one entry per event, so a name
     * can appear several times; index 0 is the next eviction candidate.
     */
    private static ArrayList playQueue = new ArrayList();
    /** Stream ids of the sounds that were played */
    private static ArrayList playingIds = new ArrayList();
    private static MediaPlayer bgmPlayer;
    /**
     * Parallel to fileNames: the resource at index i is copied to soundDir as fileNames[i], so
     * both arrays must keep the same order and length.
     */
    private static int[] rawIds = {
        R.raw.newyj, R.raw.c
    };
    private static String[] fileNames = {
        "newyj.mid", "c.ogg"
    };
    /**
     * The pool's load listener; onLoadComplete is an instance method but only touches static
     * state.
     */
    private static SoundManager instance;
    /** Maximum number of simultaneous streams */
    private static final int maxSounds = 10;
    private static SoundPool soundPool;

    public static void init() {
        instance = new SoundManager();
        // At most maxSounds streams play at once, on the music stream; the last argument is the
        // sample-rate converter quality.
        soundPool = new SoundPool(maxSounds, AudioManager.STREAM_MUSIC, 0);
        // Registered before any load is issued, so every completion reaches onLoadComplete.
        soundPool.setOnLoadCompleteListener(instance);
        try {
            // An IOException ends the loop, so the resources after the failing one are not copied.
            for (int i = 0; i < rawIds.length; i++) {
                InputStream is = MidletActivity.launchActivity.getResources().openRawResource(rawIds[i]);
                copyResource(is, fileNames[i], soundDir);
            }
        } catch (IOException ex) {
            Logger.getLogger(SoundManager.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Creates missing ancestor directories top-down: the recursion runs before mkdir, so the
     * grandparent exists first. Only parents are created, never file itself.
     */
    private static void ensureParentDir(File file) {
        if (!file.getParentFile().exists() || !file.getParentFile().isDirectory()) {
            ensureParentDir(file.getParentFile());
            file.getParentFile().mkdir();
        }
    }

    /**
     * Reads the whole stream into memory, then overwrites path + fileName with it. The buffer is
     * sized by is.available() and filled chunk by chunk: 1000 bytes arriving as 600 and 400 move
     * offset 0, 600, 1000, and len reaches 0.
     */
    private static void copyResource(InputStream is, String fileName, String path) throws
            IOException {
        File copyFile = new File(path + fileName);
        ensureParentDir(copyFile);
        byte[] b;
        try {
            b = new byte[is.available()];
            System.out.println(b.length);
            int offset = 0;
            int len = b.length - offset;
            int readCount = 0;
            while (len != 0) {
                readCount = is.read(b, offset, len);
                if (readCount == -1) {
                    break;
                }
                offset += readCount;
                len = b.length - offset;
            }
        } finally {
            // Closing in finally frees the resource stream even when a read throws; the output
            // file is opened only after reading succeeded.
            is.close();
        }
        // false truncates an existing file instead of appending to it.
        FileOutputStream fos = new FileOutputStream(copyFile, false);
        try {
            fos.write(b);
        } finally {
            fos.close();
        }
    }

    /**
     * Writes b to path + fileName, creating missing parent directories and replacing any existing
     * file.
     */
    public static void writeFile(byte[] b, String fileName, String path) throws
            IOException {
        File copyFile = new File(path + fileName);
        ensureParentDir(copyFile);
        FileOutputStream fos = new FileOutputStream(copyFile, false);
        fos.write(b);
        fos.close();
    }

    /**
     * Returns the file's bytes, or null when the file does not exist or anything throws.
     */
    public static byte[] readFile(String path) {
        byte[] data = null;
        try {
            File file = new File(path);
            if (!file.exists()) {
            } else {
                //文件存在，允许被读取
                System.out.println("************load " + path + "********************");
                FileInputStream in = new FileInputStream(file);
                data = new byte[in.available()];
                in.read(data);
                in.close();
            }
        } catch (Exception ex) {
            Logger.getLogger(SoundManager.class.getName()).log(Level.SEVERE, null, ex);
            data = null;
        }
        return data;
    }

    /**
     * Replaces any current music with soundDir + key and plays it looped. A released MediaPlayer
     * cannot be reused, so a fresh one is built on every call. Failures in setDataSource or
     * prepare are only logged and start is still called; anything that throws lands in the outer
     * catch. Always returns 0.
     */
    public static int playBgm(String key) {
        try {
            System.out.println("===========play big =========" + key);
            if (bgmPlayer != null) {
                bgmPlayer.stop();
                bgmPlayer.release();
            }
            bgmPlayer = new MediaPlayer();
            bgmPlayer.setOnCompletionListener(new BgmCompletionListener());
            try {
                bgmPlayer.setDataSource(soundDir + key);
                bgmPlayer.prepare();
            } catch (IOException ex) {
                Logger.getLogger(SoundManager.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IllegalArgumentException ex) {
                Logger.getLogger(SoundManager.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IllegalStateException ex) {
                Logger.getLogger(SoundManager.class.getName()).log(Level.SEVERE, null, ex);
            }
            bgmPlayer.start();
            // Set after start, it still applies to the stream already playing.
            bgmPlayer.setLooping(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return 0;
    }

    /**
     * Stops every recorded effect stream and the music; loaded samples stay in the pool and in
     * loadedSounds, so later playSound calls play at once.
     */
    public static void stopAll() {
        System.out.println("-------------------stop all-----------------");
        // The raw list holds the boxed int stream ids added by playSound and onLoadComplete.
        for (Integer streamId : (ArrayList<Integer>) playingIds) {
            soundPool.stop(streamId);
        }
        playingIds.clear();
        System.out.println("---------------------clear all------------------");
        if (bgmPlayer != null) {
            bgmPlayer.stop();
            bgmPlayer.release();
            bgmPlayer = null;
        }
    }

    /**
     * Plays name + ".ogg" and returns its stream id, or -1 whenever no stream started right away.
     * A loaded sample plays at once; an unknown one whose file exists is handed to the pool, and
     * onLoadComplete plays it when ready. A sample still loading or a missing file gives -1 and
     * nothing else; a swallowed exception gives -1 too.
     */
    public static int playSound(final String name) {
        try {
            System.out.println("----------------play--------------");
            System.out.println("name = " + name + " loop = false");
            String key = name + ".ogg";
            //播放队列里面  我们假设超过5个  就把最先放入的那一个卸载 然后重新播放
            if (loadCount > 5 && !playQueue.isEmpty()) {
                // Evicts at most one sample per call. Queue heads are popped until one names a
                // loaded sample: with loadCount 6 and playQueue [a.ogg, b.ogg] where a.ogg is no
                // longer loaded, a.ogg is dropped, b.ogg is unloaded and loadCount falls to 5.
                String oldestFile = (String) playQueue.remove(0);
                boolean unloaded = false;
                while (true) {
                    if (oldestFile != null) {
                        LoadedSound info = (LoadedSound) loadedSounds.get(oldestFile);
                        if (info != null && info.loadOk) {
                            soundPool.unload(info.sampleId);
                            loadedSounds.remove(oldestFile);
                            System.out.println("###################remove sound = " + oldestFile + " loadSize = " + loadCount);
                            loadCount--;
                            unloaded = true;
                        }
                    }
                    // Stops once a sample was unloaded or the queue is empty; names popped on the
                    // way are gone for good.
                    if (!(!unloaded && !playQueue.isEmpty())) {
                        break;
                    }
                    oldestFile = (String) playQueue.remove(0);
                }
            }
            // When eviction freed nothing, loadCount stays above 5 and this call neither plays nor
            // loads.
            if (loadCount <= 5) {
                LoadedSound info = (LoadedSound) loadedSounds.get(key);
                //加载资源成功 并且可以播放
                if (info != null && info.loadOk) {
                    // Every play appends the key again; once one entry evicts the sound, its other
                    // entries find no LoadedSound and are skipped.
                    playQueue.add(key);
                    // Full left and right volume, priority 1, no repeat, normal rate.
                    int id = soundPool.play(info.sampleId, 1, 1, 1, 0, 1F);
                    playingIds.add(id);
                    return id;
                } else if (info == null) {
                    //没有加载
                    System.out.println("************load " + key + " ********************");
                    File f = new File(soundDir + key);
                    if (f.exists()) {
                        // load returns the sample id that onLoadComplete will receive; only a
                        // non-zero id is recorded.
                        int id = soundPool.load(soundDir + key, 1);
                        if (id != 0) {
                            info = new LoadedSound();
                            info.sampleId = id;
                            info.name = key;
                            loadedSounds.put(key, info);
                        }
                        loadCount++;
                    }
                }
            }
        } catch (Exception ex) {
        }
        // Reached after starting a load, while a sample is still loading, for a missing file, when
        // eviction freed nothing, or after an exception.
        return -1;
    }

    /** The folder init copies the raw sounds to; MediaPlayerImpl plays files from it. */
    public static String getSoundDir() {
        return soundDir;
    }

    /**
     * Returns the absolute path of eglsgame/dirName under external storage with a trailing
     * separator, or an empty prefix when storage is not mounted or the path cannot be built.
     * ensureParentDir creates only up to eglsgame; dirName itself is created when a file is first
     * written inside it.
     */
    private static String resolveStoragePath(String dirName) {
        System.out.println("------------------res path---------------");
        boolean sdCardExist = Environment.getExternalStorageState()
                .equals(Environment.MEDIA_MOUNTED);   //判断sd卡是否存在
        if (sdCardExist) {
            try {
                File sd = Environment.getExternalStorageDirectory();
                String path = sd.getAbsolutePath() + File.separator + "eglsgame" + File.separator + dirName;

                File f = new File(path);
                ensureParentDir(f);
                System.out.println(f.getAbsolutePath());
                return f.getAbsolutePath() + File.separator;
            } catch (Exception e) {
            }
        }
        return "";
    }

    /**
     * Status 0 means success: the sample plays at once, so the first request for a sound is heard
     * when it is ready, then its LoadedSound is marked loadOk and its name queued for eviction. A
     * failed load leaves loadOk false, so later playSound calls for that name keep returning -1
     * without reloading.
     */
    @Override
    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
        if (status == 0) {
            int id = soundPool.play(sampleId, 1, 1, 1, 0, 1F);
            playingIds.add(id);
            Set entries = loadedSounds.entrySet();
            String loadFileName = null;
            for (Iterator it = entries.iterator(); it.hasNext();) {
                Map.Entry entry = (Map.Entry) it.next();
                LoadedSound info = (LoadedSound) entry.getValue();
                if (info != null && info.sampleId == sampleId) {
                    info.loadOk = true;
                    break;
                }
            }
            entries = loadedSounds.entrySet();
            for (Iterator it = entries.iterator(); it.hasNext();) {
                Map.Entry entry = (Map.Entry) it.next();
                LoadedSound info = (LoadedSound) entry.getValue();
                if (info != null && info.sampleId == sampleId) {
                    loadFileName = info.name;
                    break;
                }
            }
            if (loadFileName != null) {
                playQueue.add(loadFileName);
            }
        }
    }
}
